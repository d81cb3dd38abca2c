package ai.timefold.solver.enterprise.service.test.api.dataset.provider;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Filters a list of available datasets based on user-specified dataset names.
 * <p>
 * If no names are specified, all available datasets are returned.
 * Dataset names are matched against the file names (e.g. "test-01.zip").
 */
@NullMarked
public final class FilteringDatasetProvider implements DatasetProvider {

    private final List<Path> filteredDatasets;

    /**
     * Constructs a DatasetProvider that filters datasets based on the provided dataset names.
     *
     * @param datasetNames a comma-separated list of dataset file names to include, or null to include all datasets
     * @param datasetProvider the underlying DatasetProvider that provides the complete list of available datasets
     */
    public FilteringDatasetProvider(@Nullable String datasetNames, DatasetProvider datasetProvider) {
        Objects.requireNonNull(datasetProvider, "The datasetProvider must not be null");
        this.filteredDatasets = filterDatasetPaths(datasetNames, datasetProvider.datasetPaths());
    }

    @Override
    public List<Path> datasetPaths() {
        return filteredDatasets;
    }

    private List<Path> filterDatasetPaths(@Nullable String datasetNames, List<Path> availableDatasets) {
        // A null, empty or whitespace-only selection returns every available dataset, in the
        // underlying provider's order.
        if (datasetNames == null || datasetNames.isBlank()) {
            return Collections.unmodifiableList(availableDatasets);
        }

        var selectedPaths = new ArrayList<Path>();
        // Output order follows the requested names, not the available list. Repeating a name adds
        // the same path twice, and an empty segment such as in "a.zip,,b.zip" fails as not found.
        for (var rawName : datasetNames.split(",")) {
            var datasetName = rawName.trim();
            var datasetPath = availableDatasets.stream()
                    .filter(path -> path.getFileName().toString().equals(datasetName))
                    .findFirst()
                    .orElseThrow(() -> createDatasetNotFoundException(datasetName, availableDatasets));
            selectedPaths.add(datasetPath);
        }
        return Collections.unmodifiableList(selectedPaths);
    }

    /**
     * The message lists every available file name so a mistyped selection can be corrected from
     * the error alone.
     */
    private RuntimeException createDatasetNotFoundException(String datasetName, List<Path> availableDatasets) {
        var availableDatasetNames = availableDatasets.stream()
                .map(path -> path.getFileName().toString())
                .toList();

        return new IllegalArgumentException(
                "Dataset '%s' not found. Available: %s".formatted(datasetName, availableDatasetNames));
    }
}
