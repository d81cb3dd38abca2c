package ai.timefold.solver.enterprise.service.test.api.dataset.provider;

import java.nio.file.Path;
import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Provides a list of dataset paths.
 */
@NullMarked
public interface DatasetProvider {

    /**
     * Returns the list of dataset paths.
     *
     * @return non-null list of dataset file paths
     */
    List<Path> datasetPaths();
}
