// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api.domain;

import ai.timefold.solver.service.definition.api.ModelConfigOverrides;

public class ModelConfig<ModelConfigOverrides_ extends ModelConfigOverrides> {

    public static <ModelConfigOverrides_ extends ModelConfigOverrides> ModelConfig<ModelConfigOverrides_> empty() {
        return new ModelConfig<>();
    }
}
