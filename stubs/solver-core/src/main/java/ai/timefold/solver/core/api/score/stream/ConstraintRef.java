// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.score.stream;

/**
 * Names one constraint; ordered by its id.
 */
public record ConstraintRef(String id) implements Comparable<ConstraintRef> {

    @Override
    public int compareTo(ConstraintRef other) {
        return id.compareTo(other.id);
    }
}
