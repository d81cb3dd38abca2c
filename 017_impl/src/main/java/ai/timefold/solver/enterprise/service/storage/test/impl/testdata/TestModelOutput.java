/*
 * Model output holding one mutable string value. The no-argument constructor and the setter let
 * Jackson read it back.
 */
package ai.timefold.solver.enterprise.service.storage.test.impl.testdata;

import ai.timefold.solver.service.definition.api.ModelOutput;

public class TestModelOutput implements ModelOutput {

    private String value;

    public TestModelOutput() {
    }

    public TestModelOutput(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
