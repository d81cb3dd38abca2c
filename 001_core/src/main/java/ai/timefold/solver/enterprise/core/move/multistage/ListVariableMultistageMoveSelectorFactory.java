/*
 * Builds a ListVariableMultistageMoveSelector from a ListMultistageMoveSelectorConfig, creating an
 * instance of the configured stage provider class and taking the solution's list variable
 * descriptor. Only random selection without caching is accepted; any other setting fails at build
 * time with an IllegalArgumentException.
 */
package ai.timefold.solver.enterprise.core.move.multistage;

import ai.timefold.solver.core.config.heuristic.selector.common.SelectionCacheType;
import ai.timefold.solver.core.config.heuristic.selector.move.generic.list.ListMultistageMoveSelectorConfig;
import ai.timefold.solver.core.config.util.ConfigUtils;
import ai.timefold.solver.core.impl.heuristic.HeuristicConfigPolicy;
import ai.timefold.solver.core.impl.heuristic.selector.move.AbstractMoveSelectorFactory;
import ai.timefold.solver.core.impl.heuristic.selector.move.MoveSelector;
import ai.timefold.solver.enterprise.core.api.move.multistage.ListVariableStageProvider;

public class ListVariableMultistageMoveSelectorFactory<Solution_>
        extends AbstractMoveSelectorFactory<Solution_, ListMultistageMoveSelectorConfig> {

    public ListVariableMultistageMoveSelectorFactory(ListMultistageMoveSelectorConfig moveSelectorConfig) {
        super(moveSelectorConfig);
    }

    @Override
    protected MoveSelector<Solution_> buildBaseMoveSelector(HeuristicConfigPolicy<Solution_> configPolicy,
            SelectionCacheType minimumCacheType, boolean randomSelection) {
        // The built selector only offers random, never-ending iteration, so original selection is
        // rejected up front.
        if (!randomSelection) {
            throw new IllegalArgumentException("Original selection is not supported for %s."
                    .formatted(ListMultistageMoveSelectorConfig.class.getSimpleName()));
        }
        if (minimumCacheType.isCached()) {
            throw new IllegalArgumentException("Caching is not supported for %s."
                    .formatted(ListMultistageMoveSelectorConfig.class.getSimpleName()));
        }

        // The provider is created by ConfigUtils.newInstance from the class named in the config,
        // so a new instance is made each time a selector is built.
        ListVariableStageProvider<?, ?, ?, ?> stageProvider = ConfigUtils.newInstance(config, "stageProviderClass",
                config.getStageProviderClass());

        return new ListVariableMultistageMoveSelector<>(stageProvider, configPolicy.getSolutionDescriptor().getListVariableDescriptor());
    }
}
