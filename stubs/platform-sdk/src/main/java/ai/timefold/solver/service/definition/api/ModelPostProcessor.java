// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api;

/**
 * Called by the solver worker once a run has been solved.
 */
public interface ModelPostProcessor {

    void process(ModelOutput modelOutput, SolverModel<?> solverModel, String id);
}
