/*
 * Starts benchmark runs on a remote monitoring service. It collects the ids of the given metadata
 * items into one request and sends it through an injected REST client. Being application scoped,
 * one instance and its client serve all callers.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper;

import ai.timefold.solver.enterprise.service.test.impl.benchmark.client.MonitoringServiceBenchmarkRequest;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.client.MonitoringServiceClient;
import ai.timefold.solver.service.definition.api.domain.Metadata;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.Collection;
import java.util.List;

import org.eclipse.microprofile.rest.client.inject.RestClient;
import org.jspecify.annotations.NullMarked;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
@NullMarked
public class MonitoringServiceDatasetRunStarter implements DatasetRunStarter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitoringServiceDatasetRunStarter.class);

    private final MonitoringServiceClient monitoringClient;

    public MonitoringServiceDatasetRunStarter(@RestClient MonitoringServiceClient monitoringClient) {
        this.monitoringClient = monitoringClient;
    }

    @Override
    public void startDatasetRuns(
            Collection<Metadata<?>> scheduleStatuses,
            String channel,
            String description,
            String model,
            String modelVersion) {
        // Only each item's id reaches the service, in the collection's iteration order and with
        // duplicates kept. An empty collection still produces a request, with an empty id list.
        List<String> datasetIds = scheduleStatuses.stream()
                .map(Metadata::getId)
                .toList();
        LOGGER.info("Triggering benchmark execution for {} datasets on monitoring service", datasetIds.size());

        var request = new MonitoringServiceBenchmarkRequest(
                channel,
                description,
                model,
                modelVersion,
                datasetIds);

        // An exception from the client propagates to the caller, so the success message below is
        // logged only when this call returns normally.
        monitoringClient.triggerBenchmark(request);

        LOGGER.info("Successfully triggered benchmark execution for {} datasets", datasetIds.size());
    }
}
