// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.score.stream;

import java.util.function.Function;

public final class Joiners {

    /**
     * Joins A to every other A whose mapped property is greater. Joiners with the same mapping
     * instance are equal, so equal building blocks compare equal.
     */
    public static <A, Property_ extends Comparable<Property_>> BiJoiner<A, A> lessThan(Function<A, Property_> mapping) {
        return new LessThanJoiner<>(mapping);
    }

    private record LessThanJoiner<A, Property_>(Function<A, Property_> mapping) implements BiJoiner<A, A> {
    }

    private Joiners() {
    }
}
