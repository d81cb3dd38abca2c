/*
 * Checks the interval the decorator derives from the optional sync interval: ISO-8601 PT0.2S gives
 * 200 ms, while an absent or non-ISO value falls back to one second.
 */
package ai.timefold.solver.enterprise.service.worker.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ThrottlingBestSolutionConsumerDecoratorTest {

    @Test
    void theIntervalIsTheSyncIntervalOrOneSecondWhenAbsentOrUnreadable() {
        // AssertJ reads the decorated consumer's interval field by reflection.
        assertThat(decorated(Optional.of("PT0.2S"))).extracting("interval").isEqualTo(Duration.ofMillis(200));
        assertThat(decorated(Optional.empty())).extracting("interval").isEqualTo(Duration.ofSeconds(1));
        assertThat(decorated(Optional.of("5 seconds"))).extracting("interval").isEqualTo(Duration.ofSeconds(1));
    }

    private static Object decorated(Optional<String> syncInterval) {
        // The decorated consumer does nothing; only its interval matters.
        return new ThrottlingBestSolutionConsumerDecorator(syncInterval).<String> decorate(event -> {
        });
    }
}
