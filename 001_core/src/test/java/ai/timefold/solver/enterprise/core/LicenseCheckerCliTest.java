/*
 * Runs the licence checker's command-line entry point under different system properties and checks
 * the exception it throws. One test feeds a self-signed certificate and then plain text, and
 * expects a SecurityException with the not-verified message. The other expects an
 * IllegalArgumentException for a missing property, a path that is a folder, and an authority name
 * that is refused.
 */
package ai.timefold.solver.enterprise.core;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseCheckerCliTest {

    @TempDir
    Path folder;

    /**
     * Both properties are process-wide, so they are cleared after each test to keep one test's
     * settings out of the next.
     */
    @AfterEach
    void clearProperties() {
        System.clearProperty("licenseChecker.pemFile");
        System.clearProperty("licenseChecker.ca");
    }

    @Test
    void fileThatIsNoLicenseSignedByTheCaIsRefused() throws Exception {
        var certificate = Files.write(folder.resolve("self-signed.pem"), LicenseCheckerTest.selfSignedCertificate());
        System.setProperty("licenseChecker.pemFile", certificate.toString());
        assertThatThrownBy(() -> LicenseCheckerCli.main(new String[0]))
                .isInstanceOf(SecurityException.class)
                .hasMessage(LicenseCheckerTest.NOT_VERIFIED)
                .hasCauseInstanceOf(SignatureException.class);

        // Text that is no certificate at all gives a CertificateException cause under the STAGING
        // authority, with the same message as before.
        System.setProperty("licenseChecker.pemFile", Files.writeString(folder.resolve("text.pem"), "text").toString());
        System.setProperty("licenseChecker.ca", "STAGING");
        assertThatThrownBy(() -> LicenseCheckerCli.main(new String[0]))
                .isInstanceOf(SecurityException.class)
                .hasMessage(LicenseCheckerTest.NOT_VERIFIED)
                .hasCauseInstanceOf(CertificateException.class);
    }

    @Test
    void missingPropertyUnreadableFileAndUnknownCaAreRejected() throws Exception {
        assertThatThrownBy(() -> LicenseCheckerCli.main(new String[0]))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Please provide a licenseChecker.pemFile property pointing to a file to be validated.");

        // A folder exists but is not a readable file, so it is rejected, with its path in the
        // message.
        System.setProperty("licenseChecker.pemFile", folder.toString());
        assertThatThrownBy(() -> LicenseCheckerCli.main(new String[0]))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("The licenseChecker.pemFile property does not point to a readable file (%s).", folder);

        System.setProperty("licenseChecker.pemFile", Files.writeString(folder.resolve("text.pem"), "text").toString());
        // STAGING got past the authority lookup above, but staging fails here, with a message that
        // ends in the name it looked for.
        System.setProperty("licenseChecker.ca", "staging");
        assertThatThrownBy(() -> LicenseCheckerCli.main(new String[0]))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageEndingWith("TimefoldCA.staging");
    }

}
