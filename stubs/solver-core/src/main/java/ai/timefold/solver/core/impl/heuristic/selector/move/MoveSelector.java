// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.heuristic.selector.move;

import ai.timefold.solver.core.impl.phase.scope.AbstractPhaseScope;
import ai.timefold.solver.core.preview.api.move.Move;

public interface MoveSelector<Solution_> extends Iterable<Move<Solution_>> {

    void phaseStarted(AbstractPhaseScope<Solution_> phaseScope);

    default void phaseEnded(AbstractPhaseScope<Solution_> phaseScope) {
    }

    /**
     * The number of moves, or an estimate of it when the selector is never ending.
     */
    long getSize();

    boolean isNeverEnding();
}
