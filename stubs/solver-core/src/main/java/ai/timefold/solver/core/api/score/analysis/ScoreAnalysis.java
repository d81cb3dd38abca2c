// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.score.analysis;

import ai.timefold.solver.core.api.score.Score;

import java.util.List;

/**
 * The score of a solution broken down per constraint.
 */
public record ScoreAnalysis<Score_ extends Score<Score_>>(Score_ score,
        List<ConstraintAnalysis<Score_>> constraintAnalyses) {
}
