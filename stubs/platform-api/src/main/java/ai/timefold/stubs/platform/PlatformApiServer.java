// Stand-in for the platform's schedule API and monitoring service: only the endpoints this project calls.
package ai.timefold.stubs.platform;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The schedule API under {@link #SCHEDULES} and the monitoring service's benchmark endpoint, on 127.0.0.1 at a free
 * port. Datasets live in memory: a submitted one reads as created until its metadata is first read, then as computed,
 * or as invalid when its request holds no model input. Every call is logged, and statuses can be forced on the next
 * calls to one method and path.
 */
public final class PlatformApiServer implements AutoCloseable {

    public static final String SCHEDULES = "/schedules";
    public static final String BENCHMARKS = "/api/workflows/v1/model-benchmarks";

    public record Call(String method, String path, String query, String apiKey, String body) {

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query);
        }
    }

    private record Dataset(String status, List<String> errors) {
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Map<String, Deque<Integer>> forcedStatuses = new LinkedHashMap<>();
    private final Map<String, Dataset> datasets = new LinkedHashMap<>();
    private int submitted;

    public PlatformApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public List<Call> calls() {
        return List.copyOf(calls);
    }

    public synchronized Set<String> datasetIds() {
        return Set.copyOf(datasets.keySet());
    }

    /**
     * The next calls to this method and path are answered with these statuses, one each, before they are served.
     */
    public synchronized void failNext(String method, String path, Integer... statuses) {
        forcedStatuses.computeIfAbsent(method + " " + path, key -> new ArrayDeque<>()).addAll(Arrays.asList(statuses));
    }

    public synchronized void reset() {
        calls.clear();
        forcedStatuses.clear();
        datasets.clear();
        submitted = 0;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        var method = exchange.getRequestMethod();
        var path = exchange.getRequestURI().getPath();
        var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        calls.add(new Call(method, path, exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders().getFirst("X-API-Key"), body));
        var forced = forcedStatuses.getOrDefault(method + " " + path, new ArrayDeque<>()).poll();
        if (forced != null) {
            reply(exchange, forced, Map.of("message", "Forced status " + forced));
            return;
        }
        var segments = path.substring(1).split("/");
        var dataset = segments.length > 1 && path.startsWith(SCHEDULES + "/") ? datasets.get(segments[1]) : null;
        var route = dataset == null ? path
                : SCHEDULES + "/{id}" + path.substring(SCHEDULES.length() + segments[1].length() + 1);
        switch (method + " " + route) {
            case "POST " + SCHEDULES -> {
                var id = "ds" + ++submitted;
                var modelInput = mapper.readTree(body).get("modelInput");
                datasets.put(id, new Dataset("DATASET_CREATED",
                        modelInput == null || modelInput.isNull() ? List.of("The model input is missing.") : List.of()));
                reply(exchange, 200, Map.of("id", id, "solverStatus", "DATASET_CREATED"));
            }
            case "GET " + SCHEDULES + "/{id}/metadata" -> {
                reply(exchange, 200, Map.of("id", segments[1], "solverStatus", dataset.status(),
                        "validationResult", Map.of("errors", dataset.errors())));
                datasets.put(segments[1], new Dataset(dataset.errors().isEmpty() ? "DATASET_COMPUTED" : "DATASET_INVALID",
                        dataset.errors()));
            }
            case "DELETE " + SCHEDULES + "/{id}" -> reply(exchange, 204, null);
            case "DELETE " + SCHEDULES + "/{id}/purge" -> {
                datasets.remove(segments[1]);
                reply(exchange, 204, null);
            }
            case "POST " + BENCHMARKS -> {
                var unknown = mapper.readTree(body).get("datasets").valueStream().map(JsonNode::asText)
                        .filter(id -> !datasets.containsKey(id)).toList();
                reply(exchange, unknown.isEmpty() ? 204 : 400,
                        unknown.isEmpty() ? null : Map.of("message", "Unknown datasets " + unknown));
            }
            default -> reply(exchange, 404, Map.of("message", "Not found: " + method + " " + path));
        }
    }

    private void reply(HttpExchange exchange, int status, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            var bytes = mapper.writeValueAsBytes(body);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
