/*
 * Empty input metrics type, used as a type argument in storage tests.
 */
package ai.timefold.solver.enterprise.service.storage.test.impl.testdata;

import ai.timefold.solver.service.definition.api.metrics.ModelInputMetrics;

public class TestModelInputMetrics implements ModelInputMetrics {
}
