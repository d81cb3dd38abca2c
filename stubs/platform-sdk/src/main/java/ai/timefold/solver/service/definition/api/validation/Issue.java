// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api.validation;

public interface Issue {
}
