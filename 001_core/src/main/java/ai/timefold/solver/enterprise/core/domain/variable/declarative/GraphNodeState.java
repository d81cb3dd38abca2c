package ai.timefold.solver.enterprise.core.domain.variable.declarative;

import java.util.Arrays;

/**
 * Keeps all the per-node state that Tarjan's algorithm needs in a single array: the representative,
 * the discover time {@code index}, the low time {@code low_link} and the stack index {@code stack_index}.
 */
final class GraphNodeState {
    /**
     * Each node takes four ints in data: representative at offset 0, then discover time, low link
     * and stack position.
     */
    private final static int DISC = 1;
    private final static int LOW = 2;
    private final static int STACKPOS = 3;
    /**
     * Stack slot 0 is never used, so a stored position of 0 means the node is not on the stack.
     */
    private final static int UNASSIGNED_STACKPOS = 0;
    private final static int BOTTOM_OF_STACK = 1;

    private final int[] data;
    private int[] sccStack;

    /**
     * The nodes discovered since the last reset.
     */
    private int[] touched;
    /**
     * Discover times start at 1 because a discover time of 0 marks a node as unvisited.
     */
    private int index = 1;

    private int topOfStack = BOTTOM_OF_STACK;
    private int touchedCount = 0;

    GraphNodeState(int size) {
        this.data = new int[size * 4];
        for (var i = 0; i < size; i++) {
            // Every node starts as its own representative.
            data[i * 4] = i;
        }
        this.sccStack = new int[16];
        this.touched = new int[16];
    }

    int getRepresentative(int n) {
        return data[n * 4];
    }

    void setRepresentative(int n, int rep) {
        data[n * 4] = rep;
    }

    void discover(int n) {
        final var base = n * 4;
        // Discover the node
        data[base + DISC] = index;
        data[base + LOW] = index;
        index++;
        // Push it on the stack
        if (topOfStack == sccStack.length) {
            // The array grows by doubling plus one, so it can never stay stuck at length zero.
            sccStack = Arrays.copyOf(sccStack, sccStack.length * 2 + 1);
        }
        sccStack[topOfStack] = n;
        // The stack position is kept per node so that isOnStack and popUntil need no search of the
        // stack.
        data[base + STACKPOS] = topOfStack;
        topOfStack++;
        // Add it to the touched node list
        if (touchedCount == touched.length) {
            touched = Arrays.copyOf(touched, touched.length * 2 + 1);
        }
        // Only touched nodes are recorded, so reset costs time in proportion to the nodes visited,
        // not to the whole graph.
        touched[touchedCount++] = n;
    }

    boolean isUnvisited(int n) {
        return data[n * 4 + DISC] == 0;
    }

    boolean isOnStack(int n) {
        return data[n * 4 + STACKPOS] >= BOTTOM_OF_STACK;
    }

    void registerTreeEdge(int n, int succ) {
        final var pos = n * 4 + LOW;
        final var succLow = data[succ * 4 + LOW];
        // Tree edges take the successor's low link, which was already lowered by its own search.
        if (data[pos] > succLow) {
            data[pos] = succLow;
        }
    }

    void registerBackEdge(int n, int succ) {
        final var pos = n * 4 + LOW;
        // Since the successor is on the stack it is in the current
        // SCC, so the node can take the successor's discover time.
        final var succDisc = data[succ * 4 + DISC];
        if (data[pos] > succDisc) {
            data[pos] = succDisc;
        }
    }

    boolean isRootNode(int n) {
        // The node is the root of its SCC if the disc time of the node is
        // the lowest discover time in the SCC.
        final var base = n * 4;
        return data[base + LOW] == data[base + DISC];
    }

    /**
     * Pop nodes from the stack until the given node.
     *
     * @param n The node until when to pop off the stack.
     * @return the popped nodes as a bitset
     */
    SmartBitSet popUntil(int n) {
        int nodeStackIndex = data[n * 4 + STACKPOS];
        if (nodeStackIndex == UNASSIGNED_STACKPOS) {
            throw new IllegalStateException("The stack does not contain the node with id %d.".formatted(n));
        }
        // When the node is on top of the stack its component has one member, so the bit set is
        // built directly.
        if (nodeStackIndex == topOfStack - 1) {
            return popSingleValue(n, nodeStackIndex);
        } else {
            return pop(nodeStackIndex);
        }
    }

    private SmartBitSet popSingleValue(int n, int nodeStackIndex) {
        topOfStack--;
        data[n * 4 + STACKPOS] = UNASSIGNED_STACKPOS;
        sccStack[nodeStackIndex] = 0;
        return SmartBitSet.ofSingleValue(n);
    }

    private SmartBitSet pop(int nodeStackIndex) {
        SmartBitSet result = SmartBitSet.empty();
        // Everything from the node's position up to the top belongs to its component, and all of
        // it is taken off the stack.
        for (var i = nodeStackIndex; i < topOfStack; i++) {
            final var nodeId = sccStack[i];
            result.set(nodeId);
            // A position of 0 marks the node as off the stack for later isOnStack checks.
            data[nodeId * 4 + STACKPOS] = UNASSIGNED_STACKPOS;
        }
        Arrays.fill(sccStack, nodeStackIndex, topOfStack, 0);
        topOfStack = nodeStackIndex;
        result.pack();
        return result;
    }

    void reset() {
        for (var i = 0; i < this.touchedCount; i++) {
            // Representatives are left as they are; only the search state of touched nodes is
            // cleared.
            final var base = touched[i] * 4;
            data[base + DISC] = 0;
            data[base + LOW] = 0;
            data[base + STACKPOS] = UNASSIGNED_STACKPOS;
            touched[i] = 0;
        }
        this.touchedCount = 0;
        // Both counters go back to 1 because 0 is the "unvisited" and "not on stack" marker.
        this.index = 1;
        this.topOfStack = BOTTOM_OF_STACK;
    }
}
