// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.score.stream;

public interface UniConstraintStream<A> {

    <B> BiConstraintStream<A, B> join(Class<B> otherClass, BiJoiner<A, B> joiner);
}
