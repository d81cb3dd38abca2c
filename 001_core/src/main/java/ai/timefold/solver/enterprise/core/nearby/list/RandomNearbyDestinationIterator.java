/*
 * Turns the origins of a replaying iterator into random list positions near them. Each pick takes
 * the next replayed origin if there is one, or else reuses the last origin. It then asks the
 * distance matrix for that origin's assigned destinations, draws one through the nearby random and
 * maps it to a position with the given function. hasNext first needs an origin to be available and
 * a positive size, and only then lets the base class prepare the upcoming pick.
 */
package ai.timefold.solver.enterprise.core.nearby.list;

import ai.timefold.solver.core.impl.domain.variable.ListVariableStateSupply;
import ai.timefold.solver.core.impl.heuristic.selector.common.iterator.UpcomingSelectionIterator;
import ai.timefold.solver.core.preview.api.domain.metamodel.ElementPosition;
import ai.timefold.solver.core.preview.api.domain.metamodel.PositionInList;
import ai.timefold.solver.enterprise.core.nearby.common.AbstractNearbyDistanceMatrix;
import ai.timefold.solver.enterprise.core.nearby.common.NearbyRandom;

import java.util.Iterator;
import java.util.function.Function;
import java.util.random.RandomGenerator;

/**
 * Gives an endless stream of random positions near the current origin value, drawn among its
 * assigned destinations.
 */
final class RandomNearbyDestinationIterator extends UpcomingSelectionIterator<ElementPosition> {

    private final ListVariableStateSupply<?, Object, Object> listVariableStateSupply;
    private final AbstractNearbyDistanceMatrix<Object, Object> nearbyDistanceMatrix;
    private final NearbyRandom nearbyRandom;
    private final RandomGenerator workingRandom;
    private final Iterator<Object> replayingOriginValueIterator;
    private final Function<Object, PositionInList> positionFunction;
    /**
     * The child selector's size, narrowed to int. A size of zero makes hasNext false straight
     * away.
     */
    private final int nearbySize;
    /**
     * The last origin read, kept across picks. It is null until the first one is read.
     */
    private Object origin;

    public RandomNearbyDestinationIterator(ListVariableStateSupply<?, Object, Object> listVariableStateSupply,
            AbstractNearbyDistanceMatrix<Object, Object> nearbyDistanceMatrix, NearbyRandom nearbyRandom,
            RandomGenerator workingRandom, Iterator<Object> replayingOriginValueIterator,
            Function<Object, PositionInList> positionFunction, long childSize) {
        this.listVariableStateSupply = listVariableStateSupply;
        this.nearbyDistanceMatrix = nearbyDistanceMatrix;
        this.nearbyRandom = nearbyRandom;
        this.workingRandom = workingRandom;
        this.replayingOriginValueIterator = replayingOriginValueIterator;
        this.positionFunction = positionFunction;
        // A size above Integer.MAX_VALUE would wrap in the int cast below, so it is refused. For
        // example, 3,000,000,000 would turn into a negative number.
        if (childSize > Integer.MAX_VALUE) {
            throw new IllegalStateException("The destinationSelector (" + this
                    + ") has a destinationSize (" + childSize + ") which is higher than Integer.MAX_VALUE.");
        }
        nearbySize = (int) childSize;
    }

    @Override
    public boolean hasNext() {
        // An origin kept from before still allows picks after the replaying iterator runs out.
        var hasNext = (origin != null || replayingOriginValueIterator.hasNext()) && nearbySize > 0;
        if (hasNext) {
            // Only when an origin and a positive size exist does the base class run
            // createUpcomingSelection to find out whether a pick exists.
            return super.hasNext();
        }
        return false;
    }

    @Override
    protected ElementPosition createUpcomingSelection() {
        // The origin moves forward once per pick while the replaying iterator has more. Once it
        // runs dry, the previous origin is drawn from again.
        if (replayingOriginValueIterator.hasNext()) {
            origin = replayingOriginValueIterator.next();
        }
        // The assigned destinations are asked for on every pick and are not cached in this
        // iterator.
        var destinations = nearbyDistanceMatrix.getAssignedDestinations(origin, listVariableStateSupply);
        var destination = nearbyDistanceMatrix.getRandomDestination(origin, destinations, nearbyRandom, workingRandom,
                nearbySize);
        if (destination == null) {
            // No destination for this origin ends the selection.
            return noUpcomingSelection();
        }
        return positionFunction.apply(destination);
    }
}
