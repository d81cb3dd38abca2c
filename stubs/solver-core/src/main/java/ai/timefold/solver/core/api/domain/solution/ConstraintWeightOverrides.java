// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.domain.solution;

import ai.timefold.solver.core.api.score.Score;

import java.util.Map;

/**
 * Constraint weights that replace the ones the constraints were defined with, by constraint name.
 */
public final class ConstraintWeightOverrides<Score_ extends Score<Score_>> {

    private final Map<String, Score_> constraintWeights;

    private ConstraintWeightOverrides(Map<String, Score_> constraintWeights) {
        this.constraintWeights = Map.copyOf(constraintWeights);
    }

    public static <Score_ extends Score<Score_>> ConstraintWeightOverrides<Score_> of(
            Map<String, Score_> constraintWeights) {
        return new ConstraintWeightOverrides<>(constraintWeights);
    }

    public Map<String, Score_> getConstraintWeights() {
        return constraintWeights;
    }
}
