// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.heuristic.selector.entity;

import java.util.Iterator;

public interface EntitySelector<Solution_> {

    long getSize();

    /**
     * Goes once through every entity, also when the selector selects at random.
     */
    Iterator<Object> endingIterator();
}
