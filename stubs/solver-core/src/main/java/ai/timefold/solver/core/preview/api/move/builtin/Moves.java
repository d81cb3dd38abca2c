// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.preview.api.move.builtin;

import ai.timefold.solver.core.api.domain.common.Lookup;
import ai.timefold.solver.core.preview.api.domain.metamodel.ElementPosition;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningListVariableMetaModel;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningVariableMetaModel;
import ai.timefold.solver.core.preview.api.domain.metamodel.PositionInList;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.core.preview.api.move.MutableSolutionView;

/**
 * The built-in moves. Moves with equal arguments are equal.
 */
public final class Moves {

    public static <Solution_, Entity_, Value_> Move<Solution_> assign(
            PlanningListVariableMetaModel<Solution_, Entity_, Value_> variableMetaModel, Value_ value, Entity_ entity,
            int index) {
        return assign(variableMetaModel, value, ElementPosition.of(entity, index));
    }

    public static <Solution_, Entity_, Value_> Move<Solution_> assign(
            PlanningListVariableMetaModel<Solution_, Entity_, Value_> variableMetaModel, Value_ value,
            PositionInList destination) {
        return new ListAssignMove<>(variableMetaModel, value, destination);
    }

    /**
     * Removes the value at the source, then inserts it at the destination of the list as it is after the removal.
     */
    public static <Solution_, Entity_, Value_> Move<Solution_> change(
            PlanningListVariableMetaModel<Solution_, Entity_, Value_> variableMetaModel, PositionInList source,
            PositionInList destination) {
        return new ListChangeMove<>(variableMetaModel, source, destination);
    }

    public static <Solution_, Entity_, Value_> Move<Solution_> unassign(
            PlanningListVariableMetaModel<Solution_, Entity_, Value_> variableMetaModel, Object entity, int index) {
        return new ListUnassignMove<>(variableMetaModel, ElementPosition.of(entity, index));
    }

    /**
     * Sets the entity's basic variable to the value; null unassigns it.
     */
    public static <Solution_, Entity_, Value_> Move<Solution_> change(
            PlanningVariableMetaModel<Solution_, Entity_, Value_> variableMetaModel, Entity_ entity, Value_ value) {
        return new ChangeMove<>(variableMetaModel, entity, value);
    }

    private static PositionInList rebase(PositionInList position, Lookup lookup) {
        return ElementPosition.of(lookup.lookUpWorkingObject(position.entity()), position.index());
    }

    private record ListAssignMove<Solution_, Entity_, Value_>(
            PlanningListVariableMetaModel<Solution_, Entity_, Value_> variableMetaModel, Value_ value,
            PositionInList destination) implements Move<Solution_> {

        @SuppressWarnings("unchecked")
        @Override
        public void execute(MutableSolutionView<Solution_> solutionView) {
            solutionView.assignValueAndAdd(variableMetaModel, value, (Entity_) destination.entity(), destination.index());
        }

        @Override
        public Move<Solution_> rebase(Lookup lookup) {
            return new ListAssignMove<>(variableMetaModel, lookup.lookUpWorkingObject(value),
                    Moves.rebase(destination, lookup));
        }
    }

    private record ListChangeMove<Solution_, Entity_, Value_>(
            PlanningListVariableMetaModel<Solution_, Entity_, Value_> variableMetaModel, PositionInList source,
            PositionInList destination) implements Move<Solution_> {

        @SuppressWarnings("unchecked")
        @Override
        public void execute(MutableSolutionView<Solution_> solutionView) {
            var value = solutionView.unassignValue(variableMetaModel, source.entity(), source.index());
            solutionView.assignValueAndAdd(variableMetaModel, value, (Entity_) destination.entity(), destination.index());
        }

        @Override
        public Move<Solution_> rebase(Lookup lookup) {
            return new ListChangeMove<>(variableMetaModel, Moves.rebase(source, lookup),
                    Moves.rebase(destination, lookup));
        }
    }

    private record ListUnassignMove<Solution_, Entity_, Value_>(
            PlanningListVariableMetaModel<Solution_, Entity_, Value_> variableMetaModel, PositionInList source)
            implements Move<Solution_> {

        @Override
        public void execute(MutableSolutionView<Solution_> solutionView) {
            solutionView.unassignValue(variableMetaModel, source.entity(), source.index());
        }

        @Override
        public Move<Solution_> rebase(Lookup lookup) {
            return new ListUnassignMove<>(variableMetaModel, Moves.rebase(source, lookup));
        }
    }

    private record ChangeMove<Solution_, Entity_, Value_>(
            PlanningVariableMetaModel<Solution_, Entity_, Value_> variableMetaModel, Entity_ entity, Value_ value)
            implements Move<Solution_> {

        @Override
        public void execute(MutableSolutionView<Solution_> solutionView) {
            solutionView.changeVariable(variableMetaModel, entity, value);
        }

        @Override
        public Move<Solution_> rebase(Lookup lookup) {
            return new ChangeMove<>(variableMetaModel, lookup.lookUpWorkingObject(entity),
                    value == null ? null : lookup.lookUpWorkingObject(value));
        }
    }

    private Moves() {
    }
}
