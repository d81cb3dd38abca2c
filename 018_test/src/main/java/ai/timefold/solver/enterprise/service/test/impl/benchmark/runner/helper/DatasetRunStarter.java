/*
 * Triggers platform runs for datasets that were already submitted, identified by their metadata,
 * and passes along the notification channel, run description and model identity.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper;

import ai.timefold.solver.service.definition.api.domain.Metadata;

import java.util.Collection;

import org.jspecify.annotations.NullMarked;

/**
 * Triggers benchmark runs for datasets on the platform.
 */
@NullMarked
public interface DatasetRunStarter {

    void startDatasetRuns(Collection<Metadata<?>> successfulSubmissions, String notificationChannel, String runDescription,
            String modelIdentifier, String modelVersion);

}
