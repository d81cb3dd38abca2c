/*
 * Launches the Spring Boot application, whose component scan picks up the controller in this
 * package.
 */
package ai.timefold.solver.enterprise.spring.boot.it;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class TimefoldSolverEnterpriseSpringBootApp {

    public static void main(String[] args) {
        SpringApplication.run(TimefoldSolverEnterpriseSpringBootApp.class, args);
    }
}
