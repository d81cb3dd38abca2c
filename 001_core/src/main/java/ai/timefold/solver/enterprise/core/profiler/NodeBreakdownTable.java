/*
 * Builds a Markdown-style table of the time spent per node, in seconds and as a percentage,
 * followed by a legend that lists the verbose form of each node once, in first-seen order.
 */
package ai.timefold.solver.enterprise.core.profiler;

import ai.timefold.solver.core.impl.bavet.common.ConstraintNodeProfileId;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;

@NullMarked
final class NodeBreakdownTable {

    private static final int KEY_WIDTH = 50;
    /**
     * Duration comes before percentage in each row, the reverse of the parameter order of addRow.
     */
    private static final String ROW_TEMPLATE = "| %-" + KEY_WIDTH + ".50s | %8.2f s | %6.2f %% |";
    private final Locale locale;
    /**
     * A set, so a node added twice appears only once in the legend.
     */
    private final LinkedHashSet<String> keySet = new LinkedHashSet<>();
    private String result;

    public NodeBreakdownTable(Locale locale, String profileId) {
        this.locale = locale;

        var header = String.format(locale, "| %-" + KEY_WIDTH + ".50s | Time Spent | Of Total |", profileId);
        var separator = String.format(locale, "| :%s | ---------: | -------: |", "-".repeat(KEY_WIDTH - 1));
        result = header + System.lineSeparator() + separator + System.lineSeparator();
    }

    void addRow(ConstraintNodeProfileId key, double percentage, double durationInSeconds) {
        keySet.add(key.toVerboseString());
        var line = String.format(locale, ROW_TEMPLATE, SummaryTable.limit(key.toString(), KEY_WIDTH),
                durationInSeconds, percentage);
        result += line + System.lineSeparator();
    }

    @Override
    public String toString() {
        String table = result;
        // The last row's trailing separator plus this one leave a blank line before the legend.
        table += System.lineSeparator();
        table += keySet.stream().map(key -> " - " + key).collect(Collectors.joining(System.lineSeparator()));

        return table;
    }

}
