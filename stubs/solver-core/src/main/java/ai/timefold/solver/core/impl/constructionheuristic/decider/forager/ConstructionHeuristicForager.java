// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.constructionheuristic.decider.forager;

import ai.timefold.solver.core.impl.constructionheuristic.scope.ConstructionHeuristicMoveScope;
import ai.timefold.solver.core.impl.constructionheuristic.scope.ConstructionHeuristicStepScope;

/**
 * Collects the evaluated moves of a step, in move index order, and picks the step's move.
 */
public interface ConstructionHeuristicForager<Solution_> {

    void addMove(ConstructionHeuristicMoveScope<Solution_> moveScope);

    /**
     * True once the moves added so far are enough to pick from.
     */
    boolean isQuitEarly();

    /**
     * @return null if no move was added
     */
    ConstructionHeuristicMoveScope<Solution_> pickMove(ConstructionHeuristicStepScope<Solution_> stepScope);
}
