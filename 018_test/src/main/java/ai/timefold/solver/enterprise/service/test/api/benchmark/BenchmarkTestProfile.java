package ai.timefold.solver.enterprise.service.test.api.benchmark;

import io.quarkus.test.junit.QuarkusTestProfile;

/**
 * Test profile that activates the 'platform-benchmark' config profile.
 */
public class BenchmarkTestProfile implements QuarkusTestProfile {

    @Override
    public String getConfigProfile() {
        // Quarkus loads properties prefixed with %platform-benchmark when this profile is active,
        // so benchmark runs can differ from the default test configuration.
        return "platform-benchmark";
    }

}
