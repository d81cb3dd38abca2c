// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.domain.variable.declarative;

import java.util.Arrays;

/**
 * Remembers per node what a graph found out about it being looped; every node starts UNKNOWN.
 */
public final class LoopedTracker {

    private final LoopedStatus[] statuses;

    public LoopedTracker(int size) {
        statuses = new LoopedStatus[size];
        Arrays.fill(statuses, LoopedStatus.UNKNOWN);
    }

    public LoopedStatus status(int node) {
        return statuses[node];
    }

    public void mark(int node, LoopedStatus status) {
        statuses[node] = status;
    }
}
