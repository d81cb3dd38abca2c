// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.util;

import java.util.Arrays;

/**
 * Ints by index, 0 where nothing was set.
 */
public final class DynamicIntArray {

    private final int[] values;

    public DynamicIntArray(int maxLength) {
        values = new int[maxLength];
    }

    public int get(int index) {
        return values[index];
    }

    public void set(int index, int value) {
        values[index] = value;
    }

    public void clear() {
        Arrays.fill(values, 0);
    }
}
