/*
 * Record that pairs an identifier with a computed score analysis and names a fixed channel string.
 */
package ai.timefold.solver.enterprise.service.definition.internal;

import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisDetail;

/**
 * Wildcard type arguments let one event type carry analyses of any score or justification type.
 */
public record ScoreAnalysisComputedEvent(
        String id,
        ScoreAnalysisDetail<?, ?> scoreAnalysisDetail) {

    public static final String CHANNEL = "score-analysis-computed";
}
