// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.events;

import ai.timefold.solver.service.definition.api.SolverModel;
import ai.timefold.solver.service.definition.api.domain.Metadata;

public class DatasetComputedEvent extends SolverWorkerEvent {

    private final boolean solveRequested;

    public DatasetComputedEvent(Metadata<?> metadata, SolverModel<?> model, String planName, String tenantName,
            boolean solveRequested) {
        super(metadata, model, planName, tenantName);
        this.solveRequested = solveRequested;
    }

    public boolean isSolveRequested() {
        return solveRequested;
    }
}
