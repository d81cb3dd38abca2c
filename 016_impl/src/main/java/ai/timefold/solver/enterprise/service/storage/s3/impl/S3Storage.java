/*
 * Stores solver datasets and their sub-models as compressed JSON objects in S3, one key per id and
 * kind, with the bucket and key built from the StorageAddress through StorageUtils. Writes go
 * through putObject or storeSubModel; reads download, uncompress and map the body back, keeping
 * datasets and Metadata runs in two in-memory maps when caching is on. Deletion is soft: objects
 * are rewritten in place with a deleted=true user-metadata entry and tag, and the read paths that
 * reach S3 treat marked objects as missing. restore strips the marker again, and a lifecycle rule
 * set by reconfigure expires tagged objects after softDeleteLimit days. Bucket setup runs create
 * then reconfigure, and destroy empties the bucket before deleting it.
 */
package ai.timefold.solver.enterprise.service.storage.s3.impl;

import ai.timefold.solver.enterprise.service.storage.core.impl.AbstractStorage;
import ai.timefold.solver.enterprise.service.storage.core.impl.StorageObjectMapperWrapper;
import ai.timefold.solver.enterprise.service.storage.core.impl.utils.CompressionUtils;
import ai.timefold.solver.service.definition.api.ModelOutput;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.impl.storage.StorageUtils;
import ai.timefold.solver.service.definition.internal.error.ItemNotFoundException;
import ai.timefold.solver.service.definition.internal.error.TimefoldRuntimeException;
import ai.timefold.solver.service.definition.internal.storage.StorageAddress;
import ai.timefold.solver.service.definition.internal.storage.StorageConfiguration;
import ai.timefold.solver.service.definition.internal.storage.SubModelKind;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.core.sync.ResponseTransformer;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.BucketLifecycleConfiguration;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectTaggingRequest;
import software.amazon.awssdk.services.s3.model.ExpirationStatus;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.LifecycleExpiration;
import software.amazon.awssdk.services.s3.model.LifecycleRule;
import software.amazon.awssdk.services.s3.model.LifecycleRuleFilter;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.MetadataDirective;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutBucketLifecycleConfigurationRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectTaggingRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.Tag;
import software.amazon.awssdk.services.s3.model.Tagging;

public abstract class S3Storage<ModelOutput_ extends ModelOutput> extends AbstractStorage<ModelOutput_> {

    private static final Logger LOGGER = LoggerFactory.getLogger(S3Storage.class);
    /**
     * User-metadata key that marks an object as soft-deleted; the same key is used for the tag
     * that the soft-delete lifecycle rule in reconfigure filters on.
     */
    private static final String DELETE_MARKER_METADATA = "deleted";
    /**
     * Default used when the marker is absent, so an unmarked object reads as not deleted;
     * comparisons ignore case, so TRUE or True on an object also count as set.
     */
    private static final String NOT_SET_DELETE_MARKER_METADATA = "false";
    private static final String SET_DELETE_MARKER_METADATA = "true";

    /**
     * Fallback bucket name handed to StorageUtils.bucket together with bucketPrefix and the
     * address.
     */
    private String bucket;
    /**
     * Held as null when the setting is left at its "not-set" default.
     */
    private String bucketPrefix;
    private S3Client s3;
    private Class<ModelOutput_> clazz;
    private boolean useCache;
    private String keyPrefix;
    /**
     * Days after which objects tagged deleted=true expire; used only in the lifecycle rule built
     * by reconfigure.
     */
    private Integer softDeleteLimit;
    /**
     * Dataset cache keyed by id alone, so the address is not part of the lookup; filled by get and
     * putObject when useCache is set, emptied per id by delete and wholly by clean.
     */
    private Map<String, ModelOutput> outputCache = new ConcurrentHashMap<>();
    /**
     * Metadata cache keyed by id; filled only by storeSubModel and consulted by both getSubModel
     * overloads when a Metadata type is requested.
     */
    private Map<String, Metadata> runCache = new ConcurrentHashMap<>();

    /**
     * Leaves the client and every setting unset (null, or false for useCache); only the two caches
     * are created.
     */
    protected S3Storage() {
    }

    /**
     * Settings come from MicroProfile config with the defaults shown in the annotations.
     */
    public S3Storage(S3Client s3,
            @ConfigProperty(name = "ai.timefold.storage.bucket", defaultValue = "not-set") String bucket,
            @ConfigProperty(name = "ai.timefold.storage.prefix.bucket", defaultValue = "not-set") String bucketPrefix,
            @ConfigProperty(name = "ai.timefold.storage.use-cache", defaultValue = "true") boolean useCache,
            @ConfigProperty(name = "ai.timefold.storage.prefix.key", defaultValue = "   ") String keyPrefix,
            @ConfigProperty(name = "ai.timefold.storage.soft-delete-limit", defaultValue = "7") Integer softDeleteLimit,
            StorageObjectMapperWrapper storageObjectMapperWrapper) {
        super(storageObjectMapperWrapper);
        this.s3 = s3;
        this.bucket = bucket;
        this.useCache = useCache;
        this.keyPrefix = keyPrefix;
        // The "not-set" placeholder is turned into null so StorageUtils.bucket never receives the
        // placeholder as a prefix.
        this.bucketPrefix = bucketPrefix.equals("not-set") ? null : bucketPrefix;
        this.softDeleteLimit = softDeleteLimit;
        // The dataset class is resolved once here and reused by get for every read.
        this.clazz = clazz();
    }

    /**
     * store, update and complete all perform the same full overwrite of the dataset object through
     * putObject; none of them merges with earlier content.
     */
    @Override
    public void store(StorageAddress options, String id, ModelOutput_ dataset) {
        putObject(options, id, dataset);
    }

    @Override
    public void update(StorageAddress options, String id, ModelOutput_ dataset) {
        putObject(options, id, dataset);
    }

    @Override
    public void complete(StorageAddress options, String id, ModelOutput_ dataset) {
        putObject(options, id, dataset);
    }

    /**
     * A cache hit returns without any S3 call or deleted-marker check, so correct results after a
     * delete depend on delete evicting the id. On a miss the object is buffered in memory,
     * rejected if soft-deleted, uncompressed, mapped to clazz and cached when useCache is set.
     */
    @Override
    public ModelOutput_ get(StorageAddress options, String id) {
        // The cast is unchecked; both places that put into outputCache store values of this
        // storage's dataset type.
        ModelOutput_ cached = (ModelOutput_) outputCache.get(id);
        if (cached == null) {
            GetObjectRequest getRequest = GetObjectRequest.builder()
                    .bucket(StorageUtils.bucket(bucketPrefix, options, bucket))
                    .key(StorageUtils.id(options, keyPrefix, "datasets", id))
                    .build();

            // The whole body is held in memory before parsing, so memory use grows with the
            // dataset size.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                GetObjectResponse res =
                        s3.getObject(getRequest, ResponseTransformer.toOutputStream(baos));
                // For example, an object with metadata deleted=True is reported as TIMEFOLD-10001,
                // exactly as if its key did not exist.
                String deletedMarker = res.metadata().getOrDefault(DELETE_MARKER_METADATA, NOT_SET_DELETE_MARKER_METADATA);
                if (deletedMarker.equalsIgnoreCase(SET_DELETE_MARKER_METADATA)) {
                    throw new ItemNotFoundException("TIMEFOLD-10001", "Unable to find dataset for id " + id);
                }
                byte[] content = CompressionUtils.uncompress(baos.toByteArray());
                cached = mapper.readValue(content, clazz);
                if (useCache) {
                    outputCache.put(id, cached);
                }
            } catch (DatabindException e) {
                // DatabindException is a subtype of IOException, so it must be caught first or
                // this clause would be unreachable; mapping failures carry the extra false flag,
                // other I/O failures do not.
                throw new TimefoldRuntimeException("TIMEFOLD-10002", "Unable to find dataset for id " + id,
                        e, false);
            } catch (IOException e) {
                throw new TimefoldRuntimeException("TIMEFOLD-10002", "Unable to find dataset for id " + id,
                        e);
            } catch (NoSuchKeyException e) {
                // A missing key gives the same not-found error as a soft-deleted object.
                throw new ItemNotFoundException("TIMEFOLD-10001",
                        "Unable to find dataset for id " + id);
            }

        }
        return cached;
    }

    /**
     * Soft-deletes each sub-model kind and then the dataset for the id: every existing object is
     * copied onto itself with its metadata plus deleted=true, then tagged deleted=true. Missing
     * objects are skipped, so deleting an id with no stored objects completes without error.
     */
    public void delete(StorageAddress options, String id) {
        String resolvedBucket = StorageUtils.bucket(bucketPrefix, options, bucket);
        // Sub-models are marked first; any S3 failure other than a missing key aborts the method
        // before the dataset is marked and before the caches are evicted.
        for (SubModelKind submodel : SubModelKind.values()) {
            String key = StorageUtils.id(options, keyPrefix, submodel.id(), id);
            try {
                HeadObjectRequest headRequest = HeadObjectRequest.builder()
                        .bucket(StorageUtils.bucket(bucketPrefix, options, bucket))
                        .key(key).build();
                // The current metadata is read first because a REPLACE copy keeps only the
                // metadata sent in the request; without merging, every other entry on the object
                // would be lost.
                HeadObjectResponse object = s3.headObject(headRequest);
                Map<String, String> metadata = new HashMap<>(object.metadata());
                metadata.put(DELETE_MARKER_METADATA, SET_DELETE_MARKER_METADATA);
                CopyObjectRequest request = CopyObjectRequest.builder()
                        .destinationBucket(resolvedBucket)
                        .sourceBucket(resolvedBucket)
                        .destinationKey(key)
                        .sourceKey(key)
                        .metadata(metadata)
                        .metadataDirective(MetadataDirective.REPLACE).build();
                // Copying an object onto its own key is the S3 way to change metadata in place;
                // the body is unchanged.
                s3.copyObject(request);
                // The tag mirrors the metadata marker because lifecycle rules filter on tags, not
                // on user metadata.
                PutObjectTaggingRequest tagAsDeleted = PutObjectTaggingRequest.builder()
                        .bucket(resolvedBucket)
                        .key(key)
                        .tagging(
                                Tagging.builder()
                                        .tagSet(Tag.builder().key(DELETE_MARKER_METADATA).value("true").build())
                                        .build())
                        .build();
                s3.putObjectTagging(tagAsDeleted);
            } catch (NoSuchKeyException e) {
                // ignore, object does not exist
            }
        }

        // Evicting both caches makes later get and getSubModel calls go to S3 and see the marker
        // instead of returning cached copies.
        outputCache.remove(id);
        runCache.remove(id);
        // The dataset key uses the fixed datasets segment, matching get and putObject.
        String key = StorageUtils.id(options, keyPrefix, "datasets", id);
        HeadObjectRequest headRequest = HeadObjectRequest.builder()
                .bucket(StorageUtils.bucket(bucketPrefix, options, bucket))
                .key(key).build();
        try {
            HeadObjectResponse object = s3.headObject(headRequest);
            Map<String, String> metadata = new HashMap<>(object.metadata());
            metadata.put(DELETE_MARKER_METADATA, SET_DELETE_MARKER_METADATA);
            CopyObjectRequest request = CopyObjectRequest.builder()
                    .destinationBucket(resolvedBucket)
                    .sourceBucket(resolvedBucket)
                    .destinationKey(key)
                    .sourceKey(key)
                    .metadata(metadata)
                    .metadataDirective(MetadataDirective.REPLACE).build();
            s3.copyObject(request);
            PutObjectTaggingRequest tagAsDeleted = PutObjectTaggingRequest.builder()
                    .bucket(resolvedBucket)
                    .key(key)
                    .tagging(
                            Tagging.builder().tagSet(Tag.builder().key(DELETE_MARKER_METADATA).value("true").build())
                                    .build())
                    .build();
            s3.putObjectTagging(tagAsDeleted);
        } catch (NoSuchKeyException e) {
            // ignore, object does not exist
        }
    }

    /**
     * Reverses delete. The dataset must exist and carry the marker key, whatever its value, or
     * TIMEFOLD-10001 is thrown before any sub-model is touched. The marker is dropped through a
     * REPLACE self-copy and the object's tags are removed; each sub-model carrying the key then
     * gets the same treatment.
     */
    public void restore(StorageAddress options, String id) {
        String resolvedBucket = StorageUtils.bucket(bucketPrefix, options, bucket);
        try {
            String key = StorageUtils.id(options, keyPrefix, "datasets", id);
            HeadObjectRequest headRequest = HeadObjectRequest.builder()
                    .bucket(StorageUtils.bucket(bucketPrefix, options, bucket))
                    .key(key).build();
            HeadObjectResponse object = s3.headObject(headRequest);
            Map<String, String> metadata = new HashMap<>(object.metadata());
            if (!metadata.containsKey(DELETE_MARKER_METADATA)) {
                throw new ItemNotFoundException("TIMEFOLD-10001",
                        "Dataset with id " + id + " cannot be restored as it does not exist");
            }
            metadata.remove(DELETE_MARKER_METADATA);
            CopyObjectRequest request = CopyObjectRequest.builder()
                    .destinationBucket(resolvedBucket)
                    .sourceBucket(resolvedBucket)
                    .destinationKey(key)
                    .sourceKey(key)
                    .metadata(metadata)
                    .metadataDirective(MetadataDirective.REPLACE).build();
            s3.copyObject(request);
            DeleteObjectTaggingRequest removeDeletedTag = DeleteObjectTaggingRequest.builder()
                    .bucket(resolvedBucket)
                    .key(key)
                    .build();
            // DeleteObjectTagging clears the object's whole tag set, not only the deleted tag.
            s3.deleteObjectTagging(removeDeletedTag);

            // Each sub-model is handled on its own, so a missing sub-model is skipped and the rest
            // are still restored.
            for (SubModelKind submodel : SubModelKind.values()) {
                key = StorageUtils.id(options, keyPrefix, submodel.id(), id);
                try {

                    headRequest = HeadObjectRequest.builder()
                            .bucket(StorageUtils.bucket(bucketPrefix, options, bucket))
                            .key(key).build();
                    object = s3.headObject(headRequest);
                    metadata = new HashMap<>(object.metadata());
                    if (metadata.containsKey(DELETE_MARKER_METADATA)) {
                        metadata.remove(DELETE_MARKER_METADATA);
                        request = CopyObjectRequest.builder()
                                .destinationBucket(resolvedBucket)
                                .sourceBucket(resolvedBucket)
                                .destinationKey(key)
                                .sourceKey(key)
                                .metadata(metadata)
                                .metadataDirective(MetadataDirective.REPLACE).build();
                        s3.copyObject(request);
                        removeDeletedTag = DeleteObjectTaggingRequest.builder()
                                .bucket(resolvedBucket)
                                .key(key)
                                .build();
                        s3.deleteObjectTagging(removeDeletedTag);
                    }

                } catch (NoSuchKeyException e) {
                    // ignore, object does not exist
                }
            }

        } catch (NoSuchKeyException e) {
            // Only a missing dataset key reaches this clause; NoSuchKeyException from a sub-model
            // is absorbed by the inner catch.
            throw new ItemNotFoundException("TIMEFOLD-10001",
                    "Dataset with id " + id + " cannot be restored as it does not exist");
        }
    }

    /**
     * Checks the key built with the run segment, not the dataset key, so an id with only a dataset
     * reports false. Returns true only when the marker is absent or equals false ignoring case;
     * any other value yields false.
     */
    public boolean exists(StorageAddress options, String id) {
        HeadObjectRequest headRequest = HeadObjectRequest.builder()
                .bucket(StorageUtils.bucket(bucketPrefix, options, bucket))
                .key(StorageUtils.id(options, keyPrefix, "run", id)).build();
        try {
            HeadObjectResponse object = s3.headObject(headRequest);
            Map<String, String> metadata = object.metadata();
            String deletedMetadata = metadata.getOrDefault(DELETE_MARKER_METADATA, NOT_SET_DELETE_MARKER_METADATA);
            return deletedMetadata.equalsIgnoreCase(NOT_SET_DELETE_MARKER_METADATA);
        } catch (NoSuchKeyException e) {
            return false;
        }
    }

    /**
     * A Metadata request for an id in runCache is served from the cache without a deleted-marker
     * check. Otherwise the object is read from S3; both soft-deleted and missing objects yield
     * null instead of an exception, while decode failures raise TIMEFOLD-10002. Values read here
     * are never added to runCache.
     */
    public <T> T getSubModel(StorageAddress options, String id, SubModelKind type, Class<T> clazz) {
        if (Metadata.class.isAssignableFrom(clazz) && runCache.containsKey(id)) {
            return (T) runCache.get(id);
        }

        GetObjectRequest getRequest = GetObjectRequest.builder()
                .bucket(StorageUtils.bucket(bucketPrefix, options, bucket))
                .key(StorageUtils.id(options, keyPrefix, type.id(), id))
                .build();

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            GetObjectResponse res =
                    s3.getObject(getRequest, ResponseTransformer.toOutputStream(baos));
            String deletedMarker = res.metadata().getOrDefault(DELETE_MARKER_METADATA, NOT_SET_DELETE_MARKER_METADATA);
            if (deletedMarker.equalsIgnoreCase(SET_DELETE_MARKER_METADATA)) {
                // Unlike get, a deleted sub-model yields null, so callers must handle null.
                return null;
            }
            byte[] content = CompressionUtils.uncompress(baos.toByteArray());
            return mapper.readValue(content, clazz);
        } catch (DatabindException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002",
                    "Unable to read submodel (" + type + ") from the storage for id " + id, e, false);
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002",
                    "Unable to read submodel (" + type + ") from the storage for id " + id, e);
        } catch (NoSuchKeyException e) {
            return null;
        }
    }

    /**
     * Same flow as the Class overload, but deserializes through a TypeReference so generic target
     * types keep their type arguments; the raw class of the reference decides whether runCache
     * applies.
     */
    public <T> T getSubModel(StorageAddress options, String id, SubModelKind type,
            TypeReference<T> typeReference) {
        // The cache shortcut only applies when the requested type is Metadata or a subtype.
        if (Metadata.class.isAssignableFrom(TypeFactory.rawClass(typeReference.getType()))
                && runCache.containsKey(id)) {
            return (T) runCache.get(id);
        }

        GetObjectRequest getRequest = GetObjectRequest.builder()
                .bucket(StorageUtils.bucket(bucketPrefix, options, bucket))
                .key(StorageUtils.id(options, keyPrefix, type.id(), id))
                .build();

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            GetObjectResponse res =
                    s3.getObject(getRequest, ResponseTransformer.toOutputStream(baos));
            String deletedMarker = res.metadata().getOrDefault(DELETE_MARKER_METADATA, NOT_SET_DELETE_MARKER_METADATA);
            if (deletedMarker.equalsIgnoreCase(SET_DELETE_MARKER_METADATA)) {
                return null;
            }
            byte[] content = CompressionUtils.uncompress(baos.toByteArray());
            return mapper.readValue(content, typeReference);
        } catch (DatabindException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002",
                    "Unable to read submodel (" + type + ") from the storage for id " + id, e, false);
        } catch (IOException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10002",
                    "Unable to read submodel (" + type + ") from the storage for id " + id, e);
        } catch (NoSuchKeyException e) {
            return null;
        }
    }

    /**
     * Same marker test as exists, applied to the key for the given kind; a missing key yields
     * false.
     */
    public boolean existsSubModel(StorageAddress options, String id, SubModelKind kind) {
        HeadObjectRequest headRequest = HeadObjectRequest.builder()
                .bucket(StorageUtils.bucket(bucketPrefix, options, bucket))
                .key(StorageUtils.id(options, keyPrefix, kind.id(), id)).build();
        try {
            HeadObjectResponse object = s3.headObject(headRequest);
            Map<String, String> metadata = object.metadata();
            String deletedMetadata = metadata.getOrDefault(DELETE_MARKER_METADATA, NOT_SET_DELETE_MARKER_METADATA);
            return deletedMetadata.equalsIgnoreCase(NOT_SET_DELETE_MARKER_METADATA);
        } catch (NoSuchKeyException e) {
            return false;
        }
    }

    /**
     * Copies the sub-model body into the caller's output through
     * CompressionUtils.transferDataCompressIfNeeded while the S3 response is open, without
     * buffering it here. A missing or soft-deleted object raises TIMEFOLD-10001; for a deleted one
     * nothing has been written to output.
     */
    public void getSubModelStream(StorageAddress options, String id, SubModelKind subModelKind,
            OutputStream output) {
        GetObjectRequest getRequest = GetObjectRequest.builder()
                .bucket(StorageUtils.bucket(bucketPrefix, options, bucket))
                .key(StorageUtils.id(options, keyPrefix, subModelKind.id(), id))
                .build();

        try {
            // The body is streamed into the caller's stream only when the item carries no deleted
            // marker; a deleted item is reported below, with nothing written.
            GetObjectResponse res =
                    s3.getObject(getRequest,
                            (resp, in) -> {
                                if (!resp.metadata().getOrDefault(DELETE_MARKER_METADATA, NOT_SET_DELETE_MARKER_METADATA)
                                        .equalsIgnoreCase(SET_DELETE_MARKER_METADATA)) {
                                    CompressionUtils.transferDataCompressIfNeeded(in, output);
                                }
                                // Returning the response lets the marker be checked again after
                                // the transfer, to raise the not-found error.
                                return resp;
                            });

            String deletedMarker = res.metadata().getOrDefault(DELETE_MARKER_METADATA, NOT_SET_DELETE_MARKER_METADATA);
            if (deletedMarker.equalsIgnoreCase(SET_DELETE_MARKER_METADATA)) {
                throw new ItemNotFoundException("TIMEFOLD-10001", "Unable to find dataset for id " + id);
            }

        } catch (NoSuchKeyException e) {
            throw new ItemNotFoundException("TIMEFOLD-10001", "Unable to find dataset for id " + id);
        }
    }

    /**
     * Uploads compressed JSON for one sub-model kind. For a Metadata value its asMap entries
     * become the object's user metadata, which fetchRunFromMetadata reads with a head request when
     * it finds a solverstatus entry there. The put replaces the earlier object and its metadata,
     * so an old deleted marker is not carried over.
     */
    public void storeSubModel(StorageAddress options, String id, SubModelKind type, Object subModel) {
        PutObjectRequest putRequest = PutObjectRequest.builder()
                .bucket(StorageUtils.bucket(bucketPrefix, options, bucket))
                .key(StorageUtils.id(options, keyPrefix, type.id(), id))
                .metadata(metadata(subModel))
                .contentType("application/json")
                .build();
        byte[] content = CompressionUtils.compress(writeAsBytes(id, subModel));
        s3.putObject(putRequest, RequestBody.fromBytes(content));
        // runCache is updated only after a successful upload and only for Metadata values; other
        // sub-models are never cached.
        if (useCache && subModel instanceof Metadata) {
            runCache.put(id, (Metadata) subModel);
        }
    }

    /**
     * Updating is a full overwrite, identical to storing.
     */
    public void updateSubModel(StorageAddress options, String id, SubModelKind subModelKind, Object subModel) {
        storeSubModel(options, id, subModelKind, subModel);
    }

    /**
     * Returns one page of non-deleted runs, taking run keys in S3 listing order and resolving each
     * through fetchRunFromMetadata, at least one head request per key. Pages are not tied to S3
     * pages: every run up to the end of the requested page is collected, then the page is cut out.
     * For pageNumber 2 and pageSize 10, runsToFetch is 30, and items 20 to 29 are returned.
     */
    public List<Metadata> list(StorageAddress options, int pageNumber, int pageSize) {
        List<Metadata> list = new ArrayList<>();
        String s3bucket = StorageUtils.bucket(bucketPrefix, options, bucket);

        // A page size of zero returns an empty list before any S3 call; without it runsToFetch and
        // maxKeys would both be zero.
        if (pageSize == 0) {
            return list;
        }

        String continuationToken = null;
        // pageNumber is zero-based: page 0 needs pageSize runs, page 1 twice that.
        int runsToFetch = (pageNumber + 1) * pageSize;
        do {
            ListObjectsV2Request.Builder listRequest = ListObjectsV2Request.builder()
                    .bucket(s3bucket)
                    .prefix(StorageUtils.id(options, keyPrefix, "run"))
                    .maxKeys(pageSize * 2);

            if (continuationToken != null) {
                listRequest.continuationToken(continuationToken);
            }

            ListObjectsV2Response response = s3.listObjectsV2(listRequest.build());
            for (S3Object object : response.contents()) {
                Metadata run = fetchRunFromMetadata(options, s3bucket, object.key());
                if (run != null) {
                    list.add(run);
                }
                // Breaking leaves the rest of this response unread; the loop condition then stops
                // too, since the target count is reached.
                if (list.size() >= runsToFetch) {
                    break;
                }
            }

            // Get the continuation token for the next page
            continuationToken = response.nextContinuationToken();

        } while (continuationToken != null && list.size() < runsToFetch);

        // deleted runs are left out while fetching, so the page is cut from the collected runs
        return list.stream()
                .skip((long) pageNumber * pageSize)
                .limit(pageSize)
                .toList();
    }

    /**
     * Deletes every object in the resolved bucket, one request per key and with no key-prefix
     * filter, so objects under any keyPrefix in that bucket are removed.
     */
    public void clean(StorageAddress options) {
        ListObjectsV2Request listRequest = ListObjectsV2Request.builder()
                .bucket(StorageUtils.bucket(bucketPrefix, options, bucket))
                .build();

        // The paginator lists every page, so all keys are deleted.
        for (S3Object object : s3.listObjectsV2Paginator(listRequest).contents()) {
            DeleteObjectRequest deleteRequest = DeleteObjectRequest.builder()
                    .bucket(StorageUtils.bucket(bucketPrefix, options, bucket))
                    .key(object.key())
                    .build();
            s3.deleteObject(deleteRequest);
        }
        // Both caches are cleared, as every object they could hold is gone.
        outputCache.clear();
        runCache.clear();
    }

    /**
     * Creates the bucket for a storage id, resolved from an address that holds only the id, then
     * applies lifecycle rules through reconfigure.
     */
    public void create(String id, StorageConfiguration configuration) {
        CreateBucketRequest createRequest = CreateBucketRequest.builder()
                .bucket(StorageUtils.bucket(bucketPrefix, new StorageAddress(id, null, null), bucket))
                .build();
        s3.createBucket(createRequest);

        reconfigure(id, configuration);
    }

    public void reconfigure(String id, StorageConfiguration configuration) {
        // A null configuration or a deleteAfter of zero or less sends nothing to S3, so the
        // bucket's existing lifecycle stays as it is.
        if (configuration != null && configuration.getDeleteAfter() > 0) {
            // Expires every object, deleted or not, deleteAfter days after creation; the empty
            // filter matches the whole bucket.
            LifecycleRule autoCleanupRule = LifecycleRule.builder()
                    .id("Timefold - Auto cleanup rule")
                    .expiration(LifecycleExpiration.builder().days(configuration.getDeleteAfter()).build())
                    .status(ExpirationStatus.ENABLED)
                    .filter(LifecycleRuleFilter.builder().build())
                    .build();

            // Expires objects tagged deleted=true after softDeleteLimit days, 7 with the default
            // setting; this is how soft-deleted data is eventually removed.
            LifecycleRule softDeletedCleanupRule = LifecycleRule.builder()
                    .id("Timefold - Remove soft deleted objects")
                    .expiration(LifecycleExpiration.builder().days(softDeleteLimit).build())
                    .status(ExpirationStatus.ENABLED)
                    .filter(LifecycleRuleFilter.builder()
                            .tag(Tag.builder().key(DELETE_MARKER_METADATA).value("true").build())
                            .build())
                    .build();

            ArrayList<LifecycleRule> ruleList = new ArrayList<>();
            ruleList.add(autoCleanupRule);
            ruleList.add(softDeletedCleanupRule);

            // Putting a lifecycle configuration replaces all rules already on the bucket, so both
            // rules are sent together in one request.
            BucketLifecycleConfiguration lifecycleConfiguration = BucketLifecycleConfiguration.builder()
                    .rules(ruleList)
                    .build();

            PutBucketLifecycleConfigurationRequest putBucketLifecycleConfigurationRequest =
                    PutBucketLifecycleConfigurationRequest.builder()
                            .bucket(StorageUtils.bucket(bucketPrefix, new StorageAddress(id, null, null), bucket))
                            .lifecycleConfiguration(lifecycleConfiguration)
                            .build();

            try {
                s3.putBucketLifecycleConfiguration(putBucketLifecycleConfigurationRequest);
                LOGGER.info("Clean up rule for data sets configured: delete after {}", configuration.getDeleteAfter());
            } catch (SdkClientException e) {
                LOGGER.error("Unable to configure clean up rule for data sets", e);
            }
        }
    }

    /**
     * Empties the bucket through clean first, since S3 refuses to delete a non-empty bucket; clean
     * also clears both caches.
     */
    public void destroy(String id) {
        StorageAddress address = new StorageAddress(id, null, null);
        clean(address);
        DeleteBucketRequest deleteRequest =
                DeleteBucketRequest.builder().bucket(StorageUtils.bucket(bucketPrefix, address, bucket)).build();
        s3.deleteBucket(deleteRequest);
    }

    /**
     * Writes the dataset under the datasets key with no user metadata, so an overwrite also drops
     * a deleted marker left on the previous object.
     */
    private void putObject(StorageAddress options, String id, ModelOutput_ dataset) {
        PutObjectRequest putRequest = PutObjectRequest.builder()
                .bucket(StorageUtils.bucket(bucketPrefix, options, bucket))
                .key(StorageUtils.id(options, keyPrefix, "datasets", id))
                .contentType("application/json")
                .build();
        byte[] content = CompressionUtils.compress(writeAsBytes(id, dataset));
        s3.putObject(putRequest, RequestBody.fromBytes(content));
        // The cache is updated only after the upload, so a failed upload leaves get to storage.
        if (useCache) {
            outputCache.put(id, dataset);
        }
    }

    /**
     * Serializes with the shared mapper; serialization errors become TIMEFOLD-10003 with the same
     * false flag as the read-side mapping errors.
     */
    protected byte[] writeAsBytes(String id, Object data) {
        try {
            return mapper.writeValueAsBytes(data);
        } catch (JsonProcessingException e) {
            throw new TimefoldRuntimeException("TIMEFOLD-10003", "Unable to write dataset to the storage for id " + id,
                    e, false);
        }
    }

    /**
     * Only Metadata values contribute S3 user metadata; any other sub-model is stored with none.
     */
    private Map<String, String> metadata(Object submodel) {
        if (submodel instanceof Metadata) {
            return ((Metadata) submodel).asMap();
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Resolves one listed key to a run, or null when it is soft-deleted, missing or unreadable.
     * With a solverstatus entry in the user metadata, the run is built from the header map alone;
     * otherwise the body is downloaded and parsed. Missing-key and I/O errors are logged at debug
     * and become null, so one such key does not fail a listing.
     */
    private Metadata fetchRunFromMetadata(StorageAddress options, String bucket, String id) {
        HeadObjectRequest headRequest = HeadObjectRequest.builder()
                .bucket(bucket)
                .key(id).build();

        try {
            HeadObjectResponse object = s3.headObject(headRequest);
            Map<String, String> metadata = object.metadata();
            if (metadata.getOrDefault(DELETE_MARKER_METADATA, NOT_SET_DELETE_MARKER_METADATA)
                    .equalsIgnoreCase(SET_DELETE_MARKER_METADATA)) {
                return null;
            }
            if (metadata.containsKey("solverstatus")) {
                return mapper.convertValue(metadata, Metadata.class);
            } else {
                GetObjectRequest getRequest = GetObjectRequest.builder()
                        .bucket(bucket)
                        .key(id)
                        .build();
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    s3.getObject(getRequest, ResponseTransformer.toOutputStream(baos));
                    byte[] content = CompressionUtils.uncompress(baos.toByteArray());
                    Metadata run = mapper.readValue(content, Metadata.class);
                    // The id is the last path segment of the key, e.g. x/y/abc gives abc;
                    // updateSubModel rebuilds the full key from options and that id.
                    String extractedId = id.substring(id.lastIndexOf("/") + 1);
                    // Rewriting stores the run's asMap entries as object metadata and, when
                    // useCache is set, puts the run into runCache.
                    updateSubModel(options, extractedId, SubModelKind.METADATA, run);
                    return run;
                } catch (IOException | NoSuchKeyException e) {
                    LOGGER.debug("Unable to load run with id {} due to {}", id, e.getMessage());
                    return null;
                }
            }

        } catch (NoSuchKeyException e) {
            LOGGER.debug("Unable to load run with id {} due to {}", id, e.getMessage());
            return null;
        }
    }

    /**
     * Supplies the concrete dataset class that get deserializes into; it is called from the
     * constructor.
     */
    public abstract Class<ModelOutput_> clazz();
}
