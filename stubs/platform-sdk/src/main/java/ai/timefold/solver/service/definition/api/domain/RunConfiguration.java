// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api.domain;

import ai.timefold.solver.service.definition.api.termination.SolverTerminationConfig;

import java.util.Set;

/**
 * Tags are never null: a run read without tags has none.
 */
public record RunConfiguration(String name, SolverTerminationConfig termination, Integer maxThreadCount,
        Set<String> tags) {

    public RunConfiguration {
        tags = tags == null ? Set.of() : tags;
    }

    public RunConfiguration(String name, SolverTerminationConfig termination) {
        this(name, termination, null, null);
    }

    public RunConfiguration withTermination(SolverTerminationConfig termination) {
        return new RunConfiguration(name, termination, maxThreadCount, tags);
    }
}
