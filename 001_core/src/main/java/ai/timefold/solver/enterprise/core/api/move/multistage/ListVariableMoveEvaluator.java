package ai.timefold.solver.enterprise.core.api.move.multistage;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.preview.api.domain.metamodel.ElementPosition;
import ai.timefold.solver.core.preview.api.move.Move;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Gives read access to list assignments of the working solution alongside move scoring.
 */
@NullMarked
public interface ListVariableMoveEvaluator<Solution_, Entity_, Value_, Score_ extends Score<Score_>> {
    Score_ evaluateAndUndo(Move<Solution_> move);

    /**
     * Gets the list variable value that is assigned to the provided entity in the working solution.
     *
     * @param entity Entity object whose list is being requested.
     * @return Property of the entity.
     */
    List<Value_> getListValues(Entity_ entity);

    /**
     * Returns where the value currently sits in the working solution.
     */
    ElementPosition getPosition(Value_ value);
}
