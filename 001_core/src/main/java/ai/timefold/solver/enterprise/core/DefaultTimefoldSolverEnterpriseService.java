/*
 * Supplies the solver core with enterprise implementations of its extension points: constraint
 * node sharing, a topological order graph for declarative shadow variables, constraint profiling,
 * a multithreaded construction heuristic decider, list multistage move selectors and nearby
 * destination selection. The licence check runs during construction, so a missing licence fails
 * before any factory method can be reached. The service has no fields, and each factory method
 * builds a new object from its arguments alone, so the methods may be called in any order and no
 * result is shared between two calls.
 */
package ai.timefold.solver.enterprise.core;

import ai.timefold.solver.core.config.heuristic.selector.move.generic.list.ListMultistageMoveSelectorConfig;
import ai.timefold.solver.core.enterprise.TimefoldSolverEnterpriseService;
import ai.timefold.solver.core.impl.bavet.common.InnerConstraintProfiler;
import ai.timefold.solver.core.impl.constructionheuristic.decider.ConstructionHeuristicDecider;
import ai.timefold.solver.core.impl.constructionheuristic.decider.forager.ConstructionHeuristicForager;
import ai.timefold.solver.core.impl.domain.variable.declarative.TopologicalOrderGraph;
import ai.timefold.solver.core.impl.heuristic.selector.common.nearby.NearbyDistanceMeter;
import ai.timefold.solver.core.impl.heuristic.selector.list.DestinationSelector;
import ai.timefold.solver.core.impl.heuristic.selector.list.ElementDestinationSelector;
import ai.timefold.solver.core.impl.heuristic.selector.move.AbstractMoveSelectorFactory;
import ai.timefold.solver.core.impl.heuristic.selector.value.IterableValueSelector;
import ai.timefold.solver.core.impl.solver.termination.PhaseTermination;
import ai.timefold.solver.enterprise.core.asm.LambdaSharedConstraintProviderGenerator;
import ai.timefold.solver.enterprise.core.domain.variable.declarative.MNRDirectedGraph;
import ai.timefold.solver.enterprise.core.move.multistage.ListVariableMultistageMoveSelectorFactory;
import ai.timefold.solver.enterprise.core.multithreaded.MultiThreadedConstructionHeuristicDecider;
import ai.timefold.solver.enterprise.core.nearby.common.UniformNearbyRandom;
import ai.timefold.solver.enterprise.core.nearby.list.NearValueNearbyDestinationSelector;
import ai.timefold.solver.enterprise.core.profiler.DefaultConstraintProfiler;

import java.util.concurrent.ThreadFactory;

/**
 * The plug-in's start: the solver instantiates it by name, so nothing enterprise is reachable
 * without passing the licence check in its constructor.
 */
public final class DefaultTimefoldSolverEnterpriseService implements TimefoldSolverEnterpriseService {

    /**
     * @throws SecurityException If there is no valid license.
     */
    public DefaultTimefoldSolverEnterpriseService() {
        // The checker is not kept; only the check's outcome matters, so a valid licence is checked
        // once per service instance.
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
        // The size is passed unchanged, and every call builds a separate graph.
        return new MNRDirectedGraph(size);
    }

    @Override
    public InnerConstraintProfiler createConstraintProfiler() {
        // Every call returns a separate profiler, so the measurements of two callers never end up
        // in the same object.
        return new DefaultConstraintProfiler();
    }

    @Override
    public <Solution_> ConstructionHeuristicDecider<Solution_> createMultiThreadedConstructionHeuristicDecider(
            String logIndentation, PhaseTermination<Solution_> termination, ConstructionHeuristicForager<Solution_> forager,
            ThreadFactory threadFactory, int moveThreadCount, int selectedMoveBufferSize) {
        // All six arguments are passed unchanged and in the same order; the thread count and move
        // buffer size are not checked here.
        return new MultiThreadedConstructionHeuristicDecider<>(logIndentation, termination, forager, threadFactory,
                moveThreadCount, selectedMoveBufferSize);
    }

    @Override
    public <Solution_> AbstractMoveSelectorFactory<Solution_, ListMultistageMoveSelectorConfig>
            createListMultistageMoveSelectorFactory(ListMultistageMoveSelectorConfig moveSelectorConfig) {
        // The config goes to the factory as it is, and the factory builds the selectors from it
        // later.
        return new ListVariableMultistageMoveSelectorFactory<>(moveSelectorConfig);
    }

    @Override
    public <Solution_> DestinationSelector<Solution_> createNearbyDestinationSelector(
            ElementDestinationSelector<Solution_> childDestinationSelector,
            IterableValueSelector<Solution_> originValueSelector, NearbyDistanceMeter<?, ?> nearbyDistanceMeter,
            int nearbySizeMaximum, boolean randomSelection) {
        // Of the parameters, only nearbySizeMaximum is not passed straight through: it is wrapped
        // in a UniformNearbyRandom. That fixes a uniform choice among at most that many nearest
        // destinations, whatever the caller asked for.
        return new NearValueNearbyDestinationSelector<>(childDestinationSelector, originValueSelector, nearbyDistanceMeter,
                new UniformNearbyRandom(nearbySizeMaximum), randomSelection);
    }
}
