/*
 * Runs the shared storage contract of AbstractStorageTest against an Azurite blob emulator that is
 * started once for the class. startAzurite launches the emulator, waits for its log to show the
 * listening address, and builds the shared client from it. The constructor then uses that client
 * for the storage under test. The class-specific test checks failures on missing tenants and runs,
 * and that clean leaves nothing behind; createRawContentRun writes blobs directly, bypassing the
 * storage.
 */
package ai.timefold.solver.enterprise.service.storage.azure.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ai.timefold.solver.enterprise.service.storage.core.impl.StorageObjectMapperWrapperProducer;
import ai.timefold.solver.enterprise.service.storage.test.impl.AbstractStorageTest;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelOutput;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.internal.error.ItemNotFoundException;
import ai.timefold.solver.service.definition.internal.error.TimefoldRuntimeException;
import ai.timefold.solver.service.definition.internal.storage.StorageAddress;
import ai.timefold.solver.service.definition.internal.storage.SubModelKind;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobStorageException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the storage contract against Azurite, started on a free loopback port. Azurite keeps no
 * deleted blobs, so restore is not part of it.
 */
class AzuriteStorageTest extends AbstractStorageTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Group 1 captures the base URL of the emulator from its log line.
     */
    private static final Pattern LISTENING = Pattern.compile("listens on (http://127\\.0\\.0\\.1:\\d+)");
    // The emulator's fixed development account, the same for every Azurite.
    private static final String ACCOUNT = "AccountName=devstoreaccount1;AccountKey="
            + "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==;";

    /**
     * Started before any test and destroyed after all of them.
     */
    private static Process azurite;
    /**
     * Built from the emulator's address; shared by the storage under test and createRawContentRun.
     */
    private static BlobServiceClient client;

    AzuriteStorageTest() {
        super(new TestAzureStorage(client, "not-set", true, "   ", "not-set",
                new StorageObjectMapperWrapperProducer().storageObjectMapperWrapper(MAPPER)), MAPPER);
    }

    @BeforeAll
    static void startAzurite() throws IOException {
        Path log = Path.of("target/azurite.log");
        // Port 0 lets the emulator choose a free port, which is learned from the log. With
        // in-memory persistence, nothing outlives the process.
        azurite = new ProcessBuilder("target/azurite/node_modules/.bin/azurite-blob", "--blobHost", "127.0.0.1",
                "--blobPort", "0", "--inMemoryPersistence", "--skipApiVersionCheck", "--disableTelemetry", "--silent")
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
        // The matcher is reset with the whole log on each poll; after the wait succeeds it still
        // holds the last find, so group(1) is valid. After a minute without a match, the wait
        // fails.
        Matcher listening = LISTENING.matcher("");
        Awaitility.await().atMost(Duration.ofMinutes(1))
                .until(() -> listening.reset(Files.readString(log)).find());
        // The blob endpoint is the found base URL with the account name as the path.
        client = new BlobServiceClientBuilder()
                .connectionString("DefaultEndpointsProtocol=http;" + ACCOUNT + "BlobEndpoint=" + listening.group(1)
                        + "/devstoreaccount1;")
                .buildClient();
    }

    @AfterAll
    static void stopAzurite() {
        // Ends the emulator; its in-memory blobs go with it.
        azurite.destroy();
    }

    @Test
    void nothingIsLeftCachedOrRestoredThatStorageDoesNotHold() {
        // A tenant with a random id is never created, so there is no storage under it.
        var missing = new StorageAddress("missing-" + UUID.randomUUID(), "test", "v1");
        // store lets the blob exception through, while get wraps its failure in a
        // TimefoldRuntimeException.
        assertThatThrownBy(() -> storage.store(missing, "run-1", new TestModelOutput("lost")))
                .isInstanceOf(BlobStorageException.class);
        assertThatThrownBy(() -> storage.get(missing, "run-1")).isInstanceOf(TimefoldRuntimeException.class);

        String tenantId = createStorage();
        var address = new StorageAddress(tenantId, "test", "v1");
        storage.store(address, "run-10", new TestModelOutput("kept"));
        storage.storeSubModel(address, "run-10", SubModelKind.METADATA, new Metadata<>("run-10"));
        // run-1 was never stored under this tenant, so there is nothing to restore.
        assertThatThrownBy(() -> storage.restore(address, "run-1")).isInstanceOf(ItemNotFoundException.class);
        storage.clean(address);
        // After clean, even the metadata sub-model of a stored run reads as null.
        assertThat(storage.getSubModel(address, "run-10", SubModelKind.METADATA, Metadata.class)).isNull();
        // Removes the tenant created above.
        storage.destroy(tenantId);
    }

    @Override
    protected boolean supportsSoftDelete() {
        return false;
    }

    @Override
    protected void createRawContentRun(String bucket, String id) {
        // Creates the container if needed and uploads the classpath sample as-is, overwriting any
        // blob with the same id, without going through the storage.
        client.createBlobContainerIfNotExists(bucket).getBlobClient(id)
                .upload(BinaryData.fromStream(getClass().getResourceAsStream("/test-data/sample-run")), true);
    }
}
