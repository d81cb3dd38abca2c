package ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper;

import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.DatasetRunner;
import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Maps individual benchmark configurations to dataset run configurations.
 */
@NullMarked
public interface DatasetConfigMapper {

    /**
     * Extracts the configuration ID for configuration-aware submissions from the overrides configured for the dataset.
     * If no overrides or no configuration ID are configured for the dataset, returns null.
     *
     * @param benchmarkName the benchmark name
     * @return the configuration ID, or null if dataset uses client-provided configuration
     */
    @Nullable
    String extractConfigurationId(String benchmarkName);

    /**
     * Applies configuration overrides from the benchmark configuration to a base model request.
     * If benchmark-specific overrides exist (by name), they take priority over the values from the dataset.
     * <p>
     * Note: there are no overrides for the model input or schema. To override the actual problem,
     * modify the dataset json file directly.
     * <p>
     * The user might misconfigure overrides, resulting in failed submissions or reproducibility issues.
     * Therefore, it is expected that overrides are set up exceptionally, when a developer is sure they know what they are doing.
     *
     * @param datasetName the dataset name
     * @param modelRequest the original model request from the dataset
     * @param benchmarkConfig the benchmark run configuration
     * @return a new model request with run configuration differences applied
     */
    <ModelInput_ extends ModelInput, ModelConfigOverrides_ extends ModelConfigOverrides> ModelRequest<ModelInput_, ModelConfigOverrides_> applyConfigOverrides(
            String datasetName, ModelRequest<ModelInput_, ModelConfigOverrides_> modelRequest,
            DatasetRunner.BenchmarkConfig benchmarkConfig);

    /**
     * Validates that all dataset names with configuration overrides refer to actual datasets.
     *
     * @param availableDatasetNames the list of available dataset names in the benchmark
     */
    void validateDatasetOverrides(List<String> availableDatasetNames);
}
