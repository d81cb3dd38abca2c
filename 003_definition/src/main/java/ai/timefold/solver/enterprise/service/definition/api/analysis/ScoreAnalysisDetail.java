package ai.timefold.solver.enterprise.service.definition.api.analysis;

import ai.timefold.solver.service.definition.api.ModelConstraintJustification;

import java.util.List;

import org.eclipse.microprofile.openapi.annotations.enums.SchemaType;
import org.eclipse.microprofile.openapi.annotations.media.Schema;

/**
 * @param <Score_> The type of {@link Score} that represents the constraints.
 *        Needs to be the same for all implementations.
 *        Needed to ensure type safety for constraint matches and scores.
 * @param score the sum of the scores of all constraint matches in context
 * @param constraints details on each of the constraints
 */
public record ScoreAnalysisDetail<Score_, Justification_ extends ModelConstraintJustification>(
        @Schema(name = "score", type = SchemaType.STRING, implementation = String.class) //
        Score_ score,
        List<ScoreAnalysisConstraintDetail<Score_, Justification_>> constraints) {
}
