// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.enterprise;

import ai.timefold.solver.core.api.score.stream.ConstraintProvider;
import ai.timefold.solver.core.config.heuristic.selector.move.generic.list.ListMultistageMoveSelectorConfig;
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

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ThreadFactory;

/**
 * What the engine gets from the enterprise plug-in, one factory method per feature.
 */
public interface TimefoldSolverEnterpriseService {

    /**
     * Instantiates the plug-in's start class by name; whatever its constructor throws (such as the
     * licence check's SecurityException) is rethrown as is.
     */
    static TimefoldSolverEnterpriseService load() {
        var serviceClassName = "ai.timefold.solver.enterprise.core.DefaultTimefoldSolverEnterpriseService";
        try {
            return (TimefoldSolverEnterpriseService) Class.forName(serviceClassName).getConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The enterprise plug-in (%s) is not on the classpath."
                    .formatted(serviceClassName), e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    ConstraintProviderNodeSharer createConstraintProviderNodeSharer();

    TopologicalOrderGraph createTopologicalOrderGraph(int size);

    InnerConstraintProfiler createConstraintProfiler();

    /**
     * A construction heuristic decider that evaluates moves on moveThreadCount threads made by the
     * thread factory, with up to selectedMoveBufferSize moves per thread in play.
     */
    <Solution_> ConstructionHeuristicDecider<Solution_> createMultiThreadedConstructionHeuristicDecider(
            String logIndentation, PhaseTermination<Solution_> termination, ConstructionHeuristicForager<Solution_> forager,
            ThreadFactory threadFactory, int moveThreadCount, int selectedMoveBufferSize);

    <Solution_> AbstractMoveSelectorFactory<Solution_, ListMultistageMoveSelectorConfig>
            createListMultistageMoveSelectorFactory(ListMultistageMoveSelectorConfig moveSelectorConfig);

    /**
     * Selects the destinations of the child selector nearest to the value the origin selector
     * selected. At random, it picks among the nearbySizeMaximum nearest.
     */
    <Solution_> DestinationSelector<Solution_> createNearbyDestinationSelector(
            ElementDestinationSelector<Solution_> childDestinationSelector,
            IterableValueSelector<Solution_> originValueSelector, NearbyDistanceMeter<?, ?> nearbyDistanceMeter,
            int nearbySizeMaximum, boolean randomSelection);

    interface ConstraintProviderNodeSharer {

        <T extends ConstraintProvider> Class<T> buildNodeSharedConstraintProvider(Class<T> constraintProviderClass);
    }
}
