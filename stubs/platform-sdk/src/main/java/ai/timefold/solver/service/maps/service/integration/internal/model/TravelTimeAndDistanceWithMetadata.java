// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.maps.service.integration.internal.model;

import java.util.List;

public record TravelTimeAndDistanceWithMetadata(TravelTimeAndDistance travelTimeAndDistance,
        List<Integer> locationsOutOfMapIdx) {
}
