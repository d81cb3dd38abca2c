/*
 * Adds one step, SdkBuildStep, to a Quarkus unit test's build chain; the step records a call to
 * ModelBuildInfoRecorder.create for static init and registers its result as a singleton
 * ModelBuildInfo bean. The test injects that bean and checks it equals what the step recorded at
 * build time.
 */
package ai.timefold.solver.service.quarkus.deployment;

import static org.assertj.core.api.Assertions.assertThat;

import ai.timefold.solver.service.definition.internal.descriptor.ModelBuildInfo;

import io.quarkus.arc.deployment.SyntheticBeanBuildItem;
import io.quarkus.builder.BuildContext;
import io.quarkus.deployment.builditem.StaticBytecodeRecorderBuildItem;
import io.quarkus.deployment.recording.BytecodeRecorderImpl;
import io.quarkus.test.QuarkusUnitTest;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class ModelBuildInfoRecorderTest {

    /**
     * The SDK's step runs in the build's class loader, as a processor's steps do.
     */
    @RegisterExtension
    static final QuarkusUnitTest TEST = new QuarkusUnitTest()
            .withApplicationRoot(root -> root.addClasses(SdkBuildStep.class, ModelBuildInfoRecorder.class))
            .addBuildChainCustomizer(chain -> chain.addBuildStep(context -> {
                // The reflective constructor call needs SdkBuildStep public with a public
                // no-argument constructor; failures are rethrown unchecked because the step's
                // lambda cannot throw checked exceptions.
                try {
                    ((Consumer<BuildContext>) Class.forName(SdkBuildStep.class.getName(), true,
                            Thread.currentThread().getContextClassLoader()).getConstructor().newInstance()).accept(context);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }).produces(SyntheticBeanBuildItem.class).produces(StaticBytecodeRecorderBuildItem.class).build());

    @Inject
    ModelBuildInfo modelBuildInfo;

    @Test
    void buildTimeInfoIsTheBeanAtRunTime() {
        assertThat(modelBuildInfo).isEqualTo(SdkBuildStep.buildInfo());
    }

    /**
     * Plays the SDK's build step: the recorder's supplier, recorded at static init, gives the ModelBuildInfo bean.
     */
    public static class SdkBuildStep implements Consumer<BuildContext> {

        static ModelBuildInfo buildInfo() {
            // Built anew on each call, so the run-time check compares separate objects and relies
            // on ModelBuildInfo's equals.
            return new ModelBuildInfo("1.4.0", "1.30.0", "2026-01-05T10:15:30+01:00", "main", "c0ffee");
        }

        @Override
        public void accept(BuildContext context) {
            // The first argument true makes this a static-init recorder, matching the
            // StaticBytecodeRecorderBuildItem produced below.
            var recorder = new BytecodeRecorderImpl(true, "ModelBuildInfoRecorderTest", "record", "0", false);
            context.produce(SyntheticBeanBuildItem.configure(ModelBuildInfo.class).scope(Singleton.class)
                    .supplier(recorder.getRecordingProxy(ModelBuildInfoRecorder.class).create(buildInfo())).done());
            // Registering the recorder is what gets its recorded calls generated and run at
            // startup; the supplier above depends on it.
            context.produce(new StaticBytecodeRecorderBuildItem(recorder));
        }
    }
}
