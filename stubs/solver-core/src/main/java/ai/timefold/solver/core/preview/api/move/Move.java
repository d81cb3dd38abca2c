// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.preview.api.move;

public interface Move<Solution_> {
}
