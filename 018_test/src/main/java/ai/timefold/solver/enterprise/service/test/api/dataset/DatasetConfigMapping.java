package ai.timefold.solver.enterprise.service.test.api.dataset;

import io.smallrye.config.ConfigMapping;
import io.smallrye.config.WithDefault;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

/**
 * Configuration related to each of the dataset for the tests. This allows centralized placement for the various
 * configuration settings related to the dataset, which also allows specific override related ones to be configured
 * for each dataset.
 */
@ConfigMapping(prefix = "ai.timefold.model.dataset.config")
public interface DatasetConfigMapping {

    /**
     * A global timeout to apply to a dataset call as an upper bound to how long the call is expected
     * to be computed for before the call is finished.
     */
    @WithDefault("PT30M")
    Duration datasetComputedTimeout();

    /**
     * The poll interval between each attempt to check the dataset call when waiting for it to be finished.
     */
    @WithDefault("PT3S")
    Duration pollInterval();

    /**
     * Config overrides that can be applied.
     */
    Map<String, DatasetOverrides> overrides();

    /**
     * Overrides related to a specific dataset key which, in turn, is the name of the
     * dataset that the config overrides is applied to.
     */
    interface DatasetOverrides {

        /**
         * Apply a config identifier to target a specific config id, instead of relying on the server
         * default config applied.
         */
        Optional<String> configurationId();

        /**
         * The number of threads applied to the specific dataset call.
         */
        Optional<Integer> threadCount();

        /**
         * The termination override for the specific dataset.
         */
        Termination termination();

    }

    /**
     * Each limit is optional; an absent value leaves that termination setting to the server, so an
     * empty group overrides nothing.
     */
    interface Termination {

        /**
         * Parsed by SmallRye Config as a Duration, so values like "PT5M" are accepted.
         */
        Optional<Duration> spentLimit();

        Optional<Duration> unimprovedSpentLimit();

        Optional<Integer> stepCountLimit();
    }

}
