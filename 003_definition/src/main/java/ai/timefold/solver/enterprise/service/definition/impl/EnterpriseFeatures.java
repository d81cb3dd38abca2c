/*
 * Empty interface that declares no members, so implementing it adds no methods.
 */
package ai.timefold.solver.enterprise.service.definition.impl;

public interface EnterpriseFeatures {

}
