/*
 * Keeps a stack of node ids together with a map from each node id to its stack position, so a
 * membership check or a pop down to a given node needs no search. Slot 0 of the array is never
 * used, which lets position 0 in the map mean the node is not on the stack. popUntil removes a
 * node and every node pushed after it, and returns them as a bit set.
 */
package ai.timefold.solver.enterprise.core.domain.variable.declarative;

import ai.timefold.solver.core.impl.util.DynamicIntArray;

import java.util.Arrays;

final class NodeStack {

    // marks a node that is not on the stack
    private static final int UNASSIGNED_VALUE = 0;
    private static final int BOTTOM_OF_STACK = 1;
    private int[] stack;
    private final DynamicIntArray stackIndex;
    /**
     * Next free slot, starting at 1 because slot 0 is reserved.
     */
    private int topOfStack = NodeStack.BOTTOM_OF_STACK;

    public NodeStack(int size) {
        this.stack = new int[16];
        this.stackIndex = new DynamicIntArray(size);
    }

    public void push(int nodeId) {
        // Grows the array when it is full, so 16 slots become 33 and then 67.
        if (topOfStack == stack.length) {
            stack = Arrays.copyOf(stack, (stack.length * 2) + 1);
        }

        stack[topOfStack] = nodeId;
        stackIndex.set(nodeId, topOfStack);
        topOfStack++;
    }

    public boolean has(int nodeId) {
        return stackIndex.get(nodeId) >= NodeStack.BOTTOM_OF_STACK;
    }

    public SmartBitSet popUntil(int nodeId, int nodeCount) {
        var nodeStackIndex = stackIndex.get(nodeId);
        if (nodeStackIndex == NodeStack.UNASSIGNED_VALUE) {
            throw new IllegalStateException(
                    "The stack does not contain the node with id " + nodeId);
        }
        // These are shortcuts. If the node is on top, only that node is removed. If it sits in
        // slot 1, the whole stack goes and reset clears it.
        if (nodeStackIndex == topOfStack - 1) {
            return popSingleValue(nodeId, nodeStackIndex);
        } else if (nodeStackIndex == NodeStack.BOTTOM_OF_STACK) {
            return popAllValues();
        } else { // No shortcut
            return popSomeValues(nodeStackIndex);
        }
    }

    private SmartBitSet popSingleValue(int nodeId, int nodeStackIndex) {
        topOfStack--;
        stackIndex.set(nodeId, NodeStack.UNASSIGNED_VALUE);
        stack[nodeStackIndex] = NodeStack.UNASSIGNED_VALUE;
        return SmartBitSet.ofSingleValue(nodeId);
    }

    private SmartBitSet popAllValues() {
        var result = SmartBitSet.empty();
        // Reads every occupied slot before reset clears the slots and the map.
        for (var i = NodeStack.BOTTOM_OF_STACK; i < topOfStack; i++) {
            var node = stack[i];
            result.set(node);
        }
        reset();
        result.pack();
        return result;
    }

    private SmartBitSet popSomeValues(int nodeStackIndex) {
        var result = SmartBitSet.empty();
        for (var i = nodeStackIndex; i < topOfStack; i++) {
            var nodeId = stack[i];
            result.set(nodeId);
            stackIndex.set(nodeId, NodeStack.UNASSIGNED_VALUE);
        }
        // Clears the popped slots, whose map entries were set to 0 above, so has() returns false
        // for those nodes afterwards.
        Arrays.fill(stack, nodeStackIndex, topOfStack, NodeStack.UNASSIGNED_VALUE);
        topOfStack = nodeStackIndex;
        result.pack();
        return result;
    }

    public void reset() {
        Arrays.fill(stack, NodeStack.BOTTOM_OF_STACK, topOfStack, NodeStack.UNASSIGNED_VALUE);
        stackIndex.clear();
        topOfStack = NodeStack.BOTTOM_OF_STACK;
    }
}
