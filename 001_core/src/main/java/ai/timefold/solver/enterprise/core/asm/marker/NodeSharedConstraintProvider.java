package ai.timefold.solver.enterprise.core.asm.marker;

/**
 * A marker interface for constraint providers whose nodes are shared.
 */
public interface NodeSharedConstraintProvider {
}
