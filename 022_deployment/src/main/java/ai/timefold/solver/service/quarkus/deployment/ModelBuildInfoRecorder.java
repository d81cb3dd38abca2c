/*
 * Wraps a build-time ModelBuildInfo in a supplier that Quarkus replays at runtime.
 */
package ai.timefold.solver.service.quarkus.deployment;

import ai.timefold.solver.service.definition.internal.descriptor.ModelBuildInfo;

import io.quarkus.runtime.annotations.Recorder;

import java.util.function.Supplier;

@Recorder
public class ModelBuildInfoRecorder {

    public Supplier<ModelBuildInfo> create(ModelBuildInfo modelBuildInfo) {
        // Each get returns the same captured instance.
        return () -> modelBuildInfo;
    }

}
