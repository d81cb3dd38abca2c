// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.heuristic.selector.common.iterator;

import java.util.Iterator;

public abstract class SelectionIterator<S> implements Iterator<S> {
}
