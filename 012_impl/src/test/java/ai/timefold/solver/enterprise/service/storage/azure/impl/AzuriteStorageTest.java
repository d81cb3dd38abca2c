package ai.timefold.solver.enterprise.service.storage.azure.impl;

import ai.timefold.solver.enterprise.service.storage.core.impl.StorageObjectMapperWrapperProducer;
import ai.timefold.solver.enterprise.service.storage.test.impl.AbstractStorageTest;
import ai.timefold.solver.service.definition.internal.storage.StorageAddress;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobStorageException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.assertj.core.api.Assertions;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs the storage contract against Azurite, started on a free loopback port. Azurite keeps no
 * deleted blobs, so restore is not part of it.
 */
class AzuriteStorageTest extends AbstractStorageTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern LISTENING = Pattern.compile("listens on (http://127\\.0\\.0\\.1:\\d+)");
    // The emulator's fixed development account, the same for every Azurite.
    private static final String ACCOUNT = "AccountName=devstoreaccount1;AccountKey="
            + "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==;";

    private static Process azurite;
    private static BlobServiceClient client;

    AzuriteStorageTest() {
        super(new TestAzureStorage(client, "not-set", true, "   ", "not-set",
                new StorageObjectMapperWrapperProducer().storageObjectMapperWrapper(MAPPER)), MAPPER);
    }

    @BeforeAll
    static void startAzurite() throws IOException {
        Path log = Path.of("target/azurite.log");
        azurite = new ProcessBuilder("target/azurite/node_modules/.bin/azurite-blob", "--blobHost", "127.0.0.1",
                "--blobPort", "0", "--inMemoryPersistence", "--skipApiVersionCheck", "--disableTelemetry", "--silent")
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
        Matcher listening = LISTENING.matcher("");
        Awaitility.await().atMost(Duration.ofMinutes(1))
                .until(() -> listening.reset(Files.readString(log)).find());
        client = new BlobServiceClientBuilder()
                .connectionString("DefaultEndpointsProtocol=http;" + ACCOUNT + "BlobEndpoint=" + listening.group(1)
                        + "/devstoreaccount1;")
                .buildClient();
    }

    @AfterAll
    static void stopAzurite() {
        azurite.destroy();
    }

    @Override
    protected String createStorage() {
        // Azure creates the container asynchronously.
        var tenantId = super.createStorage();
        Awaitility.await().untilAsserted(() -> {
            try {
                Assertions.assertThat(storage.list(new StorageAddress(tenantId, "test", "v1"), 0, 100)).isEmpty();
            } catch (BlobStorageException e) {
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
        client.createBlobContainerIfNotExists(bucket).getBlobClient(id)
                .upload(BinaryData.fromStream(getClass().getResourceAsStream("/test-data/sample-run")), true);
    }
}
