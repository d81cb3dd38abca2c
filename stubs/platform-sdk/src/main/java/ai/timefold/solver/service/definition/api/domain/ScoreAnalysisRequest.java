// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api.domain;

import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelInput;

/**
 * The configuration is optional.
 */
public record ScoreAnalysisRequest<ModelInput_ extends ModelInput, ModelConfigOverrides_ extends ModelConfigOverrides>(
        Configuration<ModelConfigOverrides_> config, ModelInput_ modelInput) {
}
