package ai.timefold.solver.enterprise.service.test.api.dataset.loader;

import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jspecify.annotations.NullMarked;

/**
 * Loads model requests from dataset files.
 * <p>
 * Supports:
 * <ul>
 * <li><code>.zip</code> files containing a single <code>.json</code> file (metadata files are ignored)</li>
 * <li>Plain <code>.json</code> files containing the model request directly</li>
 * </ul>
 *
 * @param <ModelInput_> the type representing model's input
 * @param <ModelConfigOverrides_> the type representing model's config overrides
 */
@NullMarked
public final class ModelAwareDatasetLoader<
        ModelInput_ extends ModelInput,
        ModelConfigOverrides_ extends ModelConfigOverrides> {

    private final TypeReference<ModelRequest<ModelInput_, ModelConfigOverrides_>> modelRequestType;
    private final ObjectMapper objectMapper;

    public ModelAwareDatasetLoader(
            TypeReference<ModelRequest<ModelInput_, ModelConfigOverrides_>> modelRequestType,
            ObjectMapper objectMapper) {
        this.modelRequestType = Objects.requireNonNull(modelRequestType);
        this.objectMapper = Objects.requireNonNull(objectMapper);
    }

    public ModelRequest<ModelInput_, ModelConfigOverrides_> loadModelRequest(Path path) throws IOException {
        var name = path.getFileName().toString();
        var extensionIndex = name.lastIndexOf('.');
        // The suffix after the last dot, lower-cased, so "data.JSON" is loaded as JSON. A name
        // without a dot gets an empty extension and is rejected by the default branch.
        var extension = extensionIndex == -1 ? "" : name.substring(extensionIndex).toLowerCase();
        return switch (extension) {
            case ".zip" -> loadFromZip(path);
            case ".json" -> loadFromJson(path);
            default -> throw new IllegalArgumentException("Unsupported file extension for dataset '%s'. Only .zip and .json are supported.".formatted(name));
        };
    }

    /**
     * Extracts ModelRequest from a zip file containing exactly one JSON file.
     */
    private ModelRequest<ModelInput_, ModelConfigOverrides_> loadFromZip(Path path) throws IOException {
        // Closing the zip stream also closes the file stream; both are listed so either is
        // released if construction fails.
        try (var is = Files.newInputStream(path); var zis = new ZipInputStream(is)) {
            ModelRequest<ModelInput_, ModelConfigOverrides_> result = null;
            String jsonEntryName = null;
            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                var entryName = entry.getName();
                // Skip directories, metadata files, and non-JSON files
                if (entry.isDirectory() || entryName.startsWith("_") || !entryName.toLowerCase().endsWith(".json")) {
                    continue;
                }

                // Found a JSON file
                if (result != null) {
                    throw new IllegalArgumentException(
                            "Zip file contains multiple JSON files (found '%s' and '%s'): %s".formatted(
                                    jsonEntryName, entry.getName(), path));
                }

                jsonEntryName = entry.getName();
                // Use a non-closing parser, because the ZipInputStream must stay open
                try (var parser = objectMapper.getFactory().createParser(zis)) {
                    // Without this, closing the parser would close the ZipInputStream and the next
                    // getNextEntry call would fail.
                    parser.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
                    result = objectMapper.readValue(parser, modelRequestType);
                }
            }

            // Reached for an empty zip or one holding only directories, metadata or non-JSON
            // entries.
            if (result == null) {
                throw new IllegalArgumentException("Zip file contains no JSON files: " + path);
            }
            return result;
        }
    }

    /**
     * Loads ModelRequest directly from a plain JSON file.
     */
    private ModelRequest<ModelInput_, ModelConfigOverrides_> loadFromJson(Path path) throws IOException {
        try (var is = Files.newInputStream(path)) {
            return objectMapper.readValue(is, modelRequestType);
        }
    }
}
