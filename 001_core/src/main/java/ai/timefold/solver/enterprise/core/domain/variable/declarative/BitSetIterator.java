/*
 * Iterates the set bits of a BitSet in ascending order, reading each index one step ahead.
 */
package ai.timefold.solver.enterprise.core.domain.variable.declarative;

import java.util.BitSet;

final class BitSetIterator implements SmartBitSetIterator {
    private final BitSet bitSet;
    private int currentIndex;

    public BitSetIterator(BitSet bitSet) {
        this.bitSet = bitSet;
        currentIndex = bitSet.nextSetBit(0);
    }

    @Override
    public int nextInt() {
        int out = currentIndex;
        currentIndex = bitSet.nextSetBit(currentIndex + 1);
        return out;
    }

    @Override
    public boolean hasNext() {
        // nextSetBit yields -1 when no later bit is set, which marks the end.
        return currentIndex != -1;
    }

}
