// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.maps.service.integration.internal.provider;

import ai.timefold.solver.service.maps.api.model.Location;

import java.util.List;
import java.util.Map;

public interface WaypointsProvider {

    List<Location> getWaypoints(List<Location> waypoints, Map<String, String> routingOptions);
}
