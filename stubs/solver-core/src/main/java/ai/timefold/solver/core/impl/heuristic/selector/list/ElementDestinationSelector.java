// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.heuristic.selector.list;

import ai.timefold.solver.core.impl.domain.variable.descriptor.ListVariableDescriptor;
import ai.timefold.solver.core.impl.heuristic.selector.entity.EntitySelector;
import ai.timefold.solver.core.impl.heuristic.selector.value.IterableValueSelector;
import ai.timefold.solver.core.preview.api.domain.metamodel.ElementPosition;

import java.util.Iterator;
import java.util.Spliterators;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

/**
 * Selects every position of every entity's list: the start of each list and the place after each
 * assigned value.
 */
public class ElementDestinationSelector<Solution_> implements DestinationSelector<Solution_> {

    private final ListVariableDescriptor<Solution_> variableDescriptor;
    private final EntitySelector<Solution_> entitySelector;
    private final IterableValueSelector<Solution_> valueSelector;

    public ElementDestinationSelector(ListVariableDescriptor<Solution_> variableDescriptor,
            EntitySelector<Solution_> entitySelector, IterableValueSelector<Solution_> valueSelector) {
        this.variableDescriptor = variableDescriptor;
        this.entitySelector = entitySelector;
        this.valueSelector = valueSelector;
    }

    public ListVariableDescriptor<Solution_> getVariableDescriptor() {
        return variableDescriptor;
    }

    public EntitySelector<Solution_> getEntitySelector() {
        return entitySelector;
    }

    public IterableValueSelector<Solution_> getValueSelector() {
        return valueSelector;
    }

    /**
     * The entities and the values, so every destination an element can get.
     */
    @Override
    public long getSize() {
        return entitySelector.getSize() + valueSelector.getSize();
    }

    @Override
    public Iterator<ElementPosition> iterator() {
        // This stub builds positions only from each entity's own list, in entity order and then
        // index order from 0 to the list size, and never reads the value selector or selects at
        // random; the engine's selector also walks the value selector for the place after each
        // value.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(entitySelector.endingIterator(), 0), false)
                .flatMap(entity -> IntStream.rangeClosed(0, variableDescriptor.getValue(entity).size())
                        .mapToObj(index -> (ElementPosition) ElementPosition.of(entity, index)))
                .iterator();
    }
}
