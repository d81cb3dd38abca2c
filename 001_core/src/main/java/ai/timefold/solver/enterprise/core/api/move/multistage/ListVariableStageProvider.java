/*
 * Defines how list variable stages are supplied: the provider receives the working solution
 * through initialize, then builds the custom stages on request from createStages.
 */
package ai.timefold.solver.enterprise.core.api.move.multistage;

import ai.timefold.solver.core.api.score.Score;

import java.util.List;
import java.util.random.RandomGenerator;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

@NullMarked
public interface ListVariableStageProvider<Solution_, Entity_, Value_, Score_ extends Score<@NonNull Score_>> {

    /**
     * Initializes the provider with the working solution.
     *
     * @param solution Working solution.
     */
    void initialize(Solution_ solution);

    /**
     * The random generator is passed in so the stages built can vary between calls.
     */
    List<ListVariableCustomStage<Solution_, Entity_, Value_, Score_>> createStages(RandomGenerator random);
}
