/*
 * Enumerates five skill values; ordinals follow declaration order, with AMBULANCE at zero.
 */
package ai.timefold.solver.enterprise.service.quarkus.deployment.it;

public enum Skill {
    AMBULANCE,
    ANESTHESIA,
    CARDIOLOGY,
    DERMATOLOGY,
    EMERGENCY
}
