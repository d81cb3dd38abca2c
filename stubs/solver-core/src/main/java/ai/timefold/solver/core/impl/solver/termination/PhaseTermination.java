// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.solver.termination;

import ai.timefold.solver.core.impl.phase.scope.AbstractPhaseScope;

@FunctionalInterface
public interface PhaseTermination<Solution_> {

    boolean isPhaseTerminated(AbstractPhaseScope<Solution_> phaseScope);
}
