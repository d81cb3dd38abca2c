package ai.timefold.solver.enterprise.service.test.api.platform;

import ai.timefold.solver.service.definition.api.ModelConfigOverrides;
import ai.timefold.solver.service.definition.api.ModelInput;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;
import ai.timefold.solver.service.definition.api.termination.SolverTerminationConfig;

import io.restassured.RestAssured;
import io.restassured.specification.RequestSpecification;

import java.time.Duration;
import java.util.Optional;

import org.eclipse.microprofile.config.ConfigProvider;

/**
 * Provides various utility methods for tests of Timefold Platform models.
 */
public interface PlatformModelTestHelper {

    /**
     * Interface fields are implicitly public static final, so this is one shared constant: the two
     * durations are ten seconds and one second, in the order the SolverTerminationConfig
     * constructor takes them.
     */
    public SolverTerminationConfig DEFAULT_TERMINATION_CONFIG =
            new SolverTerminationConfig(Duration.ofSeconds(10), Duration.ofSeconds(1));

    /**
     * @return The request spec to use for calls to the model API
     */
    RequestSpecification requestSpec();

    /**
     * Returns the RestAssured base path, extended with the application version
     * if `timefold.application.version` is configured.
     */
    default String modelApiBasePath() {
        // Starts from the global RestAssured base path, so any change to RestAssured.basePath made
        // before this call is picked up.
        String basePath = RestAssured.basePath;
        var appVersionPath = ConfigProvider.getConfig().getOptionalValue("timefold.application.version", String.class);
        // With base path "/api" and version "v2" the result is "/api/v2"; when the property is
        // absent the base path is returned unchanged.
        if (appVersionPath.isPresent()) {
            basePath = basePath + "/" + appVersionPath.get();
        }
        return basePath;
    }

    /**
     * Adjusts the termination of the model request.
     *
     * @param modelRequest model request to adjust
     * @return the adjusted model request
     * @param <ModelInput_> model input type
     * @param <ModelConfigurationOverrides_> model config overrides type
     */
    <ModelInput_ extends ModelInput, ModelConfigurationOverrides_ extends ModelConfigOverrides>
            ModelRequest<ModelInput_, ModelConfigurationOverrides_>
            adjustRequestTermination(ModelRequest<ModelInput_, ModelConfigurationOverrides_> modelRequest);

    /**
     * Adjusts the termination of the model request, using the given termination config.
     *
     * @param modelRequest model request to adjust
     * @param defaultTerminationConfig termination config to use
     * @return the adjusted model request
     * @param <ModelInput_> model input type
     * @param <ModelConfigurationOverrides_> model config overrides type
     */
    <ModelInput_ extends ModelInput, ModelConfigurationOverrides_ extends ModelConfigOverrides>
            ModelRequest<ModelInput_, ModelConfigurationOverrides_>
            adjustRequestTermination(ModelRequest<ModelInput_, ModelConfigurationOverrides_> modelRequest,
                    SolverTerminationConfig defaultTerminationConfig);

}
