// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.util;

public final class MutableLong implements Comparable<MutableLong> {

    private long value;

    public MutableLong(long value) {
        this.value = value;
    }

    public void add(long addend) {
        value += addend;
    }

    public long longValue() {
        return value;
    }

    @Override
    public int compareTo(MutableLong other) {
        return Long.compare(value, other.value);
    }
}
