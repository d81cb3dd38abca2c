package ai.timefold.solver.enterprise.service.storage.test.impl;

import ai.timefold.solver.core.api.score.SimpleScore;
import ai.timefold.solver.enterprise.service.storage.core.impl.utils.CompressionUtils;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelConfigOverrides;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelInput;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelInputMetrics;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelJustification;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelOutput;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelOutputMetrics;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestResource;
import ai.timefold.solver.service.definition.api.SolvingStatus;
import ai.timefold.solver.service.definition.api.domain.Configuration;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.internal.error.ItemNotFoundException;
import ai.timefold.solver.service.definition.internal.storage.AbstractStorageService;
import ai.timefold.solver.service.definition.internal.storage.Storage;
import ai.timefold.solver.service.definition.internal.storage.StorageAddress;
import ai.timefold.solver.service.definition.internal.storage.StorageConfiguration;
import ai.timefold.solver.service.definition.internal.storage.SubModelKind;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.assertj.core.api.Assertions;
import org.assertj.core.api.SoftAssertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Shared contract tests that every Storage backend must pass. Each test creates its own tenant
 * with a random ID, so tests never share state.
 */
public abstract class AbstractStorageTest {
    protected Storage<TestModelOutput> storage;
    protected ObjectMapper mapper;

    protected AbstractStorageTest(Storage<TestModelOutput> storage, ObjectMapper mapper) {
        this.storage = storage;
        this.mapper = mapper;
    }

    /**
     * When false, the delete-then-restore steps are skipped, because get after delete is not
     * expected to throw and restore is not exercised.
     */
    protected abstract boolean supportsSoftDelete();

    @Test
    public void testCreateAndDestroyStorage() {
        String tenantId = createStorage();
        // A freshly created tenant must list as empty rather than fail.
        List<Metadata<Object>> items = storage.list(new StorageAddress(tenantId, "test", "v1"), 0, 100);
        Assertions.assertThat(items).hasSize(0);
        storage.destroy(tenantId);
        // listing a destroyed storage should fail
        Assertions.assertThatThrownBy(() -> storage.list(new StorageAddress(tenantId, "test", "v1"), 0, 100))
                .isInstanceOf(RuntimeException.class);
    }

    @Test
    public void testLifeCycleMethodsOfTheSolverWorker() {
        String tenantId = createStorage();
        String id = UUID.randomUUID().toString();
        StorageAddress address = new StorageAddress(tenantId, "test", "v1");

        storage.store(address, id, new TestModelOutput("test value"));

        // Update Flow: initial storage state.
        TestModelOutput loaded = storage.get(address, id);
        Assertions.assertThat(loaded).isNotNull().extracting("value").isEqualTo("test value");

        // Update flow: update.
        loaded.setValue("updated value");
        storage.update(address, id, loaded);

        loaded = storage.get(address, id);
        Assertions.assertThat(loaded).isNotNull().extracting("value").isEqualTo("updated value");

        // Update flow: complete the data set.
        loaded.setValue("completed value");
        storage.complete(address, id, loaded);

        loaded = storage.get(address, id);
        Assertions.assertThat(loaded).isNotNull().extracting("value").isEqualTo("completed value");

        // Soft delete must hide the item from get with ItemNotFoundException, and restore must
        // bring back the last completed value unchanged.
        if (supportsSoftDelete()) {
            // Now soft delete.
            storage.delete(address, id);
            Assertions.assertThatThrownBy(() -> storage.get(address, id))
                    .isInstanceOf(ItemNotFoundException.class);

            storage.restore(address, id);
            loaded = storage.get(address, id);
            Assertions.assertThat(loaded).isNotNull().extracting("value").isEqualTo("completed value");
        }

        // Delete and clean up.
        storage.delete(address, id);
        storage.destroy(tenantId);
    }

    @Test
    public void testSubModelOperations() throws IOException {
        String tenantId = createStorage();
        String id = UUID.randomUUID().toString();
        StorageAddress address = new StorageAddress(tenantId, "test", "v1");

        storage.store(address, id, new TestModelOutput("test value"));

        Metadata<?> newRun = new Metadata<>("test");
        storage.storeSubModel(address, id, SubModelKind.METADATA, newRun);

        boolean itemExists = storage.exists(address, id);
        Assertions.assertThat(itemExists).isTrue();

        List<Metadata<Object>> items = storage.list(address, 0, 100);
        Assertions.assertThat(items).hasSize(1);

        // Reads the sub-model twice, once by Class and once by TypeReference, so both lookup
        // overloads are covered.
        Metadata<?> run = storage.getSubModel(address, id, SubModelKind.METADATA, Metadata.class);
        Assertions.assertThat(run).isNotNull();

        storage.updateSubModel(address, id, SubModelKind.METADATA, run);

        run = storage.getSubModel(address, id, SubModelKind.METADATA, new TypeReference<Metadata<?>>() {
        });
        Assertions.assertThat(run).isNotNull();

        // Streamed sub-model content is expected in compressed form, so it is decompressed before
        // Jackson parses it.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        storage.getSubModelStream(address, id, SubModelKind.METADATA, output);
        byte[] content = output.toByteArray();
        boolean isCompressed = CompressionUtils.isCompressed(content);
        Assertions.assertThat(isCompressed).isTrue();
        byte[] uncompressedContent = CompressionUtils.uncompress(content);
        Metadata<?> fromStream = mapper.readValue(uncompressedContent, Metadata.class);
        Assertions.assertThat(fromStream).isNotNull();

        // The backend writes this run directly, bypassing storage, at the path
        // tenant/model/version/run/id; the address below must match that path.
        createRawContentRun("tests", "test/v1/run/sample-run");
        StorageAddress addressRaw = new StorageAddress("tests", "test", "v1");

        // Verify that we can read an artificially created run that was stored uncompressed.
        output = new ByteArrayOutputStream();
        // Even content stored uncompressed must come out of the stream compressed, which the next
        // asserts check.
        storage.getSubModelStream(addressRaw, "sample-run", SubModelKind.METADATA, output);
        content = output.toByteArray();
        isCompressed = CompressionUtils.isCompressed(content);
        Assertions.assertThat(isCompressed).isTrue();
        uncompressedContent = CompressionUtils.uncompress(content);
        fromStream = mapper.readValue(uncompressedContent, Metadata.class);
        Assertions.assertThat(fromStream).isNotNull();

        // Now soft delete.
        if (supportsSoftDelete()) {
            storage.delete(address, id);
            // A soft-deleted item must drop out of list, and return to it after restore.
            items = storage.list(address, 0, 100);
            Assertions.assertThat(items).hasSize(0);

            storage.restore(address, id);
            items = storage.list(address, 0, 100);
            Assertions.assertThat(items).hasSize(1);
        }

        storage.destroy(tenantId);
    }

    @Test
    void testGetMetadataReturnsNullWhenMetadataDoesNotExist() {
        String tenantId = createStorage();
        String id = UUID.randomUUID().toString();
        StorageAddress address = new StorageAddress(tenantId, "test", "v1");

        storage.store(address, id, new TestModelOutput("test value"));

        // Only the main model was stored, so a missing sub-model must read as null, not throw.
        Metadata<?> metadata = storage.getSubModel(address, id, SubModelKind.METADATA, Metadata.class);
        Assertions.assertThat(metadata).isNull();

        // Ensure that metadata returns null, even if set and then deleted.
        Metadata<?> run = new Metadata<>("test");
        storage.storeSubModel(address, id, SubModelKind.METADATA, run);

        // Now delete.
        storage.delete(address, id);

        metadata = storage.getSubModel(address, id, SubModelKind.METADATA, Metadata.class);
        Assertions.assertThat(metadata).isNull();

        storage.destroy(tenantId);
    }

    /**
     * Creates a tenant with a random ID so repeated or parallel runs never collide. The
     * delete-after value of 1 is passed to the storage configuration as is.
     */
    protected String createStorage() {
        StorageConfiguration config = new StorageConfiguration();
        config.setDeleteAfter(1);
        String tenantId = UUID.randomUUID().toString();
        storage.create(tenantId, config);
        return tenantId;
    }

    /**
     * Must write metadata for the given tenant and path without going through storage, so the test
     * can check reading of uncompressed content.
     */
    protected abstract void createRawContentRun(String tenantId, String path);

    @ParameterizedTest
    @MethodSource("paginationParameters")
    public void testListWithPagination(int page, int size, int results) {
        String tenantId = createStorage();
        StorageAddress address = new StorageAddress(tenantId, "test", "v1");
        Metadata<?> newRun = new Metadata<>("test");
        String id = UUID.randomUUID().toString();
        // Four runs are stored and the first is deleted, leaving three listed. The parameter table
        // below expects exactly three.
        storage.storeSubModel(address, id, SubModelKind.METADATA, newRun);
        storage.store(address, id, new TestModelOutput("test value"));

        // Create 3 more random elements.
        storage.storeSubModel(address, UUID.randomUUID().toString(), SubModelKind.METADATA, newRun);
        storage.storeSubModel(address, UUID.randomUUID().toString(), SubModelKind.METADATA, newRun);
        storage.storeSubModel(address, UUID.randomUUID().toString(), SubModelKind.METADATA, newRun);

        // Delete the first one.
        storage.delete(address, id);
        // Now query the requested page.
        Assertions.assertThat(storage.list(address, page, size).size()).isEqualTo(results);
    }

    /**
     * Each row is page, size and expected count over three listed items. For example, page 1 with
     * size 2 skips 2 and returns 1; page 3 with size 1 is past the end and returns 0; size 0
     * returns nothing.
     */
    public static Stream<Arguments> paginationParameters() {
        return Stream.of(Arguments.of(0, 1, 1),
                Arguments.of(1, 1, 1),
                Arguments.of(2, 1, 1),
                Arguments.of(3, 1, 0),
                Arguments.of(0, 2, 2),
                Arguments.of(1, 2, 1),
                Arguments.of(2, 2, 0),
                Arguments.of(0, 0, 0),
                Arguments.of(0, 100, 3),
                Arguments.of(0, 1000, 3));
    }

    @Test
    void deserializationIssue_reportsAsValidationError() {
        String tenantId = createStorage();
        StorageAddress address = new StorageAddress(tenantId, "test", "v1");
        var storageService = new TestStorageService(storage);
        var metadata = new Metadata<SimpleScore>();
        var testResource = new TestResource("id");
        // The input refers to an ID that no stored resource has, so reading it back cannot resolve
        // the reference.
        var testResourceRef = new TestResource("non-existing-id");
        var testModelInput = new TestModelInput(testResource, testResourceRef);
        metadata.datasetCreated();

        // Store a problem with a reference to incorrect ID.
        storageService.storeProblem(address, metadata.getId(), testModelInput, metadata, Configuration.empty(),
                Configuration.empty());

        // This should result in null
        var retrievedInput = storageService.getModelInput(address, metadata.getId());
        // A failed read of the input gives null instead of throwing; the failure is recorded on
        // the metadata.
        Assertions.assertThat(retrievedInput).isNull();

        // Instead, when loading metadata, there should be a validation error.
        var updatedMetadata = storageService.getMetadata(address, metadata.getId());
        // Soft assertions report every mismatch at once. The single error must name the unresolved
        // ID.
        SoftAssertions.assertSoftly(softly -> {
            softly.assertThat(updatedMetadata.getSolverStatus()).isEqualTo(SolvingStatus.DATASET_INVALID);
            softly.assertThat(updatedMetadata.getValidationResult().isValid()).isFalse();
            softly.assertThat(updatedMetadata.getValidationResult().errors()).hasSize(1);
            String errorMessage = updatedMetadata.getValidationResult().errors().getFirst();
            softly.assertThat(errorMessage).contains("non-existing-id");
        });
    }

    /**
     * Minimal service that only supplies the test model types, so the deserialization behaviour of
     * AbstractStorageService can run against any backend.
     */
    private static class TestStorageService
            extends AbstractStorageService<TestModelInput, TestModelConfigOverrides, TestModelInputMetrics, TestModelOutputMetrics, TestModelOutput, SimpleScore, TestModelJustification> {

        TestStorageService(Storage<TestModelOutput> storage) {
            super(storage);
        }

        @Override
        protected Class<?> getModelInputClass() {
            return TestModelInput.class;
        }

        @Override
        protected Class<?> getInputMetricsClass() {
            return TestModelInputMetrics.class;
        }

        @Override
        protected Class<?> getOutputMetricsClass() {
            return TestModelOutputMetrics.class;
        }

        @Override
        protected TypeReference<Configuration<TestModelConfigOverrides>> getConfigurationClass() {
            // An anonymous subclass keeps the generic type of Configuration available for Jackson
            // to deserialize.
            return new TypeReference<>() {
            };
        }
    }
}
