// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors a validator finds; the result is valid when none was added.
 */
public class ValidationBuilder {

    private final List<String> errors = new ArrayList<>();

    public ValidationBuilder addError(String message) {
        errors.add(message);
        return this;
    }

    public LegacyValidationResult buildLegacyValidationResult() {
        return new LegacyValidationResult(List.copyOf(errors));
    }
}
