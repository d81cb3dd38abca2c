// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.score.stream;

import ai.timefold.solver.core.api.score.Score;

public interface BiConstraintBuilder<A, B, Score_ extends Score<Score_>> {

    Constraint asConstraint(String constraintName);
}
