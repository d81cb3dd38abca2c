package ai.timefold.solver.enterprise.core.api;

import ai.timefold.solver.core.api.solver.event.NewBestSolutionEvent;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a {@link Consumer} of {@link NewBestSolutionEvent}s so that it is notified no more than once per interval.
 * Events received in between are not queued; only the most recent one is passed on once the interval has passed.
 *
 * @param <Solution_>
 */
public final class ThrottlingBestSolutionEventConsumer<Solution_> implements Consumer<NewBestSolutionEvent<Solution_>>,
        AutoCloseable {

    /**
     * Logs failures of the wrapped consumer so that one failing event does not stop later ones.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ThrottlingBestSolutionEventConsumer.class.getName());

    private final Consumer<NewBestSolutionEvent<Solution_>> consumer;
    private final Duration interval;

    /**
     * Wrap the {@link Consumer} given with a throttling {@link Consumer}.
     *
     * @param consumer {@link Consumer} that receives a {@link NewBestSolutionEvent}.
     * @param interval The time interval between two events being sent.
     * @return As specified
     * @param <Solution_> Solution class
     */
    public static <Solution_> ThrottlingBestSolutionEventConsumer<Solution_> of(
            Consumer<NewBestSolutionEvent<Solution_>> consumer,
            Duration interval) {
        return new ThrottlingBestSolutionEventConsumer<>(consumer, interval);
    }

    /*
     * Used to run the delayed consuming code on a separate thread.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /*
     * Holds at most one pending event; a newer event replaces an older one that was not consumed yet.
     * Consuming an event clears it.
     */
    private final AtomicReference<NewBestSolutionEvent<Solution_>> mostRecentUnconsumedBestSolutionEvent =
            new AtomicReference<>();
    /*
     * True when no throttling is in progress, so that the next event may be consumed directly
     * on the calling thread. Otherwise, the scheduled task picks up the pending event after the `interval`.
     */
    private final AtomicBoolean consumingDirectly = new AtomicBoolean(true);

    private ThrottlingBestSolutionEventConsumer(Consumer<NewBestSolutionEvent<Solution_>> consumer, Duration interval) {
        this.consumer = Objects.requireNonNull(consumer);
        this.interval = Objects.requireNonNull(interval);
        // A zero interval would reschedule the task immediately in a tight loop, so only positive
        // durations are accepted.
        if (interval.isNegative() || interval.isZero()) {
            throw new IllegalArgumentException("Interval (%s) must be positive.".formatted(interval));
        }
    }

    @Override
    public void accept(NewBestSolutionEvent<Solution_> bestSolutionEvent) {
        // Set before claiming the direct path, so an event arriving while the scheduled task runs
        // is either consumed by that task or left for the next one.
        mostRecentUnconsumedBestSolutionEvent.set(bestSolutionEvent);
        // If no throttling is in progress, consume the event directly on the current thread and start throttling.
        // Otherwise, the scheduled task consumes the most recently set event within the next `interval`.
        if (consumingDirectly.getAndSet(false)) {
            // If another caller or the task already took the pending event, nothing was consumed
            // and no task was scheduled, so direct consumption is re-enabled.
            if (!consumeBestSolutionEventAndStartThrottling()) {
                consumingDirectly.set(true);
            }
        }
    }

    /**
     * Returns true only when an event was consumed; only then is a follow-up task scheduled, so at
     * most one task is pending at a time.
     */
    private boolean consumeBestSolutionEventAndStartThrottling() {
        if (!consume()) {
            return false;
        }
        // Schedules a task that consumes the event set after `interval`.
        executorService.schedule(() -> {
            // Consumes the newest event set during the interval, if any, and schedules itself
            // again; e.g. with a 1 s interval and events at 0.1 s, 0.4 s and 0.8 s, only the 0.8 s
            // event is passed on at 1 s.
            boolean consumed = consumeBestSolutionEventAndStartThrottling();
            if (!consumed) {
                // No event arrived during the interval, so the next one may be consumed directly.
                consumingDirectly.set(true);
            }
        }, interval.toNanos(), TimeUnit.NANOSECONDS);
        return true;
    }

    private boolean consume() {
        // getAndSet makes each event consumed at most once, even when the calling thread and the
        // scheduled task race.
        var unconsumedBestSolutionEvent = mostRecentUnconsumedBestSolutionEvent.getAndSet(null);
        if (unconsumedBestSolutionEvent == null) {
            // Nothing to do.
            return false;
        }
        // An exception from the consumer is logged rather than thrown, so it neither reaches the
        // solver thread nor stops the scheduled chain.
        try {
            consumer.accept(unconsumedBestSolutionEvent);
        } catch (Exception e) {
            LOGGER.warn("Failed to consume best solution event ({}).", unconsumedBestSolutionEvent, e);
        }
        return true;
    }

    /**
     * Order matters: disable the direct path first, then cancel scheduled tasks, then flush the
     * pending event so the last best solution is not lost.
     */
    @Override
    public void close() {
        // Stop consuming new events directly.
        consumingDirectly.set(false);
        // Cancel any scheduled tasks.
        executorService.shutdownNow();
        // Consume the last pending event, if any.
        consume();
    }

}
