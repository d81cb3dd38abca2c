/*
 * Builds a Markdown-style table with one row per stream kind, showing what percentage of its time
 * went to insert, update and retract, accumulated in a growing string.
 */
package ai.timefold.solver.enterprise.core.profiler;

import java.util.Locale;

import org.jspecify.annotations.NullMarked;

@NullMarked
final class LifecycleBreakdownTable {

    private static final int KEY_WIDTH = 40;
    /**
     * The key column is padded and cut to 40 characters; shares print with two decimals.
     */
    private static final String ROW_TEMPLATE = "| %-" + KEY_WIDTH + ".40s | %6.2f %% | %6.2f %% |  %6.2f %% |";
    private final Locale locale;
    private String result;

    LifecycleBreakdownTable(Locale locale, String profileId) {
        this.locale = locale;

        var header = String.format(locale, "| %-" + KEY_WIDTH + ".40s |  INSERT  |  UPDATE  |  RETRACT  |", profileId);
        var separator = String.format(locale, "| :%s | -------: | -------: | --------: |",
                "-".repeat(KEY_WIDTH - 1));
        result = header + System.lineSeparator() + separator + System.lineSeparator();
    }

    void addRow(String key, double insertShare, double updateShare, double retractShare) {
        var line = String.format(locale, ROW_TEMPLATE, SummaryTable.limit(key, KEY_WIDTH), insertShare, updateShare,
                retractShare);
        result += line + System.lineSeparator();
    }

    @Override
    public String toString() {
        // Trims the trailing line separator left by the last row.
        return result.trim();
    }

}
