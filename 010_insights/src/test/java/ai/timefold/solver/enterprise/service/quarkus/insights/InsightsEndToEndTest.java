/*
 * Sends a FinalBestSolutionEvent into the in-memory source of the schedule-final-solution channel,
 * then waits for the Insights producer to post it to a loopback HTTP server started as a Quarkus
 * test resource. The resource passes the server's URL to the application through configuration
 * before the application starts. Its handler puts each request body into a static queue that the
 * test drains. The body is then read back with a plain ObjectMapper as an AbstractEvent and
 * checked field by field.
 */
package ai.timefold.solver.enterprise.service.quarkus.insights;

import static org.assertj.core.api.Assertions.assertThat;

import ai.timefold.solver.core.api.domain.solution.ConstraintWeightOverrides;
import ai.timefold.solver.core.api.score.SimpleScore;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.AbstractEvent;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.PlanningSolutionEvent;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.Run;
import ai.timefold.solver.enterprise.service.quarkus.insights.InsightsProducerTest.Metrics;
import ai.timefold.solver.enterprise.service.quarkus.insights.InsightsProducerTest.MetricsModel;
import ai.timefold.solver.service.definition.api.SolvingStatus;
import ai.timefold.solver.service.definition.internal.descriptor.ModelBuildInfo;
import ai.timefold.solver.service.definition.internal.events.FinalBestSolutionEvent;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.quarkus.test.common.QuarkusTestResource;
import io.quarkus.test.common.QuarkusTestResourceLifecycleManager;
import io.quarkus.test.junit.QuarkusTest;
import io.smallrye.reactive.messaging.memory.InMemoryConnector;

import jakarta.enterprise.inject.Produces;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.microprofile.reactive.messaging.spi.Connector;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A final best solution on its channel reaches the Insights service over HTTP as JSON that a plain
 * reader takes back.
 */
@QuarkusTest
@QuarkusTestResource(InsightsEndToEndTest.InsightsServiceStandIn.class)
class InsightsEndToEndTest {

    /**
     * Static because the server handler and the test instance are separate objects on separate
     * threads; the blocking queue passes bodies between them.
     */
    static final BlockingQueue<byte[]> RECEIVED = new LinkedBlockingQueue<>();

    @Inject
    @Connector("smallrye-in-memory")
    InMemoryConnector connector;

    @Test
    void finalBestSolutionIsPostedToTheInsightsService() throws Exception {
        var runId = UUID.randomUUID();
        // The metrics carry 75 seconds of travel time, which the last assertion expects to arrive
        // as the number 75.
        var model = new MetricsModel(ConstraintWeightOverrides.of(Map.of("Late shift", SimpleScore.of(-3))),
                new Metrics(Duration.ofSeconds(75), 2));

        connector.source("schedule-final-solution").send(new FinalBestSolutionEvent(
                InsightsProducerTest.metadata(runId.toString(), SolvingStatus.SOLVING_COMPLETED), model, "June plan",
                "Acme"));

        // Waits up to 30 seconds and returns null on timeout, so a missing post fails the next
        // assertion instead of hanging the test.
        byte[] body = RECEIVED.poll(30, TimeUnit.SECONDS);
        assertThat(body).isNotNull();
        // findAndRegisterModules adds the Jackson modules found on the classpath. Reading as
        // AbstractEvent and getting a PlanningSolutionEvent shows that the JSON names its own
        // subtype.
        var event = new ObjectMapper().findAndRegisterModules().readValue(body, AbstractEvent.class);
        assertThat(event).isInstanceOf(PlanningSolutionEvent.class);
        assertThat(event.getRun()).isEqualTo(new Run(runId, SolvingStatus.SOLVING_COMPLETED));
        assertThat(event.getTenantId()).isEqualTo(UUID.fromString(InsightsProducerTest.TENANT));
        assertThat(event.getMetadata().buildTime()).isNotNull();
        assertThat(((PlanningSolutionEvent) event).getOutputMetrics()).containsEntry("travelTime", 75);
    }

    @Singleton
    @Produces
    ModelBuildInfo modelBuildInfo() {
        return InsightsProducerTest.BUILD_INFO;
    }

    /**
     * The Insights service: a loopback HTTP server that keeps each body posted to it.
     */
    public static class InsightsServiceStandIn implements QuarkusTestResourceLifecycleManager {

        private HttpServer server;

        @Override
        public Map<String, String> start() {
            try {
                // Port 0 picks a free port. The IOException is rethrown unchecked because start()
                // cannot throw checked exceptions.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/insights", exchange -> {
                RECEIVED.add(exchange.getRequestBody().readAllBytes());
                // Status 202 with length -1 sends no response body.
                exchange.sendResponseHeaders(202, -1);
                exchange.close();
            });
            server.start();
            var url = "http://127.0.0.1:" + server.getAddress().getPort() + "/insights";
            // Both properties point at the same URL, so the Insights settings and the outgoing
            // insights channel both reach this server.
            return Map.of("ai.timefold.platform.insights.url", url, "mp.messaging.outgoing.insights.url", url);
        }

        @Override
        public void stop() {
            // A delay of 0 closes the server at once when the test run ends.
            server.stop(0);
        }
    }
}
