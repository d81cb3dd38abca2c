/*
 * Yields the first effectiveSize entries of an int array in index order, one per nextInt call, and
 * treats a null array as empty.
 */
package ai.timefold.solver.enterprise.core.domain.variable.declarative;

import java.util.PrimitiveIterator;

final class NodeSetIterator implements PrimitiveIterator.OfInt {

    private final int[] nodeSet;
    private final int effectiveSize;

    private int index;

    public NodeSetIterator(int[] nodeSet, int effectiveSize) {
        this.nodeSet = nodeSet;
        this.effectiveSize = effectiveSize;
        index = 0;
    }

    @Override
    public int nextInt() {
        return nodeSet[index++];
    }

    @Override
    public boolean hasNext() {
        // The null check comes first, so hasNext never reads from a missing array.
        return nodeSet != null && index < effectiveSize;
    }

}
