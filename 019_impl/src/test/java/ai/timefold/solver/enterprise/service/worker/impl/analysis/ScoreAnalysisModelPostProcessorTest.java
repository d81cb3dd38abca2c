/*
 * Checks that ScoreAnalysisModelPostProcessor analyses a model, stores the result and then
 * publishes it as a ScoreAnalysisComputedEvent. The emitter here writes into the same log as the
 * storage, so the log shows the order of store and send. Every call passes Schedule(2) for both
 * models and the run id run-1.
 */
package ai.timefold.solver.enterprise.service.worker.impl.analysis;

import static ai.timefold.solver.core.api.solver.ScoreAnalysisFetchPolicy.FETCH_MATCH_COUNT;
import static org.assertj.core.api.Assertions.assertThat;

import ai.timefold.solver.core.api.score.SimpleScore;
import ai.timefold.solver.enterprise.service.definition.internal.ScoreAnalysisComputedEvent;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.Schedule;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.Service;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.Solver;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.Storage;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import org.eclipse.microprofile.reactive.messaging.Emitter;
import org.eclipse.microprofile.reactive.messaging.Message;
import org.junit.jupiter.api.Test;

class ScoreAnalysisModelPostProcessorTest {

    private final Solver solver = new Solver();
    private final Storage storage = new Storage();

    @Test
    void analysisWithoutJustificationsIsStoredThenPublished() {
        // The send completes normally.
        process(() -> CompletableFuture.completedFuture(null));

        // The stored and sent results both score -2, and the event holds no matches although the
        // Service supports justifications, because only match counts were fetched.
        assertThat(storage.log).containsExactly("stored run-1 " + SimpleScore.of(-2),
                "sent run-1 " + SimpleScore.of(-2) + " with 0 matches");
        assertThat(solver.fetched).containsExactly(FETCH_MATCH_COUNT);
    }

    @Test
    void aFailedPublishIsOnlyLogged() {
        // Here send throws at once; in the next call it returns a failed future instead.
        process(() -> {
            throw new IllegalStateException("Channel closed");
        });
        process(() -> CompletableFuture.failedFuture(new IllegalStateException("Nacked")));

        // Neither failure escapes process, and each call still logs its store and its send, two
        // entries apiece.
        assertThat(storage.log).hasSize(4);
    }

    /**
     * Builds a fresh processor per call; sendResult decides how the send ends.
     */
    private void process(Supplier<CompletionStage<Void>> sendResult) {
        new ScoreAnalysisModelPostProcessor(storage, new Service(solver, true), new Emitter<>() {
            @Override
            public CompletionStage<Void> send(ScoreAnalysisComputedEvent event) {
                // Reads the first constraint, which the two-overlap schedule always provides.
                storage.log.add("sent " + event.id() + " " + event.scoreAnalysisDetail().score() + " with "
                        + event.scoreAnalysisDetail().constraints().get(0).matches().size() + " matches");
                return sendResult.get();
            }

            // The remaining Emitter methods do nothing or answer fixed values; only send with an
            // event is exercised.
            @Override
            public <M extends Message<? extends ScoreAnalysisComputedEvent>> void send(M message) {
            }

            @Override
            public void complete() {
            }

            @Override
            public void error(Exception e) {
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean hasRequests() {
                return true;
            }
        }).process(new Schedule(2), new Schedule(2), "run-1");
    }
}
