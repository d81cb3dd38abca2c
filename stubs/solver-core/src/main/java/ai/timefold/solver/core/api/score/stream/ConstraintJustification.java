// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.score.stream;

public interface ConstraintJustification {
}
