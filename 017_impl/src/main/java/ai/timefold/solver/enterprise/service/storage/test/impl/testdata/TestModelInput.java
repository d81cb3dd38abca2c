package ai.timefold.solver.enterprise.service.storage.test.impl.testdata;

import ai.timefold.solver.service.definition.api.ModelInput;

import com.fasterxml.jackson.annotation.JsonIdentityReference;

/**
 * Holds one resource in full and refers to another by its id only; reading back a reference to an
 * id that no resource has fails.
 */
public class TestModelInput implements ModelInput {

    /**
     * The resource is written in full, which registers its id for the reference below to resolve
     * against.
     */
    private TestResource resource;

    /**
     * This field is written as the bare id string.
     */
    @JsonIdentityReference(alwaysAsId = true)
    private TestResource resourceRef;

    public TestModelInput() {
    }

    public TestModelInput(TestResource resource, TestResource resourceRef) {
        this.resource = resource;
        this.resourceRef = resourceRef;
    }

    public TestResource getResource() {
        return resource;
    }

    public TestResource getResourceRef() {
        return resourceRef;
    }
}
