// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.config.solver;

import ai.timefold.solver.core.api.score.stream.ConstraintProvider;

public class SolverConfig {

    private Class<? extends ConstraintProvider> constraintProviderClass;

    public Class<? extends ConstraintProvider> getConstraintProviderClass() {
        return constraintProviderClass;
    }

    public SolverConfig withConstraintProviderClass(Class<? extends ConstraintProvider> constraintProviderClass) {
        this.constraintProviderClass = constraintProviderClass;
        return this;
    }
}
