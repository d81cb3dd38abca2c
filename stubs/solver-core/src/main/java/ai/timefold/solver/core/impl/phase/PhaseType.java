// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.phase;

public enum PhaseType {
    CONSTRUCTION_HEURISTIC("Construction Heuristics"),
    LOCAL_SEARCH("Local Search");

    private final String phaseName;

    PhaseType(String phaseName) {
        this.phaseName = phaseName;
    }

    public String getPhaseName() {
        return phaseName;
    }
}
