// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.heuristic.selector.move;

import ai.timefold.solver.core.config.heuristic.selector.common.SelectionCacheType;
import ai.timefold.solver.core.impl.heuristic.HeuristicConfigPolicy;

/**
 * Builds the move selector a config describes.
 */
public abstract class AbstractMoveSelectorFactory<Solution_, MoveSelectorConfig_> {

    protected final MoveSelectorConfig_ config;

    protected AbstractMoveSelectorFactory(MoveSelectorConfig_ config) {
        this.config = config;
    }

    public MoveSelector<Solution_> buildMoveSelector(HeuristicConfigPolicy<Solution_> configPolicy,
            SelectionCacheType minimumCacheType, boolean randomSelection) {
        // Returns the base selector as it is, unlike the engine's factory, which also applies the
        // caching, filtering and sorting the config asks for.
        return buildBaseMoveSelector(configPolicy, minimumCacheType, randomSelection);
    }

    protected abstract MoveSelector<Solution_> buildBaseMoveSelector(HeuristicConfigPolicy<Solution_> configPolicy,
            SelectionCacheType minimumCacheType, boolean randomSelection);
}
