// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api.validation;

import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.domain.ModelConfig;

/**
 * Reports what is wrong with a model input into the builder it is given.
 */
public interface ModelValidator<ModelInput_ extends ModelInput, ModelConfigOverrides_ extends ModelConfigOverrides> {

    void validate(ValidationBuilder validationBuilder, ModelInput_ modelInput,
            ModelConfig<ModelConfigOverrides_> modelConfig);
}
