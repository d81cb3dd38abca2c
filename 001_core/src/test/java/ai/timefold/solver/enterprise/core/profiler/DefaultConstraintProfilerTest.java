/*
 * Drives the profiler through its whole flow. It registers node ids, assigns nodes to constraints,
 * and times nested measure() calls on a mock clock. Then it checks self times, the grouping of a
 * node shared by two constraints, and the Markdown summary and breakdown tables at INFO, DEBUG and
 * TRACE. A second test checks that the node network is logged as a DOT graph only after
 * registerNodeGraph, with edges taken from each node's stream parent.
 */
package ai.timefold.solver.enterprise.core.profiler;

import static org.assertj.core.api.Assertions.assertThat;

import ai.timefold.solver.core.api.score.stream.Constraint;
import ai.timefold.solver.core.api.score.stream.ConstraintRef;
import ai.timefold.solver.core.impl.bavet.common.AbstractNode;
import ai.timefold.solver.core.impl.bavet.common.BavetStream;
import ai.timefold.solver.core.impl.bavet.common.ConstraintNodeProfileId;
import ai.timefold.solver.core.impl.bavet.common.InnerConstraintProfiler.Operation;
import ai.timefold.solver.core.impl.bavet.common.StreamKind;
import ai.timefold.solver.core.impl.score.stream.bavet.BavetConstraint;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import io.micrometer.core.instrument.MockClock;

import org.junit.jupiter.api.Test;

class DefaultConstraintProfilerTest {

    /**
     * 60 characters is longer than the 50-wide name column. The summary cuts the cell to "2: ", 44
     * B's and "...", which fills exactly 50.
     */
    private static final String LONG_NAME = "B".repeat(60);

    /**
     * The clock moves only when spend() advances it, so every measured duration is an exact number
     * of seconds.
     */
    private final MockClock clock = new MockClock();
    /**
     * Locale.ROOT keeps the decimal point in values such as "6.00 s" and "46.15 %".
     */
    private final DefaultConstraintProfiler profiler = new DefaultConstraintProfiler(clock, Locale.ROOT);
    private final List<String> messages = new ArrayList<>();

    private record TestStream(AbstractNode parent) implements BavetStream {
    }

    private static AbstractNode node(String label) {
        return new AbstractNode() {
            @Override
            public String toString() {
                return label;
            }
        };
    }

    private static Constraint constraint(String name, AbstractNode lastNode) {
        return new BavetConstraint<String>(new ConstraintRef(name), new TestStream(lastNode)) {
        };
    }

    private void spend(long seconds) {
        clock.add(Duration.ofSeconds(seconds));
    }

    @Test
    void chargesSelfTimeAndGroupsSharedWork() {
        var forEach = new ConstraintNodeProfileId(0, StreamKind.FOR_EACH, "A.java:1");
        var filter = new ConstraintNodeProfileId(1, StreamKind.FILTER, "A.java:2");
        var join = new ConstraintNodeProfileId(2, StreamKind.JOIN, "B.java:3");
        List.of(join, forEach, filter).forEach(profiler::register);
        // forEach belongs to both constraints, so its time is reported as shared work, not charged
        // to either one.
        profiler.registerConstraint(new ConstraintRef(LONG_NAME), Set.of(forEach, join));
        profiler.registerConstraint(new ConstraintRef("A"), Set.of(forEach, filter));
        // The filter spends 4 s itself and 6 s in the node it calls.
        profiler.measure(filter, Operation.INSERT, () -> {
            spend(4);
            profiler.measure(forEach, Operation.INSERT, () -> spend(6));
        });
        // The join gets 1 s of update and 2 s of retract, 3 s in all.
        profiler.measure(join, Operation.UPDATE, () -> spend(1));
        profiler.measure(join, Operation.RETRACT, () -> spend(2));

        var profiles = profiler.getSortedProfiles();
        // Sorted by self time, largest first: the shared forEach at 6 s, then A's filter at 4 s,
        // then the long constraint's join at 3 s.
        assertThat(profiles).extracting(ConstraintProfile::getSelfDuration)
                .containsExactly(6_000_000_000L, 4_000_000_000L, 3_000_000_000L);
        profiler.logSummary(profiles, (message, level) -> messages.add(level + " " + message));
        // The total is 13 s, so 6/13 = 46.15 %, 4/13 = 30.77 % and 3/13 = 23.08 %.
        assertThat(messages).containsExactly("""
                INFO # Constraint Profiling Summary
                |                                                    | Time Spent | Of Total |
                | :------------------------------------------------- | ---------: | -------: |
                | Work shared by 1, 2                                |     6.00 s |  46.15 % |
                | 1: A                                               |     4.00 s |  30.77 % |
                | 2: BBB... |     3.00 s |  23.08 % |
                """.replace("BBB", "B".repeat(44)));

        messages.clear();
        // The breakdown for A lists only its own FILTER#1, at 100 % of A's time, followed by where
        // that node was defined.
        profiler.logBreakDownByNode(profiles, (message, level) -> messages.add(level + " " + message));
        assertThat(messages.getFirst()).startsWith("DEBUG ## Constraint Profiling Node Breakdown")
                .contains("""
                        | 1: A                                               | Time Spent | Of Total |
                        | :------------------------------------------------- | ---------: | -------: |
                        | FILTER#1                                           |     4.00 s | 100.00 % |

                         - FILTER#1 defined at A.java:2""");

        messages.clear();
        // The join's 3 s splits as 0 s insert, 1 s update (33.33 %) and 2 s retract (66.67 %).
        profiler.logBreakDownByOperation(profiles, (message, level) -> messages.add(level + " " + message));
        assertThat(messages.getFirst()).startsWith("TRACE ## Constraint Profiling Lifecycle Breakdown")
                .contains("| JOIN                                     |   0.00 % |  33.33 % |   66.67 % |");
    }

    @Test
    void logsTheNodeNetworkAsDot() {
        var forEach = node("forEach");
        var filter = node("filter \"x\"");
        var join = node("join");
        var streams = Map.of(forEach, new TestStream(null), filter, new TestStream(forEach), join, new TestStream(forEach));
        // No graph is registered yet, so nothing is logged.
        profiler.logNodeNetwork((message, level) -> messages.add(message));
        assertThat(messages).isEmpty();

        profiler.registerNodeGraph("solution", List.of(forEach, filter, join),
                Set.of(constraint(LONG_NAME, join), constraint("A", filter)), streams::get, TestStream::parent);
        profiler.logNodeNetwork((message, level) -> messages.add(level + " " + message));
        // forEach has a null parent, so no edge points into it. Each constraint box gets an edge
        // from its last node. Quotes in labels are escaped with a backslash, and the long name
        // appears in full.
        assertThat(messages.getFirst()).startsWith("DEBUG # Constraint Node Network in DOT language")
                .endsWith("""
                        digraph "String" {
                            node0 [label="forEach"];
                            node1 [label="filter \\"x\\""];
                            node2 [label="join"];
                            node0 -> node1;
                            node0 -> node2;
                            constraint0 [shape=box, label="A"];
                            node1 -> constraint0;
                            constraint1 [shape=box, label="%s"];
                            node2 -> constraint1;
                        }
                        """.formatted(LONG_NAME));
    }
}
