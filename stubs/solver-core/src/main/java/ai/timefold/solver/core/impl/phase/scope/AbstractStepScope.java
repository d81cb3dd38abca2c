// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.phase.scope;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.impl.score.director.InnerScore;
import ai.timefold.solver.core.impl.score.director.InnerScoreDirector;

/**
 * One step of a phase; the steps of a phase are numbered from 0.
 */
public abstract class AbstractStepScope<Solution_> {

    private final int stepIndex;
    private InnerScore<?> score;

    protected AbstractStepScope(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public abstract AbstractPhaseScope<Solution_> getPhaseScope();

    public int getStepIndex() {
        return stepIndex;
    }

    @SuppressWarnings("unchecked")
    public <Score_ extends Score<Score_>> InnerScore<Score_> getScore() {
        return (InnerScore<Score_>) score;
    }

    public void setScore(InnerScore<?> score) {
        this.score = score;
    }

    public <Score_ extends Score<Score_>> InnerScoreDirector<Solution_, Score_> getScoreDirector() {
        return getPhaseScope().getScoreDirector();
    }
}
