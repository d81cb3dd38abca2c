/*
 * Defines how benchmarks are run over the datasets a provider supplies, together with the settings
 * record that every run needs. The record rejects a null for any of its five strings when it is
 * built, so code that reads a config can rely on every field being set.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark.runner;

import ai.timefold.solver.enterprise.service.test.api.dataset.provider.DatasetProvider;
import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelInput;

import java.util.Objects;

import org.jspecify.annotations.NullMarked;

@NullMarked
public interface DatasetRunner<ModelInput_ extends ModelInput, ModelConfigOverrides_ extends ModelConfigOverrides> {
    void runBenchmarks(DatasetProvider datasetProvider, BenchmarkConfig benchmarkConfig);

    record BenchmarkConfig(
            String testBatchName,
            String notificationChannel,
            String runDescription,
            String modelIdentifier,
            String modelVersion) {
        /**
         * The checks run in declaration order, so the first null field is the one reported. Empty
         * strings still pass.
         */
        public BenchmarkConfig {
            Objects.requireNonNull(testBatchName, "testBatchName is required");
            Objects.requireNonNull(notificationChannel, "notificationChannel is required");
            Objects.requireNonNull(runDescription, "runDescription is required");
            Objects.requireNonNull(modelIdentifier, "modelIdentifier is required");
            Objects.requireNonNull(modelVersion, "modelVersion is required");
        }
    }
}
