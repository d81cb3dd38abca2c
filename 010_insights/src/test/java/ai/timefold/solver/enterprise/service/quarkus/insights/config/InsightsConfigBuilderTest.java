/*
 * Checks that a key under the insights config prefix that InsightsRuntimeConfig does not map fails
 * validation on a plain SmallRye builder. The same key is accepted once InsightsConfigBuilder,
 * found through ServiceLoader, has customized the builder, and the mapped URL still resolves.
 */
package ai.timefold.solver.enterprise.service.quarkus.insights.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.smallrye.config.ConfigValidationException;
import io.smallrye.config.PropertiesConfigSource;
import io.smallrye.config.SmallRyeConfigBuilder;
import io.smallrye.config.SmallRyeConfigBuilderCustomizer;

import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

class InsightsConfigBuilderTest {

    @Test
    void unknownInsightsKeysAreAcceptedOnlyWithTheRegisteredBuilder() {
        var properties = Map.of("ai.timefold.platform.insights.url", "http://127.0.0.1:1/insights",
                "ai.timefold.platform.insights.api-key", "not-a-mapped-key");

        // Without the customizer, the unmapped api-key makes build() throw.
        assertThatThrownBy(() -> builder(properties).build()).isInstanceOf(ConfigValidationException.class);

        var builder = builder(properties);
        // type() picks the provider without creating the others; orElseThrow fails the test if
        // InsightsConfigBuilder is not registered as a service.
        ServiceLoader.load(SmallRyeConfigBuilderCustomizer.class).stream()
                .filter(provider -> provider.type() == InsightsConfigBuilder.class)
                .findFirst().orElseThrow()
                .get().configBuilder(builder);
        assertThat(builder.build().getConfigMapping(InsightsRuntimeConfig.class).url())
                .hasValue("http://127.0.0.1:1/insights");
    }

    /**
     * A fresh builder for each call, so the customized one shares nothing with the one that
     * failed.
     */
    private static SmallRyeConfigBuilder builder(Map<String, String> properties) {
        return new SmallRyeConfigBuilder()
                .withSources(new PropertiesConfigSource(properties, "test", 100))
                .withMapping(InsightsRuntimeConfig.class);
    }
}
