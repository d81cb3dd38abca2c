// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.enterprise;

import ai.timefold.solver.core.api.score.stream.ConstraintProvider;
import ai.timefold.solver.core.impl.bavet.common.InnerConstraintProfiler;
import ai.timefold.solver.core.impl.domain.variable.declarative.TopologicalOrderGraph;

import java.lang.reflect.InvocationTargetException;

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

    interface ConstraintProviderNodeSharer {

        <T extends ConstraintProvider> Class<T> buildNodeSharedConstraintProvider(Class<T> constraintProviderClass);
    }
}
