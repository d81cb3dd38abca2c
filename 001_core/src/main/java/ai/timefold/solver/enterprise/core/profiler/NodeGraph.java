/*
 * Captures the node network once and renders it as Graphviz DOT text. The factory records, for
 * each node, the node that feeds its stream, and sorts the constraints by constraint reference.
 * For each constraint it records the node that feeds its scoring stream, then keeps an
 * unmodifiable copy of the node list. buildGraphvizDOT numbers the nodes by list position through
 * an identity map and writes one labelled statement per node. It then writes an edge from each
 * known parent, and a box per constraint with an edge from its feeding node. The graph is named
 * after the solution's simple class name.
 */
package ai.timefold.solver.enterprise.core.profiler;

import ai.timefold.solver.core.api.score.stream.Constraint;
import ai.timefold.solver.core.impl.bavet.common.AbstractNode;
import ai.timefold.solver.core.impl.bavet.common.BavetStream;
import ai.timefold.solver.core.impl.score.stream.bavet.BavetConstraint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The node network as a directed graph: an edge from each node to the node it feeds, and from the
 * last node of each constraint to a box for that constraint. Nodes are numbered by their position
 * in the node list, constraints are sorted, so the same network always gives the same text.
 */
@NullMarked
final class NodeGraph<Solution_> {

    private final String name;
    private final List<AbstractNode> nodeList;
    /**
     * Kept in the same order as nodeList: entry i is the node that feeds node i, or null.
     */
    private final List<@Nullable AbstractNode> parentNodeList;
    /**
     * One entry per constraint, in constraint reference order, so constraint i in the text is the
     * same constraint for the same set.
     */
    private final List<GraphSink<Solution_>> sinkList;

    private NodeGraph(String name, List<AbstractNode> nodeList, List<@Nullable AbstractNode> parentNodeList,
            List<GraphSink<Solution_>> sinkList) {
        this.name = name;
        this.nodeList = nodeList;
        this.parentNodeList = parentNodeList;
        this.sinkList = sinkList;
    }

    @SuppressWarnings("unchecked")
    static <Solution_, Stream_ extends BavetStream> NodeGraph<Solution_> of(Solution_ solution,
            List<AbstractNode> nodeList, Set<Constraint> constraintSet,
            Function<AbstractNode, Stream_> nodeToStreamFunction,
            Function<Stream_, AbstractNode> streamToParentNodeFunction) {
        var parentNodeList = new ArrayList<@Nullable AbstractNode>(nodeList.size());
        for (var node : nodeList) {
            // Each node is mapped to its stream and that stream to its parent node, so the two
            // functions decide which node counts as the parent.
            parentNodeList.add(streamToParentNodeFunction.apply(nodeToStreamFunction.apply(node)));
        }
        var sinkList = new ArrayList<GraphSink<Solution_>>(constraintSet.size());
        // Sorting makes the constraint numbering independent of the set's iteration order. The
        // cast needs every constraint to be a BavetConstraint, or else it throws
        // ClassCastException.
        constraintSet.stream()
                .map(constraint -> (BavetConstraint<Solution_>) constraint)
                .sorted(Comparator.comparing(Constraint::getConstraintRef))
                .forEach(constraint -> sinkList.add(new GraphSink<>(
                        streamToParentNodeFunction.apply((Stream_) constraint.getScoringStream()), constraint)));
        return new NodeGraph<>(solution.getClass().getSimpleName(), List.copyOf(nodeList), parentNodeList, sinkList);
    }

    String buildGraphvizDOT() {
        // Uses identity rather than equals, so two distinct nodes that compare equal still get
        // their own numbers. For example, nodes A, B and C become node0, node1 and node2.
        var nodeToIndexMap = new IdentityHashMap<AbstractNode, Integer>();
        for (var i = 0; i < nodeList.size(); i++) {
            nodeToIndexMap.put(nodeList.get(i), i);
        }
        // The name is escaped as well, because it sits inside quotes.
        var dot = new StringBuilder("digraph \"%s\" {%n".formatted(escape(name)));
        for (var i = 0; i < nodeList.size(); i++) {
            dot.append("    node%d [label=\"%s\"];%n".formatted(i, escape(nodeList.get(i).toString())));
        }
        for (var i = 0; i < nodeList.size(); i++) {
            // Edges are written only after all node statements. A node with no parent gets no
            // incoming edge.
            appendEdge(dot, nodeToIndexMap, parentNodeList.get(i), "node" + i);
        }
        for (var i = 0; i < sinkList.size(); i++) {
            var sink = sinkList.get(i);
            dot.append("    constraint%d [shape=box, label=\"%s\"];%n".formatted(i,
                    escape(sink.constraint().getConstraintRef().id())));
            appendEdge(dot, nodeToIndexMap, sink.node(), "constraint" + i);
        }
        return dot.append('}').toString();
    }

    /**
     * A node outside the node list has no graph node, so no edge is drawn from it.
     */
    private static void appendEdge(StringBuilder dot, Map<AbstractNode, Integer> nodeToIndexMap,
            @Nullable AbstractNode from, String to) {
        // Both a null parent and a node missing from the map give a null index, and then nothing
        // is written.
        var fromIndex = from == null ? null : nodeToIndexMap.get(from);
        if (fromIndex != null) {
            dot.append("    node%d -> %s;%n".formatted(fromIndex, to));
        }
    }

    private static String escape(String text) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash just put in front of each quote. For example, x\y" becomes x\\y\".
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
