// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.domain.variable.supply;

/**
 * Asks a SupplyManager for a supply; equal demands get the same supply.
 */
public interface Demand<Supply_ extends Supply> {

    Supply_ createExternalizedSupply(SupplyManager supplyManager);
}
