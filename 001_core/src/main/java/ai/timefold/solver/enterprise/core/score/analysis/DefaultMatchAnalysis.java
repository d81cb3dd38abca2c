/*
 * Holds one constraint match's score and justification as an immutable record and rejects null
 * components at construction. Matches are ordered by constraint reference, then score, then
 * justification when both justifications are Comparable. negate builds a copy with the negated
 * score and the same reference and justification.
 */
package ai.timefold.solver.enterprise.core.score.analysis;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.api.score.analysis.MatchAnalysis;
import ai.timefold.solver.core.api.score.stream.ConstraintJustification;
import ai.timefold.solver.core.api.score.stream.ConstraintProvider;
import ai.timefold.solver.core.api.score.stream.ConstraintRef;

import java.util.Objects;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record DefaultMatchAnalysis<Score_ extends Score<Score_>>(ConstraintRef constraintRef,
        Score_ score,
        ConstraintJustification justification) implements MatchAnalysis<Score_> {
    public DefaultMatchAnalysis {
        Objects.requireNonNull(constraintRef);
        Objects.requireNonNull(score);
        // The lazy supplier builds the message, which names the ConstraintProvider class, only
        // when the justification is actually null.
        Objects.requireNonNull(justification,
                () -> "Impossible state: Received a null justification.\n"
                        + "Maybe check your %s's justifyWith() implementation for that constraint?"
                                .formatted(ConstraintProvider.class));
    }

    static <Score_ extends Score<Score_>> MatchAnalysis<Score_> negate(MatchAnalysis<Score_> matchAnalysis) {
        return new DefaultMatchAnalysis<>(matchAnalysis.constraintRef(),
                matchAnalysis.score().negate(),
                matchAnalysis.justification());
    }

    @Override
    public int compareTo(MatchAnalysis<Score_> other) {
        // Reference ordering comes first, so sorted matches group by constraint before their
        // scores are compared.
        var constraintRefComparison = constraintRef.compareTo(other.constraintRef());
        if (constraintRefComparison != 0) {
            return constraintRefComparison;
        }
        var scoreComparison = score.compareTo(other.score());
        if (scoreComparison != 0) {
            return scoreComparison;
        }
        // If either justification is not Comparable, they count as equal, so two matches with
        // equal reference and score then return 0.
        if (justification instanceof Comparable justificationComparable
                && other.justification() instanceof Comparable otherJustificationComparable) {
            return justificationComparable.compareTo(otherJustificationComparable);
        }
        return 0;
    }
}
