// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.solver.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThreadUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadUtils.class);

    /**
     * Shuts the executor down and returns once its threads ended; threads still running after a
     * second are interrupted.
     */
    public static void shutdownAwaitOrKill(ExecutorService executor, String logIndentation, String name) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                LOGGER.warn("{}{}'s ExecutorService didn't terminate within 1 second, so its threads are interrupted.",
                        logIndentation, name);
                executor.shutdownNow();
                executor.awaitTermination(1, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    private ThreadUtils() {
    }
}
