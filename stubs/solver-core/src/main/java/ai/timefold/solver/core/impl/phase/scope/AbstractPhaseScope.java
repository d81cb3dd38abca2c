// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.phase.scope;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.impl.domain.solution.descriptor.SolutionDescriptor;
import ai.timefold.solver.core.impl.score.director.InnerScoreDirector;
import ai.timefold.solver.core.impl.solver.scope.SolverScope;

import java.util.Random;

public abstract class AbstractPhaseScope<Solution_> {

    private final SolverScope<Solution_> solverScope;
    private final int phaseIndex;

    protected AbstractPhaseScope(SolverScope<Solution_> solverScope, int phaseIndex) {
        this.solverScope = solverScope;
        this.phaseIndex = phaseIndex;
    }

    public SolverScope<Solution_> getSolverScope() {
        return solverScope;
    }

    public int getPhaseIndex() {
        return phaseIndex;
    }

    public <Score_ extends Score<Score_>> InnerScoreDirector<Solution_, Score_> getScoreDirector() {
        return solverScope.getScoreDirector();
    }

    public Solution_ getWorkingSolution() {
        return getScoreDirector().getWorkingSolution();
    }

    public SolutionDescriptor<Solution_> getSolutionDescriptor() {
        return getScoreDirector().getSolutionDescriptor();
    }

    public Random getWorkingRandom() {
        return solverScope.getWorkingRandom();
    }
}
