package ai.timefold.solver.enterprise.service.insights.client.impl;

import ai.timefold.solver.enterprise.service.insights.client.api.InsightsServiceClient;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.AbstractEvent;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.InsightEvent;

import io.quarkus.runtime.ShutdownEvent;
import io.smallrye.reactive.messaging.rabbitmq.OutgoingRabbitMQMetadata;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.eclipse.microprofile.reactive.messaging.Channel;
import org.eclipse.microprofile.reactive.messaging.Emitter;
import org.eclipse.microprofile.reactive.messaging.Message;
import org.eclipse.microprofile.reactive.messaging.Metadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class InsightsServiceClientImpl implements InsightsServiceClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(InsightsServiceClientImpl.class);
    private static final String CHANNEL = "insights";
    private static final String QUARKUS_HTTP = "quarkus-http";
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 15;
    private static final int ACK_TIMEOUT_SECONDS = 30;

    @Inject
    @Channel(CHANNEL)
    Emitter<InsightEvent> emitter;

    @ConfigProperty(name = "mp.messaging.outgoing.insights.connector")
    Optional<String> connector;

    /**
     * Set of futures representing in-flight publishes.
     *
     * <p>
     * - A future is removed from the set when it completes or times out.
     * - On shutdown, the set is awaited to block exiting.
     */
    private final Set<CompletableFuture<Void>> pendingPublishes = ConcurrentHashMap.newKeySet();

    /**
     * Lock used to reject new events while shutting down.
     */
    private final ReentrantReadWriteLock shutdownLock = new ReentrantReadWriteLock(true);

    /**
     * Flag set once the shutdown process has started and new events should be rejected.
     */
    private boolean shuttingDown = false;

    @Override
    public void publish(InsightEvent event, Priority priority, String operation) {
        shutdownLock.readLock().lock();
        try {
            // Checked under the read lock, so once the shutdown handler has set the flag no
            // publish can start tracking a new future.
            if (shuttingDown) {
                throw new RejectedExecutionException(
                        "Insights client is shutting down, rejecting event with messageId: " + event.getEventId()
                );
            }

            // With no connector configured the event is dropped, only logged, and nothing is
            // tracked.
            if (connector.isEmpty()) {
                LOGGER.info("Insights connector is empty, events will not be sent");
            } else if (QUARKUS_HTTP.equals(connector.get())) {
                // quarkus-http: the emitter returns a future for the send.
                CompletableFuture<Void> future;
                try {
                    future = emitter.send(event).toCompletableFuture();
                } catch (Exception ex) {
                    // A synchronous send failure is turned into a failed future so it goes through
                    // the same logging and tracking path.
                    future = new CompletableFuture<>();
                    future.completeExceptionally(ex);
                }
                // Track the future here so it gets awaited on shutdown.
                trackPending(future);
            } else {
                // Rabbit-MQ: the future completes on ack or nack of the message.
                OutgoingRabbitMQMetadata metadata = new OutgoingRabbitMQMetadata.Builder()
                        .withPriority(priority == Priority.HIGH ? 5 : 0)
                        .withHeader("tf-operation", operation)
                        .withRoutingKey(event.getRoutingKey())
                        .withMessageId(event.getEventId().toString())
                        .build();

                LOGGER.debug("Sending Insights messageId: {}, status: {}, priority: {}",
                        metadata.getMessageId(), event instanceof AbstractEvent ae ? ae.getRun().status() : "null",
                        metadata.getPriority());

                // Tracked future is completed by the ack or nack handler, or times out
                CompletableFuture<Void> future = new CompletableFuture<>();
                // Tracked before sending, so an ack arriving quickly still finds the future in the
                // set and removes it.
                trackPending(future);

                try {
                    // Wrap the event in a message including the metadata and custom ack and nack handlers.
                    emitter.send(Message.of(event, Metadata.of(metadata),
                            () -> {
                                LOGGER.debug("Insights event message ack received for messageId: {}", metadata.getMessageId());
                                // Complete the future on ack, so the rest of the client can know about the event status.
                                future.complete(null);
                                // The onAck handler itself completes immediately
                                return CompletableFuture.completedFuture(null);
                            },
                            reason -> {
                                // A nack fails the tracked future, and trackPending logs the
                                // reason.
                                future.completeExceptionally(reason);
                                // The onNack handler itself completes immediately
                                return CompletableFuture.completedFuture(null);
                            }));
                } catch (Exception ex) {
                    // If send throws, neither handler will run, so the future is failed here
                    // instead of waiting for the 30 second timeout.
                    future.completeExceptionally(ex);
                }
            }
        } finally {
            shutdownLock.readLock().unlock();
        }
    }

    /**
     * Each future leaves the set on success, failure or after ACK_TIMEOUT_SECONDS, so the set
     * cannot grow with unanswered sends.
     */
    private void trackPending(CompletableFuture<Void> future) {
        pendingPublishes.add(future);
        // orTimeout fails the future with a TimeoutException after 30 seconds, which also triggers
        // the removal below.
        future.orTimeout(ACK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        future.whenComplete((result, ex) -> {
            pendingPublishes.remove(future);
            if (ex == null) {
                return;
            }
            // Failures are only logged; publish has already returned and callers never see them.
            LOGGER.error("Failed to send event to Insights service: {}", ex.getMessage(), ex);
        });
    }

    /**
     * Runs on Quarkus shutdown. It rejects new publishes first, then waits up to 15 seconds for
     * those already in flight.
     */
    void awaitPendingPublishesBeforeShutdown(@Observes ShutdownEvent event) {
        // Taking the write lock waits for every publish currently holding the read lock, so their
        // futures are in the set before the snapshot below. The lock is fair, so waiting readers
        // do not starve it.
        shutdownLock.writeLock().lock();
        try {
            shuttingDown = true;
        } finally {
            shutdownLock.writeLock().unlock();
        }
        if (pendingPublishes.isEmpty()) {
            return;
        }

        LOGGER.info("Waiting for {} pending Insights publish(es) before shutdown", pendingPublishes.size());
        try {
            // Waits on a snapshot of the set. Futures complete and are removed concurrently, and
            // completed ones satisfy allOf immediately.
            CompletableFuture.allOf(pendingPublishes.toArray(CompletableFuture[]::new))
                    .get(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the shutdown thread still sees the interrupt.
            Thread.currentThread().interrupt();
            LOGGER.warn("Interrupted exception waiting for pending Insights publish(es) before shutdown", ie);
        } catch (TimeoutException ex) {
            LOGGER.warn("Timed out waiting for pending Insights publish(es) before shutdown", ex);
        } catch (Exception ex) {
            LOGGER.warn("Failure while waiting for pending Insights events before shutdown", ex);
        }
    }
}
