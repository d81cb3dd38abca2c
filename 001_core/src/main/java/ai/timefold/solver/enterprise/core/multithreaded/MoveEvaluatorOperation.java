package ai.timefold.solver.enterprise.core.multithreaded;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.impl.score.director.InnerScore;
import ai.timefold.solver.core.preview.api.move.Move;

/**
 * Operates move evaluation computation. The moveEvaluators can execute:
 * <dl>
 * <dt>evaluateMove:</dt>
 * <dd>
 * Asks the moveEvaluator to perform a move, calculate the score, undo the move, and enqueue the result of the score
 * and undo.
 * </dd>
 * <dt>applyStep:</dt>
 * <dd>
 * Asks the moveEvaluator to rebase the selector's workingSolution by applying a single step.
 * </dd>
 * </dl>
 */
sealed interface MoveEvaluatorOperation permits MoveEvaluatorOperation.EvaluateMove, MoveEvaluatorOperation.ApplyStep {

    /**
     * A parallel step thread asks the moveEvaluator to perform a move,
     * calculate the score, undo the move, and enqueue the result of the score and undo.
     */
    record EvaluateMove<Solution_>(int stepIndex, int moveIndex, Move<Solution_> move)
            implements
                MoveEvaluatorOperation {

    }

    /**
     * A parallel step thread asks each moveEvaluator to rebase the selector's workingSolution by applying a single step.
     */
    record ApplyStep<Solution_, Score_ extends Score<Score_>>(int stepIndex, Move<Solution_> step,
            InnerScore<Score_> score) implements MoveEvaluatorOperation {

    }
}
