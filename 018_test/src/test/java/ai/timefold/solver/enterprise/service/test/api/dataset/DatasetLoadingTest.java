/*
 * Covers how datasets are found and loaded. FolderBasedDatasetProvider must list only top-level
 * .json and .zip files, sorted, and must reject two datasets that share a base name.
 * FilteringDatasetProvider narrows that list to a comma-separated selection in the given order,
 * passes everything through for null, and fails on unknown names. ModelAwareDatasetLoader reads a
 * ModelRequest from a .json file or from the one counted .json entry of a zip, and refuses zips
 * with no such entry or several, as well as other extensions.
 */
package ai.timefold.solver.enterprise.service.test.api.dataset;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ai.timefold.solver.enterprise.service.test.TestModelConfigOverrides;
import ai.timefold.solver.enterprise.service.test.TestModelInput;
import ai.timefold.solver.enterprise.service.test.api.dataset.loader.ModelAwareDatasetLoader;
import ai.timefold.solver.enterprise.service.test.api.dataset.provider.FilteringDatasetProvider;
import ai.timefold.solver.enterprise.service.test.api.dataset.provider.FolderBasedDatasetProvider;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatasetLoadingTest {

    /**
     * A minimal request: a run name and tags under configuration, and two visits as model input.
     */
    private static final String REQUEST = """
            {"configuration":{"run":{"name":"r1","tags":["t"]}},"modelInput":{"visits":["v1","v2"]}}""";

    /**
     * The anonymous TypeReference keeps the full generic ModelRequest type, so Jackson builds
     * TestModelInput and TestModelConfigOverrides inside it.
     */
    private final ModelAwareDatasetLoader<TestModelInput, TestModelConfigOverrides> loader =
            new ModelAwareDatasetLoader<>(new TypeReference<ModelRequest<TestModelInput, TestModelConfigOverrides>>() {
            }, new ObjectMapper());

    @TempDir
    Path folder;

    @Test
    void folderListsItsDatasetsSortedAndTheFilterKeepsTheRequestedOrder() throws IOException {
        // Only a.zip and b.json should be listed. C.JSON with its upper-case extension is left
        // out, although the loader below reads data.JSON, and so are notes.txt and sub/d.json in a
        // subfolder.
        for (var name : List.of("b.json", "a.zip", "C.JSON", "notes.txt", "sub/d.json")) {
            Files.createDirectories(folder.resolve(name).getParent());
            Files.writeString(folder.resolve(name), "{}");
        }
        var all = new FolderBasedDatasetProvider(folder.toString());

        assertThat(all.datasetPaths()).extracting(path -> path.getFileName().toString())
                .containsExactly("a.zip", "b.json");
        // Spaces around names are trimmed, and the result follows the order given, b.json before
        // a.zip, not the sorted order.
        assertThat(new FilteringDatasetProvider(" b.json, a.zip", all).datasetPaths())
                .extracting(path -> path.getFileName().toString()).containsExactly("b.json", "a.zip");
        assertThat(new FilteringDatasetProvider(null, all).datasetPaths()).isEqualTo(all.datasetPaths());
        // The unknown name fails at construction, and the message lists the available file names.
        assertThatThrownBy(() -> new FilteringDatasetProvider("a.zip,c.json", all))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Dataset 'c.json' not found. Available: [a.zip, b.json]");
    }

    @Test
    void datasetsDifferingOnlyByExtensionAreRefused() throws IOException {
        for (var name : List.of("a.json", "a.zip", "b.json")) {
            Files.writeString(folder.resolve(name), "{}");
        }

        // a.json and a.zip share the base name a, so construction fails. The message ends with a
        // map from that base name to both files, and b.json, which has no clash, is not in it.
        assertThatThrownBy(() -> new FolderBasedDatasetProvider(folder.toString()))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageEndingWith(": {a=[a.json, a.zip]}");
    }

    @Test
    void requestIsReadFromJsonOrFromTheOneJsonInAZip() throws IOException {
        var json = Files.writeString(folder.resolve("data.JSON"), REQUEST);
        // _meta.json ends in .json but is not counted, as the none.zip case below also shows, so
        // data.json is the only request entry.
        var zip = zip("data.zip", "_meta.json", "{\"not\":\"a request\"}", "readme.txt", "x", "data.json", REQUEST);

        for (var dataset : List.of(json, zip)) {
            var request = loader.loadModelRequest(dataset);
            assertThat(request.modelInput().visits()).containsExactly("v1", "v2");
            assertThat(request.configuration().run().tags()).containsExactly("t");
        }
    }

    @Test
    void zipWithoutOrWithSeveralJsonFilesAndOtherExtensionsAreRefused() throws IOException {
        // none.zip has only _meta.json and a text file, and two.zip has two counted entries.
        // data.txt holds a valid request, but its extension alone gets it refused.
        var none = zip("none.zip", "_meta.json", "{}", "readme.txt", "x");
        var two = zip("two.zip", "a.json", REQUEST, "b.json", REQUEST);
        var text = Files.writeString(folder.resolve("data.txt"), REQUEST);

        assertThatThrownBy(() -> loader.loadModelRequest(none)).hasMessageStartingWith("Zip file contains no JSON files");
        assertThatThrownBy(() -> loader.loadModelRequest(two))
                .hasMessageStartingWith("Zip file contains multiple JSON files (found 'a.json' and 'b.json')");
        assertThatThrownBy(() -> loader.loadModelRequest(text)).isInstanceOf(IllegalArgumentException.class)
                .hasMessageStartingWith("Unsupported file extension for dataset 'data.txt'");
    }

    /**
     * Writes a zip into the temp folder from alternating entry names and contents, encoded as
     * UTF-8. An odd number of arguments throws ArrayIndexOutOfBoundsException at the last name.
     */
    private Path zip(String name, String... entriesAndContents) throws IOException {
        var path = folder.resolve(name);
        try (var zip = new ZipOutputStream(Files.newOutputStream(path))) {
            for (int i = 0; i < entriesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entriesAndContents[i]));
                zip.write(entriesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return path;
    }
}
