package ai.timefold.solver.enterprise.service.insights.common.internal.event;

import ai.timefold.solver.service.definition.api.SolvingStatus;

import java.util.UUID;

/**
 * The run an event is about; the status is null when the event does not change it.
 */
public record Run(UUID id, SolvingStatus status) {
}
