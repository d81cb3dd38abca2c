// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.constructionheuristic.scope;

import ai.timefold.solver.core.impl.phase.scope.AbstractPhaseScope;
import ai.timefold.solver.core.impl.solver.scope.SolverScope;

public final class ConstructionHeuristicPhaseScope<Solution_> extends AbstractPhaseScope<Solution_> {

    public ConstructionHeuristicPhaseScope(SolverScope<Solution_> solverScope, int phaseIndex) {
        super(solverScope, phaseIndex);
    }
}
