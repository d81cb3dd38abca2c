package ai.timefold.solver.enterprise.service.definition.api.analysis;

import ai.timefold.solver.service.definition.api.ModelConstraintJustification;

import org.eclipse.microprofile.openapi.annotations.enums.SchemaType;
import org.eclipse.microprofile.openapi.annotations.media.Schema;

/**
 * Represents a {@link ConstraintMatch} breakdown in the context of a {@link ScoreAnalysisConstraintDetail}.
 *
 * @param <Score_> The type of {@link Score} that represents the constraints.
 *        Needs to be the same for all implementations.
 *        Needed to ensure type safety for constraint matches and scores.
 * @param score the sum of the score's component's weights affected by the constraint match
 * @param justification a POJO explaining why this constraint match occurred. Avoid complex classes with cyclic references.
 *        May be null.
 */
public record ScoreAnalysisMatchDetail<Score_, Justification_ extends ModelConstraintJustification>(
        @Schema(name = "score", type = SchemaType.STRING, implementation = String.class) //
        Score_ score,
        Justification_ justification) {
}
