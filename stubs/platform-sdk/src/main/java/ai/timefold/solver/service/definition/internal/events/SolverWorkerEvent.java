// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.events;

import ai.timefold.solver.service.definition.api.SolverModel;
import ai.timefold.solver.service.definition.api.domain.Metadata;

/**
 * An event of the solver worker, carrying the solver model at that point.
 */
public abstract class SolverWorkerEvent extends AbstractDatasetEvent {

    private final SolverModel<?> model;
    private final String planName;
    private final String tenantName;

    protected SolverWorkerEvent(Metadata<?> metadata, SolverModel<?> model, String planName, String tenantName) {
        super(metadata);
        this.model = model;
        this.planName = planName;
        this.tenantName = tenantName;
    }

    public SolverModel<?> getModel() {
        return model;
    }

    public String getPlanName() {
        return planName;
    }

    public String getTenantName() {
        return tenantName;
    }
}
