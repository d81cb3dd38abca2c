// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.config.heuristic.selector.move.generic.list;

/**
 * Configures a move selector whose moves run the stages that a stage provider class creates.
 */
public class ListMultistageMoveSelectorConfig {

    private Class<?> stageProviderClass;

    public Class<?> getStageProviderClass() {
        return stageProviderClass;
    }

    public void setStageProviderClass(Class<?> stageProviderClass) {
        this.stageProviderClass = stageProviderClass;
    }
}
