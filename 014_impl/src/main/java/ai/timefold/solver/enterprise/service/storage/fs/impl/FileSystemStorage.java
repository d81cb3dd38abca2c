/*
 * Persists outputs and their submodels as compressed serialized files under a configured root
 * folder, with optional in-memory caching and a soft delete that renames files with a .deleted
 * suffix. The constructor creates the root and parses the TTL, start schedules a daily CleanupJob
 * over the whole root, and shutdown stops that schedule. Reads and writes get their folder from
 * path using the StorageAddress, then name the file with resolve, which rejects any result outside
 * its base. outputCache and runCache are both keyed by id alone; they fill when caching is on and
 * are cleared by delete, clean and destroy.
 */
package ai.timefold.solver.enterprise.service.storage.fs.impl;

import ai.timefold.solver.enterprise.service.storage.core.impl.AbstractStorage;
import ai.timefold.solver.enterprise.service.storage.core.impl.StorageObjectMapperWrapper;
import ai.timefold.solver.enterprise.service.storage.core.impl.utils.CompressionUtils;
import ai.timefold.solver.service.definition.api.ModelOutput;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.internal.error.ItemNotFoundException;
import ai.timefold.solver.service.definition.internal.error.TimefoldRuntimeException;
import ai.timefold.solver.service.definition.internal.storage.StorageAddress;
import ai.timefold.solver.service.definition.internal.storage.StorageConfiguration;
import ai.timefold.solver.service.definition.internal.storage.SubModelKind;

import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A storage implementation that stores scheduled job data as files on a storage device.
 * <p>
 * {@link FileSystemStorage#FileSystemStorage(String, String, boolean, boolean, String, StorageObjectMapperWrapper)} constructor accepts the following properties:
 *
 * <ol>
 * <li>{@code ai.timefold.storage.path} - the path on the storage device used to store job data</li>
 * <li>{@code ai.timefold.storage.ttl} - the time to live expressed as ISO8601, examples: PT12H PT12H30M.
 * See {@link Duration#parse(CharSequence)} for details</li>
 * <li>{@code ai.timefold.storage.use-cache} - a flag indicating if an in-memory cache is used. These are the supported
 * values:
 * <ul>
 * <li>{@code true} - enable in-memory cache of the solver output</li>
 * <li>{@code false} - disable in-memory cache of the solver output</li>
 * </ul>
 * </li>
 * <li>{@code ai.timefold.storage.soft-delete} - a flag indicating if deleted data is kept with a {@code .deleted}
 * suffix so it can be restored</li>
 * <li>{@code ai.timefold.storage.prefix.key} - the key prefix used by this storage</li>
 * </ol>
 */
public abstract class FileSystemStorage<ModelOutput_ extends ModelOutput>
        extends AbstractStorage<ModelOutput_> {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemStorage.class);

    /**
     * Cleanup period: 24 × 60 × 60 seconds.
     */
    private static final long ONE_DAY_IN_SECONDS = 86400;

    private Class<ModelOutput_> clazz;
    private Path storagePath;

    /**
     * Keyed by id alone, so the same id under two locations shares one entry. get consults it even
     * when useCache is false, though then nothing is ever put into it.
     */
    private Map<String, ModelOutput> outputCache = new ConcurrentHashMap<>();
    /**
     * Holds Metadata submodels by id. Only storeSubModel fills it, and only when caching is on.
     */
    private Map<String, Metadata> runCache = new ConcurrentHashMap<>();

    private boolean useCache;
    private boolean softDeleteEnabled;
    private String prefix;
    private Duration timeToLive;

    /**
     * One worker thread runs only the CleanupJob. The executor exists from construction, but
     * nothing is scheduled until start.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1,
            r -> new Thread(r, "timefold-cleanup-executor"));

    protected FileSystemStorage() {
        super();
    }

    /**
     * The root folder is created eagerly, so an unwritable path ends construction with
     * UncheckedIOException. clazz() is then called before any subclass constructor body has run.
     */
    public FileSystemStorage(@ConfigProperty(name = ConfigParams.STORAGE_CONFIG_PATH) String configuredStoragePath,
            @ConfigProperty(name = ConfigParams.STORAGE_CONFIG_TTL) String configuredTimeToLive,
            @ConfigProperty(name = ConfigParams.STORAGE_CONFIG_USE_CACHE, defaultValue = "true") boolean useCache,
            @ConfigProperty(name = ConfigParams.STORAGE_SOFT_DELETE, defaultValue = "false") boolean softDeleteEnabled,
            @ConfigProperty(name = ConfigParams.STORAGE_CONFIG_PREFIX, defaultValue = "   ") String prefix,
            StorageObjectMapperWrapper storageObjectMapperWrapper) {
        super(storageObjectMapperWrapper);
        this.storagePath = Paths.get(configuredStoragePath);
        this.useCache = useCache;
        this.softDeleteEnabled = softDeleteEnabled;
        this.prefix = prefix;
        try {
            Files.createDirectories(this.storagePath);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to initialize solver storage", e);
        }
        this.clazz = clazz();

        // Parsed last, after the root folder exists. PT12H gives 12 hours; an unparsable value
        // throws DateTimeParseException with the folder already created.
        this.timeToLive = Duration.parse(configuredTimeToLive);
    }

    @PostConstruct
    public void start() {
        // Schedule Cleanup job
        Duration duration = Duration.between(LocalTime.now(), LocalTime.MIDNIGHT.plusHours(23));
        // This is the delay until 23:00 today. At 10:00 it is 13 hours, or 46,800 seconds. After
        // 23:00 it is negative, for example -1,800 at 23:30, and ScheduledThreadPoolExecutor runs
        // a negative initial delay immediately.
        long initialDelay = duration.getSeconds();

        // Repeats at a fixed rate every 86,400 seconds. The TTL is passed in milliseconds, and the
        // job walks the whole root, not one location.
        executor.scheduleAtFixedRate(new CleanupJob(storagePath, timeToLive.toMillis()), initialDelay,
                ONE_DAY_IN_SECONDS, TimeUnit.SECONDS);

        LOGGER.info("Scheduled storage cleanup job will execute ({}) in seconds {}", duration.toString(), initialDelay);
    }

    @PreDestroy
    public void shutdown() {
        // Cancels future periodic runs; a cleanup already running is not interrupted and finishes.
        executor.shutdown();
    }

    @Override
    public void store(StorageAddress options, String id, ModelOutput_ dataset) {
        try {
            // The dataset file is the location folder plus the id. Files.write without options
            // creates or truncates it, so store replaces any earlier content.
            Path datasetPath = resolve(path(options, prefix, "datasets"), id);

            byte[] content = CompressionUtils.compress(mapper.writeValueAsBytes(dataset));
            Files.write(datasetPath, content);

            LOGGER.debug("Schedule has been stored successfully under {}", datasetPath);

            // The cache is updated only after the write succeeds, so a failed write keeps any
            // earlier cached value.
            if (this.useCache) {
                this.outputCache.put(id, dataset);
            }
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10003", "Unable to write dataset to the storage for id " + id, e);
        }
    }

    @Override
    public void update(StorageAddress options, String id, ModelOutput_ dataset) {
        // We just overwrite in the file system storage case
        try {
            Path datasetPath = resolve(path(options, prefix, "datasets"), id);

            byte[] content = CompressionUtils.compress(mapper.writeValueAsBytes(dataset));
            Files.write(datasetPath, content);

            LOGGER.debug("Schedule has been stored successfully under {}", datasetPath);

            if (this.useCache) {
                this.outputCache.put(id, dataset);
            }
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10003", "Unable to write dataset to the storage for id " + id, e);
        }

    }

    /**
     * Unlike store and update, this requires the file to exist already.
     */
    @Override
    public void complete(StorageAddress options, String id, ModelOutput_ dataset) {
        try {
            Path datasetPath = resolve(path(options, prefix, "datasets"), id);
            // A missing file raises ItemNotFoundException before serialization, so nothing is
            // written and the cache is untouched.
            if (!Files.exists(datasetPath)) {
                throw new ItemNotFoundException("TIMEFOLD-10001", "Unable to find dataset for id " + id);
            }
            byte[] content = CompressionUtils.compress(mapper.writeValueAsBytes(dataset));
            Files.write(datasetPath, content);

            LOGGER.debug("Schedule has been stored successfully under {}", datasetPath);

            if (this.useCache) {
                this.outputCache.put(id, dataset);
            }
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10003", "Unable to write dataset to the storage for id " + id, e);
        }
    }

    @Override
    public ModelOutput_ get(StorageAddress options, String id) {
        try {
            // The cache is checked before the file. CleanupJob does not touch this map, so an id
            // cached here still resolves after the job has removed its file.
            ModelOutput_ cached = (ModelOutput_) outputCache.get(id);
            if (cached == null) {
                Path datasetPath = resolve(path(options, prefix, "datasets"), id);
                if (!Files.exists(datasetPath)) {
                    throw new ItemNotFoundException("TIMEFOLD-10001", "Unable to find dataset for id " + id);
                }

                cached = mapper
                        .readValue(CompressionUtils.uncompress(Files.readAllBytes(datasetPath)), clazz);

                if (this.useCache) {
                    this.outputCache.put(id, cached);
                }
            }

            return cached;
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002", "Unable to read dataset from the storage for id " + id, e);
        }
    }

    public void delete(StorageAddress options, String id) {
        try {
            Path datasetPath = resolve(path(options, prefix, "datasets"), id);
            // Submodels are moved before the dataset; only the submodel files that exist are moved.
            if (softDeleteEnabled) {
                for (SubModelKind submodel : SubModelKind.values()) {
                    Path subModelPath = resolve(path(options, prefix), submodel.id(), id);
                    Path deletedSubModelPath = resolve(path(options, prefix), submodel.id(), id + ".deleted");
                    if (Files.exists(subModelPath)) {
                        Files.move(subModelPath, deletedSubModelPath);
                    }
                }

                Path deletedDatasetPath = resolve(path(options, prefix, "datasets"), id + ".deleted");
                // Files.move without options fails on a missing source or an existing target. A
                // second soft delete of an id, or a soft delete after the id was stored again,
                // therefore throws TimefoldRuntimeException, and the submodels already renamed
                // above stay renamed.
                Files.move(datasetPath, deletedDatasetPath);
            } else {
                // deleteIfExists makes the hard delete repeatable: absent submodel or dataset
                // files are skipped without error.
                for (SubModelKind submodel : SubModelKind.values()) {
                    Path subModelPath = resolve(path(options, prefix), submodel.id(), id);
                    Files.deleteIfExists(subModelPath);
                }

                Files.deleteIfExists(datasetPath);

                LOGGER.debug("Dataset has been deleted successfully under {}", datasetPath);
            }

            // Reached only when every file step succeeded; after an IOException both cache entries
            // remain.
            this.outputCache.remove(id);
            this.runCache.remove(id);
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002", "Unable to read dataset from the storage for id " + id, e);
        }
    }

    public void restore(StorageAddress options, String id) {
        // Checked before any move, so when the .deleted dataset is missing every submodel file
        // stays where it is.
        Path deletedDatasetPath = resolve(path(options, prefix, "datasets"), id + ".deleted");
        if (!Files.exists(deletedDatasetPath)) {
            throw new ItemNotFoundException("TIMEFOLD-10001", "Dataset with id " + id + " cannot be restored as it does not exist");
        }
        try {
            Path datasetPath = resolve(path(options, prefix, "datasets"), id);
            // The dataset moves first and fails if a live file with the same id exists, before any
            // submodel is touched. The caches are not refilled here, so later reads go to disk.
            Files.move(deletedDatasetPath, datasetPath);

            for (SubModelKind submodel : SubModelKind.values()) {
                Path subModelPath = resolve(path(options, prefix), submodel.id(), id);
                Path deletedSubModelPath = resolve(path(options, prefix), submodel.id(), id + ".deleted");
                if (Files.exists(deletedSubModelPath)) {
                    Files.move(deletedSubModelPath, subModelPath);
                }
            }
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002", "Unable to read dataset from the storage for id " + id, e);
        }
    }

    public boolean exists(StorageAddress options, String id) {
        boolean exists = this.outputCache.containsKey(id);
        if (!exists) {
            // Resolves to the same folder-plus-id file that store writes, so an id that was
            // soft-deleted, and so renamed to .deleted, reports false.
            Path datasetPath = resolve(path(options, prefix, "run"), id);
            exists = Files.exists(datasetPath);
        }

        return exists;
    }

    public <T> T getSubModel(StorageAddress options, String id, SubModelKind type, Class<T> clazz) {
        // Returns the cached Metadata only when runCache holds the id, which needs caching on and
        // an earlier storeSubModel on this instance.
        if (Metadata.class.isAssignableFrom(clazz) && this.runCache.containsKey(id)) {
            return (T) this.runCache.get(id);
        }

        // Submodel files sit in a subfolder named after the kind's id inside the location folder.
        // A missing file gives null here, while getSubModelStream throws instead.
        Path path = resolve(path(options, prefix, type.id()), type.id(), id);
        if (!Files.exists(path)) {
            // we declare object does not exist in this case
            return null;
        }

        try {
            return mapper.readValue(CompressionUtils.uncompress(Files.readAllBytes(path)),
                    clazz);
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002",
                    "Unable to read sub model (" + type + ") from the storage for id " + id, e);
        }
    }

    public <T> T getSubModel(StorageAddress options, String id, SubModelKind type, TypeReference<T> typeReference) {
        if (Metadata.class.isAssignableFrom(clazz) && this.runCache.containsKey(id)) {
            return (T) this.runCache.get(id);
        }

        Path path = resolve(path(options, prefix, type.id()), type.id(), id);
        if (!Files.exists(path)) {
            // we declare object does not exist in this case
            return null;
        }

        try {
            return mapper.readValue(CompressionUtils.uncompress(Files.readAllBytes(path)),
                    typeReference);
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002",
                    "Unable to read sub model (" + type + ") from the storage for id " + id, e);
        }
    }

    public boolean existsSubModel(StorageAddress options, String id, SubModelKind type) {
        Path path = resolve(path(options, prefix, type.id()), type.id(), id);
        return Files.exists(path);
    }

    public void getSubModelStream(StorageAddress options, String id, SubModelKind type, OutputStream output) {
        Path path = resolve(path(options, prefix, type.id()), type.id(), id);
        if (!Files.exists(path)) {
            throw new ItemNotFoundException("TIMEFOLD-10001", "Unable to find dataset for id " + id);
        }
        // Only the input stream is closed here; the caller keeps ownership of output.
        try (InputStream input = Files.newInputStream(path)) {
            CompressionUtils.transferDataCompressIfNeeded(input, output);
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002",
                    "Unable to read sub model (" + type + ") from the storage for id " + id, e);
        }
    }

    public void updateSubModel(StorageAddress options, String id, SubModelKind subModelKind, Object subModel) {
        storeSubModel(options, id, subModelKind, subModel);

    }

    public void storeSubModel(StorageAddress options, String id, SubModelKind type, Object subModel) {
        try {
            Path storePath = resolve(path(options, prefix, "datasets"), type.id(), id);

            // The kind's subfolder is created here because path creates only the location folder.
            Files.createDirectories(storePath.getParent());
            byte[] content = CompressionUtils.compress(mapper.writeValueAsBytes(subModel));

            Files.write(storePath, content);

            LOGGER.debug("Submodel ({}) has been stored successfully under {}", type, storePath);

            if (this.useCache && subModel instanceof Metadata) {
                this.runCache.put(id, (Metadata) subModel);
            }
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10003",
                    "Unable to write submodel (" + type + ") to the storage for id " + id, e);
        }

    }

    public List<Metadata> list(StorageAddress options, int pageNumber, int pageSize) {
        try {
            // Lists files in the run subfolder of the location. A missing folder gives an empty
            // page rather than an error.
            Path runsPath = Paths.get(path(options, prefix).toString(), "run");
            if (!Files.exists(runsPath)) {
                return Collections.emptyList();
            }
            List<Path> allPaths;
            // The walk recurses into subfolders and skips directories, hidden files and .deleted
            // copies. No sort is applied, so page order follows the order in which the file system
            // returns entries.
            try (var paths = Files.walk(runsPath)) {
                allPaths = paths
                        .filter(this::isValidFile)
                        .filter(path -> !path.getFileName().toString().endsWith(".deleted"))
                        .toList();
            }

            // Paging is zero-based. With 25 files and pageSize 10, page 2 spans indexes 20 to 25
            // and returns 5 entries, while page 3 clamps both ends to 25 and returns an empty
            // list. A negative product makes subList throw IndexOutOfBoundsException.
            int startIndex = Math.min(pageNumber * pageSize, allPaths.size());
            int endIndex = Math.min(startIndex + pageSize, allPaths.size());

            return allPaths
                    .subList(startIndex, endIndex)
                    .stream()
                    .map(this::loadAsStatus)
                    .toList();
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002", "Unable to read dataset from the storage", e);
        }
    }

    public void clean(StorageAddress options) {
        // Both caches are cleared, as the files they could hold are removed.
        this.outputCache.clear();
        this.runCache.clear();
        try {
            // With no location this is the root itself; the filter below keeps it and removes
            // everything under it. With a location, that folder is removed as well.
            Path startPath = path(options);
            if (!Files.exists(startPath)) {
                return;
            }
            // Reverse lexicographic order of File paths puts each child before its parent, so
            // directories are already empty when File.delete reaches them.
            try (var paths = Files.walk(startPath)) {
                paths
                        .filter(path -> !this.storagePath.equals(path) && Files.exists(path))
                        .map(Path::toFile)
                        .sorted(Comparator.reverseOrder())
                        .forEach(File::delete);
            }
        } catch (Exception e) {
            LOGGER.warn("Unexpected error during removing files", e);
        }
    }

    public void create(String id, StorageConfiguration configuration) {
        // The folder is the root plus id. resolve throws IllegalArgumentException for an id that
        // climbs out of the root, while a folder that cannot be created is only logged.
        Path path = resolve(this.storagePath, id);
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            LOGGER.warn("Unexpected error during creating storage " + id, e);
        }

    }

    public void reconfigure(String location, StorageConfiguration configuration) {
        // no-op for file system storage
    }

    public void destroy(String id) {
        // Both caches are cleared, as the files they could hold are removed.
        this.outputCache.clear();
        this.runCache.clear();
        // The caches are emptied before this call, so an id rejected by resolve still clears them.
        // The walk then deletes the folder itself along with its contents, children first as in
        // clean.
        Path path = resolve(this.storagePath, id);
        if (Files.exists(path)) {
            try (var paths = Files.walk(path)) {
                paths
                        .map(Path::toFile)
                        .sorted(Comparator.reverseOrder())
                        .forEach(File::delete);
            } catch (IOException e) {
                LOGGER.warn("Unexpected error during destroying storage " + id, e);
            }
        }
    }

    // internal methods

    private boolean isValidFile(Path path) {
        try {
            // Files.isHidden depends on the platform; on Unix-like systems it means a name that
            // starts with a dot.
            if (Files.isDirectory(path) || Files.isHidden(path)) {
                return false;
            }
        } catch (IOException e) {
            LOGGER.warn("Unexpected io exception during checking file ({}), considering it as invalid file", path, e);
            return false;
        }

        return true;
    }

    private Metadata loadAsStatus(Path path) {
        try {
            // An IOException is wrapped as UncheckedIOException, since list calls this from a
            // stream map step, which cannot throw checked exceptions.
            return mapper.readValue(CompressionUtils.uncompress(Files.readAllBytes(path)),
                    Metadata.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns storagePath/location, or storagePath/location/modelId when the model id is not
     * blank, and creates those folders on every call. Null options or a blank location give
     * storagePath itself. A location or model id that climbs out of the root is rejected by
     * resolve. Callers name files with resolve, so a dataset is folder/id and a submodel is
     * folder/kind id/id.
     */
    private Path path(StorageAddress options, String... prefixes) {
        if (options != null && options.getLocation() != null && !options.getLocation().trim().isEmpty()) {

            Path path = resolve(this.storagePath, options.getLocation());
            if (options.getModelId() != null && !options.getModelId().trim().isEmpty()) {
                path = resolve(this.storagePath, options.getLocation(), options.getModelId());
            }
            try {
                Files.createDirectories(path);
                return path;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }

        }
        return this.storagePath;
    }

    private Path resolve(Path base, String... more) {
        Path resolved = Paths.get(base.toString(), more);
        // Both sides are made absolute and normalized, and Path.startsWith compares whole name
        // elements. With base /data, ../etc resolves to /etc and is rejected, /data2 does not
        // count as inside /data, and a/../b stays inside and passes. The unnormalized path is
        // returned.
        if (!resolved.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize())) {
            throw new IllegalArgumentException("Path " + resolved + " is outside of the storage folder " + base);
        }
        return resolved;
    }

    /**
     * Called from the constructor to set clazz, the type that get deserializes datasets into.
     */
    public abstract Class<ModelOutput_> clazz();
}
