package ai.timefold.solver.enterprise.core;

import ai.timefold.solver.core.enterprise.TimefoldSolverEnterpriseService;
import ai.timefold.solver.core.impl.bavet.common.InnerConstraintProfiler;
import ai.timefold.solver.core.impl.domain.variable.declarative.TopologicalOrderGraph;
import ai.timefold.solver.enterprise.core.asm.LambdaSharedConstraintProviderGenerator;
import ai.timefold.solver.enterprise.core.domain.variable.declarative.MNRDirectedGraph;
import ai.timefold.solver.enterprise.core.profiler.DefaultConstraintProfiler;

/**
 * The plug-in's start: the solver instantiates it by name, so nothing enterprise is reachable
 * without passing the licence check in its constructor.
 */
public final class DefaultTimefoldSolverEnterpriseService implements TimefoldSolverEnterpriseService {

    /**
     * @throws SecurityException If there is no valid license.
     */
    public DefaultTimefoldSolverEnterpriseService() {
        new LicenseChecker().assertValidUserLicense();
    }

    /**
     * The generator is not synchronized, so each caller gets its own.
     */
    @Override
    public ConstraintProviderNodeSharer createConstraintProviderNodeSharer() {
        return new LambdaSharedConstraintProviderGenerator();
    }

    @Override
    public TopologicalOrderGraph createTopologicalOrderGraph(int size) {
        return new MNRDirectedGraph(size);
    }

    @Override
    public InnerConstraintProfiler createConstraintProfiler() {
        return new DefaultConstraintProfiler();
    }
}
