package ai.timefold.solver.enterprise.service.test.api.benchmark;

import ai.timefold.solver.enterprise.service.test.api.dataset.provider.DatasetProvider;
import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelInput;

/**
 * Responsible for running the actual benchmark suite against the solver service.
 *
 * @param <ModelInput_> the type representing model's input
 * @param <ModelConfigOverrides_> the type representing model's config overrides
 */
public interface BenchmarkRunner<
        ModelInput_ extends ModelInput,
        ModelConfigOverrides_ extends ModelConfigOverrides> {

    /**
     * This is the main starting point to run the actual benchmark suite.
     *
     * @param datasetProvider provider of a list of dataset paths
     */
    void runBenchmarks(DatasetProvider datasetProvider);
}
