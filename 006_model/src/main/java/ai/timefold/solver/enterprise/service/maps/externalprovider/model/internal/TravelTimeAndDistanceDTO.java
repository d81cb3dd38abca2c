package ai.timefold.solver.enterprise.service.maps.externalprovider.model.internal;

/**
 * Serves for reading and subsequent conversion of the input from the external provider.
 */

public record TravelTimeAndDistanceDTO(double[][] travelTime, double[][] distance) {
}
