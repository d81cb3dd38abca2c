// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api;

public enum SolvingStatus {
    DATASET_CREATED,
    DATASET_INVALID,
    DATASET_COMPUTED,
    SOLVING_COMPLETED,
    SOLVING_INCOMPLETE,
    SOLVING_FAILED
}
