// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.domain.variable.supply;

public interface SupplyManager {

    /**
     * Returns the supply made for an equal demand before, or else makes one.
     */
    <Supply_ extends Supply> Supply_ demand(Demand<Supply_> demand);

    /**
     * @return false if no supply was made for that demand
     */
    boolean cancel(Demand<?> demand);
}
