/*
 * The two license levels LicenseChecker can grant, each carrying the display name used in its log
 * output.
 */
package ai.timefold.solver.enterprise.core;

import java.util.Objects;

public enum SolverVariant {

    PLUS("Timefold Solver Plus"),
    ENTERPRISE("Timefold Solver Enterprise");

    private final String fullName;

    SolverVariant(String fullName) {
        this.fullName = Objects.requireNonNull(fullName);
    }

    public String getFullName() {
        return fullName;
    }

}
