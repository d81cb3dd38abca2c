/*
 * Deletes a submitted dataset from the platform through the injected REST client, first
 * terminating it and then purging it, and logs each step.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper;

import ai.timefold.solver.enterprise.service.test.impl.benchmark.client.PlatformScheduleClient;

import jakarta.enterprise.context.ApplicationScoped;

import org.eclipse.microprofile.rest.client.inject.RestClient;
import org.jspecify.annotations.NullMarked;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
@NullMarked
public class DefaultDatasetRemover implements DatasetRemover {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultDatasetRemover.class);

    private final PlatformScheduleClient platformClient;

    /**
     * The REST client is the only collaborator and arrives through constructor injection with the
     * RestClient qualifier.
     */
    public DefaultDatasetRemover(@RestClient PlatformScheduleClient platformClient) {
        this.platformClient = platformClient;
    }

    /**
     * Deletes a dataset from the platform by terminating and purging it.
     *
     * @param datasetId the dataset ID to delete
     */
    @Override
    public void deleteDataset(String datasetId) {
        LOGGER.info("Deleting dataset {}", datasetId);
        // Terminate runs first, so purge is reached only if terminate does not throw. An exception
        // from either call propagates to the caller, which logs it and moves on to the next
        // dataset.
        terminate(datasetId);
        purge(datasetId);
        LOGGER.info("Dataset {} deleted successfully", datasetId);
    }

    private void terminate(String datasetId) {
        LOGGER.debug("Terminating dataset {}", datasetId);
        platformClient.terminate(datasetId, true);
    }

    private void purge(String datasetId) {
        LOGGER.debug("Purging dataset {}", datasetId);
        platformClient.purge(datasetId);
    }
}
