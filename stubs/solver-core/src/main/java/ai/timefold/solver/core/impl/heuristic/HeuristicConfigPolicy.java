// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.heuristic;

import ai.timefold.solver.core.impl.domain.solution.descriptor.SolutionDescriptor;

/**
 * What selector factories build against.
 */
public final class HeuristicConfigPolicy<Solution_> {

    private final SolutionDescriptor<Solution_> solutionDescriptor;

    public HeuristicConfigPolicy(SolutionDescriptor<Solution_> solutionDescriptor) {
        this.solutionDescriptor = solutionDescriptor;
    }

    public SolutionDescriptor<Solution_> getSolutionDescriptor() {
        return solutionDescriptor;
    }
}
