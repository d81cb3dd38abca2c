// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.heuristic.selector.common;

/**
 * Which values may be assigned next to which values, and to which entities.
 */
public interface ReachableValues<Entity_, Value_> {

    boolean valueHasMatchingType(Object object);

    boolean isValueReachable(Object origin, Object destination);

    /**
     * @param entity may be null
     */
    boolean isEntityReachable(Object value, Object entity);
}
