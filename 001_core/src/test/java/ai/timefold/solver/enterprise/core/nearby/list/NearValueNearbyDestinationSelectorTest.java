/*
 * Tests a selector that lists list-variable destinations by their distance from an origin value,
 * which a mimic selector replays. The Routes setup puts A at 0 holding v10 and v30, and B at 50
 * holding v60; v20 stays unassigned. In sorted mode every assigned destination comes out nearest
 * first. In random mode draws are limited to the nearest few. Selectors built with the same meter
 * reuse one distance matrix, and a different meter gets its own.
 */
package ai.timefold.solver.enterprise.core.nearby.list;

import static org.assertj.core.api.Assertions.assertThat;

import ai.timefold.solver.core.impl.heuristic.selector.common.nearby.NearbyDistanceMeter;
import ai.timefold.solver.core.impl.heuristic.selector.list.ElementDestinationSelector;
import ai.timefold.solver.core.impl.heuristic.selector.value.mimic.MimicReplayingValueSelector;
import ai.timefold.solver.core.preview.api.domain.metamodel.ElementPosition;
import ai.timefold.solver.enterprise.core.nearby.common.UniformNearbyRandom;
import ai.timefold.solver.enterprise.core.testdomain.Routes;
import ai.timefold.solver.enterprise.core.testdomain.Routes.Plan;
import ai.timefold.solver.enterprise.core.testdomain.Routes.Vehicle;
import ai.timefold.solver.enterprise.core.testdomain.Routes.Visit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class NearValueNearbyDestinationSelectorTest {

    /**
     * A vehicle is as far as its depot.
     */
    private static final NearbyDistanceMeter<Visit, Object> METER = (origin, destination) -> Math.abs(origin.x
            - (destination instanceof Vehicle vehicle ? vehicle.x : ((Visit) destination).x));

    // Distances from v10: v10 0, A 10, v20 (unassigned) 10, v30 20, B 40, v60 50.
    private final Routes routes = new Routes().vehicle("A", 0, 10, 30).vehicle("B", 50, 60).visits(20);
    /**
     * The child offers every vehicle as an entity and every visit as a value.
     */
    private final ElementDestinationSelector<Plan> child = routes.destinationSelector();
    /**
     * The replaying selector returns whatever recordedNext set, so each test fixes the origin
     * before it iterates.
     */
    private final MimicReplayingValueSelector<Plan> origin = new MimicReplayingValueSelector<>(routes.valueSelector());

    private NearValueNearbyDestinationSelector<Plan> started(NearbyDistanceMeter<?, ?> meter, boolean randomSelection) {
        // With UniformNearbyRandom(4), random mode draws among the 4 nearest candidates.
        var selector = new NearValueNearbyDestinationSelector<>(child, origin, meter, new UniformNearbyRandom(4),
                randomSelection);
        // solvingStarted must run before iterating, because the matrix field is read only after
        // this call.
        selector.solvingStarted(routes.solverScope(0L));
        return selector;
    }

    @Test
    void destinationsInDistanceOrder() {
        var selector = started(METER, false);
        origin.recordedNext(routes.visit(10));
        var positions = new ArrayList<ElementPosition>();
        selector.iterator().forEachRemaining(positions::add);
        // A value stands for the place after it, an entity for the start of its list; unassigned
        // values are left out and equal distances keep entities first.
        var a = routes.vehicle("A");
        var b = routes.vehicle("B");
        // Trace from v10: v10 at 0 gives (A,1), A at 10 gives (A,0), v20 at 10 is skipped, v30 at
        // 20 gives (A,2), B at 40 gives (B,0), and v60 at 50 gives (B,1).
        assertThat(positions).containsExactly(ElementPosition.of(a, 1), ElementPosition.of(a, 0),
                ElementPosition.of(a, 2), ElementPosition.of(b, 0), ElementPosition.of(b, 1));
        // The size counts all 6 candidates (2 vehicles and 4 visits), including unassigned v20,
        // even though iteration yields only 5 positions.
        assertThat(selector.getSize()).isEqualTo(6L);
    }

    @Test
    void randomDrawsOnlyAmongTheNearest() {
        var selector = started(METER, true);
        origin.recordedNext(routes.visit(10));
        // The 4 nearest are v10, A, v20 and v30; v20 is unassigned.
        var drawn = new HashSet<ElementPosition>();
        // 300 draws are enough to hit each allowed position. v20 never turns into a position, so
        // only A's three positions can appear.
        Stream.generate(selector.iterator()::next).limit(300).forEach(drawn::add);
        var a = routes.vehicle("A");
        assertThat(drawn).containsExactlyInAnyOrder(ElementPosition.of(a, 1), ElementPosition.of(a, 0),
                ElementPosition.of(a, 2));
    }

    @Test
    void equalSelectorsShareOneMatrix() {
        var selector = started(METER, true);
        // Same meter instance, same matrix object. The constant-zero meter is a different lambda
        // and gets a separate matrix.
        assertThat(started(METER, true).nearbyDistanceMatrix).isSameAs(selector.nearbyDistanceMatrix);
        assertThat(started((visit, destination) -> 0.0, true).nearbyDistanceMatrix)
                .isNotSameAs(selector.nearbyDistanceMatrix);
    }
}
