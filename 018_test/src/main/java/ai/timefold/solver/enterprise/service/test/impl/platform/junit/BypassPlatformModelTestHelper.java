/*
 * Supplies model-test requests that go straight to the model API path, with no gateway prefix or
 * extra header, and leaves request termination settings untouched.
 */
package ai.timefold.solver.enterprise.service.test.impl.platform.junit;

import ai.timefold.solver.enterprise.service.test.api.platform.PlatformModelTestHelper;
import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;
import ai.timefold.solver.service.definition.api.termination.SolverTerminationConfig;

import io.restassured.RestAssured;
import io.restassured.specification.RequestSpecification;

public class BypassPlatformModelTestHelper implements PlatformModelTestHelper {

    /**
     * The helper holds no state, so this shared instance and freshly constructed ones, like those
     * the resolver creates, behave the same.
     */
    private static final BypassPlatformModelTestHelper INSTANCE = new BypassPlatformModelTestHelper();

    public static BypassPlatformModelTestHelper getInstance() {
        return INSTANCE;
    }

    @Override
    public RequestSpecification requestSpec() {
        // The base path comes from the interface's modelApiBasePath() and gets no prefix.
        return RestAssured.given().basePath(modelApiBasePath());
    }

    @Override
    public <ModelInput_ extends ModelInput, ModelConfigurationOverrides_ extends ModelConfigOverrides> ModelRequest<ModelInput_, ModelConfigurationOverrides_> adjustRequestTermination(
            ModelRequest<ModelInput_, ModelConfigurationOverrides_> modelRequest) {
        // The same request object is handed back, so whatever termination it already carries is
        // what runs.
        return modelRequest;
    }

    @Override
    public <ModelInput_ extends ModelInput, ModelConfigurationOverrides_ extends ModelConfigOverrides> ModelRequest<ModelInput_, ModelConfigurationOverrides_> adjustRequestTermination(
            ModelRequest<ModelInput_, ModelConfigurationOverrides_> modelRequest,
            SolverTerminationConfig terminationConfig) {
        // The given termination config is ignored here as well.
        return modelRequest;
    }
}
