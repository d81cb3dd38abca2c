/*
 * Checks that loading the enterprise service with no licence available fails with a
 * SecurityException whose root cause is an IOException. The test is skipped when any of four
 * licence environment variables is set, and it points user.home at an empty temporary folder
 * during the call.
 */
package ai.timefold.solver.enterprise.core;

import static org.assertj.core.api.Assertions.assertThatExceptionOfType;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ai.timefold.solver.core.enterprise.TimefoldSolverEnterpriseService;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultTimefoldSolverEnterpriseServiceTest {

    @Test
    void refusesToStartWithoutLicence(@TempDir Path emptyHome) {
        assumeTrue(Stream.of("TIMEFOLD_LICENSE", "TIMEFOLD_LICENSE_PATH", "TIMEFOLD_ENTERPRISE_LICENSE",
                "TIMEFOLD_ENTERPRISE_LICENSE_PATH").allMatch(name -> System.getenv(name) == null));
        var home = System.getProperty("user.home");
        // user.home is put back in the finally block even if the assertion fails, because later
        // tests in the same JVM read the same property.
        System.setProperty("user.home", emptyHome.toString());
        try {
            // The solver loads the start class by name and gets the licence check's exception as is.
            assertThatExceptionOfType(SecurityException.class)
                    .isThrownBy(TimefoldSolverEnterpriseService::load)
                    .withMessageStartingWith("Timefold License wasn't found or couldn't be read.")
                    .withRootCauseExactlyInstanceOf(java.io.IOException.class);
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
