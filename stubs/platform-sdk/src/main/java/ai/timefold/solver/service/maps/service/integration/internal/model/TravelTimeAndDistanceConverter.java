// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.maps.service.integration.internal.model;

import ai.timefold.solver.service.maps.api.model.Location;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Turns a maps provider's response into travel-time and distance matrices.
 */
public interface TravelTimeAndDistanceConverter {

    TravelTimeAndDistanceWithMetadata convert(List<Location> locations, InputStream data,
            List<Integer> locationsOutOfMapIdx);

    TravelTimeAndDistanceWithMetadata convert(List<Location> locations, InputStream data,
            List<Integer> inputStreamBytes, List<Integer> locationsOutOfMapIdx);

    TravelTimeAndDistanceWithMetadata update(TravelTimeAndDistance travelTimeAndDistance,
            List<Location> oldLocations, List<Location> newLocations, InputStream data,
            List<Integer> inputStreamBytes, List<Integer> oldLocationsOutOfMapIdx,
            List<Integer> newLocationsOutOfMapIdx);

    boolean canConvert(String provider);

    /**
     * Reads concatenated JSON documents; {@code inputStreamBytes.get(k)} is the byte length of document k.
     *
     * @throws EOFException if the stream ends before all the chunks are read
     */
    default <T> List<T> readChunksFromStream(ObjectMapper mapper, InputStream data, List<Integer> inputStreamBytes,
            Class<T> type) throws IOException {
        List<T> chunks = new ArrayList<>(inputStreamBytes.size());
        for (int length : inputStreamBytes) {
            byte[] chunk = data.readNBytes(length);
            if (chunk.length < length) {
                throw new EOFException("the stream ended after " + chunk.length + " of " + length + " bytes");
            }
            chunks.add(mapper.readValue(chunk, type));
        }
        return chunks;
    }

    /**
     * @return the locations whose index is not in {@code locationsOutOfMapIdx}, in their original order
     */
    default List<Location> getLocationsInMap(List<Location> locations, List<Integer> locationsOutOfMapIdx) {
        if (locationsOutOfMapIdx == null || locationsOutOfMapIdx.isEmpty()) {
            return locations;
        }
        var outOfMap = new HashSet<>(locationsOutOfMapIdx);
        return IntStream.range(0, locations.size())
                .filter(i -> !outOfMap.contains(i))
                .mapToObj(locations::get)
                .toList();
    }
}
