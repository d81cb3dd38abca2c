package ai.timefold.solver.enterprise.core.nearby.common;

import ai.timefold.solver.core.impl.domain.variable.ListVariableStateSupply;
import ai.timefold.solver.core.impl.domain.variable.supply.Supply;
import ai.timefold.solver.core.impl.heuristic.selector.common.nearby.NearbyDistanceMeter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.random.RandomGenerator;

public abstract sealed class AbstractNearbyDistanceMatrix<Origin, Destination> implements Supply
        permits BasicVariableNearbyDistanceMatrix, ListVariableNearbyDistanceMatrix {

    /**
     * Shared zero-length result for origins with no destinations; returned arrays are cached and
     * handed out, so callers must not write into them.
     */
    static final Object[] EMPTY_DESTINATIONS = new Object[0];

    final int originSize;
    final NearbyDistanceMeter<Origin, Destination> nearbyDistanceMeter;
    final Map<Origin, Destination[]> originToDestinationsMap;
    final Function<Origin, Iterator<Destination>> destinationIteratorProvider;
    final ToIntFunction<Origin> destinationSizeFunction;

    AbstractNearbyDistanceMatrix(
            NearbyDistanceMeter<Origin, Destination> nearbyDistanceMeter,
            int originSize,
            Function<Origin, Iterator<Destination>> destinationIteratorProvider,
            ToIntFunction<Origin> destinationSizeFunction) {
        this.nearbyDistanceMeter = nearbyDistanceMeter;
        this.originSize = originSize;
        // Load factor 1.0 with capacity originSize lets every origin be cached without a rehash.
        this.originToDestinationsMap = new HashMap<>(originSize, 1.0f);
        this.destinationIteratorProvider = destinationIteratorProvider;
        this.destinationSizeFunction = destinationSizeFunction;
    }

    public abstract Destination[] addAllDestinations(Origin origin);

    /**
     * The first call for an origin computes and caches its sorted destinations; later calls return
     * that same cached array.
     */
    public Destination[] getDestinations(Origin origin) {
        var result = originToDestinationsMap.get(origin);
        if (result != null) {
            return result;
        }
        // Not cached yet: compute, cache and return the destinations
        return addAllDestinations(origin);
    }

    public List<Destination> getAssignedDestinations(Origin origin,
            ListVariableStateSupply<?, ?, Destination> listVariableStateSupply) {
        var destinations = getDestinations(origin);
        var listVariableDescriptor = listVariableStateSupply.getSourceVariableDescriptor();
        // With nothing unassigned no filtering is needed, so the cached array is wrapped without
        // copying.
        if (listVariableStateSupply.getUnassignedCount() == 0) {
            return Arrays.asList(destinations);
        } else {
            var result = new ArrayList<Destination>(destinations.length);
            var elementDescriptor = listVariableDescriptor.getEntityDescriptor();
            for (var destination : destinations) {
                // Keep destinations that are planning entities or assigned elements; skip unassigned elements.
                if (elementDescriptor.matchesEntity(destination) || listVariableStateSupply.isAssigned(destination)) {
                    result.add(destination);
                }
            }
            return result;
        }
    }

    /**
     * Plucks an element randomly from the {@code nearbySize} of origin elements that is closest to the given entity.
     *
     * @param nearbyRandom Provides access to random numbers.
     * @param nearbySize Specifies the number of destinations that may be selected.
     */
    public Destination getRandomDestination(Origin origin,
            NearbyRandom nearbyRandom, RandomGenerator workingRandom,
            int nearbySize) {
        return getRandomDestination(origin, nearbyRandom, workingRandom, nearbySize, false);
    }

    /**
     * Plucks an element randomly from the {@code nearbySize} of origin elements that is closest to the given entity.
     *
     * @param nearbyRandom Provides access to random numbers.
     * @param nearbySize Specifies the number of destinations that may be selected.
     */
    public Destination getRandomDestination(Origin origin, NearbyRandom nearbyRandom, RandomGenerator workingRandom,
            int nearbySize, boolean allowSelectingSame) {
        var destinations = getDestinations(origin);
        // The index falls in [0, min(nearbySize, destinations.length)), so only the nearest
        // nearbySize destinations can be picked.
        var index = getIndex(nearbyRandom, workingRandom, destinations.length, nearbySize);
        Destination next = destinations[index];
        // When the origin itself is drawn, a neighbouring index is used instead; with only one
        // destination, which is the origin, no alternative exists.
        if (next == origin && !allowSelectingSame) {
            if (index > 0) {
                return destinations[index - 1];
            } else if (destinations.length > index + 1) {
                return destinations[index + 1];
            } else {
                throw new IllegalStateException(
                        "Impossible state: nearbySize (%d) is too high for origin (%s) with destinations (%s)."
                                .formatted(nearbySize, origin, Arrays.toString(destinations)));
            }
        }
        return next;
    }

    /**
     * Plucks a destination randomly from the given destinations list.
     *
     * @param origin The origin for which the destination needs to be selected.
     * @param destinations The destinations from which we'll pick randomly.
     * @param nearbyRandom Provides access to random numbers.
     * @param workingRandom The random number generator to use.
     * @param nearbySize Specifies the number of destinations that may be selected.
     */
    public <T> T getRandomDestination(Origin origin, List<T> destinations,
            NearbyRandom nearbyRandom, RandomGenerator workingRandom,
            int nearbySize) {
        var index = getIndex(nearbyRandom, workingRandom, destinations.size(), nearbySize);
        return destinations.get(index);
    }

    private int getIndex(NearbyRandom nearbyRandom, RandomGenerator workingRandom,
            int destinationCount, int nearbySize) {
        // The bound is capped by the destination count; for example nearbySize 40 with 12
        // destinations draws from the first 12.
        return nearbyRandom.nextInt(workingRandom, Math.min(nearbySize, destinationCount));
    }

    /**
     * nearbyIndex must be below the cached array length, which trimming may leave shorter than
     * destinationSizeFunction returned.
     */
    Destination getDestination(Origin entity, int nearbyIndex) {
        return getDestinations(entity)[nearbyIndex];
    }

    abstract boolean isReachable(Origin entity, Destination value);

}
