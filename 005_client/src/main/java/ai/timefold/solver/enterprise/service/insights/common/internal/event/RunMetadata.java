package ai.timefold.solver.enterprise.service.insights.common.internal.event;

import java.time.OffsetDateTime;

/**
 * The build of the model that produced the run.
 */
public record RunMetadata(
        String modelVersion,
        String solverVersion,
        String enterpriseSolverVersion,
        OffsetDateTime buildTime,
        String branch,
        String commit) {
}
