// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.bavet.common;

public interface BavetStream {
}
