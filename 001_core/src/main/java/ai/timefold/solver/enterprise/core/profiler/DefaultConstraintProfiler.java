/*
 * Times the work of each constraint-network node and reports it, grouped by the set of constraints
 * that share that node. Nodes are first registered by their integer key, which indexes two
 * parallel arrays; measure then adds the self-time of each call, excluding nested measure calls,
 * to that key's tracker for the given operation. On summarize the trackers are folded, one
 * operation at a time, into ConstraintProfile groups keyed by the sorted list of constraints whose
 * node sets contain the node. The groups are sorted by time and logged as tables at info, debug
 * and trace level, plus a DOT graph of the network at debug. measure needs register to have run
 * for its key first.
 */
package ai.timefold.solver.enterprise.core.profiler;

import ai.timefold.solver.core.api.score.stream.Constraint;
import ai.timefold.solver.core.api.score.stream.ConstraintRef;
import ai.timefold.solver.core.impl.bavet.common.AbstractNode;
import ai.timefold.solver.core.impl.bavet.common.BavetStream;
import ai.timefold.solver.core.impl.bavet.common.ConstraintNodeProfileId;
import ai.timefold.solver.core.impl.bavet.common.InnerConstraintProfiler;
import ai.timefold.solver.enterprise.core.api.ConstraintProfiler;

import io.micrometer.core.instrument.Clock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

@NullMarked
public final class DefaultConstraintProfiler implements InnerConstraintProfiler, ConstraintProfiler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConstraintProfiler.class);

    private final Clock clock;
    private final Locale locale;
    /**
     * Node sets per constraint, in first-registration order; read only when summarizing to find
     * which constraints share a node.
     */
    private final Map<ConstraintRef, Set<ConstraintNodeProfileId>> constraintRefToLocationSet;
    /**
     * Indexed by ConstraintNodeProfileId.key(); slots for keys never registered stay null and are
     * skipped when summarizing.
     */
    private @Nullable ConstraintNodeProfileId[] profileIdArray;
    private @Nullable ProfileTimeTracker[] profileTimeArray;

    /**
     * Running sum of the self-time of all finished measure calls, in clock nanoseconds; measure
     * reads it before and after the work to separate out nested time.
     */
    private long totalDuration;
    private @Nullable NodeGraph<?> nodeGraph;

    public DefaultConstraintProfiler() {
        this(Clock.SYSTEM, Locale.getDefault());
    }

    public DefaultConstraintProfiler(Clock clock, Locale locale) {
        profileIdArray = new ConstraintNodeProfileId[0];
        profileTimeArray = new ProfileTimeTracker[0];
        this.clock = clock;
        this.locale = locale;
        this.constraintRefToLocationSet = new LinkedHashMap<>();
        totalDuration = 0L;
    }

    @Override
    public void register(ConstraintNodeProfileId profileId) {
        var key = profileId.key();
        // Both arrays grow to exactly key + 1, e.g. registering key 4 into length 2 gives length 5
        // with null slots 2 and 3.
        if (profileIdArray.length <= key) {
            profileIdArray = Arrays.copyOf(profileIdArray, key + 1);
        }
        profileIdArray[key] = profileId;
        if (profileTimeArray.length <= key) {
            profileTimeArray = Arrays.copyOf(profileTimeArray, key + 1);
        }
        // Re-registering a key replaces its id but keeps the existing tracker, so time already
        // measured under that key stays.
        if (profileTimeArray[key] == null) {
            profileTimeArray[key] = new ProfileTimeTracker();
        }
    }

    @Override
    public <Solution_, Stream_ extends BavetStream> void registerNodeGraph(Solution_ solution,
            List<AbstractNode> nodeList, Set<Constraint> constraintSet,
            Function<AbstractNode, Stream_> nodeToStreamFunction,
            Function<Stream_, AbstractNode> streamToParentNodeFunction) {
        this.nodeGraph = NodeGraph.of(solution, nodeList, constraintSet,
                nodeToStreamFunction, streamToParentNodeFunction);
    }

    @Override
    public void registerConstraint(ConstraintRef constraintRef, Set<ConstraintNodeProfileId> profileIdSet) {
        // The first set registered for a constraint wins; later calls for the same ref are
        // ignored.
        constraintRefToLocationSet.putIfAbsent(constraintRef, profileIdSet);
    }

    @Override
    public void measure(ConstraintNodeProfileId profileId, Operation operation, Runnable measurable) {
        // Nested measure calls that finish inside run() raise totalDuration by their own
        // self-time. Example: the outer run takes 100 ns and a nested call records 30, so the
        // outer self-time is 70 and totalDuration ends 100 higher, counting each nanosecond once.
        var startTotalDuration = totalDuration;
        var start = clock.monotonicTime();
        measurable.run();
        var end = clock.monotonicTime();
        var endTotalDuration = totalDuration;
        var innerDuration = endTotalDuration - startTotalDuration; // time already recorded by nested measurements.
        var selfDuration = end - start - innerDuration;
        totalDuration += selfDuration;
        // The key must have been registered, or this slot is missing or null.
        var durations = profileTimeArray[profileId.key()];
        switch (operation) {
            case INSERT -> durations.insert += selfDuration;
            case UPDATE -> durations.update += selfDuration;
            case RETRACT -> durations.retract += selfDuration;
        }
    }

    @Override
    public void summarize() {
        // Skips the grouping work when none of the levels that print something is enabled.
        if (!LOGGER.isInfoEnabled() && !LOGGER.isDebugEnabled() && !LOGGER.isTraceEnabled()) {
            return;
        }
        var sharedWorkProfileList = getSortedProfiles();
        if (LOGGER.isInfoEnabled()) {
            logSummary(sharedWorkProfileList, LOGGER::info);
        }
        if (LOGGER.isDebugEnabled()) {
            logBreakDownByNode(sharedWorkProfileList, LOGGER::debug);
        }
        if (LOGGER.isTraceEnabled()) {
            logBreakDownByOperation(sharedWorkProfileList, LOGGER::trace);
        }
        // The DOT graph is logged after the breakdowns, still at debug level.
        if (LOGGER.isDebugEnabled()) {
            logNodeNetwork(LOGGER::debug);
        }
    }

    List<ConstraintProfile> getSortedProfiles() {
        // Passes run retract, update, insert; each pass visits every registered node, so all
        // groups are created in the first pass and later passes only add to them.
        var affectedConstraintsToProfile = new LinkedHashMap<List<ConstraintRef>, ConstraintProfile>();
        recordTotalDurationForOperation(affectedConstraintsToProfile, Operation.RETRACT);
        recordTotalDurationForOperation(affectedConstraintsToProfile, Operation.UPDATE);
        recordTotalDurationForOperation(affectedConstraintsToProfile, Operation.INSERT);
        var sharedWorkProfileList = new ArrayList<>(affectedConstraintsToProfile.values());
        // Highest self-time first, as ConstraintProfile compares by self-time.
        sharedWorkProfileList.sort(Comparator.reverseOrder());
        return sharedWorkProfileList;
    }

    void logSummary(List<ConstraintProfile> sharedWorkProfileList, BiConsumer<String, Level> logEventConsumer) {
        var summaryTable = ConstraintProfile.buildSummary(locale, sharedWorkProfileList);
        var summary = String.format(locale,
                """
                        # Constraint Profiling Summary
                        %s
                        """, summaryTable);
        logEventConsumer.accept(summary, Level.INFO);
    }

    void logNodeNetwork(BiConsumer<String, Level> logEventConsumer) {
        if (nodeGraph == null) {
            return;
        }
        var dot = String.format(locale,
                """
                        # Constraint Node Network in DOT language

                        To generate a PNG image of the network,
                        save the following text to a file (eg. `input.dot`)
                        and call Graphviz like so: `dot -Tpng input.dot -ooutput.png`.
                        Refer to [Graphviz documentation](https://graphviz.org/download/) to find out how to install it.

                        %s
                        """, nodeGraph.buildGraphvizDOT());
        logEventConsumer.accept(dot, Level.DEBUG);
    }

    void logBreakDownByNode(List<ConstraintProfile> sharedWorkProfileList, BiConsumer<String, Level> logEventConsumer) {
        logBreakdown(sharedWorkProfileList, logEventConsumer, "Constraint Profiling Node Breakdown",
                ConstraintProfile::buildNodeBreakdown, Level.DEBUG);
    }

    void logBreakDownByOperation(List<ConstraintProfile> sharedWorkProfileList,
            BiConsumer<String, Level> logEventConsumer) {
        logBreakdown(sharedWorkProfileList, logEventConsumer, "Constraint Profiling Lifecycle Breakdown",
                ConstraintProfile::buildOperationBreakdown, Level.TRACE);
    }

    private void logBreakdown(List<ConstraintProfile> sharedWorkProfileList, BiConsumer<String, Level> logEventConsumer,
            String description, Function<ConstraintProfile, Object> summaryFunction, Level level) {
        var breakdown = new StringBuilder();
        breakdown.append("## %s".formatted(description));
        // Each profile's table is wrapped in line separators under one heading, and everything
        // goes out as a single log event.
        for (var i = 0; i < sharedWorkProfileList.size(); i++) {
            var entry = sharedWorkProfileList.get(i);
            var breakdownSummary = summaryFunction.apply(entry).toString();
            breakdown.append(System.lineSeparator())
                    .append(breakdownSummary)
                    .append(System.lineSeparator());
        }
        logEventConsumer.accept(breakdown.toString(), level);
    }

    /**
     * Scans every registered constraint for each node; a node found in no constraint set maps to
     * the empty list and forms its own group.
     */
    private List<ConstraintRef> getAffectedConstraintRefs(ConstraintNodeProfileId profileId) {
        var refs = new ArrayList<ConstraintRef>();
        for (var entry : constraintRefToLocationSet.entrySet()) {
            var locationSet = entry.getValue();
            if (locationSet.contains(profileId)) {
                refs.add(entry.getKey());
            }
        }
        // Sorting makes the list a stable map key: the same constraints give an equal list
        // whatever order they were registered in.
        Collections.sort(refs);
        return refs;
    }

    private void recordTotalDurationForOperation(
            Map<List<ConstraintRef>, ConstraintProfile> affectedConstraintsToProfile,
            Operation operation) {
        // Numbers each constraint from 1 in the order it is first met while grouping; these
        // numbers appear in the profile labels.
        var id = new LongAdder();
        var idMap = new LinkedHashMap<ConstraintRef, Integer>();
        for (var key = 0; key < profileIdArray.length; key++) {
            var profileId = this.profileIdArray[key];
            if (profileId != null) {
                var durations = this.profileTimeArray[key];
                var duration = switch (operation) {
                    case RETRACT -> durations.retract;
                    case UPDATE -> durations.update;
                    case INSERT -> durations.insert;
                };
                var affectedConstraints = getAffectedConstraintRefs(profileId);
                // A group's label is fixed when the group is built, from the numbers assigned just
                // before in this lambda.
                var profile = affectedConstraintsToProfile.computeIfAbsent(affectedConstraints,
                        refs -> {
                            for (var ref : refs) {
                                idMap.computeIfAbsent(ref, ignored -> {
                                    id.increment();
                                    return id.intValue();
                                });
                            }
                            return new ConstraintProfile(this.locale, refs, idMap);
                        });
                // Zero durations are recorded too, so every node appears in its group for every
                // operation.
                profile.recordLocationDuration(profileId, operation, duration);
            }
        }
    }

    /**
     * Nanosecond self-time per operation for one node, added to only by measure.
     */
    private static final class ProfileTimeTracker {

        public ProfileTimeTracker() {
        }

        public long retract;
        public long update;
        public long insert;

    }

}
