/*
 * Supplies parameterized-test arguments, one per configuration profile name, taken from a system
 * property or, if that is unset, an environment variable.
 */
package ai.timefold.solver.enterprise.service.test.api.platform.junit;

import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.ArgumentsProvider;

public class ConfigProfileArgumentsProvider implements ArgumentsProvider {
    @Override
    public Stream<? extends Arguments> provideArguments(ExtensionContext context) throws Exception {
        // System property takes precedence over the environment variable
        var configurationProfiles = System.getProperty("ai.timefold.platform.model.test.config-profiles",
                System.getenv("AI_TIMEFOLD_PLATFORM_MODEL_TEST_CONFIG_PROFILES"));

        // Null or blank input still yields one "default" argument, so the parameterized test runs
        // once.
        if (configurationProfiles == null || configurationProfiles.isBlank()) {
            return Stream.of(Arguments.of("default"));
        }
        // Splits on commas and trims each name, so " dev, prod" gives "dev" and "prod"; "a,,b"
        // gives an empty middle name.
        return Arrays.stream(configurationProfiles.split(","))
                .map(profile -> Arguments.of(profile.trim()));
    }
}
