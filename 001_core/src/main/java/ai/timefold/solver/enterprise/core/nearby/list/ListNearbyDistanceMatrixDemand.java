/*
 * Builds the distance matrix for a list nearby destination selector when the supply manager asks
 * for it. The constructor passes the meter, nearby random, child selector, replaying selector and
 * size function to the base class, and the base class's equality decides which selectors share one
 * matrix. supplyNearbyDistanceMatrix demands the list variable's state supply and checks that the
 * origin count fits an int. It then gives the matrix a function that, for any origin, returns a
 * new iterator over every entity of the child selector followed by every value.
 */
package ai.timefold.solver.enterprise.core.nearby.list;

import ai.timefold.solver.core.impl.domain.variable.supply.SupplyManager;
import ai.timefold.solver.core.impl.heuristic.selector.common.nearby.NearbyDistanceMeter;
import ai.timefold.solver.core.impl.heuristic.selector.list.ElementDestinationSelector;
import ai.timefold.solver.core.impl.heuristic.selector.value.mimic.MimicReplayingValueSelector;
import ai.timefold.solver.enterprise.core.nearby.common.AbstractNearbyDistanceMatrix;
import ai.timefold.solver.enterprise.core.nearby.common.AbstractNearbyDistanceMatrixDemand;
import ai.timefold.solver.enterprise.core.nearby.common.ListVariableNearbyDistanceMatrix;
import ai.timefold.solver.enterprise.core.nearby.common.NearbyRandom;

import java.util.Iterator;
import java.util.Spliterators;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Demands the matrix of a list nearby destination selector: the destinations of an origin value
 * are the planning entities (the start of their list) and the values (the place after them).
 */
final class ListNearbyDistanceMatrixDemand<Solution_, Origin_, Destination_>
        extends AbstractNearbyDistanceMatrixDemand<Origin_, Destination_, ElementDestinationSelector<Solution_>,
                MimicReplayingValueSelector<Solution_>> {

    ListNearbyDistanceMatrixDemand(NearbyDistanceMeter<Origin_, Destination_> meter, NearbyRandom random,
            ElementDestinationSelector<Solution_> childSelector, MimicReplayingValueSelector<Solution_> replayingSelector,
            ToIntFunction<Origin_> destinationSizeFunction) {
        super(meter, random, childSelector, replayingSelector, destinationSizeFunction);
    }

    @Override
    protected AbstractNearbyDistanceMatrix<Origin_, Destination_> supplyNearbyDistanceMatrix(
            SupplyManager supplyManager) {
        // The state supply is demanded from the same supply manager that is creating this matrix,
        // and is handed to the matrix below.
        var listVariableStateSupply = supplyManager.demand(childSelector.getVariableDescriptor().getStateDemand());
        // The origin count only sizes the matrix's cache.
        var originSize = replayingSelector.getSize();
        // getSize returns a long, and a value above Integer.MAX_VALUE would wrap when cast to int,
        // so it fails here instead.
        if (originSize > Integer.MAX_VALUE) {
            throw new IllegalStateException("The originValueSelector (%s) has a size (%d) which is higher than Integer.MAX_VALUE."
                    .formatted(replayingSelector, originSize));
        }
        // Entities first, so a value at the same distance as an entity comes after it.
        return new ListVariableNearbyDistanceMatrix<>(listVariableStateSupply, meter, (int) originSize,
                origin -> destinationIterator(), destinationSizeFunction, null);
    }

    /**
     * The unchecked cast relabels the joined Object stream as Destination_. No element is checked
     * at this point, so an element of another type would only show up where the matrix uses it.
     */
    @SuppressWarnings("unchecked")
    private Iterator<Destination_> destinationIterator() {
        // Stream.concat yields every entity before the first value, which gives the order the
        // comment above relies on. Each call creates new iterators, so every origin walks the
        // destinations from the start.
        return (Iterator<Destination_>) Stream.concat(stream(childSelector.getEntitySelector().endingIterator()),
                stream(childSelector.getValueSelector().endingIterator(null))).iterator();
    }

    /**
     * Wraps the iterator as a sequential stream of unknown size with no characteristics, read
     * lazily as the matrix pulls from it.
     */
    private static Stream<Object> stream(Iterator<Object> iterator) {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 0), false);
    }
}
