// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.heuristic.selector.value.mimic;

import ai.timefold.solver.core.impl.heuristic.selector.value.IterableValueSelector;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Replays the values that another selector of the same move selected, told through
 * {@link #recordedNext(Object)}.
 * <p>
 * Its iterators' hasNext is true while the last recorded value was not returned by the iterator yet;
 * next returns the last recorded value, also when hasNext is false (so after a replayed value,
 * next returns it again). Only before anything was recorded does next throw.
 */
public final class MimicReplayingValueSelector<Solution_> implements IterableValueSelector<Solution_> {

    private final IterableValueSelector<Solution_> recordingValueSelector;
    private long recordedCount = 0L;
    private Object recordedValue;

    public MimicReplayingValueSelector(IterableValueSelector<Solution_> recordingValueSelector) {
        this.recordingValueSelector = recordingValueSelector;
    }

    public void recordedNext(Object recordedValue) {
        this.recordedValue = recordedValue;
        recordedCount++;
    }

    @Override
    public long getSize() {
        return recordingValueSelector.getSize();
    }

    @Override
    public Iterator<Object> endingIterator(Object entity) {
        return recordingValueSelector.endingIterator(entity);
    }

    @Override
    public Iterator<Object> iterator() {
        return new Iterator<>() {

            // The value recorded last before the iterator was made is still to be replayed.
            private long replayedCount = Math.max(0L, recordedCount - 1L);

            @Override
            public boolean hasNext() {
                return replayedCount < recordedCount;
            }

            @Override
            public Object next() {
                if (recordedCount == 0L) {
                    throw new NoSuchElementException("Nothing was recorded yet.");
                }
                replayedCount = recordedCount;
                return recordedValue;
            }
        };
    }
}
