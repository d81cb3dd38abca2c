/*
 * Gives AbstractModelAPIEnterpriseResource a concrete model, so its endpoints can be tested under
 * the schedules path. The constructor passes a validator lambda and a Facade, and both record the
 * model config they receive in static lists that tests read and clear. ModelTypes registers the
 * input and overrides records with Jackson so that posted JSON can be bound to the interface
 * types.
 */
package ai.timefold.solver.enterprise.service.rest.impl;

import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisConstraintDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisFacade;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisMatchDetail;
import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelConstraintJustification;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.ModelOutput;
import ai.timefold.solver.service.definition.api.domain.ModelConfig;
import ai.timefold.solver.service.definition.api.metrics.ModelInputMetrics;
import ai.timefold.solver.service.definition.api.metrics.ModelOutputMetrics;
import ai.timefold.solver.service.definition.api.validation.Issue;
import ai.timefold.solver.service.definition.internal.error.TimefoldRuntimeException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import io.quarkus.jackson.ObjectMapperCustomizer;

import jakarta.inject.Singleton;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * A model's resource as the SDK would make one: the validator needs employees, and the facade gives one -1 per
 * employee, or the analysis of the run "run-1" only.
 */
@Path("schedules")
public class ScheduleResource extends
        AbstractModelAPIEnterpriseResource<ScheduleResource.Schedule, ScheduleResource.Schedule, ScheduleResource.Overrides, String, ScheduleResource.InputMetrics, ScheduleResource.OutputMetrics, ScheduleResource.Reason, ScheduleResource.ScheduleIssue> {

    /**
     * Written by Facade.analyze on every call, in call order. Static, so the entries outlive any
     * one instance or test.
     */
    static final List<ModelConfig<?>> ANALYSED_CONFIGS = new ArrayList<>();
    /**
     * Written by the validator first, so even input that then throws or fails validation is
     * recorded.
     */
    static final List<ModelConfig<?>> VALIDATED_CONFIGS = new ArrayList<>();

    public ScheduleResource() {
        // The checks run in order: "crash" throws a plain exception, "fail" throws a
        // TimefoldRuntimeException, and an empty list adds an error. A list holding both "crash"
        // and "fail" throws the plain exception.
        super(new Facade(), (validationBuilder, schedule, modelConfig) -> {
            VALIDATED_CONFIGS.add(modelConfig);
            if (schedule.employees().contains("crash")) {
                throw new IllegalStateException("crash");
            }
            if (schedule.employees().contains("fail")) {
                throw new TimefoldRuntimeException("TIMEFOLD-1", "fail", null);
            }
            if (schedule.employees().isEmpty()) {
                validationBuilder.addError("No employees");
            }
        }, null, null);
    }

    /**
     * Serves as both model input and output; "crash" and "fail" among the employees steer the
     * validator.
     */
    public record Schedule(List<String> employees) implements ModelInput, ModelOutput {
    }

    public record Overrides(Integer maxShiftsPerDay) implements ModelConfigOverrides {
    }

    public static class InputMetrics implements ModelInputMetrics {
    }

    public static class OutputMetrics implements ModelOutputMetrics {
    }

    public record Reason(String employee) implements ModelConstraintJustification {
    }

    public static class ScheduleIssue implements Issue {
    }

    /**
     * The request body is typed by the resource's type variables; as in the SDK's set-up, Jackson is told the model's
     * input and overrides types.
     */
    @Singleton
    public static class ModelTypes implements ObjectMapperCustomizer {

        @Override
        public void customize(ObjectMapper objectMapper) {
            // Without these mappings Jackson cannot build the interface-typed input and overrides
            // from a request body.
            objectMapper.registerModule(new SimpleModule().addAbstractTypeMapping(ModelInput.class, Schedule.class)
                    .addAbstractTypeMapping(ModelConfigOverrides.class, Overrides.class));
        }
    }

    private static class Facade implements ScoreAnalysisFacade<String, Reason, Schedule, Overrides> {

        @Override
        public ScoreAnalysisDetail<String, Reason> analyze(Schedule schedule, ModelConfig<Overrides> modelConfig,
                boolean includeMatches) {
            // Records the config exactly as passed, so a test can check which instance arrived.
            ANALYSED_CONFIGS.add(modelConfig);
            return analysis(schedule.employees().size(), includeMatches);
        }

        @Override
        public ScoreAnalysisDetail<String, Reason> analyze(String id, boolean includeMatches) {
            // Only "run-1" has a stored analysis, of three employees; any other id returns null.
            return id.equals("run-1") ? analysis(3, includeMatches) : null;
        }

        /**
         * For 2 employees with matches: total "-2", one "Employee" constraint of weight "-1" and
         * score "-2", match count 2, and one "-1" match for Ann. The match list never holds more
         * than one entry, whatever the count.
         */
        private static ScoreAnalysisDetail<String, Reason> analysis(int employees, boolean includeMatches) {
            var matches = includeMatches ? List.of(new ScoreAnalysisMatchDetail<String, Reason>("-1", new Reason("Ann")))
                    : List.<ScoreAnalysisMatchDetail<String, Reason>> of();
            return new ScoreAnalysisDetail<>("-" + employees,
                    List.of(new ScoreAnalysisConstraintDetail<>("Employee", "-1", "-" + employees, matches, employees)));
        }
    }
}
