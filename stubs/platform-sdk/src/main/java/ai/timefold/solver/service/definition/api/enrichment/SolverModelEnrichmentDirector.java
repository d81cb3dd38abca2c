// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api.enrichment;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.service.definition.api.SolverModel;

public interface SolverModelEnrichmentDirector {

    SolverModel<? extends Score<?>> enrich(SolverModel solverModel);
}
