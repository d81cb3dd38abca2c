/*
 * Keeps a set of node ids in an array in insertion order, rejecting duplicates by scanning it.
 * Once the set reaches 32 nodes, a BitSet also mirrors membership so lookups stop being linear.
 * The array still drives size, indexed access, iteration and toString, while the bit set only
 * answers containsNode and is checked by remove.
 */
package ai.timefold.solver.enterprise.core.domain.variable.declarative;

import java.util.Arrays;
import java.util.BitSet;
import java.util.PrimitiveIterator;

/**
 * A set of node IDs kept in an array; once it grows to {@link #BIT_SET_SWITCH_THRESHOLD} nodes,
 * a bit set is also kept for membership lookups.
 */
final class LinearProbeNodeSet {
    static final int BIT_SET_SWITCH_THRESHOLD = 32;

    private static final int DEFAULT_CAPACITY = 4;
    private static final int[] EMPTY_ARRAY = {};

    private int[] containedNodes = EMPTY_ARRAY;
    private int size = 0;

    private BitSet containedNodeBitSet = null;

    public LinearProbeNodeSet() {
    }

    public boolean containsNode(int nodeId) {
        // The bit set is consulted only while size is at least the threshold; after removals drop
        // below it, lookups fall back to scanning the array even though the bit set is kept.
        if (containedNodeBitSet != null && size >= BIT_SET_SWITCH_THRESHOLD) {
            return containedNodeBitSet.get(nodeId);
        }
        for (var i = 0; i < size; i++) {
            if (nodeId == containedNodes[i]) {
                return true;
            }
        }
        return false;
    }

    public void add(int nodeId) {
        if (containsNode(nodeId)) {
            return;
        }
        // On the 33rd distinct add, size is 32, so the bit set is built from the existing 32 ids
        // and this id is then set too; later adds just set their bit.
        if (maybeSwitchToBitSet()) {
            containedNodeBitSet.set(nodeId);
        }
        ensureNodeSetCapacity();
        containedNodes[size++] = nodeId;
    }

    public void remove(int nodeId) {
        // When a bit set exists it must already hold the id; clearing it first keeps it matching
        // the array.
        if (containedNodeBitSet != null) {
            if (containedNodeBitSet.get(nodeId)) {
                containedNodeBitSet.clear(nodeId);
            } else {
                throw new IllegalArgumentException(
                        "Node (%d) is not present in the node set (%s)".formatted(nodeId, this));
            }

        }
        for (var i = 0; i < size; i++) {
            if (containedNodes[i] == nodeId) {
                // Shift nodes to the left
                System.arraycopy(containedNodes, i + 1, containedNodes, i, (size - i - 1));
                size--;
                return;
            }
        }
        throw new IllegalArgumentException(
                "Node (%d) is not present in the node set (%s)".formatted(nodeId, this));
    }

    private boolean maybeSwitchToBitSet() {
        final boolean hasBitset = containedNodeBitSet != null;
        if (size >= BIT_SET_SWITCH_THRESHOLD && !hasBitset) {
            containedNodeBitSet = new BitSet(size * 2);
            for (var i = 0; i < size; i++) {
                containedNodeBitSet.set(containedNodes[i]);
            }
            return true;
        }
        return hasBitset;
    }

    private void ensureNodeSetCapacity() {
        if (size == containedNodes.length) {
            // The first add grows the empty array to 4 slots, then capacity doubles: 4, 8, 16 and
            // so on.
            containedNodes = Arrays.copyOf(containedNodes, Math.max(DEFAULT_CAPACITY, size * 2));
        }
    }

    public PrimitiveIterator.OfInt iterator() {
        return new NodeSetIterator(containedNodes, size);
    }

    int size() {
        return size;
    }

    int get(int index) {
        return containedNodes[index];
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("{");
        for (var i = 0; i < size; i++) {
            out.append(containedNodes[i]);
            if (i < size - 1) {
                out.append(", ");
            }
        }
        out.append("}");
        return out.toString();
    }

}
