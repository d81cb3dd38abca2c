// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.maps.api.model;

public record Location(double latitude, double longitude) {
}
