/*
 * Runs the score analysis and benchmark build processors outside a Quarkus build and collects
 * every bean they generate in one list. The processors are fed Jandex indexes of real classes plus
 * the small model declared at the bottom. A class loader then defines the generated bytes, so each
 * test can check by reflection the superclass type arguments, injection constructors, annotations
 * and channel names, and then instantiate and call the beans. Other tests feed indexes that leave
 * out a REST resource, a justification class or a parent class, to check when nothing is generated
 * and when the build fails.
 */
package ai.timefold.solver.enterprise.service.quarkus.deployment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ai.timefold.solver.core.api.domain.solution.ConstraintWeightOverrides;
import ai.timefold.solver.core.api.score.SimpleScore;
import ai.timefold.solver.core.api.score.analysis.ScoreAnalysis;
import ai.timefold.solver.core.api.solver.SolutionManager;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisService;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisServiceBase;
import ai.timefold.solver.enterprise.service.quarkus.deployment.it.EmployeeScheduleResource;
import ai.timefold.solver.enterprise.service.test.api.benchmark.BenchmarkRunner;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.AbstractBenchmarkRunner;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.AbstractDatasetRunner;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.DatasetRunner;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetConfigMapper;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetRemover;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetRunStarter;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.runner.helper.DatasetSubmitter;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.AbstractCachingEventAwareScoreAnalysisFacade;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.AbstractScoreAnalysisService;
import ai.timefold.solver.service.definition.api.ModelConvertor;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.ModelOutput;
import ai.timefold.solver.service.definition.api.SolverModel;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.api.domain.ModelConfig;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;
import ai.timefold.solver.service.definition.api.enrichment.SolverModelEnrichmentDirectorService;
import ai.timefold.solver.service.definition.internal.events.BestSolutionEvent;
import ai.timefold.solver.service.definition.internal.events.FinalBestSolutionEvent;
import ai.timefold.solver.service.definition.internal.events.InitSolutionEvent;
import ai.timefold.solver.service.definition.internal.storage.AbstractStorageService;
import ai.timefold.solver.service.quarkus.deployment.builditem.ModelComponentsBuildItem;
import ai.timefold.solver.service.quarkus.deployment.builditem.ModelConvertorBuildItem;
import ai.timefold.solver.service.quarkus.deployment.builditem.RestComponentsBuildItem;
import ai.timefold.solver.service.quarkus.deployment.defaults.EmptyModelConfigOverrides;
import ai.timefold.solver.service.quarkus.deployment.defaults.EmptyModelConstraintJustification;
import ai.timefold.solver.service.quarkus.deployment.defaults.EmptyModelInputMetrics;
import ai.timefold.solver.service.quarkus.deployment.defaults.EmptyModelOutputMetrics;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.quarkus.arc.deployment.GeneratedBeanBuildItem;
import io.quarkus.deployment.builditem.CombinedIndexBuildItem;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.microprofile.reactive.messaging.Incoming;
import org.jboss.jandex.DotName;
import org.jboss.jandex.Index;
import org.jboss.jandex.IndexView;
import org.junit.jupiter.api.Test;

/**
 * Calls the build steps as the Quarkus build does, with an index of the real classes, and loads what they generate.
 */
class ProcessorsTest {

    /**
     * Generated classes live under these prefixes; each check appends the rest of the name it
     * expects, such as AbstractScoreAnalysisService or BenchmarkRunner.
     */
    private static final String ANALYSIS = "ai.timefold.platform.generated.analysis.Schedule_";
    private static final String BENCHMARK = "ai.timefold.platform.generated.benchmark.Schedule_";

    /**
     * Collects each bean the processors emit through generated::add. JUnit makes a fresh test
     * instance per method by default, so every test starts with this list empty.
     */
    private final List<GeneratedBeanBuildItem> generated = new ArrayList<>();

    @Test
    void scoreAnalysisBeansAreGeneratedForTheModelAndWorkThroughTheirParents() throws Exception {
        // The processor finds the parent classes, the REST resource and the justification class
        // through this index, so each must be listed here.
        var index = Index.of(AbstractScoreAnalysisService.class, AbstractCachingEventAwareScoreAnalysisFacade.class,
                EmployeeScheduleResource.class, EmptyModelConstraintJustification.class);
        generateScoreAnalysisBeans(index, EmployeeScheduleResource.class);
        // The parent is the test's class loader, so types the generated code refers to resolve to
        // the same classes the test casts to.
        var loader = new GeneratedClassLoader(generated);

        var service = loader.loadClass(ANALYSIS + "AbstractScoreAnalysisService");
        // The type arguments come from the model components: the score, the justification class,
        // then Schedule.
        assertThat(service.getGenericSuperclass().getTypeName()).isEqualTo(generic(AbstractScoreAnalysisService.class,
                SimpleScore.class, EmptyModelConstraintJustification.class, Schedule.class));
        assertThat(service.isAnnotationPresent(ApplicationScoped.class)).isTrue();
        var serviceConstructor = service.getConstructor(SolutionManager.class);
        assertThat(serviceConstructor.isAnnotationPresent(Inject.class)).isTrue();
        assertThat(serviceConstructor.getGenericParameterTypes()[0].getTypeName())
                .isEqualTo(generic(SolutionManager.class, Schedule.class, SimpleScore.class));
        // Ignores its arguments and always returns a score of -2 with no constraints; that is the
        // score checked at the end.
        SolutionManager<Schedule, SimpleScore> solutionManager =
                (solution, fetchPolicy) -> new ScoreAnalysis<>(SimpleScore.of(-2), List.of());
        var serviceBean = (ScoreAnalysisService<SimpleScore, EmptyModelConstraintJustification, Schedule>) serviceConstructor
                .newInstance(solutionManager);
        // This is true because EmptyModelConstraintJustification is in the index; the next test
        // drops it and gets false.
        assertThat(serviceBean.supportsJustifications()).isTrue();

        var facade = loader.loadClass(ANALYSIS + "CachingEventAwareScoreAnalysisFacade");
        assertThat(facade.getGenericSuperclass().getTypeName()).isEqualTo(generic(
                AbstractCachingEventAwareScoreAnalysisFacade.class, SimpleScore.class,
                EmptyModelConstraintJustification.class, Schedule.class, Schedule.class, Schedule.class,
                EmptyModelConfigOverrides.class, EmptyModelInputMetrics.class, EmptyModelOutputMetrics.class));
        // The last constructor parameter is the convertor named by ModelConvertorBuildItem, typed
        // as ScheduleConvertor itself.
        var facadeConstructor = facade.getConstructor(ScoreAnalysisServiceBase.class, AbstractStorageService.class,
                SolverModelEnrichmentDirectorService.class, ScheduleConvertor.class);
        assertThat(facadeConstructor.isAnnotationPresent(Inject.class)).isTrue();
        // Parameter 1 is the storage service, whose type carries eight type arguments in this
        // exact order.
        assertThat(facadeConstructor.getGenericParameterTypes()[1].getTypeName()).isEqualTo(generic(
                AbstractStorageService.class, Schedule.class, EmptyModelConfigOverrides.class,
                EmptyModelInputMetrics.class, EmptyModelOutputMetrics.class, Schedule.class, SimpleScore.class,
                EmptyModelConstraintJustification.class));
        // getDeclaredMethod only sees methods declared on the generated class, so these checks
        // also prove that it redeclares each handler with its own channel.
        assertThat(incoming(facade, "onInitSolution", InitSolutionEvent.class)).isEqualTo("init-schedule-solution");
        assertThat(incoming(facade, "onBestSolution", BestSolutionEvent.class)).isEqualTo("schedule-solution");
        assertThat(incoming(facade, "onFinalBestSolution", FinalBestSolutionEvent.class))
                .isEqualTo("schedule-final-solution");

        // Storage and enrichment are null, so the two calls below must reach only the analysis
        // service and the convertor.
        var facadeBean = (AbstractCachingEventAwareScoreAnalysisFacade<?, ?, ?, ?, ?, ?, ?, ?>) facadeConstructor
                .newInstance(serviceBean, null, null, new ScheduleConvertor());
        // The event stores the solution under run id "run-1". Analyzing that id then yields the -2
        // returned by the solution manager above.
        facadeBean.onBestSolution(new BestSolutionEvent(new Metadata<>("run-1"), new Schedule(), "plan", "tenant"));
        assertThat(facadeBean.analyze("run-1", true).score()).isEqualTo(SimpleScore.of(-2));
    }

    @Test
    void scoreAnalysisNeedsARestResourceAndJustificationsNeedAnImplementation() throws Exception {
        var index = Index.of(AbstractScoreAnalysisService.class, AbstractCachingEventAwareScoreAnalysisFacade.class,
                EmployeeScheduleResource.class, EmptyModelConstraintJustification.class);
        // A null REST resource yields no beans at all. That leaves generated empty for the second
        // call below, so its loader sees only the second call's output.
        generateScoreAnalysisBeans(index, null);
        assertThat(generated).isEmpty();

        // This index leaves out EmptyModelConstraintJustification. The generated service then has
        // a public no-argument constructor and reports no justification support.
        generateScoreAnalysisBeans(Index.of(AbstractScoreAnalysisService.class,
                AbstractCachingEventAwareScoreAnalysisFacade.class, EmployeeScheduleResource.class),
                EmployeeScheduleResource.class);
        var service = new GeneratedClassLoader(generated).loadClass(ANALYSIS + "AbstractScoreAnalysisService");
        assertThat(((ScoreAnalysisService<?, ?, ?>) service.getConstructor().newInstance()).supportsJustifications())
                .isFalse();
    }

    @Test
    void benchmarkRunnersAreGeneratedWithTheModelRequestType() throws Exception {
        // Besides the two runner interfaces and their parents, the index lists the four helper
        // types taken by the dataset runner's injection constructor.
        var index = Index.of(BenchmarkRunner.class, AbstractBenchmarkRunner.class, DatasetRunner.class,
                AbstractDatasetRunner.class, DatasetConfigMapper.class, DatasetSubmitter.class, DatasetRunStarter.class,
                DatasetRemover.class);
        generateBenchmarkBeans(index);
        var loader = new GeneratedClassLoader(generated);

        var benchmarkRunner = loader.loadClass(BENCHMARK + "BenchmarkRunner");
        assertThat(benchmarkRunner.getGenericSuperclass().getTypeName()).isEqualTo(
                generic(AbstractBenchmarkRunner.class, Schedule.class, EmptyModelConfigOverrides.class));
        assertThat(benchmarkRunner.isAnnotationPresent(ApplicationScoped.class)).isTrue();
        // A public no-argument constructor exists alongside the injected one, so the class can be
        // created without arguments.
        assertThat(benchmarkRunner.getConstructor().newInstance()).isInstanceOf(BenchmarkRunner.class);

        var datasetRunner = loader.loadClass(BENCHMARK + "DatasetRunner");
        assertThat(datasetRunner.getGenericSuperclass().getTypeName()).isEqualTo(
                generic(AbstractDatasetRunner.class, Schedule.class, EmptyModelConfigOverrides.class));
        assertThat(datasetRunner.getConstructor().newInstance()).isInstanceOf(DatasetRunner.class);
        var constructor = datasetRunner.getConstructor(DatasetConfigMapper.class, DatasetSubmitter.class,
                DatasetRunStarter.class, DatasetRemover.class, ObjectMapper.class);
        assertThat(constructor.isAnnotationPresent(Inject.class)).isTrue();
        // The method is declared on the generated class and called by reflection, so setAccessible
        // is needed in case it is not public.
        var getTypeReference = datasetRunner.getDeclaredMethod("getTypeReference");
        getTypeReference.setAccessible(true);
        var modelRequest = generic(ModelRequest.class, Schedule.class, EmptyModelConfigOverrides.class);
        // generic(TypeReference.class) yields only the raw name. The ModelRequest argument is
        // appended by hand because it is itself parameterized.
        assertThat(getTypeReference.getGenericReturnType().getTypeName())
                .isEqualTo(generic(TypeReference.class) + "<" + modelRequest + ">");
        // Five null arguments are enough because getTypeReference uses none of them. TypeReference
        // reads its type from its subclass's generic superclass, so getType only shows the full
        // ModelRequest when the generated code keeps that signature.
        var typeReference = (TypeReference<?>) getTypeReference.invoke(constructor.newInstance(new Object[5]));
        assertThat(typeReference.getType().getTypeName()).isEqualTo(modelRequest);
    }

    @Test
    void benchmarkRunnersNeedTheBenchmarkRunnerAndItsParent() throws Exception {
        // Without BenchmarkRunner in the index, generation is skipped without an error.
        generateBenchmarkBeans(Index.of(DatasetRunner.class, AbstractDatasetRunner.class));
        assertThat(generated).isEmpty();
        // With BenchmarkRunner present but AbstractBenchmarkRunner missing, the processor fails
        // and names the missing parent.
        assertThatThrownBy(() -> generateBenchmarkBeans(Index.of(BenchmarkRunner.class)))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining(AbstractBenchmarkRunner.class.getName());
    }

    private void generateScoreAnalysisBeans(IndexView index, Class<?> restResource) throws IOException {
        // The same index serves as both views of the combined index. A resource class absent from
        // the index gives a null ClassInfo, the same as passing null.
        new ScoreAnalysisProcessor().generateScoreAnalysisBeans(new CombinedIndexBuildItem(index, index),
                components(), new ModelConvertorBuildItem(DotName.createSimple(ScheduleConvertor.class)),
                new RestComponentsBuildItem(restResource == null ? null : index.getClassByName(restResource)),
                generated::add);
    }

    private void generateBenchmarkBeans(IndexView index) throws IOException {
        new BenchmarkProcessor().generateBenchmarkRunnerBeans(new CombinedIndexBuildItem(index, index), components(),
                generated::add);
    }

    /**
     * The model's classes as the SDK's build hands them over, with the SDK's empty defaults.
     */
    private static ModelComponentsBuildItem components() throws IOException {
        // Schedule fills the first three slots, which is why the generated signatures above repeat
        // Schedule up to three times in a row.
        var model = Index.of(Schedule.class, EmptyModelConfigOverrides.class, SimpleScore.class,
                EmptyModelConstraintJustification.class, EmptyModelInputMetrics.class, EmptyModelOutputMetrics.class);
        return new ModelComponentsBuildItem(model.getClassByName(Schedule.class), model.getClassByName(Schedule.class),
                model.getClassByName(Schedule.class), model.getClassByName(EmptyModelConfigOverrides.class),
                model.getClassByName(SimpleScore.class), model.getClassByName(EmptyModelConstraintJustification.class),
                model.getClassByName(EmptyModelInputMetrics.class), model.getClassByName(EmptyModelOutputMetrics.class));
    }

    private static String incoming(Class<?> facade, String method, Class<?> event) throws NoSuchMethodException {
        // Throws NullPointerException if the method carries no @Incoming, and
        // NoSuchMethodException if it is only inherited.
        return facade.getDeclaredMethod(method, event).getAnnotation(Incoming.class).value();
    }

    private static String generic(Class<?> raw, Class<?>... arguments) {
        // Prints a type the way getTypeName does. generic(SolutionManager.class, Schedule.class,
        // SimpleScore.class) gives the SolutionManager name followed by
        // "<…ProcessorsTest$Schedule, …SimpleScore>", while no arguments give the raw name alone.
        return raw.getName() + (arguments.length == 0 ? ""
                : List.of(arguments).stream().map(Class::getName).collect(Collectors.joining(", ", "<", ">")));
    }

    /**
     * Plays the solver model, input and output roles at once; returning null means there are no
     * constraint weight overrides.
     */
    public static class Schedule implements SolverModel<SimpleScore>, ModelInput, ModelOutput {

        @Override
        public ConstraintWeightOverrides<SimpleScore> getConstraintWeightOverrides() {
            return null;
        }
    }

    /**
     * Returns the input unchanged, since input and solver model are the same class here.
     */
    public static class ScheduleConvertor
            implements ModelConvertor<SimpleScore, Schedule, EmptyModelConfigOverrides, Schedule, Schedule> {

        @Override
        public Schedule toSolverModel(Schedule modelInput, ModelConfig<EmptyModelConfigOverrides> modelConfig,
                Optional<Schedule> modelOutput) {
            return modelInput;
        }
    }

    private static class GeneratedClassLoader extends ClassLoader {

        /**
         * Maps dotted binary class names to their bytes.
         */
        private final Map<String, byte[]> classes;

        GeneratedClassLoader(List<GeneratedBeanBuildItem> generated) {
            super(ProcessorsTest.class.getClassLoader());
            // Generated item names use slashes, so they are turned into the dotted names that
            // loadClass receives. toMap throws IllegalStateException if two items share a name.
            classes = generated.stream().collect(Collectors.toMap(item -> item.getName().replace('/', '.'),
                    GeneratedBeanBuildItem::getData));
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // Reached only after the parent loader fails, so test and library classes come from
            // the parent and only generated ones are defined here. loadClass caches what it has
            // loaded, so each class is defined once.
            var data = classes.get(name);
            if (data == null) {
                throw new ClassNotFoundException(name);
            }
            return defineClass(name, data, 0, data.length);
        }
    }
}
