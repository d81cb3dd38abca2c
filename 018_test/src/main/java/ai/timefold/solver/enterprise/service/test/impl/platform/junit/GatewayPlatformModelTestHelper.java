/*
 * Prepares model-test requests that go through a gateway. Every request spec gets the gateway base
 * path placed before the model API path and, when the system property is set, an API key header.
 * Termination adjustment writes a termination config into the request's run configuration. It
 * builds the configuration and run parts when they are missing and carries the other parts of
 * existing ones through the with-methods. The one-argument form applies the interface's default
 * termination config.
 */
package ai.timefold.solver.enterprise.service.test.impl.platform.junit;

import ai.timefold.solver.enterprise.service.test.api.platform.PlatformModelTestHelper;
import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.domain.Configuration;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;
import ai.timefold.solver.service.definition.api.domain.RunConfiguration;
import ai.timefold.solver.service.definition.api.termination.SolverTerminationConfig;

import io.restassured.RestAssured;
import io.restassured.builder.RequestSpecBuilder;
import io.restassured.specification.RequestSpecification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayPlatformModelTestHelper implements PlatformModelTestHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayPlatformModelTestHelper.class);

    static final String API_KEY_HEADER = "X-API-KEY";
    public static final String API_KEY_PROPERTY_NAME = "ai.timefold.platform.model.test.api-key";

    /**
     * This is joined to modelApiBasePath() by plain concatenation with no separator added, so any
     * needed slash must come from the two values themselves.
     */
    private final String basePath;

    public GatewayPlatformModelTestHelper(String basePath) {
        this.basePath = basePath;
    }

    @Override
    public RequestSpecification requestSpec() {
        RequestSpecBuilder requestSpecBuilder = new RequestSpecBuilder();
        requestSpecBuilder.setBasePath(basePath + modelApiBasePath());
        // The property is read on every call, so a value set later in the run is picked up.
        // Without it the request goes out with no key, and only a warning is logged.
        String apiKey = System.getProperty(API_KEY_PROPERTY_NAME);
        if (apiKey != null) {
            requestSpecBuilder.addHeader(API_KEY_HEADER, apiKey);
        } else {
            LOGGER.warn("Could not find %s system property, the tests may fail with HTTP 403."
                    .formatted(API_KEY_PROPERTY_NAME));
        }
        return RestAssured.given().spec(requestSpecBuilder.build());
    }

    @Override
    public <ModelInput_ extends ModelInput, ModelConfigurationOverrides_ extends ModelConfigOverrides> ModelRequest<ModelInput_, ModelConfigurationOverrides_> adjustRequestTermination(
            ModelRequest<ModelInput_, ModelConfigurationOverrides_> modelRequest) {
        return adjustRequestTermination(modelRequest, DEFAULT_TERMINATION_CONFIG);
    }

    @Override
    public <ModelInput_ extends ModelInput, ModelConfigurationOverrides_ extends ModelConfigOverrides> ModelRequest<ModelInput_, ModelConfigurationOverrides_> adjustRequestTermination(
            ModelRequest<ModelInput_, ModelConfigurationOverrides_> modelRequest,
            SolverTerminationConfig terminationConfig) {
        RunConfiguration runConfiguration = adjustRunConfiguration(modelRequest, terminationConfig);

        // An existing configuration keeps its other parts and only its run is swapped through
        // withRun. With no configuration, a new one holds just the run settings and null
        // overrides.
        var requestConfiguration = modelRequest.configuration() != null
                ? modelRequest.configuration().withRun(runConfiguration)
                : new Configuration<ModelConfigurationOverrides_>(runConfiguration, null);
        return modelRequest.withConfiguration(requestConfiguration);
    }

    private RunConfiguration adjustRunConfiguration(ModelRequest<?, ?> modelRequest,
            SolverTerminationConfig terminationConfig) {
        // An existing run configuration only has its termination replaced. Otherwise a new one is
        // built with the termination config and null as its first component.
        return modelRequest.configuration() != null && modelRequest.configuration().run() != null
                ? modelRequest.configuration().run().withTermination(terminationConfig)
                : new RunConfiguration(null, terminationConfig);
    }
}
