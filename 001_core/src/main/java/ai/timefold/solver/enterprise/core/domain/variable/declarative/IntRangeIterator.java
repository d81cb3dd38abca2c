/*
 * Yields each int from from up to but excluding to, in increasing order; for example (2, 5) gives
 * 2, 3, 4.
 */
package ai.timefold.solver.enterprise.core.domain.variable.declarative;

import java.util.NoSuchElementException;

final class IntRangeIterator implements SmartBitSetIterator {
    /**
     * Start and end are equal, so hasNext is false from the outset.
     */
    public static final IntRangeIterator EMPTY_ITERATOR = new IntRangeIterator(0, 0);

    private final int to;
    private int next;

    public IntRangeIterator(int from, int to) {
        this.to = to;
        this.next = from;
    }

    @Override
    public int nextInt() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int oldNext = next;
        next++;
        return oldNext;
    }

    @Override
    public boolean hasNext() {
        return next < to;
    }
}
