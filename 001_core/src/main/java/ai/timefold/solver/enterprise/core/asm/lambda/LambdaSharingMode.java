package ai.timefold.solver.enterprise.core.asm.lambda;

/**
 * Different ways to share lambdas.
 */
public enum LambdaSharingMode {
    /**
     * Creates a separate class for the shared lambdas.
     */
    NEW_CLASS,

    REPLACE_CLASS,
}
