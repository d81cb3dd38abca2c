// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.api.score;

public interface Score<Score_ extends Score<Score_>> extends Comparable<Score_> {

    Score_ negate();
}
