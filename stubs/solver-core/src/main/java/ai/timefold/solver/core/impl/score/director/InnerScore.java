// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.score.director;

import ai.timefold.solver.core.api.score.Score;

public record InnerScore<Score_ extends Score<Score_>>(Score_ raw) {
}
