package ai.timefold.solver.enterprise.core.multithreaded;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A wrapper around number of standard {@link BlockingQueue Blocking Queues}. Spreads the contention wings across
 * multiple queues of given size.
 */
@NullMarked
final class ConcurrentAccessQueue<Item_> {

    /**
     * One bounded queue per consumer thread, so producers and consumers are spread over several
     * locks instead of sharing one.
     */
    private final BlockingQueue<Item_>[] backingQueues;
    private final AtomicLong spreadingIndex;
    /**
     * Volatile because clear() swaps in a fresh counter; callers read it once into a local, so one
     * call never mixes two counters.
     */
    private volatile LongAdder size;

    ConcurrentAccessQueue(int combinedConsumerThreadCount, int perThreadCapacity) {
        backingQueues = new BlockingQueue[combinedConsumerThreadCount];
        spreadingIndex = new AtomicLong();
        size = new LongAdder();
        for (var i = 0; i < combinedConsumerThreadCount; i++) {
            backingQueues[i] = new ArrayBlockingQueue<>(perThreadCapacity);
        }
    }

    /**
     * Returns 0 <= result < backingQueues.length.
     */
    private int nextSpreadingIndex() {
        // The counter can overflow after Long.MAX_VALUE calls and the remainder then turns
        // negative; adding the length brings it back into range.
        var nextIndex = spreadingIndex.getAndIncrement();
        var length = backingQueues.length;
        var modulo = nextIndex % length;
        return (int) (modulo < 0 ? modulo + length : modulo);
    }

    void put(Item_ item) throws InterruptedException {
        put(item, nextSpreadingIndex());
    }

    /**
     * The preferred queue index is only a suggestion. If that queue is full,
     * we'll go through the internal list of queues until we find one that has space.
     * This ensures the `put()` operation will at some point eventually succeed,
     * and there will be minimal spinning.
     */
    void put(Item_ item, int preferredQueueIndex) throws InterruptedException {
        var size = this.size;
        do {
            for (var spins = 0; spins < backingQueues.length; spins++) {
                // Wraps around, e.g. with 4 queues and preferred index 3 the order tried is 3, 0,
                // 1, 2.
                var queueIndex = (preferredQueueIndex + spins) % backingQueues.length;
                if (backingQueues[queueIndex].offer(item)) {
                    // Counted only after a successful offer, so the size never exceeds what the
                    // queues hold.
                    size.increment();
                    return;
                }
            }
            // All queues are full; wait for one to have space.
            Thread.onSpinWait();
        } while (!Thread.interrupted());
        throw new InterruptedException();
    }

    @Nullable
    Item_ poll() {
        return poll(nextSpreadingIndex());
    }

    /**
     * The preferred queue index is only a suggestion. If that queue is empty,
     * we'll go through the internal list of queues until we find one that has something to return.
     * This ensures that at any given point,
     * we are able to poll from the full capacity of whatever the queue contains.
     */
    @Nullable
    Item_ poll(int preferredQueueIndex) {
        var size = this.size;
        // Quick exit when the count is zero; the count is not atomic with the queues, so an item
        // offered at this moment may be missed.
        if (size.intValue() == 0) {
            return null;
        }
        for (var spins = 0; spins < backingQueues.length; spins++) {
            var queueIndex = (preferredQueueIndex + spins) % backingQueues.length;
            var item = backingQueues[queueIndex].poll();
            if (item != null) {
                size.decrement();
                return item;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    <Solution_> MoveEvaluatorOperation.@Nullable EvaluateMove<Solution_> pollMoveMatchingStep(int preferredQueueIndex,
            int step) throws InterruptedException {
        var size = this.size;
        if (size.intValue() == 0) {
            return null;
        }
        for (var spins = 0; spins < backingQueues.length; spins++) {
            var queueIndex = (preferredQueueIndex + spins) % backingQueues.length;
            var item = backingQueues[queueIndex].poll();
            if (item != null) {
                size.decrement();
                var casted = (MoveEvaluatorOperation.EvaluateMove<Solution_>) item;
                // Moves from another step are re-queued at the index they came from; the count was
                // lowered, and put() raises it again.
                if (casted.stepIndex() == step) {
                    return casted;
                } else { // We had a task, but not a move from the right step; put it back in.
                    // May block while every queue is full, even though this method only polls.
                    put(item, queueIndex);
                }
            }
        }
        return null;
    }

    Item_ take() throws InterruptedException {
        return take(nextSpreadingIndex());
    }

    Item_ take(int preferredQueueIndex) throws InterruptedException {
        // Spins rather than blocks; the interrupt flag is checked once per pass and cleared before
        // throwing.
        do {
            var item = poll(preferredQueueIndex);
            if (item != null) {
                return item;
            }
            Thread.onSpinWait();
        } while (!Thread.interrupted());
        throw new InterruptedException();
    }

    void clear() {
        for (var queue : backingQueues) {
            queue.clear();
        }
        // A new counter instead of reset(), so a call that already holds the old counter cannot
        // change the new one.
        this.size = new LongAdder();
    }

    Collection<Item_> clearAndCollect() {
        // At least 1, because the count may be zero or briefly out of step with the queues.
        var out = new ArrayList<Item_>(Math.max(1, size.intValue()));
        for (var queue : backingQueues) {
            queue.drainTo(out);
        }
        this.size = new LongAdder();
        return out;
    }

}
