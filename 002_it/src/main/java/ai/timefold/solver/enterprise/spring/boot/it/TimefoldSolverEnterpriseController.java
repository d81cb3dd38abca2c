/*
 * Exposes one JSON POST endpoint at /integration-test. It takes an IntegrationTestSolution
 * problem, solves it with a solver from the injected SolverFactory, and returns the solved result
 * as the response body.
 */
package ai.timefold.solver.enterprise.spring.boot.it;

import ai.timefold.solver.core.api.solver.SolverFactory;
import ai.timefold.solver.enterprise.spring.boot.it.domain.IntegrationTestSolution;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/integration-test")
public class TimefoldSolverEnterpriseController {

    private final SolverFactory<IntegrationTestSolution> solverFactory;

    public TimefoldSolverEnterpriseController(SolverFactory<IntegrationTestSolution> solverFactory) {
        this.solverFactory = solverFactory;
    }

    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public IntegrationTestSolution solve(@RequestBody IntegrationTestSolution problem) {
        // A new Solver is built for every request, so concurrent requests never share one. The
        // solve call blocks until termination and returns the best solution found.
        return solverFactory.buildSolver().solve(problem);
    }

}
