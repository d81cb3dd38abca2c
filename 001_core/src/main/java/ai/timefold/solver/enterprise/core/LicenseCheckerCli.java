/*
 * Command-line tool that validates one PEM license file against a chosen CA and prints the result.
 * It reads the file path from the licenseChecker.pemFile system property and the CA name from
 * licenseChecker.ca, which defaults to PRODUCTION. It then hands LicenseChecker a supplier that
 * reads that file, so an invalid license surfaces as a SecurityException.
 */
package ai.timefold.solver.enterprise.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * @see LicenseChecker
 */
public final class LicenseCheckerCli {

    public static void main(String[] args) throws IOException {
        var propertyName = "licenseChecker.pemFile";
        var pemFileString = System.getProperty(propertyName);
        if (pemFileString == null) {
            throw new IllegalArgumentException(
                    "Please provide a %s property pointing to a file to be validated.".formatted(propertyName));
        }
        var pemFile = new File(pemFileString);
        if (!pemFile.exists() || !pemFile.isFile() || !pemFile.canRead()) {
            throw new IllegalArgumentException(
                    "The %s property does not point to a readable file (%s).".formatted(propertyName, pemFile));
        }
        var caString = System.getProperty("licenseChecker.ca", TimefoldCA.PRODUCTION.name());
        // valueOf is case-sensitive and throws IllegalArgumentException for any name other than
        // PRODUCTION or STAGING.
        var ca = TimefoldCA.valueOf(caString);
        var checker = new LicenseChecker(ca);
        var variant = checker.assertValidUserLicense(() -> Files.readAllBytes(pemFile.toPath()));
        System.out.println("License file:               " + pemFile.getCanonicalPath());
        System.out.println("Checked against CA:         " + ca);
        System.out.println("Valid for Solver variant:   " + variant);
    }

}
