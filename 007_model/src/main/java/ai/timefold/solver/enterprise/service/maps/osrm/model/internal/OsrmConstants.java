package ai.timefold.solver.enterprise.service.maps.osrm.model.internal;

/**
 * Special values that mark the lack of a route between two points.
 */
public interface OsrmConstants {

    /**
     * Unreachable route, typed as long.
     */
    long UNREACHABLE_ROUTE_FOR_SDK = Long.MAX_VALUE;

    /**
     * Unreachable route, typed as double.
     */
    double UNREACHABLE_ROUTE_AS_DOUBLE = Double.MAX_VALUE;

}
