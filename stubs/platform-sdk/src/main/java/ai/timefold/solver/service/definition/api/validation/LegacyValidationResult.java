// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api.validation;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Valid when no error was collected; the derived "valid" flag is written but not read back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record LegacyValidationResult(List<String> errors) {

    public boolean isValid() {
        return errors == null || errors.isEmpty();
    }
}
