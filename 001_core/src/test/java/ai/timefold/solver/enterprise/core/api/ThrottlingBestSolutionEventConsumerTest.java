/*
 * Checks that ThrottlingBestSolutionEventConsumer passes the first event straight through on the
 * caller's thread, then, within a one-second interval, keeps only the latest event and delivers it
 * later on another thread. Closing delivers a still pending event on the closing thread, and a
 * zero interval is refused.
 */
package ai.timefold.solver.enterprise.core.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

import ai.timefold.solver.core.api.solver.event.NewBestSolutionEvent;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThrottlingBestSolutionEventConsumerTest {

    /**
     * Adds nothing to the event interface; record equality by number lets delivered events be
     * compared directly.
     */
    private record Event(int number) implements NewBestSolutionEvent<String> {
    }

    /**
     * Keeps the delivering thread, which tells an immediate delivery from a deferred one.
     */
    private record Consumed(Event event, Thread thread) {
    }

    @Test
    void passesTheLatestEventOncePerInterval() throws InterruptedException {
        BlockingQueue<Consumed> consumed = new LinkedBlockingQueue<>();
        var caller = Thread.currentThread();
        try (var consumer = ThrottlingBestSolutionEventConsumer.<String> of(
                event -> consumed.add(new Consumed((Event) event, Thread.currentThread())), Duration.ofSeconds(1))) {
            consumer.accept(new Event(1));
            assertThat(consumed.poll()).isEqualTo(new Consumed(new Event(1), caller));
            consumer.accept(new Event(2));
            consumer.accept(new Event(3));
            // Events 2 and 3 arrive within the interval, so neither is delivered yet.
            assertThat(consumed).isEmpty();
            // Waits up to five seconds for the deferred delivery; only event 3 arrives, so event 2
            // was dropped in favour of the newer one.
            var merged = consumed.poll(5, TimeUnit.SECONDS);
            assertThat(merged.event()).isEqualTo(new Event(3));
            assertThat(merged.thread()).isNotEqualTo(caller);
            // Still within the interval after event 3, so event 4 waits; closing flushes it.
            consumer.accept(new Event(4));
            consumer.close();
            assertThat(consumed.poll()).isEqualTo(new Consumed(new Event(4), caller));
        }
        // The try-with-resources closes the consumer a second time, and that delivers nothing
        // more.
        assertThat(consumed).isEmpty();
    }

    @Test
    void refusesNonPositiveInterval() {
        assertThatIllegalArgumentException()
                .isThrownBy(() -> ThrottlingBestSolutionEventConsumer.of(event -> {
                }, Duration.ZERO))
                .withMessage("Interval (PT0S) must be positive.");
    }
}
