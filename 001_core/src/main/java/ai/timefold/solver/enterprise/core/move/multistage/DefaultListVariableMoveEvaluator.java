package ai.timefold.solver.enterprise.core.move.multistage;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.impl.domain.variable.ListVariableStateSupply;
import ai.timefold.solver.core.impl.domain.variable.descriptor.ListVariableDescriptor;
import ai.timefold.solver.core.impl.move.MoveDirector;
import ai.timefold.solver.core.preview.api.domain.metamodel.ElementPosition;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.enterprise.core.api.move.multistage.ListVariableMoveEvaluator;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Scores candidate moves of a stage on the working solution while the multistage move that runs
 * the stage is itself executing, and reads the solution as the earlier stages left it.
 */
@NullMarked
final class DefaultListVariableMoveEvaluator<Solution_, Entity_, Value_, Score_ extends Score<Score_>>
        implements ListVariableMoveEvaluator<Solution_, Entity_, Value_, Score_> {

    private final MoveDirector<Solution_, Score_> moveDirector;
    private final ListVariableStateSupply<Solution_, Entity_, Value_> listVariableStateSupply;
    private final ListVariableDescriptor<Solution_> listVariableDescriptor;

    DefaultListVariableMoveEvaluator(MoveDirector<Solution_, Score_> moveDirector,
            ListVariableStateSupply<Solution_, Entity_, Value_> listVariableStateSupply,
            ListVariableDescriptor<Solution_> listVariableDescriptor) {
        this.moveDirector = moveDirector;
        this.listVariableStateSupply = listVariableStateSupply;
        this.listVariableDescriptor = listVariableDescriptor;
    }

    @Override
    public Score_ evaluateAndUndo(Move<Solution_> move) {
        // executeTemporarily undoes the move before returning, so every candidate is scored from
        // the same state; raw() gives the plain score.
        return moveDirector.executeTemporarily(move).raw();
    }

    /**
     * Read-only: stages change the solution only through the moves they return.
     */
    @Override
    public List<Value_> getListValues(Entity_ entity) {
        // An unmodifiable view, not a copy: once a stage's move is executed, a list read earlier
        // shows the change.
        return Collections.unmodifiableList(listVariableDescriptor.getValue(entity));
    }

    @Override
    public ElementPosition getPosition(Value_ value) {
        // The position as the solution stands now, after the moves of the earlier stages.
        return listVariableStateSupply.getElementPosition(value);
    }
}
