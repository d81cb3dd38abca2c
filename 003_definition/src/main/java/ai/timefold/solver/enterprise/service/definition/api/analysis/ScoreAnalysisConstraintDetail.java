package ai.timefold.solver.enterprise.service.definition.api.analysis;

import ai.timefold.solver.service.definition.api.ModelConstraintJustification;

import java.util.List;

import org.eclipse.microprofile.openapi.annotations.enums.SchemaType;
import org.eclipse.microprofile.openapi.annotations.media.Schema;

/**
 * Represents constraint breakdown in the context of a problem.
 * Elements from all the collections are not guaranteed to be in any particular order.
 *
 * @param <Score_>
 *        The type of {@link Score} that represents the constraints.
 *        Needs to be the same for all implementations.
 *        Needed to ensure type safety for constraint matches and scores.
 * @param name the user-visible name of the constraint
 * @param weight the constraint's weight
 * @param score the sum of the scores of all constraint matches in context
 * @param matches details on each of the constraint matches
 * @param matchCount the number of constraint matches in context
 */
public record ScoreAnalysisConstraintDetail<Score_, Justification_ extends ModelConstraintJustification>(
        String name,
        @Schema(name = "weight", type = SchemaType.STRING, implementation = String.class) //
        Score_ weight,
        @Schema(name = "score", type = SchemaType.STRING, implementation = String.class) //
        Score_ score,
        List<ScoreAnalysisMatchDetail<Score_, Justification_>> matches,
        int matchCount) {

}
