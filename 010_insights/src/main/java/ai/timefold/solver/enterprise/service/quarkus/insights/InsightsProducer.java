/*
 * Listens on reactive messaging channels for solver and dataset lifecycle events, turns each one
 * into an Insights event tagged with tenant, model and build metadata, and publishes it through
 * the Insights client. The constructor fixes all shared state once: model identity from config, a
 * copied ObjectMapper that writes Durations as whole seconds, the build metadata record, and
 * whether publishing is enabled at all. Every listener except score analysis funnels into
 * onSolutionEvent, which checks the enabled flag and each identity value before mapping, then
 * picks a priority from the mapped run status. Errors thrown by the client's publish call are
 * logged, not rethrown.
 */
package ai.timefold.solver.enterprise.service.quarkus.insights;

import ai.timefold.solver.core.api.domain.solution.ConstraintWeightOverrides;
import ai.timefold.solver.enterprise.service.definition.internal.ScoreAnalysisComputedEvent;
import ai.timefold.solver.enterprise.service.insights.client.api.InsightsServiceClient;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.InsightEvent;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.Model;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.PlanningSolutionEvent;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.Run;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.RunMetadata;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.ScoreAnalysisEvent;
import ai.timefold.solver.enterprise.service.quarkus.insights.config.InsightsRuntimeConfig;
import ai.timefold.solver.enterprise.service.quarkus.insights.mapper.MappingContext;
import ai.timefold.solver.enterprise.service.quarkus.insights.mapper.PlanningSolutionEventMapper;
import ai.timefold.solver.service.definition.api.SolvingStatus;
import ai.timefold.solver.service.definition.api.metrics.InputMetricsAware;
import ai.timefold.solver.service.definition.api.metrics.OutputMetricsAware;
import ai.timefold.solver.service.definition.internal.descriptor.ModelBuildInfo;
import ai.timefold.solver.service.definition.internal.events.AbstractDatasetEvent;
import ai.timefold.solver.service.definition.internal.events.BestSolutionEvent;
import ai.timefold.solver.service.definition.internal.events.DatasetComputedEvent;
import ai.timefold.solver.service.definition.internal.events.DatasetCreatedEvent;
import ai.timefold.solver.service.definition.internal.events.DatasetValidatedEvent;
import ai.timefold.solver.service.definition.internal.events.FailedSolutionEvent;
import ai.timefold.solver.service.definition.internal.events.FinalBestSolutionEvent;
import ai.timefold.solver.service.definition.internal.events.InitSolutionEvent;
import ai.timefold.solver.service.definition.internal.events.ItemStarted;
import ai.timefold.solver.service.definition.internal.events.SolverWorkerEvent;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import io.smallrye.common.annotation.RunOnVirtualThread;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.IOException;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.microprofile.reactive.messaging.Incoming;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class InsightsProducer {

    private static final Logger LOGGER = LoggerFactory.getLogger(InsightsProducer.class);

    private static final String QUARKUS_HTTP = "quarkus-http";

    /**
     * Stays false only when the connector is quarkus-http and no URL is configured; any other
     * connector turns publishing on even without a URL.
     */
    boolean enabled = false;
    /**
     * All four identity values are required; if any is absent, each listener logs a warning and
     * drops the event instead of failing.
     */
    Optional<String> model;
    Optional<String> modelVersion;
    Optional<String> modelResource;
    Optional<String> tenant;

    InsightsServiceClient client;

    PlanningSolutionEventMapper mapper;

    ObjectMapper objectMapper;

    /**
     * Built once here and attached unchanged to every outgoing event.
     */
    RunMetadata runMetadata;

    @Inject
    public InsightsProducer(
            final InsightsRuntimeConfig config,
            @org.eclipse.microprofile.config.inject.ConfigProperty(
                    name = "ai.timefold.platform.model") Optional<String> model,
            @org.eclipse.microprofile.config.inject.ConfigProperty(
                    name = "ai.timefold.platform.model-version") Optional<String> modelVersion,
            @org.eclipse.microprofile.config.inject.ConfigProperty(
                    name = "ai.timefold.platform.model-resource") Optional<String> modelResource,
            @org.eclipse.microprofile.config.inject.ConfigProperty(
                    name = "ai.timefold.platform.tenant.id") Optional<String> tenant,
            final ModelBuildInfo modelBuildInfo, @org.eclipse.microprofile.config.inject.ConfigProperty(
                    name = "mp.messaging.outgoing.insights.connector") String connector,
            final InsightsServiceClient client, final PlanningSolutionEventMapper mapper, final ObjectMapper objectMapper) {
        this.model = model;
        this.modelVersion = modelVersion;
        this.modelResource = modelResource;
        this.tenant = tenant;
        this.client = client;
        this.mapper = mapper;
        // ObjectMapper.copy keeps the injected mapper untouched, so the seconds-based Duration
        // serializer affects only conversions made by this class.
        this.objectMapper = withDurationsAsSeconds(objectMapper);

        String buildTime = modelBuildInfo.buildTime();
        this.runMetadata = new RunMetadata(
                modelBuildInfo.version(),
                modelBuildInfo.solverVersion(),
                modelBuildInfo.solverVersion(),
                buildTime == null ? null : OffsetDateTime.parse(buildTime),
                modelBuildInfo.branch(),
                modelBuildInfo.buildCommit());

        // Example: connector "quarkus-http" with an empty url leaves enabled false; a different
        // connector with no url still sets it true.
        if (QUARKUS_HTTP.equals(connector) && config.url().isEmpty()) {
            LOGGER.info("Insights service URL is empty, events will not be sent");
        } else {
            enabled = true;
        }
    }

    /**
     * Registers the serializer on a copy and returns it, so callers can reuse a shared base mapper
     * without changing how it writes Durations.
     */
    public static ObjectMapper withDurationsAsSeconds(ObjectMapper base) {
        final ObjectMapper mapper = base.copy();
        final SimpleModule module = new SimpleModule();
        module.addSerializer(Duration.class, new DurationAsSecondsSerializer());
        mapper.registerModule(module);
        return mapper;
    }

    static class DurationAsSecondsSerializer extends JsonSerializer<Duration> {
        @Override
        public void serialize(Duration value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            if (value == null) {
                gen.writeNull();
            } else {
                // getSeconds drops the fraction, so a duration of 1 minute 30.5 seconds is written
                // as 90.
                gen.writeNumber(value.getSeconds());
            }
        }
    }

    /**
     * Each listener passes its own channel name as the publish operation; only dataset-computed
     * also supplies a solveRequested flag.
     */
    @Incoming("schedule-started")
    @RunOnVirtualThread
    public void onRunStarted(ItemStarted event) {
        onSolutionEvent(event, "schedule-started", null);
    }

    @Incoming("init-schedule-solution")
    @RunOnVirtualThread
    public void onInitSolution(InitSolutionEvent event) {
        onSolutionEvent(event, "init-schedule-solution", null);
    }

    @Incoming("schedule-solution")
    @RunOnVirtualThread
    public void onBestSolution(BestSolutionEvent event) {
        onSolutionEvent(event, "schedule-solution", null);
    }

    @Incoming("schedule-final-solution")
    @RunOnVirtualThread
    public void onFinalBestSolution(FinalBestSolutionEvent event) {
        onSolutionEvent(event, "schedule-final-solution", null);
    }

    @Incoming("schedule-failed-solution")
    @RunOnVirtualThread
    public void onFailedSolution(FailedSolutionEvent event) {
        onSolutionEvent(event, "schedule-failed-solution", null);
    }

    @Incoming("dataset-created")
    @RunOnVirtualThread
    public void onDatasetCreated(DatasetCreatedEvent event) {
        onSolutionEvent(event, "dataset-created", null);
    }

    @Incoming("dataset-validated")
    @RunOnVirtualThread
    public void onDatasetValidated(DatasetValidatedEvent event) {
        onSolutionEvent(event, "dataset-validated", null);
    }

    @Incoming("dataset-computed")
    @RunOnVirtualThread
    public void onDatasetComputed(DatasetComputedEvent event) {
        // The only caller that passes a non-null solveRequested, taken from the event.
        onSolutionEvent(event, "dataset-computed", event.isSolveRequested());
    }

    @Incoming("score-analysis-computed")
    @RunOnVirtualThread
    public void onScoreAnalysisComputed(ScoreAnalysisComputedEvent event) {
        if (!enabled) {
            return;
        }
        // One shared warning covers all four missing values here, unlike the separate messages in
        // onSolutionEvent.
        if (model.isEmpty() || modelVersion.isEmpty() || modelResource.isEmpty()) {
            LOGGER.warn("Insights service enabled but missing model/tenant information.");
            return;
        }
        if (tenant.isEmpty()) {
            LOGGER.warn("Insights service enabled but missing model/tenant information.");
            return;
        }
        try {
            var insightEvent = new ScoreAnalysisEvent();
            // A tenant id that is not a UUID throws inside the try, so it is logged as a publish
            // failure rather than as the tenant warning used for other events.
            insightEvent.setTenantId(UUID.fromString(tenant.get()));
            insightEvent.setModel(new Model(model.get(), modelVersion.get(), modelResource.get()));
            // The event id must parse as a UUID; the run status is left null.
            insightEvent.setRun(new Run(UUID.fromString(event.id()), null));
            insightEvent.setMetadata(runMetadata);
            insightEvent.setScoreAnalysis(mapper.toScoreAnalysis(event.scoreAnalysisDetail()));

            LOGGER.debug("Publishing Insights score analysis event: {}", insightEvent);
            // Score analysis is always sent with HIGH priority, without the status-based choice in
            // getPriority.
            client.publish(insightEvent, InsightsServiceClient.Priority.HIGH, "score-analysis-computed");
        } catch (Exception e) {
            LOGGER.error("Failed to publish Insights score analysis event: {}", e.getMessage(), e);
        }
    }

    /**
     * Shared path for lifecycle events: it checks configuration, builds the mapping context, maps
     * the event by its runtime type, and publishes. solveRequested is null for every caller except
     * dataset-computed.
     */
    private void onSolutionEvent(final AbstractDatasetEvent event, final String operation, Boolean solveRequested) {
        if (!enabled) {
            return;
        }
        if (model.isEmpty()) {
            LOGGER.warn("Insights service enabled but missing model name information.");
            return;
        }
        if (modelVersion.isEmpty()) {
            LOGGER.warn("Insights service enabled but missing model version information.");
            return;
        }
        if (tenant.isEmpty()) {
            LOGGER.warn("Insights service enabled but missing tenant information.");
            return;
        }
        if (modelResource.isEmpty()) {
            LOGGER.warn("Insights service enabled but missing model resource information.");
            return;
        }

        MappingContext ctx;
        try {
            // UUID.fromString throws IllegalArgumentException for a malformed tenant id; it is
            // caught so that a bad config drops the event with a warning.
            ctx = new MappingContext(UUID.fromString(tenant.get()), model.get(), modelVersion.get(), modelResource.get(),
                    runMetadata);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Insights service enabled but the tenant id is not a UUID: {}", e.getMessage());
            return;
        }

        PlanningSolutionEvent mappedEvent = null;
        // SolverWorkerEvent is tested before DatasetValidatedEvent, so any event matching both
        // takes the worker branch.
        if (event instanceof SolverWorkerEvent swe) {
            // Metrics are converted to a generic map through the seconds-based mapper, so Duration
            // values appear as whole seconds; a model without metrics support yields an empty map.
            Map<String, Object> outputMetrics = swe.getModel() != null && swe.getModel() instanceof OutputMetricsAware<?> oma
                    ? objectMapper.convertValue(oma.getOutputMetrics(), new TypeReference<>() {
                    })
                    : new HashMap<>();
            Map<String, Object> inputMetrics = swe.getModel() != null && swe.getModel() instanceof InputMetricsAware<?> ima
                    ? objectMapper.convertValue(ima.getInputMetrics(), new TypeReference<>() {
                    })
                    : new HashMap<>();
            ConstraintWeightOverrides constraintWeightOverrides = null;
            if (swe.getModel() != null) {
                constraintWeightOverrides = swe.getModel().getConstraintWeightOverrides();
            }
            // The second-to-last flag is true only for init-solution events; overrides stay null
            // when the worker event has no model.
            mappedEvent = mapper.map(swe, ctx, outputMetrics, inputMetrics, swe.getPlanName(), swe.getTenantName(),
                    constraintWeightOverrides, swe instanceof InitSolutionEvent, solveRequested);
        } else if (event instanceof DatasetValidatedEvent dve) {
            mappedEvent = mapper.map(dve, ctx);
        } else {
            // Remaining dataset events (created, computed) are mapped using only the event and the
            // context.
            mappedEvent = mapper.map(event, ctx);
        }

        // The mapper may return null, and in that case nothing is published. Mapping errors are
        // outside the try and are not caught here.
        if (mappedEvent != null) {
            LOGGER.debug("Publishing Insights event: {}", mappedEvent);
            try {
                client.publish(mappedEvent, getPriority(mappedEvent), operation);
            } catch (Exception e) {
                LOGGER.error("Failed to publish Insights event: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * Returns HIGH for a planning-solution event whose run is completed, failed or incomplete. A
     * null run, any other status, or any other event type gets NORMAL.
     */
    private InsightsServiceClient.Priority getPriority(InsightEvent event) {
        if (event instanceof PlanningSolutionEvent psEvent) {
            if (psEvent.getRun() != null
                    && (psEvent.getRun().status() == SolvingStatus.SOLVING_COMPLETED
                            || psEvent.getRun().status() == SolvingStatus.SOLVING_FAILED
                            || psEvent.getRun().status() == SolvingStatus.SOLVING_INCOMPLETE)) {
                return InsightsServiceClient.Priority.HIGH;
            }
        }
        return InsightsServiceClient.Priority.NORMAL;
    }
}
