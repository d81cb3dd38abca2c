/*
 * Holds the MicroProfile configuration property names that AzureStorage's constructor injects for
 * the container, prefixes and caching.
 */
package ai.timefold.solver.enterprise.service.storage.azure.impl;

public class ConfigParams {

    public static final String STORAGE_CONFIG_BUCKET = "timefold.storage.bucket";

    public static final String STORAGE_CONFIG_PREFIX_BUCKET = "timefold.storage.prefix.bucket";

    public static final String STORAGE_CONFIG_USE_CACHE = "timefold.storage.use-cache";

    public static final String STORAGE_CONFIG_PREFIX_KEY = "timefold.storage.prefix.key";
}
