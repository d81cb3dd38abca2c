/*
 * Accumulates nanosecond self-time for one group of constraints, either a single constraint or
 * work shared by several, and renders it as report tables. Each recorded duration is added to the
 * group total, to its stream kind, to its node within that kind and to its operation within that
 * kind, so every breakdown sums to the same total. Profiles order by that total alone, and callers
 * use this to sort groups from most to least expensive.
 */
package ai.timefold.solver.enterprise.core.profiler;

import ai.timefold.solver.core.api.score.stream.ConstraintRef;
import ai.timefold.solver.core.impl.bavet.common.ConstraintNodeProfileId;
import ai.timefold.solver.core.impl.bavet.common.InnerConstraintProfiler.Operation;
import ai.timefold.solver.core.impl.bavet.common.StreamKind;
import ai.timefold.solver.core.impl.util.MutableLong;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;

@NullMarked
final class ConstraintProfile implements Comparable<ConstraintProfile> {

    private final String id;
    /**
     * Total per stream kind; it decides the order in which stream kinds appear in both breakdown
     * tables.
     */
    private final SortedMap<StreamKind, MutableLong> breakdownByStreamKind;
    private final SortedMap<StreamKind, Map<ConstraintNodeProfileId, MutableLong>> streamBreakdownByProfileId;
    private final SortedMap<StreamKind, Map<Operation, MutableLong>> streamBreakdownByOperation;
    private final Locale locale;
    /**
     * Sum of every duration recorded here, in nanoseconds; it is the denominator of node
     * percentages and the sort key of the profile.
     */
    private long selfDuration;

    public ConstraintProfile(Locale locale, List<ConstraintRef> constraintRefs,
            Map<ConstraintRef, Integer> constraintRefToIdMap) {
        this.locale = locale;
        // A single constraint is labelled with its number and its ref id, e.g. "3: roomConflict";
        // refs numbered 1 and 4 become "Work shared by 1, 4". An empty list also takes the shared
        // branch, with nothing after the prefix.
        if (constraintRefs.size() == 1) {
            this.id = "%d: %s".formatted(constraintRefToIdMap.get(constraintRefs.getFirst()), constraintRefs.getFirst().id());
        } else {
            var joinedIds = constraintRefs.stream()
                    .map(constraintRefToIdMap::get)
                    .map(Object::toString)
                    .collect(Collectors.joining(", "));
            this.id = "Work shared by %s".formatted(joinedIds);
        }
        breakdownByStreamKind = new TreeMap<>();
        streamBreakdownByProfileId = new TreeMap<>();
        streamBreakdownByOperation = new TreeMap<>();
        selfDuration = 0;
    }

    public long getSelfDuration() {
        return selfDuration;
    }

    public void recordLocationDuration(ConstraintNodeProfileId profileId, Operation operation, long duration) {
        recordLocationDuration(profileId, profileId.streamKind(), operation, duration);
    }

    private void recordLocationDuration(ConstraintNodeProfileId profileId, StreamKind streamKind, Operation operation,
            long duration) {
        // Buckets are created before adding, so even a zero duration leaves an entry for the
        // stream kind, node and operation, and the breakdown tables list every reported node.
        var breakdownByProfileId = streamBreakdownByProfileId.computeIfAbsent(streamKind, ignored -> new LinkedHashMap<>());
        var breakdownByOperation = streamBreakdownByOperation.computeIfAbsent(streamKind, ignored -> new LinkedHashMap<>());
        var streamKindDuration = breakdownByStreamKind.computeIfAbsent(streamKind, ignored -> new MutableLong(0));
        var breakdownByProfileIdDuration = breakdownByProfileId.computeIfAbsent(profileId, ignored -> new MutableLong(0));
        var breakdownByOperationDuration = breakdownByOperation.computeIfAbsent(operation, ignored -> new MutableLong(0));
        // set durations
        selfDuration += duration;
        breakdownByProfileIdDuration.add(duration);
        streamKindDuration.add(duration);
        breakdownByOperationDuration.add(duration);
    }

    static SummaryTable buildSummary(Locale locale, List<ConstraintProfile> profiles) {
        var table = new SummaryTable(locale);
        // Summary percentages are of the time of all profiles together, not of one profile.
        var total = profiles.stream().mapToLong(ConstraintProfile::getSelfDuration).sum();
        for (var profile : profiles) {
            var selfDuration = profile.selfDuration;
            table.addRow(profile.id, getRatio(selfDuration, total), getDuration(selfDuration));
        }
        return table;
    }

    private double getRatio(MutableLong part) {
        return getRatio(part.longValue(), this.selfDuration);
    }

    /**
     * Returns a percentage, e.g. 250 of 1000 gives 25.0; a zero total returns 0.0 instead of
     * dividing by zero.
     */
    private static double getRatio(long part, long total) {
        if (total == 0) {
            return 0.0;
        }
        return ((double) part / total) * 100;
    }

    private static double getDuration(long nanos) {
        // seconds with millisecond precision
        var duration = Duration.ofNanos(nanos);
        // Sub-millisecond time is dropped: 1_234_567_890 ns gives 1 s plus 234 ms, so 1.234.
        return duration.toSeconds() + (0.001d * duration.toMillisPart());
    }

    /**
     * Lists stream kinds from most to least time and, inside each, nodes in the same order; node
     * percentages are of this profile's whole self-time, not of the stream kind.
     */
    NodeBreakdownTable buildNodeBreakdown() {
        var sortedStreamKindList = getSortedKeysByDuration(breakdownByStreamKind);
        var table = new NodeBreakdownTable(locale, id);
        for (var streamKind : sortedStreamKindList) {
            var breakdown = this.streamBreakdownByProfileId.get(streamKind);
            for (var key : getSortedKeysByDuration(breakdown)) {
                table.addRow(key, getRatio(breakdown.get(key)), getDuration(breakdown.get(key).longValue()));
            }
        }
        return table;
    }

    private static <Key_ extends Comparable<Key_>> List<Key_> getSortedKeysByDuration(Map<Key_, MutableLong> breakdown) {
        var result = new ArrayList<>(breakdown.keySet());
        // Sorts by descending duration, with ties broken by descending natural key order, so A=5,
        // B=5, C=7 yields C, B, A.
        result.sort(Comparator.<Key_, MutableLong> comparing(breakdown::get).thenComparing(Comparator.naturalOrder()).reversed());
        return result;
    }

    LifecycleBreakdownTable buildOperationBreakdown() {
        var sortedStreamKindList = getSortedKeysByDuration(breakdownByStreamKind);
        var table = new LifecycleBreakdownTable(locale, id);
        for (var streamKind : sortedStreamKindList) {
            var breakdown = this.streamBreakdownByOperation.get(streamKind);
            var keysSortedByDurationList = getSortedKeysByDuration(breakdown);
            var streamKindDuration = this.breakdownByStreamKind.get(streamKind).longValue();
            // Operations never recorded for this stream kind keep a share of 0.0.
            var insertShare = 0.0d;
            var updateShare = 0.0d;
            var retractShare = 0.0d;
            for (var key : keysSortedByDurationList) {
                // Share is relative to the stream kind's own total, so the three columns of a row
                // add up to about 100 when that total is non-zero.
                var share = getRatio(breakdown.get(key).longValue(), streamKindDuration);
                switch (key) {
                    case RETRACT -> retractShare = share;
                    case UPDATE -> updateShare = share;
                    case INSERT -> insertShare = share;
                }
            }
            table.addRow(streamKind.toString(), insertShare, updateShare, retractShare);
        }
        return table;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof ConstraintProfile that) {
            return selfDuration == that.selfDuration;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(selfDuration);
    }

    /**
     * Ascending by self-time; callers reverse it to put the costliest group first.
     */
    @Override
    public int compareTo(ConstraintProfile other) {
        return Long.compare(selfDuration, other.selfDuration);
    }

}
