/*
 * Empty configuration overrides type, used as a type argument in storage tests.
 */
package ai.timefold.solver.enterprise.service.storage.test.impl.testdata;

import ai.timefold.solver.service.definition.api.ModelConfigOverrides;

public class TestModelConfigOverrides implements ModelConfigOverrides {
}
