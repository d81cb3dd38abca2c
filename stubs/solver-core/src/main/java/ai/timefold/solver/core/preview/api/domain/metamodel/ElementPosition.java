// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.preview.api.domain.metamodel;

/**
 * Where a list variable's value is: at an index of an entity's list, or in no list.
 */
public sealed interface ElementPosition permits PositionInList, UnassignedElement {

    static PositionInList of(Object entity, int index) {
        return new PositionInList(entity, index);
    }
}
