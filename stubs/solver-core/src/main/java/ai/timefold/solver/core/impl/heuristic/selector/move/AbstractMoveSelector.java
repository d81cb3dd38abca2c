// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.heuristic.selector.move;

import ai.timefold.solver.core.impl.phase.scope.AbstractPhaseScope;

import java.util.Random;

public abstract class AbstractMoveSelector<Solution_> implements MoveSelector<Solution_> {

    /**
     * The phase's working random, set when the phase starts.
     */
    protected Random workingRandom;

    @Override
    public void phaseStarted(AbstractPhaseScope<Solution_> phaseScope) {
        workingRandom = phaseScope.getWorkingRandom();
    }
}
