package ai.timefold.solver.enterprise.service.insights.common.internal.event;

/**
 * The model a run belongs to, as configured for the service.
 */
public record Model(String id, String version, String resource) {
}
