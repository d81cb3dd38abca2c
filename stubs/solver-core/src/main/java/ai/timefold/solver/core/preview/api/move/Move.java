// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.preview.api.move;

import ai.timefold.solver.core.api.domain.common.Lookup;

/**
 * A change to the working solution, made through the solution view it is given.
 */
public interface Move<Solution_> {

    void execute(MutableSolutionView<Solution_> solutionView);

    /**
     * Returns the same move on the objects of another working solution, as the lookup maps them.
     */
    Move<Solution_> rebase(Lookup lookup);
}
