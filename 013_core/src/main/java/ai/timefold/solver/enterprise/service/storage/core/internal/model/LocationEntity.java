/*
 * A coordinate pair that Jackson writes as a two-element array, latitude first.
 */
package ai.timefold.solver.enterprise.service.storage.core.internal.model;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.ARRAY)
public record LocationEntity(double latitude, double longitude) {
}
