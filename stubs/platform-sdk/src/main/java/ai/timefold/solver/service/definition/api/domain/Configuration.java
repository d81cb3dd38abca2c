// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api.domain;

import ai.timefold.solver.service.definition.api.ModelConfigOverrides;

public record Configuration<ModelConfigOverrides_ extends ModelConfigOverrides>(RunConfiguration run,
        ModelConfig<ModelConfigOverrides_> model) {

    public static <ModelConfigOverrides_ extends ModelConfigOverrides> Configuration<ModelConfigOverrides_> empty() {
        return new Configuration<>(null, null);
    }

    public Configuration<ModelConfigOverrides_> withRun(RunConfiguration run) {
        return new Configuration<>(run, model);
    }
}
