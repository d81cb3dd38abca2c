/*
 * Yields random nearby destinations for origins taken from a replaying iterator. Each upcoming
 * selection moves to the next replayed origin when there is one, else reuses the last origin kept
 * in a field. It then asks the distance matrix for a random destination limited by nearbySize.
 * Selection stops when no destination comes back.
 */
package ai.timefold.solver.enterprise.core.nearby.entity;

import ai.timefold.solver.core.impl.heuristic.selector.common.iterator.UpcomingSelectionIterator;
import ai.timefold.solver.enterprise.core.nearby.common.AbstractNearbyDistanceMatrix;
import ai.timefold.solver.enterprise.core.nearby.common.NearbyRandom;

import java.util.Iterator;
import java.util.random.RandomGenerator;

final class RandomNearbyEntityIterator extends UpcomingSelectionIterator<Object> {

    private final AbstractNearbyDistanceMatrix<Object, Object> nearbyDistanceMatrix;
    private final NearbyRandom nearbyRandom;
    private final RandomGenerator workingRandom;
    private final Iterator<Object> replayingOriginEntityIterator;
    private final int nearbySize;
    private Object origin;

    public RandomNearbyEntityIterator(AbstractNearbyDistanceMatrix<Object, Object> nearbyDistanceMatrix,
            NearbyRandom nearbyRandom, RandomGenerator workingRandom,
            Iterator<Object> replayingOriginEntityIterator, long childSize) {
        this.nearbyDistanceMatrix = nearbyDistanceMatrix;
        this.nearbyRandom = nearbyRandom;
        this.workingRandom = workingRandom;
        this.replayingOriginEntityIterator = replayingOriginEntityIterator;
        // nearbySize is an int, so a larger childSize is rejected rather than truncated by the
        // cast.
        if (childSize > Integer.MAX_VALUE) {
            throw new IllegalStateException("The valueSelector (" + this
                    + ") has an entitySize (" + childSize + ") which is higher than Integer.MAX_VALUE.");
        }
        nearbySize = (int) childSize;
    }

    @Override
    public boolean hasNext() {
        // A stored origin keeps iteration going after the replaying iterator runs dry; with
        // nearbySize 0 nothing is drawn.
        var hasNext = (origin != null || replayingOriginEntityIterator.hasNext()) && nearbySize > 0;
        if (hasNext) {
            return super.hasNext();
        }
        return false;
    }

    @Override
    protected Object createUpcomingSelection() {
        if (replayingOriginEntityIterator.hasNext()) {
            origin = replayingOriginEntityIterator.next();
        }
        var destination = nearbyDistanceMatrix.getRandomDestination(origin, nearbyRandom, workingRandom, nearbySize);
        // A null from the matrix means this origin has no usable destination, so no selection is
        // produced.
        if (destination == null) {
            return noUpcomingSelection();
        }
        return destination;
    }
}
