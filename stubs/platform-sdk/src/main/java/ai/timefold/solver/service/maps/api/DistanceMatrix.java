// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.maps.api;

import ai.timefold.solver.service.maps.api.model.Location;

import java.util.HashMap;
import java.util.Map;

/**
 * Travel values between pairs of locations.
 */
public final class DistanceMatrix {

    private final Map<Map.Entry<Location, Location>, Long> values = new HashMap<>();

    private DistanceMatrix() {
    }

    /**
     * @param size number of locations; the matrix grows as values are put
     */
    public static DistanceMatrix getInstance(int size) {
        return new DistanceMatrix();
    }

    public void put(Location from, Location to, long value) {
        values.put(Map.entry(from, to), value);
    }

    /**
     * @throws IllegalArgumentException if no value was put for the pair
     */
    public long get(Location from, Location to) {
        Long value = values.get(Map.entry(from, to));
        if (value == null) {
            throw new IllegalArgumentException("No value from " + from + " to " + to + ".");
        }
        return value;
    }
}
