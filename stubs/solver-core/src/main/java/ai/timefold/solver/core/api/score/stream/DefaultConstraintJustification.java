// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.score.stream;

/**
 * The justification of a match whose constraint names none of its own.
 */
public final class DefaultConstraintJustification implements ConstraintJustification {
}
