/*
 * Checks MNRDirectedGraph, an incrementally updated directed graph. Nodes in one strongly
 * connected component share a topological order value, every other edge goes from a lower to a
 * higher value, commitChanges reports the nodes whose component changed since the last commit, and
 * isLooped holds for nodes in a cycle or reachable from one. A random test checks all of this
 * against a reachability closure computed from scratch. The last two tests check SmartBitSet
 * equality and hashing when the same set is reached in different ways.
 */
package ai.timefold.solver.enterprise.core.domain.variable.declarative;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

import ai.timefold.solver.core.impl.domain.variable.declarative.LoopedTracker;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class MNRDirectedGraphTest {

    /**
     * A new LoopedTracker for each call, so no result carries over between checks.
     */
    private static List<Integer> looped(MNRDirectedGraph graph, int size) {
        var loopedTracker = new LoopedTracker(size);
        return IntStream.range(0, size).filter(node -> graph.isLooped(loopedTracker, node)).boxed().toList();
    }

    /**
     * Drains the pending changes into a new BitSet and returns them in ascending order.
     */
    private static List<Integer> committedChanges(MNRDirectedGraph graph) {
        var changed = new BitSet();
        graph.commitChanges(changed);
        return changed.stream().boxed().toList();
    }

    @Test
    void cycleMadeAndBroken() {
        var graph = new MNRDirectedGraph(5);
        // Edges against the initial order (the node ids) make the graph reorder.
        graph.addEdge(2, 1);
        graph.addEdge(1, 0);
        assertThat(graph.getTopologicalOrder(2)).isLessThan(graph.getTopologicalOrder(1));
        assertThat(graph.getTopologicalOrder(1)).isLessThan(graph.getTopologicalOrder(0));
        // Reordering alone reports nothing, because no component changed.
        assertThat(committedChanges(graph)).isEmpty();
        assertThat(looped(graph, 5)).isEmpty();

        graph.addEdge(0, 2); // Closes the cycle 0 -> 2 -> 1 -> 0.
        graph.addEdge(0, 3); // Downstream of the cycle.
        graph.addEdge(4, 2); // Upstream of the cycle.
        graph.addEdge(4, 2); // Edges form a set.
        // Nodes 0, 1 and 2 joined one component; the second call is empty because commitChanges
        // consumes what it reports.
        assertThat(committedChanges(graph)).containsExactly(0, 1, 2);
        assertThat(committedChanges(graph)).isEmpty();
        // The cycle shares one order value, with upstream node 4 before it and downstream node 3
        // after it.
        assertThat(graph.getTopologicalOrder(0)).isEqualTo(graph.getTopologicalOrder(1))
                .isEqualTo(graph.getTopologicalOrder(2))
                .isLessThan(graph.getTopologicalOrder(3))
                .isGreaterThan(graph.getTopologicalOrder(4));
        // Node 3 is looped only because the cycle reaches it; node 4 feeds the cycle and is not
        // looped.
        assertThat(looped(graph, 5)).containsExactly(0, 1, 2, 3);

        // Removing 1 -> 0 splits the cycle, so its three nodes are reported again.
        graph.removeEdge(1, 0);
        assertThat(committedChanges(graph)).containsExactly(0, 1, 2);
        assertThat(looped(graph, 5)).isEmpty();
        var edges = new ArrayList<String>();
        // After the split, every edge goes forward in the order.
        graph.forEachEdge((from, to) -> {
            edges.add(from + "->" + to);
            assertThat(graph.getTopologicalOrder(from)).isLessThan(graph.getTopologicalOrder(to));
        });
        assertThat(edges).containsExactlyInAnyOrder("2->1", "0->2", "0->3", "4->2");
        // Removing an edge that is no longer there is refused.
        assertThatIllegalArgumentException().isThrownBy(() -> graph.removeEdge(1, 0));
    }

    @Test
    void selfLoopLoopsItsNodeAndWhatFollows() {
        var graph = new MNRDirectedGraph(3);
        graph.addEdge(0, 1);
        graph.addEdge(1, 2);
        // A self-loop loops its own node and node 2 after it, but not node 0 before it.
        graph.addEdge(1, 1);
        assertThat(looped(graph, 3)).containsExactly(1, 2);

        graph.removeEdge(1, 1);
        assertThat(looped(graph, 3)).isEmpty();
    }

    @Test
    void agreesWithReachabilityOnRandomEdits() {
        // A fixed seed makes the runs repeatable: 100 graphs of 7 nodes, 30 random picks each,
        // every pick toggling one edge between distinct nodes.
        var random = new Random(37);
        var size = 7;
        for (var run = 0; run < 100; run++) {
            var graph = new MNRDirectedGraph(size);
            var edges = new boolean[size][size];
            for (var step = 0; step < 30; step++) {
                var from = random.nextInt(size);
                var to = random.nextInt(size);
                if (from == to) {
                    continue;
                }
                if (edges[from][to]) {
                    graph.removeEdge(from, to);
                } else {
                    graph.addEdge(from, to);
                }
                edges[from][to] = !edges[from][to];
                assertAgrees(graph, edges);
            }
        }
    }

    private static void assertAgrees(MNRDirectedGraph graph, boolean[][] edges) {
        var size = edges.length;
        // Starts from the direct edges plus each node reaching itself.
        var reach = new boolean[size][size]; // Reflexive-transitive closure.
        for (var node = 0; node < size; node++) {
            reach[node] = edges[node].clone();
            reach[node][node] = true;
        }
        // Floyd–Warshall pass: after each via, reach[from][to] is true if a path exists through
        // nodes up to via.
        for (var via = 0; via < size; via++) {
            for (var from = 0; from < size; from++) {
                for (var to = 0; to < size; to++) {
                    reach[from][to] |= reach[from][via] && reach[via][to];
                }
            }
        }
        var inCycle = new boolean[size];
        for (var from = 0; from < size; from++) {
            for (var to = 0; to < size; to++) {
                var sameComponent = reach[from][to] && reach[to][from];
                // Self-edges are never added here, so a node is in a cycle only if it shares a
                // component with another node.
                inCycle[from] |= from != to && sameComponent;
                // Equal order values must match exactly the pairs in one component.
                assertThat(graph.getTopologicalOrder(from) == graph.getTopologicalOrder(to)).isEqualTo(sameComponent);
                if (edges[from][to] && !sameComponent) {
                    assertThat(graph.getTopologicalOrder(from)).isLessThan(graph.getTopologicalOrder(to));
                }
            }
        }
        // Expected looped nodes are those reachable, reflexively, from any node in a cycle, which
        // also includes the cycle's own nodes.
        var expectedLooped = IntStream.range(0, size)
                .filter(node -> IntStream.range(0, size).anyMatch(other -> inCycle[other] && reach[other][node]))
                .boxed().toList();
        assertThat(looped(graph, size)).isEqualTo(expectedLooped);
    }

    @Test
    void allUntilSetClearedDownToNothingIsEmpty() {
        // allUntil(2) holds 0 and 1; clearing both must leave a set equal to empty().
        var set = SmartBitSet.allUntil(2);
        set.clear(1);
        set.clear(0);
        assertThat(set.isEmpty()).isTrue();
        assertThat(set).isEqualTo(SmartBitSet.empty());
    }

    @Test
    void equalSetsInOtherModesHashAlike() {
        // Setting and then clearing 5 returns to {3}, which must equal and hash like a fresh
        // single-value set.
        var bitSetOfThree = SmartBitSet.ofSingleValue(3);
        bitSetOfThree.set(5);
        bitSetOfThree.clear(5);
        assertThat(bitSetOfThree).isEqualTo(SmartBitSet.ofSingleValue(3)).hasSameHashCodeAs(SmartBitSet.ofSingleValue(3));
        // Adding 2 and then 1 to {0} gives {0, 1, 2}, the same as allUntil(3).
        var bitSetUntilThree = SmartBitSet.ofSingleValue(0);
        bitSetUntilThree.set(2);
        bitSetUntilThree.set(1);
        assertThat(bitSetUntilThree).isEqualTo(SmartBitSet.allUntil(3)).hasSameHashCodeAs(SmartBitSet.allUntil(3));
        // Clearing 3 from {3} leaves the empty set.
        bitSetOfThree.clear(3);
        assertThat(bitSetOfThree).isEqualTo(SmartBitSet.empty()).hasSameHashCodeAs(SmartBitSet.empty());
    }
}
