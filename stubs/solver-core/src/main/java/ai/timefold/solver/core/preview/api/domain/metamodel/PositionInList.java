// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.preview.api.domain.metamodel;

public record PositionInList(Object entity, int index) implements ElementPosition {
}
