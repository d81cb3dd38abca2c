// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.score.director;

import ai.timefold.solver.core.api.domain.common.Lookup;
import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.impl.domain.solution.descriptor.SolutionDescriptor;
import ai.timefold.solver.core.impl.domain.variable.ListVariableStateSupply;
import ai.timefold.solver.core.impl.domain.variable.descriptor.ListVariableDescriptor;
import ai.timefold.solver.core.impl.domain.variable.supply.SupplyManager;
import ai.timefold.solver.core.impl.move.MoveDirector;

/**
 * Owns one working solution: scores it, tracks its list variable through the supply manager and
 * changes it through its move director. Its lookup maps objects of other copies of the solution to
 * this one's.
 */
public interface InnerScoreDirector<Solution_, Score_ extends Score<Score_>> extends Lookup {

    Solution_ getWorkingSolution();

    SolutionDescriptor<Solution_> getSolutionDescriptor();

    /**
     * Scores the working solution as it is now and counts the calculation.
     */
    InnerScore<Score_> calculateScore();

    /**
     * True when the score director keeps state that only calculateScore brings up to date.
     */
    boolean requiresFlushing();

    void incrementCalculationCount();

    long getCalculationCount();

    SupplyManager getSupplyManager();

    @SuppressWarnings("unchecked")
    default <Entity_, Value_> ListVariableStateSupply<Solution_, Entity_, Value_>
            getListVariableStateSupply(ListVariableDescriptor<Solution_> listVariableDescriptor) {
        return (ListVariableStateSupply<Solution_, Entity_, Value_>) (ListVariableStateSupply<?, ?, ?>) getSupplyManager()
                .demand(listVariableDescriptor.getStateDemand());
    }

    MoveDirector<Solution_, Score_> getMoveDirector();

    /**
     * A score director of its own over a copy of the working solution, for a move thread.
     */
    InnerScoreDirector<Solution_, Score_> createChildThreadScoreDirector();

    /**
     * Fails when the working score differs from a calculation from scratch.
     */
    default void assertWorkingScoreFromScratch(InnerScore<Score_> workingScore, Object completedAction) {
        var scoreFromScratch = calculateScore();
        if (!scoreFromScratch.equals(workingScore)) {
            throw new IllegalStateException("Score corruption: the workingScore (%s) is not the scoreFromScratch (%s) after completedAction (%s)."
                    .formatted(workingScore.raw(), scoreFromScratch.raw(), completedAction));
        }
    }

    /**
     * Fails when a shadow variable is not up to date. This stand-in engine has no shadow variables,
     * so none can be stale.
     */
    default void assertShadowVariablesAreNotStale(InnerScore<Score_> workingScore, Object completedAction) {
    }

    void close();
}
