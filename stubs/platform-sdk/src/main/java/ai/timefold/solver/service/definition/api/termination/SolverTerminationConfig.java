// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api.termination;

import java.time.Duration;

public record SolverTerminationConfig(Duration spentLimit, Duration unimprovedSpentLimit, Integer stepCountLimit) {

    public SolverTerminationConfig(Duration spentLimit, Duration unimprovedSpentLimit) {
        this(spentLimit, unimprovedSpentLimit, null);
    }
}
