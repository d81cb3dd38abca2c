// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.score.stream.bavet;

import ai.timefold.solver.core.api.score.stream.Constraint;
import ai.timefold.solver.core.api.score.stream.ConstraintRef;
import ai.timefold.solver.core.impl.bavet.common.BavetStream;

/**
 * A constraint of the node network, ending in the stream that scores it.
 */
public abstract class BavetConstraint<Solution_> implements Constraint {

    private final ConstraintRef constraintRef;
    private final BavetStream scoringStream;

    protected BavetConstraint(ConstraintRef constraintRef, BavetStream scoringStream) {
        this.constraintRef = constraintRef;
        this.scoringStream = scoringStream;
    }

    @Override
    public ConstraintRef getConstraintRef() {
        return constraintRef;
    }

    public BavetStream getScoringStream() {
        return scoringStream;
    }
}
