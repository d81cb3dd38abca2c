/**
 * Declares the enterprise core module: some packages are exported to every module, others only to
 * named modules, and solver core is required transitively so modules reading this one also read
 * it.
 */
module ai.timefold.solver.enterprise.core {
    exports ai.timefold.solver.enterprise.core.api;
    exports ai.timefold.solver.enterprise.core.api.move.multistage;
    exports ai.timefold.solver.enterprise.core.asm.lambda to ai.timefold.solver.enterprise.quarkus.deployment;
    // The license package is exported only to the solver core module, so other named modules can't
    // compile against LicenseCheckerCli or SolverVariant.
    exports ai.timefold.solver.enterprise.core to ai.timefold.solver.core;
    exports ai.timefold.solver.enterprise.core.score.analysis to ai.timefold.solver.enterprise.jackson,
            ai.timefold.solver.enterprise.quarkus.jackson;
    exports ai.timefold.solver.enterprise.core.asm.marker;

    requires transitive ai.timefold.solver.core;

    requires commons.math3;
    requires micrometer.core;
    requires org.bouncycastle.provider;
    requires org.jspecify;
    requires org.objectweb.asm;
    requires org.objectweb.asm.commons;
    requires org.objectweb.asm.util;
    requires org.slf4j;
}
