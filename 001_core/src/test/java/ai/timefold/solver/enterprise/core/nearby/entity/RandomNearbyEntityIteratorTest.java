package ai.timefold.solver.enterprise.core.nearby.entity;

import static org.assertj.core.api.Assertions.assertThat;

import ai.timefold.solver.enterprise.core.nearby.common.BasicVariableNearbyDistanceMatrix;
import ai.timefold.solver.enterprise.core.nearby.common.OriginalNearbyIterator;
import ai.timefold.solver.enterprise.core.nearby.common.UniformNearbyRandom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The basic variable matrix and the iterators over it have no caller in the plug-in yet.
 */
class RandomNearbyEntityIteratorTest {

    // From 5: 5 at 0, 6 at 1, 7 at 2, 9 at 4, 0 at 5; the null is skipped and only the 3 nearest kept.
    private final BasicVariableNearbyDistanceMatrix<Object, Object, Object> matrix = new BasicVariableNearbyDistanceMatrix<>(
            (origin, destination) -> Math.abs((Integer) origin - (Integer) destination), 1,
            Arrays.<Object> asList(9, 6, null, 0, 5, 7), origin -> 3);

    @Test
    void originalGivesTheNearestInOrderButTheOrigin() {
        assertThat(matrix.getDestinations(5)).containsExactly(5, 6, 7).isSameAs(matrix.getDestinations(5));
        var iterator = new OriginalNearbyIterator(matrix, List.<Object> of(5).iterator(), false);
        var destinations = new ArrayList<>();
        while (iterator.hasNext()) {
            destinations.add(iterator.next());
        }
        assertThat(destinations).containsExactly(6, 7);
    }

    @Test
    void randomDrawsAmongTheNearestButTheOriginForever() {
        var iterator = new RandomNearbyEntityIterator(matrix, new UniformNearbyRandom(3), new Random(0),
                List.<Object> of(5).iterator(), 3);
        var drawn = new HashSet<>();
        // The replay gives one origin; it is kept for every later draw.
        Stream.generate(iterator::next).limit(100).forEach(drawn::add);
        assertThat(drawn).containsExactlyInAnyOrder(6, 7);
        assertThat(new RandomNearbyEntityIterator(matrix, new UniformNearbyRandom(3), new Random(0),
                List.<Object> of(5).iterator(), 0).hasNext()).isFalse();
    }
}
