/*
 * Header names that carry tenant and model identifiers in OSRM table calls.
 */
package ai.timefold.solver.enterprise.service.maps.osrm.model.internal;

public class Headers {

    // Header names
    public static final String X_TENANT_ID = "X-TF-TENANT-ID";
    public static final String X_MODEL_ID = "X-TF-MODEL-ID";

}
