package ai.timefold.solver.enterprise.core.nearby.common;

import java.util.random.RandomGenerator;

/**
 * Picks each of the sizeMaximum nearest destinations equally often; farther ones never.
 */
public record UniformNearbyRandom(int sizeMaximum) implements NearbyRandom {

    @Override
    public int nextInt(RandomGenerator random, int nearbyMaximum) {
        // The bound is the smaller maximum, for example sizeMaximum 10 and nearbyMaximum 4 give an
        // index from 0 to 3; a bound of zero or less makes nextInt throw IllegalArgumentException.
        return random.nextInt(Math.min(sizeMaximum, nearbyMaximum));
    }

    @Override
    public int getOverallSizeMaximum() {
        return sizeMaximum;
    }
}
