/*
 * Draws an int from a generator within a nearby maximum; reports overall cap.
 */
package ai.timefold.solver.enterprise.core.nearby.common;

import java.util.random.RandomGenerator;

public interface NearbyRandom {

    int nextInt(RandomGenerator random, int nearbyMaximum);

    int getOverallSizeMaximum();

}
