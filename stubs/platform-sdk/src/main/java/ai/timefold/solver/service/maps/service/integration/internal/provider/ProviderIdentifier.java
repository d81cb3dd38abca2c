// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.maps.service.integration.internal.provider;

public interface ProviderIdentifier {

    String getProvider();
}
