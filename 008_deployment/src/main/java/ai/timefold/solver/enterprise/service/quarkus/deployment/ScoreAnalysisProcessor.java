/*
 * For the application's solver model, generates a score analysis service bean and a caching,
 * event-aware score analysis facade bean, but only when the REST components include a REST
 * resource. Gizmo writes both classes through one GeneratedBeanGizmoAdaptor as application-scoped
 * subclasses of abstract parents looked up in the combined index. The parents are parameterized by
 * the model's score, justification, model, input, output, config-override and metrics types. Each
 * bean gets a no-arg constructor and an @Inject constructor that forwards its arguments to the
 * parent's second listed constructor. The service may override supportsJustifications, and the
 * facade gets three @Incoming handlers that pass events from fixed channels to the parent's
 * methods.
 */
package ai.timefold.solver.enterprise.service.quarkus.deployment;

import java.lang.reflect.Modifier;

import ai.timefold.solver.core.api.solver.SolutionManager;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisServiceBase;
import ai.timefold.solver.service.definition.api.ModelConstraintJustification;
import ai.timefold.solver.service.definition.api.enrichment.SolverModelEnrichmentDirectorService;
import ai.timefold.solver.service.definition.internal.events.BestSolutionEvent;
import ai.timefold.solver.service.definition.internal.events.FinalBestSolutionEvent;
import ai.timefold.solver.service.definition.internal.events.InitSolutionEvent;
import ai.timefold.solver.service.definition.internal.storage.AbstractStorageService;
import ai.timefold.solver.service.quarkus.deployment.builditem.ModelComponentsBuildItem;
import ai.timefold.solver.service.quarkus.deployment.builditem.ModelConvertorBuildItem;
import ai.timefold.solver.service.quarkus.deployment.builditem.RestComponentsBuildItem;
import ai.timefold.solver.service.quarkus.deployment.util.ProcessorUtils;

import io.quarkus.arc.deployment.GeneratedBeanBuildItem;
import io.quarkus.arc.deployment.GeneratedBeanGizmoAdaptor;
import io.quarkus.deployment.annotations.BuildProducer;
import io.quarkus.deployment.annotations.BuildStep;
import io.quarkus.deployment.builditem.CombinedIndexBuildItem;
import io.quarkus.gizmo.ClassCreator;
import io.quarkus.gizmo.MethodCreator;
import io.quarkus.gizmo.MethodDescriptor;
import io.quarkus.gizmo.ResultHandle;
import io.quarkus.gizmo.SignatureBuilder;
import io.quarkus.gizmo.Type;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import org.jboss.jandex.AnnotationInstance;
import org.jboss.jandex.ClassInfo;
import org.jboss.jandex.DotName;
import org.jboss.jandex.IndexView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScoreAnalysisProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScoreAnalysisProcessor.class);

    /**
     * Parent of the generated service; its simple name also forms the generated name suffix, e.g.
     * MySolverModel_AbstractScoreAnalysisService.
     */
    private static final DotName SCORE_ANALYSIS_SERVICE = DotName.createSimple(
            "ai.timefold.solver.enterprise.service.worker.impl.analysis.AbstractScoreAnalysisService");
    /**
     * Parent of the generated facade; unlike the service, the facade's generated name uses the
     * fixed suffix _CachingEventAwareScoreAnalysisFacade, not this class's simple name.
     */
    private static final DotName CACHING_EVENT_AWARE_SCORE_ANALYSIS_FACADE = DotName.createSimple(
            "ai.timefold.solver.enterprise.service.worker.impl.analysis.AbstractCachingEventAwareScoreAnalysisFacade");

    /**
     * The model's simple name and a suffix are appended directly after the trailing dot.
     */
    private static final String SCORE_ANALYSIS_GENERATED_PACKAGE = "ai.timefold.platform.generated.analysis.";

    /**
     * Generate the score analysis service and the caching event aware score analysis facade for the model.
     *
     * @param combinedIndexBuildItem combined index merging the application and the runner jars.
     * @param modelComponents model components of the application.
     * @param modelConvertorBuildItem model convertor bean of the application.
     * @param restComponentsBuildItem REST components of the application.
     * @param generatedClasses producer of the build item to push additional information to the Quarkus build.
     */
    @BuildStep
    void generateScoreAnalysisBeans(CombinedIndexBuildItem combinedIndexBuildItem,
            ModelComponentsBuildItem modelComponents,
            ModelConvertorBuildItem modelConvertorBuildItem,
            RestComponentsBuildItem restComponentsBuildItem,
            BuildProducer<GeneratedBeanBuildItem> generatedClasses) {
        // With no REST resource present, neither bean is generated and the index is not consulted.
        if (restComponentsBuildItem.getRestResource().isEmpty()) {
            LOGGER.debug("No rest resource found, skipping score analysis beans generation.");
            return;
        }
        // Both generators share this adaptor, so each emitted class reaches the build through the
        // same producer.
        final GeneratedBeanGizmoAdaptor generatedBeanAdaptor = new GeneratedBeanGizmoAdaptor(generatedClasses);
        final IndexView combinedIndex = combinedIndexBuildItem.getIndex();

        generateScoreAnalysisService(combinedIndex, modelComponents, generatedBeanAdaptor);
        generateCachingEventAwareScoreAnalysisFacade(combinedIndex, modelComponents, modelConvertorBuildItem,
                generatedBeanAdaptor);
    }

    /**
     * Emits the service subclass in order: signature and scope, constructor check, no-arg
     * constructor, injected SolutionManager constructor, optional supportsJustifications method,
     * then close to write the class.
     */
    private void generateScoreAnalysisService(final IndexView combinedIndex, ModelComponentsBuildItem modelComponents,
            GeneratedBeanGizmoAdaptor generatedBeanAdaptor) {
        final ClassInfo scoreAnalysisServiceClass =
                combinedIndex.getClassByName(SCORE_ANALYSIS_SERVICE);
        final String generatedName = SCORE_ANALYSIS_GENERATED_PACKAGE +
                modelComponents.getSolverModel().simpleName() + "_" + scoreAnalysisServiceClass.simpleName();

        // Application scoped bean extending the score analysis service, typed by score, justification and solver model.
        ClassCreator beanCreator = ClassCreator.builder()
                .classOutput(generatedBeanAdaptor)
                .className(generatedName)
                .signature(SignatureBuilder.forClass()
                        .setSuperClass(Type.parameterizedType(
                                Type.classType(scoreAnalysisServiceClass.name()),
                                Type.classType(modelComponents.getModelScoreClass().name()),
                                Type.classType(modelComponents.getModelConstraintJustification().name()),
                                Type.classType(modelComponents.getSolverModel().name()))))
                .build();
        beanCreator.addAnnotation(ApplicationScoped.class);

        // This check runs before any constructor is generated, because the injected constructor
        // delegates to the parent by index.
        ProcessorUtils.requireDefaultAndParameterizedConstructor(scoreAnalysisServiceClass);

        ProcessorUtils.createDefaultConstructor(beanCreator, generatedName);

        // Injected constructor taking the SolutionManager and delegating to the parent's parameterized constructor.
        final MethodCreator constructorParams = beanCreator.getMethodCreator(MethodDescriptor.ofConstructor(generatedName,
                SolutionManager.class.getCanonicalName()))
                .setSignature(SignatureBuilder.forMethod()
                        .addParameterType(Type.parameterizedType(
                                Type.classType(SolutionManager.class),
                                Type.classType(modelComponents.getSolverModel().name()),
                                Type.classType(modelComponents.getModelScoreClass().name())))
                        .build());
        constructorParams.addAnnotation(Inject.class);
        ResultHandle thisObj = constructorParams.getThis();
        // The second listed constructor in the index is taken as the one-argument constructor, and
        // the SolutionManager parameter is passed to it unchanged.
        constructorParams.invokeSpecialMethod(
                scoreAnalysisServiceClass.constructors().get(1), // Parameterized constructor.
                thisObj,
                constructorParams.getMethodParam(0));
        constructorParams.returnValue(thisObj);
        constructorParams.close();

        // Public supportsJustifications() returning true, only when a constraint justification implementation exists.
        try {
            // Called only for its effect: the returned value is ignored, and an
            // IllegalStateException thrown here skips the method generation below.
            ProcessorUtils.getFirstImplementorOf(
                    DotName.createSimple(ModelConstraintJustification.class), combinedIndex);
            // This method is generated only when the lookup above did not throw; otherwise the
            // generated class declares no supportsJustifications method of its own.
            MethodCreator supportsJustificationsMethod =
                    beanCreator.getMethodCreator("supportsJustifications", boolean.class)
                            .setModifiers(Modifier.PUBLIC);
            // The body is constant: it loads true and returns it.
            supportsJustificationsMethod.returnValue(supportsJustificationsMethod.load(true));
            supportsJustificationsMethod.close();
        } catch (IllegalStateException e) {
            // No constraint justification support.
        }

        // Closed outside the try, so the class is written whether or not the
        // supportsJustifications method was added.
        beanCreator.close();
    }

    /**
     * Emits the facade subclass with eight type arguments, two constructors and three message
     * handlers; the model convertor bean's type comes from its build item and becomes the fourth
     * injected parameter.
     */
    private void generateCachingEventAwareScoreAnalysisFacade(final IndexView combinedIndex,
            ModelComponentsBuildItem modelComponents,
            ModelConvertorBuildItem modelConvertorBuildItem,
            GeneratedBeanGizmoAdaptor classOutput) {
        final ClassInfo scoreAnalysisFacadeClass =
                combinedIndex.getClassByName(CACHING_EVENT_AWARE_SCORE_ANALYSIS_FACADE);
        // Example result:
        // ai.timefold.platform.generated.analysis.MySolverModel_CachingEventAwareScoreAnalysisFacade.
        final String generatedClassName = SCORE_ANALYSIS_GENERATED_PACKAGE +
                modelComponents.getSolverModel().simpleName() + "_CachingEventAwareScoreAnalysisFacade";

        // Application scoped bean extending the caching event aware score analysis facade, typed by the model components.
        Type.ParameterizedType superClass = Type.parameterizedType(
                Type.classType(scoreAnalysisFacadeClass.name()),
                Type.classType(modelComponents.getModelScoreClass().name()),
                Type.classType(modelComponents.getModelConstraintJustification().name()),
                Type.classType(modelComponents.getSolverModel().name()),

                Type.classType(modelComponents.getModelInput().name()),
                Type.classType(modelComponents.getModelOutput().name()),
                Type.classType(modelComponents.getModelConfigOverrides().name()),

                Type.classType(modelComponents.getModelInputMetrics().name()),
                Type.classType(modelComponents.getModelOutputMetrics().name()));
        final ClassCreator beanCreator = ClassCreator.builder()
                .classOutput(classOutput)
                .className(generatedClassName)
                .signature(SignatureBuilder.forClass()
                        .setSuperClass(superClass))
                .build();
        beanCreator.addAnnotation(ApplicationScoped.class);

        // Checked before the constructors that delegate to the parent's are generated.
        ProcessorUtils.requireDefaultAndParameterizedConstructor(scoreAnalysisFacadeClass);

        ProcessorUtils.createDefaultConstructor(beanCreator, generatedClassName);

        // As a DotName, its string form supplies the erased type in the constructor descriptor,
        // and classType turns it into the generic parameter type.
        final DotName modelConvertorBean = modelConvertorBuildItem.getModelConvertorBean();

        // Injected constructor taking the score analysis service, storage service, enrichment director and model
        // convertor, delegating to the parent's parameterized constructor.
        final MethodCreator constructorParams = beanCreator.getMethodCreator(MethodDescriptor.ofConstructor(generatedClassName,
                ScoreAnalysisServiceBase.class.getCanonicalName(),
                AbstractStorageService.class.getCanonicalName(),
                SolverModelEnrichmentDirectorService.class.getCanonicalName(),
                modelConvertorBean.toString()))
                .setSignature(SignatureBuilder.forMethod()
                        .addParameterType(Type.classType(ScoreAnalysisServiceBase.class))
                        .addParameterType(
                                Type.parameterizedType(
                                        Type.classType(AbstractStorageService.class),
                                        Type.classType(modelComponents.getModelInput().name()),
                                        Type.classType(modelComponents.getModelConfigOverrides().name()),
                                        Type.classType(modelComponents.getModelInputMetrics().name()),
                                        Type.classType(modelComponents.getModelOutputMetrics().name()),
                                        Type.classType(modelComponents.getModelOutput().name()),
                                        Type.classType(modelComponents.getModelScoreClass().name()),
                                        Type.classType(modelComponents.getModelConstraintJustification().name())))
                        .addParameterType(Type.classType(SolverModelEnrichmentDirectorService.class))
                        .addParameterType(Type.classType(modelConvertorBean))
                        .build());
        constructorParams.addAnnotation(Inject.class);
        ResultHandle thisObj = constructorParams.getThis();
        // Forwards the four injected arguments by position, so the parent's second listed
        // constructor must take the score analysis service, storage service, enrichment director
        // and convertor in that order.
        constructorParams.invokeSpecialMethod(
                scoreAnalysisFacadeClass.constructors().get(1), // Parameterized constructor.
                thisObj,
                constructorParams.getMethodParam(0),
                constructorParams.getMethodParam(1),
                constructorParams.getMethodParam(2),
                constructorParams.getMethodParam(3));
        constructorParams.returnValue(thisObj);
        constructorParams.close();

        // Solution event handlers annotated with @Incoming, each delegating to the parent's method.
        createIncomingForSolutionEvent(beanCreator, "onInitSolution", "init-schedule-solution", InitSolutionEvent.class);

        // Each event type has its own channel and handler: best-solution events on
        // schedule-solution go to onBestSolution, separate from the init and final channels.
        createIncomingForSolutionEvent(beanCreator, "onBestSolution", "schedule-solution", BestSolutionEvent.class);

        createIncomingForSolutionEvent(beanCreator, "onFinalBestSolution", "schedule-final-solution",
                FinalBestSolutionEvent.class);

        // Writes the facade class with its constructors and all three handlers.
        beanCreator.close();
    }

    private void createIncomingForSolutionEvent(ClassCreator beanCreator, String methodName, String channel,
            Class<?> paramType) {
        // The descriptor names the superclass as owner, so the invokespecial below reaches the
        // parent's implementation instead of recursing into this override, while the method itself
        // is added to the generated class.
        final MethodCreator processSolutionEventAsIncoming = beanCreator
                .getMethodCreator(MethodDescriptor.ofMethod(beanCreator.getSuperClass(), methodName, void.class, paramType))
                .setSignature(SignatureBuilder.forMethod()
                        .addParameterType(Type.classType(paramType))
                        .build());
        // The annotation type is named by a string, so no class literal for it is needed here; its
        // value attribute carries the channel name.
        processSolutionEventAsIncoming.addAnnotation(AnnotationInstance.builder(
                DotName.createSimple("org.eclipse.microprofile.reactive.messaging.Incoming"))
                .add("value", channel)
                .build());
        processSolutionEventAsIncoming.invokeSpecialMethod(
                processSolutionEventAsIncoming.getMethodDescriptor(),
                processSolutionEventAsIncoming.getThis(),
                processSolutionEventAsIncoming.getMethodParam(0));
        // For this void method, returnValue(null) emits a plain return.
        processSolutionEventAsIncoming.returnValue(null);
        processSolutionEventAsIncoming.close();
    }
}
