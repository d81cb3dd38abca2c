// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.domain.variable.descriptor;

import ai.timefold.solver.core.impl.domain.entity.descriptor.EntityDescriptor;
import ai.timefold.solver.core.impl.domain.variable.ListVariableStateDemand;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningListVariableMetaModel;

import java.util.List;
import java.util.function.Function;

/**
 * A list variable: the entity class and how to reach an entity's (mutable) list.
 */
public final class ListVariableDescriptor<Solution_> {

    private final EntityDescriptor<Solution_> entityDescriptor;
    private final Function<Object, List<?>> listFunction;

    public ListVariableDescriptor(Class<?> entityClass, Function<Object, List<?>> listFunction) {
        this.entityDescriptor = new EntityDescriptor<>(entityClass);
        this.listFunction = listFunction;
    }

    public EntityDescriptor<Solution_> getEntityDescriptor() {
        return entityDescriptor;
    }

    @SuppressWarnings("unchecked")
    public <Value_> List<Value_> getValue(Object entity) {
        return (List<Value_>) listFunction.apply(entity);
    }

    public ListVariableStateDemand<Solution_> getStateDemand() {
        return new ListVariableStateDemand<>(this);
    }

    public <Entity_, Value_> PlanningListVariableMetaModel<Solution_, Entity_, Value_> getVariableMetaModel() {
        return new MetaModel<>(this);
    }

    /**
     * Meta models of the same variable are equal.
     */
    public record MetaModel<Solution_, Entity_, Value_>(ListVariableDescriptor<Solution_> variableDescriptor)
            implements PlanningListVariableMetaModel<Solution_, Entity_, Value_> {
    }
}
