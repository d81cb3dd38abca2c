/*
 * Move selector that hands out ListVariableMultistageMoveIterator instances for a planning list
 * variable. phaseStarted must run before iterator(): it initializes the stage provider with the
 * working solution, records the genuine entity count that getSize reports, and demands the list
 * variable state supply that every created move uses. phaseEnded cancels that demand and clears
 * the supply, so an iterator created outside a phase gets a null supply. The selector is never
 * ending, so its size is the entity count, not the number of moves it yields.
 */
package ai.timefold.solver.enterprise.core.move.multistage;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.impl.domain.variable.ListVariableStateDemand;
import ai.timefold.solver.core.impl.domain.variable.ListVariableStateSupply;
import ai.timefold.solver.core.impl.domain.variable.descriptor.ListVariableDescriptor;
import ai.timefold.solver.core.impl.heuristic.selector.move.AbstractMoveSelector;
import ai.timefold.solver.core.impl.phase.scope.AbstractPhaseScope;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.enterprise.core.api.move.multistage.ListVariableStageProvider;

import java.util.Iterator;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

@NullMarked
public final class ListVariableMultistageMoveSelector<Solution_, Entity_, Value_, Score_ extends Score<@NonNull Score_>>
        extends AbstractMoveSelector<Solution_> {

    private final ListVariableStageProvider<Solution_, Entity_, Value_, Score_> stageProvider;
    private final ListVariableDescriptor<Solution_> listVariableDescriptor;
    private final ListVariableStateDemand<Solution_> listVariableStateDemand;
    ListVariableStateSupply<Solution_, Entity_, Value_> listVariableStateSupply;
    long entityCount;

    public ListVariableMultistageMoveSelector(ListVariableStageProvider<?, ?, ?, ?> stageProvider,
            ListVariableDescriptor<Solution_> listVariableDescriptor) {
        // The provider arrives from the factory with wildcard types and is cast, unchecked, to
        // this selector's type parameters.
        this.stageProvider = (ListVariableStageProvider<Solution_, Entity_, Value_, Score_>) stageProvider;
        this.listVariableDescriptor = listVariableDescriptor;
        listVariableStateDemand = new ListVariableStateDemand<>(listVariableDescriptor);
        // Before any phase starts, the size defaults to 1 and the supply is null.
        entityCount = 1;
        listVariableStateSupply = null;
    }

    @Override
    public void phaseStarted(AbstractPhaseScope<Solution_> phaseScope) {
        super.phaseStarted(phaseScope);
        stageProvider.initialize(phaseScope.getWorkingSolution());
        entityCount = phaseScope.getSolutionDescriptor().getGenuineEntityCount(phaseScope.getWorkingSolution());
        listVariableStateSupply =
                (ListVariableStateSupply) phaseScope.getScoreDirector().getSupplyManager().demand(listVariableStateDemand);
    }

    @Override
    public void phaseEnded(AbstractPhaseScope<Solution_> phaseScope) {
        // The supply demanded when the phase started is handed back, so its tracking ends with the
        // phase; the next phase demands it again.
        phaseScope.getScoreDirector().getSupplyManager().cancel(listVariableStateDemand);
        listVariableStateSupply = null;
        super.phaseEnded(phaseScope);
    }

    @Override
    public long getSize() {
        return entityCount;
    }

    @Override
    public boolean isNeverEnding() {
        return true;
    }

    @Override
    public Iterator<Move<Solution_>> iterator() {
        // workingRandom is not declared in this class, so it comes from AbstractMoveSelector, and
        // every stage drawn by the iterator uses that generator.
        return new ListVariableMultistageMoveIterator<Solution_, Entity_, Value_, Score_>(stageProvider,
                listVariableDescriptor, listVariableStateSupply, workingRandom);
    }
}
