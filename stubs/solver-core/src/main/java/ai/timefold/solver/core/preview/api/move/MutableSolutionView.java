// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.preview.api.move;

import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningListVariableMetaModel;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningVariableMetaModel;

/**
 * The changes a move may make to the working solution.
 */
public interface MutableSolutionView<Solution_> {

    /**
     * Removes the value at the index of the entity's list and returns it.
     */
    <Entity_, Value_> Value_ unassignValue(PlanningListVariableMetaModel<Solution_, Entity_, Value_> variableMetaModel,
            Object entity, int index);

    /**
     * Inserts the value at the index of the entity's list.
     */
    <Entity_, Value_> void assignValueAndAdd(PlanningListVariableMetaModel<Solution_, Entity_, Value_> variableMetaModel,
            Value_ value, Entity_ entity, int index);

    <Entity_, Value_> void changeVariable(PlanningVariableMetaModel<Solution_, Entity_, Value_> variableMetaModel,
            Entity_ entity, Value_ value);
}
