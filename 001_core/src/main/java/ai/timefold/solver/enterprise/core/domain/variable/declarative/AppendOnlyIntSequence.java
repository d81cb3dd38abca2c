package ai.timefold.solver.enterprise.core.domain.variable.declarative;

import java.util.Arrays;

/**
 * A growable sequence of ints that only supports appending and reading by index.
 */
final class AppendOnlyIntSequence {
    /**
     * Starts with room for 16 items, so the doubling in push always has a non-zero size to double.
     */
    private int[] items = new int[16];
    private int size = 0;

    public AppendOnlyIntSequence() {
    }

    void push(int item) {
        if (items.length == size) {
            // Only reached when the array is full, so the new length is never below 32; for
            // example 16 becomes 32, then 64.
            items = Arrays.copyOf(items, 2 * size);
        }
        items[size] = item;
        size++;
    }

    int get(int index) {
        // No check against size: an index between size and the capacity returns a slot that was
        // never pushed.
        return items[index];
    }

    int getSize() {
        return size;
    }

}
