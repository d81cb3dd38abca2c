// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.storage;

/**
 * Where a run is kept: the tenant's location, then the model and its version; each may be null.
 */
public final class StorageAddress {

    private final String location;
    private final String modelId;
    private final String version;

    public StorageAddress(String location, String modelId, String version) {
        this.location = location;
        this.modelId = modelId;
        this.version = version;
    }

    public String getLocation() {
        return location;
    }

    public String getModelId() {
        return modelId;
    }

    public String getVersion() {
        return version;
    }
}
