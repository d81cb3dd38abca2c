package ai.timefold.solver.enterprise.core.nearby.common;

import ai.timefold.solver.core.impl.domain.variable.supply.Demand;
import ai.timefold.solver.core.impl.domain.variable.supply.SupplyManager;
import ai.timefold.solver.core.impl.heuristic.selector.common.nearby.NearbyDistanceMeter;

import java.util.Objects;
import java.util.function.ToIntFunction;

/**
 * Demands the distance matrix of a nearby selector. Demands of the same kind with equal meter,
 * nearby random, child selector and replaying selector are equal, so such selectors share one
 * matrix; the destination size function is left out of the comparison.
 */
public abstract class AbstractNearbyDistanceMatrixDemand<Origin_, Destination_, ChildSelector_, ReplayingSelector_>
        implements Demand<AbstractNearbyDistanceMatrix<Origin_, Destination_>> {

    protected final NearbyDistanceMeter<Origin_, Destination_> meter;
    protected final NearbyRandom random;
    protected final ChildSelector_ childSelector;
    protected final ReplayingSelector_ replayingSelector;
    /**
     * Left out of equals and hashCode, so two demands that differ only in this function count as
     * the same demand.
     */
    protected final ToIntFunction<Origin_> destinationSizeFunction;

    protected AbstractNearbyDistanceMatrixDemand(NearbyDistanceMeter<Origin_, Destination_> meter, NearbyRandom random,
            ChildSelector_ childSelector, ReplayingSelector_ replayingSelector,
            ToIntFunction<Origin_> destinationSizeFunction) {
        this.meter = meter;
        this.random = random;
        this.childSelector = childSelector;
        this.replayingSelector = replayingSelector;
        this.destinationSizeFunction = destinationSizeFunction;
    }

    @Override
    public final AbstractNearbyDistanceMatrix<Origin_, Destination_> createExternalizedSupply(SupplyManager supplyManager) {
        return supplyNearbyDistanceMatrix(supplyManager);
    }

    /**
     * Builds an empty matrix; it computes the destinations of each origin when first asked.
     */
    protected abstract AbstractNearbyDistanceMatrix<Origin_, Destination_> supplyNearbyDistanceMatrix(
            SupplyManager supplyManager);

    @Override
    public final boolean equals(Object other) {
        // The class check keeps demands of different subclasses with equal fields from matching
        // each other.
        return other instanceof AbstractNearbyDistanceMatrixDemand<?, ?, ?, ?> that
                && getClass() == that.getClass()
                && Objects.equals(meter, that.meter)
                && Objects.equals(random, that.random)
                && Objects.equals(childSelector, that.childSelector)
                && Objects.equals(replayingSelector, that.replayingSelector);
    }

    @Override
    public final int hashCode() {
        // Uses the same fields as equals, so equal demands always hash alike.
        return Objects.hash(meter, random, childSelector, replayingSelector);
    }
}
