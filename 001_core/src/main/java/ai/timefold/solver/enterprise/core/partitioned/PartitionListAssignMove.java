/*
 * Snapshots, for one partition, the list-variable contents of every movable entity in the working
 * solution, and replays them onto a solution as one move. createMove pairs each matching, movable
 * entity with its current value list. rebase maps every entity and value into the destination
 * solution through the lookup, keeping list order. execute then handles each entity in turn: it
 * checks that no value sits on a different entity, unassigns the values found from the highest
 * index down, and re-adds the captured list starting at index 0.
 */
package ai.timefold.solver.enterprise.core.partitioned;

import ai.timefold.solver.core.api.domain.common.Lookup;
import ai.timefold.solver.core.impl.domain.solution.descriptor.SolutionDescriptor;
import ai.timefold.solver.core.impl.domain.variable.descriptor.ListVariableDescriptor;
import ai.timefold.solver.core.impl.score.director.InnerScoreDirector;
import ai.timefold.solver.core.impl.util.Pair;
import ai.timefold.solver.core.preview.api.domain.metamodel.GenuineVariableMetaModel;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningListVariableMetaModel;
import ai.timefold.solver.core.preview.api.domain.metamodel.PositionInList;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.core.preview.api.move.MutableSolutionView;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NullMarked;

@NullMarked
final class PartitionListAssignMove<Solution_> extends AbstractPartitionMove<Solution_> {

    public static <Solution_> PartitionListAssignMove<Solution_> createMove(int partIndex, Class<?> solutionPartitionerClass,
            InnerScoreDirector<Solution_, ?> scoreDirector) {
        SolutionDescriptor<Solution_> solutionDescriptor = scoreDirector.getSolutionDescriptor();
        ListVariableDescriptor<Solution_> listVariableDescriptor = solutionDescriptor.getListVariableDescriptor();
        var entityDescriptor = listVariableDescriptor.getEntityDescriptor();
        var workingSolution = scoreDirector.getWorkingSolution();

        var entityCount = scoreDirector.getWorkingGenuineEntityCount();
        // The entity count only sizes the list; entries are added just for entities of the list
        // variable's entity type that are movable in the working solution.
        var changeList = new ArrayList<Pair<?, List<?>>>(entityCount);
        solutionDescriptor.visitAllEntities(workingSolution, entity -> {
            if (entityDescriptor.matchesEntity(entity) && entityDescriptor.isMovable(workingSolution, entity)) {
                changeList.add(new Pair<>(entity, listVariableDescriptor.getValue(entity)));
            }
        });

        return new PartitionListAssignMove<>(partIndex, changeList, solutionPartitionerClass,
                listVariableDescriptor);
    }

    /**
     * Only read by toString and carried into the rebased move.
     */
    private final int partIndex;
    /**
     * Each pair holds an entity and the ordered value list it must hold after execute.
     */
    private final List<Pair<?, List<?>>> changeList;
    private final Class<?> solutionPartitionerClass;
    private final ListVariableDescriptor<Solution_> listVariableDescriptor;

    public PartitionListAssignMove(int partIndex, List<Pair<?, List<?>>> changeList, Class<?> solutionPartitionerClass,
            ListVariableDescriptor<Solution_> listVariableDescriptor) {
        this.partIndex = partIndex;
        this.changeList = changeList;
        this.solutionPartitionerClass = solutionPartitionerClass;
        this.listVariableDescriptor = listVariableDescriptor;
    }

    @Override
    public void execute(MutableSolutionView<Solution_> solutionView) {
        // Each entry is validated and assigned before the next is read, so positions looked up for
        // a later entity already reflect earlier entries.
        for (Pair<?, List<?>> entry : changeList) {
            var assignedValueList = validateAssignedValues(entry.key(), entry.value(), solutionView, solutionPartitionerClass,
                    listVariableDescriptor);
            assignAllValues(entry.key(), entry.value(), assignedValueList, solutionView, listVariableDescriptor);
        }
    }

    @Override
    public Move<Solution_> rebase(Lookup lookup) {
        var destinationChangeList = new ArrayList<Pair<?, List<?>>>(changeList.size());
        for (Pair<?, List<?>> entry : changeList) {
            var destinationEntity = rebaseEntity(entry.key(), lookup);

            var originValueList = entry.value();
            var destinationValueList = new ArrayList<>(originValueList.size());
            for (var originValue : originValueList) {
                // Values are rebased one by one and appended in order, so the destination list
                // matches the origin list index for index.
                var destinationValue = rebaseValue(originValue, entry.key(), destinationEntity,
                        listVariableDescriptor.getEntityDescriptor().getSolutionDescriptor().getSolutionClass(), lookup);
                destinationValueList.add(destinationValue);
            }
            destinationChangeList.add(new Pair<>(destinationEntity, destinationValueList));
        }

        return new PartitionListAssignMove<>(partIndex, destinationChangeList, solutionPartitionerClass,
                listVariableDescriptor);
    }

    /**
     * Returns the current positions of those values that are already assigned, all of which must
     * be on this same entity, and skips values with no PositionInList. Example: for values [a, b,
     * c] where a is at index 2 of the entity, b is unassigned and c is at index 0, the result is
     * [(entity, 2), (entity, 0)]. A value held by another entity throws IllegalStateException
     * naming both entities and the partitioner class.
     */
    private static <Solution_, Entity_, Value_> List<PositionInList>
            validateAssignedValues(Entity_ entity, List<Value_> values, MutableSolutionView<Solution_> solutionView,
                    Class<?> solutionPartitionerClass, ListVariableDescriptor<Solution_> listVariableDescriptor) {
        var listVariableMetaModel = extractPlanningListVariableMetaModel(listVariableDescriptor);
        var assignedValueList = new ArrayList<PositionInList>(values.size());
        for (var value : values) {
            var position = solutionView.getPositionOf(listVariableMetaModel, value);
            if (position instanceof PositionInList positionInList) {
                if (positionInList.entity() != entity) {
                    throw new IllegalStateException("""
                            The value %s has already been assigned to the entity %s and cannot be assigned to %s.
                            Maybe update the solution partitioner (%s) and remove it from one of the entities [%s, %s]."""
                            .formatted(value, positionInList.entity(), entity, solutionPartitionerClass.getName(),
                                    positionInList.entity(), entity));
                }
                assignedValueList.add(positionInList);
            }
        }
        return assignedValueList;
    }

    /**
     * Assigns all values to the given entity, in the new order.
     *
     * @param entity never null
     * @param newValues never null, might be empty.
     * @param assignedValueList never null, see {@link #validateAssignedValues}
     */
    private static <Solution_, Entity_, Value_> void assignAllValues(Entity_ entity, List<Value_> newValues,
            List<PositionInList> assignedValueList, MutableSolutionView<Solution_> solutionView,
            ListVariableDescriptor<Solution_> listVariableDescriptor) {
        var listVariableMetaModel = extractPlanningListVariableMetaModel(listVariableDescriptor);

        // Start removing values from the end of the original list, removing from the start would change indexes.
        assignedValueList.sort((v1, v2) -> v2.index() - v1.index());
        // The comparator v2.index() - v1.index() sorts in descending order. For positions [1, 2]
        // on list [x, a, c], c is unassigned at 2 and then a at 1, leaving [x].
        for (var position : assignedValueList) {
            solutionView.unassignValue(listVariableMetaModel, position.entity(), position.index());
        }

        // Now place the new values in the list, in the right order.
        for (var i = 0; i < newValues.size(); i++) {
            // Values left on the entity that are not in newValues stay after the inserted ones.
            // Continuing the example with newValues [a, b, c], the adds at 0, 1 and 2 turn [x]
            // into [a, b, c, x].
            solutionView.assignValueAndAdd(listVariableMetaModel, newValues.get(i), entity, i);
        }
    }

    private static <Solution_, Entity_, Value_>
            PlanningListVariableMetaModel<Solution_, Entity_, Value_>
            extractPlanningListVariableMetaModel(
                    ListVariableDescriptor<Solution_> variableDescriptor) {
        // This unchecked cast relies on a list variable descriptor exposing a list-variable
        // metamodel; the generic types are not checked at run time.
        return (PlanningListVariableMetaModel<Solution_, Entity_, Value_>) variableDescriptor.getVariableMetaModel();
    }

    /**
     * The move reports the single list variable as the only variable it touches.
     */
    public List<? extends GenuineVariableMetaModel<Solution_, ?, ?>> variableMetaModels() {
        var listVariableMetaModel = extractPlanningListVariableMetaModel(listVariableDescriptor);
        return List.of(listVariableMetaModel);
    }

    @Override
    public String toString() {
        // The count is the number of entity entries in changeList, not the number of values.
        return "part-%d {%d variables changed}".formatted(partIndex, changeList.size());
    }
}
