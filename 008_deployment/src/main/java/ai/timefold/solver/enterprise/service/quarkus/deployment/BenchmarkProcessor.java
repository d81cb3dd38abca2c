/*
 * Generates two application-scoped beans for the application's solver model with Gizmo, but only
 * when the combined Jandex index contains the benchmark runner class. One bean subclasses the
 * benchmark runner parent and the other subclasses the dataset runner parent, and both are
 * parameterized by the model's input and config-override types. The single @BuildStep checks for
 * benchmark support and then calls both generators, which share one GeneratedBeanGizmoAdaptor so
 * each emitted class reaches the build as a GeneratedBeanBuildItem. The dataset runner bean also
 * gets a no-arg constructor, an @Inject constructor that forwards five collaborators to its
 * parent, and a getTypeReference method backed by a generated TypeReference subclass. Generated
 * names join a fixed package, the solver model's simple name and the runner's simple name.
 */
package ai.timefold.solver.enterprise.service.quarkus.deployment;

import java.lang.reflect.Modifier;

import ai.timefold.solver.service.definition.api.domain.ModelRequest;
import ai.timefold.solver.service.quarkus.deployment.builditem.ModelComponentsBuildItem;
import ai.timefold.solver.service.quarkus.deployment.util.ProcessorUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.quarkus.arc.deployment.GeneratedBeanBuildItem;
import io.quarkus.arc.deployment.GeneratedBeanGizmoAdaptor;
import io.quarkus.deployment.annotations.BuildProducer;
import io.quarkus.deployment.annotations.BuildStep;
import io.quarkus.deployment.builditem.CombinedIndexBuildItem;
import io.quarkus.gizmo.ClassCreator;
import io.quarkus.gizmo.ClassOutput;
import io.quarkus.gizmo.MethodCreator;
import io.quarkus.gizmo.MethodDescriptor;
import io.quarkus.gizmo.ResultHandle;
import io.quarkus.gizmo.SignatureBuilder;
import io.quarkus.gizmo.Type;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import org.jboss.jandex.ClassInfo;
import org.jboss.jandex.DotName;
import org.jboss.jandex.IndexView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BenchmarkProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(BenchmarkProcessor.class);

    /**
     * Looked up in the combined index, where its presence is the only signal that benchmark
     * support is on the classpath; its simple name also forms the suffix of the generated
     * benchmark runner class name.
     */
    private static final DotName BENCHMARK_RUNNER =
            DotName.createSimple("ai.timefold.solver.enterprise.service.test.api.benchmark.BenchmarkRunner");
    /**
     * Superclass of the generated benchmark runner bean; if the index lacks it, the build fails
     * with IllegalStateException instead of emitting a subclass of an unknown type.
     */
    private static final DotName BENCHMARK_RUNNER_PARENT =
            DotName.createSimple("ai.timefold.solver.enterprise.service.test.impl.benchmark.AbstractBenchmarkRunner");

    /**
     * Only its simple name is used here, as the suffix of the generated dataset runner name, e.g.
     * MySolverModel_DatasetRunner.
     */
    private static final DotName DATASET_RUNNER =
            DotName.createSimple("ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.DatasetRunner");
    private static final DotName DATASET_RUNNER_PARENT =
            DotName.createSimple("ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.AbstractDatasetRunner");
    /**
     * The DotNames from here through OBJECT_MAPPER give, in this order, the five parameter types
     * of the generated injected constructor; the parent's parameterized constructor must take them
     * in the same order, because arguments are forwarded by position.
     */
    private static final DotName DATASET_CONFIG_MAPPER = DotName.createSimple(
            "ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetConfigMapper");
    private static final DotName DATASET_SUBMITTER = DotName.createSimple(
            "ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetSubmitter");
    private static final DotName DATASET_RUN_STARTER = DotName.createSimple(
            "ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetRunStarter");
    private static final DotName DATASET_REMOVER = DotName.createSimple(
            "ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetRemover");

    private static final DotName OBJECT_MAPPER = DotName.createSimple(ObjectMapper.class);

    /**
     * Ends in a dot so names can be appended directly; for a model named MySolverModel the
     * benchmark bean becomes
     * ai.timefold.platform.generated.benchmark.MySolverModel_BenchmarkRunner.
     */
    private static final String BENCHMARK_RUNNER_GENERATED_PACKAGE = "ai.timefold.platform.generated.benchmark.";

    /**
     * Generate the benchmark runner beans for the model.
     *
     * @param combinedIndexBuildItem combined index merging the application and the runner jars.
     * @param modelComponents model components of the application.
     * @param generatedClasses producer of the build item to push additional information to the Quarkus build.
     */
    @BuildStep
    void generateBenchmarkRunnerBeans(CombinedIndexBuildItem combinedIndexBuildItem,
            ModelComponentsBuildItem modelComponents,
            BuildProducer<GeneratedBeanBuildItem> generatedClasses) {
        final IndexView combinedIndex = combinedIndexBuildItem.getIndex();
        final ClassInfo benchmarkRunner =
                combinedIndex.getClassByName(BENCHMARK_RUNNER);
        // Without the runner class in the index no beans are generated, and the parent-class
        // checks in the generators are never reached.
        if (benchmarkRunner == null) { // Nothing to do.
            LOGGER.debug("No benchmark support found, skipping benchmark runner beans generation.");
            return;
        }
        // One adaptor serves both generators, so every class they write, including the nested
        // TypeReference subclass, goes through the same producer.
        final GeneratedBeanGizmoAdaptor generatedBeanAdaptor = new GeneratedBeanGizmoAdaptor(generatedClasses);
        generateBenchmarkRunnerBean(combinedIndex, modelComponents, generatedBeanAdaptor);
        generateDatasetRunnerBean(combinedIndex, modelComponents, generatedBeanAdaptor);
    }

    private void generateBenchmarkRunnerBean(final IndexView combinedIndex,
            ModelComponentsBuildItem modelComponents,
            GeneratedBeanGizmoAdaptor generatedBeanAdaptor) {
        final ClassInfo benchmarkRunnerClass = combinedIndex.getClassByName(BENCHMARK_RUNNER);
        final String generatedName = BENCHMARK_RUNNER_GENERATED_PACKAGE +
                modelComponents.getSolverModel().simpleName() + "_" + benchmarkRunnerClass.simpleName();
        final ClassInfo benchmarkRunnerParentClass = combinedIndex.getClassByName(BENCHMARK_RUNNER_PARENT);
        if (benchmarkRunnerParentClass == null) {
            throw new IllegalStateException("BenchmarkRunner parent class not found: " + BENCHMARK_RUNNER_PARENT);
        }

        // Application scoped bean extending the benchmark runner parent, typed by the model input and config overrides.
        ClassCreator beanCreator = ClassCreator.builder()
                .classOutput(generatedBeanAdaptor)
                .className(generatedName)
                .signature(SignatureBuilder.forClass()
                        .setSuperClass(Type.parameterizedType(
                                Type.classType(benchmarkRunnerParentClass.name()),
                                Type.classType(modelComponents.getModelInput().name()),
                                Type.classType(modelComponents.getModelConfigOverrides().name()))))
                .build();
        beanCreator.addAnnotation(ApplicationScoped.class);

        // Closing the creator writes the class to the adaptor; the class is emitted only at this
        // point.
        beanCreator.close();
    }

    /**
     * Builds the dataset runner bean in a fixed sequence: parent lookup and check, class
     * signature, scope annotation, both constructors, getTypeReference, then close to write the
     * class.
     */
    private void generateDatasetRunnerBean(final IndexView combinedIndex,
            ModelComponentsBuildItem modelComponents,
            GeneratedBeanGizmoAdaptor generatedBeanAdaptor) {
        final ClassInfo datasetRunnerClass = combinedIndex.getClassByName(DATASET_RUNNER);
        final ClassInfo datasetRunnerParentClass =
                combinedIndex.getClassByName(DATASET_RUNNER_PARENT);
        if (datasetRunnerParentClass == null) {
            throw new IllegalStateException("DatasetRunner parent class not found: " + DATASET_RUNNER_PARENT);
        }
        final String generatedName = BENCHMARK_RUNNER_GENERATED_PACKAGE +
                modelComponents.getSolverModel().simpleName() + "_" + datasetRunnerClass.simpleName();

        // Application scoped bean extending the dataset runner parent, typed by the model input and config overrides.
        ClassCreator beanCreator = ClassCreator.builder()
                .classOutput(generatedBeanAdaptor)
                .className(generatedName)
                .signature(SignatureBuilder.forClass()
                        .setSuperClass(Type.parameterizedType(
                                Type.classType(datasetRunnerParentClass.name()),
                                Type.classType(modelComponents.getModelInput().name()),
                                Type.classType(modelComponents.getModelConfigOverrides().name()))))
                .build();
        beanCreator.addAnnotation(ApplicationScoped.class);

        // This check runs before any constructor is generated, because the generated constructors
        // delegate to the parent's constructors.
        ProcessorUtils.requireDefaultAndParameterizedConstructor(datasetRunnerParentClass);
        // The no-arg constructor sits alongside the @Inject constructor generated next, and the
        // container uses the @Inject one to create the bean.
        ProcessorUtils.createDefaultConstructor(beanCreator, generatedName);

        createParameterizedConstructor(beanCreator, generatedName, datasetRunnerParentClass);

        // This also writes the nested TypeReference subclass through the same adaptor, before this
        // bean's class is closed.
        createGetTypeReferenceMethod(beanCreator, generatedName, modelComponents, generatedBeanAdaptor);

        beanCreator.close();
    }

    private static void createParameterizedConstructor(ClassCreator beanCreator, String generatedName, ClassInfo superClass) {
        // The descriptor lists the erased class names, while setSignature records the same five
        // types as the generic signature, in the same order.
        MethodCreator constructorWithParams = beanCreator.getMethodCreator(MethodDescriptor.ofConstructor(
                generatedName,
                DATASET_CONFIG_MAPPER.toString(),
                DATASET_SUBMITTER.toString(),
                DATASET_RUN_STARTER.toString(),
                DATASET_REMOVER.toString(),
                OBJECT_MAPPER.toString()))
                .setSignature(SignatureBuilder.forMethod()
                        .addParameterType(Type.classType(DATASET_CONFIG_MAPPER))
                        .addParameterType(Type.classType(DATASET_SUBMITTER))
                        .addParameterType(Type.classType(DATASET_RUN_STARTER))
                        .addParameterType(Type.classType(DATASET_REMOVER))
                        .addParameterType(Type.classType(OBJECT_MAPPER))
                        .build());
        constructorWithParams.addAnnotation(Inject.class);
        ResultHandle thisObj = constructorWithParams.getThis();
        // Takes the superclass's second listed constructor from the index and relies on it being
        // the five-argument one, since the parameters are passed through unchanged by position.
        constructorWithParams.invokeSpecialMethod(
                superClass.constructors().get(1),
                thisObj,
                constructorWithParams.getMethodParam(0),
                constructorWithParams.getMethodParam(1),
                constructorWithParams.getMethodParam(2),
                constructorWithParams.getMethodParam(3),
                constructorWithParams.getMethodParam(4));
        // return
        constructorWithParams.returnValue(thisObj);
        constructorWithParams.close();
    }

    /**
     * Adds a protected getTypeReference whose generic return type is
     * TypeReference<ModelRequest<Input, ConfigOverrides>>, with both types taken from the model
     * components; the erased descriptor only declares TypeReference.
     */
    private static void createGetTypeReferenceMethod(
            ClassCreator beanCreator,
            String generatedName,
            ModelComponentsBuildItem modelComponents,
            GeneratedBeanGizmoAdaptor generatedBeanAdaptor) {

        MethodCreator getTypeReference = beanCreator
                .getMethodCreator(MethodDescriptor.ofMethod(generatedName, "getTypeReference", TypeReference.class))
                .setModifiers(Modifier.PROTECTED)
                .setSignature(SignatureBuilder.forMethod()
                        .setReturnType(Type.parameterizedType(
                                Type.classType(TypeReference.class),
                                Type.parameterizedType(
                                        Type.classType(ModelRequest.class),
                                        Type.classType(modelComponents.getModelInput().name()),
                                        Type.classType(modelComponents.getModelConfigOverrides().name()))))
                        .build());

        // The code that creates the instance goes into getTypeReference's body, so each call of
        // the generated method builds a new TypeReference object.
        ResultHandle typeRefInstance = createTypeReferenceSubclass(
                generatedBeanAdaptor,
                generatedName,
                getTypeReference,
                modelComponents);

        getTypeReference.returnValue(typeRefInstance);
        getTypeReference.close();
    }

    /**
     * Writes a final class that extends TypeReference with the full ModelRequest generic type,
     * then adds code to callerMethod that creates an instance and returns its handle. Jackson's
     * TypeReference reads its type argument from the subclass's generic superclass, so the class
     * signature is what carries the model types.
     */
    private static ResultHandle createTypeReferenceSubclass(
            ClassOutput classOutput,
            String ownerClassName,
            MethodCreator callerMethod,
            ModelComponentsBuildItem modelComponents) {

        // For example, owner ai.timefold.platform.generated.benchmark.MySolverModel_DatasetRunner
        // gives
        // ai.timefold.platform.generated.benchmark.MySolverModel_DatasetRunner$TypeReferenceImpl.
        String typeRefSubclassName = ownerClassName + "$TypeReferenceImpl";

        // try-with-resources closes the creator, so the subclass is written before the constructor
        // call that refers to it is returned.
        try (ClassCreator typeRefClassCreator = ClassCreator.builder()
                .classOutput(classOutput)
                .className(typeRefSubclassName)
                .superClass(TypeReference.class)
                .signature(SignatureBuilder.forClass().setSuperClass(Type.parameterizedType(
                        Type.classType(TypeReference.class),
                        Type.parameterizedType(
                                Type.classType(ModelRequest.class),
                                Type.classType(modelComponents.getModelInput().name()),
                                Type.classType(modelComponents.getModelConfigOverrides().name()))))
                        .build())
                .setFinal(true)
                .build()) {

            // The class's only member is this no-arg constructor, which the code below calls.
            ProcessorUtils.createDefaultConstructor(typeRefClassCreator, typeRefSubclassName);
        }

        // The subclass only carries the generic type, so the no-arg constructor is enough.
        return callerMethod.newInstance(
                MethodDescriptor.ofConstructor(typeRefSubclassName));
    }
}
