/*
 * Drives the injected BenchmarkRunner against a recording PlatformApiServer. Datasets are written
 * as JSON files into a per-test temporary folder and read by a FolderBasedDatasetProvider. Each
 * test queues HTTP failures with failNext, runs runBenchmarks, then compares the exact sequence of
 * recorded calls, their API keys and their bodies. The server is shared by all tests, so its
 * record is cleared before each one. Datasets are taken in file-name order, whatever order they
 * were written in, and get ids ds1, ds2, ds3 in that order.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark;

import static ai.timefold.stubs.platform.PlatformApiServer.BENCHMARKS;
import static ai.timefold.stubs.platform.PlatformApiServer.SCHEDULES;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ai.timefold.solver.enterprise.service.test.TestModelConfigOverrides;
import ai.timefold.solver.enterprise.service.test.TestModelInput;
import ai.timefold.solver.enterprise.service.test.api.benchmark.BenchmarkRunner;
import ai.timefold.solver.enterprise.service.test.api.benchmark.BenchmarkTestProfile;
import ai.timefold.solver.enterprise.service.test.api.dataset.provider.FolderBasedDatasetProvider;
import ai.timefold.stubs.platform.PlatformApiServer;
import ai.timefold.stubs.platform.PlatformApiServer.Call;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.quarkus.test.common.WithTestResource;
import io.quarkus.test.junit.QuarkusTest;
import io.quarkus.test.junit.TestProfile;

@QuarkusTest
@TestProfile(BenchmarkTestProfile.class)
@WithTestResource(PlatformApiResource.class)
class BenchmarkRunnerTest {

    /**
     * A carries its own run settings and model overrides, so its submitted body shows what the
     * runner adds and keeps; B holds only model input.
     */
    private static final String A = """
            {"configuration":{"run":{"name":"run a","maxThreadCount":4,"tags":["nightly"]},"model":{"overrides":{"maxShiftsPerDay":2}}},
            "modelInput":{"visits":["v1"]}}""";
    private static final String B = """
            {"modelInput":{"visits":["v2"]}}""";
    /**
     * Schedule submissions are expected with operation=NONE; a dataset with a configuration id
     * gets &configurationId= appended.
     */
    private static final String SUBMIT = "POST " + SCHEDULES + "?operation=NONE";

    @Inject
    BenchmarkRunner<TestModelInput, TestModelConfigOverrides> runner;

    /**
     * Not injected by CDI: PlatformApiResource.inject fills this field with the running server,
     * matched by type.
     */
    PlatformApiServer platform;

    @TempDir
    Path folder;

    @BeforeEach
    void resetPlatform() {
        platform.reset();
    }

    @Test
    void datasetsComputedInOrderThenOneBenchmarkWithAllIds() throws IOException {
        // b.json is written before a.json, yet a.json is submitted first as ds1.
        write("b.json", B);
        write("a.json", A);
        // Each queued failure hits only the next matching call. The 503 submit, the 417 metadata
        // poll and the 429 benchmark post each appear once more in the record, so these statuses
        // are retried.
        platform.failNext("POST", SCHEDULES, 503);
        platform.failNext("GET", SCHEDULES + "/ds2/metadata", 417);
        platform.failNext("POST", BENCHMARKS, 429);

        runner.runBenchmarks(new FolderBasedDatasetProvider(folder.toString()));

        var calls = platform.calls();
        // ds1's metadata is fetched twice and ds2's three times, one extra for the 417; b.json is
        // the dataset submitted with configurationId=cfg7.
        assertThat(calls).extracting(Call::toString).containsExactly(
                SUBMIT, SUBMIT, "GET /schedules/ds1/metadata", "GET /schedules/ds1/metadata",
                SUBMIT + "&configurationId=cfg7", "GET /schedules/ds2/metadata", "GET /schedules/ds2/metadata",
                "GET /schedules/ds2/metadata", "POST " + BENCHMARKS, "POST " + BENCHMARKS);
        // Every call uses one of the two keys, and both benchmark posts at the end use mk.
        assertThat(calls).extracting(Call::apiKey).containsOnly("pk", "mk").endsWith("mk", "mk");
        var mapper = new ObjectMapper();
        // Index 1 is the retried submission of a.json, after the first one failed with 503.
        var submittedA = mapper.readTree(calls.get(1).body());
        // The runner adds a null termination and appends batch1 after nightly, keeping the name
        // and thread count.
        assertThat(submittedA.at("/configuration/run").toString())
                .isEqualTo("{\"name\":\"run a\",\"termination\":null,\"maxThreadCount\":4,"
                        + "\"tags\":[\"nightly\",\"batch1\"]}");
        assertThat(submittedA.at("/configuration/model").toString()).isEqualTo("{\"overrides\":{\"maxShiftsPerDay\":2}}");
        assertThat(submittedA.at("/modelInput").toString()).isEqualTo("{\"visits\":[\"v1\"]}");
        // The benchmark names all computed dataset ids in submission order, together with the
        // batch values for channel, description, model and version.
        assertThat(calls.getLast().body()).isEqualTo("{\"channel\":\"chan\",\"description\":\"batch1\","
                + "\"model\":\"vrp\",\"modelVersion\":\"v1\",\"datasets\":[\"ds1\",\"ds2\"]}");
    }

    @Test
    void invalidDatasetRemovesTheComputedOnesAndFails() throws IOException {
        // b.json holds an empty object and sits between a valid dataset and one that is never
        // reached.
        write("a.json", A);
        write("b.json", "{}");
        write("c.json", B);

        assertThatThrownBy(() -> runner.runBenchmarks(new FolderBasedDatasetProvider(folder.toString())))
                .isInstanceOf(IllegalStateException.class)
                .hasMessage("Benchmark run aborted due to submission failures");
        // The empty dataset is still submitted as ds2 and polled. Then the run stops: c.json is
        // never submitted, and only ds1 is removed, by a forced delete followed by a purge.
        assertThat(platform.calls()).extracting(Call::toString).containsExactly(
                SUBMIT, "GET /schedules/ds1/metadata", "GET /schedules/ds1/metadata",
                SUBMIT + "&configurationId=cfg7", "GET /schedules/ds2/metadata", "GET /schedules/ds2/metadata",
                "DELETE /schedules/ds1?force=true", "DELETE /schedules/ds1/purge");
        // ds2 is left on the server; only the datasets already computed are removed.
        assertThat(platform.datasetIds()).containsExactly("ds2");
    }

    @Test
    void otherClientErrorIsNotRetriedAndAFailedRemovalSkipsOnlyItsDataset() throws IOException {
        write("a.json", A);
        write("b.json", B);
        write("c.json", B);
        // A 400 is not retried, so the single failed ds3 poll ends submission.
        platform.failNext("GET", SCHEDULES + "/ds3/metadata", 400);
        // The forced delete of ds1 fails with 404, so ds1 gets no purge, yet removal goes on with
        // ds2.
        platform.failNext("DELETE", SCHEDULES + "/ds1", 404);

        assertThatThrownBy(() -> runner.runBenchmarks(new FolderBasedDatasetProvider(folder.toString())))
                .isInstanceOf(IllegalStateException.class);
        assertThat(platform.calls()).extracting(Call::toString).endsWith(
                SUBMIT, "GET /schedules/ds3/metadata", "DELETE /schedules/ds1?force=true",
                "DELETE /schedules/ds2?force=true", "DELETE /schedules/ds2/purge");
        // ds1 survives its failed removal, and ds3, the failing dataset, is not removed.
        assertThat(platform.datasetIds()).containsExactlyInAnyOrder("ds1", "ds3");
    }

    @Test
    void missingApiKeyFailsBeforeAnyCall() {
        // Built with new, outside CDI, and given an empty provider, so the key check is what
        // fails.
        var unconfigured = new Vrp_BenchmarkRunner();
        unconfigured.platformApiKey = Optional.empty();

        // List::of serves as a provider with no datasets.
        assertThatThrownBy(() -> unconfigured.runBenchmarks(List::of))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageStartingWith("Platform API key must be defined");
    }

    /**
     * Writes a dataset file into the temporary folder; its name sets its place in the run.
     */
    private void write(String name, String json) throws IOException {
        Files.writeString(folder.resolve(name), json);
    }
}
