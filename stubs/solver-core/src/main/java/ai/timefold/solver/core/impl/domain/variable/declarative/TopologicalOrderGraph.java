// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.domain.variable.declarative;

import java.util.BitSet;

/**
 * A directed graph over nodes 0..size-1 that keeps a topological order of its strongly connected
 * components as edges come and go.
 */
public interface TopologicalOrderGraph {

    void addEdge(int from, int to);

    void removeEdge(int from, int to);

    /**
     * Adds to the given set the nodes that joined or left a cycle since the last call.
     */
    void commitChanges(BitSet changed);

    int getTopologicalOrder(int node);

    /**
     * True when the node is in a cycle or downstream of one.
     */
    boolean isLooped(LoopedTracker loopedTracker, int node);

    void forEachEdge(EdgeConsumer edgeConsumer);

    @FunctionalInterface
    interface EdgeConsumer {

        void accept(int from, int to);
    }
}
