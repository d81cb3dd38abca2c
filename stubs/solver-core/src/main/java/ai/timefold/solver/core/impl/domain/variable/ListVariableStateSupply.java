// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.domain.variable;

import ai.timefold.solver.core.impl.domain.variable.descriptor.ListVariableDescriptor;
import ai.timefold.solver.core.impl.domain.variable.supply.Supply;
import ai.timefold.solver.core.preview.api.domain.metamodel.ElementPosition;

/**
 * Where each value of a list variable is in the working solution.
 */
public interface ListVariableStateSupply<Solution_, Entity_, Value_> extends Supply {

    ListVariableDescriptor<Solution_> getSourceVariableDescriptor();

    int getUnassignedCount();

    boolean isAssigned(Value_ value);

    ElementPosition getElementPosition(Value_ value);
}
