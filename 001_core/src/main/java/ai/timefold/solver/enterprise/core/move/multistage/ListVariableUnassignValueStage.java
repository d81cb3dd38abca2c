/*
 * Stage that removes one value from its list. It reads the value's current position from the
 * evaluator and returns an unassign move for that entity and index. A value that is already
 * unassigned makes it throw an IllegalStateException, so the value must be assigned at the moment
 * the stage runs, which inside a multistage move depends on the earlier stages. rebase swaps the
 * value for its working object.
 */
package ai.timefold.solver.enterprise.core.move.multistage;

import ai.timefold.solver.core.api.domain.common.Lookup;
import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.preview.api.domain.metamodel.ElementPosition;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningListVariableMetaModel;
import ai.timefold.solver.core.preview.api.domain.metamodel.PositionInList;
import ai.timefold.solver.core.preview.api.domain.metamodel.UnassignedElement;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.core.preview.api.move.builtin.Moves;
import ai.timefold.solver.enterprise.core.api.move.multistage.ListVariableCustomStage;
import ai.timefold.solver.enterprise.core.api.move.multistage.ListVariableMoveEvaluator;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record ListVariableUnassignValueStage<Solution_, Entity_, Value_, Score_ extends Score<Score_>>(Value_ value)
        implements ListVariableCustomStage<Solution_, Entity_, Value_, Score_> {

    @Override
    public Move<Solution_> getAcceptedMove(ListVariableMoveEvaluator<Solution_, Entity_, Value_, Score_> evaluator,
            PlanningListVariableMetaModel<Solution_, Entity_, Value_> listVariableMetaModel) {
        var position = evaluator.getPosition(value);
        if (position instanceof PositionInList positionInList) {
            // The index is read when the stage runs, after the earlier stages have executed, so it
            // reflects any shifts they caused in the list.
            return Moves.unassign(listVariableMetaModel, positionInList.entity(), positionInList.index());
        } else if (position instanceof UnassignedElement) {
            throw new IllegalStateException("Cannot unassign already unassigned value (%s)."
                    .formatted(value));
        } else {
            throw new IllegalStateException("Impossible State: unknown %s subtype (%s)."
                    .formatted(ElementPosition.class.getSimpleName(), position.getClass().getSimpleName()));
        }
    }

    @Override
    public ListVariableCustomStage<Solution_, Entity_, Value_, Score_> rebase(Lookup lookup) {
        return new ListVariableUnassignValueStage<>(lookup.lookUpWorkingObject(value));
    }
}
