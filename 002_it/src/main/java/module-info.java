/**
 * Declares this module's dependencies on the enterprise starter and on the Spring web and Boot
 * modules.
 */
module ai.timefold.solver.enterprise.spring.boot.integration.test {
    requires ai.timefold.solver.enterprise.spring.boot.starter;

    requires spring.web;
    requires spring.boot;
    requires spring.boot.autoconfigure;
}
