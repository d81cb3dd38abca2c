/*
 * Runs the shared storage contract against S3Storage backed by S3Mock, which is started once per
 * class as a separate Java process and reached through an S3 client with fixed test credentials.
 * The contract runs with soft delete off, so a separate test covers soft delete by reading
 * lifecycle rules, object metadata and tags straight through the client. Another test shows that a
 * failed upload to a missing bucket leaves get failing too. createRawContentRun puts the sample
 * run straight into a bucket, creating the bucket first when it is not there.
 */
package ai.timefold.solver.enterprise.service.storage.s3.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ai.timefold.solver.enterprise.service.storage.core.impl.StorageObjectMapperWrapperProducer;
import ai.timefold.solver.enterprise.service.storage.test.impl.AbstractStorageTest;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelOutput;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.internal.error.ItemNotFoundException;
import ai.timefold.solver.service.definition.internal.storage.StorageAddress;
import ai.timefold.solver.service.definition.internal.storage.SubModelKind;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.LifecycleRule;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.Tag;

/**
 * Runs the storage contract against S3Mock, started from its executable jar on a free loopback port.
 */
class S3StorageTest extends AbstractStorageTest {

    /**
     * The contract base class and TestS3Storage both receive this mapper, so both read and write
     * through it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static Process s3Mock;
    private static S3Client client;

    S3StorageTest() {
        super(new TestS3Storage(), MAPPER);
    }

    @BeforeAll
    static void startS3Mock() throws IOException {
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed again so that
        // S3Mock can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // S3Mock runs on the same Java installation as the tests and listens only on loopback at
        // the chosen HTTP port, with port 0 for its other listeners. Its combined output goes to
        // target/s3mock.log.
        s3Mock = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", "target/s3mock.jar", "--server.address=127.0.0.1", "--http.port=" + port, "--server.port=0",
                "--vectors.http.port=0", "--vectors.https.port=0")
                .redirectErrorStream(true)
                .redirectOutput(new File("target/s3mock.log"))
                .start();
        // Path-style addressing keeps the bucket name in the path, so requests go to the bare
        // loopback address rather than to a bucket-named host.
        client = S3Client.builder()
                .endpointOverride(URI.create("http://127.0.0.1:" + port))
                .forcePathStyle(true)
                .region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("test", "test")))
                .build();
        // Polls for up to two minutes and ignores connection errors until listBuckets answers,
        // since the process needs time to start.
        Awaitility.await().atMost(Duration.ofMinutes(2)).ignoreExceptions()
                .until(() -> client.listBuckets().buckets() != null);
    }

    @AfterAll
    static void stopS3Mock() {
        client.close();
        s3Mock.destroy();
    }

    /**
     * S3Mock refuses the self-copy that restore makes when the object is left with no user metadata,
     * which S3 accepts with the REPLACE directive; so the contract runs without restore, and
     * softDeleteMarksTagsAndHidesTheRun covers the delete side.
     */
    @Override
    protected boolean supportsSoftDelete() {
        return false;
    }

    @Test
    void softDeleteMarksTagsAndHidesTheRun() {
        String tenantId = createStorage();
        // A new tenant's bucket must carry exactly these two lifecycle rules, identified by id, in
        // this order.
        assertThat(client.getBucketLifecycleConfiguration(request -> request.bucket(tenantId)).rules())
                .extracting(LifecycleRule::id)
                .containsExactly("Timefold - Auto cleanup rule", "Timefold - Remove soft deleted objects");
        var address = new StorageAddress(tenantId, "test", "v1");
        storage.store(address, "run-1", new TestModelOutput("kept"));
        storage.storeSubModel(address, "run-1", SubModelKind.METADATA, new Metadata<>("run-1"));

        // This is a soft delete: get, exists, list and the sub-model stream all treat the run as
        // gone, though its objects remain.
        storage.delete(address, "run-1");

        assertThatThrownBy(() -> storage.get(address, "run-1")).isInstanceOf(ItemNotFoundException.class);
        assertThat(storage.exists(address, "run-1")).isFalse();
        assertThat(storage.list(address, 0, 10)).isEmpty();
        var output = new ByteArrayOutputStream();
        assertThatThrownBy(() -> storage.getSubModelStream(address, "run-1", SubModelKind.METADATA, output))
                .isInstanceOf(ItemNotFoundException.class);
        // The stream stays empty, so nothing is copied before the not-found error.
        assertThat(output.size()).isZero();
        // Both keys written for run-1 must carry the deleted marker in their user metadata and as
        // their only tag.
        for (String key : List.of("test/v1/datasets/run-1", "test/v1/run/run-1")) {
            assertThat(client.headObject(request -> request.bucket(tenantId).key(key)).metadata())
                    .containsEntry("deleted", "true");
            assertThat(client.getObjectTagging(request -> request.bucket(tenantId).key(key)).tagSet())
                    .containsExactly(Tag.builder().key("deleted").value("true").build());
        }
    }

    @Test
    void failedUploadLeavesNothingCached() {
        // A random tenant id makes sure the bucket does not exist, so the upload is rejected.
        var missing = new StorageAddress("missing-" + UUID.randomUUID(), "test", "v1");
        assertThatThrownBy(() -> storage.store(missing, "run-1", new TestModelOutput("lost")))
                .isInstanceOf(S3Exception.class);
        // get also fails with S3Exception rather than answering the value from the failed store.
        assertThatThrownBy(() -> storage.get(missing, "run-1")).isInstanceOf(S3Exception.class);
    }

    @Override
    protected void createRawContentRun(String bucket, String key) {
        // Creates the bucket only when listBuckets does not show it, so several runs can be put
        // into one bucket.
        if (client.listBuckets().buckets().stream().noneMatch(existing -> existing.name().equals(bucket))) {
            client.createBucket(request -> request.bucket(bucket));
        }
        try (InputStream sample = getClass().getResourceAsStream("/test-data/sample-run")) {
            // The whole sample is read into memory and stored under the given key unchanged.
            client.putObject(request -> request.bucket(bucket).key(key), RequestBody.fromBytes(sample.readAllBytes()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Built from the static client, so it works only after startS3Mock has run.
     */
    private static class TestS3Storage extends S3Storage<TestModelOutput> {

        TestS3Storage() {
            super(client, "not-set", "not-set", true, "   ", 7,
                    new StorageObjectMapperWrapperProducer().storageObjectMapperWrapper(MAPPER));
        }

        @Override
        public Class<TestModelOutput> clazz() {
            return TestModelOutput.class;
        }
    }
}
