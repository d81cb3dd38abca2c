/*
 * Runs model benchmarks. runBenchmarks first checks that both API keys are configured, then
 * narrows the given datasets by the optional dataset-names setting, builds a benchmark config and
 * hands both to the injected DatasetRunner. All settings arrive as injected MicroProfile config
 * properties. The three monitoring-service properties are plain Strings, not Optionals, so they
 * must be configured for injection to succeed.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark;

import ai.timefold.solver.enterprise.service.test.api.benchmark.BenchmarkRunner;
import ai.timefold.solver.enterprise.service.test.api.dataset.provider.DatasetProvider;
import ai.timefold.solver.enterprise.service.test.api.dataset.provider.FilteringDatasetProvider;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.DatasetRunner;
import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelInput;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.UUID;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract base class for model benchmark runners.
 */
public abstract class AbstractBenchmarkRunner<ModelInput_ extends ModelInput, ModelConfigOverrides_ extends ModelConfigOverrides>
        implements BenchmarkRunner<ModelInput_, ModelConfigOverrides_> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBenchmarkRunner.class);
    /**
     * Count of leading UUID characters in a generated name, so a name looks like "benchmark_" plus
     * six hex characters.
     */
    private static final int BENCHMARK_NAME_SUFFIX_LENGTH = 6;

    /**
     * Receives the filtered datasets and the config built in runBenchmarks.
     */
    @Inject
    DatasetRunner<ModelInput_, ModelConfigOverrides_> datasetRunner;

    /**
     * Only checked for presence here; PlatformApiHeadersFactory reads the same property to
     * authenticate each request.
     */
    @ConfigProperty(name = "ai.timefold.model.benchmark.platform.api-key")
    Optional<String> platformApiKey;

    /**
     * Only checked for presence here; MonitoringServiceHeadersFactory reads the same property for
     * its request header.
     */
    @ConfigProperty(name = "ai.timefold.model.benchmark.monitoring-service.api-key")
    Optional<String> monitoringServiceApiKey;

    /**
     * When absent, null is passed to FilteringDatasetProvider, which decides how an unset filter
     * behaves.
     */
    @ConfigProperty(name = "ai.timefold.model.benchmark.dataset-names")
    Optional<String> datasetNames;

    /**
     * When absent, buildConfig generates a random name.
     */
    @ConfigProperty(name = "ai.timefold.model.benchmark.name")
    Optional<String> name;

    @ConfigProperty(name = "ai.timefold.model.benchmark.monitoring-service.channel")
    String monitoringServiceChannel;

    @ConfigProperty(name = "ai.timefold.model.benchmark.monitoring-service.model")
    String monitoringServiceModel;

    @ConfigProperty(name = "ai.timefold.model.benchmark.monitoring-service.model-version")
    String monitoringServiceModelVersion;

    @Override
    public void runBenchmarks(DatasetProvider datasets) {
        // Checked first, so a missing key fails before any dataset is filtered or handed on.
        validateApiKeysAreDefined();
        var datasetProvider = new FilteringDatasetProvider(datasetNames.orElse(null), datasets);
        var config = buildConfig();

        // The logged count is the dataset count after filtering, not the count passed in.
        LOGGER.info("Starting benchmarks with {} datasets and config: {}", datasetProvider.datasetPaths().size(), config);
        datasetRunner.runBenchmarks(datasetProvider, config);
    }

    private DatasetRunner.BenchmarkConfig buildConfig() {
        // Without a configured name, each call generates a fresh one and logs it, so two runs
        // never share a generated name.
        String batchName = name.orElseGet(() -> {
            var generated = "benchmark_" + UUID.randomUUID().toString().substring(0, BENCHMARK_NAME_SUFFIX_LENGTH);
            LOGGER.info("Generated benchmark name: {}", generated);
            return generated;
        });

        // The same batch name fills both the first and the third component of the config.
        return new DatasetRunner.BenchmarkConfig(batchName, monitoringServiceChannel, batchName, monitoringServiceModel,
                monitoringServiceModelVersion);
    }

    private void validateApiKeysAreDefined() {
        // Either missing key stops the run with an IllegalStateException naming both the property
        // and the environment variable.
        if (platformApiKey.isEmpty()) {
            throw new IllegalStateException(
                    "Platform API key must be defined via 'ai.timefold.model.benchmark.platform.api-key' config property or AI_TIMEFOLD_MODEL_BENCHMARK_PLATFORM_API_KEY environment variable");
        }
        if (monitoringServiceApiKey.isEmpty()) {
            throw new IllegalStateException(
                    "Monitoring service API key must be defined via 'ai.timefold.model.benchmark.monitoring-service.api-key' config property or AI_TIMEFOLD_MODEL_BENCHMARK_MONITORING_SERVICE_API_KEY environment variable");
        }
    }
}
