// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.preview.api.domain.metamodel;

public interface PlanningVariableMetaModel<Solution_, Entity_, Value_>
        extends GenuineVariableMetaModel<Solution_, Entity_, Value_> {
}
