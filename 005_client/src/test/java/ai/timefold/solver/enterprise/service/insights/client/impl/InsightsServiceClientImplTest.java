/*
 * Drives InsightsServiceClientImpl with a FakeEmitter, setting its emitter and connector fields
 * directly, for three cases: no connector, "quarkus-http" and "smallrye-rabbitmq". The http
 * connector hands bare payloads to send(payload), the RabbitMQ connector sends Messages with
 * OutgoingRabbitMQMetadata, and no connector sends nothing. Shutdown runs
 * awaitPendingPublishesBeforeShutdown on another thread, and the tests check that it blocks until
 * each pending send completes, acks or nacks, and that it skips sends that threw.
 */
package ai.timefold.solver.enterprise.service.insights.client.impl;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ai.timefold.solver.enterprise.service.insights.client.api.InsightsServiceClient.Priority;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.InsightEvent;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.PlanningSolutionEvent;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.Run;
import ai.timefold.solver.service.definition.api.SolvingStatus;

import io.quarkus.runtime.ShutdownEvent;
import io.smallrye.reactive.messaging.rabbitmq.OutgoingRabbitMQMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.microprofile.reactive.messaging.Emitter;
import org.eclipse.microprofile.reactive.messaging.Message;
import org.junit.jupiter.api.Test;

class InsightsServiceClientImplTest {

    /**
     * A new emitter comes with each test instance, so recorded sends and the failure field do not
     * carry over between tests.
     */
    private final FakeEmitter emitter = new FakeEmitter();

    @Test
    void withoutConnectorTheEventIsDropped() {
        // A null connector becomes Optional.empty, which is the no-connector case.
        var client = client(null);
        client.publish(event(), Priority.HIGH, "schedule-final-solution");

        assertThat(emitter.payloads).isEmpty();
        assertThat(emitter.messages).isEmpty();
        // With nothing sent there is nothing pending, so shutdown finishes within a second.
        assertShutdownReturnsAtOnce(client);
    }

    @Test
    void quarkusHttpSendsTheEventAndShutdownWaitsForTheSend() throws Exception {
        var client = client("quarkus-http");
        var event = event();
        client.publish(event, Priority.HIGH, "schedule-final-solution");

        assertThat(emitter.payloads).containsExactly(event);
        assertThat(emitter.messages).isEmpty();
        var shutdown = startShutdown(client);
        // The 300 ms timeout shows that shutdown is still waiting while sendResult is not
        // completed.
        assertThatThrownBy(() -> shutdown.get(300, MILLISECONDS)).isInstanceOf(TimeoutException.class);
        // Completing the shared future finishes the pending send and lets shutdown return.
        emitter.sendResult.complete(null);
        shutdown.get(5, SECONDS);
        // After shutdown the client refuses new publishes with RejectedExecutionException.
        assertThatThrownBy(() -> client.publish(event(), Priority.NORMAL, "schedule-solution"))
                .isInstanceOf(RejectedExecutionException.class);
    }

    @Test
    void rabbitMqMessageCarriesPriorityOperationRoutingKeyAndIdAndCompletesOnAckOrNack() throws Exception {
        var client = client("smallrye-rabbitmq");
        var finalEvent = event();
        var bestEvent = event();
        client.publish(finalEvent, Priority.HIGH, "schedule-final-solution");
        client.publish(bestEvent, Priority.NORMAL, "schedule-solution");

        assertThat(emitter.payloads).isEmpty();
        // Messages are recorded in publish order, so index 0 is the HIGH event and index 1 the
        // NORMAL one.
        assertThat(emitter.messages).<Object> extracting(Message::getPayload).containsExactly(finalEvent, bestEvent);
        var high = emitter.messages.get(0).getMetadata(OutgoingRabbitMQMetadata.class).orElseThrow();
        // HIGH maps to RabbitMQ priority 5; NORMAL maps to 0, as checked below.
        assertThat(high.getPriority()).isEqualTo(5);
        // The operation argument of publish travels in the tf-operation header.
        assertThat(high.getHeaders()).containsEntry("tf-operation", "schedule-final-solution");
        assertThat(high.getRoutingKey()).isEqualTo(finalEvent.getRoutingKey());
        // The message id is the event's UUID as a string.
        assertThat(high.getMessageId()).isEqualTo(finalEvent.getEventId().toString());
        var normal = emitter.messages.get(1).getMetadata(OutgoingRabbitMQMetadata.class).orElseThrow();
        assertThat(normal.getPriority()).isZero();
        assertThat(normal.getHeaders()).containsEntry("tf-operation", "schedule-solution");

        var shutdown = startShutdown(client);
        // Acking only the first message is not enough, because shutdown still waits for the
        // second.
        emitter.messages.get(0).ack().toCompletableFuture().get(5, SECONDS);
        assertThatThrownBy(() -> shutdown.get(300, MILLISECONDS)).isInstanceOf(TimeoutException.class);
        // A nack also counts as finished, so shutdown returns once both messages are settled,
        // whatever the outcome.
        emitter.messages.get(1).nack(new IOException("refused")).toCompletableFuture().get(5, SECONDS);
        shutdown.get(5, SECONDS);
    }

    @Test
    void aSendThatThrowsIsNotAwaitedOnShutdown() {
        // Every send on the shared emitter now throws, for both connectors in the loop.
        emitter.failure = new IllegalStateException("no downstream");
        for (String connector : List.of("quarkus-http", "smallrye-rabbitmq")) {
            var client = client(connector);
            client.publish(event(), Priority.HIGH, "schedule-final-solution");
            assertShutdownReturnsAtOnce(client);
        }
    }

    /**
     * Sets the fields directly, so no CDI container is needed.
     */
    private InsightsServiceClientImpl client(String connector) {
        var client = new InsightsServiceClientImpl();
        client.emitter = emitter;
        client.connector = Optional.ofNullable(connector);
        return client;
    }

    private static PlanningSolutionEvent event() {
        // Each call gives a new event with its own random event id, so assertions can tell two
        // events apart.
        var event = new PlanningSolutionEvent();
        event.setRun(new Run(UUID.randomUUID(), SolvingStatus.SOLVING_COMPLETED));
        return event;
    }

    private static CompletableFuture<Void> startShutdown(InsightsServiceClientImpl client) {
        // Runs on the common pool, so the test thread can time out on get while shutdown is still
        // blocked.
        return CompletableFuture.runAsync(() -> client.awaitPendingPublishesBeforeShutdown(new ShutdownEvent()));
    }

    private static void assertShutdownReturnsAtOnce(InsightsServiceClientImpl client) {
        assertThat(startShutdown(client)).succeedsWithin(1, SECONDS);
    }

    /**
     * Records what the client sends; the payload sends complete when the test says so.
     */
    private static class FakeEmitter implements Emitter<InsightEvent> {

        final List<InsightEvent> payloads = new ArrayList<>();
        final List<Message<?>> messages = new ArrayList<>();
        /**
         * One future serves every payload send, so completing it once finishes all of them.
         */
        final CompletableFuture<Void> sendResult = new CompletableFuture<>();
        /**
         * When set, both send methods throw before recording anything.
         */
        RuntimeException failure;

        @Override
        public CompletionStage<Void> send(InsightEvent payload) {
            if (failure != null) {
                throw failure;
            }
            payloads.add(payload);
            return sendResult;
        }

        @Override
        public <M extends Message<? extends InsightEvent>> void send(M message) {
            if (failure != null) {
                throw failure;
            }
            // Returns nothing; whether the message counts as done is decided by its own ack or
            // nack.
            messages.add(message);
        }

        @Override
        public void complete() {
        }

        @Override
        public void error(Exception e) {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean hasRequests() {
            // Always reports demand, so the client never sees back-pressure.
            return true;
        }
    }
}
