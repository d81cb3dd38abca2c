/*
 * Places whatever ModelRest declares under the JAX-RS path "schedules", adding no members of its
 * own.
 */
package ai.timefold.solver.enterprise.service.quarkus.deployment.it;

import ai.timefold.solver.service.rest.api.ModelRest;

import jakarta.ws.rs.Path;

@Path("schedules")
public interface EmployeeScheduleResource extends ModelRest {

}
