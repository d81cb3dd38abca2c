/*
 * Gives each added node an increasing visit index starting at 1, and also keeps a current value
 * per node that edges can only lower. A node is a root when its current value still equals its own
 * visit index. A visit index of 0 marks a node that has not been added since the last reset.
 */
package ai.timefold.solver.enterprise.core.domain.variable.declarative;

import ai.timefold.solver.core.impl.util.DynamicIntArray;

final class RootNodeTracker {
    private static final int DEFAULT_SIZE = 16;
    private final int graphSize;

    private final DynamicIntArray originalNodeIndexMap;
    private final DynamicIntArray currentNodeIndexMap;
    private int index = 1;

    public RootNodeTracker(int size) {
        this.graphSize = size;
        this.originalNodeIndexMap = new DynamicIntArray(size);
        this.currentNodeIndexMap = new DynamicIntArray(size);
    }

    public void addNode(int nodeId) {
        originalNodeIndexMap.set(nodeId, index);
        currentNodeIndexMap.set(nodeId, index);

        index++;
    }

    public boolean isUnvisited(int nodeId) {
        return originalNodeIndexMap.get(nodeId) == 0;
    }

    public void registerEdge(int nodeId, int successor) {
        // Lowers the node's value to the successor's current value, so low values carry back along
        // chains of edges.
        registerEdge(nodeId, currentNodeIndexMap.get(nodeId), currentNodeIndexMap.get(successor));
    }

    private void registerEdge(int nodeId, int nodeIndex, int successorIndex) {
        currentNodeIndexMap.set(nodeId, Math.min(nodeIndex, successorIndex));
    }

    public void registerStronglyConnectedEdge(int nodeId, int successor) {
        // Compares with the successor's own visit index, not its current value.
        registerEdge(nodeId, currentNodeIndexMap.get(nodeId), originalNodeIndexMap.get(successor));
    }

    public boolean isRootNode(int nodeId) {
        return currentNodeIndexMap.get(nodeId) == originalNodeIndexMap.get(nodeId);
    }

    public void reset() {
        originalNodeIndexMap.clear();
        currentNodeIndexMap.clear();
        // Numbering restarts at 1 so that 0 still means unvisited.
        this.index = 1;
    }

}
