// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.constructionheuristic.scope;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.impl.score.director.InnerScore;
import ai.timefold.solver.core.impl.score.director.InnerScoreDirector;
import ai.timefold.solver.core.preview.api.move.Move;

/**
 * One evaluated move of a step, with its index among the step's moves and its score.
 */
public final class ConstructionHeuristicMoveScope<Solution_> {

    private final ConstructionHeuristicStepScope<Solution_> stepScope;
    private final int moveIndex;
    private final Move<Solution_> move;
    private InnerScore<?> score;

    public ConstructionHeuristicMoveScope(ConstructionHeuristicStepScope<Solution_> stepScope, int moveIndex,
            Move<Solution_> move) {
        this.stepScope = stepScope;
        this.moveIndex = moveIndex;
        this.move = move;
    }

    public int getMoveIndex() {
        return moveIndex;
    }

    public Move<Solution_> getMove() {
        return move;
    }

    public InnerScore<?> getScore() {
        return score;
    }

    public void setScore(InnerScore<?> score) {
        this.score = score;
    }

    public <Score_ extends Score<Score_>> InnerScoreDirector<Solution_, Score_> getScoreDirector() {
        return stepScope.getScoreDirector();
    }
}
