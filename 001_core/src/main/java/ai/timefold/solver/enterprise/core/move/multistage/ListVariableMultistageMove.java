/*
 * Runs a sequence of stages as one composite move on a planning list variable. For each stage, a
 * move is picked through a DefaultListVariableMoveEvaluator and executed before the next stage
 * runs, so later stages see the results of earlier ones. The first execution records the chosen
 * moves in selectedMoveList, and any later execution replays those recorded moves instead of
 * asking the stages again. rebase carries over whichever form the move holds, the recorded moves
 * or the stages, rebased through the lookup, together with the list state supply from the lookup's
 * score director.
 */
package ai.timefold.solver.enterprise.core.move.multistage;

import ai.timefold.solver.core.api.domain.common.Lookup;
import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.impl.domain.variable.ListVariableStateSupply;
import ai.timefold.solver.core.impl.domain.variable.descriptor.ListVariableDescriptor;
import ai.timefold.solver.core.impl.move.AbstractMove;
import ai.timefold.solver.core.impl.move.MoveDirector;
import ai.timefold.solver.core.impl.score.director.InnerScoreDirector;
import ai.timefold.solver.core.preview.api.domain.metamodel.GenuineVariableMetaModel;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningListVariableMetaModel;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.core.preview.api.move.MutableSolutionView;
import ai.timefold.solver.enterprise.core.api.move.multistage.ListVariableCustomStage;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@SuppressWarnings("unchecked")
@NullMarked
public class ListVariableMultistageMove<Solution_, Entity_, Value_, Score_ extends Score<Score_>>
        extends AbstractMove<Solution_> {
    private final ListVariableDescriptor<Solution_> listVariableDescriptor;
    private final PlanningListVariableMetaModel<Solution_, Entity_, Value_> planningListVariableMetaModel;
    private final ListVariableStateSupply<Solution_, Entity_, Value_> listVariableStateSupply;
    /**
     * Null only in a copy made by rebase after moves were recorded; such a copy replays
     * selectedMoveList instead.
     */
    private final @Nullable List<ListVariableCustomStage<Solution_, Entity_, Value_, Score_>> stageList;
    /**
     * Null until the first execute, then holds the moves in the order they were applied. A
     * non-null value switches execute to replay.
     */
    private @Nullable List<Move<Solution_>> selectedMoveList;

    public ListVariableMultistageMove(List<ListVariableCustomStage<Solution_, Entity_, Value_, Score_>> stageList,
            ListVariableDescriptor<Solution_> listVariableDescriptor,
            ListVariableStateSupply<Solution_, Entity_, Value_> listVariableStateSupply) {
        this(stageList, null, listVariableDescriptor, listVariableStateSupply);
    }

    private ListVariableMultistageMove(@Nullable List<ListVariableCustomStage<Solution_, Entity_, Value_, Score_>> stageList,
            @Nullable List<Move<Solution_>> selectedMoveList,
            ListVariableDescriptor<Solution_> listVariableDescriptor,
            ListVariableStateSupply<Solution_, Entity_, Value_> listVariableStateSupply) {
        this.stageList = stageList;
        this.listVariableDescriptor = listVariableDescriptor;
        this.planningListVariableMetaModel = listVariableDescriptor.getVariableMetaModel();
        this.listVariableStateSupply = listVariableStateSupply;
        this.selectedMoveList = selectedMoveList;
    }

    @Override
    public void execute(MutableSolutionView<Solution_> solutionView) {
        // The view is cast to MoveDirector so the chosen moves can be executed on it and the
        // evaluator can trial moves against the same working solution.
        MoveDirector<Solution_, Score_> moveDirector = (MoveDirector<Solution_, Score_>) solutionView;
        if (selectedMoveList != null) {
            for (Move<Solution_> selectedMove : selectedMoveList) {
                moveDirector.execute(selectedMove);
            }
            return;
        }

        // Sized to the number of stages, since each loop pass below adds one move.
        selectedMoveList = new ArrayList<>(stageList.size());
        var assignmentEvaluator = new DefaultListVariableMoveEvaluator<>(moveDirector, listVariableStateSupply,
                listVariableDescriptor);
        for (var assignmentAction : stageList) {
            // Get the selected&recorded assignment and execute it.
            var move = assignmentAction.getAcceptedMove(assignmentEvaluator, planningListVariableMetaModel);
            // Each move is executed before the next stage is asked, so that stage's position
            // lookups and trial scores reflect every earlier stage.
            moveDirector.execute(move);
            selectedMoveList.add(move);
        }
    }

    @Override
    public Move<Solution_> rebase(Lookup lookup) {
        // The lookup is cast to a MoveDirector, and its score director supplies the list variable
        // state for the rebased move.
        var moveDirector = (MoveDirector<Solution_, Score_>) lookup;
        var backingScoreDirector = (InnerScoreDirector<Solution_, Score_>) moveDirector.getScoreDirector();
        if (selectedMoveList != null) {
            // Rebasing the recorded moves makes the rebased copy replay the same decisions rather
            // than rerun the stages.
            return new ListVariableMultistageMove<>(null,
                    selectedMoveList.stream().map(move -> move.rebase(lookup)).toList(),
                    listVariableDescriptor,
                    backingScoreDirector.getListVariableStateSupply(listVariableDescriptor));
        } else {
            return new ListVariableMultistageMove<>(stageList.stream().map(action -> action.rebase(lookup)).toList(),
                    null,
                    listVariableDescriptor,
                    backingScoreDirector.getListVariableStateSupply(listVariableDescriptor));
        }
    }

    @Override
    public String toString() {
        return "%s(%s)".formatted(ListVariableMultistageMove.class.getSimpleName(), stageList);
    }

    /**
     * Reports the single list variable this move works on.
     */
    public List<? extends GenuineVariableMetaModel<Solution_, ?, ?>> variableMetaModels() {
        return List.of(planningListVariableMetaModel);
    }
}
