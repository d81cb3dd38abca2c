/*
 * Model input record holding a list of visits as strings, read from the dataset requests.
 */
package ai.timefold.solver.enterprise.service.test;

import ai.timefold.solver.service.definition.api.ModelInput;

import java.util.List;

public record TestModelInput(List<String> visits) implements ModelInput {
}
