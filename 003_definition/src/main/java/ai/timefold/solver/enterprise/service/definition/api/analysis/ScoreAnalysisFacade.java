package ai.timefold.solver.enterprise.service.definition.api.analysis;

import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelConstraintJustification;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.domain.ModelConfig;

/**
 * Allows score analyzing without a solver.
 *
 * @param <Score_> The type of {@link Score} that represents the constraints.
 *        Needs to be the same for all implementations.
 *        Needed to ensure type safety for constraint matches and scores.
 * @param <Justification_> The type of justification object used by the constraint matches.
 * @param <ModelInput_> The type of {@link ModelInput} that contains input data for the optimization.
 *        Together with {@link ModelConfigOverrides}, this data is used to produce a {@link SolverModel}.
 * @param <ModelConfigOverrides_> The type of {@link ModelConfigOverrides} that contains overrides to the configuration
 *        of the underlying {@link SolverModel}.
 */
public non-sealed interface ScoreAnalysisFacade<Score_, Justification_ extends ModelConstraintJustification, ModelInput_ extends ModelInput, ModelConfigOverrides_ extends ModelConfigOverrides>
        extends ScoreAnalysisFacadeBase {

    /**
     * Analyses score of a {@link SolverModel} created from {@link ModelInput} data.
     *
     * @param modelInput The input data
     * @param modelConfig Output response from the model service. Contains overrides to the configuration of the underlying
     *        {@link SolverModel}.
     * @param includeMatches if detailed list of constraint matches was asked for
     * @return Not null.
     */
    ScoreAnalysisDetail<Score_, Justification_> analyze(ModelInput_ modelInput, ModelConfig<ModelConfigOverrides_> modelConfig,
            boolean includeMatches);

    /**
     * Analyses score of a {@link SolverModel} data associated with the given solver whose jobId is equal to given id
     *
     * @param id associate to the solver
     * @param includeMatches if detailed list of constraint matches was asked for
     * @return Not null.
     */
    ScoreAnalysisDetail<Score_, Justification_> analyze(String id, boolean includeMatches);
}
