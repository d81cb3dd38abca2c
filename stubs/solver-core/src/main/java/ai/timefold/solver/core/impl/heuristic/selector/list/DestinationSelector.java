// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.heuristic.selector.list;

import ai.timefold.solver.core.impl.solver.scope.SolverScope;
import ai.timefold.solver.core.preview.api.domain.metamodel.ElementPosition;

/**
 * Selects positions in the lists of a list variable to move values to.
 */
public interface DestinationSelector<Solution_> extends Iterable<ElementPosition> {

    long getSize();

    default void solvingStarted(SolverScope<Solution_> solverScope) {
    }

    default void solvingEnded(SolverScope<Solution_> solverScope) {
    }
}
