/*
 * Exercises score-analysis storage through a small subclass of AbstractStorageEnterpriseService
 * backed by a file-system storage without soft delete. One test stores the plain variant and the
 * variant with justifications under different runs, and expects each to be read only with its
 * matching flag and null otherwise. The other test shows the per-id lock: a store for a locked id
 * waits while a store for another id goes ahead, and it finishes after unlock. A read that fails
 * on corrupt content still releases the lock, so a later store succeeds.
 */
package ai.timefold.solver.enterprise.service.storage.fs.impl;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisConstraintDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisDetail;
import ai.timefold.solver.enterprise.service.storage.core.internal.AbstractStorageEnterpriseService;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelConfigOverrides;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelInput;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelInputMetrics;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelJustification;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelOutput;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelOutputMetrics;
import ai.timefold.solver.service.definition.api.domain.Configuration;
import ai.timefold.solver.service.definition.internal.error.TimefoldRuntimeException;

import com.fasterxml.jackson.core.type.TypeReference;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScoreAnalysisStorageTest {

    /**
     * A fixed analysis with total score "-2" and one constraint named Overlap. Every read is
     * compared with it by equals.
     */
    private static final ScoreAnalysisDetail<String, TestModelJustification> ANALYSIS = new ScoreAnalysisDetail<>("-2",
            List.of(new ScoreAnalysisConstraintDetail<>("Overlap", "-1", "-2", List.of(), 2)));

    @TempDir
    Path root;

    @Test
    void eachVariantIsReadBackOnlyAsItself() {
        var service = new Service(new TestFileSystemStorage(root, false));
        service.storeScoreAnalysis("run-1", ANALYSIS);
        service.storeScoreAnalysisWithJustifications("run-2", ANALYSIS);

        // The boolean picks the variant: true reads the one stored with justifications. So run-1
        // answers null for true, and run-2 answers null for false.
        assertThat(service.getScoreAnalysis("run-1", false)).isEqualTo(ANALYSIS);
        assertThat(service.getScoreAnalysis("run-1", true)).isNull();
        assertThat(service.getScoreAnalysis("run-2", true)).isEqualTo(ANALYSIS);
        assertThat(service.getScoreAnalysis("run-2", false)).isNull();
    }

    @Test
    void storeWaitsForTheLockOfItsIdAndAFailedReadReleasesIt() throws Exception {
        var service = new Service(new TestFileSystemStorage(root, false));
        try (var threads = Executors.newVirtualThreadPerTaskExecutor()) {
            // The lock is taken on the test thread, so the run-1 store on a virtual thread must
            // wait. The run-2 store takes a different lock and must finish within five seconds.
            service.lock("run-1");
            var blocked = threads.submit(() -> service.storeScoreAnalysis("run-1", ANALYSIS));
            threads.submit(() -> service.storeScoreAnalysis("run-2", ANALYSIS)).get(5, SECONDS);
            // The 300 ms pause gives the blocked store time to finish if the lock did not hold.
            // Its file not existing shows that nothing was written.
            Thread.sleep(300);
            assertThat(blocked).isNotDone();
            assertThat(root.resolve("score-analysis/run-1")).doesNotExist();
            service.unlock("run-1");
            // After unlock the waiting store completes within five seconds.
            blocked.get(5, SECONDS);

            // Overwriting the stored file with text that is not JSON makes the next read throw.
            // The following store, on another thread, finishing in time shows that the failed read
            // released the run-1 lock.
            Files.writeString(root.resolve("score-analysis/run-1"), "not json");
            assertThatThrownBy(() -> service.getScoreAnalysis("run-1", false))
                    .isInstanceOf(TimefoldRuntimeException.class);
            threads.submit(() -> service.storeScoreAnalysis("run-1", ANALYSIS)).get(5, SECONDS);
        }
        // Closing the executor waits for its tasks, so this read sees the analysis from the last
        // store.
        assertThat(service.getScoreAnalysis("run-1", false)).isEqualTo(ANALYSIS);
    }

    /**
     * The constructor sets the inherited storage field directly, lock and unlock expose the
     * protected per-id lock methods, and the overrides name the test data types.
     */
    private static class Service
            extends
            AbstractStorageEnterpriseService<TestModelInput, TestModelConfigOverrides, TestModelInputMetrics, TestModelOutputMetrics, TestModelOutput, String, TestModelJustification> {

        Service(TestFileSystemStorage storage) {
            this.storage = storage;
        }

        void lock(String id) {
            acquireLock(id);
        }

        void unlock(String id) {
            releaseLock(id);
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
            // The anonymous subclass keeps the generic type
            // Configuration<TestModelConfigOverrides> for Jackson, which a Class object cannot
            // carry.
            return new TypeReference<>() {
            };
        }
    }
}
