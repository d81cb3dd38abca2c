/*
 * Holds one score analysis detail, typed with string scores and model constraint justifications,
 * and is read and written under the subtype name score-analysis.
 */
package ai.timefold.solver.enterprise.service.insights.common.internal.event;

import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisDetail;
import ai.timefold.solver.service.definition.api.ModelConstraintJustification;

/**
 * The score analysis of a run, with every score written as a string.
 */
public class ScoreAnalysisEvent extends AbstractEvent {

    /**
     * The same constant is the JSON subtype name in AbstractEvent and the routing key.
     */
    static final String ROUTING_KEY = "score-analysis";

    private ScoreAnalysisDetail<String, ModelConstraintJustification> scoreAnalysis;

    public ScoreAnalysisDetail<String, ModelConstraintJustification> getScoreAnalysis() {
        return scoreAnalysis;
    }

    public void setScoreAnalysis(ScoreAnalysisDetail<String, ModelConstraintJustification> scoreAnalysis) {
        this.scoreAnalysis = scoreAnalysis;
    }

    @Override
    public String getRoutingKey() {
        // The key comes from the event type, not from any field.
        return ROUTING_KEY;
    }
}
