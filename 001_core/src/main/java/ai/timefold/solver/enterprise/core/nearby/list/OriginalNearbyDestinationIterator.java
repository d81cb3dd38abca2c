/*
 * Iterates over the assigned destinations nearest to one origin value, in the order the nearby
 * distance matrix returns them, and turns each into a PositionInList through the supplied position
 * function. The origin is drawn once from the replaying iterator. Its destination list is then
 * fetched from the matrix together with the list variable state supply and consumed by index. The
 * iterator ends when that list is exhausted and never moves on to a second origin.
 */
package ai.timefold.solver.enterprise.core.nearby.list;

import ai.timefold.solver.core.impl.domain.variable.ListVariableStateSupply;
import ai.timefold.solver.core.impl.heuristic.selector.common.iterator.SelectionIterator;
import ai.timefold.solver.core.preview.api.domain.metamodel.ElementPosition;
import ai.timefold.solver.core.preview.api.domain.metamodel.PositionInList;
import ai.timefold.solver.enterprise.core.nearby.common.AbstractNearbyDistanceMatrix;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

final class OriginalNearbyDestinationIterator extends SelectionIterator<ElementPosition> {

    private final ListVariableStateSupply<?, Object, Object> listVariableStateSupply;
    private final AbstractNearbyDistanceMatrix<Object, Object> nearbyDistanceMatrix;
    private final Iterator<?> replayingOriginValueIterator;
    private final Function<Iterator<?>, Object> originFunction;
    private final Function<Object, PositionInList> positionFunction;

    private boolean originSelected = false;
    /**
     * Records whether the replaying iterator offered an origin at all; when false, hasNext reports
     * false whatever the destination list holds.
     */
    private boolean originIsNotEmpty;
    private List<Object> destinations;
    private int nextNearbyIndex;

    public OriginalNearbyDestinationIterator(ListVariableStateSupply<?, Object, Object> listVariableStateSupply,
            AbstractNearbyDistanceMatrix<Object, Object> nearbyDistanceMatrix,
            Iterator<?> replayingOriginValueIterator, Function<Object, PositionInList> positionFunction) {
        // The default origin extraction simply calls next on the replaying iterator; the other
        // constructor lets a caller supply its own extraction.
        this(listVariableStateSupply, nearbyDistanceMatrix, replayingOriginValueIterator, Iterator::next, positionFunction);
    }

    public OriginalNearbyDestinationIterator(ListVariableStateSupply<?, Object, Object> listVariableStateSupply,
            AbstractNearbyDistanceMatrix<Object, Object> nearbyDistanceMatrix, Iterator<?> replayingOriginValueIterator,
            Function<Iterator<?>, Object> originFunction, Function<Object, PositionInList> positionFunction) {
        this.listVariableStateSupply = listVariableStateSupply;
        this.nearbyDistanceMatrix = nearbyDistanceMatrix;
        this.replayingOriginValueIterator = replayingOriginValueIterator;
        this.originFunction = originFunction;
        this.positionFunction = positionFunction;
        this.nextNearbyIndex = 0;
    }

    // The origin is picked lazily, once, on the first call to hasNext() or next().
    private void selectOrigin() {
        if (originSelected) {
            return;
        }
        // Checked before originFunction consumes the origin, because afterwards hasNext on the
        // replaying iterator would describe the following value instead.
        originIsNotEmpty = replayingOriginValueIterator.hasNext();
        var origin = originFunction.apply(replayingOriginValueIterator);
        destinations = nearbyDistanceMatrix.getAssignedDestinations(origin, listVariableStateSupply);
        originSelected = true;
    }

    @Override
    public boolean hasNext() {
        selectOrigin();
        // Example: with three destinations, hasNext is true while nextNearbyIndex is 0, 1 or 2,
        // and false once three next calls have raised it to 3.
        return originIsNotEmpty && nextNearbyIndex < destinations.size();
    }

    @Override
    public PositionInList next() {
        selectOrigin();
        // There is no bounds check here, so callers must consult hasNext first; past the end,
        // List.get throws IndexOutOfBoundsException.
        var next = destinations.get(nextNearbyIndex++);
        return positionFunction.apply(next);
    }

}
