/*
 * Lets JUnit inject a PlatformModelTestHelper into test parameters, choosing the implementation
 * from the test class. A class annotated with PlatformModelTest gets a gateway helper that uses
 * the annotation's value as base path. Any other class gets the bypass helper.
 */
package ai.timefold.solver.enterprise.service.test.impl.platform.junit;

import ai.timefold.solver.enterprise.service.test.api.platform.PlatformModelTest;
import ai.timefold.solver.enterprise.service.test.api.platform.PlatformModelTestHelper;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformModelTestHelperResolver implements ParameterResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformModelTestHelperResolver.class);

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext)
            throws ParameterResolutionException {
        // Only an exact type match is resolved, so a parameter declared as a subtype of
        // PlatformModelTestHelper is not handled here.
        return parameterContext.getParameter().getType().equals(PlatformModelTestHelper.class);
    }

    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext)
            throws ParameterResolutionException {
        // A test instance is required, so resolution fails where JUnit has none. The annotation is
        // read from the instance's runtime class.
        PlatformModelTest annotation = extensionContext.getRequiredTestInstance().getClass().getAnnotation(PlatformModelTest.class);
        if (annotation != null) {
            String basePath = annotation.value();
            LOGGER.debug("{} resolved to {} with base path {}.",
                    PlatformModelTestHelper.class.getSimpleName(),
                    GatewayPlatformModelTestHelper.class.getSimpleName(),
                    basePath);
            return new GatewayPlatformModelTestHelper(basePath);
        } else {
            LOGGER.debug("{} resolved to {}.",
                    PlatformModelTestHelper.class.getSimpleName(),
                    BypassPlatformModelTestHelper.class.getSimpleName());
            // A new bypass helper is created on each resolution rather than reusing the shared
            // instance from getInstance().
            return new BypassPlatformModelTestHelper();
        }
    }
}
