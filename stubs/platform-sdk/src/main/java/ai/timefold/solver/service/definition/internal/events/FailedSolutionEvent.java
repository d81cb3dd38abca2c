// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.events;

import ai.timefold.solver.service.definition.api.SolverModel;
import ai.timefold.solver.service.definition.api.domain.Metadata;

public class FailedSolutionEvent extends SolverWorkerEvent {

    public FailedSolutionEvent(Metadata<?> metadata, SolverModel<?> model, String planName, String tenantName) {
        super(metadata, model, planName, tenantName);
    }
}
