/*
 * Produces list-variable destinations near one origin value. The origin is replayed by a mimic
 * replaying value selector, and the destinations come from a nearby distance matrix built through
 * the demand that createDemand returns. solvingStarted must run before iterator, because it
 * fetches the list variable state supply that both iterator kinds use to look up assigned values.
 * The randomSelection flag chooses between an ordered walk over nearby destinations and a random
 * nearby pick.
 */
package ai.timefold.solver.enterprise.core.nearby.list;

import ai.timefold.solver.core.impl.domain.variable.ListVariableStateSupply;
import ai.timefold.solver.core.impl.heuristic.selector.common.nearby.NearbyDistanceMeter;
import ai.timefold.solver.core.impl.heuristic.selector.list.DestinationSelector;
import ai.timefold.solver.core.impl.heuristic.selector.list.ElementDestinationSelector;
import ai.timefold.solver.core.impl.heuristic.selector.value.IterableValueSelector;
import ai.timefold.solver.core.impl.heuristic.selector.value.mimic.MimicReplayingValueSelector;
import ai.timefold.solver.core.impl.solver.scope.SolverScope;
import ai.timefold.solver.core.preview.api.domain.metamodel.ElementPosition;
import ai.timefold.solver.enterprise.core.nearby.common.AbstractNearbyDistanceMatrixDemand;
import ai.timefold.solver.enterprise.core.nearby.common.NearbyRandom;

import java.util.Iterator;

import org.jspecify.annotations.NonNull;

public final class NearValueNearbyDestinationSelector<Solution_>
        extends AbstractNearbyDestinationSelector<Solution_, MimicReplayingValueSelector<Solution_>>
        implements DestinationSelector<Solution_> {

    /**
     * Assigned only in solvingStarted, so it is still null if iterator is called before solving
     * has started.
     */
    private ListVariableStateSupply<Solution_, Object, Object> listVariableStateSupply;

    public NearValueNearbyDestinationSelector(ElementDestinationSelector<Solution_> childDestinationSelector,
            IterableValueSelector<Solution_> originValueSelector,
            NearbyDistanceMeter<?, ?> nearbyDistanceMeter, NearbyRandom nearbyRandom, boolean randomSelection) {
        super(childDestinationSelector, originValueSelector, nearbyDistanceMeter, nearbyRandom, randomSelection);
    }

    @Override
    public void solvingStarted(SolverScope<Solution_> solverScope) {
        super.solvingStarted(solverScope);
        // The supply is demanded from the child selector's list variable descriptor, so origins
        // and destinations refer to the same list variable. The cast relies on the constructor
        // accepting only an ElementDestinationSelector as child.
        listVariableStateSupply = solverScope.getScoreDirector().getSupplyManager()
                .demand(((ElementDestinationSelector<Solution_>) childSelector).getVariableDescriptor().getStateDemand());
    }

    @Override
    protected @NonNull MimicReplayingValueSelector<Solution_>
            castReplayingSelector(@NonNull Object uncastReplayingSelector) {
        // Any other selector type means the replaying wiring is broken, so this fails fast with
        // IllegalStateException rather than a later ClassCastException. The cast below is
        // unchecked on the generic type.
        if (!(uncastReplayingSelector instanceof MimicReplayingValueSelector<?>)) {
            throw new IllegalStateException(
                    "Impossible state: Nearby destination selector (%s) did not receive a replaying value selector (%s)."
                            .formatted(this, uncastReplayingSelector));
        }
        return (MimicReplayingValueSelector<Solution_>) uncastReplayingSelector;
    }

    @Override
    protected @NonNull AbstractNearbyDistanceMatrixDemand<?, ?, ?, ?> createDemand() {
        // The size function ignores its origin argument, so every origin gets the same destination
        // count from computeDestinationSize.
        return new ListNearbyDistanceMatrixDemand<>(nearbyDistanceMeter, nearbyRandom,
                (ElementDestinationSelector<Solution_>) childSelector, replayingSelector,
                origin -> computeDestinationSize());
    }

    @Override
    public Iterator<ElementPosition> iterator() {
        var replayingOriginValueIterator = replayingSelector.iterator();
        // Ordered mode walks the assigned destinations of a single origin and then stops. Random
        // mode also receives the working random and the child selector's size.
        if (!randomSelection) {
            return new OriginalNearbyDestinationIterator(listVariableStateSupply,
                    nearbyDistanceMatrix, replayingOriginValueIterator,
                    this::getPositionInList);
        } else {
            return new RandomNearbyDestinationIterator(listVariableStateSupply,
                    nearbyDistanceMatrix, nearbyRandom,
                    workingRandom, replayingOriginValueIterator,
                    this::getPositionInList,
                    childSelector.getSize());
        }
    }
}
