/*
 * Tests InsightsProducer by passing solver events to its handlers and checking what it sends. Each
 * handler turns an event into an insights event and hands it, with a priority and an operation
 * name, to the sender given to the constructor. In these tests that sender is record, which
 * appends to the shared list sent, so assertions read the sends in call order. The producer helper
 * fixes the model id, version and build info, and the tests vary connector, URL, model resource
 * and tenant to find configurations that send nothing. MetricsModel and PlainModel are models with
 * and without metrics and weight overrides.
 */
package ai.timefold.solver.enterprise.service.quarkus.insights;

import static org.assertj.core.api.Assertions.assertThat;

import ai.timefold.solver.core.api.domain.solution.ConstraintWeightOverrides;
import ai.timefold.solver.core.api.score.SimpleScore;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisConstraintDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisMatchDetail;
import ai.timefold.solver.enterprise.service.definition.internal.ScoreAnalysisComputedEvent;
import ai.timefold.solver.enterprise.service.insights.client.api.InsightsServiceClient.Priority;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.AbstractEvent;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.InsightEvent;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.Model;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.PlanningSolutionEvent;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.Run;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.RunMetadata;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.ScoreAnalysisEvent;
import ai.timefold.solver.enterprise.service.quarkus.insights.mapper.PlanningSolutionEventMapper;
import ai.timefold.solver.service.definition.api.ModelConstraintJustification;
import ai.timefold.solver.service.definition.api.SolverModel;
import ai.timefold.solver.service.definition.api.SolvingStatus;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.api.metrics.InputMetricsAware;
import ai.timefold.solver.service.definition.api.metrics.ModelInputMetrics;
import ai.timefold.solver.service.definition.api.metrics.ModelOutputMetrics;
import ai.timefold.solver.service.definition.api.metrics.OutputMetricsAware;
import ai.timefold.solver.service.definition.api.validation.LegacyValidationResult;
import ai.timefold.solver.service.definition.internal.descriptor.ModelBuildInfo;
import ai.timefold.solver.service.definition.internal.events.BestSolutionEvent;
import ai.timefold.solver.service.definition.internal.events.DatasetComputedEvent;
import ai.timefold.solver.service.definition.internal.events.DatasetValidatedEvent;
import ai.timefold.solver.service.definition.internal.events.FinalBestSolutionEvent;
import ai.timefold.solver.service.definition.internal.events.InitSolutionEvent;
import ai.timefold.solver.service.definition.internal.events.ItemStarted;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class InsightsProducerTest {

    /**
     * Must parse as a UUID: the final event's tenant id is expected as UUID.fromString of it, and
     * a producer given the non-UUID "tenant-1" sends nothing.
     */
    static final String TENANT = "6f1c1f0e-9a3b-4d55-8a49-3c8a1c2f6a10";
    /**
     * Its second value is expected in two positions of RunMetadata, and its time string is
     * expected back as a parsed OffsetDateTime.
     */
    static final ModelBuildInfo BUILD_INFO =
            new ModelBuildInfo("1.4.0", "1.30.0", "2026-01-05T10:15:30+01:00", "main", "c0ffee");

    /**
     * Filled only by record, one entry per send. JUnit makes a new test instance for each test
     * method, so every test starts with an empty list.
     */
    private final List<Sent> sent = new ArrayList<>();

    @Test
    void solutionEventsAreMappedAndSentWithHighPriorityForTerminalStates() {
        // The rabbitmq connector sends even with an empty URL; with the http connector an empty
        // URL sends nothing, as the silent-producer test shows.
        var producer = producer("smallrye-rabbitmq", Optional.empty(), "schedules", TENANT);
        var runId = UUID.randomUUID().toString();
        // 90_700 ms is expected back as 90 in both metric maps. The single override is expected as
        // a map entry keyed by constraint name, with the score's toString as its value.
        var model = new MetricsModel(ConstraintWeightOverrides.of(Map.of("Late shift", SimpleScore.of(-3))),
                new Metrics(Duration.ofMillis(90_700), 4));

        // A completed status gives HIGH priority, as the first expected priority shows.
        producer.onFinalBestSolution(new FinalBestSolutionEvent(metadata(runId, SolvingStatus.SOLVING_COMPLETED), model,
                "June plan", "Acme"));
        // A null status still yields an event for the same run, sent with NORMAL priority.
        producer.onBestSolution(new BestSolutionEvent(metadata(runId, null), model, "June plan", "Acme"));
        // PlainModel has no metrics and null overrides, so this event is expected to carry empty
        // metric maps and null overrides.
        producer.onInitSolution(new InitSolutionEvent(metadata(runId, null), new PlainModel(), "June plan", "Acme"));
        // The trailing true comes back as getSolveRequested() true on the fourth event.
        producer.onDatasetComputed(new DatasetComputedEvent(metadata(runId, SolvingStatus.DATASET_COMPUTED),
                new PlainModel(), "June plan", "Acme", true));
        // A Metadata alone carries the validation result; DatasetValidatedEvent takes no plan or
        // tenant name, so its plan name is expected to be null.
        var invalid = metadata(runId, SolvingStatus.DATASET_INVALID);
        invalid.setValidationResult(new LegacyValidationResult(List.of("No employees")));
        producer.onDatasetValidated(new DatasetValidatedEvent(invalid));
        // A run start with a failed status is expected to be sent with HIGH priority. Priority
        // follows the status, not the handler.
        producer.onRunStarted(new ItemStarted(metadata(runId, SolvingStatus.SOLVING_FAILED)));

        // The order matches the calls only if each handler sends before it returns.
        assertThat(sent).extracting(Sent::operation).containsExactly("schedule-final-solution", "schedule-solution",
                "init-schedule-solution", "dataset-computed", "dataset-validated", "schedule-started");
        assertThat(sent).extracting(Sent::priority).containsExactly(Priority.HIGH, Priority.NORMAL, Priority.NORMAL,
                Priority.NORMAL, Priority.NORMAL, Priority.HIGH);
        // Every event here must be a PlanningSolutionEvent; any other type fails the test with a
        // ClassCastException.
        var events = sent.stream().map(s -> (PlanningSolutionEvent) s.event()).toList();

        var finalEvent = events.get(0);
        assertThat(finalEvent.getTenantId()).isEqualTo(UUID.fromString(TENANT));
        assertThat(finalEvent.getModel()).isEqualTo(new Model("employee-scheduling", "v1", "schedules"));
        assertThat(finalEvent.getRun()).isEqualTo(new Run(UUID.fromString(runId), SolvingStatus.SOLVING_COMPLETED));
        // The third and fourth values are expected as the second build value and the parsed build
        // time.
        assertThat(finalEvent.getMetadata()).isEqualTo(new RunMetadata("1.4.0", "1.30.0", "1.30.0",
                OffsetDateTime.parse("2026-01-05T10:15:30+01:00"), "main", "c0ffee"));
        assertThat(finalEvent.getPlanName()).isEqualTo("June plan");
        assertThat(finalEvent.getTenantName()).isEqualTo("Acme");
        // Durations are whole seconds, fractions cut off.
        assertThat(finalEvent.getOutputMetrics()).isEqualTo(Map.of("travelTime", 90L, "visits", 4));
        assertThat(finalEvent.getInputMetrics()).isEqualTo(Map.of("travelTime", 90L, "visits", 4));
        assertThat(finalEvent.getConstraintWeightOverrides())
                .containsExactly(Map.entry("Late shift", SimpleScore.of(-3).toString()));
        assertThat(finalEvent.isInitSolution()).isFalse();
        // Only the dataset-computed event sets this field; a final solution leaves it null.
        assertThat(finalEvent.getSolveRequested()).isNull();

        var initEvent = events.get(2);
        assertThat(initEvent.isInitSolution()).isTrue();
        assertThat(initEvent.getOutputMetrics()).isEmpty();
        assertThat(initEvent.getInputMetrics()).isEmpty();
        assertThat(initEvent.getConstraintWeightOverrides()).isNull();
        assertThat(events.get(3).getSolveRequested()).isTrue();
        assertThat(events.get(4).getValidationResult().errors()).containsExactly("No employees");
        assertThat(events.get(4).getPlanName()).isNull();
        // All six events must name the one run id, whatever their status.
        assertThat(events).extracting(e -> e.getRun().id()).containsOnly(UUID.fromString(runId));
    }

    /**
     * Score analysis has its own event type: every score is turned into its toString, and the
     * event must survive a JSON round trip through a plain ObjectMapper.
     */
    @Test
    void scoreAnalysisIsSentWithHighPriorityAndScoresAsStrings() throws Exception {
        var producer = producer("quarkus-http", Optional.of("http://127.0.0.1:1/insights"), "schedules", TENANT);
        var runId = UUID.randomUUID();
        // Total -6 with one constraint, "Late shift", of weight -3 and score -6. It has one match
        // of -3 with a null justification, and a match count of 2.
        var detail = new ScoreAnalysisDetail<>(SimpleScore.of(-6), List.of(new ScoreAnalysisConstraintDetail<>(
                "Late shift", SimpleScore.of(-3), SimpleScore.of(-6),
                List.of(new ScoreAnalysisMatchDetail<SimpleScore, ModelConstraintJustification>(SimpleScore.of(-3),
                        null)),
                2)));

        producer.onScoreAnalysisComputed(new ScoreAnalysisComputedEvent(runId.toString(), detail));
        // A run id that is no UUID drops the event.
        producer.onScoreAnalysisComputed(new ScoreAnalysisComputedEvent("run-1", detail));

        // Only the UUID run id was sent.
        assertThat(sent).singleElement().satisfies(s -> {
            assertThat(s.priority()).isEqualTo(Priority.HIGH);
            assertThat(s.operation()).isEqualTo("score-analysis-computed");
            var event = (ScoreAnalysisEvent) s.event();
            // A score analysis carries no solving status, so the run's status is null.
            assertThat(event.getRun()).isEqualTo(new Run(runId, null));
            assertThat(event.getModel()).isEqualTo(new Model("employee-scheduling", "v1", "schedules"));
            // The structure stays as it was; only the score objects become strings, so the -3
            // match becomes its string form with a null justification.
            assertThat(event.getScoreAnalysis()).isEqualTo(new ScoreAnalysisDetail<>(SimpleScore.of(-6).toString(),
                    List.of(new ScoreAnalysisConstraintDetail<>("Late shift", SimpleScore.of(-3).toString(),
                            SimpleScore.of(-6).toString(),
                            List.of(new ScoreAnalysisMatchDetail<>(SimpleScore.of(-3).toString(), null)), 2))));
        });
        // A plain reader takes it back by its type name.
        var plainMapper = new ObjectMapper().findAndRegisterModules();
        // readValue against the abstract base type must yield the concrete ScoreAnalysisEvent, and
        // its string scores must compare equal after the round trip.
        var readBack = plainMapper.readValue(plainMapper.writeValueAsBytes(sent.get(0).event()), AbstractEvent.class);
        assertThat(((ScoreAnalysisEvent) readBack).getScoreAnalysis())
                .isEqualTo(((ScoreAnalysisEvent) sent.get(0).event()).getScoreAnalysis());
    }

    @Test
    void nothingIsSentWhenDisabledConfigIsMissingOrNoRunIsKnown() {
        var runId = UUID.randomUUID().toString();
        // This event would be sent by a fully configured producer, so only the configuration can
        // explain silence.
        var event = new FinalBestSolutionEvent(metadata(runId, SolvingStatus.SOLVING_COMPLETED), new PlainModel(), "p",
                "t");
        var analysis = new ScoreAnalysisComputedEvent(runId, new ScoreAnalysisDetail<>(SimpleScore.of(0), List.of()));
        // In order: the http connector with no URL, no tenant, a tenant that is not a UUID, and no
        // model resource. The last two have an empty model version and an empty model id.
        var silentProducers = List.of(
                producer("quarkus-http", Optional.empty(), "schedules", TENANT),
                producer(null, Optional.empty(), "schedules", null),
                producer(null, Optional.empty(), "schedules", "tenant-1"),
                producer(null, Optional.empty(), null, TENANT),
                new InsightsProducer(() -> Optional.empty(), Optional.of("m"), Optional.empty(), Optional.of("r"),
                        Optional.of(TENANT), BUILD_INFO, null, this::record, new PlanningSolutionEventMapper(),
                        new ObjectMapper()),
                new InsightsProducer(() -> Optional.empty(), Optional.empty(), Optional.of("v1"), Optional.of("r"),
                        Optional.of(TENANT), BUILD_INFO, null, this::record, new PlanningSolutionEventMapper(),
                        new ObjectMapper()));
        // Both handlers run for every producer, so a leak from either one appears in sent.
        for (var producer : silentProducers) {
            producer.onFinalBestSolution(event);
            producer.onScoreAnalysisComputed(analysis);
        }
        // An event without metadata names no run: the mapper gives nothing to send.
        producer(null, Optional.empty(), "schedules", TENANT).onRunStarted(new ItemStarted(null));

        // No send from any of the calls above.
        assertThat(sent).isEmpty();
    }

    @Test
    void publishFailuresAreOnlyLoggedAndTheNextEventIsSent() {
        var published = new ArrayList<String>();
        // Uses its own sender instead of record, so it can count the calls and fail on the first
        // one.
        var producer = new InsightsProducer(() -> Optional.empty(), Optional.of("m"), Optional.of("v1"),
                Optional.of("r"), Optional.of(TENANT), BUILD_INFO, "smallrye-rabbitmq", (event, priority, operation) -> {
                    published.add(operation);
                    // Only the first call throws, after its operation has been recorded.
                    if (published.size() == 1) {
                        throw new IllegalStateException("broker gone");
                    }
                }, new PlanningSolutionEventMapper(), new ObjectMapper());
        var runId = UUID.randomUUID().toString();

        producer.onFinalBestSolution(new FinalBestSolutionEvent(metadata(runId, SolvingStatus.SOLVING_COMPLETED),
                new PlainModel(), "p", "t"));
        producer.onScoreAnalysisComputed(
                new ScoreAnalysisComputedEvent(runId, new ScoreAnalysisDetail<>(SimpleScore.of(0), List.of())));

        // If the exception escaped onFinalBestSolution, the test would stop before the second call
        // and this list would hold one entry.
        assertThat(published).containsExactly("schedule-final-solution", "score-analysis-computed");
    }

    /**
     * The model id and version are always set; a null modelResource or tenant becomes an empty
     * Optional. The URL supplier returns the given Optional on every call.
     */
    private InsightsProducer producer(String connector, Optional<String> url, String modelResource, String tenant) {
        return new InsightsProducer(() -> url, Optional.of("employee-scheduling"), Optional.of("v1"),
                Optional.ofNullable(modelResource), Optional.ofNullable(tenant), BUILD_INFO, connector, this::record,
                new PlanningSolutionEventMapper(), new ObjectMapper().findAndRegisterModules());
    }

    private void record(InsightEvent event, Priority priority, String operation) {
        sent.add(new Sent(event, priority, operation));
    }

    /**
     * status may be null; the tests use this for events sent without a solving status.
     */
    static Metadata<?> metadata(String runId, SolvingStatus status) {
        var metadata = new Metadata<>(runId);
        metadata.setSolverStatus(status);
        return metadata;
    }

    record Sent(InsightEvent event, Priority priority, String operation) {
    }

    /**
     * One instance serves as both input and output metrics, so both expected metric maps are the
     * same.
     */
    record Metrics(Duration travelTime, int visits) implements ModelInputMetrics, ModelOutputMetrics {
    }

    /**
     * The component is named getConstraintWeightOverrides so that its record accessor is the
     * SolverModel method.
     */
    record MetricsModel(ConstraintWeightOverrides<SimpleScore> getConstraintWeightOverrides, Metrics metrics)
            implements
                SolverModel<SimpleScore>,
                InputMetricsAware<Metrics>,
                OutputMetricsAware<Metrics> {

        @Override
        public Metrics getInputMetrics() {
            return metrics;
        }

        @Override
        public Metrics getOutputMetrics() {
            return metrics;
        }
    }

    /**
     * Returns null overrides, which the expected init event shows as null weight overrides.
     */
    record PlainModel() implements SolverModel<SimpleScore> {

        @Override
        public ConstraintWeightOverrides<SimpleScore> getConstraintWeightOverrides() {
            return null;
        }
    }
}
