/*
 * Sealed marker type that only ScoreAnalysisService may extend.
 */
package ai.timefold.solver.enterprise.service.definition.api.analysis;

public sealed interface ScoreAnalysisServiceBase permits ScoreAnalysisService {
}
