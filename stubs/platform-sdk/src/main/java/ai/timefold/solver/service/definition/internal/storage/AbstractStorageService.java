// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.storage;

import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelConstraintJustification;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.ModelOutput;
import ai.timefold.solver.service.definition.api.SolverInput;
import ai.timefold.solver.service.definition.api.SolvingStatus;
import ai.timefold.solver.service.definition.api.domain.Configuration;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.api.metrics.ModelInputMetrics;
import ai.timefold.solver.service.definition.api.metrics.ModelOutputMetrics;
import ai.timefold.solver.service.definition.api.validation.LegacyValidationResult;
import ai.timefold.solver.service.definition.internal.error.TimefoldRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DatabindException;

/**
 * Keeps a run's problem and metadata in the storage, and serializes work on one run id with a lock
 * per id.
 */
public abstract class AbstractStorageService<ModelInput_ extends ModelInput, ModelConfigOverrides_ extends ModelConfigOverrides, InputMetrics_ extends ModelInputMetrics, OutputMetrics_ extends ModelOutputMetrics, ModelOutput_ extends ModelOutput, Score_, Justification_ extends ModelConstraintJustification> {

    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    protected Storage<ModelOutput_> storage;

    protected AbstractStorageService() {
    }

    protected AbstractStorageService(Storage<ModelOutput_> storage) {
        this.storage = storage;
    }

    protected abstract Class<?> getModelInputClass();

    protected abstract Class<?> getInputMetricsClass();

    protected abstract Class<?> getOutputMetricsClass();

    protected abstract TypeReference<Configuration<ModelConfigOverrides_>> getConfigurationClass();

    /**
     * Stores the input, the first configuration and the metadata of a run; the second configuration
     * is not kept by this stand-in.
     */
    public void storeProblem(StorageAddress address, String id, ModelInput_ modelInput, Metadata<Score_> metadata,
            Configuration<ModelConfigOverrides_> configuration, Configuration<ModelConfigOverrides_> otherConfiguration) {
        storage.storeSubModel(address, id, SubModelKind.INPUT, modelInput);
        storage.storeSubModel(address, id, SubModelKind.CONFIGURATION, configuration);
        storage.storeSubModel(address, id, SubModelKind.METADATA, metadata);
    }

    /**
     * An input that cannot be read back as JSON marks the run invalid, with the reader's message as
     * its one error, and gives null.
     */
    @SuppressWarnings("unchecked")
    public ModelInput_ getModelInput(StorageAddress address, String id) {
        try {
            return (ModelInput_) storage.getSubModel(address, id, SubModelKind.INPUT, getModelInputClass());
        } catch (TimefoldRuntimeException e) {
            Throwable cause = e.getCause();
            while (cause != null && !(cause instanceof DatabindException)) {
                cause = cause.getCause();
            }
            if (cause == null) {
                throw e;
            }
            Metadata<Score_> metadata = getMetadata(address, id);
            metadata.setSolverStatus(SolvingStatus.DATASET_INVALID);
            metadata.setValidationResult(new LegacyValidationResult(List.of(cause.getMessage())));
            storage.updateSubModel(address, id, SubModelKind.METADATA, metadata);
            return null;
        }
    }

    /**
     * What the run was started with, read from the storage's own location; null when no input is stored.
     * The output is null while the run has none.
     */
    @SuppressWarnings("unchecked")
    public SolverInput<ModelInput_, ModelOutput_, ModelConfigOverrides_> getSolverInput(String id) {
        var modelInput = (ModelInput_) storage.getSubModel(null, id, SubModelKind.INPUT, getModelInputClass());
        if (modelInput == null) {
            return null;
        }
        return new SolverInput<>(modelInput, storage.exists(null, id) ? storage.get(null, id) : null,
                storage.getSubModel(null, id, SubModelKind.CONFIGURATION, getConfigurationClass()));
    }

    @SuppressWarnings("unchecked")
    public Metadata<Score_> getMetadata(StorageAddress address, String id) {
        return storage.getSubModel(address, id, SubModelKind.METADATA, Metadata.class);
    }

    protected void acquireLock(String id) {
        locks.computeIfAbsent(id, key -> new ReentrantLock()).lock();
    }

    protected void releaseLock(String id) {
        locks.get(id).unlock();
    }
}
