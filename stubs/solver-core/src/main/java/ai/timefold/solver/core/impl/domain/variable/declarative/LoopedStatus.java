// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.domain.variable.declarative;

public enum LoopedStatus {
    UNKNOWN,
    LOOPED,
    NOT_LOOPED
}
