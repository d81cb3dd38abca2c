/*
 * Supplies an application-scoped CDI bean whose enrichment step hands the solver model back
 * untouched.
 */
package ai.timefold.solver.enterprise.service.quarkus.deployment.it;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.service.definition.api.SolverModel;
import ai.timefold.solver.service.definition.api.enrichment.SolverModelEnrichmentDirector;

import jakarta.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class EmployeeScheduleEnrichmentDirector implements SolverModelEnrichmentDirector {
    @Override
    public SolverModel<? extends Score<?>> enrich(SolverModel solverModel) {
        // Returns the very instance it received; no field is read or changed, so the raw type
        // passes through as is.
        return solverModel;
    }
}
