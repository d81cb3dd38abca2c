/*
 * Turns OSRM table responses into travel-time and distance matrices keyed by location pairs. Each
 * entry point decodes the JSON body with the injected ObjectMapper into OsrmDurationMatrix objects
 * and drops out-of-map locations. It then copies every cell into two DistanceMatrix instances
 * through updateMatrices, which also maps unreachable and negative values. The chunked convert and
 * update paths first lay the chunks out as blocks via joinTravelTimeAndDistanceMatrices. Update
 * also rebuilds the old-to-old block from the existing result and puts it in front as chunk 0.
 */
package ai.timefold.solver.enterprise.service.maps.osrm.model.impl;

import ai.timefold.solver.enterprise.service.maps.osrm.model.internal.OsrmConstants;
import ai.timefold.solver.enterprise.service.maps.osrm.model.internal.OsrmDurationMatrix;
import ai.timefold.solver.service.maps.api.DistanceMatrix;
import ai.timefold.solver.service.maps.api.model.Location;
import ai.timefold.solver.service.maps.service.integration.internal.model.IllegalDistanceResponseException;
import ai.timefold.solver.service.maps.service.integration.internal.model.TravelTimeAndDistance;
import ai.timefold.solver.service.maps.service.integration.internal.model.TravelTimeAndDistanceConverter;
import ai.timefold.solver.service.maps.service.integration.internal.model.TravelTimeAndDistanceConverterException;
import ai.timefold.solver.service.maps.service.integration.internal.model.TravelTimeAndDistanceWithMetadata;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class OSRMTravelTimeAndDistanceConverter implements TravelTimeAndDistanceConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(OSRMTravelTimeAndDistanceConverter.class);
    /**
     * Provider key matched by canConvert and put into decode errors on the chunked paths.
     */
    private static final String PROVIDER = "osrm";

    private final ObjectMapper mapper;

    @Inject
    public OSRMTravelTimeAndDistanceConverter(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public TravelTimeAndDistanceWithMetadata convert(List<Location> locations, InputStream data,
            List<Integer> locationsOutOfMapIdx) {
        try {
            OsrmDurationMatrix matrix = mapper.readValue(data, OsrmDurationMatrix.class);
            // Single-response path: the whole body is one matrix whose rows and columns both
            // follow the in-map locations in order, so the same list serves as source and
            // destination.
            var locationsInMap = getLocationsInMap(locations, locationsOutOfMapIdx);
            DistanceMatrix travelTimeMatrix = DistanceMatrix.getInstance(locationsInMap.size());
            DistanceMatrix distanceMatrix = DistanceMatrix.getInstance(locationsInMap.size());
            List<double[]> travelTimes = matrix.getDurations();
            List<double[]> distances = matrix.getDistances();
            updateMatrices(travelTimes, distances, travelTimeMatrix, distanceMatrix, locationsInMap, locationsInMap);

            return new TravelTimeAndDistanceWithMetadata(new TravelTimeAndDistance(travelTimeMatrix, distanceMatrix),
                    locationsOutOfMapIdx);

        } catch (IllegalDistanceResponseException e) {
            // Rethrown as-is so the generic catch below does not rewrap it.
            throw e;
        } catch (Exception e) {
            // Anything else is wrapped with the fixed error code. This includes JSON parsing
            // failures and index errors when the response has more rows or columns than there are
            // in-map locations.
            throw new TravelTimeAndDistanceConverterException("TIMEFOLD-60014",
                    "Unable to convert distance matrix due to " + e.getMessage(), e);
        }
    }

    @Override
    public TravelTimeAndDistanceWithMetadata convert(List<Location> locations, InputStream data,
            List<Integer> inputStreamBytes, List<Integer> locationsOutOfMapIdx) {
        List<OsrmDurationMatrix> osrmDurationMatrices;
        try {
            osrmDurationMatrices =
                    readChunksFromStream(mapper, data, inputStreamBytes, OsrmDurationMatrix.class);
        } catch (IOException e) {
            // Decode failures surface as IllegalDistanceResponseException tagged with the
            // provider, not as the converter exception used by the single-response path.
            throw new IllegalDistanceResponseException(PROVIDER, "Could not decode distance matrix due to " + e.getMessage());
        }
        // The two lists are index-aligned: entry i of each comes from the same chunk and is placed
        // as the same block.
        List<List<double[]>> travelTimeMatrices = osrmDurationMatrices.stream().map(OsrmDurationMatrix::getDurations).toList();
        List<List<double[]>> distancesMatrices = osrmDurationMatrices.stream().map(OsrmDurationMatrix::getDistances).toList();

        // Out-of-map locations are left out of the matrix, so the result reports their indexes.
        return new TravelTimeAndDistanceWithMetadata(
                joinTravelTimeAndDistanceMatrices(getLocationsInMap(locations, locationsOutOfMapIdx), travelTimeMatrices,
                        distancesMatrices), locationsOutOfMapIdx);
    }

    @Override
    public TravelTimeAndDistanceWithMetadata update(TravelTimeAndDistance travelTimeAndDistance, List<Location> oldLocations,
            List<Location> newLocations, InputStream data,
            List<Integer> inputStreamBytes, List<Integer> oldLocationsOutOfMapIdx, List<Integer> newLocationsOutOfMapIdx) {
        List<OsrmDurationMatrix> osrmDurationMatrices;
        try {
            osrmDurationMatrices =
                    readChunksFromStream(mapper, data, inputStreamBytes, OsrmDurationMatrix.class);
        } catch (IOException e) {
            throw new IllegalDistanceResponseException(PROVIDER, "Could not decode distance matrix due to " + e.getMessage());
        }

        // Copied into ArrayList because Stream.toList returns an unmodifiable list, and the
        // rebuilt old block must be inserted at the front.
        final ArrayList<List<double[]>> allTravelMatrices =
                new ArrayList<>(osrmDurationMatrices.stream().map(OsrmDurationMatrix::getDurations).toList());
        final ArrayList<List<double[]>> allDistanceMatrices =
                new ArrayList<>(osrmDurationMatrices.stream().map(OsrmDurationMatrix::getDistances).toList());

        final List<Location> oldLocationsInMap = getLocationsInMap(oldLocations, oldLocationsOutOfMapIdx);
        final List<Location> newLocationsInMap = getLocationsInMap(newLocations, newLocationsOutOfMapIdx);

        // Old in-map locations come first, so the rebuilt old block covers the leading indexes and
        // the new chunks fill the rest of this combined order.
        var allLocations = Stream.concat(oldLocationsInMap.stream(), newLocationsInMap.stream()).toList();

        List<double[]> previousTravelTime = new ArrayList<>();
        List<double[]> previousDistance = new ArrayList<>();
        // Reads each cell of the existing result by location pair, so the old data can be re-laid
        // out as a plain row-major chunk.
        for (Location from : oldLocationsInMap) {
            double[] travelTimeRow = new double[oldLocationsInMap.size()];
            double[] distanceRow = new double[oldLocationsInMap.size()];
            int i = 0;
            for (Location to : oldLocationsInMap) {
                travelTimeRow[i] = travelTimeAndDistance.travelTime().get(from, to);
                distanceRow[i] = travelTimeAndDistance.distance().get(from, to);
                i++;
            }
            previousTravelTime.add(travelTimeRow);
            previousDistance.add(distanceRow);
        }
        // As chunk 0 this block sits at row and column zero. The response chunks then extend it
        // with the new locations in groups of three.
        allTravelMatrices.addFirst(previousTravelTime);
        allDistanceMatrices.addFirst(previousDistance);

        // Out-of-map locations stay out of the matrix, so they are returned as indexes into the old
        // locations followed by the new ones.
        var locationsOutOfMapIdx = new ArrayList<>(oldLocationsOutOfMapIdx);
        // Example: with 5 old locations and new out-of-map index 2, the combined index is 7.
        // oldLocations.size() counts out-of-map locations too, matching positions in the full
        // old-then-new list.
        newLocationsOutOfMapIdx.forEach(index -> locationsOutOfMapIdx.add(oldLocations.size() + index));
        return new TravelTimeAndDistanceWithMetadata(
                joinTravelTimeAndDistanceMatrices(allLocations, allTravelMatrices, allDistanceMatrices), locationsOutOfMapIdx);
    }

    @Override
    public boolean canConvert(String provider) {
        return PROVIDER.equalsIgnoreCase(provider);
    }

    /**
     * Places each chunk as a block of one combined matrix over locations. Chunk 0 is the top-left
     * block. Each later group of three adds a column strip for earlier rows, a row strip for
     * earlier columns, and then the corner where the new rows and columns meet. Example with 10
     * locations: chunk 0 is 4x4 at rows 0-3, cols 0-3. Chunks 1-3 are 4x3 (rows 0-3, cols 4-6),
     * 3x4 (rows 4-6, cols 0-3) and 3x3 (rows 4-6, cols 4-6). Chunks 4-6 are 7x3, 3x7 and 3x3,
     * reaching index 9.
     */
    private TravelTimeAndDistance joinTravelTimeAndDistanceMatrices(List<Location> locations,
            List<List<double[]>> travelTimeMatrices,
            List<List<double[]>> distancesMatrices) {
        DistanceMatrix travelTimeMatrix = DistanceMatrix.getInstance(locations.size());
        DistanceMatrix distanceMatrix = DistanceMatrix.getInstance(locations.size());
        // keeps track of how many locations are processed (used to split locations between matrices)
        int firstDimLocationsProcessed = 0;
        int secondDimLocationsProcessed = 0;

        for (int i = 0; i < travelTimeMatrices.size(); i++) {
            List<double[]> travelTimeOSRMMatrix = travelTimeMatrices.get(i);
            List<double[]> distanceOSRMMatrix = distancesMatrices.get(i);

            // Block height is the row count and block width is the first row's length; these sizes
            // alone decide which locations the block covers.
            final int firstDimSize = travelTimeOSRMMatrix.size();
            final int secondDimSize = travelTimeOSRMMatrix.getFirst().length;

            // splits given locations into subsets that correspond to sources/destinations of the given sub-matrix
            if (i == 0) {
                final List<Location> locationsSource = locations.subList(0, firstDimSize);
                final List<Location> locationsDestination = locations.subList(0, secondDimSize);
                updateMatrices(travelTimeOSRMMatrix, distanceOSRMMatrix, travelTimeMatrix, distanceMatrix, locationsSource,
                        locationsDestination);
                firstDimLocationsProcessed += firstDimSize;
                secondDimLocationsProcessed += secondDimSize;
            } else if ((i - 1) % 3 == 0) {
                // Column strip: rows restart at index 0 and span the chunk's own row count, while
                // columns take the next free column offset.
                final List<Location> locationsSource = locations.subList(0, firstDimSize);
                final List<Location> locationsDestination =
                        locations.subList(secondDimLocationsProcessed, secondDimLocationsProcessed + secondDimSize);
                updateMatrices(travelTimeOSRMMatrix, distanceOSRMMatrix, travelTimeMatrix, distanceMatrix, locationsSource,
                        locationsDestination);
                secondDimLocationsProcessed += secondDimSize;
            } else if ((i - 1) % 3 == 1) {
                // Row strip: rows take the next free row offset and columns restart at index 0.
                final List<Location> locationsSource =
                        locations.subList(firstDimLocationsProcessed, firstDimLocationsProcessed + firstDimSize);
                final List<Location> locationsDestination = locations.subList(0, secondDimSize);
                updateMatrices(travelTimeOSRMMatrix, distanceOSRMMatrix, travelTimeMatrix, distanceMatrix, locationsSource,
                        locationsDestination);
                firstDimLocationsProcessed += firstDimSize;
            } else {
                // Corner block: reuses the row and column ranges just claimed by the two strips,
                // so neither counter moves.
                final List<Location> locationsSource =
                        locations.subList(firstDimLocationsProcessed - firstDimSize, firstDimLocationsProcessed);
                final List<Location> locationsDestination =
                        locations.subList(secondDimLocationsProcessed - secondDimSize, secondDimLocationsProcessed);
                updateMatrices(travelTimeOSRMMatrix, distanceOSRMMatrix, travelTimeMatrix, distanceMatrix, locationsSource,
                        locationsDestination);
            }
        }
        return new TravelTimeAndDistance(travelTimeMatrix, distanceMatrix);
    }

    /**
     * Copies one block cell by cell, with row i mapped to source.get(i) and column j to
     * destination.get(j). Both lists must therefore be at least as long as the block's row count
     * and each row's length.
     */
    private void updateMatrices(List<double[]> travelTimeOSRMMatrix, List<double[]> distanceOSRMMatrix,
            DistanceMatrix travelTimeMatrix, DistanceMatrix distanceMatrix, List<Location> source,
            List<Location> destination) {
        for (int i = 0; i < travelTimeOSRMMatrix.size(); i++) {
            Location from = source.get(i);
            double[] travelTimeForLocation = travelTimeOSRMMatrix.get(i);
            double[] distanceForLocation = distanceOSRMMatrix.get(i);

            for (int j = 0; j < travelTimeOSRMMatrix.get(i).length; j++) {
                // The unreachable marker is compared on the raw double before the cast. Other
                // values are truncated toward zero, so 12.9 becomes 12.
                long travelTime = (travelTimeForLocation[j] == OsrmConstants.UNREACHABLE_ROUTE_AS_DOUBLE) ? OsrmConstants.UNREACHABLE_ROUTE_FOR_SDK
                        : (long) travelTimeForLocation[j];
                long distance = (distanceForLocation[j] == OsrmConstants.UNREACHABLE_ROUTE_AS_DOUBLE) ? OsrmConstants.UNREACHABLE_ROUTE_FOR_SDK
                        : (long) distanceForLocation[j];
                Location to = destination.get(j);

                // Negative values are treated as unreachable (Long.MAX_VALUE); a negative distance
                // stays 0 when the travel time is 0.
                if (travelTime < 0) {
                    LOGGER.warn("Negative travel time for route from {} to {}: {}", from, to, travelTime);
                    travelTime = OsrmConstants.UNREACHABLE_ROUTE_FOR_SDK;
                }
                // Runs after the travel-time fix-up, so travelTime is already mapped here. Time 0
                // with distance -3 gives distance 0, while a negative time makes both values
                // unreachable.
                if (distance < 0) {
                    LOGGER.warn("Negative travel distance for route from {} to {}: {}", from, to, distance);
                    distance = (travelTime == 0) ? 0 : OsrmConstants.UNREACHABLE_ROUTE_FOR_SDK;
                }
                travelTimeMatrix.put(from, to, travelTime);
                distanceMatrix.put(from, to, distance);
            }
        }
    }
}
