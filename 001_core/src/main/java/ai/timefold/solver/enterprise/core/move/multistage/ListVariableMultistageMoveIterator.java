/*
 * Produces an endless stream of composite list-variable moves. Each next() asks the stage provider
 * for a fresh list of stages, using the working random generator, and wraps them in a new
 * ListVariableMultistageMove. hasNext always returns true, so the consumer decides when to stop
 * pulling moves. The descriptor and the state supply are shared by every move this iterator
 * creates.
 */
package ai.timefold.solver.enterprise.core.move.multistage;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.impl.domain.variable.ListVariableStateSupply;
import ai.timefold.solver.core.impl.domain.variable.descriptor.ListVariableDescriptor;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.enterprise.core.api.move.multistage.ListVariableCustomStage;
import ai.timefold.solver.enterprise.core.api.move.multistage.ListVariableStageProvider;

import java.util.Iterator;
import java.util.List;
import java.util.random.RandomGenerator;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class ListVariableMultistageMoveIterator<Solution_, Entity_, Value_, Score_ extends Score<Score_>>
        implements Iterator<Move<Solution_>> {
    ListVariableStageProvider<Solution_, Entity_, Value_, Score_> stageProvider;
    ListVariableDescriptor<Solution_> listVariableDescriptor;
    ListVariableStateSupply<Solution_, Entity_, Value_> listVariableStateSupply;
    RandomGenerator workingRandom;

    public ListVariableMultistageMoveIterator(
            ListVariableStageProvider<Solution_, Entity_, Value_, Score_> stageProvider,
            ListVariableDescriptor<Solution_> listVariableDescriptor,
            ListVariableStateSupply<Solution_, Entity_, Value_> listVariableStateSupply,
            RandomGenerator workingRandom) {
        this.stageProvider = stageProvider;
        this.listVariableDescriptor = listVariableDescriptor;

        this.listVariableStateSupply = listVariableStateSupply;
        this.workingRandom = workingRandom;
    }

    @Override
    public boolean hasNext() {
        // Never ending.
        return true;
    }

    @Override
    public Move<Solution_> next() {
        // Stages are created on every call, so moves from the same iterator can differ as the
        // random generator advances.
        List<ListVariableCustomStage<Solution_, Entity_, Value_, Score_>> assignmentActions =
                stageProvider.createStages(workingRandom);
        return new ListVariableMultistageMove<>(assignmentActions, listVariableDescriptor, listVariableStateSupply);
    }
}
