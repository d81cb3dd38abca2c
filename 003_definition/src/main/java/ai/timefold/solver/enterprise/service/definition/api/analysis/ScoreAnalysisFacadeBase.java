/*
 * Sealed marker type that only ScoreAnalysisFacade may extend.
 */
package ai.timefold.solver.enterprise.service.definition.api.analysis;

public sealed interface ScoreAnalysisFacadeBase permits ScoreAnalysisFacade {
}
