// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.move;

import ai.timefold.solver.core.api.domain.common.Lookup;
import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.impl.domain.variable.descriptor.BasicVariableDescriptor;
import ai.timefold.solver.core.impl.domain.variable.descriptor.ListVariableDescriptor;
import ai.timefold.solver.core.impl.score.director.InnerScore;
import ai.timefold.solver.core.impl.score.director.InnerScoreDirector;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningListVariableMetaModel;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningVariableMetaModel;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.core.preview.api.move.MutableSolutionView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Makes the changes of moves on the working solution of its score director. During a temporary
 * execution each change is recorded with its inverse, so it can be undone.
 */
public final class MoveDirector<Solution_, Score_ extends Score<Score_>>
        implements MutableSolutionView<Solution_>, Lookup {

    private final InnerScoreDirector<Solution_, Score_> scoreDirector;
    /**
     * One undo list per temporary execution in progress, the innermost first.
     */
    private final Deque<List<Runnable>> undoListStack = new ArrayDeque<>();

    public MoveDirector(InnerScoreDirector<Solution_, Score_> scoreDirector) {
        this.scoreDirector = scoreDirector;
    }

    public InnerScoreDirector<Solution_, Score_> getScoreDirector() {
        return scoreDirector;
    }

    public void execute(Move<Solution_> move) {
        move.execute(this);
    }

    /**
     * Executes the move, scores the solution and undoes the move. It may be called while another
     * move is executing, also temporarily: only this move's changes are undone.
     */
    public InnerScore<Score_> executeTemporarily(Move<Solution_> move) {
        var undoList = new ArrayList<Runnable>();
        undoListStack.push(undoList);
        try {
            move.execute(this);
            return scoreDirector.calculateScore();
        } finally {
            undoListStack.pop();
            for (var i = undoList.size() - 1; i >= 0; i--) {
                undoList.get(i).run();
            }
        }
    }

    private void recordUndo(Runnable undo) {
        var undoList = undoListStack.peek();
        if (undoList != null) {
            undoList.add(undo);
        }
    }

    /**
     * In this stub the changes go straight to the entity, and the score director is not told of
     * them; the engine's move director tells it before and after each variable change.
     */
    @Override
    public <Entity_, Value_> Value_ unassignValue(
            PlanningListVariableMetaModel<Solution_, Entity_, Value_> variableMetaModel, Object entity, int index) {
        List<Value_> list = listOf(variableMetaModel, entity);
        var value = list.remove(index);
        recordUndo(() -> list.add(index, value));
        return value;
    }

    @Override
    public <Entity_, Value_> void assignValueAndAdd(
            PlanningListVariableMetaModel<Solution_, Entity_, Value_> variableMetaModel, Value_ value, Entity_ entity,
            int index) {
        List<Value_> list = listOf(variableMetaModel, entity);
        list.add(index, value);
        recordUndo(() -> list.remove(index));
    }

    private static <Value_> List<Value_> listOf(PlanningListVariableMetaModel<?, ?, ?> variableMetaModel, Object entity) {
        return ((ListVariableDescriptor.MetaModel<?, ?, ?>) variableMetaModel).variableDescriptor().getValue(entity);
    }

    @Override
    public <Entity_, Value_> void changeVariable(PlanningVariableMetaModel<Solution_, Entity_, Value_> variableMetaModel,
            Entity_ entity, Value_ value) {
        BasicVariableDescriptor<?> variableDescriptor =
                ((BasicVariableDescriptor.MetaModel<?, ?, ?>) variableMetaModel).variableDescriptor();
        var oldValue = variableDescriptor.getValue(entity);
        variableDescriptor.setValue(entity, value);
        recordUndo(() -> variableDescriptor.setValue(entity, oldValue));
    }

    @Override
    public <E> E lookUpWorkingObject(E externalObject) {
        return scoreDirector.lookUpWorkingObject(externalObject);
    }
}
