package ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper;

import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;

import org.jspecify.annotations.NullMarked;

/**
 * Submits individual benchmarks to the platform.
 */
@NullMarked
public interface DatasetSubmitter {

    /**
     * Submits a schedule to the platform and blocks until it reaches {@code DATASET_COMPUTED}.
     *
     * @param modelRequest the model request to submit
     * @param configurationId optional configuration ID to use
     * @return the metadata response from the submission
     */
    Metadata<?> submitSchedule(ModelRequest<?, ?> modelRequest, String configurationId);

}
