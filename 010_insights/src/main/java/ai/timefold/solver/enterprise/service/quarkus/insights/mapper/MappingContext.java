package ai.timefold.solver.enterprise.service.quarkus.insights.mapper;

import ai.timefold.solver.enterprise.service.insights.common.internal.event.RunMetadata;

import java.util.UUID;

/**
 * What the service knows of itself, the same for every event it maps.
 */
public record MappingContext(
        UUID tenantId,
        String model,
        String modelVersion,
        String modelResource,
        RunMetadata runMetadata) {
}
