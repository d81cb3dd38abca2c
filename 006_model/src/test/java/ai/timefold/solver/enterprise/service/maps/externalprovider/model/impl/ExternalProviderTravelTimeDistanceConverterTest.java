/*
 * Feeds ExternalProviderTravelTimeDistanceConverter JSON with travelTime and distance arrays,
 * either as one response or as a stream of chunks whose UTF-8 byte lengths are passed along,
 * together with the indexes of locations outside the map. Results are checked by reading every
 * ordered pair of mapped locations through values. Further tests cover update with new locations,
 * how each mode reports a broken response, and canConvert. With A, OFF_MAP, B, C and index 1 out
 * of map, the chunks fill the matrix over A, B, C.
 */
package ai.timefold.solver.enterprise.service.maps.externalprovider.model.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ai.timefold.solver.service.maps.api.DistanceMatrix;
import ai.timefold.solver.service.maps.api.model.Location;
import ai.timefold.solver.service.maps.service.integration.internal.model.IllegalDistanceResponseException;
import ai.timefold.solver.service.maps.service.integration.internal.model.TravelTimeAndDistanceConverterException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ExternalProviderTravelTimeDistanceConverterTest {

    /**
     * OFF_MAP is left out of the matrix only because the tests pass its index as out of map.
     */
    private static final Location A = new Location(52.0, 13.0);
    private static final Location B = new Location(52.0, 14.0);
    private static final Location C = new Location(53.0, 14.0);
    private static final Location OFF_MAP = new Location(0.0, 0.0);
    // Blocks of the 3x3 matrix over A, B, C: top-left, column, row and corner.
    private static final String[] CHUNKS = { chunk("[[0,1],[3,0]]", "[[0,10],[30,0]]"), chunk("[[2],[5]]", "[[20],[50]]"),
            chunk("[[6,7]]", "[[60,70]]"), chunk("[[0]]", "[[0]]") };
    /**
     * Assembled from CHUNKS. For example, row B is the top-left row [3,0] plus the column value 5,
     * giving [3,0,5], and row C is the row chunk [6,7] plus the corner 0.
     */
    private static final long[][] FULL_TRAVEL_TIME = { { 0, 1, 2 }, { 3, 0, 5 }, { 6, 7, 0 } };
    private static final long[][] FULL_DISTANCE = { { 0, 10, 20 }, { 30, 0, 50 }, { 60, 70, 0 } };

    private final ExternalProviderTravelTimeDistanceConverter converter =
            new ExternalProviderTravelTimeDistanceConverter(new ObjectMapper());

    @Test
    void convertsSingleResponseWithoutLocationsOutOfMap() {
        // Without a lengths list the stream is read as one response. The 12.9 comes back as 12, so
        // fractions are cut off, not rounded.
        var result = converter.convert(List.of(A, OFF_MAP, B), stream(chunk("[[0,12.9],[7,0]]", "[[0,120],[70,0]]")),
                List.of(1));

        var travelTimeAndDistance = result.travelTimeAndDistance();
        assertThat(values(travelTimeAndDistance.travelTime(), A, B)).isDeepEqualTo(new long[][] { { 0, 12 }, { 7, 0 } });
        assertThat(values(travelTimeAndDistance.distance(), A, B)).isDeepEqualTo(new long[][] { { 0, 120 }, { 70, 0 } });
        // A location that is outside the map has no cells, so asking for one throws.
        assertThatThrownBy(() -> travelTimeAndDistance.travelTime().get(A, OFF_MAP))
                .isInstanceOf(IllegalArgumentException.class);
        assertThat(result.locationsOutOfMapIdx()).containsExactly(1);
    }

    @Test
    void joinsChunksIntoFullMatrix() {
        // The four chunks are in the order top-left, column, row, corner, matching their byte
        // lengths.
        var result = converter.convert(List.of(A, OFF_MAP, B, C), stream(CHUNKS), lengths(CHUNKS), List.of(1));

        assertThat(values(result.travelTimeAndDistance().travelTime(), A, B, C)).isDeepEqualTo(FULL_TRAVEL_TIME);
        assertThat(values(result.travelTimeAndDistance().distance(), A, B, C)).isDeepEqualTo(FULL_DISTANCE);
        assertThat(result.locationsOutOfMapIdx()).containsExactly(1);
    }

    @Test
    void updateAddsNewLocationsToExistingMatrix() {
        // Builds the 2x2 matrix over A and B from the top-left chunk alone.
        var existing = converter.convert(List.of(A, B), stream(CHUNKS[0]), List.of()).travelTimeAndDistance();
        String[] newChunks = { CHUNKS[1], CHUNKS[2], CHUNKS[3] };

        // Arguments are the existing matrix, the old locations, the new locations OFF_MAP and C,
        // the chunks, their lengths, the out-of-map indexes among the old locations (none) and
        // those among the new ones (0, that is OFF_MAP).
        var result = converter.update(existing, List.of(A, B), List.of(OFF_MAP, C), stream(newChunks), lengths(newChunks),
                List.of(), List.of(0));

        assertThat(values(result.travelTimeAndDistance().travelTime(), A, B, C)).isDeepEqualTo(FULL_TRAVEL_TIME);
        assertThat(values(result.travelTimeAndDistance().distance(), A, B, C)).isDeepEqualTo(FULL_DISTANCE);
        // Index 2 is OFF_MAP's place in the combined list A, B, OFF_MAP, C, not its index 0 among
        // the new locations.
        assertThat(result.locationsOutOfMapIdx()).containsExactly(2);
    }

    @Test
    void decodeErrorsOfChunksAreResponseErrors() {
        // Truncated JSON in chunked mode raises IllegalDistanceResponseException.
        String[] badChunk = { "{\"travelTime\":[[0]" };
        assertThatThrownBy(() -> converter.convert(List.of(A), stream(badChunk), lengths(badChunk), List.of()))
                .isInstanceOf(IllegalDistanceResponseException.class)
                .hasMessageStartingWith("Could not decode distance matrix due to ");
        // The stream ends before the announced length.
        assertThatThrownBy(() -> converter.update(null, List.of(A, B), List.of(C), stream(CHUNKS[1]),
                List.of(CHUNKS[1].length() + 1), List.of(), List.of()))
                .isInstanceOf(IllegalDistanceResponseException.class)
                .hasMessageStartingWith("Could not decode distance matrix due to ");
    }

    @Test
    void conversionErrorsCarryTheirCode() {
        // The same kind of truncated JSON read as a single response raises
        // TravelTimeAndDistanceConverterException with a code instead.
        assertThatThrownBy(() -> converter.convert(List.of(A), stream("{\"travelTime\":"), List.of()))
                .isInstanceOf(TravelTimeAndDistanceConverterException.class)
                .hasFieldOrPropertyWithValue("code", "TIMEFOLD-60014");
        // The response holds more rows than there are locations in the map.
        assertThatThrownBy(() -> converter.convert(List.of(A, OFF_MAP), stream(CHUNKS[0]), List.of(1)))
                .isInstanceOf(TravelTimeAndDistanceConverterException.class)
                .hasFieldOrPropertyWithValue("code", "TIMEFOLD-60014");
    }

    @Test
    void canConvertIgnoresCase() {
        // The name match ignores case, and "osrm" is not accepted.
        assertThat(converter.canConvert("External-Provider")).isTrue();
        assertThat(converter.canConvert("osrm")).isFalse();
    }

    private static String chunk(String travelTime, String distance) {
        return "{\"travelTime\":" + travelTime + ",\"distance\":" + distance + "}";
    }

    private static InputStream stream(String... chunks) {
        return new ByteArrayInputStream(String.join("", chunks).getBytes(UTF_8));
    }

    /**
     * Lengths are UTF-8 byte counts; all the chunks here are ASCII, so they equal the character
     * counts.
     */
    private static List<Integer> lengths(String... chunks) {
        return Stream.of(chunks).map(chunk -> chunk.getBytes(UTF_8).length).toList();
    }

    /**
     * Builds row by row, so values[i][j] is the value from locations[i] to locations[j].
     */
    private static long[][] values(DistanceMatrix matrix, Location... locations) {
        return Stream.of(locations)
                .map(from -> Stream.of(locations).mapToLong(to -> matrix.get(from, to)).toArray())
                .toArray(long[][]::new);
    }
}
