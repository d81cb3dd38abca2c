// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.score.analysis;

import ai.timefold.solver.core.api.score.Score;

import java.util.List;

/**
 * One constraint's part of a score analysis; the matches are null when only their count was fetched.
 */
public record ConstraintAnalysis<Score_ extends Score<Score_>>(String constraintId, Score_ weight, Score_ score,
        List<MatchAnalysis<Score_>> matches, int matchCount) {
}
