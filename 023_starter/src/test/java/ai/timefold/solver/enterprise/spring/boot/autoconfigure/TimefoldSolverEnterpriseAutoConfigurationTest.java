/*
 * Starts a Spring Boot application rooted in this test's package, which holds no
 * ConstraintProvider, and checks that startup fails with the auto-configuration's
 * IllegalStateException as root cause.
 */
package ai.timefold.solver.enterprise.spring.boot.autoconfigure;

import static org.assertj.core.api.Assertions.assertThatException;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

class TimefoldSolverEnterpriseAutoConfigurationTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class ApplicationWithoutConstraintProvider {
    }

    @Test
    void refusesToStartWithoutConstraintProviderInTheApplicationPackage() {
        // The package shows as '[package]' because the message formats the list of packages; close
        // only runs if startup succeeds.
        assertThatException()
                .isThrownBy(() -> SpringApplication.run(ApplicationWithoutConstraintProvider.class).close())
                .havingRootCause()
                .isInstanceOf(IllegalStateException.class)
                .withMessage("Expected exactly one ConstraintProvider class in the packages (%s), found ([])."
                        .formatted("[" + getClass().getPackageName() + "]"));
    }
}
