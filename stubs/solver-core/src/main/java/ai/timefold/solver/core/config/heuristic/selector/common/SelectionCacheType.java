// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.config.heuristic.selector.common;

public enum SelectionCacheType {
    /**
     * Selections are made as they are asked for.
     */
    JUST_IN_TIME,
    /**
     * Selections are made once per step and kept.
     */
    STEP;

    public boolean isCached() {
        return this != JUST_IN_TIME;
    }
}
