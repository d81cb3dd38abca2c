package ai.timefold.solver.enterprise.core.move.multistage;

import ai.timefold.solver.core.api.domain.common.Lookup;
import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningVariableMetaModel;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.core.preview.api.move.builtin.Moves;
import ai.timefold.solver.enterprise.core.api.move.multistage.BasicVariableCustomStage;
import ai.timefold.solver.enterprise.core.api.move.multistage.BasicVariableMoveEvaluator;

import java.util.stream.StreamSupport;

import org.jspecify.annotations.NullMarked;

/**
 * Stage that assigns one entity the value, among those given, whose trial move scores highest.
 * Ties keep the first value found, so the order of the values decides between equal scores.
 */
@NullMarked
public record BasicVariableBestFitStage<Solution_, Entity_, Value_, Score_ extends Score<Score_>>(Entity_ entity,
        Iterable<Value_> values) implements BasicVariableCustomStage<Solution_, Entity_, Value_, Score_> {

    @Override
    public Move<Solution_> getAcceptedMove(BasicVariableMoveEvaluator<Solution_, Score_> evaluator,
            PlanningVariableMetaModel<Solution_, Entity_, Value_> planningVariableMetaModel) {
        // n values cost n trial evaluations, and the returned move is executed once more by the
        // caller.
        var iterator = values.iterator();
        // An empty iterable has no best value, so it fails here rather than returning a move with
        // nothing to assign.
        if (!iterator.hasNext()) {
            throw new IllegalArgumentException(
                    "Cannot perform a best-fit assignment on entity (%s) since the values iterable (%s) is empty."
                            .formatted(entity, values));
        }
        // The first value seeds the best; later values replace it only on a strictly higher score.
        var bestValue = iterator.next();
        var bestScore = evaluator.evaluateAndUndo(Moves.change(planningVariableMetaModel, entity, bestValue));
        while (iterator.hasNext()) {
            var value = iterator.next();
            var score = evaluator.evaluateAndUndo(Moves.change(planningVariableMetaModel, entity, value));
            if (score.compareTo(bestScore) > 0) {
                bestScore = score;
                bestValue = value;
            }
        }
        // Each candidate was undone, so the returned move still has to be executed by the caller.
        return Moves.change(planningVariableMetaModel, entity, bestValue);
    }

    @Override
    public BasicVariableCustomStage<Solution_, Entity_, Value_, Score_> rebase(Lookup lookup) {
        // The values are copied into a list once, in their order, so the rebased stage breaks ties
        // the same way as this one.
        return new BasicVariableBestFitStage<>(lookup.lookUpWorkingObject(entity),
                StreamSupport.stream(values.spliterator(), false).map(lookup::lookUpWorkingObject).toList());
    }
}
