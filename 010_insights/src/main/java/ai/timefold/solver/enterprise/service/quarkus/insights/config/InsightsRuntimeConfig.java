/*
 * Runtime-phase config mapping for the Insights prefix; the optional url decides, with the
 * connector, whether InsightsProducer publishes events.
 */
package ai.timefold.solver.enterprise.service.quarkus.insights.config;

import io.quarkus.runtime.annotations.ConfigPhase;
import io.quarkus.runtime.annotations.ConfigRoot;
import io.smallrye.config.ConfigMapping;

import java.util.Optional;

@ConfigMapping(prefix = "ai.timefold.platform.insights")
@ConfigRoot(phase = ConfigPhase.RUN_TIME)
public interface InsightsRuntimeConfig {

    Optional<String> url();
}
