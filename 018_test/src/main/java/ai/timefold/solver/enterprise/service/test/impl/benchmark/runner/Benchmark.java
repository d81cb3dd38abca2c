package ai.timefold.solver.enterprise.service.test.impl.benchmark.runner;

import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;

/**
 * Represents a benchmark ready to be submitted to the platform.
 *
 * @param name the benchmark name
 * @param configurationId the configuration ID to use for submission
 * @param request the model request
 */
record Benchmark<ModelInput_ extends ModelInput, ModelConfigOverrides_ extends ModelConfigOverrides>(String name,
        String configurationId, ModelRequest<ModelInput_, ModelConfigOverrides_> request) {
}
