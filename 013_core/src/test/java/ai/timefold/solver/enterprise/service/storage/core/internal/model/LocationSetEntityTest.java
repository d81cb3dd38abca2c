/*
 * Checks that a LocationSetEntity written with a plain Jackson ObjectMapper gives each location as
 * a two-number array and its other fields in a fixed order, and that reading that JSON back gives
 * an equal entity.
 */
package ai.timefold.solver.enterprise.service.storage.core.internal.model;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class LocationSetEntityTest {

    @Test
    void locationsAreWrittenAsLatitudeLongitudePairs() throws Exception {
        var mapper = new ObjectMapper();
        var locationSet = new LocationSetEntity(List.of(new LocationEntity(51.5, -0.12), new LocationEntity(3.0, 4.0)),
                "osm", "europe", "READY", "car");

        String json = mapper.writeValueAsString(locationSet);

        // The expected string fixes the property order as well as the values, so reordering the
        // entity's properties fails this assertion.
        assertThat(json).isEqualTo("{\"locations\":[[51.5,-0.12],[3.0,4.0]],\"provider\":\"osm\","
                + "\"region\":\"europe\",\"status\":\"READY\",\"transportType\":\"car\"}");
        // The round trip makes a new object, so isEqualTo passes only if the entity compares by
        // value.
        assertThat(mapper.readValue(json, LocationSetEntity.class)).isEqualTo(locationSet);
    }
}
