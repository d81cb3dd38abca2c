/*
 * Checks that an OSRM table answer, fetched through the REST client, converts into the expected
 * travel time and distance matrices. The test starts a loopback HTTP server that records each
 * request and computes its matrices from the coordinates in the path. It builds the client against
 * that server's port, calls it once and feeds the entity to the injected converter. The server
 * must be stopped whatever the outcome, so the call and the checks sit in a try block.
 */
package ai.timefold.solver.enterprise.service.maps.osrm.model.internal;

import static org.assertj.core.api.Assertions.assertThat;

import ai.timefold.solver.enterprise.service.maps.osrm.model.impl.OSRMTravelTimeAndDistanceConverter;
import ai.timefold.solver.service.maps.api.model.Location;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.microprofile.rest.client.RestClientBuilder;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import io.quarkus.test.junit.QuarkusTest;

@QuarkusTest
class OsrmApiTest {

    @Inject
    OSRMTravelTimeAndDistanceConverter converter;

    @Test
    void tableAnswerGoesThroughConverter() throws IOException {
        var requests = new ArrayList<String>();
        var server = startOsrmTableStandIn(requests);
        try {
            var locations = List.of(new Location(52.0, 13.0), new Location(52.0, 14.0), new Location(53.0, 14.0));
            // OSRM takes longitude first, so (52.0, 13.0) becomes "13.0,52.0". Points are joined
            // with semicolons in the order of locations, so row and column i of the answer belong
            // to locations.get(i).
            var coordinates = locations.stream().map(l -> l.longitude() + "," + l.latitude())
                    .collect(Collectors.joining(";"));
            var api = RestClientBuilder.newBuilder()
                    .baseUri(URI.create("http://127.0.0.1:" + server.getAddress().getPort()))
                    .build(OsrmApi.class);

            var response = api.getDriveDurations(coordinates, true, OsrmApi.ANNOTATION_DURATION_DISTANCE, null, null,
                    null, UUID.randomUUID(), "vrp");
            var result = converter.convert(locations, response.getEntity(), List.of()).travelTimeAndDistance();

            // The recorded line shows that the three null arguments add no query parameters, that
            // the comma in the annotations value is percent-encoded, and that "vrp" travels in the
            // model header rather than in the query.
            assertThat(requests).containsExactly("/table/v1/driving/13.0,52.0;14.0,52.0;14.0,53.0"
                    + "?skip_waypoints=true&annotations=duration%2Cdistance model=vrp");
            // Location 0 parses to [13, 52] and location 2 to [14, 53], so 111000 × (1 + 1) gives
            // 222000 m.
            assertThat(result.distance().get(locations.get(0), locations.get(2))).isEqualTo(222_000);
            // From [14, 53] to [14, 52] is 111000 m, and dividing by 10 m/s gives 11100 s.
            assertThat(result.travelTime().get(locations.get(2), locations.get(1))).isEqualTo(11_100);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Stand-in for the OSRM table service: 111 km per degree of latitude plus longitude, at 10 m/s.
     */
    private static HttpServer startOsrmTableStandIn(List<String> requests) throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // client is built.
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/table/v1/driving/", exchange -> {
            var uri = exchange.getRequestURI();
            // Path, raw query and model header go into one string, so a single assertion covers
            // all three.
            requests.add(uri.getPath() + "?" + uri.getRawQuery() + " model="
                    + exchange.getRequestHeaders().getFirst(Headers.X_MODEL_ID));
            // Each point is parsed back from the path as [longitude, latitude].
            var points = Arrays.stream(uri.getPath().substring("/table/v1/driving/".length()).split(";"))
                    .map(point -> Arrays.stream(point.split(",")).mapToDouble(Double::parseDouble).toArray())
                    .toList();
            var distances = points.stream()
                    .map(from -> points.stream()
                            .mapToDouble(to -> 111_000 * (Math.abs(from[0] - to[0]) + Math.abs(from[1] - to[1])))
                            .toArray())
                    .toArray(double[][]::new);
            var durations = Arrays.stream(distances)
                    .map(row -> Arrays.stream(row).map(distance -> distance / 10).toArray())
                    .toArray(double[][]::new);
            // Both matrices are N×N in request order. Status 200 with the exact body length makes
            // the client read a fixed-length JSON body.
            byte[] body = new ObjectMapper()
                    .writeValueAsBytes(Map.of("code", "Ok", "durations", durations, "distances", distances));
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
