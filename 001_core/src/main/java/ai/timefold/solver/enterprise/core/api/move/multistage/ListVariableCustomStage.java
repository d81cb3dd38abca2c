package ai.timefold.solver.enterprise.core.api.move.multistage;

import ai.timefold.solver.core.api.domain.common.Lookup;
import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningListVariableMetaModel;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.enterprise.core.move.multistage.ListVariableBestFitStage;
import ai.timefold.solver.enterprise.core.move.multistage.ListVariableUnassignValueStage;

import org.jspecify.annotations.NullMarked;

/**
 * One stage of a multi-stage move on a list planning variable, producing the move it accepts.
 */
@NullMarked
public interface ListVariableCustomStage<Solution_, Entity_, Value_, Score_ extends Score<Score_>> {

    /**
     * Candidate moves are scored through the evaluator, which undoes each one, leaving the working
     * solution unchanged.
     */
    Move<Solution_> getAcceptedMove(ListVariableMoveEvaluator<Solution_, Entity_, Value_, Score_> moveEvaluator,
            PlanningListVariableMetaModel<Solution_, Entity_, Value_> listVariableMetaModel);

    /**
     * Creates a copy of the stage, but using entities and values from the {@link Lookup} given.
     * This is required for multithreaded solving.
     *
     * @param lookup To look up the entities and values between working solution and the copy made for the stage.
     * @return the rebased copy of the stage
     */
    default ListVariableCustomStage<Solution_, Entity_, Value_, Score_> rebase(Lookup lookup) {
        throw new UnsupportedOperationException("Rebase is not supported. Implement rebase to support multithreaded solving.");
    }

    /**
     * Returns a stage that removes the given value from its list.
     */
    static <Solution_, Entity_, Value_, Score_ extends Score<Score_>> ListVariableCustomStage<Solution_, Entity_, Value_, Score_> unassign(
            Value_ value) {
        return new ListVariableUnassignValueStage<>(value);
    }

    /**
     * Returns a stage that places the value at the best-scoring position among the entities given.
     */
    static <Solution_, Entity_, Value_, Score_ extends Score<Score_>> ListVariableCustomStage<Solution_, Entity_, Value_, Score_> bestFit(
            Value_ value, Iterable<Entity_> entities) {
        return new ListVariableBestFitStage<>(value, entities);
    }
}
