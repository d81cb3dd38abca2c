/*
 * Adds score-analysis reads and writes to the storage service, keyed by model id. Each method
 * takes the parent's lock for that id, calls the storage's sub-model get or store, and releases
 * the lock in a finally block, so an exception from storage cannot leave the id locked. Analyses
 * with and without justifications are kept under two separate sub-model kinds, so each kind is
 * read only after it has been stored separately.
 */
package ai.timefold.solver.enterprise.service.storage.core.internal;

import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisDetail;
import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelConstraintJustification;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.ModelOutput;
import ai.timefold.solver.service.definition.api.metrics.ModelInputMetrics;
import ai.timefold.solver.service.definition.api.metrics.ModelOutputMetrics;
import ai.timefold.solver.service.definition.internal.storage.AbstractStorageService;
import ai.timefold.solver.service.definition.internal.storage.SubModelKind;

public abstract class AbstractStorageEnterpriseService<ModelInput_ extends ModelInput, ModelConfigOverrides_ extends ModelConfigOverrides, InputMetrics_ extends ModelInputMetrics, OutputMetrics_ extends ModelOutputMetrics, ModelOutput_ extends ModelOutput, Score_, Justification_ extends ModelConstraintJustification>
        extends AbstractStorageService<ModelInput_, ModelConfigOverrides_, InputMetrics_, OutputMetrics_, ModelOutput_, Score_, Justification_> {
    public ScoreAnalysisDetail<Score_, Justification_> getScoreAnalysis(String id, boolean includeJustifications) {
        // The lock is taken before the try, so the finally block releases only a lock this call
        // actually holds.
        acquireLock(id);
        try {
            // With includeJustifications true, this reads the entry written only by
            // storeScoreAnalysisWithJustifications; with false, it reads the entry written by
            // storeScoreAnalysis.
            var kind = includeJustifications ? SubModelKind.SCORE_ANALYSIS_WITH_JUSTIFICATIONS
                    : SubModelKind.SCORE_ANALYSIS;
            // The raw class token makes the result an unchecked conversion to the Score_ and
            // Justification_ types.
            return storage.getSubModel(id, kind, ScoreAnalysisDetail.class);
        } finally {
            releaseLock(id);
        }
    }

    public void storeScoreAnalysis(String id, ScoreAnalysisDetail<Score_, Justification_> scoreAnalysisDetail) {
        acquireLock(id);
        try {
            storage.storeSubModel(id, SubModelKind.SCORE_ANALYSIS, scoreAnalysisDetail);
        } finally {
            releaseLock(id);
        }
    }

    public void storeScoreAnalysisWithJustifications(String id,
            ScoreAnalysisDetail<Score_, Justification_> scoreAnalysisDetail) {
        acquireLock(id);
        try {
            storage.storeSubModel(id, SubModelKind.SCORE_ANALYSIS_WITH_JUSTIFICATIONS, scoreAnalysisDetail);
        } finally {
            releaseLock(id);
        }
    }
}
