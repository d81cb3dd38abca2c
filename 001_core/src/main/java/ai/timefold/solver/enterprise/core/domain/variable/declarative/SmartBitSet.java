package ai.timefold.solver.enterprise.core.domain.variable.declarative;

import java.util.BitSet;

/**
 * A bitset that mirrors part of the {@link BitSet} API,
 * but is aware of compact subsets such as the empty set, a single value, or [0..i).
 * The {@link #pack()} method will try to use such compact subsets whenever possible.
 */
final class SmartBitSet {
    /**
     * Each mode uses only its own field. The unused fields are kept at null or -1 by the
     * changeModeTo methods and clear().
     */
    private enum Mode {
        SINGLE_VALUE,
        ALL_UNTIL,
        BIT_SET,
        EMPTY
    }

    public static SmartBitSet empty() {
        return new SmartBitSet();
    }

    public static SmartBitSet ofSingleValue(int index) {
        return new SmartBitSet(Mode.SINGLE_VALUE, index);
    }

    /**
     * A bound of 0 or 1 is normalised to EMPTY or a singleton, so ALL_UNTIL is only created here
     * with at least two values.
     */
    public static SmartBitSet allUntil(int toIndexExclusive) {
        return switch (toIndexExclusive) {
            case 0 -> empty(); // [0, 0) is the empty set.
            case 1 -> ofSingleValue(0); // [0, 1) only contains 0; return the singleton.
            default -> new SmartBitSet(Mode.ALL_UNTIL, toIndexExclusive);
        };
    }

    private Mode mode;
    private BitSet bitSet = null;
    private int singleSetBit = -1;
    private int toIndexExclusive = -1;

    /**
     * Creates an empty set.
     */
    private SmartBitSet() {
        this.mode = Mode.EMPTY;
    }

    /**
     * The constructor needs to know the mode and potentially the values associated with it.
     */
    private SmartBitSet(Mode mode, int index) {
        this.mode = mode;
        switch (mode) {
            case SINGLE_VALUE:
                changeModeToSingle(index);
                break;
            case ALL_UNTIL:
                changeModeToAllUntil(index);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + mode);
        }
    }

    private void changeModeToSingle(int index) {
        mode = Mode.SINGLE_VALUE;
        bitSet = null;
        singleSetBit = index;
        toIndexExclusive = -1;
    }

    private void changeModeToAllUntil(int toIndexExclusive) {
        mode = Mode.ALL_UNTIL;
        bitSet = null;
        singleSetBit = -1;
        this.toIndexExclusive = toIndexExclusive;
    }

    public boolean get(int index) {
        return switch (mode) {
            case SINGLE_VALUE -> index == singleSetBit;
            // Every index below the bound is set. A negative index also answers true here.
            case ALL_UNTIL -> index < toIndexExclusive;
            case BIT_SET -> bitSet.get(index);
            case EMPTY -> false;
        };
    }

    public void set(int index) {
        switch (mode) {
            case SINGLE_VALUE -> {
                if (index == singleSetBit) {
                    // Setting the same bit is a no-op.
                } else if ((index == 0 && singleSetBit == 1) || (index == 1 && singleSetBit == 0)) {
                    // The only two bits set are 0 and 1 => promote to [0, 2)
                    changeModeToAllUntil(2);
                } else {
                    // More complex logic necessary; promote to BitSet.
                    var newBitSet = new BitSet(Math.max(index, singleSetBit) + 1);
                    newBitSet.set(singleSetBit);
                    newBitSet.set(index);
                    changeModeToBitSet(newBitSet);
                }
            }
            case ALL_UNTIL -> {
                if (index < toIndexExclusive) {
                    // Setting a bit that is already set is a no-op.
                } else if (index == toIndexExclusive) {
                    // We're growing our [0, N) set, we can just stick with the mechanism, but use [0, N+1).
                    toIndexExclusive++;
                } else {
                    // Some bits are already set but not the target one.
                    // To avoid weirdness with mixed sets [0, i) and [j, some_big_number), we promote to BitSet.
                    var newBitSet = new BitSet(index + 1);
                    newBitSet.set(0, toIndexExclusive);
                    newBitSet.set(index);
                    changeModeToBitSet(newBitSet);
                }
            }
            case BIT_SET -> bitSet.set(index);
            case EMPTY -> changeModeToSingle(index);
            default -> throw new IllegalStateException("Unexpected value: " + mode);
        }
    }

    public void clear(int index) {
        // The empty check comes first because EMPTY has no case in the switch below and would
        // reach the throwing default. A BIT_SET with no bits also returns here.
        if (isEmpty()) {
            // Trying to clear a bit on an empty set is a no-op.
            return;
        }
        switch (mode) {
            case SINGLE_VALUE -> {
                if (index == singleSetBit) {
                    clear();
                } else {
                    // Trying to clear a different bit is a no-op.
                }
            }
            case ALL_UNTIL -> {
                // Indices at or beyond the bound are not in the set, so clearing them changes
                // nothing.
                if (index >= toIndexExclusive) {
                    // This means index == toIndexExclusive or out of bounds; both are no-ops.
                    return;
                } else if (index == toIndexExclusive - 1) {
                    // We're shrinking our [0, N) set, we can just stick with the mechanism, but use [0, N-1).
                    toIndexExclusive--;
                    if (toIndexExclusive == 0) {
                        clear();
                    }
                } else { // index < toIndexExclusive - 1
                    // A bit inside the range is cleared, which leaves a gap.
                    // To avoid weirdness with mixed sets [0, i) and [j, some_big_number), we promote to BitSet.
                    var newBitSet = new BitSet(index);
                    newBitSet.set(0, toIndexExclusive);
                    newBitSet.clear(index);
                    changeModeToBitSet(newBitSet);
                }
            }
            case BIT_SET -> bitSet.clear(index);
            default -> throw new IllegalStateException("Unexpected value: " + mode);
        }
    }

    private void changeModeToBitSet(BitSet bitSet) {
        mode = Mode.BIT_SET;
        this.bitSet = bitSet;
        this.singleSetBit = -1;
        this.toIndexExclusive = -1;
    }

    public int nextSetBit(int fromIndex) {
        return switch (mode) {
            // The singleton is returned for any starting point at or below it, and -1 after it.
            case SINGLE_VALUE -> fromIndex <= singleSetBit ? singleSetBit : -1;
            // Inside [0, n) every index is set, so the starting point itself is the next set bit.
            case ALL_UNTIL -> fromIndex < toIndexExclusive ? fromIndex : -1;
            case BIT_SET -> bitSet.nextSetBit(fromIndex);
            case EMPTY -> -1;
        };
    }

    public int cardinality() {
        return switch (mode) {
            case SINGLE_VALUE -> 1;
            // [0, n) holds exactly n values, so n serves as both cardinality and length.
            case ALL_UNTIL -> toIndexExclusive;
            case BIT_SET -> bitSet.cardinality();
            case EMPTY -> 0;
        };
    }

    public int length() {
        return switch (mode) {
            // length() follows BitSet semantics: the highest set bit plus one. For example, [4]
            // has length 5.
            case SINGLE_VALUE -> singleSetBit + 1;
            case ALL_UNTIL -> toIndexExclusive;
            case BIT_SET -> bitSet.length();
            case EMPTY -> 0;
        };
    }

    public boolean isEmpty() {
        return switch (mode) {
            // This holds because every path that would leave such a mode with no elements switches
            // to EMPTY through clear().
            case SINGLE_VALUE, ALL_UNTIL -> false; // Cannot be empty if these modes are used.
            // A BIT_SET can end up with no bits after clear(int), and() or a shrinking
            // intersection, so its emptiness must be asked of the BitSet.
            case BIT_SET -> bitSet.isEmpty();
            case EMPTY -> true;
        };
    }

    public void or(SmartBitSet otherBitSet) {
        // An empty other set, including a BIT_SET with no bits, leaves this set unchanged.
        if (otherBitSet.isEmpty()) {
            // Nothing to do.
            return;
        }
        if (isEmpty()) {
            // If this is empty, then union == that one.
            switch (otherBitSet.mode) {
                case SINGLE_VALUE -> changeModeToSingle(otherBitSet.singleSetBit);
                case ALL_UNTIL -> changeModeToAllUntil(otherBitSet.toIndexExclusive);
                // The other set's BitSet is cloned so the two instances never share one mutable
                // BitSet.
                case BIT_SET -> changeModeToBitSet((BitSet) otherBitSet.bitSet.clone());
            }
            return;
        }
        // At this point, both this set and the other set are non-empty.

        switch (mode) {
            case SINGLE_VALUE -> {
                switch (otherBitSet.mode) {
                    case SINGLE_VALUE -> orSingleWithSingle(otherBitSet);
                    case ALL_UNTIL -> orSingleWithAllUntil(otherBitSet);
                    case BIT_SET -> orSingleWithBitSet(otherBitSet);
                    default -> throw new IllegalStateException("Unexpected value: " + otherBitSet.mode);
                }
            }
            case ALL_UNTIL -> {
                switch (otherBitSet.mode) {
                    case SINGLE_VALUE -> orAllUntilWithSingle(otherBitSet);
                    case ALL_UNTIL -> orAllUntilWithAllUntil(otherBitSet);
                    case BIT_SET -> orAllUntilWithBitSet(otherBitSet);
                    default -> throw new IllegalStateException("Unexpected value: " + otherBitSet.mode);
                }
            }
            case BIT_SET -> {
                switch (otherBitSet.mode) {
                    case SINGLE_VALUE -> bitSet.set(otherBitSet.singleSetBit);
                    // Setting [0, n) on a BitSet leaves the mode as BIT_SET. Calling pack()
                    // afterwards can shrink it back.
                    case ALL_UNTIL -> bitSet.set(0, otherBitSet.toIndexExclusive);
                    case BIT_SET -> bitSet.or(otherBitSet.bitSet);
                    default -> throw new IllegalStateException("Unexpected value: " + otherBitSet.mode);
                }
            }
            default -> throw new IllegalStateException("Unexpected value: " + otherBitSet.mode);
        }
    }

    private void orSingleWithSingle(SmartBitSet otherBitSet) {
        // Existing mode is [a], new mode is [b].
        if (singleSetBit == otherBitSet.singleSetBit) {
            // If the bits are the same then we have [a] => nothing to do.
            return;
        } else {
            // Here [a] != [b] => rely on the set() logic.
            set(otherBitSet.singleSetBit);
        }
    }

    private void orSingleWithAllUntil(SmartBitSet otherBitSet) {
        // A singleton inside [0, j) adds nothing. For example [3] or [0, 5) gives [0, 5).
        if (singleSetBit < otherBitSet.toIndexExclusive) {
            // The singleton is already inside [0, j) => the union is [0, j).
            changeModeToAllUntil(otherBitSet.toIndexExclusive);
        } else if (singleSetBit == otherBitSet.toIndexExclusive) {
            // [0, j) becomes [0, j+1) if the singleton was j.
            changeModeToAllUntil(singleSetBit + 1);
        } else {
            // We're not extending [0, j) in any meaningful way => time to promote to BitSet.
            var newBitSet = new BitSet(singleSetBit + 1);
            newBitSet.set(0, otherBitSet.toIndexExclusive);
            newBitSet.set(singleSetBit);
            changeModeToBitSet(newBitSet);
        }
    }

    private void orSingleWithBitSet(SmartBitSet otherBitSet) {
        // The capacity is only a hint. The singleton is set after the OR so the other set's BitSet
        // is never modified.
        var newBitSet = new BitSet(Math.max(singleSetBit, otherBitSet.bitSet.length()) + 1);
        newBitSet.or(otherBitSet.bitSet);
        newBitSet.set(singleSetBit);
        changeModeToBitSet(newBitSet);
    }

    private void orAllUntilWithAllUntil(SmartBitSet otherBitSet) {
        // Existing mode is [0, i), new mode is [0, j)
        this.toIndexExclusive = Math.max(toIndexExclusive, otherBitSet.toIndexExclusive);
    }

    private void orAllUntilWithBitSet(SmartBitSet otherBitSet) {
        var newBitSet = new BitSet(Math.max(toIndexExclusive, otherBitSet.bitSet.length()) + 1);
        newBitSet.set(0, toIndexExclusive);
        newBitSet.or(otherBitSet.bitSet);
        changeModeToBitSet(newBitSet);
    }

    private void orAllUntilWithSingle(SmartBitSet otherBitSet) {
        // The singleton is already inside the range. For example, [0, 5) or [2] is unchanged.
        if (toIndexExclusive > otherBitSet.singleSetBit) {
            // If it's one of the already-set integers, then we have [0, j) => nothing to do.
            return;
        }
        // Extending by exactly the next index keeps the range contiguous. For example, [0, 5) or
        // [5] gives [0, 6).
        if (toIndexExclusive == otherBitSet.singleSetBit) {
            // [0, j) becomes [0, j+1) if the singleton was j.
            toIndexExclusive++;
        } else {
            // We're not extending [0, j) in any meaningful way => time to promote to BitSet.
            var newBitSet = new BitSet(otherBitSet.singleSetBit + 1);
            newBitSet.set(0, toIndexExclusive);
            newBitSet.set(otherBitSet.singleSetBit);
            changeModeToBitSet(newBitSet);
        }
    }

    /**
     * Intersects this set with the other set, in place.
     */
    public void and(SmartBitSet otherBitSet) {
        if (isEmpty()) {
            // Nothing to intersect.
            return;
        }
        if (otherBitSet.isEmpty()) {
            // If the other is empty, then intersection is empty => clear this one.
            clear();
            return;
        }

        switch (mode) {
            case SINGLE_VALUE -> {
                switch (otherBitSet.mode) {
                    case SINGLE_VALUE -> andSingleWithSingle(otherBitSet);
                    case ALL_UNTIL -> andSingleWithAllUntil(otherBitSet);
                    case BIT_SET -> andSingleWithBitSet(otherBitSet);
                    default -> throw new IllegalStateException("Unexpected value: " + otherBitSet.mode);
                }
            }
            case ALL_UNTIL -> {
                switch (otherBitSet.mode) {
                    case SINGLE_VALUE -> andAllUntilWithSingle(otherBitSet);
                    case ALL_UNTIL -> andAllUntilWithAllUntil(otherBitSet);
                    case BIT_SET -> andAllUntilWithBitSet(otherBitSet);
                    default -> throw new IllegalStateException("Unexpected value: " + otherBitSet.mode);
                }
            }
            case BIT_SET -> {
                switch (otherBitSet.mode) {
                    case SINGLE_VALUE -> andBitSetWithSingle(otherBitSet);
                    case ALL_UNTIL -> andBitSetWithAllUntil(otherBitSet);
                    case BIT_SET -> andBitSetWithBitSet(otherBitSet);
                    default -> throw new IllegalStateException("Unexpected value: " + otherBitSet.mode);
                }
            }
            default -> throw new IllegalStateException("Unexpected value: " + otherBitSet.mode);
        }
    }

    private void andSingleWithSingle(SmartBitSet otherBitSet) {
        // Existing mode is [a], new mode is [b].
        if (singleSetBit != otherBitSet.singleSetBit) {
            // Intersection of unequal singletons is [] => stick with an empty set.
            clear();
        }
    }

    private void andSingleWithAllUntil(SmartBitSet otherBitSet) {
        if (singleSetBit >= otherBitSet.toIndexExclusive) {
            // Singleton is not in the allowed range, clear everything.
            clear();
        }
    }

    private void andSingleWithBitSet(SmartBitSet otherBitSet) {
        if (!otherBitSet.bitSet.get(singleSetBit)) {
            // Singleton is not in the other set, clear everything.
            clear();
        }
    }

    private void andAllUntilWithSingle(SmartBitSet otherBitSet) {
        if (otherBitSet.singleSetBit < this.toIndexExclusive) {
            // The singleton lies inside [0, i), so the intersection is that singleton. For
            // example, [0, 5) and [3] gives [3].
            changeModeToSingle(otherBitSet.singleSetBit);
        } else {
            // The other singleton bit is out of range.
            clear(); // e.g. [0, 5) AND [7] = []
        }
    }

    private void andAllUntilWithAllUntil(SmartBitSet otherBitSet) {
        // Both ranges start at 0, so the intersection is the shorter one. For example [0, 3) and
        // [0, 7) gives [0, 3).
        this.toIndexExclusive = Math.min(toIndexExclusive, otherBitSet.toIndexExclusive);
    }

    private void andAllUntilWithBitSet(SmartBitSet otherBitSet) {
        // The value top is only a capacity hint. The loop runs to this range's end, and get()
        // beyond the other BitSet's length returns false.
        int top = Math.min(toIndexExclusive, otherBitSet.bitSet.length());
        var newBitSet = new BitSet(top);
        for (int i = 0; i < toIndexExclusive; i++) {
            if (otherBitSet.bitSet.get(i)) {
                newBitSet.set(i);
            }
        }
        // The result always stays a BIT_SET even when it is empty or contiguous. pack() can
        // compact it.
        changeModeToBitSet(newBitSet);
    }

    private void andBitSetWithSingle(SmartBitSet otherBitSet) {
        if (bitSet.get(otherBitSet.singleSetBit)) {
            changeModeToSingle(otherBitSet.singleSetBit);
        } else {
            // The other singleton bit is not in the BitSet.
            clear();
        }
    }

    private void andBitSetWithAllUntil(SmartBitSet otherBitSet) {
        // Only the bits below both the range end and this set's length can survive.
        int top = Math.min(otherBitSet.toIndexExclusive, bitSet.length());
        var oldBitSet = this.bitSet;
        this.bitSet = new BitSet(top);
        for (int i = 0; i < top; i++) {
            if (oldBitSet.get(i)) {
                this.bitSet.set(i);
            }
        }
    }

    private void andBitSetWithBitSet(SmartBitSet otherBitSet) {
        // BitSet.and mutates only this set's BitSet. The other set is read but never changed.
        this.bitSet.and(otherBitSet.bitSet);
    }

    /**
     * Switches a BIT_SET to a more compact mode (empty, single value or [0, n))
     * when its contents allow it.
     */
    public void pack() {
        if (mode != Mode.BIT_SET) {
            // Pack only applies to the BitSet mode.
            return;
        }
        // Cardinality picks the target mode: 0 goes to EMPTY, 1 goes to a singleton, and more than
        // 1 can become [0, n) only when contiguous from 0.
        int cardinality = bitSet.cardinality();
        switch (cardinality) {
            case 0 -> clear();
            case 1 -> changeModeToSingle(bitSet.nextSetBit(0));
            default -> {
                int firstSetBit = bitSet.nextSetBit(0);
                if (firstSetBit != 0) {
                    // Fragmented set; we can't do anything about this.
                    return;
                }
                // First integer set => this is potentially a contiguous BitSet.
                int length = bitSet.length();
                // Contiguity test: when bit 0 is set and the count of set bits equals the length,
                // every index below the length is set. For example {0,1,2} has cardinality 3 and
                // length 3, so it becomes [0, 3), while {0,2} has cardinality 2 and length 3, so
                // it stays a BitSet.
                if (cardinality == bitSet.length()) {
                    // There were no unset bits between 0 and len-1.
                    changeModeToAllUntil(length);
                }
            }
        }
    }

    public void clear() {
        this.mode = Mode.EMPTY;
        this.bitSet = null;
        this.singleSetBit = -1;
        this.toIndexExclusive = -1;
    }

    public SmartBitSetIterator iterator() {
        return switch (mode) {
            // A singleton iterates as the one-element range [v, v+1).
            case SINGLE_VALUE -> new IntRangeIterator(singleSetBit, singleSetBit + 1);
            case ALL_UNTIL -> new IntRangeIterator(0, toIndexExclusive);
            case BIT_SET -> new BitSetIterator(bitSet);
            // A shared iterator constant is used for EMPTY. A BIT_SET with no bits still gets a
            // BitSetIterator.
            case EMPTY -> IntRangeIterator.EMPTY_ITERATOR;
        };
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SmartBitSet other)) {
            return false;
        } else if (this.mode == other.mode) {
            return switch (mode) {
                case SINGLE_VALUE -> singleSetBit == other.singleSetBit;
                case ALL_UNTIL -> toIndexExclusive == other.toIndexExclusive;
                case BIT_SET -> bitSet.equals(other.bitSet);
                case EMPTY -> true;
            };
        }
        // The modes are different; the only way for us to match is if one of them is empty,
        // or the other for the pair having the optimized representation.
        if (this.isEmpty()) {
            return other.isEmpty();
        } else if (other.isEmpty()) {
            return false;
        }
        // Past this point both sides are non-empty and in different modes, so each pair is
        // compared by content rather than by field values.
        return switch (this.mode) {
            case SINGLE_VALUE -> switch (other.mode) {
                case ALL_UNTIL -> equalsSingleValueAndAllUntil(this, other);
                case BIT_SET -> equalsSingleValueAndBitSet(this, other);
                default -> throw new IllegalStateException("Unexpected value: " + mode);
            };
            case ALL_UNTIL -> switch (other.mode) {
                case SINGLE_VALUE -> equalsSingleValueAndAllUntil(other, this);
                case BIT_SET -> equalsAllUntilAndBitSet(this, other);
                default -> throw new IllegalStateException("Unexpected value: " + mode);
            };
            case BIT_SET -> switch (other.mode) {
                case SINGLE_VALUE -> equalsSingleValueAndBitSet(other, this);
                case ALL_UNTIL -> equalsAllUntilAndBitSet(other, this);
                default -> throw new IllegalStateException("Unexpected value: " + mode);
            };
            default -> throw new IllegalStateException("Unexpected value: " + mode);
        };
    }

    private static boolean equalsSingleValueAndAllUntil(SmartBitSet singleValueBased, SmartBitSet allUntil) {
        // A singleton equals [0, n) only for [0] against [0, 1). allUntil() already returns a
        // singleton for n = 1, so this case comes only from a set whose mode changed in place.
        return singleValueBased.singleSetBit == 0 && allUntil.toIndexExclusive == 1;
    }

    private static boolean equalsSingleValueAndBitSet(SmartBitSet singleValueBased, SmartBitSet bitSetBased) {
        // The cardinality check rules out a BitSet that holds the singleton plus other bits. Mode
        // BIT_SET does not imply more than one bit, because pack() is never called automatically.
        return bitSetBased.cardinality() == 1
                && bitSetBased.get(singleValueBased.singleSetBit);
    }

    private static boolean equalsAllUntilAndBitSet(SmartBitSet allUntil, SmartBitSet bitSetBased) {
        // [0, n) equals a BitSet only if bit 0 is set and cardinality and length are both n. For
        // example [0, 3) matches {0,1,2} but not {0,1,3}, which has cardinality 3 and length 4.
        return bitSetBased.bitSet.nextSetBit(0) == 0
                && allUntil.toIndexExclusive == bitSetBased.bitSet.cardinality()
                && allUntil.toIndexExclusive == bitSetBased.bitSet.length();
    }

    @Override
    public int hashCode() {
        int hash = 31;
        // The hash is taken from the content (31 times the first set bit, plus the cardinality), as
        // equals compares content across modes, so a singleton and a BitSet holding the same bit
        // hash alike.
        int elementHash = 31 * nextSetBit(0) + cardinality();
        return hash * 31 + elementHash;
    }

    @Override
    public String toString() {
        return switch (mode) {
            case SINGLE_VALUE -> "BitSet([%d])".formatted(singleSetBit);
            case ALL_UNTIL -> "BitSet([%d, %d))".formatted(0, toIndexExclusive);
            case BIT_SET -> "BitSet(%s)".formatted(bitSet);
            case EMPTY -> "BitSet({})";
        };
    }
}
