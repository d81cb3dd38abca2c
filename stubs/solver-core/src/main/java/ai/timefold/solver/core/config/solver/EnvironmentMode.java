// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.config.solver;

public enum EnvironmentMode {
    /**
     * Checks every score from scratch and every undo.
     */
    FULL_ASSERT,
    NO_ASSERT;

    public boolean isFullyAsserted() {
        return this == FULL_ASSERT;
    }

    public boolean isIntrusivelyAsserted() {
        return this == FULL_ASSERT;
    }
}
