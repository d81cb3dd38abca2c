/*
 * Once a solve produces output, computes a score analysis without justifications, saves it through
 * the storage service under the run id, and then publishes it on the score-analysis-computed
 * channel. Storage comes first, so a published event refers to an analysis that storage has
 * already taken. Publishing failures, whether synchronous or asynchronous, are only logged, while
 * errors from analysis or storage reach the caller.
 */
package ai.timefold.solver.enterprise.service.worker.impl.analysis;

import ai.timefold.solver.core.api.score.stream.ConstraintJustification;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisService;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisServiceBase;
import ai.timefold.solver.enterprise.service.definition.internal.ScoreAnalysisComputedEvent;
import ai.timefold.solver.enterprise.service.storage.core.internal.AbstractStorageEnterpriseService;
import ai.timefold.solver.service.definition.api.ModelOutput;
import ai.timefold.solver.service.definition.api.ModelPostProcessor;
import ai.timefold.solver.service.definition.api.SolverModel;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import org.eclipse.microprofile.reactive.messaging.Channel;
import org.eclipse.microprofile.reactive.messaging.Emitter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ScoreAnalysisModelPostProcessor implements ModelPostProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScoreAnalysisModelPostProcessor.class);

    private final AbstractStorageEnterpriseService<?, ?, ?, ?, ?, ?, ? extends ConstraintJustification> storageService;
    private final ScoreAnalysisService scoreAnalysisService;
    private final Emitter<ScoreAnalysisComputedEvent> scoreAnalysisComputedEmitter;

    @Inject
    public ScoreAnalysisModelPostProcessor(
            AbstractStorageEnterpriseService<?, ?, ?, ?, ?, ?, ? extends ConstraintJustification> storageService,
            ScoreAnalysisServiceBase scoreAnalysisServiceBase,
            @Channel("score-analysis-computed") Emitter<ScoreAnalysisComputedEvent> scoreAnalysisComputedEmitter) {
        this.storageService = storageService;
        // The injected base type is cast to the full service; a bean that is not a
        // ScoreAnalysisService fails here with a ClassCastException at construction.
        this.scoreAnalysisService = (ScoreAnalysisService) scoreAnalysisServiceBase;
        this.scoreAnalysisComputedEmitter = scoreAnalysisComputedEmitter;
    }

    @Override
    public void process(ModelOutput modelOutput, SolverModel<?> solverModel, String id) {
        // Justifications are never requested, so an AbstractScoreAnalysisService subclass answers
        // whether or not it supports them.
        ScoreAnalysisDetail scoreAnalysis = scoreAnalysisService.analyze(solverModel, false);

        storageService.storeScoreAnalysis(id, scoreAnalysis);

        try {
            scoreAnalysisComputedEmitter.send(new ScoreAnalysisComputedEvent(id, scoreAnalysis))
                    .whenComplete((result, failure) -> {
                        if (failure == null) {
                            return;
                        }
                        LOGGER.error("Failed to publish score analysis computed event for id {}: {}", id, failure.getMessage(),
                                failure);
                    });
        } catch (Exception ex) {
            // Catches errors thrown by send itself before any future exists, so process still
            // returns normally.
            LOGGER.error("Failed to publish score analysis computed event for id {}: {}", id, ex.getMessage(), ex);
        }
    }
}
