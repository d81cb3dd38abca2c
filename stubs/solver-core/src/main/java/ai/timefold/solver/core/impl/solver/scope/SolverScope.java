// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.solver.scope;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.impl.score.director.InnerScoreDirector;

import java.util.Random;

/**
 * What one solve works with: the score director of the solver thread and the working random.
 */
public class SolverScope<Solution_> {

    private InnerScoreDirector<Solution_, ?> scoreDirector;
    private Random workingRandom;

    @SuppressWarnings("unchecked")
    public <Score_ extends Score<Score_>> InnerScoreDirector<Solution_, Score_> getScoreDirector() {
        return (InnerScoreDirector<Solution_, Score_>) scoreDirector;
    }

    public void setScoreDirector(InnerScoreDirector<Solution_, ?> scoreDirector) {
        this.scoreDirector = scoreDirector;
    }

    public Random getWorkingRandom() {
        return workingRandom;
    }

    public void setWorkingRandom(Random workingRandom) {
        this.workingRandom = workingRandom;
    }

    /**
     * Where the solver thread may give way to another solver; this stand-in runs one solver at a time.
     */
    public void checkYielding() {
    }
}
