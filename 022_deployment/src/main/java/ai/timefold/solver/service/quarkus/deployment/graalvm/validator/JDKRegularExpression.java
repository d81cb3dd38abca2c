package ai.timefold.solver.service.quarkus.deployment.graalvm.validator;

import com.networknt.schema.regex.RegularExpression;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression handler for networknt json-schema-validator backed by the native Java regex implementation.
 */
class JDKRegularExpression implements RegularExpression {

    private final Pattern pattern;
    private final boolean hasStartAnchor;
    private final boolean hasEndAnchor;

    JDKRegularExpression(final String regex) {
        // Anchors are recorded separately so matches() can re-check them; for "^a|b$" both flags
        // are true even though neither anchor covers every alternative.
        hasStartAnchor = !regex.isEmpty() && '^' == regex.charAt(0);
        hasEndAnchor = !regex.isEmpty() && '$' == regex.charAt(regex.length() - 1);

        String pattern = regex;

        // Wrap the expression in a group so the anchors apply to the whole expression, including all alternatives.
        if (hasEndAnchor) {
            // Strips the outer anchors before grouping, e.g. "^a|b$" becomes "a|b", then
            // "^(a|b)$".
            pattern = pattern.substring(hasStartAnchor ? 1 : 0, pattern.length() - 1);
            pattern = "(" + pattern + ")$";

            if (hasStartAnchor) {
                pattern = "^" + pattern;
            }
        }

        this.pattern = Pattern.compile(pattern);
    }

    @Override
    public boolean matches(String value) {
        final Matcher matcher = pattern.matcher(value);

        // find() allows a match anywhere; the start and end checks enforce the anchors a find()
        // hit could otherwise bypass.
        return matcher.find() &&
                (!hasStartAnchor || 0 == matcher.start()) &&
                (!hasEndAnchor || matcher.end() == value.length());
    }

}
