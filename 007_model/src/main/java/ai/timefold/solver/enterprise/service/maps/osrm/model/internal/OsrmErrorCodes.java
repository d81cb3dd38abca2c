/*
 * Values of the OSRM response code field: success, no route, and a location that is not on the
 * map.
 */
package ai.timefold.solver.enterprise.service.maps.osrm.model.internal;

public final class OsrmErrorCodes {

    public static final String OK = "Ok";
    public static final String NO_ROUTE_FOUND = "NoRoute";
    public static final String OSRM_LOCATION_NOT_ON_MAP_CODE = "NoSegment";

    private OsrmErrorCodes() {
    }
}
