// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.quarkus.deployment.builditem;

import io.quarkus.builder.item.SimpleBuildItem;

import org.jboss.jandex.ClassInfo;

/**
 * The model's own classes, as the SDK's build finds them in the application.
 */
public final class ModelComponentsBuildItem extends SimpleBuildItem {

    private final ClassInfo solverModel;
    private final ClassInfo modelInput;
    private final ClassInfo modelOutput;
    private final ClassInfo modelConfigOverrides;
    private final ClassInfo modelScoreClass;
    private final ClassInfo modelConstraintJustification;
    private final ClassInfo modelInputMetrics;
    private final ClassInfo modelOutputMetrics;

    public ModelComponentsBuildItem(ClassInfo solverModel, ClassInfo modelInput, ClassInfo modelOutput,
            ClassInfo modelConfigOverrides, ClassInfo modelScoreClass, ClassInfo modelConstraintJustification,
            ClassInfo modelInputMetrics, ClassInfo modelOutputMetrics) {
        this.solverModel = solverModel;
        this.modelInput = modelInput;
        this.modelOutput = modelOutput;
        this.modelConfigOverrides = modelConfigOverrides;
        this.modelScoreClass = modelScoreClass;
        this.modelConstraintJustification = modelConstraintJustification;
        this.modelInputMetrics = modelInputMetrics;
        this.modelOutputMetrics = modelOutputMetrics;
    }

    public ClassInfo getSolverModel() {
        return solverModel;
    }

    public ClassInfo getModelInput() {
        return modelInput;
    }

    public ClassInfo getModelOutput() {
        return modelOutput;
    }

    public ClassInfo getModelConfigOverrides() {
        return modelConfigOverrides;
    }

    public ClassInfo getModelScoreClass() {
        return modelScoreClass;
    }

    public ClassInfo getModelConstraintJustification() {
        return modelConstraintJustification;
    }

    public ClassInfo getModelInputMetrics() {
        return modelInputMetrics;
    }

    public ClassInfo getModelOutputMetrics() {
        return modelOutputMetrics;
    }
}
