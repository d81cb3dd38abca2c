// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.domain.variable;

import ai.timefold.solver.core.impl.domain.variable.descriptor.ListVariableDescriptor;
import ai.timefold.solver.core.impl.domain.variable.supply.Demand;
import ai.timefold.solver.core.impl.domain.variable.supply.SupplyManager;

/**
 * Demands of the same variable are equal. The score director tracks the list variable itself, so
 * its supply manager answers this demand without asking it to make a supply.
 */
public record ListVariableStateDemand<Solution_>(ListVariableDescriptor<Solution_> variableDescriptor)
        implements Demand<ListVariableStateSupply<Solution_, Object, Object>> {

    @Override
    public ListVariableStateSupply<Solution_, Object, Object> createExternalizedSupply(SupplyManager supplyManager) {
        // Timefold builds a supply here; this stub throws.
        throw new UnsupportedOperationException("The score director supplies the state of the list variable.");
    }
}
