/*
 * Binds the generic dataset runner to the test model's input and override types as an
 * application-scoped bean, supplying the one thing the parent asks for: the full generic request
 * type.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark;

import ai.timefold.solver.enterprise.service.test.TestModelConfigOverrides;
import ai.timefold.solver.enterprise.service.test.TestModelInput;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.AbstractDatasetRunner;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetConfigMapper;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetRemover;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetRunStarter;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetSubmitter;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

/**
 * Shaped like the dataset runner the benchmark build step generates for a model "Vrp".
 */
@ApplicationScoped
public class Vrp_DatasetRunner extends AbstractDatasetRunner<TestModelInput, TestModelConfigOverrides> {

    /**
     * Normal-scoped beans are reached through client proxies, and CDI needs a no-argument
     * constructor to create them; the injected constructor below builds the real instance.
     */
    public Vrp_DatasetRunner() {
    }

    @Inject
    public Vrp_DatasetRunner(DatasetConfigMapper datasetConfigMapper, DatasetSubmitter datasetSubmitter,
            DatasetRunStarter datasetRunStarter, DatasetRemover datasetRemover, ObjectMapper objectMapper) {
        // The four helpers and the ObjectMapper are passed straight to the parent.
        super(datasetConfigMapper, datasetSubmitter, datasetRunStarter, datasetRemover, objectMapper);
    }

    @Override
    protected TypeReference<ModelRequest<TestModelInput, TestModelConfigOverrides>> getTypeReference() {
        // The anonymous subclass captures ModelRequest<TestModelInput, TestModelConfigOverrides>
        // as a type argument. Jackson can read that type at run time despite erasure, so JSON
        // binds to typed input and overrides rather than raw maps.
        return new TypeReference<>() {
        };
    }
}
