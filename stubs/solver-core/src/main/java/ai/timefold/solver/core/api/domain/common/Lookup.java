// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.domain.common;

/**
 * Maps an object of another copy of the solution to the working solution's object.
 */
public interface Lookup {

    <E> E lookUpWorkingObject(E externalObject);
}
