/*
 * Excludes every key under the Insights config prefix from SmallRye mapping validation, so extra
 * keys there do not fail startup.
 */
package ai.timefold.solver.enterprise.service.quarkus.insights.config;

import io.smallrye.config.SmallRyeConfigBuilder;
import io.smallrye.config.SmallRyeConfigBuilderCustomizer;

public class InsightsConfigBuilder implements SmallRyeConfigBuilderCustomizer {

    @Override
    public void configBuilder(final SmallRyeConfigBuilder builder) {
        builder.withMappingIgnore("ai.timefold.platform.insights.**");
    }
}
