/*
 * Answers score-analysis requests either for an ad-hoc model input or for a run id, and caches one
 * computed analysis per run. Solver events feed two concurrent maps: init and best-solution events
 * store the latest model and drop any stale analysis, and the final event clears both. A run-id
 * request turns a pending model into a cached analysis. When neither map knows the run, the model
 * is rebuilt from storage and analyzed once. Analyses are cached with justifications when the
 * service supports them, and are stripped per call for callers that did not ask.
 */
package ai.timefold.solver.enterprise.service.worker.impl.analysis;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisConstraintDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisFacade;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisService;
import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelConstraintJustification;
import ai.timefold.solver.service.definition.api.ModelConvertor;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.ModelOutput;
import ai.timefold.solver.service.definition.api.SolverInput;
import ai.timefold.solver.service.definition.api.SolverModel;
import ai.timefold.solver.service.definition.api.domain.ModelConfig;
import ai.timefold.solver.service.definition.api.enrichment.SolverModelEnrichmentDirectorService;
import ai.timefold.solver.service.definition.api.metrics.ModelInputMetrics;
import ai.timefold.solver.service.definition.api.metrics.ModelOutputMetrics;
import ai.timefold.solver.service.definition.internal.events.BestSolutionEvent;
import ai.timefold.solver.service.definition.internal.events.FinalBestSolutionEvent;
import ai.timefold.solver.service.definition.internal.events.InitSolutionEvent;
import ai.timefold.solver.service.definition.internal.storage.AbstractStorageService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public abstract class AbstractCachingEventAwareScoreAnalysisFacade<
        Score_ extends Score<Score_>,
        Justification_ extends ModelConstraintJustification,
        SolverModel_ extends SolverModel<Score_>,
        ModelInput_ extends ModelInput,
        ModelOutput_ extends ModelOutput,
        ModelConfigOverrides_ extends ModelConfigOverrides,
        InputMetrics_ extends ModelInputMetrics,
        OutputMetrics_ extends ModelOutputMetrics>
        implements ScoreAnalysisFacade<Score_, Justification_, ModelInput_, ModelConfigOverrides_> {

    /**
     * Holds at most one computed analysis per run; it stays until the next init, best or final
     * event for that run removes it.
     */
    private final Map<String, ScoreAnalysisDetail<Score_, Justification_>> runIdsToScoreAnalysis = new ConcurrentHashMap<>();
    /**
     * Holds models not yet analyzed; the first analysis to use a stored model removes it, so each
     * stored model is analyzed at most once.
     */
    private final Map<String, SolverModel_> runIdsToSolverModel = new ConcurrentHashMap<>();

    private ScoreAnalysisService<Score_, Justification_, SolverModel_> scoreAnalysisService;
    private AbstractStorageService<ModelInput_, ModelConfigOverrides_, InputMetrics_, OutputMetrics_,
            ModelOutput_, Score_, Justification_> storageService;
    private ModelConvertor<Score_, ModelInput_, ModelConfigOverrides_, SolverModel_, ModelOutput_> modelConvertor;
    private SolverModelEnrichmentDirectorService enrichmentDirectorService;

    /**
     * Leaves every collaborator null, so the dependencies of the other constructor must be present
     * before any analyze call.
     */
    public AbstractCachingEventAwareScoreAnalysisFacade() {
    }

    public AbstractCachingEventAwareScoreAnalysisFacade(
            ScoreAnalysisService<Score_, Justification_, SolverModel_> scoreAnalysisService,
            AbstractStorageService<ModelInput_, ModelConfigOverrides_, InputMetrics_, OutputMetrics_, ModelOutput_, Score_, Justification_> storageService,
            SolverModelEnrichmentDirectorService solverModelEnrichmentDirectorService,
            ModelConvertor<Score_, ModelInput_, ModelConfigOverrides_, SolverModel_, ModelOutput_> modelConvertor) {
        this.scoreAnalysisService = scoreAnalysisService;
        this.storageService = storageService;
        this.enrichmentDirectorService = solverModelEnrichmentDirectorService;
        this.modelConvertor = modelConvertor;
    }

    @Override
    public ScoreAnalysisDetail<Score_, Justification_> analyze(ModelInput_ modelInput,
            ModelConfig<ModelConfigOverrides_> modelConfig,
            boolean includeJustifications) {
        Objects.requireNonNull(modelInput);
        Objects.requireNonNull(modelConfig);
        // The enricher runs here without the accepts check that loadFromStorage makes. No previous
        // output is supplied, and the result is returned without being cached.
        SolverModel_ solverModel =
                (SolverModel_) enrichmentDirectorService.enrich(modelConvertor.toSolverModel(modelInput, modelConfig,
                        Optional.empty()));
        return scoreAnalysisService.analyze(solverModel, includeJustifications);
    }

    @Override
    public ScoreAnalysisDetail<Score_, Justification_> analyze(String runId, boolean includeJustifications) {
        var analysis = runIdsToScoreAnalysis.get(runId);
        // A no-op by default; it is replaced below only when the model came from storage.
        Consumer<ScoreAnalysisDetail<Score_, Justification_>> postAction = calculatedAnalysis -> {
        };
        // When both maps lack the run, as after a final event, storage is the last source; null
        // from storage is returned to the caller like an unknown run.
        if (analysis == null && !runIdsToSolverModel.containsKey(runId)) {
            var solverModelFromStorage = loadFromStorage(runId);
            if (solverModelFromStorage == null) {
                return null;
            }
            runIdsToSolverModel.put(runId, solverModelFromStorage);
            // the model was loaded from storage, so do not keep it in memory after the analysis
            postAction = calculatedAnalysis -> runIdsToSolverModel.remove(runId);
        }
        if (analysis == null && runIdsToSolverModel.containsKey(runId)) {
            // Double-checked: the unsynchronized test is cheap, and the recheck under the lock
            // stops two threads from analyzing one model, because the first thread removes the
            // model and caches its result before the second can look.
            synchronized (runIdsToSolverModel) {
                analysis = runIdsToScoreAnalysis.get(runId);
                if (analysis == null && runIdsToSolverModel.containsKey(runId)) {
                    var solverModel = runIdsToSolverModel.remove(runId);
                    // Computed with justifications wherever the service supports them, so the cached
                    // result can serve both kinds of request; they are stripped per call when not asked for.
                    analysis = scoreAnalysisService.analyze(solverModel, scoreAnalysisService.supportsJustifications());
                    runIdsToScoreAnalysis.put(runId, analysis);
                }
            }
        }
        // If another thread finished the same run between the checks, analysis is still null
        // here, and null is returned as for an unknown run.
        postAction.accept(analysis);
        // Example: a cached constraint with matchCount 3 and three match details comes back with
        // an empty match list but matchCount still 3, while the cached copy keeps its matches.
        if (!includeJustifications && analysis != null) {
            return removeJustifications(analysis);
        }
        return analysis;
    }

    /**
     * Builds new detail objects instead of editing the cached one, so the cache keeps its matches
     * for later callers that want them.
     */
    private ScoreAnalysisDetail<Score_, Justification_> removeJustifications(
            ScoreAnalysisDetail<Score_, Justification_> scoreAnalysisDetail) {
        var withoutMatches = scoreAnalysisDetail.constraints().stream()
                .map(c -> new ScoreAnalysisConstraintDetail<Score_, ModelConstraintJustification>(c.name(), c.weight(),
                        c.score(), List.of(), c.matchCount())).toList();
        return new ScoreAnalysisDetail(scoreAnalysisDetail.score(), withoutMatches);
    }

    /**
     * Rebuilds a model from the stored input, configuration and last output; returns null when
     * storage holds no input for the run.
     */
    private SolverModel_ loadFromStorage(String runId) {
        SolverInput<ModelInput_, ModelOutput_, ModelConfigOverrides_> solverInput =
                storageService.getSolverInput(runId);
        if (solverInput == null) {
            return null;
        }
        ModelConfig<ModelConfigOverrides_> modelConfig =
                solverInput.configuration() == null ? null : solverInput.configuration().model();
        SolverModel_ solverModel = modelConvertor.toSolverModel(solverInput.modelInput(), modelConfig,
                Optional.ofNullable(solverInput.modelOutput()));
        // The model is enriched only when the director accepts it; otherwise the converted model
        // is used unchanged.
        solverModel = enrichmentDirectorService.accepts(solverModel) ? (SolverModel_) enrichmentDirectorService.enrich(solverModel)
                : solverModel;
        return solverModel;
    }

    /**
     * Has the same effect as a best-solution event: the new model becomes pending and any analysis
     * of an older model is dropped.
     */
    public void onInitSolution(InitSolutionEvent event) {
        runIdsToSolverModel.put(event.getMetadata().getId(), (SolverModel_) event.getModel());
        runIdsToScoreAnalysis.remove(event.getMetadata().getId());
    }

    public void onBestSolution(BestSolutionEvent event) {
        runIdsToSolverModel.put(event.getMetadata().getId(), (SolverModel_) event.getModel());
        runIdsToScoreAnalysis.remove(event.getMetadata().getId());
    }

    /**
     * Afterwards, run-id requests rebuild the model from storage, and the analysis they compute
     * stays cached until another event arrives for this run.
     */
    public void onFinalBestSolution(FinalBestSolutionEvent event) {
        runIdsToScoreAnalysis.remove(event.getMetadata().getId());
        runIdsToSolverModel.remove(event.getMetadata().getId());
    }
}
