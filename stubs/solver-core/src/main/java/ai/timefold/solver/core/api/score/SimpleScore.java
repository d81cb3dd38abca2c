// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.score;

public record SimpleScore(long score) implements Score<SimpleScore> {

    public static final SimpleScore ONE = new SimpleScore(1L);

    public static SimpleScore of(long score) {
        return new SimpleScore(score);
    }

    @Override
    public SimpleScore negate() {
        return new SimpleScore(-score);
    }

    @Override
    public int compareTo(SimpleScore other) {
        return Long.compare(score, other.score);
    }
}
