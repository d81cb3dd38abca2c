package ai.timefold.solver.enterprise.core.nearby.list;

import ai.timefold.solver.core.impl.domain.variable.ListVariableStateSupply;
import ai.timefold.solver.core.impl.heuristic.selector.common.nearby.NearbyDistanceMeter;
import ai.timefold.solver.core.impl.heuristic.selector.list.DestinationSelector;
import ai.timefold.solver.core.impl.heuristic.selector.list.ElementDestinationSelector;
import ai.timefold.solver.core.impl.solver.scope.SolverScope;
import ai.timefold.solver.core.preview.api.domain.metamodel.ElementPosition;
import ai.timefold.solver.core.preview.api.domain.metamodel.PositionInList;
import ai.timefold.solver.enterprise.core.nearby.common.AbstractNearbyDistanceMatrix;
import ai.timefold.solver.enterprise.core.nearby.common.AbstractNearbyDistanceMatrixDemand;
import ai.timefold.solver.enterprise.core.nearby.common.NearbyRandom;

import java.util.random.RandomGenerator;

/**
 * Base of the nearby destination selectors: it wraps the child selector whose destinations are
 * sorted by distance to the origin that the replaying selector gives, and demands the distance
 * matrix, shared with equal selectors, when solving starts.
 */
abstract class AbstractNearbyDestinationSelector<Solution_, ReplayingSelector_> {

    protected final DestinationSelector<Solution_> childSelector;
    protected final ReplayingSelector_ replayingSelector;
    protected final NearbyDistanceMeter<?, ?> nearbyDistanceMeter;
    /**
     * Only used by random selection.
     */
    protected final NearbyRandom nearbyRandom;
    protected final boolean randomSelection;

    private AbstractNearbyDistanceMatrixDemand<?, ?, ?, ?> nearbyDistanceMatrixDemand;
    private ListVariableStateSupply<Solution_, Object, Object> listVariableStateSupply;
    protected AbstractNearbyDistanceMatrix<Object, Object> nearbyDistanceMatrix;
    protected RandomGenerator workingRandom;

    protected AbstractNearbyDestinationSelector(ElementDestinationSelector<Solution_> childSelector,
            Object originSelector, NearbyDistanceMeter<?, ?> nearbyDistanceMeter, NearbyRandom nearbyRandom,
            boolean randomSelection) {
        this.childSelector = childSelector;
        this.nearbyDistanceMeter = nearbyDistanceMeter;
        this.nearbyRandom = nearbyRandom;
        this.randomSelection = randomSelection;
        // Runs inside this constructor, before any subclass field is set, so an implementation
        // must only cast its argument.
        this.replayingSelector = castReplayingSelector(originSelector);
    }

    protected abstract ReplayingSelector_ castReplayingSelector(Object uncastReplayingSelector);

    protected abstract AbstractNearbyDistanceMatrixDemand<?, ?, ?, ?> createDemand();

    @SuppressWarnings("unchecked")
    public void solvingStarted(SolverScope<Solution_> solverScope) {
        childSelector.solvingStarted(solverScope);
        workingRandom = solverScope.getWorkingRandom();
        var supplyManager = solverScope.getScoreDirector().getSupplyManager();
        // Kept so that solvingEnded can cancel exactly this demand.
        nearbyDistanceMatrixDemand = createDemand();
        nearbyDistanceMatrix =
                (AbstractNearbyDistanceMatrix<Object, Object>) supplyManager.demand(nearbyDistanceMatrixDemand);
        listVariableStateSupply = supplyManager
                .demand(((ElementDestinationSelector<Solution_>) childSelector).getVariableDescriptor().getStateDemand());
    }

    public void solvingEnded(SolverScope<Solution_> solverScope) {
        // Every field set in solvingStarted is cleared, so nothing from one solve carries into the
        // next.
        solverScope.getScoreDirector().getSupplyManager().cancel(nearbyDistanceMatrixDemand);
        nearbyDistanceMatrixDemand = null;
        nearbyDistanceMatrix = null;
        listVariableStateSupply = null;
        workingRandom = null;
        childSelector.solvingEnded(solverScope);
    }

    /**
     * How many destinations the matrix keeps per origin: all of them, or at random no more than the
     * nearby random can pick from.
     */
    protected int computeDestinationSize() {
        // A long, since a selector size may exceed the int range.
        var destinationSize = childSelector.getSize();
        if (randomSelection) {
            // For example a child size of 500 and an overall maximum of 40 keep 40 destinations
            // per origin.
            destinationSize = Math.min(destinationSize, nearbyRandom.getOverallSizeMaximum());
        }
        // After the min above the size already fits in an int, so this can only throw without
        // random selection.
        if (destinationSize > Integer.MAX_VALUE) {
            throw new IllegalStateException("The childSelector (%s) has a size (%d) which is higher than Integer.MAX_VALUE."
                    .formatted(childSelector, destinationSize));
        }
        return (int) destinationSize;
    }

    /**
     * An entity stands for the start of its list, an assigned value for the place right after it,
     * so the destinations cover every index of every list once.
     */
    protected PositionInList getPositionInList(Object destination) {
        // An entity is never an assigned value, so it always maps to index 0 of its own list.
        if (listVariableStateSupply.getSourceVariableDescriptor().getEntityDescriptor().matchesEntity(destination)) {
            return ElementPosition.of(destination, 0);
        }
        var position = (PositionInList) listVariableStateSupply.getElementPosition(destination);
        // For example a value at index 2 of an entity's list gives index 3 of that list.
        return ElementPosition.of(position.entity(), position.index() + 1);
    }

    public long getSize() {
        return childSelector.getSize();
    }
}
