package ai.timefold.solver.enterprise.core.domain.variable.declarative;

import java.util.NoSuchElementException;
import java.util.PrimitiveIterator;

/**
 * Iterates the representatives of the forward-edge targets in the given node sets,
 * skipping targets whose representative is the iterator's own representative
 * (intra-component edges). A representative may be returned more than once.
 */
final class RepresentativeIterator implements PrimitiveIterator.OfInt {

    private final LinearProbeNodeSet[] nodeSets;
    private final GraphNodeState nodeState;
    private final int ownRep;

    private int nodeSetIndex;
    private int nodeSetPos;
    /**
     * -1 works as the end marker because representatives are node indices, which are never
     * negative.
     */
    private int nextOut; // Representative of the next out-of-component target, or -1 if exhausted.

    RepresentativeIterator(int representative, LinearProbeNodeSet[] nodeSets, GraphNodeState nodeState) {
        this.ownRep = representative;
        this.nodeSets = nodeSets;
        this.nodeState = nodeState;
        this.nodeSetIndex = 0;
        this.nodeSetPos = 0;
        // The first out-of-component target is prefetched so that hasNext() only needs to compare
        // with -1.
        advance();
    }

    /**
     * Finds the representative of the next out-of-component target into {@code nextOut},
     * or leaves it as {@code -1} when exhausted.
     */
    private void advance() {
        nextOut = -1;
        while (nodeSetIndex < nodeSets.length) {
            LinearProbeNodeSet nodeSet = nodeSets[nodeSetIndex];
            var len = nodeSet.size();
            while (nodeSetPos < len) {
                var node = nodeSet.get(nodeSetPos++);
                var rep = nodeState.getRepresentative(node);
                // Representatives are read as each element is consumed, so they reflect the graph
                // state at that moment.
                if (rep != ownRep) {
                    nextOut = rep;
                    return;
                }
            }
            nodeSetIndex++;
            nodeSetPos = 0;
        }
    }

    @Override
    public int nextInt() {
        var out = nextOut;
        if (out == -1) {
            throw new NoSuchElementException();
        }
        advance();
        return out;
    }

    @Override
    public boolean hasNext() {
        return nextOut != -1;
    }
}
