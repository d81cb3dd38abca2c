// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.rest.impl;

import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelConstraintJustification;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.ModelOutput;
import ai.timefold.solver.service.definition.api.metrics.ModelInputMetrics;
import ai.timefold.solver.service.definition.api.metrics.ModelOutputMetrics;
import ai.timefold.solver.service.definition.api.validation.Issue;
import ai.timefold.solver.service.definition.api.validation.ModelValidator;
import ai.timefold.solver.service.definition.impl.solver.SolverWorkerFacade;
import ai.timefold.solver.service.definition.impl.validation.ValidationIssueTypeCatalog;

/**
 * Base of a model's REST resource; subclasses validate with the model validator.
 */
public abstract class AbstractModelAPIResource<ModelInput_ extends ModelInput, ModelOutput_ extends ModelOutput, ModelConfigOverrides_ extends ModelConfigOverrides, Score_, InputMetrics_ extends ModelInputMetrics, OutputMetrics_ extends ModelOutputMetrics, Justification_ extends ModelConstraintJustification, ValidationIssue_ extends Issue> {

    protected ModelValidator<ModelInput_, ModelConfigOverrides_> modelValidator;

    protected AbstractModelAPIResource() {
    }

    protected AbstractModelAPIResource(ModelValidator<ModelInput_, ModelConfigOverrides_> modelValidator,
            SolverWorkerFacade solverWorkerFacade, ValidationIssueTypeCatalog validationIssueTypeCatalog) {
        this.modelValidator = modelValidator;
    }
}
