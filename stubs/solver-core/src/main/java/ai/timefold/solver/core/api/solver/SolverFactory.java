// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.solver;

import ai.timefold.solver.core.config.solver.SolverConfig;
import ai.timefold.solver.core.impl.score.stream.DefinitionConstraintFactory;

public interface SolverFactory<Solution_> {

    /**
     * Not a solver: each solve builds the configured constraint provider, lets it define its
     * constraints on a {@link DefinitionConstraintFactory} and returns the problem unchanged.
     */
    static <Solution_> SolverFactory<Solution_> create(SolverConfig solverConfig) {
        return () -> problem -> {
            try {
                // Timefold builds the provider once; here every solve builds one.
                solverConfig.getConstraintProviderClass().getConstructor().newInstance()
                        .defineConstraints(new DefinitionConstraintFactory());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("The constraint provider (%s) can not be instantiated."
                        .formatted(solverConfig.getConstraintProviderClass()), e);
            }
            return problem;
        };
    }

    Solver<Solution_> buildSolver();
}
