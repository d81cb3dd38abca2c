/*
 * Supplies score-analysis test fixtures built around one Schedule record that is solver model,
 * model input and model output at once. Solver answers analyze with one 'Overlap' constraint
 * scored at minus the overlap count, and records each fetch policy it is asked with. Service hands
 * that Solver to AbstractScoreAnalysisService. Storage serves run inputs from a map the tests
 * fill, and logs each stored analysis instead of keeping it.
 */
package ai.timefold.solver.enterprise.service.worker.impl.analysis;

import static ai.timefold.solver.core.api.solver.ScoreAnalysisFetchPolicy.FETCH_ALL;

import ai.timefold.solver.core.api.domain.solution.ConstraintWeightOverrides;
import ai.timefold.solver.core.api.score.SimpleScore;
import ai.timefold.solver.core.api.score.analysis.ConstraintAnalysis;
import ai.timefold.solver.core.api.score.analysis.MatchAnalysis;
import ai.timefold.solver.core.api.score.analysis.ScoreAnalysis;
import ai.timefold.solver.core.api.score.stream.ConstraintRef;
import ai.timefold.solver.core.api.score.stream.DefaultConstraintJustification;
import ai.timefold.solver.core.api.solver.ScoreAnalysisFetchPolicy;
import ai.timefold.solver.core.api.solver.SolutionManager;
import ai.timefold.solver.enterprise.core.score.analysis.DefaultMatchAnalysis;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisDetail;
import ai.timefold.solver.enterprise.service.storage.core.internal.AbstractStorageEnterpriseService;
import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelConstraintJustification;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.ModelOutput;
import ai.timefold.solver.service.definition.api.SolverInput;
import ai.timefold.solver.service.definition.api.SolverModel;
import ai.timefold.solver.service.definition.api.domain.Configuration;
import ai.timefold.solver.service.definition.api.metrics.ModelInputMetrics;
import ai.timefold.solver.service.definition.api.metrics.ModelOutputMetrics;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * A model whose input, output and solver model are one schedule with a number of overlapping shifts, and the parts
 * the platform plays around it.
 */
final class TestModel {

    /**
     * overlaps drives Solver's whole answer: it is the match count and, negated, the score, so 0
     * gives score 0 and an empty match list.
     */
    record Schedule(int overlaps) implements SolverModel<SimpleScore>, ModelInput, ModelOutput {

        @Override
        public ConstraintWeightOverrides<SimpleScore> getConstraintWeightOverrides() {
            return null;
        }
    }

    /**
     * Justifies every match after the first in Solver's analysis, with text 'shift ' plus the
     * match index, e.g. 'shift 2' for the third match.
     */
    record Reason(String text) implements ModelConstraintJustification {
    }

    /**
     * Overrides and the two metrics classes have no members; they only fill Storage's type
     * parameters, and the metrics classes are what Storage's class getters report.
     */
    static final class Overrides implements ModelConfigOverrides {
    }

    static final class InputMetrics implements ModelInputMetrics {
    }

    static final class OutputMetrics implements ModelOutputMetrics {
    }

    /**
     * Plays the solver: each overlap is a match of -1 on "Overlap", the first one with the default justification;
     * the matches are only given when all are fetched.
     */
    static final class Solver implements SolutionManager<Schedule, SimpleScore> {

        /**
         * Fetch policies in call order, so a test can check whether matches were asked for;
         * analyze is synchronized because this ArrayList is not safe for concurrent adds.
         */
        final List<ScoreAnalysisFetchPolicy> fetched = new ArrayList<>();

        @Override
        public synchronized ScoreAnalysis<SimpleScore> analyze(Schedule schedule, ScoreAnalysisFetchPolicy fetchPolicy) {
            fetched.add(fetchPolicy);
            // For 3 overlaps this yields three matches of -1: index 0 with
            // DefaultConstraintJustification, then Reason 'shift 1' and 'shift 2'. The cast widens
            // each element so toList gives a List of MatchAnalysis.
            var matches = IntStream.range(0, schedule.overlaps())
                    .mapToObj(i -> (MatchAnalysis<SimpleScore>) new DefaultMatchAnalysis<>(new ConstraintRef("Overlap"),
                            SimpleScore.of(-1), i == 0 ? new DefaultConstraintJustification() : new Reason("shift " + i)))
                    .toList();
            var score = SimpleScore.of(-schedule.overlaps());
            // Matches are null unless the policy is FETCH_ALL, while the count schedule.overlaps()
            // is passed either way, so a summary still tells how many matches there were.
            return new ScoreAnalysis<>(score, List.of(new ConstraintAnalysis<>("Overlap", SimpleScore.of(-1), score,
                    fetchPolicy == FETCH_ALL ? matches : null, schedule.overlaps())));
        }
    }

    /**
     * Shaped like the service the build generates for a model.
     */
    static final class Service extends AbstractScoreAnalysisService<SimpleScore, Reason, Schedule> {

        private final boolean justifications;

        Service(Solver solver, boolean justifications) {
            super(solver);
            this.justifications = justifications;
        }

        @Override
        public boolean supportsJustifications() {
            return justifications;
        }
    }

    /**
     * Keeps the runs' inputs and the stored analyses in memory, and notes each store in the log.
     */
    static final class Storage extends
            AbstractStorageEnterpriseService<Schedule, Overrides, InputMetrics, OutputMetrics, Schedule, SimpleScore, Reason> {

        /**
         * Run id to the input it was started with, filled by tests; an id never put here gives
         * null from getSolverInput.
         */
        final Map<String, SolverInput<Schedule, Schedule, Overrides>> inputs = new HashMap<>();
        /**
         * One line per stored analysis, 'stored <id> <score>', e.g. 'stored r1 -3' for a score of
         * -3; nothing else of the analysis is kept.
         */
        final List<String> log = new ArrayList<>();

        @Override
        public SolverInput<Schedule, Schedule, Overrides> getSolverInput(String id) {
            return inputs.get(id);
        }

        @Override
        public void storeScoreAnalysis(String id, ScoreAnalysisDetail<SimpleScore, Reason> scoreAnalysisDetail) {
            log.add("stored " + id + " " + scoreAnalysisDetail.score());
        }

        @Override
        protected Class<?> getModelInputClass() {
            return Schedule.class;
        }

        @Override
        protected Class<?> getInputMetricsClass() {
            return InputMetrics.class;
        }

        @Override
        protected Class<?> getOutputMetricsClass() {
            return OutputMetrics.class;
        }

        @Override
        protected TypeReference<Configuration<Overrides>> getConfigurationClass() {
            // The anonymous subclass keeps the full generic type Configuration<Overrides>, which a
            // Class object cannot carry, so the type argument is not lost to erasure.
            return new TypeReference<>() {
            };
        }
    }
}
