package ai.timefold.solver.enterprise.core.domain.variable.declarative;

import java.util.PrimitiveIterator;

/**
 * An interface that serves as a common type for these iterators:
 * <ul>
 * <li>{@link BitSetIterator} iterates over the set bits in a {@link java.util.BitSet}</li>
 * <li>{@link IntRangeIterator} iterates over the values in a given range; exclusive of the end</li>
 * </ul>
 * <p>
 *
 * {@link SmartBitSet#iterator()} returns:
 * <ol>
 * <li>{@link IntRangeIterator} when mode == {@link SmartBitSet.Mode#EMPTY}</li>
 * <li>{@link IntRangeIterator} when mode == {@link SmartBitSet.Mode#SINGLE_VALUE}</li>
 * <li>{@link IntRangeIterator} when mode == {@link SmartBitSet.Mode#ALL_UNTIL}</li>
 * <li>{@link BitSetIterator} when mode == {@link SmartBitSet.Mode#BIT_SET}</li>
 * </ol>
 */
sealed interface SmartBitSetIterator extends PrimitiveIterator.OfInt permits BitSetIterator, IntRangeIterator {
}
