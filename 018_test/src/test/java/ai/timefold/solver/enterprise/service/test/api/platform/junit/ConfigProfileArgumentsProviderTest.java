/*
 * Checks that the profile system property yields one JUnit argument per comma-separated, trimmed
 * profile, or a single "default" argument when it holds only blanks.
 */
package ai.timefold.solver.enterprise.service.test.api.platform.junit;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.provider.Arguments;

class ConfigProfileArgumentsProviderTest {

    private static final String PROFILES = "ai.timefold.platform.model.test.config-profiles";

    @Test
    @SuppressWarnings("deprecation")
    void oneArgumentPerProfileOrDefault() throws Exception {
        var provider = new ConfigProfileArgumentsProvider();
        try {
            System.setProperty(PROFILES, "eu, us");
            // The space in "eu, us" is trimmed away, and a null extension context is enough for
            // this provider.
            assertThat(provider.provideArguments(null)).map(Arguments::get).containsExactly(new Object[] { "eu" },
                    new Object[] { "us" });
            System.setProperty(PROFILES, " ");
            assertThat(provider.provideArguments(null)).map(Arguments::get).containsExactly(new Object[] { "default" });
        } finally {
            // Cleared in finally so the property cannot leak into later tests when an assertion
            // fails.
            System.clearProperty(PROFILES);
        }
    }
}
