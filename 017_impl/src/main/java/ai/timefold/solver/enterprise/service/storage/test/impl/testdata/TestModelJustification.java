/*
 * Empty constraint justification type, declared by the score analyses in storage tests.
 */
package ai.timefold.solver.enterprise.service.storage.test.impl.testdata;

import ai.timefold.solver.service.definition.api.ModelConstraintJustification;

public class TestModelJustification implements ModelConstraintJustification {
}
