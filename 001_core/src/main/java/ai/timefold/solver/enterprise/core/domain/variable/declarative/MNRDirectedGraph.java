package ai.timefold.solver.enterprise.core.domain.variable.declarative;

import ai.timefold.solver.core.impl.domain.variable.declarative.LoopedStatus;
import ai.timefold.solver.core.impl.domain.variable.declarative.LoopedTracker;
import ai.timefold.solver.core.impl.domain.variable.declarative.TopologicalOrderGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.PrimitiveIterator;

/**
 * Incrementally maintained topological order over strongly connected components: each component is
 * represented by one node, and only representatives' order values are meaningful. Order slots
 * owned by non-representatives are tracked as free and reused when a component splits.
 */
public final class MNRDirectedGraph implements TopologicalOrderGraph {
    final int[] nodeIdToTopologicalOrderMap; // The node id is an index in the array; getting a node id's topological order is O(1).
    final int[] topologicalOrderToNodeIdMap; // The topological order is an index in the array; getting the node id at a topological
                                             // order is O(1).
    final GraphNodeState nodeState;
    /**
     * Non-null only at representative indices; entries are cleared when a node stops representing
     * a component.
     */
    final GraphComponent[] representativeToComponentMap;
    /**
     * Every node maps to the component of its current representative, so all members share one
     * instance.
     */
    final GraphComponent[] nodeIdToComponentMap;
    final LinearProbeNodeSet[] nodeIdToForwardEdgesMap;
    final LinearProbeNodeSet[] nodeIdToBackEdgesMap;
    /**
     * A set bit marks an order slot whose owner is not a representative, so the slot can be handed
     * out during a split.
     */
    final BitSet unusedTopologicalOrderValueSet;
    /**
     * Equals the node count exactly when no two nodes share a component; classifyLooped() relies
     * on this.
     */
    int uniqueComponentCount;
    /**
     * The number of nodes with an edge to themselves; classifyLooped() relies on it being 0 as
     * well.
     */
    int selfLoopCount;
    // Scratch stacks for the explicit-stack DFS traversals.
    private final int[] dfsNodeStack;
    private final int[] dfsEdgeIndexStack; // Next edge list index to examine for the frame at the same stack depth.
    private final PrimitiveIterator.OfInt[] dfsIteratorStack; // Forward-edge iterator for the frame at the same depth.

    private final BitSet changedSet = new BitSet(); // Used for calculating changed entities.
    private final int[] reachVisitStamp; // Generation stamp per node for stillReachableWithinComponent()'s survey DFS.
    /**
     * Stamping avoids clearing a visited set before every survey; it is reset only when the
     * counter would overflow.
     */
    private int reachVisitGeneration; // Incremented per survey; a node is "visited" iff its stamp equals the current generation.

    public MNRDirectedGraph(int size) {
        nodeIdToTopologicalOrderMap = new int[size];
        topologicalOrderToNodeIdMap = new int[size];
        unusedTopologicalOrderValueSet = new BitSet(size);
        nodeState = new GraphNodeState(size);
        representativeToComponentMap = new GraphComponent[size];
        nodeIdToComponentMap = new GraphComponent[size];
        nodeIdToForwardEdgesMap = new LinearProbeNodeSet[size];
        nodeIdToBackEdgesMap = new LinearProbeNodeSet[size];
        // Initially every node is its own singleton component, with order value equal to its id.
        uniqueComponentCount = size;
        for (var i = 0; i < size; i++) {
            nodeIdToTopologicalOrderMap[i] = i;
            topologicalOrderToNodeIdMap[i] = i;
            nodeIdToForwardEdgesMap[i] = new LinearProbeNodeSet();
            nodeIdToBackEdgesMap[i] = new LinearProbeNodeSet();
            var newComponent = new GraphComponent(this, i);
            nodeIdToComponentMap[i] = newComponent;
            representativeToComponentMap[i] = newComponent;
        }

        // Any DFS path visits each node at most once, so a depth of size frames is enough.
        dfsNodeStack = new int[size];
        dfsEdgeIndexStack = new int[size];
        dfsIteratorStack = new PrimitiveIterator.OfInt[size];
        reachVisitStamp = new int[size];
    }

    @Override
    public boolean isLooped(LoopedTracker loopedTracker, int startNode) {
        // Nodes that can be classified directly need no DFS.
        var outcome = classifyLooped(loopedTracker, startNode);
        if (outcome >= 0) {
            return outcome == 1;
        }
        // Explicit-stack DFS up the back edges (predecessors). Each frame is a node whose
        // predecessor edge list is being scanned. A node is resolved (LOOPED / NOT_LOOPED)
        // only once all of its children have resolved:
        //   * found a LOOPED child                -> node is LOOPED immediately
        //   * all children resolved NOT_LOOPED    -> node is NOT_LOOPED
        //   * no children (root reached)          -> node is NOT_LOOPED
        var top = 0;
        dfsNodeStack[top] = startNode;
        dfsEdgeIndexStack[top] = 0;
        top++;
        // Result of the most recently completed child; lets a parent resume its edge scan.
        var finishedLooped = false;
        var justFinished = false;
        // A node stays on the stack until its predecessor scan is done; dfsEdgeIndexStack lets it
        // resume after a child is resolved.
        while (top > 0) {
            var node = dfsNodeStack[top - 1];
            if (justFinished) {
                // A LOOPED result propagates to every ancestor on the stack without scanning their
                // remaining edges.
                if (finishedLooped) {
                    // A child resolved LOOPED — resolve this node LOOPED and unwind.
                    loopedTracker.mark(node, LoopedStatus.LOOPED);
                    top--;
                    continue;
                }
                // Child resolved NOT_LOOPED — clear the flag and resume scanning this node.
                justFinished = false;
            }
            var backEdges = nodeIdToBackEdgesMap[node];
            var len = backEdges.size();
            var i = dfsEdgeIndexStack[top - 1];
            var pushed = false;
            var looped = false;
            while (i < len) {
                var pred = backEdges.get(i++);
                var childOutcome = classifyLooped(loopedTracker, pred);
                if (childOutcome < 0) {
                    // Child unknown — descend into it.
                    dfsEdgeIndexStack[top - 1] = i;
                    dfsNodeStack[top] = pred;
                    dfsEdgeIndexStack[top] = 0;
                    top++;
                    pushed = true;
                    break;
                }
                if (childOutcome == 1) {
                    // Child LOOPED — this node is LOOPED.
                    loopedTracker.mark(node, LoopedStatus.LOOPED);
                    looped = true;
                    break;
                }
                // Child NOT_LOOPED — keep scanning.
            }
            if (pushed) {
                continue;
            }
            if (looped) {
                top--;
                finishedLooped = true;
                justFinished = true;
                continue;
            }
            // Exhausted all predecessors without finding LOOPED.
            loopedTracker.mark(node, LoopedStatus.NOT_LOOPED);
            top--;
            justFinished = true;
        }
        // Holds the start node's result, because the start node is the last frame popped.
        return finishedLooped;
    }

    /**
     * Classify a node upward (predecessor side) without descending:
     * 1 = LOOPED, 0 = NOT_LOOPED, -1 = needs DFS
     * (status unknown, a singleton component without a self-loop, and not every node is its own
     * component without a self-loop).
     */
    private int classifyLooped(LoopedTracker loopedTracker, int node) {
        var status = loopedTracker.status(node);
        if (status != LoopedStatus.UNKNOWN) {
            return status == LoopedStatus.LOOPED ? 1 : 0;
        }
        // When every node is its own component and no node has a self-loop, no node is looped.
        if (uniqueComponentCount == nodeIdToTopologicalOrderMap.length && selfLoopCount == 0) {
            loopedTracker.mark(node, LoopedStatus.NOT_LOOPED);
            return 0;
        }
        if (nodeIdToComponentMap[node].getNodeCount() != 1) {
            loopedTracker.mark(node, LoopedStatus.LOOPED);
            return 1;
        }
        if (nodeIdToForwardEdgesMap[node].containsNode(node)) { // Self-loop.
            loopedTracker.mark(node, LoopedStatus.LOOPED);
            return 1;
        }
        return -1;
    }

    @Override
    public int getTopologicalOrder(int node) {
        // Only the representative's slot holds a meaningful order, so all members of a component
        // share one order value.
        var representative = nodeState.getRepresentative(node);
        return nodeIdToTopologicalOrderMap[representative];
    }

    private PrimitiveIterator.OfInt getRepresentativeForwardEdgeIterator(int node) {
        // Forward edges of the node's whole component.
        return nodeIdToComponentMap[node].forwardEdgeIterator();
    }

    public PrimitiveIterator.OfInt nodeForwardEdges(int node) {
        // Forward edges of this single node, not of its component.
        return nodeIdToForwardEdgesMap[node].iterator();
    }

    @Override
    public void addEdge(int from, int to) {
        // Reorder first, using representatives; the edge is only added to the sets afterwards.
        updateTopologicalOrderAfterAddEdge(nodeState.getRepresentative(from), nodeState.getRepresentative(to));
        if (from == to && !nodeIdToForwardEdgesMap[from].containsNode(to)) {
            selfLoopCount++;
        }
        nodeIdToForwardEdgesMap[from].add(to); // Will update the component's forward edges for free, since the NodeSet is shared.
        nodeIdToBackEdgesMap[to].add(from);
    }

    @Override
    public void removeEdge(int from, int to) {
        nodeIdToForwardEdgesMap[from].remove(to);
        nodeIdToBackEdgesMap[to].remove(from);
        if (from == to) {
            selfLoopCount--;
        }
        var fromRepresentativeNode = nodeState.getRepresentative(from);
        var toRepresentativeNode = nodeState.getRepresentative(to);
        // The component only needs to be split if `from` can no longer reach `to`
        // through edges inside the component.
        if (fromRepresentativeNode == toRepresentativeNode
                && !stillReachableWithinComponent(from, to, fromRepresentativeNode)) {
            updateRepresentativeAndOrderingAfterSplit(fromRepresentativeNode);
        }
    }

    @Override
    public void commitChanges(BitSet changed) {
        changed.or(changedSet);
        changedSet.clear();
    }

    private void updateRepresentativeAndOrderingAfterSplit(int fromRepresentativeNode) {
        // An edge inside the component was removed; we have to split the component:
        List<SmartBitSet> newComponentsInReverseTopologicalOrder =
                splitComponentAfterRemoveEdge(nodeIdToComponentMap[fromRepresentativeNode], fromRepresentativeNode);
        if (newComponentsInReverseTopologicalOrder.size() > 1) {
            // The original representative splits into two or more components (aka SCCs)
            updateRepresentativeAndOrderingAfterSplit(fromRepresentativeNode, newComponentsInReverseTopologicalOrder);
        } // else there can be no change to the representative, as the component did not actually split.
    }

    /**
     * True iff `from` still reaches `to` using only edges whose both endpoints lie in the
     * component of `component`.
     */
    private boolean stillReachableWithinComponent(int from, int to, int component) {
        // Without this reset the counter would wrap, and stale stamps could match a new
        // generation.
        if (reachVisitGeneration == Integer.MAX_VALUE) { // Reset the stamps before the generation counter overflows.
            java.util.Arrays.fill(reachVisitStamp, 0);
            reachVisitGeneration = 0;
        }
        var gen = ++reachVisitGeneration;
        var top = 0;
        dfsNodeStack[top] = from;
        dfsEdgeIndexStack[top] = 0;
        reachVisitStamp[from] = gen;
        top++;
        while (top > 0) {
            var node = dfsNodeStack[top - 1];
            var forwardEdges = nodeIdToForwardEdgesMap[node];
            // Scan the raw node set; successors outside the component are skipped.
            var len = forwardEdges.size();
            var i = dfsEdgeIndexStack[top - 1];
            var pushed = false;
            while (i < len) {
                var succ = forwardEdges.get(i++);
                // The component is identified by its representative id, passed as the component
                // argument.
                if (nodeState.getRepresentative(succ) != component) {
                    continue; // Leaving the component.
                }
                if (succ == to) {
                    return true; // from still reaches to without the removed edge.
                }
                if (reachVisitStamp[succ] != gen) {
                    reachVisitStamp[succ] = gen;
                    dfsEdgeIndexStack[top - 1] = i;
                    dfsNodeStack[top] = succ;
                    dfsEdgeIndexStack[top] = 0;
                    top++;
                    pushed = true;
                    break;
                }
            }
            if (!pushed) {
                top--;
            }
        }
        return false;
    }

    private List<SmartBitSet> splitComponentAfterRemoveEdge(GraphComponent component, int representativeNode) {
        // Find the strongly connected component (SCCs) that the original component has been split into with respect
        // to its new edges (which may be zero, meaning that there will be as many SCCs as there are nodes in the component).
        var components = new ArrayList<SmartBitSet>();
        // nodeState must start with every member unvisited; reset() afterwards restores that for
        // the next split.
        var componentIterator = component.nodeIterator();
        while (componentIterator.hasNext()) {
            var node = componentIterator.nextInt();
            if (nodeState.isUnvisited(node)) {
                findStronglyConnectedComponentsInSubgraph(node, representativeNode, components);
            }
        }
        nodeState.reset();
        return components;
    }

    private void findStronglyConnectedComponentsInSubgraph(int startNode, int representativeNode,
            List<SmartBitSet> components) {
        // Iterative Tarjan SCC (explicit stack).
        var top = 0;
        nodeState.discover(startNode);
        dfsNodeStack[top] = startNode;
        dfsEdgeIndexStack[top] = 0;
        top++;
        while (top > 0) {
            var node = dfsNodeStack[top - 1];
            var forwardEdges = nodeIdToForwardEdgesMap[node];
            var len = forwardEdges.size();
            var i = dfsEdgeIndexStack[top - 1];
            var pushed = false;
            while (i < len) {
                var neighbor = forwardEdges.get(i++);
                // Neighbours in other components are ignored, so SCCs are computed only within the
                // old component.
                if (nodeState.getRepresentative(neighbor) != representativeNode) {
                    continue;
                }
                if (nodeState.isUnvisited(neighbor)) {
                    dfsEdgeIndexStack[top - 1] = i;
                    nodeState.discover(neighbor);
                    dfsNodeStack[top] = neighbor;
                    dfsEdgeIndexStack[top] = 0;
                    top++;
                    pushed = true;
                    break;
                }
                if (nodeState.isOnStack(neighbor)) {
                    nodeState.registerBackEdge(node, neighbor);
                }
            }
            if (!pushed) {
                // Node finished: if it is a Tarjan root, pop its SCC; propagate the
                // accumulated lowlink to the parent.
                if (nodeState.isOnStack(node) && nodeState.isRootNode(node)) {
                    // Tarjan pops SCCs in reverse topological order, which the renumbering below
                    // depends on.
                    components.add(nodeState.popUntil(node));
                }
                top--;
                if (top > 0) {
                    // The child's lowlink is merged into the parent only after the child has fully
                    // finished.
                    nodeState.registerTreeEdge(dfsNodeStack[top - 1], node);
                }
            }
        }
    }

    private void updateRepresentativeAndOrderingAfterSplit(int originalRepresentative,
            List<SmartBitSet> newComponentsInReverseTopologicalOrder) {
        // If we reach here, the component (and the node that represents it) was split into two or more further
        // components, all of which need a new representative; we need to renumber to preserve the topological order:
        representativeToComponentMap[originalRepresentative] = null;
        var newComponentCount = newComponentsInReverseTopologicalOrder.size();
        // For example, splitting one component into 3 raises the count by 2.
        uniqueComponentCount += newComponentCount - 1; // Original plus newly created minus 1 for the vanishing original representative.
        var newRepresentatives = new int[newComponentCount];
        for (var i = 0; i < newRepresentatives.length; i++) {
            var newComponent = newComponentsInReverseTopologicalOrder.get(i);
            // The lowest node id in each new SCC becomes its representative.
            var newRepresentative = newComponent.nextSetBit(0);
            if (newComponent.cardinality() == 1) {
                // Nodes that become singletons are recorded as changed and reported by
                // commitChanges().
                changedSet.set(newRepresentative);
            }
            newRepresentatives[i] = newRepresentative;
            var newGraphComponent = new GraphComponent(this, newRepresentative, newComponent);
            updateNodeMaps(newGraphComponent, newRepresentative);
            representativeToComponentMap[newRepresentative] = newGraphComponent;
        }
        // Choose a span of topological order values around the original representative's order
        // to assign to the new representatives.
        var freeSpanStart = nodeIdToTopologicalOrderMap[originalRepresentative];
        var freeSpanEnd = freeSpanStart;
        // Each pass either reuses an adjacent free slot or moves the nearer free slot next to the
        // span.
        while (freeSpanEnd - freeSpanStart < newRepresentatives.length - 1) {
            // At each iteration either decrement freeSpanStart or increment freeSpanEnd, choosing the one that requires
            // the smaller number of nodes to move:
            var freeSlotBeforeStart = unusedTopologicalOrderValueSet.previousSetBit(freeSpanStart - 1);
            var freeSlotAfterEnd = unusedTopologicalOrderValueSet.nextSetBit(freeSpanEnd + 1);
            if (freeSlotAfterEnd == -1
                    || (freeSlotBeforeStart >= 0 && (freeSpanStart - freeSlotBeforeStart) <= (freeSlotAfterEnd - freeSpanEnd))) {
                if (freeSlotBeforeStart == (freeSpanStart - 1)) {
                    // The slot immediately before the free span is free; no work needed besides extending
                    // the free span:
                    freeSpanStart = freeSlotBeforeStart;
                } else { // |L|<=|R| - Procure a free index L smaller by shifting some space in:
                    // For example, with a free slot at 3 and the span starting at 6, nodes at 4
                    // and 5 shift down and slot 5 becomes free.
                    var shiftAmount = freeSpanStart - freeSlotBeforeStart;
                    shiftFreeSlotAtIndexForwardBy(freeSlotBeforeStart, shiftAmount);
                    freeSpanStart--;
                }
            } else if (freeSlotAfterEnd == freeSpanEnd + 1) {
                freeSpanEnd = freeSlotAfterEnd;
            } else { // |R|<|L| - Procure a free index R larger by shifting some space in:
                var shiftAmount = freeSlotAfterEnd - freeSpanEnd;
                shiftFreeSlotAtIndexBackwardBy(freeSlotAfterEnd, shiftAmount);
                freeSpanEnd++;
            }
        }
        // Having found a free span of [freeSpanStart,freeSpanEnd], we can now assign the new representatives
        // to its slots, starting from the right:
        for (var i = 0; i < newRepresentatives.length; i++) {
            var newRepresentative = newRepresentatives[i];
            // This assumes the span slots are free or owned by new representatives, so the
            // displaced owner can take the vacated slot.
            var swapComponent = topologicalOrderToNodeIdMap[freeSpanEnd - i];
            var swapIndex = nodeIdToTopologicalOrderMap[newRepresentative];
            allocate(newRepresentative, freeSpanEnd - i);
            allocate(swapComponent, swapIndex); // BTW, if there is no swap required, swapComponent==newRepresentative and the assignment is a no-op.
        }
    }

    private void updateNodeMaps(GraphComponent graphComponent, int representativeNode) {
        updateNodeMaps(graphComponent, representativeNode, graphComponent);
    }

    private void updateNodeMaps(GraphComponent graphComponent, int representativeNode, GraphComponent memberNodeSource) {
        var nodeIterator = memberNodeSource.nodeIterator();
        while (nodeIterator.hasNext()) {
            int nodeId = nodeIterator.nextInt();
            nodeState.setRepresentative(nodeId, representativeNode);
            nodeIdToComponentMap[nodeId] = graphComponent;
        }
    }

    /**
     * Rotates slots freeSlot..endSlot down by one, so the free slot ends up at endSlot.
     */
    private void shiftFreeSlotAtIndexForwardBy(int freeSlot, int shiftAmount) {
        int endSlot = freeSlot + shiftAmount;
        int freeSlotOwner = topologicalOrderToNodeIdMap[freeSlot];
        for (int i = freeSlot + 1; i <= endSlot; i++) {
            var nextSlotOwner = topologicalOrderToNodeIdMap[i];
            allocate(nextSlotOwner, i - 1);
        }
        allocate(freeSlotOwner, endSlot);
    }

    private void shiftFreeSlotAtIndexBackwardBy(int freeSlot, int shiftAmount) {
        int endSlot = freeSlot - shiftAmount;
        int freeSlotOwner = topologicalOrderToNodeIdMap[freeSlot];
        for (int i = freeSlot - 1; i >= endSlot; i--) {
            var previousSlotOwner = topologicalOrderToNodeIdMap[i];
            allocate(previousSlotOwner, i + 1);
        }
        allocate(freeSlotOwner, endSlot);
    }

    /**
     * The slot's free bit is derived from whether the node is still a representative, so call this
     * after the representatives are updated.
     */
    private void allocate(int node, int orderIndex) {
        nodeIdToTopologicalOrderMap[node] = orderIndex;
        topologicalOrderToNodeIdMap[orderIndex] = node;
        unusedTopologicalOrderValueSet.set(orderIndex, nodeState.getRepresentative(node) != node);
    }

    private void updateTopologicalOrderAfterAddEdge(int fromRepresentative, int toRepresentative) {
        int topologicalOrderLowerBound = nodeIdToTopologicalOrderMap[toRepresentative];
        int topologicalOrderUpperBound = nodeIdToTopologicalOrderMap[fromRepresentative];
        // Edge from -> to is legal only when from precedes to. Equal orders mean the same
        // component, which needs no change.
        if (topologicalOrderLowerBound < topologicalOrderUpperBound) {
            // The new edge violates the current order; update the topological order.
            var mnrInfo = new MNRInfo(fromRepresentative, toRepresentative,
                    SmartBitSet.empty(), SmartBitSet.ofSingleValue(fromRepresentative),
                    topologicalOrderLowerBound, topologicalOrderUpperBound);
            findAffectedRepresentatives(mnrInfo, toRepresentative);
            shift(mnrInfo);
        }
    }

    private void findAffectedRepresentatives(MNRInfo mnrInfo, int startNode) {
        // Iterative DFS over representative nodes within the affected window.
        var top = 0;
        mnrInfo.visitedNodeSet.set(startNode);
        dfsNodeStack[top] = startNode;
        dfsIteratorStack[top] = getRepresentativeForwardEdgeIterator(startNode);
        top++;
        while (top > 0) {
            var node = dfsNodeStack[top - 1];
            var iterator = dfsIteratorStack[top - 1];
            var pushed = false;
            while (iterator.hasNext()) {
                var neighborNode = iterator.nextInt();
                // Nodes at or beyond the upper bound are not visited. A node reaching the
                // component is marked as part of it, which is how cycles through from are found.
                if (nodeIdToTopologicalOrderMap[neighborNode] >= mnrInfo.topologicalOrderUpperBound
                        || mnrInfo.visitedNodeSet.get(neighborNode)) {
                    if (mnrInfo.component.get(neighborNode)) {
                        mnrInfo.component.set(node);
                    }
                    continue;
                }
                mnrInfo.visitedNodeSet.set(neighborNode);
                dfsNodeStack[top] = neighborNode;
                dfsIteratorStack[top] = getRepresentativeForwardEdgeIterator(neighborNode);
                top++;
                pushed = true;
                break;
            }
            if (!pushed) {
                dfsIteratorStack[top - 1] = null;
                top--;
                // Component membership flows back to the DFS parent when a child finishes.
                if (top > 0 && mnrInfo.component.get(node)) {
                    mnrInfo.component.set(dfsNodeStack[top - 1]);
                }
            }
        }
    }

    private void shift(MNRInfo mnrInfo) {
        // From is handled as the collapse target, not as a shifted node, so it is dropped from
        // both sets.
        mnrInfo.visitedNodeSet.clear(mnrInfo.fromRepresentativeNode);
        mnrInfo.component.clear(mnrInfo.fromRepresentativeNode);
        var affectedRepresentatives = new AppendOnlyIntSequence();
        var newComponentExcludingRepresentative = SmartBitSet.empty();
        var shiftAmount = 0;
        int i;
        // Order window [lower, upper]: unaffected nodes and cycle members slide left, and
        // reachable nodes are appended after them, preserving their relative order.
        for (i = mnrInfo.topologicalOrderLowerBound; i <= mnrInfo.topologicalOrderUpperBound; i++) {
            var w = topologicalOrderToNodeIdMap[i];
            var isVisited = mnrInfo.visitedNodeSet.get(w);
            var isInComponent = mnrInfo.component.get(w);
            if (isVisited && !isInComponent) {
                affectedRepresentatives.push(w);
                shiftAmount++;
                mnrInfo.visitedNodeSet.clear(w);
            } else {
                if (isInComponent) {
                    newComponentExcludingRepresentative.set(w);
                    mnrInfo.component.clear(w);
                    if (isVisited) {
                        mnrInfo.visitedNodeSet.clear(w);
                    }
                }
                allocate(w, i - shiftAmount);
            }
        }
        // Here i is upper + 1, so the affected nodes fill the freed slots at the end of the
        // window.
        for (var j = 0; j < affectedRepresentatives.getSize(); j++) {
            allocate(affectedRepresentatives.get(j), i - shiftAmount);
            i++;
        }

        if (!newComponentExcludingRepresentative.isEmpty()) { // There is a cycle; compress the representative
            // Keep the from-representative as the component's representative:
            collapse(mnrInfo.fromRepresentativeNode, newComponentExcludingRepresentative);
        }
    }

    private void collapse(int representativeNodeId, SmartBitSet representativesInComponent) {
        var graphComponent = combineMemberNodes(representativeNodeId, representativesInComponent);

        // Subtract before the representative is added to the set below; otherwise the count would
        // be one too low.
        uniqueComponentCount -= representativesInComponent.cardinality(); // The loop below will collapse the nodes in representativesInComponent into representativeNodeId.

        representativesInComponent.set(representativeNodeId); // Include the representative itself in the loop below.
        // Update all nodes to their new representative, reusing the component created above:
        var iterator = representativesInComponent.iterator();
        while (iterator.hasNext()) {
            var componentMemberNodeId = iterator.nextInt();
            if (componentMemberNodeId != representativeNodeId) {
                // Mark the to-be-removed node's index as re-usable:
                unusedTopologicalOrderValueSet.set(nodeIdToTopologicalOrderMap[componentMemberNodeId]);
            }
            // The component this node represented before the collapse:
            GraphComponent staleRepresentativeGraphComponent = representativeToComponentMap[componentMemberNodeId];
            // Point that component's nodes to the new component and representative:
            updateNodeMaps(graphComponent, representativeNodeId, staleRepresentativeGraphComponent);

            if (componentMemberNodeId != representativeNodeId) {
                // Remove this node from the list of representative nodes:
                representativeToComponentMap[componentMemberNodeId] = null;
            }
        }
    }

    private GraphComponent combineMemberNodes(int representativeNode, SmartBitSet representativesInComponent) {
        var component = nodeIdToComponentMap[representativeNode];
        // copy the original representative's component's nodes
        var componentNodes = component.copyNodes();
        // A singleton is recorded as changed when it becomes part of a cycle.
        if (component.isSingleton()) {
            changedSet.set(representativeNode);
        }
        // copy all the nodes from all other components that were collapsed into the new representative:
        var representativeInComponentIterator = representativesInComponent.iterator();
        while (representativeInComponentIterator.hasNext()) {
            var oldRepresentative = representativeInComponentIterator.nextInt();
            component = nodeIdToComponentMap[oldRepresentative];
            component.copyNodes(componentNodes);
            if (component.isSingleton()) {
                changedSet.set(oldRepresentative);
            }
        }
        var newComponent = new GraphComponent(this, representativeNode, componentNodes);
        representativeToComponentMap[representativeNode] = newComponent;
        return newComponent;
    }

    @Override
    public void forEachEdge(EdgeConsumer edgeConsumer) {
        for (var from = 0; from < nodeIdToForwardEdgesMap.length; from++) {
            var nodes = nodeIdToForwardEdgesMap[from];
            var len = nodes.size();
            for (var i = 0; i < len; i++) {
                var to = nodes.get(i);
                edgeConsumer.accept(from, to);
            }
        }
    }

    @Override
    public String toString() {
        var size = nodeIdToTopologicalOrderMap.length;
        var reps = new int[size];
        for (var i = 0; i < size; i++) {
            reps[i] = nodeState.getRepresentative(i);
        }
        return """
                MNRDirectedGraph{
                    nodeIdToTopologicalOrderMap=%s,
                    topologicalOrderToNodeIdMap=%s,
                    nodeIdToRepresentativeMap=%s,
                    representativeToComponentMap=%s,
                    nodeIdToComponentMap=%s,
                    nodeIdToForwardEdgesMap=%s,
                    nodeIdToBackEdgesMap=%s
                }""".formatted(
                Arrays.toString(nodeIdToTopologicalOrderMap),
                Arrays.toString(topologicalOrderToNodeIdMap),
                Arrays.toString(reps),
                Arrays.toString(representativeToComponentMap),
                Arrays.toString(nodeIdToComponentMap),
                Arrays.toString(nodeIdToForwardEdgesMap),
                Arrays.toString(nodeIdToBackEdgesMap));
    }

    private record MNRInfo(int fromRepresentativeNode, int toRepresentativeNode,
            SmartBitSet visitedNodeSet, SmartBitSet component, int topologicalOrderLowerBound, int topologicalOrderUpperBound) {
    }
}
