package ai.timefold.solver.enterprise.service.test.impl.benchmark.client;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Request to trigger benchmarks on the monitoring service.
 */
@NullMarked
public record MonitoringServiceBenchmarkRequest(String channel, String description, String model, String modelVersion,
        List<String> datasets) {
}
