/*
 * Wraps each best-solution event consumer in a throttling consumer whose interval comes from the
 * storage sync-interval setting, read once at construction. If the setting is missing or cannot be
 * parsed, the interval stays unset and every decorate call falls back to one second.
 */
package ai.timefold.solver.enterprise.service.worker.impl;

import ai.timefold.solver.core.api.solver.event.NewBestSolutionEvent;
import ai.timefold.solver.enterprise.core.api.ThrottlingBestSolutionEventConsumer;
import ai.timefold.solver.service.definition.internal.solver.BestSolutionConsumerDecorator;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ThrottlingBestSolutionConsumerDecorator implements BestSolutionConsumerDecorator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThrottlingBestSolutionConsumerDecorator.class);

    private static final String STORAGE_CONFIG_SYNC_INTERVAL = "ai.timefold.storage.sync-interval";

    /**
     * Null when the setting is absent or failed to parse; decorate reads null as "use the
     * one-second default".
     */
    private Duration configuredDuration;

    @Inject
    public ThrottlingBestSolutionConsumerDecorator(@ConfigProperty(name = STORAGE_CONFIG_SYNC_INTERVAL)
    Optional<String> duration) {
        if (duration.isPresent()) {
            try {
                // Duration.parse expects ISO-8601 text, such as PT5S for five seconds; a bare
                // number like "5" throws and ends up in the warning below.
                configuredDuration = Duration.parse(duration.get());
            } catch (DateTimeParseException e) {
                LOGGER.warn("Unable to parse {} as duration for throtthling best solution events, using defaults",
                        duration.get());
            }
        }
    }

    @Override
    public <Solution_> Consumer<NewBestSolutionEvent<Solution_>>
            decorate(Consumer<NewBestSolutionEvent<Solution_>> bestSolutionEventConsumer) {
        // The interval is resolved on each call rather than stored, so the log line below is
        // written every time a consumer is decorated.
        Duration duration = configuredDuration != null ? configuredDuration : Duration.ofSeconds(1);
        LOGGER.info("Best solution consumer throttler enabled with duration set to {}", duration);
        return ThrottlingBestSolutionEventConsumer.of(bestSolutionEventConsumer, duration);
    }
}
