package ai.timefold.solver.enterprise.service.test.api.dataset.provider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jspecify.annotations.NullMarked;

/**
 * A dataset provider that retrieves dataset files from a specified folder.
 * <p>
 * This provider lists all regular files with {@code .zip} or {@code .json} extensions in the given directory.
 */
@NullMarked
public final class FolderBasedDatasetProvider implements DatasetProvider {

    private final List<Path> datasetPaths;

    /**
     * Constructs a DatasetProvider that retrieves datasets from the specified folder.
     *
     * @param datasetFolder the path to the folder containing dataset files
     * @throws IOException if the folder cannot be read or accessed
     */
    public FolderBasedDatasetProvider(String datasetFolder) throws IOException {
        Objects.requireNonNull(datasetFolder, "The dataset folder must not be null");
        this.datasetPaths = getAvailableDatasetPaths(datasetFolder);
    }

    @Override
    public List<Path> datasetPaths() {
        return datasetPaths;
    }

    /**
     * Retrieves the paths of all available datasets in the specified folder.
     * <p>
     * Only regular files with the {@code .zip} or {@code .json} extension are included.
     *
     * @param datasetsFolder the path to the folder containing the datasets
     * @return a sorted list of paths of the available datasets
     * @throws IOException if the folder cannot be read or accessed
     */
    private List<Path> getAvailableDatasetPaths(String datasetsFolder) throws IOException {
        var dir = Paths.get(datasetsFolder);
        // Files.list is not recursive, and its stream holds a directory handle that the try block
        // releases.
        try (Stream<Path> stream = Files.list(dir)) {
            var datasetsPaths = stream.filter(Files::isRegularFile)
                    .filter(path -> {
                        var fileName = path.getFileName().toString();
                        // Unlike the loader, this check is case-sensitive, so "DATA.JSON" is not
                        // listed here.
                        return fileName.endsWith(".zip")
                                || fileName.endsWith(".json");
                    })
                    .sorted()
                    .toList();
            return validateNoDuplicateBaseNames(datasetsPaths);
        }
    }

    /**
     * Validates that no two dataset files share the same base name (name without extension).
     * For example, "file.zip" and "file.json" would both map to "file" and must be rejected.
     *
     * @param datasetPaths the paths to validate
     * @return the same list if no duplicates are found
     * @throws IllegalArgumentException if duplicate base names are found
     */
    private static List<Path> validateNoDuplicateBaseNames(List<Path> datasetPaths) {
        var fileNamesByBaseName = new LinkedHashMap<String, List<String>>();
        for (var path : datasetPaths) {
            var fileName = path.getFileName().toString();
            var dotIndex = fileName.lastIndexOf('.');
            // A leading-dot name such as ".json" has dotIndex 0 and keeps the whole name as its
            // base, so it collides only with an identical name.
            var baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
            // LinkedHashMap keeps the sorted order, so the error lists groups in the same order as
            // the files.
            fileNamesByBaseName.computeIfAbsent(baseName, k -> new ArrayList<>()).add(fileName);
        }

        var duplicates = new LinkedHashMap<String, List<String>>();
        for (var entry : fileNamesByBaseName.entrySet()) {
            // For example, "a.zip" and "a.json" both give base "a" with two file names, so "a" is
            // reported.
            if (entry.getValue().size() > 1) {
                duplicates.put(entry.getKey(), entry.getValue());
            }
        }

        if (!duplicates.isEmpty()) {
            throw new IllegalArgumentException(
                    "Duplicate dataset base names detected (files differ only by extension): %s"
                            .formatted(duplicates));
        }
        return datasetPaths;
    }
}
