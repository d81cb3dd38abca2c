/*
 * Builds a Markdown-style text table of time spent per key. The constructor writes the header and
 * alignment row, and each addRow call appends one formatted row. toString returns the accumulated
 * text with the trailing line separator trimmed.
 */
package ai.timefold.solver.enterprise.core.profiler;

import java.util.Locale;

import org.jspecify.annotations.NullMarked;

@NullMarked
final class SummaryTable {

    private static final int KEY_WIDTH = 50;
    private static final String ROW_TEMPLATE =
            "| %-" + KEY_WIDTH + "." + KEY_WIDTH + "s | %8.2f s | %6.2f %% |";

    private final Locale locale;
    private String result;

    static String limit(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        // Leaves room for the ellipsis, so a 60-character key becomes its first 47 characters plus
        // "...", exactly 50.
        return text.substring(0, maxLength - 3) + "...";
    }

    SummaryTable(Locale locale) {
        this.locale = locale;
        var header = String.format(locale, "| %-" + KEY_WIDTH + "." + KEY_WIDTH + "s | Time Spent | Of Total |", "");
        var separator =
                String.format(locale, "| :%s | ---------: | -------: |", "-".repeat(KEY_WIDTH - 1));
        this.result = header + System.lineSeparator() + separator + System.lineSeparator();
    }

    void addRow(String key, double percentage, double durationInSeconds) {
        var line = String.format(locale, ROW_TEMPLATE, limit(key, KEY_WIDTH), durationInSeconds, percentage);
        result += line + System.lineSeparator();
    }

    @Override
    public String toString() {
        return result.trim();
    }
}
