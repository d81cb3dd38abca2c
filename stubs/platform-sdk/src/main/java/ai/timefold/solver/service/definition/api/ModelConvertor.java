// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api;

import ai.timefold.solver.service.definition.api.domain.ModelConfig;

import java.util.Optional;

/**
 * Builds the solver model of a model input, from a previous output when there is one.
 */
public interface ModelConvertor<Score_, ModelInput_ extends ModelInput, ModelConfigOverrides_ extends ModelConfigOverrides, SolverModel_, ModelOutput_ extends ModelOutput> {

    SolverModel_ toSolverModel(ModelInput_ modelInput, ModelConfig<ModelConfigOverrides_> modelConfig,
            Optional<ModelOutput_> modelOutput);
}
