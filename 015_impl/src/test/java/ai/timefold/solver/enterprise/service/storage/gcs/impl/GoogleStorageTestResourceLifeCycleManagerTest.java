/*
 * Checks that the lifecycle manager's external-URL update sends one PUT with a JSON body to
 * /_internal/config, and that it fails when the server answers with an error status. A loopback
 * HttpServer on a free port records each request as method, URI, content type and body. It answers
 * with the status held in an AtomicInteger, so the test can switch from 200 to 500 between calls.
 */
package ai.timefold.solver.enterprise.service.storage.gcs.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * start() runs the fake server in Docker, which no machine here has; its configuration call is shown
 * against a loopback HTTP server instead.
 */
class GoogleStorageTestResourceLifeCycleManagerTest {

    @Test
    void externalUrlIsSetOnTheServerAndAFailureStopsTheStart() throws IOException {
        // The handler runs on server threads while the test reads the list, hence a thread-safe
        // list.
        List<String> requests = new CopyOnWriteArrayList<>();
        AtomicInteger status = new AtomicInteger(200);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            var manager = new GoogleStorageTestResourceLifeCycleManager();

            manager.updateExternalUrlWithContainerUrl(url);
            assertThat(requests)
                    .containsExactly("PUT /_internal/config application/json {\"externalUrl\": \"" + url + "\"}");

            // From here the server answers 500, and the same call must fail with a message naming
            // that status.
            status.set(500);
            assertThatThrownBy(() -> manager.updateExternalUrlWithContainerUrl(url))
                    .hasMessageContaining("response status code 500");
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
