/*
 * Immutable value assigned to entities; record equality and the constraints' ordering both use its
 * id.
 */
package ai.timefold.solver.enterprise.spring.boot.it.domain;

public record IntegrationTestValue(String id) {
}
