/*
 * Groups location points with their provider, region, status and transport-type strings.
 */
package ai.timefold.solver.enterprise.service.storage.core.internal.model;

import java.util.List;

public record LocationSetEntity(List<LocationEntity> locations, String provider, String region, String status,
        String transportType) {
}
