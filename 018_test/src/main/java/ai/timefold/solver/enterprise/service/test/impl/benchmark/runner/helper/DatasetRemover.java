package ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper;

import org.jspecify.annotations.NullMarked;

/**
 * Removes a submitted dataset from the platform; used to undo partial submissions.
 */
@NullMarked
public interface DatasetRemover {

    /**
     * Deletes a dataset from the platform by terminating and purging it.
     *
     * @param id the dataset ID to delete (Metadata.id from submission response)
     */
    void deleteDataset(String id);

}
