/*
 * Builds a DefaultDatasetConfigMapper from an in-memory SmallRye configuration with overrides
 * keyed per dataset file. It then checks three things: how applyConfigOverrides merges an override
 * into a dataset's own run configuration, how extractConfigurationId finds a dataset's
 * configuration id, and how validateDatasetOverrides rejects overrides for datasets that do not
 * exist. Each merge also expects batch1 to join the run tags.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ai.timefold.solver.enterprise.service.test.TestModelConfigOverrides;
import ai.timefold.solver.enterprise.service.test.TestModelInput;
import ai.timefold.solver.enterprise.service.test.api.dataset.DatasetConfigMapping;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.DatasetRunner.BenchmarkConfig;
import ai.timefold.solver.service.definition.api.domain.Configuration;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;
import ai.timefold.solver.service.definition.api.domain.RunConfiguration;
import ai.timefold.solver.service.definition.api.termination.SolverTerminationConfig;

import io.smallrye.config.PropertiesConfigSource;
import io.smallrye.config.SmallRyeConfigBuilder;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DefaultDatasetConfigMapperTest {

    private static final String PREFIX = "ai.timefold.model.dataset.config.overrides.";
    /**
     * The text batch1 fills two slots; it is also what shows up as the added tag.
     */
    private static final BenchmarkConfig BATCH = new BenchmarkConfig("batch1", "chan", "batch1", "vrp", "v1");
    private static final TestModelInput INPUT = new TestModelInput(List.of("v1"));
    /**
     * Its termination has a one-minute spent limit plus two other limits, 10 seconds and 500,
     * which show which limits an override keeps.
     */
    private static final RunConfiguration DATASET_RUN = new RunConfiguration("r",
            new SolverTerminationConfig(Duration.ofMinutes(1), Duration.ofSeconds(10), 500), 4, Set.of("t"));

    /**
     * Quoting the file name keeps the dot in b.json inside one map key instead of splitting the
     * property path. b.json sets thread count 2 and a 30-second spent limit, c.json sets only
     * configuration id cfg7, and a.json has no entry.
     */
    private final DefaultDatasetConfigMapper mapper = new DefaultDatasetConfigMapper(new SmallRyeConfigBuilder()
            .withMapping(DatasetConfigMapping.class)
            .withSources(new PropertiesConfigSource(Map.of(
                    PREFIX + "\"b.json\".thread-count", "2",
                    PREFIX + "\"b.json\".termination.spent-limit", "PT30S",
                    PREFIX + "\"c.json\".configuration-id", "cfg7"), "test", 100))
            .build()
            .getConfigMapping(DatasetConfigMapping.class));

    @Test
    void withoutOverrideTheDatasetRunIsKeptAndTheBatchIsTagged() {
        // a.json has no override. The run stays as it is except that its tags grow from {t} to {t,
        // batch1}, and the model input is passed on as the same object.
        var request = mapper.applyConfigOverrides("a.json", request(DATASET_RUN), BATCH);

        assertThat(request.configuration().run())
                .isEqualTo(new RunConfiguration("r", DATASET_RUN.termination(), 4, Set.of("t", "batch1")));
        assertThat(request.modelInput()).isSameAs(INPUT);
    }

    @Test
    void overrideAloneBuildsTheRunWhenTheDatasetHasNone() {
        // When the dataset has no configuration, the run is built from the override alone: no
        // name, only the 30-second spent limit, 2 threads, the batch tag, and no model
        // configuration.
        var request = mapper.applyConfigOverrides("b.json", new ModelRequest<>(null, INPUT), BATCH);

        assertThat(request.configuration()).isEqualTo(new Configuration<>(new RunConfiguration(null,
                new SolverTerminationConfig(Duration.ofSeconds(30), null, null), 2, Set.of("batch1")), null));
    }

    @Test
    void overrideIsMergedLimitByLimitIntoTheDatasetRun() {
        // c.json shows that a configuration id alone leaves the run untouched.
        var overridden = mapper.applyConfigOverrides("b.json", request(DATASET_RUN), BATCH);
        var onlyConfigurationId = mapper.applyConfigOverrides("c.json", request(DATASET_RUN), BATCH);

        // Merge trace: the spent limit of 1 minute becomes 30 seconds, 10 seconds and 500 stay,
        // the thread count of 4 becomes 2, the name r stays, and batch1 joins the tags.
        assertThat(overridden.configuration().run()).isEqualTo(new RunConfiguration("r",
                new SolverTerminationConfig(Duration.ofSeconds(30), Duration.ofSeconds(10), 500), 2,
                Set.of("t", "batch1")));
        assertThat(onlyConfigurationId.configuration().run())
                .isEqualTo(new RunConfiguration("r", DATASET_RUN.termination(), 4, Set.of("t", "batch1")));
    }

    @Test
    void configurationIdIsLookedUpByDatasetAndOverridesMustNameExistingDatasets() {
        assertThat(mapper.extractConfigurationId("c.json")).isEqualTo("cfg7");
        // b.json has overrides but no id, and a.json has no entry at all; both give null.
        assertThat(mapper.extractConfigurationId("b.json")).isNull();
        assertThat(mapper.extractConfigurationId("a.json")).isNull();
        // c.json has an override but is missing from the given list, so the message names it and
        // lists the datasets that were given.
        assertThatThrownBy(() -> mapper.validateDatasetOverrides(List.of("a.json", "b.json")))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Dataset overrides configured for non-existent datasets: [c.json]. "
                        + "Available datasets: [a.json, b.json]");
    }

    /**
     * Wraps a run configuration into a request with no model configuration and the shared INPUT.
     */
    private static ModelRequest<TestModelInput, TestModelConfigOverrides> request(RunConfiguration run) {
        return new ModelRequest<>(new Configuration<>(run, null), INPUT);
    }
}
