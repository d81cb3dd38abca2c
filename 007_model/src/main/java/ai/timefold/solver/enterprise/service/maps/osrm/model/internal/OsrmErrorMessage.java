/*
 * Record that pairs an OSRM error message with its code string.
 */
package ai.timefold.solver.enterprise.service.maps.osrm.model.internal;

import io.quarkus.runtime.annotations.RegisterForReflection;

@RegisterForReflection
public record OsrmErrorMessage(String message, String code) {
}
