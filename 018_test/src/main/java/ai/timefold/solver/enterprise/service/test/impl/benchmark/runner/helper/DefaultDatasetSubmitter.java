/*
 * Submits a model request to the platform, then polls the dataset's metadata until the platform
 * reports it computed. The poll timeout and interval are read once from the config mapping at
 * construction. A dataset reported invalid ends the wait at once, carrying its validation errors.
 * Passing the timeout fails the wait through Awaitility.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper;

import ai.timefold.solver.enterprise.service.test.api.dataset.DatasetConfigMapping;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.client.PlatformScheduleClient;
import ai.timefold.solver.service.definition.api.SolvingStatus;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;
import ai.timefold.solver.service.definition.api.rest.OperationOnPost;

import jakarta.enterprise.context.ApplicationScoped;

import java.time.Duration;
import java.util.List;

import org.awaitility.Awaitility;
import org.eclipse.microprofile.rest.client.inject.RestClient;
import org.jspecify.annotations.NullMarked;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
@NullMarked
public class DefaultDatasetSubmitter implements DatasetSubmitter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultDatasetSubmitter.class);

    private final PlatformScheduleClient platformClient;
    private final Duration datasetComputedTimeout;
    private final Duration pollInterval;

    public DefaultDatasetSubmitter(@RestClient PlatformScheduleClient platformClient,
            DatasetConfigMapping configMapping) {
        this.platformClient = platformClient;
        // Both durations are fixed for the life of this application-scoped bean.
        this.datasetComputedTimeout = configMapping.datasetComputedTimeout();
        this.pollInterval = configMapping.pollInterval();
    }

    @Override
    public Metadata<?> submitSchedule(ModelRequest<?, ?> modelRequest, String configurationId) {
        // Sent with OperationOnPost.NONE, and the configuration ID is passed through exactly as
        // received.
        Metadata<?> status = platformClient.submitSchedule(OperationOnPost.NONE, configurationId, modelRequest);
        LOGGER.debug("Schedule submitted with ID: {}", status.getId());
        // The result is the last polled metadata, not the submission response, so its status is
        // DATASET_COMPUTED.
        return awaitDatasetComputed(status.getId());
    }

    private Metadata<?> awaitDatasetComputed(String datasetId) {
        LOGGER.debug("Waiting for dataset {} to reach DATASET_COMPUTED status", datasetId);
        return Awaitility.await().atMost(datasetComputedTimeout)
                .pollInterval(pollInterval)
                .until(() -> {
                    // Each poll fetches fresh metadata by the ID returned from submission.
                    Metadata<?> scheduleStatus = platformClient.getMetadata(datasetId);
                    SolvingStatus status = scheduleStatus.getSolverStatus();
                    LOGGER.trace("Dataset {} status: {}", datasetId, status);
                    // Throwing inside the callable ends the wait immediately instead of letting it
                    // poll until the timeout.
                    if (status == SolvingStatus.DATASET_INVALID) {
                        List<String> validationErrors = scheduleStatus.getValidationResult().errors();
                        LOGGER.error("Dataset {} is invalid. Validation errors: {}", datasetId, validationErrors);
                        throw new IllegalStateException("Dataset validation failed: " + validationErrors);
                    }
                    // Any other status keeps the poll going. Only DATASET_COMPUTED satisfies the
                    // predicate, and until then returns that metadata.
                    return scheduleStatus;
                }, scheduleStatus -> scheduleStatus.getSolverStatus() == SolvingStatus.DATASET_COMPUTED);
    }
}
