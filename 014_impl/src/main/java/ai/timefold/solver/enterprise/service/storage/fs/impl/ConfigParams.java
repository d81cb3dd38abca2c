/*
 * Holds storage configuration property names as string constants. FileSystemStorage's constructor
 * binds the path, ttl, use-cache, soft-delete and prefix keys through @ConfigProperty, with
 * defaults of true for use-cache, false for soft-delete and three spaces for prefix.
 */
package ai.timefold.solver.enterprise.service.storage.fs.impl;

public class ConfigParams {

    public static final String STORAGE_CONFIG_PATH = "ai.timefold.storage.path";
    public static final String STORAGE_CONFIG_TTL = "ai.timefold.storage.ttl";
    public static final String STORAGE_CONFIG_USE_CACHE = "ai.timefold.storage.use-cache";
    public static final String STORAGE_CONFIG_PREFIX = "ai.timefold.storage.prefix.key";
    public static final String STORAGE_SOFT_DELETE = "ai.timefold.storage.soft-delete";
    public static final String TENANT_STORE_PARAM = "ai.timefold.tenant.store";
    public static final String MAPS_STORE_PARAM = "ai.timefold.maps.store";
    public static final String MODELS_STORE_PARAM = "ai.timefold.models.store";
    public static final String PLAN_STORE_PARAM = "ai.timefold.plan.store";

}
