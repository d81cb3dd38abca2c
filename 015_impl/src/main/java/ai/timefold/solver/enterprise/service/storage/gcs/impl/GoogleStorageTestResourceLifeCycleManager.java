/*
 * Starts a fake Google Cloud Storage server in a Testcontainers container for Quarkus tests, then
 * sets the server's external URL to the host-mapped address and creates a test bucket through the
 * Storage client. It returns config properties that point the application under test at that
 * server and bucket. stop relies on the container field that start sets.
 */
package ai.timefold.solver.enterprise.service.storage.gcs.impl;

import com.google.cloud.NoCredentials;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import io.quarkus.test.common.QuarkusTestResourceLifecycleManager;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testcontainers.containers.GenericContainer;
import org.testcontainers.containers.output.Slf4jLogConsumer;
import org.testcontainers.containers.wait.strategy.Wait;

public class GoogleStorageTestResourceLifeCycleManager implements QuarkusTestResourceLifecycleManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GoogleStorageTestResourceLifeCycleManager.class);

    private GenericContainer<?> googleStorage;

    @Override
    public Map<String, String> start() {

        googleStorage = new GenericContainer<>("fsouza/fake-gcs-server")
                .withExposedPorts(4443)
                .withCreateContainerCmdModifier(cmd -> cmd.withEntrypoint("/bin/fake-gcs-server", "-scheme", "http"))
                .withLogConsumer(new Slf4jLogConsumer(LOGGER))
                .waitingFor(Wait.defaultWaitStrategy());
        googleStorage.start();

        // Host and mapped port are only known once the container is running, so this must follow
        // start().
        String url = "http://" + googleStorage.getHost() + ":" + googleStorage.getFirstMappedPort();
        // Update external URL with the container URL
        updateExternalUrlWithContainerUrl(url);

        // Create the bucket
        String bucket = "tests";
        String region = "us";
        String projectId = "test-project";
        // setHost sends client calls to the container, and NoCredentials lets the client connect
        // without authentication.
        Storage storage = StorageOptions.http().setHost(url).setProjectId(projectId).setCredentials(NoCredentials.getInstance())
                .build().getService();
        BucketInfo.Builder builder = BucketInfo.newBuilder(bucket).setLocation(region);
        storage.create(builder.build());

        // These entries are returned as config overrides for the test run, and their bucket and
        // region match the bucket just created.
        Map<String, String> conf = new HashMap<>();
        conf.put("quarkus.google.cloud.storage.host-override", url);
        conf.put("quarkus.google.cloud.project-id", projectId);
        conf.put("ai.timefold.storage.bucket", bucket);
        conf.put("ai.timefold.storage.region", region);

        return conf;
    }

    @Override
    public void stop() {
        googleStorage.stop();
    }

    void updateExternalUrlWithContainerUrl(String fakeGcsExternalUrl) {
        final String modifyExternalUrlRequestUri = fakeGcsExternalUrl + "/_internal/config";
        // JSON body setting the external URL to the GCS container URL
        final String updateExternalUrlJson = "{\"externalUrl\": \"" + fakeGcsExternalUrl + "\"}";
        // Make request to update external URL
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(modifyExternalUrlRequestUri))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(updateExternalUrlJson))
                .build();
        try (HttpClient httpClient = HttpClient.newBuilder().build()) {
            HttpResponse<Void> response = httpClient.send(req, HttpResponse.BodyHandlers.discarding());
            // A non-200 status, an I/O error or an interrupt becomes a RuntimeException, so start
            // fails before the bucket is created.
            if (response.statusCode() != 200) {
                throw new RuntimeException("error updating fake-gcs-server with external url, response status code "
                        + response.statusCode() + " != 200");
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("Unable to configure Google Cloud Storage test server", e);
        }
    }
}
