package ai.timefold.solver.enterprise.core.nearby.common;

import ai.timefold.solver.core.impl.domain.variable.descriptor.BasicVariableDescriptor;
import ai.timefold.solver.core.impl.heuristic.selector.common.ReachableValues;
import ai.timefold.solver.core.impl.heuristic.selector.common.nearby.NearbyDistanceMeter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.random.RandomGenerator;

/**
 * Nearby matrix for basic variables; reachableValueList null means no reachability filter, and
 * both descriptor lists are then null.
 */
public final class BasicVariableNearbyDistanceMatrix<Solution_, Origin, Destination>
        extends AbstractNearbyDistanceMatrix<Origin, Destination> {

    private final List<BasicVariableDescriptor<Solution_>> variableDescriptorList;
    private final List<ReachableValues<Object, Object>> reachableValueList;

    @SuppressWarnings("unchecked")
    public BasicVariableNearbyDistanceMatrix(NearbyDistanceMeter<Origin, Destination> nearbyDistanceMeter, int originSize,
            List<Destination> destinationList, ToIntFunction<Origin> destinationSizeFunction) {
        // Every origin iterates the same destination list, and no reachability filter is
        // configured.
        this(nearbyDistanceMeter, originSize, origin -> destinationList.iterator(), destinationSizeFunction,
                (List<BasicVariableDescriptor<Solution_>>) null, null);
    }

    public BasicVariableNearbyDistanceMatrix(NearbyDistanceMeter<Origin, Destination> nearbyDistanceMeter, int originSize,
            Function<Origin, Iterator<Destination>> destinationIteratorProvider,
            ToIntFunction<Origin> destinationSizeFunction,
            BasicVariableDescriptor<Solution_> variableDescriptor, ReachableValues<Object, Object> reachableValues) {
        // A single descriptor and reachable values pair becomes one-element lists; a null argument
        // becomes a null list, disabling the filter.
        this(nearbyDistanceMeter, originSize, destinationIteratorProvider, destinationSizeFunction,
                Optional.ofNullable(variableDescriptor).map(List::of).orElse(null),
                Optional.ofNullable(reachableValues).map(List::of).orElse(null));
    }

    public BasicVariableNearbyDistanceMatrix(NearbyDistanceMeter<Origin, Destination> nearbyDistanceMeter, int originSize,
            Function<Origin, Iterator<Destination>> destinationIteratorProvider,
            ToIntFunction<Origin> destinationSizeFunction,
            List<BasicVariableDescriptor<Solution_>> variableDescriptorList, List<ReachableValues<Object, Object>> reachableValueList) {
        super(nearbyDistanceMeter, originSize, destinationIteratorProvider, destinationSizeFunction);
        this.variableDescriptorList = variableDescriptorList;
        this.reachableValueList = reachableValueList;
    }

    /**
     * Computes the destinations of the origin, sorted by ascending distance, caches them and returns the array.
     *
     * @param origin The origin for which the destinations are computed.
     * @return The array of destinations.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Destination[] addAllDestinations(Origin origin) {
        var destinationSize = destinationSizeFunction.applyAsInt(origin);
        // Capacity is an upper bound; skipped null or unreachable destinations leave trailing null
        // slots that are trimmed below.
        Destination[] destinations = (Destination[]) new Object[destinationSize];
        var distances = new double[destinationSize];
        var destinationIterator = destinationIteratorProvider.apply(origin);
        int size = 0;
        // Starts at MAX_VALUE so every candidate is accepted until the array is full; afterwards
        // it holds the largest kept distance.
        double highestDistance = Double.MAX_VALUE;
        while (destinationIterator.hasNext()) {
            var destination = destinationIterator.next();
            // The origin is never filtered out by reachability, only by being null.
            if (destination == null || (reachableValueList != null && origin != destination && !isReachable(origin, destination))) {
                // If the destination is null (such as an unassigned value for this variable) we ignore it
                continue;
            }
            double distance = nearbyDistanceMeter.getNearbyDistance(origin, destination);
            // Once full, a candidate at least as far as the current furthest is dropped; a closer
            // one displaces the furthest.
            if ((distance < highestDistance) || size < destinationSize) {
                int insertIndex = Arrays.binarySearch(distances, 0, size, distance);
                if (insertIndex < 0) {
                    // Negative insertIndex indicates this distance should be inserted at (-insertIndex - 1)
                    insertIndex = -insertIndex - 1;
                } else {
                    // If the distance is already in the nearby nearbyEntities (or is repeated multiple times) skip ahead
                    // to insert at the end
                    while (insertIndex < size && distances[insertIndex] == distance) {
                        insertIndex++;
                    }
                }

                // When full, size stays put and the shift below pushes the furthest entry off the
                // end.
                if (size < destinationSize) {
                    size++;
                }

                // Moves entries from insertIndex one slot right within the used size; destinations
                // and distances must shift together to stay aligned.
                System.arraycopy(destinations, insertIndex, destinations, insertIndex + 1, size - insertIndex - 1);
                System.arraycopy(distances, insertIndex, distances, insertIndex + 1, size - insertIndex - 1);
                destinations[insertIndex] = destination;
                distances[insertIndex] = distance;
                // Tracks the current worst kept distance for the next comparison.
                highestDistance = distances[size - 1];
            }
        }

        // This holds the trimmed length: one past the last non-null entry, or -1
        // if all are null.
        int trimmedLength = -1;
        // Trim the destinations from any null value on its end
        for (int i = destinations.length - 1; i >= 0; i--) {
            if (destinations[i] != null) {
                trimmedLength = i + 1;
                break;
            }
        }

        // All slots empty: the shared empty array is cached rather than a new one.
        if (trimmedLength == -1) {
            destinations = (Destination[]) EMPTY_DESTINATIONS;
        } else if (trimmedLength < destinations.length) {
            destinations = Arrays.copyOf(destinations, trimmedLength);
        }
        originToDestinationsMap.put(origin, destinations);
        return destinations;
    }

    /**
     * Returns null if the origin has no destinations.
     *
     * @param origin The origin for which the destination needs to be chosen.
     * @param nearbyRandom Provides access to random numbers.
     * @param nearbySize Specifies the number of destinations that may be selected.
     * @param allowSelectingSame If a random selector evaluating the destination is allowed to pick the same value as the
     *        origin, or has to pick another element in the destinations.
     */
    @Override
    public Destination getRandomDestination(Origin origin, NearbyRandom nearbyRandom,
            RandomGenerator workingRandom, int nearbySize, boolean allowSelectingSame) {
        // Without a filter the super method could not pick from an empty array, so emptiness is
        // checked first.
        if (reachableValueList == null) {
            if (getDestinations(origin).length == 0) {
                return null;
            } else {
                // Normal nearby without reachability filter
                return super.getRandomDestination(origin, nearbyRandom, workingRandom, nearbySize, allowSelectingSame);
            }
        }
        // Nearby with reachability filter
        var destinations = getDestinations(origin);
        // With a filter the random pick goes through the retry loop, which checks reachability
        // against assigned values.
        return getRandomDestination(origin, List.of(destinations), nearbyRandom, workingRandom, nearbySize, allowSelectingSame);
    }

    /**
     * The same origin is allowed here, only reachability is enforced.
     */
    @Override
    public <T> T getRandomDestination(Origin origin, List<T> destinations, NearbyRandom nearbyRandom,
            RandomGenerator workingRandom, int nearbySize) {
        return getRandomDestination(origin, destinations, nearbyRandom, workingRandom, nearbySize, true);
    }

    private <T> T getRandomDestination(Origin origin, List<T> destinations, NearbyRandom nearbyRandom,
            RandomGenerator workingRandom, int nearbySize, boolean allowSelectingSame) {
        if (destinations.isEmpty()) {
            return null;
        } else if (reachableValueList == null) {
            return super.getRandomDestination(origin, destinations, nearbyRandom, workingRandom, nearbySize);
        }
        // Nearby with reachability filter
        var bailoutSize = destinations.size() * 10;
        do {
            var destination = super.getRandomDestination(origin, destinations, nearbyRandom, workingRandom, nearbySize);
            // Bounded number of attempts, so the loop cannot spin forever if no destination is acceptable.
            bailoutSize--;
            if (destination != origin || allowSelectingSame) {
                // Passing true also checks both entities' assigned values, which the cached sort
                // did not.
                if (isReachable(origin, destination, true)) {
                    return destination;
                }
            }
            // The selected destination was rejected; try another one.
        } while (bailoutSize > 0);
        return null;
    }

    @Override
    public boolean isReachable(Object origin, Object destination) {
        // An origin is always reachable from itself, and without a filter everything is reachable.
        if (reachableValueList == null || origin == destination) {
            return true;
        }
        return isReachable(origin, destination, false);
    }

    /**
     * A destination must be reachable under every configured variable; one failing variable
     * rejects it.
     */
    private boolean isReachable(Object origin, Object destination, boolean checkAssignedEntity) {
        if (reachableValueList == null) {
            return true;
        }
        for (var index = 0; index < reachableValueList.size(); index++) {
            if (!isReachable(origin, destination, variableDescriptorList.get(index), reachableValueList.get(index),
                    checkAssignedEntity)) {
                return false;
            }
        }
        return true;
    }

    private boolean isReachable(Object origin, Object destination, BasicVariableDescriptor<Solution_> variableDescriptor,
            ReachableValues<Object, Object> reachableValues, boolean checkAssignedEntity) {
        if (origin == destination) {
            return true;
        }
        var originMatchesValueClass = reachableValues.valueHasMatchingType(origin);
        var destinationMatchesValueClass = reachableValues.valueHasMatchingType(destination);

        if (originMatchesValueClass && destinationMatchesValueClass) {
            // Both are values: check value-to-value reachability.
            return reachableValues.isValueReachable(origin, destination);
        } else if (!originMatchesValueClass && destinationMatchesValueClass) {
            // The origin is an entity and the destination a value: check reachability between them.
            return reachableValues.isEntityReachable(destination, origin);
        } else if (originMatchesValueClass) {
            return reachableValues.isEntityReachable(origin, destination);
        }
        // Both are entities: optionally check reachability through their assigned values.
        if (checkAssignedEntity) {
            // Entity pair: each entity's current value must be acceptable for the other entity; an
            // unassigned (null) value places no restriction.
            Object originValue = variableDescriptor.getValue(origin);
            Object destinationValue = variableDescriptor.getValue(destination);
            return (originValue == null || reachableValues.isEntityReachable(originValue, destination))
                    && (destinationValue == null || reachableValues.isEntityReachable(destinationValue, origin));
        }
        // Both are entities and no assigned value check is requested.
        return true;
    }

}
