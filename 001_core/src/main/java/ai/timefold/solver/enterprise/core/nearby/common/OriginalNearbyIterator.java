package ai.timefold.solver.enterprise.core.nearby.common;

import ai.timefold.solver.core.impl.heuristic.selector.common.iterator.SelectionIterator;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Goes through the nearby destinations of one origin in order of distance, skipping unreachable
 * ones and, unless allowed, the origin itself.
 */
public final class OriginalNearbyIterator
        extends SelectionIterator<Object> {

    private final AbstractNearbyDistanceMatrix<Object, Object> nearbyDistanceMatrix;
    private final Iterator<Object> replayingIterator;
    private final boolean allowSelectingSame;

    /***
     * The origin is taken from the replaying iterator.
     * The destination is then selected from the nearby destinations of the origin.
     * <p>
     * When {@code allowSelectingSame} is false, the origin itself is never returned as the destination.
     */

    private boolean originSelected = false;
    private boolean originIsNotEmpty;
    // The anchor element from which nearby is used to select destination
    private Object origin;
    // a sorted array of nearby items used to set a destination
    private Object[] destinations;
    // the destination selected in hasNext
    private Object selectedDestination = null;
    // the next index pointing to the next nearby destination in destinations
    private int nextNearbyIndex = 0;

    public OriginalNearbyIterator(AbstractNearbyDistanceMatrix<Object, Object> nearbyDistanceMatrix,
            Iterator<Object> replayingIterator, boolean allowSelectingSame) {
        this.nearbyDistanceMatrix = nearbyDistanceMatrix;
        this.replayingIterator = replayingIterator;
        this.allowSelectingSame = allowSelectingSame;
    }

    /**
     * The origin is read once, on the first hasNext or next call, and kept for the rest of this
     * iterator.
     */
    private void selectOrigin() {
        if (originSelected) {
            return;
        }
        originIsNotEmpty = replayingIterator.hasNext();
        // next is called even when hasNext was false; originIsNotEmpty is checked before that
        // origin is used.
        origin = replayingIterator.next();
        destinations = nearbyDistanceMatrix.getDestinations(origin);
        originSelected = true;
    }

    @Override
    public boolean hasNext() {
        selectOrigin();
        if (!originIsNotEmpty) {
            return false;
        }
        // Only moves on to the next reachable destination once next has returned the one picked
        // before, so calling hasNext twice skips none.
        if (selectedDestination == null) {
            pickReachableDestination();
        }
        var destinationCount = destinations.length;
        if (selectedDestination == null) {
            return false;
        }
        if (allowSelectingSame) {
            return true;
        }
        // With the origin alone in the array and selecting the same not allowed, there is nothing
        // else to return.
        return destinationCount > 1 || destinations[0] != origin;
    }

    @Override
    public Object next() {
        selectOrigin();
        // pickReachableDestination already skips the origin when not allowed, so this only catches
        // an origin selected before that rule applied.
        if (!allowSelectingSame && selectedDestination == origin) {
            if (nextNearbyIndex >= destinations.length) {
                throw new IllegalStateException("Impossible state: the origin (%s) has no other destinations (%s)."
                        .formatted(origin, Arrays.toString(destinations)));
            }
            pickReachableDestination();
            return next();
        }
        var destination = selectedDestination;
        selectedDestination = null;
        return destination;
    }

    private void pickReachableDestination() {
        selectedDestination = null;
        while (nextNearbyIndex < destinations.length) {
            var next = destinations[nextNearbyIndex];
            nextNearbyIndex++;
            if (((origin != next) || allowSelectingSame) && nearbyDistanceMatrix.isReachable(origin, next)) {
                selectedDestination = next;
                break;
            }
        }
    }
}
