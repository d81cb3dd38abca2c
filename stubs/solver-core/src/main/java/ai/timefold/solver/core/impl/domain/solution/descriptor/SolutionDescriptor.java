// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.domain.solution.descriptor;

import ai.timefold.solver.core.impl.domain.variable.descriptor.ListVariableDescriptor;

import java.util.Collection;
import java.util.function.Function;

/**
 * A solution class with one list variable on its genuine entities.
 */
public final class SolutionDescriptor<Solution_> {

    private final ListVariableDescriptor<Solution_> listVariableDescriptor;
    private final Function<Solution_, ? extends Collection<?>> genuineEntitiesFunction;

    public SolutionDescriptor(ListVariableDescriptor<Solution_> listVariableDescriptor,
            Function<Solution_, ? extends Collection<?>> genuineEntitiesFunction) {
        this.listVariableDescriptor = listVariableDescriptor;
        this.genuineEntitiesFunction = genuineEntitiesFunction;
    }

    public ListVariableDescriptor<Solution_> getListVariableDescriptor() {
        return listVariableDescriptor;
    }

    public long getGenuineEntityCount(Solution_ solution) {
        return genuineEntitiesFunction.apply(solution).size();
    }
}
