/*
 * One route from an OSRM route response, keeping only its geometry. Unknown JSON properties are
 * ignored, so the other route fields in the response do not make deserialization fail.
 */
package ai.timefold.solver.enterprise.service.maps.osrm.model.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OsrmRoute {

    private OsrmGeometry geometry;

    // ************************************************************************
    // Getters and setters
    // ************************************************************************

    public OsrmGeometry getGeometry() {
        return geometry;
    }

    public void setGeometry(OsrmGeometry geometry) {
        this.geometry = geometry;
    }
}
