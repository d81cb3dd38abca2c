/*
 * Declares an empty public interface that asks nothing of its implementers.
 */
package ai.timefold.solver.enterprise.core.api;

public interface ConstraintProfiler {

}
