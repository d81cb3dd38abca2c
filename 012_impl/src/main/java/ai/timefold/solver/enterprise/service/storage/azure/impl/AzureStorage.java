/*
 * Stores solver datasets and their submodels as compressed JSON blobs in Azure Blob Storage, in a
 * container derived from the storage address, a container prefix and a default name. Datasets
 * enter through store, update and complete, which all go to putObject, and come back through get;
 * submodels use storeSubModel and the getSubModel overloads. list pages over run blobs and reads
 * their blob metadata. Two in-memory maps, written only when caching is enabled and keyed by id
 * alone, skip downloads for datasets and Metadata submodels; delete, clean and destroy evict from
 * them.
 */
package ai.timefold.solver.enterprise.service.storage.azure.impl;

import ai.timefold.solver.enterprise.service.storage.core.impl.AbstractStorage;
import ai.timefold.solver.enterprise.service.storage.core.impl.StorageObjectMapperWrapper;
import ai.timefold.solver.enterprise.service.storage.core.impl.utils.CompressionUtils;
import ai.timefold.solver.service.definition.api.ModelOutput;
import ai.timefold.solver.service.definition.api.Status;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.impl.storage.StorageUtils;
import ai.timefold.solver.service.definition.internal.error.ItemNotFoundException;
import ai.timefold.solver.service.definition.internal.error.TimefoldRuntimeException;
import ai.timefold.solver.service.definition.internal.storage.StorageAddress;
import ai.timefold.solver.service.definition.internal.storage.StorageConfiguration;
import ai.timefold.solver.service.definition.internal.storage.SubModelKind;

import com.azure.core.http.rest.PagedIterable;
import com.azure.core.http.rest.PagedResponse;
import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobErrorCode;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobListDetails;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.type.TypeFactory;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses fix the dataset type M through clazz(), which get uses to deserialize dataset blobs.
 */
public abstract class AzureStorage<M extends ModelOutput> extends AbstractStorage<M> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureStorage.class);

    /**
     * Default container name; "not-set" means none is configured, and setup then creates nothing.
     */
    private String bucket;
    /**
     * Null when unconfigured, because the constructor maps the "not-set" default to null before it
     * is handed to StorageUtils.bucket.
     */
    private String bucketPrefix;
    private BlobServiceClient client;
    private boolean useCache;
    /**
     * Passed unchanged into every blob name, including the default of three spaces.
     */
    private String keyPrefix;
    /**
     * Caches are keyed by id only, not by container or address, so one id maps to one entry across
     * every address; they are empty for good when useCache is false, because every write checks
     * the flag first.
     */
    private Map<String, ModelOutput> outputCache = new ConcurrentHashMap<>();
    private Map<String, Metadata> metadataCache = new ConcurrentHashMap<>();
    private Class<M> clazz;

    /**
     * Leaves every field except the two caches at null; setup checks bucket for null so it does
     * not fail on such an instance.
     */
    protected AzureStorage() {

    }

    public AzureStorage(BlobServiceClient client,
            @ConfigProperty(name = ConfigParams.STORAGE_CONFIG_BUCKET, defaultValue = "not-set") String bucket,
            @ConfigProperty(name = ConfigParams.STORAGE_CONFIG_PREFIX_BUCKET, defaultValue = "not-set") String bucketPrefix,
            @ConfigProperty(name = ConfigParams.STORAGE_CONFIG_USE_CACHE, defaultValue = "true") boolean useCache,
            @ConfigProperty(name = ConfigParams.STORAGE_CONFIG_PREFIX_KEY, defaultValue = "   ") String keyPrefix,
            StorageObjectMapperWrapper storageObjectMapperWrapper) {
        super(storageObjectMapperWrapper);

        this.client = client;
        this.bucket = bucket;
        this.bucketPrefix = bucketPrefix.equals("not-set") ? null : bucketPrefix;
        this.useCache = useCache;
        this.keyPrefix = keyPrefix;
        // clazz() is a subclass method called while this constructor runs, so it must not read
        // subclass fields, which are not yet assigned.
        this.clazz = clazz();
    }

    @PostConstruct
    public void setup() {
        // The check ignores case here, while the constructor's check on bucketPrefix is
        // case-sensitive.
        if (bucket != null && !bucket.equalsIgnoreCase("not-set")) {
            this.client.createBlobContainerIfNotExists(bucket);
        }
    }

    @Override
    public void store(StorageAddress options, String id, M dataset) {
        // store, update and complete all write the same way: a full overwrite of the dataset blob.
        putObject(options, id, dataset);
    }

    @Override
    public void update(StorageAddress options, String id, M dataset) {
        putObject(options, id, dataset);
    }

    @Override
    public void complete(StorageAddress options, String id, M dataset) {
        putObject(options, id, dataset);
    }

    @SuppressWarnings("unchecked")
    @Override
    public M get(StorageAddress options, String id) {
        // The cache is read even when useCache is false; it is then always empty, so this is a
        // plain miss.
        M cached = (M) outputCache.get(id);
        if (cached == null) {

            BlobContainerClient blobContainerClient = client.getBlobContainerClient(StorageUtils.bucket(bucketPrefix, options, bucket));
            BlobClient blobClient = blobContainerClient.getBlobClient(StorageUtils.id(options, keyPrefix, "datasets", id));
            try {

                // Blobs are written compressed by putObject, so they are uncompressed before
                // Jackson parses them.
                byte[] content = CompressionUtils.uncompress(blobClient.downloadContent().toBytes());

                cached = mapper.readValue(content, clazz);
                if (useCache) {
                    outputCache.put(id, cached);
                }
            } catch (BlobStorageException e) {
                // handleBlobStoreException returns the exception rather than throwing it, so the
                // throw here lets the compiler see that this branch ends.
                throw handleBlobStoreException(e, id);
            } catch (DatabindException e) {
                throw new TimefoldRuntimeException("TIMEFOLD-10002",
                        "Unable to read dataset from the storage for id " + id, e, false);
            } catch (IOException e) {
                throw new TimefoldRuntimeException("TIMEFOLD-10002",
                        "Unable to read dataset from the storage for id " + id, e);
            }

        }
        return cached;
    }

    /**
     * Removes every submodel blob, then the cache entries, then the dataset blob; deleteIfExists
     * lets ids with missing submodels pass without error.
     */
    public void delete(StorageAddress options, String id) {
        BlobContainerClient blobContainerClient = client.getBlobContainerClient(StorageUtils.bucket(bucketPrefix, options, bucket));
        for (SubModelKind submodel : SubModelKind.values()) {
            BlobClient blobClient = blobContainerClient.getBlobClient(StorageUtils.id(options, keyPrefix, submodel.id(), id));
            blobClient.deleteIfExists();
        }

        outputCache.remove(id);
        metadataCache.remove(id);

        BlobClient blobClient = blobContainerClient.getBlobClient(StorageUtils.id(options, keyPrefix, "datasets", id));
        blobClient.deleteIfExists();
    }

    public void restore(StorageAddress options, String id) {

        BlobContainerClient blobContainerClient = client.getBlobContainerClient(StorageUtils.bucket(bucketPrefix, options, bucket));
        BlobClient blobClient = blobContainerClient.getBlobClient(StorageUtils.id(options, keyPrefix, "datasets", id));

        // The dataset blob name is used as a listing prefix with deleted blobs included, so
        // soft-deleted datasets still count as found. Other names that start with the same prefix
        // also match, so only a blob of exactly that name counts.
        var foundBlobs = blobContainerClient.listBlobs(
                new ListBlobsOptions().setPrefix(blobClient.getBlobName()).setDetails(new BlobListDetails().setRetrieveDeletedBlobs(true)),
                null);

        // Example: a listing for "p/datasets/7" may also return "p/datasets/70"; that match alone
        // is rejected, because only an exact name equal to the blob name counts.
        if (foundBlobs.stream().map(BlobItem::getName).anyMatch(blobClient.getBlobName()::equals)) {
            blobClient.undelete();

            // Submodels are undeleted after the dataset, and a 404 for one is skipped, since a
            // dataset need not have every submodel kind.
            for (SubModelKind submodel : SubModelKind.values()) {
                blobClient = blobContainerClient.getBlobClient(StorageUtils.id(options, keyPrefix, submodel.id(), id));
                try {
                    blobClient.undelete();
                } catch (BlobStorageException e) {
                    if (e.getStatusCode() != 404) {
                        throw handleBlobStoreException(e, id);
                    }
                }
            }
        } else {
            throw new ItemNotFoundException("TIMEFOLD-10001",
                    "Dataset with id " + id + " cannot be restored as it does not exist");
        }
    }

    /**
     * Existence is judged by the "run" blob for the id, not by the dataset blob.
     */
    public boolean exists(StorageAddress options, String id) {
        BlobContainerClient blobContainerClient = client.getBlobContainerClient(StorageUtils.bucket(bucketPrefix, options, bucket));
        BlobClient blobClient = blobContainerClient.getBlobClient(StorageUtils.id(options, keyPrefix, "run", id));

        return blobClient.exists();
    }

    @SuppressWarnings("unchecked")
    public <T> T getSubModel(StorageAddress options, String id, SubModelKind type, Class<T> clazz) {
        // Returns the object stored by storeSubModel without a download, but only if the requested
        // class is Metadata or a subtype and the id is cached.
        if (Metadata.class.isAssignableFrom(clazz) && metadataCache.containsKey(id)) {
            return (T) metadataCache.get(id);
        }

        BlobContainerClient blobContainerClient = client.getBlobContainerClient(StorageUtils.bucket(bucketPrefix, options, bucket));
        BlobClient blobClient = blobContainerClient.getBlobClient(StorageUtils.id(options, keyPrefix, type.id(), id));
        try {
            byte[] content = CompressionUtils.uncompress(blobClient.downloadContent().toBytes());
            return mapper.readValue(content, clazz);
        } catch (BlobStorageException e) {
            // A missing submodel yields null, unlike get, which raises ItemNotFoundException for a
            // missing dataset.
            if (e.getStatusCode() == 404) {
                return null;
            }
            throw handleBlobStoreException(e, id);
        } catch (DatabindException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002",
                    "Unable to read submodel (" + type + ") from the storage for id " + id, e, false);
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002",
                    "Unable to read submodel (" + type + ") from the storage for id " + id, e);
        }
    }

    /**
     * Same steps as the class-based overload, with a TypeReference for generic targets such as
     * lists.
     */
    public <T> T getSubModel(StorageAddress options, String id, SubModelKind type, TypeReference<T> typeReference) {
        // The cache shortcut only applies when the requested type is Metadata or a subtype.
        if (Metadata.class.isAssignableFrom(TypeFactory.rawClass(typeReference.getType()))
                && metadataCache.containsKey(id)) {
            return (T) metadataCache.get(id);
        }

        BlobContainerClient blobContainerClient = client.getBlobContainerClient(StorageUtils.bucket(bucketPrefix, options, bucket));
        BlobClient blobClient = blobContainerClient.getBlobClient(StorageUtils.id(options, keyPrefix, type.id(), id));
        try {
            byte[] content = CompressionUtils.uncompress(blobClient.downloadContent().toBytes());
            return mapper.readValue(content, typeReference);
        } catch (BlobStorageException e) {
            if (e.getStatusCode() == 404) {
                return null;
            }
            throw handleBlobStoreException(e, id);
        } catch (DatabindException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002",
                    "Unable to read submodel (" + type + ") from the storage for id " + id, e, false);
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002",
                    "Unable to read submodel (" + type + ") from the storage for id " + id, e);
        }
    }

    public boolean existsSubModel(StorageAddress options, String id, SubModelKind kind) {
        BlobContainerClient blobContainerClient = client.getBlobContainerClient(StorageUtils.bucket(bucketPrefix, options, bucket));
        BlobClient blobClient = blobContainerClient.getBlobClient(StorageUtils.id(options, keyPrefix, kind.id(), id));
        return blobClient.exists();
    }

    /**
     * Copies the stored blob into the caller's stream through
     * CompressionUtils.transferDataCompressIfNeeded; a missing blob with BLOB_NOT_FOUND becomes
     * ItemNotFoundException rather than a null result.
     */
    public void getSubModelStream(StorageAddress options, String id, SubModelKind subModelKind, OutputStream output) {
        BlobContainerClient blobContainerClient = client.getBlobContainerClient(StorageUtils.bucket(bucketPrefix, options, bucket));
        BlobClient blobClient = blobContainerClient.getBlobClient(StorageUtils.id(options, keyPrefix, subModelKind.id(), id));
        try {
            CompressionUtils.transferDataCompressIfNeeded(blobClient.downloadContent().toStream(), output);
        } catch (BlobStorageException e) {
            throw handleBlobStoreException(e, id);
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002",
                    "Unable to read submodel (" + subModelKind + ") from the storage for id " + id, e);
        }
    }

    /**
     * Uploads with overwrite on, then copies a Metadata submodel's asMap() into the blob's own
     * metadata, so list can read a run's status from blob properties without a download.
     */
    public void storeSubModel(StorageAddress options, String id, SubModelKind type, final Object subModel) {
        BlobContainerClient blobContainerClient = client.getBlobContainerClient(StorageUtils.bucket(bucketPrefix, options, bucket));
        BlobClient blobClient = blobContainerClient.getBlobClient(StorageUtils.id(options, keyPrefix, type.id(), id));

        try {
            byte[] content = CompressionUtils.compress(writeAsBytes(id, subModel));
            blobClient.upload(BinaryData.fromBytes(content), true);

            Map<String, String> metadata = metadata(subModel);
            if (!metadata.isEmpty()) {
                blobClient.setMetadata(metadata);
            }
        } catch (BlobStorageException e) {
            throw handleBlobStoreException(e, id);
        }

        // The cache is filled only after the upload and the metadata call succeed, because a
        // failure throws before reaching this line.
        if (useCache && subModel instanceof Metadata) {
            metadataCache.put(id, (Metadata) subModel);
        }
    }

    public void updateSubModel(StorageAddress options, String id, SubModelKind subModelKind, Object subModel) {
        storeSubModel(options, id, subModelKind, subModel);
    }

    /**
     * pageNumber counts from zero over pages of pageSize blobs. Example: pageSize 10 and
     * pageNumber 2 skip two pages and return runs from the third, blobs 21 to 30 in listing order.
     * Unreadable runs are dropped, so a page can hold fewer than pageSize entries.
     */
    public List<Status> list(StorageAddress options, int pageNumber, int pageSize) {
        List<Status> list = new ArrayList<>();
        String bucket = StorageUtils.bucket(bucketPrefix, options, this.bucket);

        // Returns early with an empty list, so the listing below is never asked for pages of size
        // 0.
        if (pageSize == 0) {
            return list;
        }

        BlobContainerClient blobContainerClient = client.getBlobContainerClient(bucket);
        PagedIterable<BlobItem> foundBlobs = blobContainerClient.listBlobs(
                new ListBlobsOptions().setPrefix(StorageUtils.id(options, keyPrefix, "run")), null);

        int currentPage = 0;
        for (PagedResponse<BlobItem> page : foundBlobs.iterableByPage(pageSize)) {
            // A negative pageNumber never matches, so the loop runs out and the list stays empty.
            if (currentPage != pageNumber) {
                currentPage++;
                continue;
            }
            for (BlobItem object : page.getValue()) {
                // Prefix entries stand for virtual folders, not blobs, so they have no properties
                // to read.
                if (object.isPrefix()) {
                    continue;
                }

                Metadata run = fetchRunFromMetadata(options, bucket, object.getName());
                if (run != null) {
                    list.add(run);
                }

            }
            // Only the requested page is read; later pages are never fetched.
            break;
        }
        return list;
    }

    /**
     * Deletes every blob in the container, whatever its key prefix, then empties both caches
     * entirely, including entries for other addresses.
     */
    public void clean(StorageAddress options) {
        String bucket = StorageUtils.bucket(bucketPrefix, options, this.bucket);
        BlobContainerClient blobContainerClient = client.getBlobContainerClient(bucket);
        PagedIterable<BlobItem> foundBlobs = blobContainerClient.listBlobs();
        for (BlobItem object : foundBlobs) {
            if (object.isPrefix()) {
                continue;
            }
            BlobClient blobClient = blobContainerClient.getBlobClient(object.getName());
            blobClient.delete();
        }

        // Both caches are cleared, as every blob they could hold is gone.
        outputCache.clear();
        metadataCache.clear();
    }

    public void create(String id, StorageConfiguration configuration) {
        // The container exists when this method returns; a failure reaches the caller.
        client.createBlobContainerIfNotExists(StorageUtils.bucket(bucketPrefix, new StorageAddress(id, null, null), bucket));
    }

    public void reconfigure(String location, StorageConfiguration configuration) {
        // nothing to reconfigure
    }

    /**
     * Empties the container and the caches through clean, then removes the container itself.
     */
    public void destroy(String id) {
        StorageAddress address = new StorageAddress(id, null, null);
        clean(address);

        client.deleteBlobContainer(StorageUtils.bucket(bucketPrefix, address, bucket));
    }

    private void putObject(StorageAddress options, String id, M dataset) {
        BlobContainerClient blobContainerClient = client.getBlobContainerClient(StorageUtils.bucket(bucketPrefix, options, bucket));
        BlobClient blobClient = blobContainerClient.getBlobClient(StorageUtils.id(options, keyPrefix, "datasets", id));

        byte[] content = CompressionUtils.compress(writeAsBytes(id, dataset));
        blobClient.upload(BinaryData.fromBytes(content), true);

        // The cache is written only after the upload, so a failed upload leaves get to storage.
        if (useCache) {
            outputCache.put(id, dataset);
        }
    }

    /**
     * Only the BLOB_NOT_FOUND error code maps to ItemNotFoundException; any other storage error, a
     * 404 with another code included, is wrapped as a read failure.
     */
    private RuntimeException handleBlobStoreException(BlobStorageException e, final String id) {
        if (e.getErrorCode().equals(BlobErrorCode.BLOB_NOT_FOUND)) {
            return new ItemNotFoundException("TIMEFOLD-10001", "Unable to find dataset for id " + id);
        } else {
            return new TimefoldRuntimeException("TIMEFOLD-10002",
                    "Unable to read dataset from the storage for id " + id, e);
        }
    }

    /**
     * Protected, so subclasses can change serialization; a Jackson failure is reported as error
     * TIMEFOLD-10003.
     */
    protected byte[] writeAsBytes(final String id, final Object data) {
        try {
            return mapper.writeValueAsBytes(data);
        } catch (JsonProcessingException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10003",
                    "Unable to write dataset to the storage for id " + id, e, false);
        }
    }

    private Map<String, String> metadata(Object submodel) {
        if (submodel instanceof Metadata) {
            return ((Metadata) submodel).asMap();
        }

        // An empty map makes storeSubModel skip setMetadata for submodels that are not Metadata.
        return Collections.emptyMap();
    }

    /**
     * Here id is the full blob name from the listing, not a dataset id.
     */
    private Metadata fetchRunFromMetadata(StorageAddress options, String bucket, String id) {

        try {

            BlobContainerClient blobContainerClient = client.getBlobContainerClient(bucket);
            BlobClient blobClient = blobContainerClient.getBlobClient(id);
            Map<String, String> metadata = blobClient.getProperties().getMetadata();

            // A blob written without blob metadata lacks "solverStatus", so its body is parsed
            // instead and stored again, which attaches the metadata for later listings and fills
            // the cache if enabled.
            if (!metadata.containsKey("solverStatus")) {

                byte[] content = CompressionUtils.uncompress(blobClient.downloadContent().toBytes());
                Metadata run = mapper.readValue(content, Metadata.class);

                // Keeps the text after the last slash: "a/run/42" gives "42"; a name with no slash
                // gives the whole name, since lastIndexOf returns -1.
                String extractedId = id.substring(id.lastIndexOf("/") + 1);
                updateSubModel(options, extractedId, SubModelKind.METADATA, run);

                return run;

            } else {
                // Jackson builds Metadata directly from the blob's string metadata map, with no
                // download.
                return mapper.convertValue(metadata, Metadata.class);
            }

        } catch (BlobStorageException | IOException e) {
            // Failures are logged at debug level only, and null makes list leave the run out.
            LOGGER.debug("Unable to load run with id {} due to {}", id, e.getMessage());
        }

        return null;
    }

    /**
     * Called from the constructor, so it has to return a value without depending on subclass
     * state.
     */
    abstract public Class<M> clazz();
}
