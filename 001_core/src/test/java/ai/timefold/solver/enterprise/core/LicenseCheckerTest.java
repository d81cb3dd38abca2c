/*
 * Checks that LicenseChecker looks for a licence in a fixed order (environment string, environment
 * path, home directory, classpath), stops at the first source that yields content, and turns every
 * failure into a SecurityException whose message tells "not found" from "not verified". Each test
 * gets a new checker over a temporary home directory, an in-memory environment map and a temporary
 * classpath folder set as the thread's context class loader. The checker's log messages are
 * captured to check deprecation warnings, and checker.checkedSources is read after each call to
 * see how far the search went.
 */
package ai.timefold.solver.enterprise.core;

import static ai.timefold.solver.enterprise.core.LicenseChecker.LicenseSource.CLASSPATH;
import static ai.timefold.solver.enterprise.core.LicenseChecker.LicenseSource.ENVIRONMENT_VARIABLE_PATH;
import static ai.timefold.solver.enterprise.core.LicenseChecker.LicenseSource.ENVIRONMENT_VARIABLE_STRING;
import static ai.timefold.solver.enterprise.core.LicenseChecker.LicenseSource.HOME_DIRECTORY;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Only the refusals can be reached: no licence signed by the embedded CA exists here, and none is made.
 */
class LicenseCheckerTest {

    /**
     * Matched only as a prefix, because the full message goes on with instructions, such as the
     * path variable name and the numbered list checked in the last test.
     */
    static final String NOT_FOUND = "Timefold License wasn't found or couldn't be read.";
    /**
     * Matched exactly, so a verification failure carries no extra instructions.
     */
    static final String NOT_VERIFIED = "Timefold License signature couldn't be verified.";

    /**
     * JUnit makes a separate directory for each annotated field, so files written to home never
     * show up on the classpath folder and the reverse.
     */
    @TempDir
    Path home;
    @TempDir
    Path classpath;
    /**
     * Read through environment::get, so any variable not put into the map reads as null; each test
     * starts with an empty map.
     */
    private final Map<String, String> environment = new HashMap<>();
    private final List<String> warnings = new ArrayList<>();
    private final Logger logger = Logger.getLogger(LicenseChecker.class.getName());
    /**
     * Collects the message of every record published to the LicenseChecker logger; flush and close
     * have nothing to do because the list lives in memory.
     */
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            warnings.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private ClassLoader originalContextClassLoader;
    private LicenseChecker checker;

    @BeforeEach
    void setUp() throws IOException {
        logger.addHandler(handler);
        originalContextClassLoader = Thread.currentThread().getContextClassLoader();
        // The null parent means the loader delegates only to the bootstrap loader, so a licence
        // file anywhere on the test's own classpath can't be found, only what a test writes into
        // the classpath folder.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { classpath.toUri().toURL() }, null));
        // A new checker for each test, so checkedSources starts empty and lists only the sources
        // tried by this test's calls.
        checker = new LicenseChecker(TimefoldCA.PRODUCTION, home, environment::get);
    }

    @AfterEach
    void tearDown() {
        logger.removeHandler(handler);
        // Restores the loader so the temporary folder doesn't stay visible to later tests on the
        // same thread.
        Thread.currentThread().setContextClassLoader(originalContextClassLoader);
    }

    static byte[] selfSignedCertificate() throws IOException {
        // The PEM holds a certificate signed by its own key: it parses, but its signature check
        // against the production CA fails.
        try (var input = LicenseCheckerTest.class.getResourceAsStream("/self-signed-ed25519.pem")) {
            return input.readAllBytes();
        }
    }

    @Test
    void withoutLicenseEverySourceIsSearchedInOrder() {
        // A blank string counts as not set: the search goes on past it through all four sources
        // and ends with the generic "can't be found" cause.
        environment.put(LicenseChecker.DEFAULT_LICENSE_STRING_VARIABLE_NAME, "  ");
        assertThatThrownBy(checker::assertValidUserLicense)
                .isInstanceOf(SecurityException.class)
                .hasMessageStartingWith(NOT_FOUND)
                .hasMessageContaining("TIMEFOLD_LICENSE_PATH")
                .cause().isInstanceOf(IOException.class).hasMessage("No Timefold License can be found.");
        assertThat(checker.checkedSources)
                .containsExactly(ENVIRONMENT_VARIABLE_STRING, ENVIRONMENT_VARIABLE_PATH, HOME_DIRECTORY, CLASSPATH);
        // No deprecated name was used, so nothing is logged.
        assertThat(warnings).isEmpty();
    }

    @Test
    void licenseNotSignedByTheCaIsRefusedAndStopsTheSearch() throws IOException {
        // The string variable is the first source, so it decides the outcome; the home file
        // written next is never parsed, and checkedSources stops after one entry.
        environment.put(LicenseChecker.DEFAULT_LICENSE_STRING_VARIABLE_NAME, new String(selfSignedCertificate()));
        Files.writeString(home.resolve(LicenseChecker.DEFAULT_LICENSE_FILE_NAME), "not read");
        assertThatThrownBy(checker::assertValidUserLicense)
                .isInstanceOf(SecurityException.class)
                .hasMessage(NOT_VERIFIED)
                .hasCauseInstanceOf(SignatureException.class);
        assertThat(checker.checkedSources).containsExactly(ENVIRONMENT_VARIABLE_STRING);
    }

    @Test
    void unreadableLicensePathDoesNotFallThrough() throws IOException {
        // A path variable naming a missing file ends the search with a not-found error rather than
        // falling back to the valid-looking home file.
        environment.put(LicenseChecker.DEFAULT_LICENSE_PATH_VARIABLE_NAME, home.resolve("missing.pem").toString());
        Files.write(home.resolve(LicenseChecker.DEFAULT_LICENSE_FILE_NAME), selfSignedCertificate());
        assertThatThrownBy(checker::assertValidUserLicense)
                .isInstanceOf(SecurityException.class)
                .hasMessageStartingWith(NOT_FOUND)
                .hasCauseInstanceOf(NoSuchFileException.class);
        assertThat(checker.checkedSources).containsExactly(ENVIRONMENT_VARIABLE_STRING, ENVIRONMENT_VARIABLE_PATH);
    }

    @Test
    void currentFileNameWinsOverTheDeprecatedOne() throws IOException {
        // The file under the current name holds text that is not a certificate, so a
        // CertificateException proves it was the one read, not the deprecated home file or the
        // classpath copy.
        Files.writeString(home.resolve(LicenseChecker.DEFAULT_LICENSE_FILE_NAME), "not a certificate");
        Files.write(home.resolve(LicenseChecker.DEPRECATED_LICENSE_FILE_NAME), selfSignedCertificate());
        Files.write(classpath.resolve(LicenseChecker.DEFAULT_LICENSE_FILE_NAME), selfSignedCertificate());
        assertThatThrownBy(checker::assertValidUserLicense)
                .hasMessage(NOT_VERIFIED)
                .hasCauseInstanceOf(CertificateException.class);
        assertThat(checker.checkedSources).containsExactly(ENVIRONMENT_VARIABLE_STRING, ENVIRONMENT_VARIABLE_PATH,
                HOME_DIRECTORY);
        // No warning shows the deprecated home file was never opened.
        assertThat(warnings).isEmpty();
    }

    @Test
    void currentClasspathResourceIsReadThroughTheContextClassLoader() throws IOException {
        Files.write(classpath.resolve(LicenseChecker.DEFAULT_LICENSE_FILE_NAME), selfSignedCertificate());
        assertThatThrownBy(checker::assertValidUserLicense)
                .hasMessage(NOT_VERIFIED)
                .hasCauseInstanceOf(SignatureException.class);
        // Reaching the classpath means all four sources were tried, and the SignatureException
        // shows the certificate was read through the context class loader.
        assertThat(checker.checkedSources).hasSize(4);
        assertThat(warnings).isEmpty();
    }

    @Test
    void deprecatedNamesAreReadWithAWarning() throws IOException {
        // One PEM file is reused in four steps, each placing it or its content in exactly one
        // deprecated location.
        var pem = home.resolve("license.pem");
        Files.write(pem, selfSignedCertificate());
        environment.put(LicenseChecker.DEPRECATED_LICENSE_STRING_VARIABLE_NAME, new String(selfSignedCertificate()));
        assertRefusedAfter(ENVIRONMENT_VARIABLE_STRING, LicenseChecker.DEPRECATED_LICENSE_STRING_VARIABLE_NAME);

        // Clearing the map removes the deprecated string variable, so only the deprecated path
        // variable is left to find.
        environment.clear();
        environment.put(LicenseChecker.DEPRECATED_LICENSE_PATH_VARIABLE_NAME, pem.toString());
        assertRefusedAfter(ENVIRONMENT_VARIABLE_PATH, LicenseChecker.DEPRECATED_LICENSE_PATH_VARIABLE_NAME);

        environment.clear();
        // With the environment cleared, the file now sits in home only, under the deprecated file
        // name.
        Files.move(pem, home.resolve(LicenseChecker.DEPRECATED_LICENSE_FILE_NAME));
        assertRefusedAfter(HOME_DIRECTORY, LicenseChecker.DEPRECATED_LICENSE_FILE_NAME);

        // Moving it out of home leaves the classpath as the only place holding a licence.
        Files.move(home.resolve(LicenseChecker.DEPRECATED_LICENSE_FILE_NAME),
                classpath.resolve(LicenseChecker.DEPRECATED_LICENSE_FILE_NAME));
        assertRefusedAfter(CLASSPATH, LicenseChecker.DEPRECATED_LICENSE_FILE_NAME);
    }

    /**
     * Asserts a refusal, that the search stopped at lastSource, and that exactly one warning names
     * the deprecated name; clearing first keeps warnings from earlier steps out of the count.
     */
    private void assertRefusedAfter(LicenseChecker.LicenseSource lastSource, String deprecatedName) {
        warnings.clear();
        assertThatThrownBy(checker::assertValidUserLicense)
                .hasMessage(NOT_VERIFIED)
                .hasCauseInstanceOf(SignatureException.class);
        assertThat(checker.checkedSources).last().isEqualTo(lastSource);
        assertThat(warnings).singleElement().asString().startsWith("Using a deprecated license").contains(deprecatedName);
    }

    @Test
    void failingSupplierIsReportedAsNotFound() {
        // The overload taking a supplier treats an IOException from it as not found: the message
        // carries the whole instruction list, up to its fourth item about the classpath, and the
        // cause is the supplier's own exception.
        assertThatThrownBy(() -> checker.assertValidUserLicense(() -> {
            throw new IOException("disk gone");
        })).isInstanceOf(SecurityException.class)
                .hasMessageStartingWith(NOT_FOUND)
                .hasMessageContaining("4) Place the license file (timefold-license.pem) in the root of the classpath.")
                .cause().hasMessage("disk gone");
    }

}
