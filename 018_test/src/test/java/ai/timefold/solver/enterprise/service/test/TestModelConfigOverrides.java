/*
 * Overrides record with one nullable Integer, used as the overrides type when loading dataset
 * requests.
 */
package ai.timefold.solver.enterprise.service.test;

import ai.timefold.solver.service.definition.api.ModelConfigOverrides;

public record TestModelConfigOverrides(Integer maxShiftsPerDay) implements ModelConfigOverrides {
}
