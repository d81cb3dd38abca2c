// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.impl.storage;

import ai.timefold.solver.service.definition.internal.storage.StorageAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * A tenant's location is its own bucket, after the bucket prefix when one is set; without a
     * location, the configured bucket.
     */
    public static String bucket(String bucketPrefix, StorageAddress options, String bucket) {
        if (options == null || isBlank(options.getLocation())) {
            return bucket;
        }
        return bucketPrefix == null ? options.getLocation() : bucketPrefix + "-" + options.getLocation();
    }

    /**
     * Joins key prefix, model, version and the parts with '/', leaving out the blank ones.
     */
    public static String id(StorageAddress options, String keyPrefix, String... parts) {
        List<String> segments = new ArrayList<>();
        segments.add(keyPrefix);
        if (options != null) {
            segments.add(options.getModelId());
            segments.add(options.getVersion());
        }
        segments.addAll(Arrays.asList(parts));
        return segments.stream().filter(segment -> !isBlank(segment)).collect(Collectors.joining("/"));
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
