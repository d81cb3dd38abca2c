package ai.timefold.solver.enterprise.service.storage.test.impl;

import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelOutput;
import ai.timefold.solver.service.definition.internal.storage.Storage;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.assertj.core.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.testcontainers.DockerClientFactory;

/**
 * Base for storage tests whose backend runs in a container; subclasses supply the storage and
 * mapper as in the parent.
 */
public abstract class AbstractDockerBasedStorageTest extends AbstractStorageTest {

    protected AbstractDockerBasedStorageTest(Storage<TestModelOutput> storage, ObjectMapper mapper) {
        super(storage, mapper);
    }

    @BeforeAll
    protected static void ensureDocker() {
        // Test will run only if Docker is available.
        Assumptions.assumeThat(DockerClientFactory.instance().isDockerAvailable())
                .as("Test ignored due to Docker not being available.")
                .isTrue();
    }
}
