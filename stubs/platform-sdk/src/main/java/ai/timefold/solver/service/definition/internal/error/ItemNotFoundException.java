// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.error;

public class ItemNotFoundException extends TimefoldRuntimeException {

    public ItemNotFoundException(String code, String message) {
        super(code, message, null);
    }
}
