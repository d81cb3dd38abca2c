// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.descriptor;

import io.quarkus.runtime.annotations.RecordableConstructor;

/**
 * How the model was built; the build time is an ISO offset date-time or null.
 */
public record ModelBuildInfo(String version, String solverVersion, String buildTime, String branch, String buildCommit) {

    @RecordableConstructor
    public ModelBuildInfo {
    }
}
