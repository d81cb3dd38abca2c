/*
 * Pairs a list of source locations with a list of destination locations.
 */
package ai.timefold.solver.enterprise.service.maps.externalprovider.model.internal;

import ai.timefold.solver.service.maps.api.model.Location;

import java.util.List;

public record LocationsDTO(List<Location> source, List<Location> destination) {
}
