// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.heuristic.selector.value;

import java.util.Iterator;

/**
 * Selects values that do not depend on an entity.
 */
public interface IterableValueSelector<Solution_> extends Iterable<Object> {

    long getSize();

    /**
     * Goes once through every value, also when the selector selects at random.
     */
    Iterator<Object> endingIterator(Object entity);
}
