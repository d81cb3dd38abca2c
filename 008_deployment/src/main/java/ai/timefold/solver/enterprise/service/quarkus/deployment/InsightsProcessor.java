package ai.timefold.solver.enterprise.service.quarkus.deployment;

import io.quarkus.deployment.annotations.BuildStep;
import io.quarkus.deployment.builditem.FeatureBuildItem;
import io.quarkus.deployment.builditem.nativeimage.NativeImageResourceBuildItem;

/**
 * Registers the timefold-insights feature and bundles application.properties into native images.
 */
public class InsightsProcessor {

    private static final String FEATURE = "timefold-insights";

    /**
     * Prepares the feature.
     *
     * @return
     * {@link FeatureBuildItem} for {@code timefold-insights}.
     */
    @BuildStep
    FeatureBuildItem feature() {
        return new FeatureBuildItem(FEATURE);
    }

    @BuildStep
    NativeImageResourceBuildItem nativeImageResourceBuildItem() {
        // Instruct native image to add the application.properties file to the native image.
        return new NativeImageResourceBuildItem("application.properties");
    }
}
