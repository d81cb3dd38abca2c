/*
 * Fixes the generic FileSystemStorage to TestModelOutput on a given root folder. Callers choose
 * soft delete, and the other constructor arguments are the same for every test.
 */
package ai.timefold.solver.enterprise.service.storage.fs.impl;

import ai.timefold.solver.enterprise.service.storage.core.impl.StorageObjectMapperWrapperProducer;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelOutput;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;

class TestFileSystemStorage extends FileSystemStorage<TestModelOutput> {

    /**
     * FileSystemStorageTest also passes this mapper to its contract base class, so the storage and
     * the test read JSON with the same mapper.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    TestFileSystemStorage(Path root, boolean softDelete) {
        super(root.toString(), "PT12H", true, softDelete, "   ",
                new StorageObjectMapperWrapperProducer().storageObjectMapperWrapper(MAPPER));
    }

    @Override
    public Class<TestModelOutput> clazz() {
        return TestModelOutput.class;
    }
}
