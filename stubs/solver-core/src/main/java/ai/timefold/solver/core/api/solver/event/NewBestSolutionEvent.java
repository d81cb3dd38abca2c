// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.solver.event;

public interface NewBestSolutionEvent<Solution_> {
}
