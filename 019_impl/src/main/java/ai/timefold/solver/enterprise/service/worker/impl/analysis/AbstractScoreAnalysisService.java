/*
 * Turns a solver model into a ScoreAnalysisDetail by running the SolutionManager analysis and
 * mapping each constraint and match into the service's own detail types. Subclasses decide through
 * supportsJustifications whether match-level data is fetched and kept. The solution manager must
 * be supplied through the second constructor.
 */
package ai.timefold.solver.enterprise.service.worker.impl.analysis;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.api.score.analysis.ConstraintAnalysis;
import ai.timefold.solver.core.api.score.analysis.MatchAnalysis;
import ai.timefold.solver.core.api.score.analysis.ScoreAnalysis;
import ai.timefold.solver.core.api.score.stream.ConstraintJustification;
import ai.timefold.solver.core.api.score.stream.DefaultConstraintJustification;
import ai.timefold.solver.core.api.solver.ScoreAnalysisFetchPolicy;
import ai.timefold.solver.core.api.solver.SolutionManager;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisConstraintDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisMatchDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisService;
import ai.timefold.solver.service.definition.api.ModelConstraintJustification;
import ai.timefold.solver.service.definition.api.SolverModel;

import java.util.List;
import java.util.Objects;

public abstract class AbstractScoreAnalysisService<Score_ extends Score<Score_>,
        Justification_ extends ModelConstraintJustification,
        SolverModel_ extends SolverModel<Score_>>
        implements ScoreAnalysisService<Score_, Justification_, SolverModel_> {

    private SolutionManager<SolverModel_, Score_> solutionManager;

    public AbstractScoreAnalysisService() {
    }

    public AbstractScoreAnalysisService(SolutionManager<SolverModel_, Score_> solutionManager) {
        this.solutionManager = solutionManager;
    }

    @Override
    public ScoreAnalysisDetail<Score_, Justification_> analyze(SolverModel_ solverModel, boolean includeJustifications) {
        // A request for justifications from a service that does not support them is rejected, not
        // silently answered without matches.
        if (includeJustifications && !supportsJustifications()) {
            throw new IllegalArgumentException("The score analysis service does not support justifications.");
        }

        // FETCH_ALL gathers the individual matches with their justifications; FETCH_MATCH_COUNT
        // only counts them.
        var fetchPolicy = includeJustifications ? ScoreAnalysisFetchPolicy.FETCH_ALL : ScoreAnalysisFetchPolicy.FETCH_MATCH_COUNT;
        ScoreAnalysis<Score_> solverScoreAnalysis = solutionManager.analyze(solverModel,
                fetchPolicy);
        // The mapping uses supportsJustifications, not the request flag; when the analysis carries
        // no matches, the null check in fromConstraintAnalysis turns them into an empty list.
        return fromScoreAnalysis(solverScoreAnalysis, supportsJustifications());
    }

    private ScoreAnalysisDetail<Score_, Justification_> fromScoreAnalysis(ScoreAnalysis<Score_> scoreAnalysis,
            boolean supportsJustifications) {
        Objects.requireNonNull(scoreAnalysis);
        var constraintAnalyses =
                scoreAnalysis.constraintAnalyses().stream()
                        .map(constraintAnalysis -> fromConstraintAnalysis(constraintAnalysis, supportsJustifications))
                        .toList();
        return new ScoreAnalysisDetail<>(scoreAnalysis.score(), constraintAnalyses);
    }

    private ScoreAnalysisConstraintDetail<Score_, Justification_> fromConstraintAnalysis(
            ConstraintAnalysis<Score_> constraintAnalysis,
            boolean supportsJustifications) {
        Objects.requireNonNull(constraintAnalysis);
        // Example: a service without justification support gets an empty match list even when the
        // analysis has matches, but matchCount is still copied over.
        var constraintMatches =
                supportsJustifications && constraintAnalysis.matches() != null ? constraintAnalysis.matches().stream()
                        .map(this::fromMatchAnalysis)
                        .toList() : List.<ScoreAnalysisMatchDetail<Score_, Justification_>> of();
        // The solver's constraint id fills the detail's first field, which removeJustifications in
        // the caching facade reads back as the name.
        return new ScoreAnalysisConstraintDetail<>(constraintAnalysis.constraintId(),
                constraintAnalysis.weight(), constraintAnalysis.score(),
                constraintMatches, constraintAnalysis.matchCount());
    }

    private ScoreAnalysisMatchDetail<Score_, Justification_> fromMatchAnalysis(MatchAnalysis<Score_> matchAnalysis) {
        Objects.requireNonNull(matchAnalysis);
        var justification = resolveJustification(matchAnalysis.justification());
        return new ScoreAnalysisMatchDetail<>(matchAnalysis.score(), justification);
    }

    @SuppressWarnings("unchecked")
    private Justification_ resolveJustification(ConstraintJustification justification) {
        // Default justifications become null in the match detail. Any other justification is cast
        // unchecked to Justification_, so a wrong type only shows when a caller uses it as that
        // type.
        if (justification instanceof DefaultConstraintJustification) {
            return null;
        }
        return (Justification_) justification;
    }

}
