// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.heuristic.selector.common.nearby;

@FunctionalInterface
public interface NearbyDistanceMeter<Origin_, Destination_> {

    double getNearbyDistance(Origin_ origin, Destination_ destination);
}
