/*
 * Quarkus test lifecycle: start creates the PlatformApiServer before the application starts and
 * returns configuration overrides, inject hands that same instance to test fields typed
 * PlatformApiServer, and stop closes it.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark;

import ai.timefold.stubs.platform.PlatformApiServer;

import io.quarkus.test.common.QuarkusTestResourceLifecycleManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Starts the platform API stand-in and points both REST clients at it.
 */
public class PlatformApiResource implements QuarkusTestResourceLifecycleManager {

    private PlatformApiServer server;

    @Override
    public Map<String, String> start() {
        try {
            server = new PlatformApiServer();
        } catch (IOException e) {
            // start cannot throw a checked exception, so the IOException is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        // The schedule client gets the server URL for the schedules path, and the monitoring
        // client gets the server's bare URL.
        return Map.of("quarkus.rest-client.platform-schedule-api.url", server.url(PlatformApiServer.SCHEDULES),
                "quarkus.rest-client.monitoring-service-api.url", server.url(""));
    }

    @Override
    public void inject(TestInjector testInjector) {
        testInjector.injectIntoFields(server, new TestInjector.MatchesType(PlatformApiServer.class));
    }

    @Override
    public void stop() {
        server.close();
    }
}
