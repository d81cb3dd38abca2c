// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api.domain;

import ai.timefold.solver.service.definition.api.ModelConfigOverrides;

/**
 * The model part of a run's configuration: the model's overrides, or none.
 */
public record ModelConfig<ModelConfigOverrides_ extends ModelConfigOverrides>(ModelConfigOverrides_ overrides) {

    public static <ModelConfigOverrides_ extends ModelConfigOverrides> ModelConfig<ModelConfigOverrides_> empty() {
        return new ModelConfig<>(null);
    }
}
