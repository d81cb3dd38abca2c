/*
 * Checks the natural order of match analyses: constraint first, then score, then the
 * justification, but only when the justification is Comparable. negate must flip only the score. A
 * null justification must fail with a message naming justifyWith().
 */
package ai.timefold.solver.enterprise.core.score.analysis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatNullPointerException;

import ai.timefold.solver.core.api.score.SimpleScore;
import ai.timefold.solver.core.api.score.stream.ConstraintJustification;
import ai.timefold.solver.core.api.score.stream.ConstraintRef;

import org.junit.jupiter.api.Test;

class DefaultMatchAnalysisTest {

    /**
     * Comparable by rank, so rank breaks ties once constraint and score are equal.
     */
    private record Ordered(int rank) implements ConstraintJustification, Comparable<Ordered> {
        @Override
        public int compareTo(Ordered other) {
            return Integer.compare(rank, other.rank);
        }
    }

    /**
     * Has the same field as Ordered but is not Comparable, so its rank never affects the order.
     */
    private record Unordered(int rank) implements ConstraintJustification {
    }

    private static DefaultMatchAnalysis<SimpleScore> match(String constraint, long score, ConstraintJustification justification) {
        return new DefaultMatchAnalysis<>(new ConstraintRef(constraint), SimpleScore.of(score), justification);
    }

    @Test
    void ordersByConstraintThenScoreThenComparableJustification() {
        // Constraint "a" sorts before "b" even though its score (5 > -5) and its rank (9 > 0) are
        // both higher.
        assertThat(match("a", 5, new Ordered(9))).isLessThan(match("b", -5, new Ordered(0)));
        // Same constraint, so the lower score sorts first regardless of rank.
        assertThat(match("a", -5, new Ordered(9))).isLessThan(match("a", 5, new Ordered(0)));
        assertThat(match("a", 5, new Ordered(0))).isLessThan(match("a", 5, new Ordered(9)));
        // Constraint and score are equal and the justifications are not Comparable, so the
        // comparison is 0 despite ranks 0 and 9.
        assertThat(match("a", 5, new Unordered(0)).compareTo(match("a", 5, new Unordered(9)))).isZero();
    }

    @Test
    void negateNegatesOnlyTheScore() {
        // The result must equal a match with the same constraint and justification and the score 5
        // turned into -5.
        assertThat(DefaultMatchAnalysis.negate(match("a", 5, new Ordered(1)))).isEqualTo(match("a", -5, new Ordered(1)));
    }

    @Test
    void refusesNullJustification() {
        assertThatNullPointerException().isThrownBy(() -> match("a", 1, null))
                .withMessageContaining("justifyWith()");
    }
}
