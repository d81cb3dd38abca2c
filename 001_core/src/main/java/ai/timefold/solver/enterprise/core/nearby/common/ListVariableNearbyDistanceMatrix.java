package ai.timefold.solver.enterprise.core.nearby.common;

import ai.timefold.solver.core.impl.domain.variable.ListVariableStateSupply;
import ai.timefold.solver.core.impl.heuristic.selector.common.ReachableValues;
import ai.timefold.solver.core.impl.heuristic.selector.common.nearby.NearbyDistanceMeter;
import ai.timefold.solver.core.preview.api.domain.metamodel.PositionInList;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.random.RandomGenerator;

/**
 * Nearby distance matrix for list variables that also filters destinations by reachability when
 * reachable values are given; with none, every destination counts as reachable.
 */
public final class ListVariableNearbyDistanceMatrix<Origin, Destination>
        extends AbstractNearbyDistanceMatrix<Origin, Destination> {

    private final ReachableValues<Object, Object> reachableValues;
    private final ListVariableStateSupply<?, Object, Object> listVariableSupply;

    public <Solution_> ListVariableNearbyDistanceMatrix(ListVariableStateSupply<Solution_, Object, Object> listVariableSupply,
            NearbyDistanceMeter<Origin, Destination> nearbyDistanceMeter, int originSize,
            Function<Origin, Iterator<Destination>> destinationIteratorProvider, ToIntFunction<Origin> destinationSizeFunction,
            ReachableValues<Object, Object> reachableValues) {
        super(nearbyDistanceMeter, originSize, destinationIteratorProvider, destinationSizeFunction);
        this.reachableValues = reachableValues;
        this.listVariableSupply = listVariableSupply;
    }

    @Override
    public Destination[] addAllDestinations(Origin origin) {
        var destinationSize = destinationSizeFunction.applyAsInt(origin);
        var destinations = (Destination[]) new Object[destinationSize];
        var distances = new double[destinationSize];
        var destinationIterator = destinationIteratorProvider.apply(origin);
        var size = 0;
        var highestDistance = Double.MAX_VALUE;
        // Ordered by distance ascending
        while (destinationIterator.hasNext()) {
            var destination = destinationIterator.next();
            // Ignore unassigned destinations for the purposes of filling the matrix
            if (destination == null) {
                continue;
            }
            if (reachableValues != null && origin != destination) {
                if (!isReachable(origin, destination)) {
                    continue;
                }
            }
            var distance = nearbyDistanceMeter.getNearbyDistance(origin, destination);
            var insertIndex = 0;
            // Keeps the first destinationSize closest in ascending order; once full, a candidate
            // must beat the current farthest to get in, and the farthest drops off the end.
            if (distance < highestDistance || size < destinationSize) {
                insertIndex = Arrays.binarySearch(distances, 0, size, distance);
                if (insertIndex < 0) {
                    insertIndex = -insertIndex - 1;
                } else { // Insert at the end of a series of identical values
                    while (insertIndex < size && distances[insertIndex] == distance) {
                        insertIndex++;
                    }
                }
                if (size < destinationSize) {
                    size++;
                }
                // Shifts the tail right by one; when the array is already full, this overwrites
                // the last slot, evicting the farthest entry.
                System.arraycopy(destinations, insertIndex, destinations, insertIndex + 1, size - insertIndex - 1);
                System.arraycopy(distances, insertIndex, distances, insertIndex + 1, size - insertIndex - 1);
                destinations[insertIndex] = destination;
                distances[insertIndex] = distance;
                highestDistance = distances[size - 1];
            }
        }
        // Recalculate destinationSize as some destination NULL options are not accounted for
        var trimmedLength = -1;
        for (var i = destinations.length - 1; i >= 0; i--) {
            var destination = destinations[i];
            if (destination != null) {
                trimmedLength = i + 1;
                break;
            }
        }
        if (trimmedLength == -1) {
            // No destination was kept, so the shared empty array is cached instead of an all-null
            // one.
            destinations = (Destination[]) EMPTY_DESTINATIONS;
        } else if (trimmedLength < destinations.length) {
            destinations = Arrays.copyOf(destinations, trimmedLength);
        }
        // The trimmed array is cached per origin, so later lookups never see trailing nulls.
        originToDestinationsMap.put(origin, destinations);
        return destinations;
    }

    @Override
    public Destination getRandomDestination(Origin origin, NearbyRandom nearbyRandom, RandomGenerator workingRandom,
            int nearbySize, boolean allowSelectingSame) {
        if (reachableValues == null) {
            // If reachableValues is null, we peek at the destinations first to ensure we have a non-empty
            //   destinations array, so we avoid making many useless calls to add in the superclass.
            if (getDestinations(origin).length == 0) {
                return null;
            }
            return super.getRandomDestination(origin, nearbyRandom, workingRandom, nearbySize, allowSelectingSame);
        }
        // With reachability on, the random pick goes through the retrying path below, which skips
        // unreachable or same destinations.
        var destinations = getDestinations(origin);
        return getRandomDestination(origin, List.of(destinations), nearbyRandom, workingRandom, nearbySize,
                allowSelectingSame);
    }

    @Override
    public <T> T getRandomDestination(Origin origin, List<T> destinations, NearbyRandom nearbyRandom,
            RandomGenerator workingRandom, int nearbySize) {
        return getRandomDestination(origin, destinations, nearbyRandom, workingRandom, nearbySize, true);
    }

    private <T> T getRandomDestination(Origin origin, List<T> destinations, NearbyRandom nearbyRandom,
            RandomGenerator workingRandom, int nearbySize, boolean allowSelectingSame) {

        if (destinations.isEmpty()) {
            return null;
        }
        // The check to determine if a destination is similar to the origin is checking if its class matches.

        if (reachableValues == null) {
            return super.getRandomDestination(origin, destinations, nearbyRandom, workingRandom, nearbySize);
        }

        // Find a suitable destination, bailing out after a bounded number of attempts to avoid starvation
        int bailoutSize = destinations.size() * 10;
        Object originEntity = null;
        // An origin that is not in any list leaves originEntity null, and that null is passed to
        // the reachability check as is.
        if (listVariableSupply.getElementPosition(origin) instanceof PositionInList positionInList) {
            originEntity = positionInList.entity();
        }
        do {
            var destination = super.getRandomDestination(origin, destinations, nearbyRandom, workingRandom, nearbySize);
            // Check reachability
            // If the destination shares a type with the origin, check if it is reachable from
            //    the position of the origin element's entity.
            // If it is not of the same type, just check reachability
            var matchValueClass = origin.getClass() == destination.getClass();
            var isReachable = false;
            if (matchValueClass
                    && listVariableSupply.getElementPosition(destination) instanceof PositionInList destinationPosition) {
                var destinationEntity = destinationPosition.entity();
                // Both sides must accept the swap: the destination must be allowed on the origin's
                // entity and the origin on the destination's entity.
                isReachable = reachableValues.isEntityReachable(destination, originEntity)
                        && reachableValues.isEntityReachable(origin, destinationEntity);
            } else if (!matchValueClass) {
                isReachable = reachableValues.isEntityReachable(origin, destination);
            }
            bailoutSize--;
            if (isReachable) {
                // If destination is the same as the anchor, only return it if allowSelectingSame is true
                // Otherwise, keep looking if we can.
                if (destination != origin || allowSelectingSame) {
                    return destination;
                }
            }
        } while (bailoutSize > 0);
        return null;
    }

    @Override
    public boolean isReachable(Object origin, Object destination) {
        // An element is always reachable from itself, so this is checked before reachable values
        // are consulted.
        if (reachableValues == null || origin == destination) {
            // If no reachableValues were provided, nothing is unreachable
            return true;
        }
        // Is reachable if the value reachable check in ReachableValues passes
        //   or if the entity reachable check in ReachableValues passes when the value classes mismatch
        var originMatchesValueClass = reachableValues.valueHasMatchingType(origin);
        var destinationMatchesValueClass = reachableValues.valueHasMatchingType(destination);

        boolean isReachable;
        if (originMatchesValueClass && destinationMatchesValueClass) {
            isReachable = reachableValues.isValueReachable(origin, destination);
        } else if (!originMatchesValueClass && destinationMatchesValueClass) {
            isReachable = reachableValues.isEntityReachable(destination, origin);
        } else if (originMatchesValueClass) {
            isReachable = reachableValues.isEntityReachable(origin, destination);
        } else {
            // Neither side is a value, so there is nothing to restrict.
            isReachable = true;
        }
        return isReachable;
    }
}
