// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.score.analysis;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.api.score.stream.ConstraintJustification;
import ai.timefold.solver.core.api.score.stream.ConstraintRef;

public interface MatchAnalysis<Score_ extends Score<Score_>> extends Comparable<MatchAnalysis<Score_>> {

    ConstraintRef constraintRef();

    Score_ score();

    ConstraintJustification justification();
}
