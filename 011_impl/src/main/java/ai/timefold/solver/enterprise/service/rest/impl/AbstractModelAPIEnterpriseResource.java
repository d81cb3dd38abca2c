/*
 * Serves score analysis over REST on top of the base model resource. A POST endpoint validates a
 * submitted model input and config, then analyzes it. A GET endpoint analyzes a schedule looked up
 * by identifier. Both hand the work to the score analysis facade held in a field. Validation uses
 * the inherited model validator, and any unexpected failure becomes a coded runtime exception. The
 * endpoints dereference the facade, so they need an instance built through the four-argument
 * constructor.
 */
package ai.timefold.solver.enterprise.service.rest.impl;

import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisFacade;
import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelConstraintJustification;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.ModelOutput;
import ai.timefold.solver.service.definition.api.domain.ModelConfig;
import ai.timefold.solver.service.definition.api.domain.ScoreAnalysisRequest;
import ai.timefold.solver.service.definition.api.error.ErrorInfo;
import ai.timefold.solver.service.definition.api.metrics.ModelInputMetrics;
import ai.timefold.solver.service.definition.api.metrics.ModelOutputMetrics;
import ai.timefold.solver.service.definition.api.validation.Issue;
import ai.timefold.solver.service.definition.api.validation.LegacyValidationResult;
import ai.timefold.solver.service.definition.api.validation.ModelValidator;
import ai.timefold.solver.service.definition.api.validation.Validated;
import ai.timefold.solver.service.definition.api.validation.ValidationBuilder;
import ai.timefold.solver.service.definition.impl.solver.SolverWorkerFacade;
import ai.timefold.solver.service.definition.impl.validation.ValidationIssueTypeCatalog;
import ai.timefold.solver.service.definition.internal.error.TimefoldRuntimeException;
import ai.timefold.solver.service.rest.impl.AbstractModelAPIResource;

import io.quarkus.runtime.annotations.RegisterForReflection;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.function.Function;

import org.eclipse.microprofile.openapi.annotations.Operation;
import org.eclipse.microprofile.openapi.annotations.media.Content;
import org.eclipse.microprofile.openapi.annotations.media.Schema;
import org.eclipse.microprofile.openapi.annotations.parameters.Parameter;
import org.eclipse.microprofile.openapi.annotations.parameters.RequestBody;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponse;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponses;

/**
 * Base class of a single class annotated with {@link jakarta.ws.rs.Path}, which handles all the client requests.
 * This class provides basic functionality that can be shared for different use cases. However, it doesn't need to be used
 * and users can write their own implementation, for example providing different subpaths.
 */
@RegisterForReflection
public abstract class AbstractModelAPIEnterpriseResource<ModelInput_ extends ModelInput, //
        ModelOutput_ extends ModelOutput, //
        ModelConfigurationOverrides_ extends ModelConfigOverrides, //
        Score_, //
        InputMetrics_ extends ModelInputMetrics, //
        OutputMetrics_ extends ModelOutputMetrics, //
        Justification_ extends ModelConstraintJustification, //
        ValidationIssue_ extends Issue> //
        extends AbstractModelAPIResource<ModelInput_, ModelOutput_, ModelConfigurationOverrides_, Score_, InputMetrics_, OutputMetrics_, Justification_, ValidationIssue_> {

    /**
     * Performs the analysis both for an inline model input and for a schedule referenced by id. It
     * is final, so it is fixed once a constructor runs.
     */
    protected final ScoreAnalysisFacade<Score_, Justification_, ModelInput_, ModelConfigurationOverrides_> scoreAnalysisFacade;

    /**
     * Leaves the facade null and implicitly runs the superclass no-arg constructor, so neither
     * endpoint can analyze anything on an instance made this way.
     */
    public AbstractModelAPIEnterpriseResource() {
        scoreAnalysisFacade = null;
    }

    /**
     * The facade arrives as a raw type and is assigned to the generic field without a check. The
     * validator, worker facade and issue type catalog go to the superclass.
     */
    public AbstractModelAPIEnterpriseResource(
            ScoreAnalysisFacade scoreAnalysisFacade,
            ModelValidator<ModelInput_, ModelConfigurationOverrides_> modelValidator, SolverWorkerFacade solverWorkerFacade,
            ValidationIssueTypeCatalog validationIssueTypeCatalog) {
        super(modelValidator, solverWorkerFacade, validationIssueTypeCatalog);
        this.scoreAnalysisFacade = scoreAnalysisFacade;
    }

    // ************************************************************************
    // Score analysis
    // ************************************************************************

    @APIResponses({
            // Invalid input yields a 400 whose body is the legacy validation result, not the
            // analysis detail.
            @APIResponse(responseCode = "200", description = "Score analysis for the supplied schedule", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ScoreAnalysisDetail.class))),
            @APIResponse(responseCode = "400", description = "Validation results in case of invalid input", content = @Content(mediaType = "application/json", schema = @Schema(implementation = LegacyValidationResult.class))),
            @APIResponse(responseCode = "500", description = "In case of processing errors", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorInfo.class)))
    })
    @Operation(operationId = "calculateScoreAnalysis", summary = "Calculates score analysis for the supplied schedule")
    @POST
    @Path("/score-analysis")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RequestBody
    public Response calculateScoreAnalysis(
            @QueryParam("includeJustifications") @DefaultValue("false") boolean includeJustifications,
            @Validated(operationId = "calculateScoreAnalysis") ScoreAnalysisRequest<ModelInput_, ModelConfigurationOverrides_> scoreAnalysisRequest) {
        // Falls back to an empty config when the request has no config, or has a config without a
        // model part. For example, a request whose config is present but whose model is null takes
        // the empty branch. This way the validator and the facade never receive a null config.
        var config = scoreAnalysisRequest.config() != null ? //
                scoreAnalysisRequest.config().model() != null ? //
                        scoreAnalysisRequest.config().model() : //
                        ModelConfig.<ModelConfigurationOverrides_> empty() : //
                ModelConfig.<ModelConfigurationOverrides_> empty();
        // Validation runs before any analysis. A TimefoldRuntimeException from the validator
        // propagates unchanged. Any other throwable is wrapped with code TIMEFOLD-30200 and its
        // original message.
        var legacyValidationResult = validateWithLegacyResult(scoreAnalysisRequest.modelInput(), config,
                throwable -> new TimefoldRuntimeException(
                        "TIMEFOLD-30200",
                        "Unable to validate model input for score analysis request due to %s".formatted(throwable.getMessage()),
                        throwable,
                        false));
        // Only input that passes validation reaches the facade. Otherwise the full validation
        // result is returned as the 400 body, so the client sees every issue at once.
        if (legacyValidationResult.isValid()) {
            // includeJustifications is false when the query parameter is absent, and it is passed
            // straight to the facade.
            return Response.ok(scoreAnalysisFacade.analyze(scoreAnalysisRequest.modelInput(), config, includeJustifications))
                    .build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(legacyValidationResult)
                    .build();
        }
    }

    @APIResponses({
            @APIResponse(responseCode = "404", description = "In case request given schedule does not exist", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorInfo.class))),
            @APIResponse(responseCode = "500", description = "In case of processing errors", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorInfo.class))),
            @APIResponse(responseCode = "200", description = "Score analysis for a schedule with the given identifier", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ScoreAnalysisDetail.class)))
    })
    @Operation(operationId = "getScoreAnalysis", summary = "Get score analysis for a schedule with the given identifier")
    @GET
    @Path("/{id}/score-analysis")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScoreAnalysis(@Parameter(description = "Unique identifier of the schedule", required = true) @PathParam("id") String id,
            @QueryParam("includeJustifications") @DefaultValue("false") boolean includeJustifications) {
        // Analyzes the schedule stored under the given id rather than an input from the request
        // body.
        ScoreAnalysisDetail<Score_, Justification_> analysis = scoreAnalysisFacade.analyze(id, includeJustifications);
        // A null analysis is answered with 204 No Content and an empty body instead of an error
        // status.
        if (analysis == null) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        // Sets the Content-Type header explicitly on top of the JSON type declared by @Produces.
        return Response.ok().header("Content-Type", "application/json").entity(analysis).build();
    }

    /**
     * Adapts the validator to the legacy result format. The exception handler decides how
     * unexpected failures are reported, so callers can supply their own error code and message.
     */
    private LegacyValidationResult validateWithLegacyResult(ModelInput_ modelInput, ModelConfig modelConfig,
            Function<Throwable, TimefoldRuntimeException> exceptionHandler) {
        try {
            // A fresh builder is created on each call so issues from one request never leak into
            // another. The validator records issues into it rather than returning them.
            ValidationBuilder validationBuilder = new ValidationBuilder();
            modelValidator.validate(validationBuilder, modelInput, modelConfig);
            return validationBuilder.buildLegacyValidationResult();
        } catch (TimefoldRuntimeException e) {
            // We don't want to wrap TimefoldRuntimeException
            throw e;
        } catch (Throwable t) {
            // Catching Throwable means Errors are wrapped as well. The handler only builds the
            // exception, and it is thrown here so the caller's code and message surface to the
            // client.
            throw exceptionHandler.apply(t);
        }
    }

}
