// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.solver;

public interface Solver<Solution_> {

    Solution_ solve(Solution_ problem);
}
