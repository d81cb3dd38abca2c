// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.bavet.common;

/**
 * Identifies one node for profiling: its key (0-based), its kind and where its stream was defined.
 */
public record ConstraintNodeProfileId(int key, StreamKind streamKind, String location)
        implements Comparable<ConstraintNodeProfileId> {

    public String toVerboseString() {
        return this + " defined at " + location;
    }

    @Override
    public String toString() {
        return streamKind + "#" + key;
    }

    @Override
    public int compareTo(ConstraintNodeProfileId other) {
        return Integer.compare(key, other.key);
    }
}
