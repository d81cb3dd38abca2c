// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api.rest;

public enum OperationOnPost {
    NONE
}
