// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.quarkus.deployment.builditem;

import io.quarkus.builder.item.SimpleBuildItem;

import java.util.Optional;

import org.jboss.jandex.ClassInfo;

/**
 * The model's REST interface, when the application has one.
 */
public final class RestComponentsBuildItem extends SimpleBuildItem {

    private final ClassInfo restResource;

    public RestComponentsBuildItem(ClassInfo restResource) {
        this.restResource = restResource;
    }

    public Optional<ClassInfo> getRestResource() {
        return Optional.ofNullable(restResource);
    }
}
