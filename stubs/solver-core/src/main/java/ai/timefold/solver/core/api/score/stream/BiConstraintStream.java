// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.score.stream;

import ai.timefold.solver.core.api.score.Score;

import java.util.function.BiPredicate;

public interface BiConstraintStream<A, B> {

    BiConstraintStream<A, B> filter(BiPredicate<A, B> predicate);

    <Score_ extends Score<Score_>> BiConstraintBuilder<A, B, Score_> penalize(Score_ constraintWeight);
}
