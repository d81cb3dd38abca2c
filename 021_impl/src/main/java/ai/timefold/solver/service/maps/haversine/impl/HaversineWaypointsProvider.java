package ai.timefold.solver.service.maps.haversine.impl;

import ai.timefold.solver.service.maps.api.model.Location;
import ai.timefold.solver.service.maps.service.integration.internal.provider.WaypointsProvider;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.List;
import java.util.Map;

/**
 * This implementation assumes that all locations provided are valid and can be reached, and returns them unchanged.
 */
@ApplicationScoped
public class HaversineWaypointsProvider extends HaversineProviderIdentification
        implements WaypointsProvider {

    /**
     * Returns the same list instance the caller passed; routing options are ignored, and any later
     * change to the returned list also changes the caller's input.
     */
    @Override
    public List<Location> getWaypoints(List<Location> waypoints, Map<String, String> routingOptions) {
        return waypoints;
    }

}
