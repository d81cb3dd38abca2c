package ai.timefold.solver.enterprise.core.api.move.multistage;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.preview.api.move.Move;

import org.jspecify.annotations.NullMarked;

/**
 * Evaluates moves for multi-stage basic variable moves.
 */
@NullMarked
public interface BasicVariableMoveEvaluator<Solution_, Score_ extends Score<Score_>> {
    /**
     * Evaluates the move given, then undoes the effect of that move on the working solution.
     *
     * @param move Move to evaluate.
     * @return Score the generated move yields.
     */
    Score_ evaluateAndUndo(Move<Solution_> move);
}
