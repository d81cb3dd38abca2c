package ai.timefold.solver.enterprise.service.test.impl.benchmark;

import ai.timefold.solver.enterprise.service.test.TestModelConfigOverrides;
import ai.timefold.solver.enterprise.service.test.TestModelInput;

import jakarta.enterprise.context.ApplicationScoped;

/**
 * Shaped like the runner the benchmark build step generates for a model "Vrp".
 */
@ApplicationScoped
public class Vrp_BenchmarkRunner extends AbstractBenchmarkRunner<TestModelInput, TestModelConfigOverrides> {
}
