/*
 * Builds Insights PlanningSolutionEvents from the service's dataset and solver events. The
 * AbstractDatasetEvent overload does the shared work: it copies tenant, model and run metadata
 * from the MappingContext, and the run id and solver status from the event's metadata. The solver
 * and validation overloads call it first and add their own fields only when it returns an event.
 * toScoreAnalysis separately rewrites a score analysis with every score as a string.
 */
package ai.timefold.solver.enterprise.service.quarkus.insights.mapper;

import ai.timefold.solver.core.api.domain.solution.ConstraintWeightOverrides;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisConstraintDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisMatchDetail;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.Model;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.PlanningSolutionEvent;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.Run;
import ai.timefold.solver.service.definition.api.ModelConstraintJustification;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.internal.events.AbstractDatasetEvent;
import ai.timefold.solver.service.definition.internal.events.DatasetValidatedEvent;
import ai.timefold.solver.service.definition.internal.events.SolverWorkerEvent;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Turns the service's dataset and solver events into Insights events. An event without metadata
 * names no run, so it maps to null and is not sent.
 */
@ApplicationScoped
public class PlanningSolutionEventMapper {

    public PlanningSolutionEvent map(SolverWorkerEvent event, MappingContext context, Map<String, Object> outputMetrics,
            Map<String, Object> inputMetrics, String planName, String tenantName,
            ConstraintWeightOverrides<?> constraintWeightOverrides, boolean initSolution, Boolean solveRequested) {
        // The cast requires the worker event to also be an AbstractDatasetEvent. A null result
        // means the event had no metadata, and it is returned as is.
        PlanningSolutionEvent mappedEvent = map((AbstractDatasetEvent) event, context);
        if (mappedEvent != null) {
            mappedEvent.setOutputMetrics(outputMetrics);
            mappedEvent.setInputMetrics(inputMetrics);
            mappedEvent.setPlanName(planName);
            mappedEvent.setTenantName(tenantName);
            // Without overrides the field is left unset. A TreeMap keeps the constraint names
            // sorted, and each weight becomes its toString, so "Late shift" maps to that score's
            // text.
            if (constraintWeightOverrides != null) {
                Map<String, String> weights = new TreeMap<>();
                constraintWeightOverrides.getConstraintWeights()
                        .forEach((constraintName, weight) -> weights.put(constraintName, weight.toString()));
                mappedEvent.setConstraintWeightOverrides(weights);
            }
            mappedEvent.setInitSolution(initSolution);
            // solveRequested is a Boolean and may be null; it is copied through unchanged.
            mappedEvent.setSolveRequested(solveRequested);
        }
        return mappedEvent;
    }

    /**
     * Also carries the outcome of the validation.
     */
    public PlanningSolutionEvent map(DatasetValidatedEvent event, MappingContext context) {
        PlanningSolutionEvent mappedEvent = map((AbstractDatasetEvent) event, context);
        if (mappedEvent != null) {
            // getMetadata is non-null here, because the base mapping only returns an event when
            // metadata exists.
            mappedEvent.setValidationResult(event.getMetadata().getValidationResult());
        }
        return mappedEvent;
    }

    public PlanningSolutionEvent map(AbstractDatasetEvent event, MappingContext context) {
        Metadata<?> metadata = event.getMetadata();
        if (metadata == null) {
            return null;
        }
        PlanningSolutionEvent mappedEvent = new PlanningSolutionEvent();
        mappedEvent.setTenantId(context.tenantId());
        mappedEvent.setModel(new Model(context.model(), context.modelVersion(), context.modelResource()));
        // UUID.fromString throws IllegalArgumentException when the metadata id is not in UUID
        // form, so run ids must be UUID strings.
        mappedEvent.setRun(new Run(UUID.fromString(metadata.getId()), metadata.getSolverStatus()));
        mappedEvent.setMetadata(context.runMetadata());
        return mappedEvent;
    }

    /**
     * The same analysis with every score written as a string, so any reader can take it.
     */
    public ScoreAnalysisDetail<String, ModelConstraintJustification> toScoreAnalysis(
            ScoreAnalysisDetail<?, ?> scoreAnalysisDetail) {
        // String.valueOf turns a null weight or score into the text "null". Justifications and the
        // match count pass through unchanged, and the order of constraints and matches is kept.
        var constraints = scoreAnalysisDetail.constraints().stream()
                .map(constraint -> new ScoreAnalysisConstraintDetail<String, ModelConstraintJustification>(
                        constraint.name(), String.valueOf(constraint.weight()), String.valueOf(constraint.score()),
                        constraint.matches().stream()
                                .map(match -> new ScoreAnalysisMatchDetail<String, ModelConstraintJustification>(
                                        String.valueOf(match.score()), match.justification()))
                                .toList(),
                        constraint.matchCount()))
                .toList();
        return new ScoreAnalysisDetail<>(String.valueOf(scoreAnalysisDetail.score()), constraints);
    }
}
