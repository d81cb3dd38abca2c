/*
 * Checks JDKRegularExpression.matches: without anchors the pattern may occur anywhere, while '^'
 * and '$' bind the whole pattern, so '^a|b$' accepts only exactly 'a' or 'b' and rejects 'axb'
 * although it starts with a.
 */
package ai.timefold.solver.service.quarkus.deployment.graalvm.validator;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;

class JDKRegularExpressionTest {

    @Test
    void anchorsHoldForTheWholeValueAndUnanchoredPatternsAreFoundAnywhere() {
        var eitherWhole = new JDKRegularExpression("^a|b$");
        assertThat(List.of("a", "b")).allMatch(eitherWhole::matches);
        assertThat(List.of("xa", "bx", "axb")).noneMatch(eitherWhole::matches);

        assertThat(new JDKRegularExpression("abc").matches("xxabcxx")).isTrue();
        assertThat(new JDKRegularExpression("^ab").matches("xab")).isFalse();
        assertThat(new JDKRegularExpression("^$").matches("")).isTrue();
    }
}
