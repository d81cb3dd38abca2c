/*
 * Checks the caching score-analysis facade over the TestModel types, where a Schedule with n
 * overlaps scores -n. The solver records each fetch policy it is asked for, and the storage maps
 * run ids to stored inputs. The anonymous enrichment and converter below let tests see whether a
 * model was enriched and which model configs were converted. Live runs are analysed from solution
 * events, stored runs from storage, and an explicit input directly. The checks count fetches to
 * tell cached results from fresh analysis.
 */
package ai.timefold.solver.enterprise.service.worker.impl.analysis;

import static ai.timefold.solver.core.api.solver.ScoreAnalysisFetchPolicy.FETCH_ALL;
import static ai.timefold.solver.core.api.solver.ScoreAnalysisFetchPolicy.FETCH_MATCH_COUNT;
import static org.assertj.core.api.Assertions.assertThat;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.api.score.SimpleScore;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.InputMetrics;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.OutputMetrics;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.Overrides;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.Reason;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.Schedule;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.Service;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.Solver;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.Storage;
import ai.timefold.solver.service.definition.api.SolverInput;
import ai.timefold.solver.service.definition.api.SolverModel;
import ai.timefold.solver.service.definition.api.domain.Configuration;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.api.domain.ModelConfig;
import ai.timefold.solver.service.definition.api.enrichment.SolverModelEnrichmentDirectorService;
import ai.timefold.solver.service.definition.internal.events.BestSolutionEvent;
import ai.timefold.solver.service.definition.internal.events.FinalBestSolutionEvent;
import ai.timefold.solver.service.definition.internal.events.InitSolutionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractCachingEventAwareScoreAnalysisFacadeTest {

    /**
     * Records every fetch policy used, so its size counts real analyses.
     */
    private final Solver solver = new Solver();
    /**
     * Runs stored by id, read when a run is not known from events.
     */
    private final Storage storage = new Storage();
    /**
     * Every model config that reached the converter, null included.
     */
    private final List<ModelConfig<Overrides>> convertedConfigs = new ArrayList<>();
    /**
     * What accepts answers; false until a test sets it.
     */
    private boolean enrichmentAccepts;

    /**
     * Enrichment adds an overlap; the model is the output when there is one, else the input.
     */
    private final AbstractCachingEventAwareScoreAnalysisFacade<SimpleScore, Reason, Schedule, Schedule, Schedule, Overrides, InputMetrics, OutputMetrics> facade =
            facade(true);

    /**
     * The facade class is abstract, so an empty anonymous subclass is built; justifications tells
     * the Service whether it supports justification matches.
     */
    private AbstractCachingEventAwareScoreAnalysisFacade<SimpleScore, Reason, Schedule, Schedule, Schedule, Overrides, InputMetrics, OutputMetrics> facade(
            boolean justifications) {
        return new AbstractCachingEventAwareScoreAnalysisFacade<>(new Service(solver, justifications), storage,
                    new SolverModelEnrichmentDirectorService() {
                        @Override
                        public boolean accepts(SolverModel<?> solverModel) {
                            return enrichmentAccepts;
                        }

                        @Override
                        public SolverModel<? extends Score<?>> enrich(SolverModel<?> solverModel) {
                            // Adds one overlap, so enrichment lowers the score by one.
                            return new Schedule(((Schedule) solverModel).overlaps() + 1);
                        }
                    }, (modelInput, modelConfig, modelOutput) -> {
                        convertedConfigs.add(modelConfig);
                        // Records the config, then picks the output if present, else the input.
                        return modelOutput.orElse(modelInput);
                    }) {
        };
    }

    @Test
    void inputIsAlwaysEnrichedAndAnalysedAsAsked() {
        ModelConfig<Overrides> config = ModelConfig.empty();

        // Enrichment happens although accepts still answers false, so Schedule(1) scores -2;
        // without justifications, only match counts are fetched.
        assertThat(facade.analyze(new Schedule(1), config, false).score()).isEqualTo(SimpleScore.of(-2));
        assertThat(convertedConfigs).containsExactly(config);
        assertThat(solver.fetched).containsExactly(FETCH_MATCH_COUNT);
    }

    @Test
    void liveRunIsAnalysedOnceForEachSolutionAndForgottenAtTheFinalOne() {
        // The initial solution of run-1, with two overlaps, becomes the live model for that run.
        facade.onInitSolution(new InitSolutionEvent(new Metadata<>("run-1"), new Schedule(2), "plan", "tenant"));
        var withJustifications = facade.analyze("run-1", true);
        var withoutJustifications = facade.analyze("run-1", false);

        // Both calls are served from one FETCH_ALL analysis. With justifications it lists both
        // matches; without them the matches are dropped but the count of 2 is kept. Asking again
        // returns an equal result with no new fetch.
        assertThat(withJustifications.constraints().get(0).matches()).hasSize(2);
        assertThat(withoutJustifications.score()).isEqualTo(SimpleScore.of(-2));
        assertThat(withoutJustifications.constraints()).singleElement()
                .satisfies(constraint -> assertThat(constraint.matches()).isEmpty())
                .satisfies(constraint -> assertThat(constraint.matchCount()).isEqualTo(2));
        assertThat(facade.analyze("run-1", true)).isEqualTo(withJustifications);
        assertThat(solver.fetched).containsExactly(FETCH_ALL);

        // A new best solution replaces the cached analysis, now -1 with one overlap, at the cost
        // of a second fetch.
        facade.onBestSolution(new BestSolutionEvent(new Metadata<>("run-1"), new Schedule(1), "plan", "tenant"));
        assertThat(facade.analyze("run-1", false).score()).isEqualTo(SimpleScore.of(-1));
        assertThat(solver.fetched).containsExactly(FETCH_ALL, FETCH_ALL);

        facade.onFinalBestSolution(new FinalBestSolutionEvent(new Metadata<>("run-1"), new Schedule(1), "plan", "t"));
        // After the final best solution the run is forgotten, and storage holds no run-1, so the
        // answer is null; live runs never reach the converter.
        assertThat(facade.analyze("run-1", false)).isNull();
        assertThat(convertedConfigs).isEmpty();
    }

    @Test
    void storedRunIsRebuiltFromItsOutputAndEnrichedOnlyWhenAccepted() {
        ModelConfig<Overrides> config = ModelConfig.empty();
        // run-2 has input 1 and output 3 with a model config; run-3 has only input 1 and no
        // configuration.
        storage.inputs.put("run-2", new SolverInput<>(new Schedule(1), new Schedule(3), new Configuration<>(null, config)));
        storage.inputs.put("run-3", new SolverInput<>(new Schedule(1), null, null));

        // The output is used and enrichment is not accepted yet, so the score is -3.
        assertThat(facade.analyze("run-2", false).score()).isEqualTo(SimpleScore.of(-3));
        enrichmentAccepts = true;
        // With no output, the input of 1 is used and, now accepted, enriched to 2, giving -2; its
        // config reaches the converter as null.
        assertThat(facade.analyze("run-3", false).score()).isEqualTo(SimpleScore.of(-2));
        assertThat(convertedConfigs).containsExactly(config, null);

        storage.inputs.clear();
        // With storage emptied, run-2 still comes from the cache, while the never-seen run-4
        // yields null.
        assertThat(facade.analyze("run-2", false).score()).isEqualTo(SimpleScore.of(-3));
        assertThat(facade.analyze("run-4", false)).isNull();
        // Stored runs are fetched with FETCH_ALL even when no justifications were asked for, and
        // the cached run-2 added no fetch.
        assertThat(solver.fetched).containsExactly(FETCH_ALL, FETCH_ALL);
    }

    @Test
    void runOfAModelWithoutJustificationsIsAnalysedWithMatchCounts() {
        storage.inputs.put("run-5", new SolverInput<>(new Schedule(2), null, null));

        // For a model without justification support, the stored run is analysed with match counts
        // only, and the count of 2 is still there.
        assertThat(facade(false).analyze("run-5", false).constraints()).singleElement()
                .satisfies(constraint -> assertThat(constraint.matchCount()).isEqualTo(2));
        assertThat(solver.fetched).containsExactly(FETCH_MATCH_COUNT);
    }
}
