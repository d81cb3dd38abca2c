// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.solver;

public enum ScoreAnalysisFetchPolicy {
    FETCH_ALL,
    FETCH_MATCH_COUNT
}
