// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.maps.service.integration.internal.model;

public class IllegalDistanceResponseException extends RuntimeException {

    private final String provider;

    public IllegalDistanceResponseException(String provider, String message) {
        super(message);
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }
}
