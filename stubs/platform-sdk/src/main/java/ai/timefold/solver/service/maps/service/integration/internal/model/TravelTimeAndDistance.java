// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.maps.service.integration.internal.model;

import ai.timefold.solver.service.maps.api.DistanceMatrix;

public record TravelTimeAndDistance(DistanceMatrix travelTime, DistanceMatrix distance) {
}
