/**
 * Transitive, so an application that requires the starter reads the solver and the plug-in types.
 */
module ai.timefold.solver.enterprise.spring.boot.starter {
    exports ai.timefold.solver.enterprise.spring.boot.autoconfigure;

    requires transitive ai.timefold.solver.enterprise.core;

    // Not transitive, so an application that uses Spring types must require those modules itself.
    requires spring.beans;
    requires spring.boot.autoconfigure;
    requires spring.context;
    requires spring.core;
}
