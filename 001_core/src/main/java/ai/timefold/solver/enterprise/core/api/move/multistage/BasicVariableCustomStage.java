package ai.timefold.solver.enterprise.core.api.move.multistage;

import ai.timefold.solver.core.api.domain.common.Lookup;
import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningVariableMetaModel;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.enterprise.core.move.multistage.BasicVariableBestFitStage;
import ai.timefold.solver.enterprise.core.move.multistage.BasicVariableUnassignEntityStage;

import org.jspecify.annotations.NullMarked;

/**
 * One stage of a multi-stage move on a basic planning variable, producing the move it accepts.
 */
@NullMarked
public interface BasicVariableCustomStage<Solution_, Entity_, Value_, Score_ extends Score<Score_>> {

    /**
     * Uses the evaluator to score candidate moves; the evaluator undoes each move, so the working
     * solution is left unchanged.
     */
    Move<Solution_> getAcceptedMove(BasicVariableMoveEvaluator<Solution_, Score_> moveEvaluator,
            PlanningVariableMetaModel<Solution_, Entity_, Value_> planningVariableMetaModel);

    /**
     * Creates a copy of the stage, but using entities and values from the {@link Lookup} given.
     * This is required for multithreaded solving.
     *
     * @param lookup To look up the entities and values between working solution and the copy made for the stage.
     * @return the rebased copy of the stage
     */
    default BasicVariableCustomStage<Solution_, Entity_, Value_, Score_> rebase(Lookup lookup) {
        throw new UnsupportedOperationException("Rebase is not supported. Implement rebase to support multithreaded solving.");
    }

    /**
     * Returns a stage that unassigns the given entity.
     */
    static <Solution_, Entity_, Value_, Score_ extends Score<Score_>> BasicVariableCustomStage<Solution_, Entity_, Value_, Score_> unassign(
            Entity_ entity) {
        return new BasicVariableUnassignEntityStage<>(entity);
    }

    /**
     * Returns a stage that picks the best-scoring value among those given for the entity.
     */
    static <Solution_, Entity_, Value_, Score_ extends Score<Score_>> BasicVariableCustomStage<Solution_, Entity_, Value_, Score_> bestFit(
            Entity_ entity, Iterable<Value_> values) {
        return new BasicVariableBestFitStage<>(entity, values);
    }
}
