/*
 * Reads per-dataset overrides, keyed by dataset name, from an injected mapping and applies them to
 * model requests. Before any submission, validateDatasetOverrides rejects override keys that name
 * no known dataset. For each dataset, extractConfigurationId returns the override's configuration
 * ID, and applyConfigOverrides rebuilds only the run configuration. The rebuild takes one of three
 * paths: with no overrides it keeps the dataset's run settings; with overrides but no dataset run
 * configuration it builds one from the overrides alone; otherwise override values replace the
 * dataset's values field by field. Every path adds the test batch name as a tag.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper;

import ai.timefold.solver.enterprise.service.test.api.dataset.DatasetConfigMapping;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.DatasetRunner;
import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.domain.Configuration;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;
import ai.timefold.solver.service.definition.api.domain.RunConfiguration;
import ai.timefold.solver.service.definition.api.termination.SolverTerminationConfig;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NullMarked
@ApplicationScoped
public class DefaultDatasetConfigMapper implements DatasetConfigMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultDatasetConfigMapper.class);

    /**
     * Source of all overrides; each of the three public methods looks up its overrides() map by
     * dataset name.
     */
    private final DatasetConfigMapping datasetConfigMapping;

    @Inject
    public DefaultDatasetConfigMapper(DatasetConfigMapping datasetConfigMapping) {
        this.datasetConfigMapping = datasetConfigMapping;
    }

    @Override
    public @Nullable String extractConfigurationId(String benchmarkName) {
        DatasetConfigMapping.DatasetOverrides overrides = datasetConfigMapping.overrides().get(benchmarkName);
        // A name with no entry means the dataset keeps its own configuration, so the result is
        // null.
        if (overrides == null) {
            return null;
        }
        // An entry can exist without a configuration ID, for example one that only sets a thread
        // count, and that case also yields null.
        return overrides.configurationId().orElse(null);
    }

    @Override
    public void validateDatasetOverrides(List<String> availableDatasetNames) {
        // Check for overrides that don't match any benchmark
        Set<String> definedDatasetNames = new LinkedHashSet<>(availableDatasetNames);
        // Linked sets keep insertion order, so the error message lists datasets in provider order.
        // Duplicate dataset names collapse into one.
        Set<String> unknownOverrides = new LinkedHashSet<>();

        // Only override keys are checked; datasets without overrides are fine. Example: datasets
        // [a.json, b.json] with override keys {b.json, c.json} give unknown {c.json}.
        for (String overrideKey : datasetConfigMapping.overrides().keySet()) {
            if (!definedDatasetNames.contains(overrideKey)) {
                unknownOverrides.add(overrideKey);
            }
        }

        if (!unknownOverrides.isEmpty()) {
            // Fails before anything is submitted, so a misspelt key cannot be silently ignored.
            throw new IllegalArgumentException(
                    "Dataset overrides configured for non-existent datasets: %s. Available datasets: %s"
                            .formatted(unknownOverrides, definedDatasetNames));
        }
    }

    @Override
    public <ModelInput_ extends ModelInput, ModelConfigOverrides_ extends ModelConfigOverrides> ModelRequest<ModelInput_, ModelConfigOverrides_> applyConfigOverrides(
            String datasetName, ModelRequest<ModelInput_, ModelConfigOverrides_> modelRequest,
            DatasetRunner.BenchmarkConfig benchmarkConfig) {
        // Apply benchmark-provided overrides (by dataset name) if they exist
        DatasetConfigMapping.DatasetOverrides overrides = datasetConfigMapping.overrides().get(datasetName);
        // A missing entry stays null and is passed on; adaptRunConfiguration treats null as the
        // no-override path.
        if (overrides != null) {
            LOGGER.info("Applying config overrides for dataset '{}'", datasetName);
        }

        // Null when the request has no configuration or the configuration has no run section.
        RunConfiguration initialRunConfiguration = extractRunConfiguration(modelRequest);

        RunConfiguration newRunConfiguration = adaptRunConfiguration(initialRunConfiguration, overrides, benchmarkConfig);

        // Only the run part is swapped in through withConfiguration.
        return replaceRunConfiguration(modelRequest, newRunConfiguration);
    }

    private @Nullable RunConfiguration extractRunConfiguration(ModelRequest<?, ?> modelRequest) {
        // configuration() is read twice; the null check guards the second read.
        return modelRequest.configuration() != null ? modelRequest.configuration().run() : null;
    }

    private <ModelInput_ extends ModelInput, ModelConfigOverrides_ extends ModelConfigOverrides> ModelRequest<ModelInput_, ModelConfigOverrides_> replaceRunConfiguration(
            ModelRequest<ModelInput_, ModelConfigOverrides_> modelRequest, RunConfiguration newRunConfiguration) {
        // With no configuration at all, a new one is built that holds only the run part, with its
        // second component null.
        if (modelRequest.configuration() == null) {
            return modelRequest.withConfiguration(new Configuration(newRunConfiguration, null));
        }
        return modelRequest.withConfiguration(modelRequest.configuration().withRun(newRunConfiguration));
    }

    /**
     * Which case applies is decided by the overrides first. A null dataset run configuration with
     * no overrides therefore still takes the first branch.
     */
    private RunConfiguration adaptRunConfiguration(@Nullable RunConfiguration datasetRunConfiguration,
            DatasetConfigMapping.@Nullable DatasetOverrides overrides, DatasetRunner.BenchmarkConfig benchmarkConfig) {
        // Without overrides the dataset's own run configuration is kept, with the batch tag added.
        if (overrides == null) {
            // No overrides
            Set<String> newTags = datasetRunConfiguration == null ? new LinkedHashSet<>(1)
                    : new LinkedHashSet<>(datasetRunConfiguration.tags());
            // Adding a batch name that is already a tag does nothing in a set. Example: tags
            // [nightly] with batch b1 give [nightly, b1].
            newTags.add(benchmarkConfig.testBatchName());

            // Each field falls back to null when the dataset had no run configuration, so the
            // result then carries only the tag.
            return new RunConfiguration(
                    datasetRunConfiguration != null ? datasetRunConfiguration.name() : null,
                    datasetRunConfiguration != null ? datasetRunConfiguration.termination() : null,
                    datasetRunConfiguration != null ? datasetRunConfiguration.maxThreadCount() : null,
                    newTags);
        }

        // Fully specified run configuration
        if (datasetRunConfiguration == null) {
            // With no dataset values to merge, every termination limit comes straight from the
            // overrides, and an absent limit becomes null.
            DatasetConfigMapping.Termination terminationOverrides = overrides.termination();
            SolverTerminationConfig termination = new SolverTerminationConfig(
                    terminationOverrides.spentLimit().orElse(null),
                    terminationOverrides.unimprovedSpentLimit().orElse(null),
                    terminationOverrides.stepCountLimit().orElse(null));

            // The name is null here, and the tags hold only the batch name, in an immutable set.
            return new RunConfiguration(
                    null,
                    termination,
                    overrides.threadCount().orElse(null),
                    Set.of(benchmarkConfig.testBatchName()));
        }

        // Merge with a supplied dataset run configuration
        SolverTerminationConfig termination = datasetRunConfiguration.termination();
        // Starts from the dataset's values; only the fields that the overrides set are replaced.
        Integer maxThreadCount = datasetRunConfiguration.maxThreadCount();

        if (overrides.threadCount().isPresent()) {
            // A present thread count wins; for example, dataset 4 with override 8 gives 8.
            maxThreadCount = overrides.threadCount().get();
        }

        DatasetConfigMapping.Termination terminationOverrides = overrides.termination();
        // Termination is rebuilt only if at least one limit is overridden. Otherwise the dataset's
        // termination object, possibly null, is kept as is.
        if (terminationOverrides.spentLimit().isPresent() ||
                terminationOverrides.unimprovedSpentLimit().isPresent() ||
                terminationOverrides.stepCountLimit().isPresent()) {

            // Each limit takes the override if present, else the dataset's value, else null.
            // Example: dataset spent 5m and step 1000 with override spent 2m give spent 2m, the
            // dataset's unimproved limit, and step 1000.
            Duration effectiveSpentLimit = terminationOverrides.spentLimit()
                    .orElse(termination != null ? termination.spentLimit() : null);

            Duration effectiveUnimprovedSpentLimit = terminationOverrides.unimprovedSpentLimit()
                    .orElse(termination != null ? termination.unimprovedSpentLimit() : null);

            // Same rule, written with isPresent; the dataset's Integer may itself be null.
            Integer effectiveStepCountLimit = terminationOverrides.stepCountLimit().isPresent()
                    ? terminationOverrides.stepCountLimit().get()
                    : (termination != null ? termination.stepCountLimit() : null);

            termination = new SolverTerminationConfig(
                    effectiveSpentLimit,
                    effectiveUnimprovedSpentLimit,
                    effectiveStepCountLimit);
        }

        // The tags go into a new ordered set, so the batch name is appended without touching the
        // dataset's own collection.
        Set<String> newTags = new LinkedHashSet<>(datasetRunConfiguration.tags());
        newTags.add(benchmarkConfig.testBatchName());

        // The name in this branch always comes from the dataset.
        return new RunConfiguration(datasetRunConfiguration.name(), termination, maxThreadCount, newTags);
    }
}
