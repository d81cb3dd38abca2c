/*
 * Holds one strongly connected component of an MNRDirectedGraph: its member node ids as a bit set,
 * plus an array referencing each member's forward edge set from the graph at construction time.
 * The array is filled in the order nodeIterator yields members, so a slot's index matches that
 * member's position in iteration. The graph's shared GraphNodeState and the representative id are
 * passed with that array to RepresentativeIterator to walk the component's outgoing edges.
 * Equality and hashing depend only on the member set.
 */
package ai.timefold.solver.enterprise.core.domain.variable.declarative;

import java.util.Objects;

final class GraphComponent {

    /**
     * The nodes contained in this SCC. Immutable once created.
     */
    private final SmartBitSet memberNodes;

    private final GraphNodeState nodeState;

    private final LinearProbeNodeSet[] memberNodeForwardEdges;

    private final int representative;

    GraphComponent(MNRDirectedGraph graph, int representative) {
        // A single-node component whose representative is its only member.
        this(graph, representative, SmartBitSet.ofSingleValue(representative));
    }

    GraphComponent(MNRDirectedGraph graph, int representative, SmartBitSet nodes) {
        nodes.pack();
        this.memberNodes = nodes;
        this.nodeState = graph.nodeState;
        final int memberCount = nodes.cardinality();
        this.memberNodeForwardEdges = new LinearProbeNodeSet[memberCount];
        final SmartBitSetIterator iterator = nodeIterator();
        int index = 0;
        while (iterator.hasNext()) {
            int memberId = iterator.nextInt();
            // Slot order follows nodeIterator; if it yields 3 then 7, slot 0 holds node 3's edge
            // set and slot 1 holds node 7's.
            memberNodeForwardEdges[index] = graph.nodeIdToForwardEdgesMap[memberId];
            index++;
        }
        this.representative = representative;
    }

    public SmartBitSet copyNodes() {
        SmartBitSet out = SmartBitSet.empty();
        copyNodes(out);
        return out;
    }

    public void copyNodes(SmartBitSet out) {
        out.or(memberNodes);
    }

    public int getNodeCount() {
        return memberNodes.cardinality();
    }

    public boolean isSingleton() {
        return memberNodes.cardinality() == 1;
    }

    /**
     * Return if node {@code nodeId} is a member of the SCC.
     */
    boolean containsNode(int nodeId) {
        return memberNodes.get(nodeId);
    }

    public SmartBitSetIterator nodeIterator() {
        return memberNodes.iterator();
    }

    public RepresentativeIterator forwardEdgeIterator() {
        return new RepresentativeIterator(representative,
                memberNodeForwardEdges,
                nodeState);
    }

    @Override
    public String toString() {
        return "GraphComponent(%s)".formatted(memberNodes);
    }

    @Override
    public boolean equals(Object o) {
        return
                o instanceof GraphComponent other &&
                        Objects.equals(memberNodes, other.memberNodes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(memberNodes);
    }
}
