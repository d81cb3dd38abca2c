// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.solver;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.api.score.analysis.ScoreAnalysis;

public interface SolutionManager<Solution_, Score_ extends Score<Score_>> {

    ScoreAnalysis<Score_> analyze(Solution_ solution, ScoreAnalysisFetchPolicy fetchPolicy);
}
