// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.maps.service.integration.internal.model;

public class TravelTimeAndDistanceConverterException extends RuntimeException {

    private final String code;

    public TravelTimeAndDistanceConverterException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
