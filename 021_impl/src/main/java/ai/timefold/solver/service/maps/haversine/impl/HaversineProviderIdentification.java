/*
 * Supplies the fixed provider name "haversine" through getProvider, which haversine provider
 * classes such as the waypoints provider inherit by extending this base.
 */
package ai.timefold.solver.service.maps.haversine.impl;

import ai.timefold.solver.service.maps.service.integration.internal.provider.ProviderIdentifier;

public abstract class HaversineProviderIdentification implements ProviderIdentifier {

    public static final String PROVIDER = "haversine";

    @Override
    public String getProvider() {
        return PROVIDER;
    }
}
