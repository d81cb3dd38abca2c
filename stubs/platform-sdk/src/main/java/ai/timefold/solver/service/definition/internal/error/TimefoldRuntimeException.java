// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.error;

public class TimefoldRuntimeException extends RuntimeException {

    private final String code;

    public TimefoldRuntimeException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * The flag is accepted as the callers pass it; nothing in this project reads it back.
     */
    public TimefoldRuntimeException(String code, String message, Throwable cause, boolean flag) {
        this(code, message, cause);
    }

    public String getCode() {
        return code;
    }
}
