/*
 * Carries the plan and tenant names, the input and output metrics, the constraint weight overrides
 * and the dataset flags of one run change, on top of the fields every event shares. Jackson writes
 * and reads it under the subtype name ROUTING_KEY, and getRoutingKey returns the same constant.
 */
package ai.timefold.solver.enterprise.service.insights.common.internal.event;

import ai.timefold.solver.service.definition.api.validation.LegacyValidationResult;

import java.util.Map;

/**
 * A change of a run's dataset or solution: what the solver worker knows of the plan at that point.
 * Metrics are plain maps; constraint weights map each constraint name to its weight as a string.
 */
public class PlanningSolutionEvent extends AbstractEvent {

    /**
     * This value names the JSON subtype in AbstractEvent and is also the routing key. Changing it
     * changes both the type name on the wire and the routing.
     */
    static final String ROUTING_KEY = "planning-solution";

    private String planName;
    private String tenantName;
    /**
     * Values are untyped Objects, so any JSON value the metrics hold passes through as Jackson
     * maps it.
     */
    private Map<String, Object> inputMetrics;
    private Map<String, Object> outputMetrics;
    /**
     * Values are strings, so weights keep the text form the sender chose.
     */
    private Map<String, String> constraintWeightOverrides;
    /**
     * As a primitive it reads as false when the JSON leaves it out, while solveRequested stays
     * null.
     */
    private boolean initSolution;
    /**
     * Null unless the dataset was computed.
     */
    private Boolean solveRequested;
    /**
     * Set only when the dataset was validated.
     */
    private LegacyValidationResult validationResult;

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public Map<String, Object> getInputMetrics() {
        return inputMetrics;
    }

    public void setInputMetrics(Map<String, Object> inputMetrics) {
        this.inputMetrics = inputMetrics;
    }

    public Map<String, Object> getOutputMetrics() {
        return outputMetrics;
    }

    public void setOutputMetrics(Map<String, Object> outputMetrics) {
        this.outputMetrics = outputMetrics;
    }

    public Map<String, String> getConstraintWeightOverrides() {
        return constraintWeightOverrides;
    }

    public void setConstraintWeightOverrides(Map<String, String> constraintWeightOverrides) {
        this.constraintWeightOverrides = constraintWeightOverrides;
    }

    public boolean isInitSolution() {
        return initSolution;
    }

    public void setInitSolution(boolean initSolution) {
        this.initSolution = initSolution;
    }

    public Boolean getSolveRequested() {
        return solveRequested;
    }

    public void setSolveRequested(Boolean solveRequested) {
        this.solveRequested = solveRequested;
    }

    public LegacyValidationResult getValidationResult() {
        return validationResult;
    }

    public void setValidationResult(LegacyValidationResult validationResult) {
        this.validationResult = validationResult;
    }

    @Override
    public String getRoutingKey() {
        return ROUTING_KEY;
    }
}
