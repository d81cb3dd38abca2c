/*
 * Runs the shared Docker-based storage test suite against the Azure blob storage implementation as
 * a Quarkus test, skipped on Windows. It changes the base class's behaviour in three places. After
 * the base class creates a tenant's storage, it polls until listing that tenant succeeds and
 * returns no items. It reports that soft delete is unsupported. It seeds raw content by uploading
 * a classpath resource straight into a blob container, going around the storage abstraction.
 */
package ai.timefold.solver.enterprise.service.storage.azure.impl;

import ai.timefold.solver.enterprise.service.storage.test.impl.AbstractDockerBasedStorageTest;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelOutput;
import ai.timefold.solver.service.definition.internal.storage.Storage;
import ai.timefold.solver.service.definition.internal.storage.StorageAddress;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobStorageException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.quarkus.test.junit.QuarkusTest;

import jakarta.inject.Inject;

import org.assertj.core.api.Assertions;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

@QuarkusTest
@DisabledOnOs(OS.WINDOWS)
public class AzureStorageTest extends AbstractDockerBasedStorageTest {

    /**
     * Used only to write raw blobs directly, outside the injected storage.
     */
    private BlobServiceClient client;

    @Inject
    public AzureStorageTest(Storage<TestModelOutput> storage, ObjectMapper mapper, BlobServiceClient client) {
        super(storage, mapper);
        this.client = client;
    }

    @Override
    protected String createStorage() {
        var tenantId = super.createStorage();
        // Azure creates container asynchronously
        Awaitility.await().untilAsserted(() -> {
            try {
                // A successful empty listing for this tenant's address, with offset 0 and limit
                // 100, shows that the container is now reachable.
                var values = storage.list(new StorageAddress(tenantId, "test", "v1"), 0, 100);
                Assertions.assertThat(values).isNotNull().hasSize(0);
            } catch (BlobStorageException e) {
                // Turning the Azure exception into an assertion failure makes Awaitility keep
                // polling instead of aborting on the first not-yet-created container.
                Assertions.fail("no container created yet", e);
            }
        });
        return tenantId;
    }

    @Override
    protected boolean supportsSoftDelete() {
        return false;
    }

    @Override
    protected void createRawContentRun(String bucket, String id) {
        // Creating the container only if it is absent lets seeding work whether or not storage for
        // the bucket already exists.
        BlobContainerClient containerClient = client.createBlobContainerIfNotExists(bucket);
        BlobClient blobClient = containerClient.getBlobClient(id);
        // The true flag overwrites any blob already stored under this id.
        blobClient.upload(BinaryData.fromStream(getClass().getResourceAsStream("/test-data/sample-run")), true);
    }
}
