/*
 * Turns travel-time and distance responses from an external provider, read as JSON into
 * TravelTimeAndDistanceDTO, into pairs of DistanceMatrix keyed by Location. The first convert
 * parses one response and fills square matrices over the in-map locations. The chunked convert and
 * update read several DTOs from one stream and stitch them into one matrix with
 * joinTravelTimeAndDistanceMatrices. update first rebuilds the old in-map block from the existing
 * matrices and puts it in front as the top-left chunk, so the chunks for new locations extend it.
 * updateMatrices is the shared step that writes each cell.
 */
package ai.timefold.solver.enterprise.service.maps.externalprovider.model.impl;

import ai.timefold.solver.enterprise.service.maps.externalprovider.model.internal.TravelTimeAndDistanceDTO;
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

@ApplicationScoped
public class ExternalProviderTravelTimeDistanceConverter implements TravelTimeAndDistanceConverter {

    /**
     * canConvert matches this provider name ignoring case, and decoding errors report it.
     */
    public static final String PROVIDER = "external-provider";
    private final ObjectMapper mapper;

    @Inject
    public ExternalProviderTravelTimeDistanceConverter(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public TravelTimeAndDistanceWithMetadata convert(List<Location> locations, InputStream data,
            List<Integer> locationsOutOfMapIdx) {
        try {
            // The whole stream is one DTO, whose rows are source locations and whose columns are
            // destination locations, in the order of the in-map locations.
            var travelTimeAndDistanceDTO = mapper.readValue(data, TravelTimeAndDistanceDTO.class);
            var locationsInMap = getLocationsInMap(locations, locationsOutOfMapIdx);
            // The matrices are sized by the in-map locations only, and locationsOutOfMapIdx is
            // passed through unchanged in the result.
            var travelTimeMatrix = DistanceMatrix.getInstance(locationsInMap.size());
            var distanceMatrix = DistanceMatrix.getInstance(locationsInMap.size());
            var travelTimes = travelTimeAndDistanceDTO.travelTime();
            var distances = travelTimeAndDistanceDTO.distance();
            // The same list serves as sources and destinations because this response is one square
            // block.
            updateMatrices(travelTimes, distances, travelTimeMatrix, distanceMatrix, locationsInMap, locationsInMap);
            return new TravelTimeAndDistanceWithMetadata(new TravelTimeAndDistance(travelTimeMatrix, distanceMatrix),
                    locationsOutOfMapIdx);
        } catch (Exception e) {
            throw new TravelTimeAndDistanceConverterException("TIMEFOLD-60014",
                    "Unable to convert distance matrix due to " + e.getMessage(), e);
        }
    }

    @Override
    public TravelTimeAndDistanceWithMetadata convert(List<Location> locations, InputStream data,
            List<Integer> inputStreamBytes, List<Integer> locationsOutOfMapIdx) {
        List<TravelTimeAndDistanceDTO> travelTimeAndDistances;
        try {
            travelTimeAndDistances =
                    readChunksFromStream(mapper, data, inputStreamBytes, TravelTimeAndDistanceDTO.class);
        } catch (IOException e) {
            throw new IllegalDistanceResponseException(PROVIDER,
                    "Could not decode distance matrix due to " + e.getMessage());
        }
        // Both lists keep the chunk order, and the join relies on this to pair each travel-time
        // chunk with its distance chunk.
        List<double[][]> travelTimeMatrices = travelTimeAndDistances
                .stream()
                .map(TravelTimeAndDistanceDTO::travelTime)
                .toList();
        List<double[][]> distancesMatrices = travelTimeAndDistances
                .stream()
                .map(TravelTimeAndDistanceDTO::distance)
                .toList();
        return new TravelTimeAndDistanceWithMetadata(
                joinTravelTimeAndDistanceMatrices(getLocationsInMap(locations, locationsOutOfMapIdx), travelTimeMatrices,
                        distancesMatrices),
                locationsOutOfMapIdx);
    }

    @Override
    public TravelTimeAndDistanceWithMetadata update(TravelTimeAndDistance travelTimeAndDistance,
            List<Location> oldLocations, List<Location> newLocations, InputStream data,
            List<Integer> inputStreamBytes,
            List<Integer> oldLocationsOutOfMapIdx, List<Integer> newLocationsOutOfMapIdx) {
        List<TravelTimeAndDistanceDTO> travelTimeAndDistances;
        try {
            travelTimeAndDistances =
                    readChunksFromStream(mapper, data, inputStreamBytes, TravelTimeAndDistanceDTO.class);
        } catch (IOException e) {
            throw new IllegalDistanceResponseException(PROVIDER,
                    "Could not decode distance matrix due to " + e.getMessage());
        }
        // The list is copied into an ArrayList because toList() gives an unmodifiable list, and
        // the old block is added to the front below.
        var allTravelMatrices = new ArrayList<>(travelTimeAndDistances
                .stream()
                .map(TravelTimeAndDistanceDTO::travelTime)
                .toList());
        var allDistanceMatrices = new ArrayList<>(travelTimeAndDistances
                .stream()
                .map(TravelTimeAndDistanceDTO::distance)
                .toList());
        List<Location> oldLocationsInMap = getLocationsInMap(oldLocations, oldLocationsOutOfMapIdx);
        List<Location> newLocationsInMap = getLocationsInMap(newLocations, newLocationsOutOfMapIdx);
        // Old in-map locations come first so the rebuilt old block sits in the top-left corner of
        // the joined matrix.
        var allLocations = Stream.concat(oldLocationsInMap.stream(), newLocationsInMap.stream()).toList();
        // get the previous travel time and distance matrices
        double[][] previousTravelTime = new double[oldLocationsInMap.size()][oldLocationsInMap.size()];
        double[][] previousDistance = new double[oldLocationsInMap.size()][oldLocationsInMap.size()];
        for (int i = 0; i < oldLocationsInMap.size(); i++) {
            Location from = oldLocationsInMap.get(i);
            for (int j = 0; j < oldLocationsInMap.size(); j++) {
                Location to = oldLocationsInMap.get(j);
                // Values are looked up by Location, so every old in-map location must already be
                // in the existing matrices.
                previousTravelTime[i][j] = travelTimeAndDistance.travelTime().get(from, to);
                previousDistance[i][j] = travelTimeAndDistance.distance().get(from, to);
            }
        }
        // As chunk 0, the old block takes the top-left role, and the provider chunks then follow
        // the column, row and corner pattern.
        allTravelMatrices.addFirst(previousTravelTime);
        allDistanceMatrices.addFirst(previousDistance);
        // Out-of-map locations stay out of the matrix, so they are returned as indexes into the old
        // locations followed by the new ones.
        var locationsOutOfMapIdx = new ArrayList<>(oldLocationsOutOfMapIdx);
        // New indexes are shifted by the full old list size, so 5 old locations with old
        // out-of-map [2] and new [1] give [2, 6].
        newLocationsOutOfMapIdx.forEach(index -> locationsOutOfMapIdx.add(oldLocations.size() + index));
        return new TravelTimeAndDistanceWithMetadata(
                joinTravelTimeAndDistanceMatrices(allLocations, allTravelMatrices, allDistanceMatrices),
                locationsOutOfMapIdx);
    }

    @Override
    public boolean canConvert(String provider) {
        // The call is made on the constant, so a null provider returns false instead of throwing.
        return ExternalProviderTravelTimeDistanceConverter.PROVIDER.equalsIgnoreCase(provider);
    }

    private TravelTimeAndDistance joinTravelTimeAndDistanceMatrices(List<Location> locations,
            List<double[][]> travelMatrices, List<double[][]> distanceMatrices) {
        var travelTime = DistanceMatrix.getInstance(locations.size());
        var distanceMatrix = DistanceMatrix.getInstance(locations.size());
        // These count the rows and columns filled so far, and they give where the next block of
        // new rows or new columns starts.
        int firstDimLocationsProcessed = 0;
        int secondDimLocationsProcessed = 0;
        // The chunks come as the top-left block, then repeatedly a block of new columns,
        // a block of new rows and the block where those new rows and columns meet.
        for (int i = 0; i < travelMatrices.size(); i++) {
            double[][] travelTimeMatrix = travelMatrices.get(i);
            double[][] distanceDoubleMatrix = distanceMatrices.get(i);
            int firstDimSize = travelTimeMatrix.length;
            // The column count comes from the first row, so an empty chunk throws here, and the
            // distance chunk must have the same shape.
            int secondDimSize = travelTimeMatrix[0].length;
            // Example with 2 old and 3 new locations: chunk 0 is 2x2 at rows 0-1 and columns 0-1,
            // and both counters become 2. Chunk 1 is 2x3 at rows 0-1 and columns 2-4, and the
            // column counter becomes 5. Chunk 2 is 3x2 at rows 2-4 and columns 0-1, and the row
            // counter becomes 5. Chunk 3 is 3x3 at rows 2-4 and columns 2-4.
            if (i == 0) {
                List<Location> locationsSource = locations.subList(0, firstDimSize);
                List<Location> locationsDestination = locations.subList(0, secondDimSize);
                updateMatrices(travelTimeMatrix, distanceDoubleMatrix, travelTime, distanceMatrix,
                        locationsSource, locationsDestination);
                firstDimLocationsProcessed += firstDimSize;
                secondDimLocationsProcessed += secondDimSize;
            } else if ((i - 1) % 3 == 0) {
                // Rows start at 0, so this chunk's row count must match the rows placed so far.
                List<Location> locationsSource = locations.subList(0, firstDimSize);
                List<Location> locationsDestination =
                        locations.subList(secondDimLocationsProcessed, secondDimLocationsProcessed + secondDimSize);
                updateMatrices(travelTimeMatrix, distanceDoubleMatrix, travelTime, distanceMatrix,
                        locationsSource, locationsDestination);
                secondDimLocationsProcessed += secondDimSize;
            } else if ((i - 1) % 3 == 1) {
                List<Location> locationsSource =
                        locations.subList(firstDimLocationsProcessed, firstDimLocationsProcessed + firstDimSize);
                // Columns start at 0, so this chunk's column count must match the columns already
                // covered before the new column block.
                List<Location> locationsDestination = locations.subList(0, secondDimSize);
                updateMatrices(travelTimeMatrix, distanceDoubleMatrix, travelTime, distanceMatrix,
                        locationsSource, locationsDestination);
                firstDimLocationsProcessed += firstDimSize;
            } else {
                // The corner reads back from both counters using its own sizes, so it must have as
                // many rows and columns as the two blocks just added.
                List<Location> locationsSource =
                        locations.subList(firstDimLocationsProcessed - firstDimSize, firstDimLocationsProcessed);
                List<Location> locationsDestination =
                        locations.subList(secondDimLocationsProcessed - secondDimSize, secondDimLocationsProcessed);
                updateMatrices(travelTimeMatrix, distanceDoubleMatrix, travelTime, distanceMatrix,
                        locationsSource, locationsDestination);
            }
        }
        return new TravelTimeAndDistance(travelTime, distanceMatrix);
    }

    private void updateMatrices(double[][] travelTimeProviderMatrix, double[][] distanceProviderMatrix,
            DistanceMatrix travelTimeMatrix, DistanceMatrix distanceMatrix, List<Location> source,
            List<Location> destination) {
        for (int i = 0; i < travelTimeProviderMatrix.length; i++) {
            Location sourceLocation = source.get(i);
            // The column count is taken from the travel-time row, so the distance row must be at
            // least as long, and both lists must cover every index used.
            for (int j = 0; j < travelTimeProviderMatrix[i].length; j++) {
                Location destinationLocation = destination.get(j);
                // The cast drops the fraction toward zero, so 12.9 becomes 12, and a NaN becomes
                // 0.
                long travelTime = (long) travelTimeProviderMatrix[i][j];
                long distance = (long) distanceProviderMatrix[i][j];
                travelTimeMatrix.put(sourceLocation, destinationLocation, travelTime);
                distanceMatrix.put(sourceLocation, destinationLocation, distance);
            }
        }
    }

}
