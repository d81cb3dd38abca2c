/*
 * Boots the Spring Boot app on a random port and posts the same two-entity solution JSON to its
 * /integration-test endpoint in three setups: a node-shared provider class generated from the
 * app's constraint provider, that provider used unchanged, and the starter's own factory with no
 * licence to find. Each test opens its context through start and closes it with
 * try-with-resources, so the embedded server stops even when an assertion fails. post turns every
 * HTTP status into a response, which lets the tests assert on codes such as 200, 415 and 500
 * instead of catching exceptions.
 */
package ai.timefold.solver.enterprise.spring.boot.it;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatExceptionOfType;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ai.timefold.solver.core.api.solver.SolverFactory;
import ai.timefold.solver.core.config.solver.SolverConfig;
import ai.timefold.solver.core.impl.score.stream.DefinitionConstraintFactory;
import ai.timefold.solver.core.impl.score.stream.DefinitionConstraintFactory.DefinedConstraint;
import ai.timefold.solver.enterprise.core.asm.LambdaSharedConstraintProviderGenerator;
import ai.timefold.solver.enterprise.spring.boot.it.solver.IntegrationTestConstraintProvider;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClient;

class TimefoldSolverEnterpriseSpringBootAppTest {

    /**
     * Entity 1 holds value b and entity 2 holds value a. The successful test expects the response
     * body to equal this exact string, so the returned JSON must match it in field order and
     * values, byte for byte.
     */
    private static final String SOLUTION_JSON = "{\"valueList\":[{\"id\":\"a\"},{\"id\":\"b\"}],"
            + "\"entityList\":[{\"id\":1,\"value\":{\"id\":\"b\"}},{\"id\":2,\"value\":{\"id\":\"a\"}}]}";

    /**
     * Checks the generated class in two steps: first the constraints it defines, then a full solve
     * through the HTTP endpoint with a factory built from that class.
     */
    @Test
    void solvesWithNodeSharedProvider() throws ReflectiveOperationException {
        // Behind the licence check: the generator node-shares the app's provider directly.
        var providerClass = new LambdaSharedConstraintProviderGenerator()
                .buildNodeSharedConstraintProvider(IntegrationTestConstraintProvider.class);
        // The generated class is created through its public no-arg constructor. Any reflective
        // failure propagates and fails the test.
        var constraints = providerClass.getConstructor().newInstance()
                .defineConstraints(new DefinitionConstraintFactory());
        // containsExactly also fixes the order, so the provider must define "Well ordered" before
        // "Unique".
        assertThat(constraints).extracting(constraint -> constraint.getConstraintRef().id())
                .containsExactly("Well ordered", "Unique");
        // Both constraints join with the same shared getId lambda.
        assertThat(((DefinedConstraint) constraints[0]).buildingBlocks().get(2))
                .isEqualTo(((DefinedConstraint) constraints[1]).buildingBlocks().get(2));
        // The factory passed here replaces the starter's bean, so the endpoint solves with the
        // generated provider.
        try (var context = start(SolverFactory.create(new SolverConfig().withConstraintProviderClass(providerClass)))) {
            var response = post(context, MediaType.APPLICATION_JSON, SOLUTION_JSON);
            assertThat(response.getStatusCode().value()).isEqualTo(200);
            assertThat(response.getBody()).isEqualTo(SOLUTION_JSON);
            // The same body sent as text/plain is refused with 415, so the endpoint accepts only
            // JSON.
            assertThat(post(context, MediaType.TEXT_PLAIN, SOLUTION_JSON).getStatusCode().value()).isEqualTo(415);
        }
    }

    @Test
    void failsWithUntransformedProvider() {
        // Uses the app's provider class as it stands, without the generator step.
        var solverFactory = SolverFactory.create(new SolverConfig()
                .withConstraintProviderClass(IntegrationTestConstraintProvider.class));
        // The context still starts with this factory, so the failure only appears once a solve is
        // requested and comes back as a 500.
        try (var context = start(solverFactory)) {
            assertThat(post(context, MediaType.APPLICATION_JSON, SOLUTION_JSON).getStatusCode().value())
                    .isEqualTo(500);
        }
    }

    @Test
    void startsWithoutLicenceAndRefusesEachSolve(@TempDir Path emptyHome) {
        // Runs only when none of these four environment variables is set. Otherwise the test is
        // skipped, not failed.
        assumeTrue(Stream.of("TIMEFOLD_LICENSE", "TIMEFOLD_LICENSE_PATH", "TIMEFOLD_ENTERPRISE_LICENSE",
                "TIMEFOLD_ENTERPRISE_LICENSE_PATH").allMatch(name -> System.getenv(name) == null));
        // user.home is a JVM-wide property, so the old value is saved here and restored in finally
        // for the tests that follow in the same JVM.
        var home = System.getProperty("user.home");
        System.setProperty("user.home", emptyHome.toString());
        // Passing null keeps the starter's own SolverFactory bean instead of registering one.
        try (var context = start(null)) {
            // The starter's factory loads the plug-in, and so checks the licence, for each solver it builds.
            assertThat(post(context, MediaType.APPLICATION_JSON, SOLUTION_JSON).getStatusCode().value())
                    .isEqualTo(500);
            // Building a solver directly from the same bean shows the SecurityException that lies
            // behind the 500.
            assertThatExceptionOfType(SecurityException.class)
                    .isThrownBy(() -> context.getBean(SolverFactory.class).buildSolver())
                    .withMessageStartingWith("Timefold License wasn't found or couldn't be read.");
        } finally {
            System.setProperty("user.home", home);
        }
    }

    /**
     * Registers the given factory, if any, through an initializer, so it is in the bean factory as
     * the singleton "solverFactory" before the context is refreshed.
     */
    private static ConfigurableApplicationContext start(SolverFactory<?> solverFactory) {
        var application = new SpringApplication(TimefoldSolverEnterpriseSpringBootApp.class);
        if (solverFactory != null) {
            application.addInitializers(
                    context -> context.getBeanFactory().registerSingleton("solverFactory", solverFactory));
        }
        // Port 0 lets the server pick a free port; the real one is published as local.server.port,
        // which post reads.
        return application.run("--server.port=0");
    }

    private static ResponseEntity<String> post(ConfigurableApplicationContext context, MediaType contentType,
            String body) {
        // The onStatus predicate matches every status and its handler does nothing, so no status
        // raises an exception and toEntity returns the code with the body.
        return RestClient.create("http://localhost:" + context.getEnvironment().getProperty("local.server.port"))
                .post().uri("/integration-test").contentType(contentType).body(body)
                .retrieve().onStatus(status -> true, (request, response) -> {
                }).toEntity(String.class);
    }
}
