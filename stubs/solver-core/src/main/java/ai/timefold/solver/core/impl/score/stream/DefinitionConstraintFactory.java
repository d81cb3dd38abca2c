// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.score.stream;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.api.score.stream.BiConstraintBuilder;
import ai.timefold.solver.core.api.score.stream.BiConstraintStream;
import ai.timefold.solver.core.api.score.stream.BiJoiner;
import ai.timefold.solver.core.api.score.stream.Constraint;
import ai.timefold.solver.core.api.score.stream.ConstraintFactory;
import ai.timefold.solver.core.api.score.stream.ConstraintRef;
import ai.timefold.solver.core.api.score.stream.UniConstraintStream;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

/**
 * Not a constraint engine: each stream only records the building blocks it is given (classes,
 * joiners, filters, the weight) and the constraint it ends in carries them, so constraints built
 * from equal building blocks are equal.
 */
public final class DefinitionConstraintFactory implements ConstraintFactory {

    @Override
    public <A> UniConstraintStream<A> forEach(Class<A> sourceClass) {
        return new Stream<>(List.of(sourceClass));
    }

    public record DefinedConstraint(ConstraintRef constraintRef, List<Object> buildingBlocks) implements Constraint {

        @Override
        public ConstraintRef getConstraintRef() {
            return constraintRef;
        }
    }

    private record Stream<A, B>(List<Object> buildingBlocks) implements UniConstraintStream<A>, BiConstraintStream<A, B> {

        private <C, D> Stream<C, D> with(Object buildingBlock) {
            var list = new ArrayList<>(buildingBlocks);
            list.add(buildingBlock);
            return new Stream<>(List.copyOf(list));
        }

        @Override
        public <C> BiConstraintStream<A, C> join(Class<C> otherClass, BiJoiner<A, C> joiner) {
            return this.<A, C> with(otherClass).with(joiner);
        }

        @Override
        public BiConstraintStream<A, B> filter(BiPredicate<A, B> predicate) {
            return with(predicate);
        }

        @Override
        public <Score_ extends Score<Score_>> BiConstraintBuilder<A, B, Score_> penalize(Score_ constraintWeight) {
            var weighted = with(constraintWeight);
            return constraintName -> new DefinedConstraint(new ConstraintRef(constraintName), weighted.buildingBlocks);
        }
    }
}
