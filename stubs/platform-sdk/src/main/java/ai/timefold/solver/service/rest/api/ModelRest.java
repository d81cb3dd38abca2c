// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.rest.api;

/**
 * The model's REST interface; its endpoints come from the SDK.
 */
public interface ModelRest {
}
