// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.events;

import ai.timefold.solver.service.definition.api.SolverModel;
import ai.timefold.solver.service.definition.api.domain.Metadata;

public class BestSolutionEvent extends SolverWorkerEvent {

    public BestSolutionEvent(Metadata<?> metadata, SolverModel<?> model, String planName, String tenantName) {
        super(metadata, model, planName, tenantName);
    }
}
