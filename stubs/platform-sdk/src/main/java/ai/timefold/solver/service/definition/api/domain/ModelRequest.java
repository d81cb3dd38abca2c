// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api.domain;

import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelInput;

public record ModelRequest<ModelInput_ extends ModelInput, ModelConfigOverrides_ extends ModelConfigOverrides>(
        Configuration<ModelConfigOverrides_> configuration, ModelInput_ modelInput) {

    public ModelRequest<ModelInput_, ModelConfigOverrides_> withConfiguration(
            Configuration<ModelConfigOverrides_> configuration) {
        return new ModelRequest<>(configuration, modelInput);
    }
}
