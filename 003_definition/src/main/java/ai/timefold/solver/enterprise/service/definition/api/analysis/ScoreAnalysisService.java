package ai.timefold.solver.enterprise.service.definition.api.analysis;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.service.definition.api.ModelConstraintJustification;
import ai.timefold.solver.service.definition.api.SolverModel;

/**
 * Allows score analyzing without a solver.
 *
 * @param <Score_> The type of {@link Score} that represents the constraints.
 *        Needs to be the same for all implementations.
 *        Needed to ensure type safety for constraint matches and scores.
 * @param <Justification_> The type of justification object used by the constraint matches.
 * @param <SolverModel_> The type of {@link SolverModel} that contains the underlying solver model.
 */
public non-sealed interface ScoreAnalysisService<Score_ extends Score<Score_>, Justification_ extends ModelConstraintJustification, SolverModel_ extends SolverModel<Score_>>
        extends ScoreAnalysisServiceBase {

    /**
     * Analyses score of a {@link SolverModel}
     *
     * @param solverModel The solver model
     * @param includeMatches Whether detailed list of constraint matches was asked for
     * @return Not null.
     */
    ScoreAnalysisDetail<Score_, Justification_> analyze(SolverModel_ solverModel, boolean includeMatches);

    /**
     * Whether the constraint matches should provide information on why they were instantiated.
     * 
     * @return true if the {@link ConstraintMatch} should contain a justification object.
     */
    default boolean supportsJustifications() {
        // Defaults to false, so constraint matches carry no justification unless an implementation
        // overrides this. Callers should therefore be ready for a null justification in each match
        // detail, as ScoreAnalysisMatchDetail allows.
        return false;
    }
}
