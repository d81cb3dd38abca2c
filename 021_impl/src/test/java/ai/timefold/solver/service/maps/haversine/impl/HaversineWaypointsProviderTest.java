/*
 * Checks that the haversine provider ignores the options and hands back the very list it was
 * given, and that it names itself 'haversine'; isSameAs fails on any copy.
 */
package ai.timefold.solver.service.maps.haversine.impl;

import static org.assertj.core.api.Assertions.assertThat;

import ai.timefold.solver.service.maps.api.model.Location;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HaversineWaypointsProviderTest {

    @Test
    void handsBackTheGivenWaypoints() {
        var provider = new HaversineWaypointsProvider();
        var waypoints = List.of(new Location(52.0, 13.0), new Location(53.0, 14.0));

        assertThat(provider.getWaypoints(waypoints, Map.of("avoid", "tolls"))).isSameAs(waypoints);
        assertThat(provider.getProvider()).isEqualTo("haversine");
    }
}
