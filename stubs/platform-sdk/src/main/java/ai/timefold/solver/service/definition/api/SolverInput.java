// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api;

import ai.timefold.solver.service.definition.api.domain.Configuration;

/**
 * What a run was started with; the output and the configuration may be null.
 */
public record SolverInput<ModelInput_ extends ModelInput, ModelOutput_ extends ModelOutput, ModelConfigOverrides_ extends ModelConfigOverrides>(
        ModelInput_ modelInput, ModelOutput_ modelOutput, Configuration<ModelConfigOverrides_> configuration) {
}
