/*
 * Checks LambdaSharedConstraintProviderGenerator, which builds a subclass of a ConstraintProvider
 * in which equal lambdas and method references used by different constraints become one shared
 * instance, and LambdaSharingEnhancer's REPLACE_CLASS mode, which rewrites the class under its own
 * name. Constraints are built with DefinitionConstraintFactory so the building blocks of each
 * constraint can be compared. Several nested providers each hold one construct the generator
 * refuses, and the expected refusal messages are listed beside their class names.
 */
package ai.timefold.solver.enterprise.core.asm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

import ai.timefold.solver.core.api.score.SimpleScore;
import ai.timefold.solver.core.api.score.stream.Constraint;
import ai.timefold.solver.core.api.score.stream.ConstraintFactory;
import ai.timefold.solver.core.api.score.stream.ConstraintProvider;
import ai.timefold.solver.core.api.score.stream.Joiners;
import ai.timefold.solver.core.impl.score.stream.DefinitionConstraintFactory;
import ai.timefold.solver.core.impl.score.stream.DefinitionConstraintFactory.DefinedConstraint;
import ai.timefold.solver.enterprise.core.asm.lambda.LambdaSharingEnhancer;
import ai.timefold.solver.enterprise.core.asm.lambda.LambdaSharingMode;
import ai.timefold.solver.enterprise.core.asm.marker.NodeSharedConstraintProvider;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiPredicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

public class LambdaSharedConstraintProviderGeneratorTest {

    /**
     * The id orders the join and the size drives the filters.
     */
    public record Item(int id, int size) {
    }

    /**
     * All three constraints build the same join; first and second have identical filters, smaller
     * compares the other way. The two fields give the copied constructor parameters a long and a
     * String to carry.
     */
    public static class RepeatedLambdaProvider implements ConstraintProvider {

        private final long weight;
        private final String suffix;

        /**
         * The no-argument constructor is the one reached through getConstructor() for the replaced
         * class.
         */
        public RepeatedLambdaProvider() {
            weight = 1L;
            suffix = "";
        }

        public RepeatedLambdaProvider(long weight, String suffix) {
            this.weight = weight;
            this.suffix = suffix;
        }

        @Override
        public Constraint[] defineConstraints(ConstraintFactory constraintFactory) {
            return new Constraint[] { first(constraintFactory), second(constraintFactory), smaller(constraintFactory) };
        }

        Constraint first(ConstraintFactory constraintFactory) {
            return constraintFactory.forEach(Item.class)
                    .join(Item.class, Joiners.lessThan(Item::id))
                    .filter((a, b) -> a.size() > b.size())
                    .penalize(SimpleScore.of(weight))
                    .asConstraint("First" + suffix);
        }

        Constraint second(ConstraintFactory constraintFactory) {
            return constraintFactory.forEach(Item.class)
                    .join(Item.class, Joiners.lessThan(Item::id))
                    .filter((a, b) -> a.size() > b.size())
                    .penalize(SimpleScore.of(weight))
                    .asConstraint("Second" + suffix);
        }

        Constraint smaller(ConstraintFactory constraintFactory) {
            return constraintFactory.forEach(Item.class)
                    .join(Item.class, Joiners.lessThan(Item::id))
                    .filter((a, b) -> a.size() < b.size())
                    .penalize(SimpleScore.of(weight))
                    .asConstraint("Smaller" + suffix);
        }
    }

    /**
     * Package-private, so the generator refuses it as not public.
     */
    static class HiddenProvider extends RepeatedLambdaProvider {
    }

    /**
     * Final, so it can't be subclassed.
     */
    public static final class FinalProvider extends EmptyProvider {
    }

    public static class EmptyProvider implements ConstraintProvider {
        @Override
        public Constraint[] defineConstraints(ConstraintFactory constraintFactory) {
            return new Constraint[0];
        }
    }

    /**
     * A final method can't be overridden in the generated subclass; its name, first, appears in
     * the refusal.
     */
    public static class FinalMethodProvider extends EmptyProvider {
        public final Constraint first() {
            return null;
        }
    }

    /**
     * Calls hidden(), a static method of the outer class that is not public, which the generator
     * refuses.
     */
    public static class HiddenCallProvider extends EmptyProvider {
        @Override
        public Constraint[] defineConstraints(ConstraintFactory constraintFactory) {
            return new Constraint[hidden()];
        }
    }

    /**
     * A constructor delegating through this(...) is refused.
     */
    public static class DelegatingConstructorProvider extends EmptyProvider {
        public DelegatingConstructorProvider() {
            this(0);
        }

        public DelegatingConstructorProvider(int ignored) {
        }
    }

    static int hidden() {
        return 0;
    }

    /**
     * The static field reached through DerivedLimits and the int[][] parameter make the generator
     * resolve an inherited field and a multi-dimensional array type when it copies the provider.
     */
    public static class Limits {
        public static int extra = 0;

        public static int count(int[][] grid) {
            return grid.length;
        }
    }

    public static class DerivedLimits extends Limits {
    }

    public static class InheritedFieldAndArrayParameterProvider extends EmptyProvider {
        @Override
        public Constraint[] defineConstraints(ConstraintFactory constraintFactory) {
            // The array length is 0 + 0 = 0, so the generated provider defines no constraints.
            return new Constraint[DerivedLimits.extra + Limits.count(new int[0][0])];
        }
    }

    /**
     * Defines the provider's constraints with a DefinitionConstraintFactory and casts each one so
     * its building blocks can be read.
     */
    private static List<DefinedConstraint> define(ConstraintProvider constraintProvider) {
        return Arrays.stream(constraintProvider.defineConstraints(new DefinitionConstraintFactory()))
                .map(DefinedConstraint.class::cast)
                .toList();
    }

    @Test
    void repeatedLambdasBecomeOneInstance() throws ReflectiveOperationException {
        var original = define(new RepeatedLambdaProvider(3L, "!"));
        // Without the generator, the two identical filters come from separate call sites and are
        // distinct objects, so the block lists differ.
        assertThat(original.get(0).buildingBlocks()).isNotEqualTo(original.get(1).buildingBlocks());

        var generator = new LambdaSharedConstraintProviderGenerator();
        var generatedClass = generator.buildNodeSharedConstraintProvider(RepeatedLambdaProvider.class);
        assertThat(generatedClass).isNotEqualTo(RepeatedLambdaProvider.class);
        assertThat(NodeSharedConstraintProvider.class).isAssignableFrom(generatedClass);
        assertThat(RepeatedLambdaProvider.class).isAssignableFrom(generatedClass);
        // The constructor with a long before the String is copied with the right argument slots.
        var shared = define(generatedClass.getConstructor(long.class, String.class).newInstance(3L, "!"));
        assertThat(shared).extracting(constraint -> constraint.constraintRef().id())
                .containsExactly("First!", "Second!", "Smaller!");
        var first = shared.get(0).buildingBlocks();
        // In the generated class, first and second now hold equal building blocks, including the
        // shared filter.
        assertThat(first).isEqualTo(shared.get(1).buildingBlocks())
                .containsSubsequence(Item.class, Item.class, SimpleScore.of(3L));
        var smaller = shared.get(2).buildingBlocks();
        assertThat(smaller.get(2)).isEqualTo(first.get(2)); // Joiners of the same mapping instance.
        // The smaller filter compares with a less-than, so it is a different lambda and stays its
        // own object.
        assertThat(smaller.get(3)).isNotSameAs(first.get(3));
        @SuppressWarnings("unchecked")
        var larger = (BiPredicate<Item, Item>) first.get(3);
        // Item(1, 5) and Item(2, 3): 5 > 3 is true; swapped, 3 > 5 is false, so the shared filter
        // is the greater-than one.
        assertThat(larger.test(new Item(1, 5), new Item(2, 3))).isTrue();
        assertThat(larger.test(new Item(1, 3), new Item(2, 5))).isFalse();

        // Each provider class is generated once per generator, and a generated class is not generated again.
        assertThat(generator.buildNodeSharedConstraintProvider(RepeatedLambdaProvider.class)).isSameAs(generatedClass);
        assertThat(generator.buildNodeSharedConstraintProvider(generatedClass)).isSameAs(generatedClass);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "HiddenProvider | the ConstraintProvider class is not public.",
            "FinalProvider | the ConstraintProvider class is final.",
            "FinalMethodProvider | the ConstraintProvider class has a final method (first).",
            "HiddenCallProvider | calls a protected method (hidden) on class (" + "ai.timefold.solver.enterprise.core.asm.LambdaSharedConstraintProviderGeneratorTest).",
            "DelegatingConstructorProvider | calls another of its constructors." })
    void rejectsWhatCannotBeCopied(String providerName, String message) throws ClassNotFoundException {
        // Nested classes have binary names joined with $, so the CSV names resolve to the classes
        // above.
        var providerClass = Class.forName(getClass().getName() + "$" + providerName).asSubclass(ConstraintProvider.class);
        var generator = new LambdaSharedConstraintProviderGenerator();
        // Matched by containment because the full message also has leading text about the class.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> generator.buildNodeSharedConstraintProvider(providerClass))
                .withMessageContaining(message);
    }

    @Test
    void inheritedFieldsAndMultiDimensionalArrayParametersAreFound() throws ReflectiveOperationException {
        var generatedClass = new LambdaSharedConstraintProviderGenerator()
                .buildNodeSharedConstraintProvider(InheritedFieldAndArrayParameterProvider.class);
        // The no-argument constructor and the zero-length array give an empty constraint list.
        assertThat(define(generatedClass.getConstructor().newInstance())).isEmpty();
    }

    @Test
    void replaceClassSharesLambdasUnderTheSameName() throws Exception {
        var name = RepeatedLambdaProvider.class.getName();
        // REPLACE_CLASS returns bytecode under the original class name rather than a subclass
        // name.
        var bytecode = LambdaSharingEnhancer.shareLambdasInClass(RepeatedLambdaProvider.class, name,
                LambdaSharingMode.REPLACE_CLASS);
        // Defines only that one name itself and delegates every other class, such as Item and the
        // API types, to the test's loader, so the rewritten class can sit beside the original and
        // still share their types.
        var replacedClass = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                return className.equals(name) ? defineClass(name, bytecode, 0, bytecode.length)
                        : super.loadClass(className, resolve);
            }
        }.loadClass(name);
        // Object as superclass shows the class was rewritten in place, not subclassed.
        assertThat(replacedClass.getSuperclass()).isEqualTo(Object.class);
        assertThat(NodeSharedConstraintProvider.class).isAssignableFrom(replacedClass);
        var shared = define((ConstraintProvider) replacedClass.getConstructor().newInstance());
        assertThat(shared.get(0).buildingBlocks()).isEqualTo(shared.get(1).buildingBlocks());
    }
}
