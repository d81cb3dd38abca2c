// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.domain.variable.descriptor;

import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningVariableMetaModel;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * A basic variable: how to read and write it on an entity.
 */
public final class BasicVariableDescriptor<Solution_> {

    private final Function<Object, Object> getter;
    private final BiConsumer<Object, Object> setter;

    public BasicVariableDescriptor(Function<Object, Object> getter, BiConsumer<Object, Object> setter) {
        this.getter = getter;
        this.setter = setter;
    }

    public Object getValue(Object entity) {
        return getter.apply(entity);
    }

    public void setValue(Object entity, Object value) {
        setter.accept(entity, value);
    }

    public <Entity_, Value_> PlanningVariableMetaModel<Solution_, Entity_, Value_> getVariableMetaModel() {
        return new MetaModel<>(this);
    }

    /**
     * Meta models of the same variable are equal.
     */
    public record MetaModel<Solution_, Entity_, Value_>(BasicVariableDescriptor<Solution_> variableDescriptor)
            implements PlanningVariableMetaModel<Solution_, Entity_, Value_> {
    }
}
