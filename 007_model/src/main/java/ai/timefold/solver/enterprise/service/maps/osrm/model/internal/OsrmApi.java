/*
 * Declares two JAX-RS GET operations against an OSRM server: a table lookup that yields duration
 * and distance matrices, and a route lookup that yields waypoint geometry. Both take the whole
 * coordinate list as a single path segment and return the raw JSON body as a stream for the caller
 * to parse.
 */
package ai.timefold.solver.enterprise.service.maps.osrm.model.internal;

import static ai.timefold.solver.enterprise.service.maps.osrm.model.internal.Headers.X_MODEL_ID;
import static ai.timefold.solver.enterprise.service.maps.osrm.model.internal.Headers.X_TENANT_ID;
import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.io.InputStream;
import java.util.UUID;

import org.jboss.resteasy.reactive.RestResponse;

/**
 * Thin wrapper around the OSRM table and route APIs.
 */
public interface OsrmApi {

    /**
     * Values for the annotations, geometries and overview query parameters of the methods below.
     */
    String ANNOTATION_DURATION_DISTANCE = "duration,distance";
    String GEOMETRIES_GEOJSON = "geojson";
    String OVERVIEW_SIMPLIFIED = "simplified";

    /**
     * Wrapped in RestResponse so the status and headers can be read as well as the body; tenant
     * and model IDs go in headers.
     */
    @GET
    @Path("/table/v1/driving/{coordinates}")
    @Produces(APPLICATION_JSON)
    RestResponse<InputStream> getDriveDurations(@PathParam("coordinates") String coordinates,
            @QueryParam("skip_waypoints") boolean skipWaypoints,
            @QueryParam("annotations") String annotations,
            @QueryParam("sources") String sources,
            @QueryParam("destinations") String destinations,
            @QueryParam("radiuses") String radiuses,
            @HeaderParam(X_TENANT_ID) UUID tenantId,
            @HeaderParam(X_MODEL_ID) String modelId);

    /**
     * Unlike the table call, this returns only the body stream.
     */
    @GET
    @Path("/route/v1/driving/{coordinates}")
    @Produces(APPLICATION_JSON)
    InputStream getWaypoints(@PathParam("coordinates") String coordinates,
            @QueryParam("geometries") String geometries,
            @QueryParam("overview") String overview);

}
