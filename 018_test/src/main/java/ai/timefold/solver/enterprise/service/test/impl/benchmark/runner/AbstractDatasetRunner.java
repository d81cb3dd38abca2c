package ai.timefold.solver.enterprise.service.test.impl.benchmark.runner;

import ai.timefold.solver.enterprise.service.test.api.dataset.loader.ModelAwareDatasetLoader;
import ai.timefold.solver.enterprise.service.test.api.dataset.provider.DatasetProvider;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetConfigMapper;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetRemover;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetRunStarter;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetSubmitter;
import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.SolvingStatus;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NullMarked
public abstract class AbstractDatasetRunner<ModelInput_ extends ModelInput, ModelConfigOverrides_ extends ModelConfigOverrides>
        implements DatasetRunner<ModelInput_, ModelConfigOverrides_> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDatasetRunner.class);

    private final DatasetConfigMapper datasetConfigMapper;
    private final DatasetSubmitter datasetSubmitter;
    private final DatasetRunStarter datasetRunStarter;
    private final DatasetRemover datasetRemover;
    private final ObjectMapper objectMapper;

    /**
     * No-argument constructor leaves every collaborator null, so runBenchmarks must not be called
     * on an instance built this way.
     */
    protected AbstractDatasetRunner() {
        datasetConfigMapper = null;
        datasetSubmitter = null;
        datasetRunStarter = null;
        datasetRemover = null;
        objectMapper = null;
    }

    @Inject
    public AbstractDatasetRunner(DatasetConfigMapper datasetConfigMapper,
            DatasetSubmitter datasetSubmitter,
            DatasetRunStarter datasetRunStarter,
            DatasetRemover datasetRemover,
            ObjectMapper objectMapper) {
        this.datasetConfigMapper = datasetConfigMapper;
        this.datasetSubmitter = datasetSubmitter;
        this.datasetRunStarter = datasetRunStarter;
        this.datasetRemover = datasetRemover;
        this.objectMapper = objectMapper;
    }

    @Override
    public void runBenchmarks(DatasetProvider datasetProvider, BenchmarkConfig config) {
        List<Path> datasetsPaths = datasetProvider.datasetPaths();
        // Validation runs before the empty check, so an override configured for a missing dataset
        // fails even when no datasets are provided.
        validate(datasetsPaths, datasetConfigMapper);

        if (datasetsPaths.isEmpty()) {
            LOGGER.warn("No benchmark datasets provided. Aborting benchmark run.");
            return;
        }

        LOGGER.info("Starting benchmark run: {} tests", datasetsPaths.size());

        // Submit all datasets
        var submissionResult = submitDatasets(datasetsPaths, datasetConfigMapper, config);
        // Submission stops at the first failure, so successfulSubmissions holds only the datasets
        // before it; with 5 datasets and the third failing, 2 are cleaned up.
        if (!submissionResult.allSucceeded()) {
            LOGGER.error("Failed to submit all datasets. Submitted {}/{}, cleaning up.",
                    submissionResult.successfulSubmissions().size(), datasetsPaths.size());
            // Cleanup happens before throwing so partially submitted datasets do not stay on the
            // platform; cleanup errors are only logged.
            cleanupSubmittedDatasets(submissionResult);
            throw new IllegalStateException("Benchmark run aborted due to submission failures");
        }

        LOGGER.info("All {} datasets submitted successfully. Triggering benchmark execution.", datasetsPaths.size());
        // Runs are started only after every dataset reached DATASET_COMPUTED, so a batch is
        // started whole or not at all.
        datasetRunStarter.startDatasetRuns(submissionResult.successfulSubmissions(), config.notificationChannel(),
                config.runDescription(), config.modelIdentifier(), config.modelVersion());
    }

    /*
     * Implement to specify the types used for (de)serialisation of the model request and overrides
     */
    protected abstract TypeReference<ModelRequest<ModelInput_, ModelConfigOverrides_>> getTypeReference();

    private void validate(List<Path> datasetsPaths, DatasetConfigMapper datasetConfigMapper) {
        // Extract dataset names from paths and validate dataset overrides configuration
        List<String> datasetsNames = datasetsPaths.stream()
                .map(this::extractDatasetName)
                .toList();

        datasetConfigMapper.validateDatasetOverrides(datasetsNames);
    }

    /**
     * The file name, including its extension, is the key used for override lookups and
     * configuration IDs.
     */
    private String extractDatasetName(Path dataset) {
        return dataset.getFileName().toString();
    }

    private Benchmark<ModelInput_, ModelConfigOverrides_> loadDataset(Path dataset, BenchmarkConfig config,
            ModelAwareDatasetLoader<ModelInput_, ModelConfigOverrides_> datasetLoader, DatasetConfigMapper datasetConfigMapper)
            throws IOException {
        // Extract the dataset name (without path)
        String name = extractDatasetName(dataset);
        LOGGER.debug("Loading dataset: {}", name);

        // Load the model request from the dataset file
        ModelRequest<ModelInput_, ModelConfigOverrides_> modelRequest = datasetLoader.loadModelRequest(dataset);

        /*
         * The run configuration of the ModelRequest is lightly adapted to the benchmark configuration:
         * dataset-specific overrides take precedence and the test batch name is added as a tag.
         * The model input and the model config overrides are left unchanged.
         */
        modelRequest = datasetConfigMapper.applyConfigOverrides(name, modelRequest, config);

        // Certain dataset names are mapped to existing or new configurationIds; look it up by the dataset name
        String configurationId = datasetConfigMapper.extractConfigurationId(name);

        // configurationId is null when the dataset has no override or no configuration ID, and is
        // passed to the submitter as is.
        return new Benchmark<>(name, configurationId, modelRequest);
    }

    /**
     * Submits all datasets to the platform.
     *
     * @param datasets list of dataset paths to submit
     * @param datasetConfigMapper to extract configuration IDs during loading
     * @param config benchmark configuration including notification settings
     * @return a result containing successful submissions and whether all succeeded
     */
    private SubmissionResult submitDatasets(List<Path> datasets,
            DatasetConfigMapper datasetConfigMapper, BenchmarkConfig config) {
        List<Metadata<?>> successfulSubmissions = new ArrayList<>();
        // One loader is shared by all datasets in this run, built from the subclass type
        // reference.
        ModelAwareDatasetLoader<ModelInput_, ModelConfigOverrides_> datasetLoader =
                new ModelAwareDatasetLoader<>(getTypeReference(), objectMapper);

        for (Path dataset : datasets) {
            String benchmarkName = extractDatasetName(dataset);
            LOGGER.info("Loading and submitting dataset: {}", benchmarkName);
            try {
                Benchmark<ModelInput_, ModelConfigOverrides_> benchmark =
                        loadDataset(dataset, config, datasetLoader, datasetConfigMapper);
                LOGGER.debug("Submitting dataset: {}", benchmark.name());
                Metadata<?> scheduleStatus = datasetSubmitter.submitSchedule(benchmark.request(), benchmark.configurationId());

                // Any status other than DATASET_COMPUTED, returned after the submitter's wait,
                // counts as a failure and ends the loop.
                if (scheduleStatus.getSolverStatus() == SolvingStatus.DATASET_COMPUTED) {
                    LOGGER.info("Submitted run {} for benchmark '{}'", scheduleStatus.getId(), benchmark.name());
                    successfulSubmissions.add(scheduleStatus);
                } else {
                    LOGGER.error("Unexpected solver status {} for benchmark '{}'", scheduleStatus.getSolverStatus(),
                            benchmark.name());
                    return new SubmissionResult(successfulSubmissions, false);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to submit dataset for benchmark '{}'", benchmarkName, e);
                return new SubmissionResult(successfulSubmissions, false);
            }
        }
        return new SubmissionResult(successfulSubmissions, true);
    }

    /**
     * Result of submitting datasets to the platform.
     *
     * @param successfulSubmissions list of successful submissions (ID and status)
     * @param allSucceeded whether all submissions succeeded
     */
    private record SubmissionResult(List<Metadata<?>> successfulSubmissions, boolean allSucceeded) {
    }

    /**
     * Deletes all successfully submitted datasets during cleanup.
     */
    private void cleanupSubmittedDatasets(SubmissionResult submissionResult) {
        var submissions = submissionResult.successfulSubmissions();
        LOGGER.info("Cleaning up {} submitted datasets", submissions.size());
        for (Metadata<?> submission : submissions) {
            try {
                // Each removal is attempted independently, so one failed delete does not stop the
                // others.
                datasetRemover.deleteDataset(submission.getId());
            } catch (Exception e) {
                LOGGER.warn("Failed to clean up dataset {}: {}",
                        submission.getId(), e.getMessage());
            }
        }
    }

}
