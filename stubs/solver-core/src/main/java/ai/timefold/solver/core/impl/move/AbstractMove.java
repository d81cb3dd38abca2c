// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.move;

import ai.timefold.solver.core.preview.api.move.Move;

public abstract class AbstractMove<Solution_> implements Move<Solution_> {
}
