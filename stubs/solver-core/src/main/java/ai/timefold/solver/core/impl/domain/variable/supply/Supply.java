// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.domain.variable.supply;

/**
 * Something the score director keeps up to date for whoever demanded it.
 */
public interface Supply {
}
