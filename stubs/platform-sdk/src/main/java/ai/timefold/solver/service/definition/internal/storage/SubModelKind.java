// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.storage;

/**
 * The parts kept beside a run's output; the id names the folder or key segment of each.
 */
public enum SubModelKind {
    METADATA("run"),
    INPUT("input"),
    CONFIGURATION("configuration"),
    SCORE_ANALYSIS("score-analysis"),
    SCORE_ANALYSIS_WITH_JUSTIFICATIONS("score-analysis-with-justifications");

    private final String id;

    SubModelKind(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
