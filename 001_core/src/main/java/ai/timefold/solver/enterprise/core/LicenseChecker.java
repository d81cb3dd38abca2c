/*
 * Finds a license certificate, checks it against a built-in certificate authority, and reports
 * which Solver variant the license unlocks. assertValidUserLicense gets PEM bytes from a supplier.
 * By default that supplier is findUserLicense, which tries each LicenseSource in declaration order
 * and keeps the first hit. getValidUserLicenseOrThrow then parses the certificate, verifies its
 * signature with the CA's public key, and checks its validity window and product ID, wrapping
 * every failure in a SecurityException. The product-name extension picks PLUS or ENTERPRISE, and
 * the time left picks one of five expiry messages. checkedSources is the only mutable state and is
 * rewritten on each search.
 */
package ai.timefold.solver.enterprise.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.bouncycastle.asn1.ASN1OctetString;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NullMarked
final class LicenseChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseChecker.class);

    /**
     * Certificate extension OIDs read by readOid; the product-name one drives both the
     * accepted-product check and the variant choice, while the other two only appear in log text.
     */
    private static final String OID_PRODUCT_NAME = "2.16.56.1.42.1";
    private static final String OID_LICENSEE = "2.16.56.1.42.3";
    private static final String OID_LICENSEE_CONTACT = "2.16.56.1.42.4";

    /**
     * The three accepted product IDs; the enterprise and platform IDs both map to ENTERPRISE, and
     * the remaining one falls to PLUS.
     */
    private static final String SOLVER_PLUS_PRODUCT_ID = "timefold-solver-plus";
    private static final String SOLVER_ENTERPRISE_PRODUCT_ID = "timefold-solver-enterprise";
    private static final String PLATFORM_PRODUCT_ID = "timefold-platform";

    /**
     * Names searched by the license sources; each one is tried before its deprecated counterpart,
     * and using a deprecated name logs a warning.
     */
    static final String DEFAULT_LICENSE_STRING_VARIABLE_NAME = "TIMEFOLD_LICENSE";
    static final String DEFAULT_LICENSE_PATH_VARIABLE_NAME = "TIMEFOLD_LICENSE_PATH";
    static final String DEFAULT_LICENSE_FILE_NAME = "timefold-license.pem";

    static final String DEPRECATED_LICENSE_FILE_NAME = "timefold-enterprise-license.pem";
    static final String DEPRECATED_LICENSE_STRING_VARIABLE_NAME = "TIMEFOLD_ENTERPRISE_LICENSE";
    static final String DEPRECATED_LICENSE_PATH_VARIABLE_NAME = "TIMEFOLD_ENTERPRISE_LICENSE_PATH";

    private final TimefoldCA timefoldCA;
    private final Path homeDirectory;
    private final EnvironmentVariableReader environmentVariableReader;

    /**
     * Sources tried by the last findUserLicense call, up to and including the one that returned a
     * license; it is cleared at the start of each search.
     */
    Set<LicenseSource> checkedSources = EnumSet.noneOf(LicenseSource.class);

    /**
     * @param timefoldCA The CA to use for validation.
     * @param homeDirectory Home directory to check for the license file.
     * @param environmentVariableReader Function to read environment variables.
     */
    LicenseChecker(TimefoldCA timefoldCA, Path homeDirectory, EnvironmentVariableReader environmentVariableReader) {
        this.timefoldCA = Objects.requireNonNull(timefoldCA);
        this.homeDirectory = Objects.requireNonNull(homeDirectory);
        this.environmentVariableReader = Objects.requireNonNull(environmentVariableReader);
    }

    /**
     * @param timefoldCA The CA to use for validation.
     * @param homeDirectory Home directory to check for the license file.
     */
    LicenseChecker(TimefoldCA timefoldCA, Path homeDirectory) {
        this(timefoldCA, homeDirectory, System::getenv);
    }

    /**
     * @param timefoldCA The CA to use for validation.
     */
    LicenseChecker(TimefoldCA timefoldCA) {
        // A missing user.home property yields Path.of(""), so the home-directory lookup resolves
        // the file name against the working directory.
        this(timefoldCA, Path.of(System.getProperty("user.home", "")));
    }

    LicenseChecker() {
        this(TimefoldCA.PRODUCTION);
    }

    /**
     * @return Solver variant for which the user's license is valid.
     * @throws SecurityException If there is no valid license found or if some other error occurs.
     */
    public SolverVariant assertValidUserLicense() {
        return assertValidUserLicense(this::findUserLicense);
    }

    /**
     * Takes PEM bytes from any supplier, as the CLI does with a fixed file; validation runs first,
     * so the logging below only happens for an accepted license.
     */
    SolverVariant assertValidUserLicense(PemSupplier pem) {
        X509Certificate userLicense = getValidUserLicenseOrThrow(pem);
        Instant notAfter = userLicense.getNotAfter().toInstant();
        ZonedDateTime notAfterDateTime = notAfter.atZone(ZoneId.systemDefault());
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        // Duration.toDays truncates, so 23 hours left gives 0 and the "about to expire" warning,
        // while 10 days and a few hours gives 10 and the 14-day warning; abs keeps only the
        // magnitude.
        long daysUntilExpiration = Math.abs(Duration.between(now, notAfterDateTime).toDays());
        // readOid returns an empty string for a missing extension, but validation has already
        // rejected any product ID outside the three accepted ones.
        var variant = switch (readOid(userLicense, OID_PRODUCT_NAME)) {
            case SOLVER_ENTERPRISE_PRODUCT_ID, PLATFORM_PRODUCT_ID -> SolverVariant.ENTERPRISE;
            default -> SolverVariant.PLUS;
        };
        LOGGER.info("Detected {}.", variant.getFullName());
        // 100 * 365 = 36500 days is treated as no expiry; the branches are checked in order, so 14
        // days matches the 14-day warning before the 30-day one.
        if (daysUntilExpiration >= 100 * 365) {
            LOGGER.info("Timefold License is valid indefinitely, granted to '{} <{}>'.", readOid(userLicense, OID_LICENSEE),
                    readOid(userLicense,
                            OID_LICENSEE_CONTACT));
        } else if (daysUntilExpiration < 1) {
            LOGGER.warn("""
                    Timefold Solver will soon refuse to start, as the Timefold License is about to expire.
                    Please contact Timefold to obtain a new license.""");
        } else if (daysUntilExpiration <= 14) {
            LOGGER.warn("""
                    Timefold Solver will refuse to start in {} days, when the Timefold License expires.
                    Please contact Timefold to obtain a new license.""",
                    daysUntilExpiration);
        } else if (daysUntilExpiration <= 30) {
            LOGGER.warn("""
                    Timefold License will expire in {} days.
                    Please contact Timefold to obtain a new license.""",
                    daysUntilExpiration);
        } else {
            var formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
            LOGGER.info("Timefold License is valid until {}, granted to '{} <{}>'.",
                    formatter.format(notAfterDateTime),
                    readOid(userLicense, OID_LICENSEE),
                    readOid(userLicense, OID_LICENSEE_CONTACT));
        }
        return variant;
    }

    private X509Certificate getValidUserLicenseOrThrow(PemSupplier pem) {
        try {
            // pem.get() runs inside the try, so an IOException from the source search ends up in
            // the catch-all below, which prints the setup instructions.
            var userLicense = loadCertificate(pem.get());
            // The signature is checked before the dates and the product ID, so a license signed by
            // a different key fails here whatever its contents.
            userLicense.verify(getTimefoldCAPublicKey(timefoldCA));
            // Throws CertificateExpiredException or CertificateNotYetValidException, both
            // CertificateException subclasses, so the first catch reports them as a verification
            // failure.
            userLicense.checkValidity();
            var actualProductId = readOid(userLicense, OID_PRODUCT_NAME);
            switch (actualProductId) {
                case SOLVER_PLUS_PRODUCT_ID, SOLVER_ENTERPRISE_PRODUCT_ID, PLATFORM_PRODUCT_ID:
                    // All good.
                    break;
                default:
                    throw new SecurityException(
                            "Product ID given by the Timefold license (%s) does not match supported product IDs ([%s, %s, %s])."
                                    .formatted(actualProductId, SOLVER_PLUS_PRODUCT_ID, SOLVER_ENTERPRISE_PRODUCT_ID,
                                            PLATFORM_PRODUCT_ID));
            }
            return userLicense;
        } catch (CertificateException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
            throw new SecurityException("Timefold License signature couldn't be verified.", e);
        } catch (Throwable e) {
            // Any other throwable, including supplier failures and runtime errors, gets a message
            // listing the four lookup options in the same order as LicenseSource.
            throw new SecurityException(
                    """
                            Timefold License wasn't found or couldn't be read.
                            There are several ways to provide the license:
                            1) Set the environment variable (%s) to the license's PEM string.
                            2) Set the environment variable (%s) to the license file's absolute location.
                            3) Place the license file (%s) in the user's home directory (%s).
                            4) Place the license file (%s) in the root of the classpath.
                            """.formatted(
                            DEFAULT_LICENSE_STRING_VARIABLE_NAME,
                            DEFAULT_LICENSE_PATH_VARIABLE_NAME,
                            DEFAULT_LICENSE_FILE_NAME,
                            System.getProperty("user.home"),
                            DEFAULT_LICENSE_FILE_NAME),
                    e);
        }
    }

    private String readOid(X509Certificate license, String oid) {
        // getExtensionValue returns the DER-encoded OCTET STRING wrapping the extension, or null;
        // getInstance unwraps that outer layer, and the inner octets are read as UTF-8 text with
        // surrounding whitespace trimmed.
        byte[] extensionBytes = license.getExtensionValue(oid);
        if (extensionBytes == null) { // No such extension.
            return "";
        }
        ASN1OctetString outer = ASN1OctetString.getInstance(extensionBytes);
        byte[] payload = outer.getOctets();
        return new String(payload, StandardCharsets.UTF_8).trim();
    }

    /**
     * Tries sources in enum declaration order and stops at the first non-null result; an
     * IOException from one source propagates at once, without trying later sources.
     */
    private byte[] findUserLicense() throws IOException {
        checkedSources.clear();
        for (LicenseSource source : LicenseSource.values()) {
            checkedSources.add(source);
            var license = findUserLicense(source);
            if (license != null) {
                return license;
            }
        }
        throw new IOException("No Timefold License can be found.");
    }

    private byte @Nullable [] findUserLicense(LicenseSource source) throws IOException {
        return source.read(homeDirectory, environmentVariableReader);
    }

    private static PublicKey getTimefoldCAPublicKey(TimefoldCA ca) throws CertificateException, NoSuchProviderException {
        // Only the CA certificate's public key is used; getBytes uses the default charset, which
        // is fine for the ASCII PEM text.
        return loadCertificate(ca.getPublicKeyPem().getBytes()).getPublicKey();
    }

    private static X509Certificate loadCertificate(byte[] content) throws CertificateException {
        // CertificateFactory accepts both PEM text with BEGIN/END markers and raw DER, so license
        // bytes may be either.
        var cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(content));
    }

    @FunctionalInterface
    interface PemSupplier {
        /**
         * Declared with throws Exception so that any read failure, checked or not, reaches the
         * catch-all in getValidUserLicenseOrThrow.
         */
        byte[] get() throws Exception;
    }

    @NullMarked
    @FunctionalInterface
    interface EnvironmentVariableReader {
        /**
         * Returns null for an unset variable; System::getenv is the default, and any other lookup,
         * such as a map, can be passed in.
         */
        @Nullable
        String get(String name);
    }

    /**
     * Declaration order is the search priority used by findUserLicense; each source returns null
     * when nothing is there and throws only when a located license can't be read.
     */
    enum LicenseSource {

        ENVIRONMENT_VARIABLE_STRING {

            @Override
            public byte @Nullable [] read(Path homeDirectory, EnvironmentVariableReader envReader) throws IOException {
                // A blank or whitespace-only value counts as unset and falls through to the
                // deprecated name, so an empty new variable doesn't hide the old one.
                var property = Objects.requireNonNullElse(envReader.get(DEFAULT_LICENSE_STRING_VARIABLE_NAME), "").trim();
                if (property.isEmpty()) {
                    property = Objects.requireNonNullElse(envReader.get(DEPRECATED_LICENSE_STRING_VARIABLE_NAME), "").trim();
                    if (property.isEmpty()) {
                        return null;
                    } else {
                        LOGGER.warn("Using a deprecated license environment variable: {}. Please use {} instead.",
                                DEPRECATED_LICENSE_STRING_VARIABLE_NAME, DEFAULT_LICENSE_STRING_VARIABLE_NAME);
                    }
                }
                // The trimmed PEM text is passed on as UTF-8 bytes for CertificateFactory to
                // parse.
                return property.getBytes(StandardCharsets.UTF_8);
            }

        },

        ENVIRONMENT_VARIABLE_PATH {

            @Override
            public byte @Nullable [] read(Path homeDirectory, EnvironmentVariableReader envReader) throws IOException {
                var property = Objects.requireNonNullElse(envReader.get(DEFAULT_LICENSE_PATH_VARIABLE_NAME), "").trim();
                if (property.isEmpty()) {
                    property = Objects.requireNonNullElse(envReader.get(DEPRECATED_LICENSE_PATH_VARIABLE_NAME), "").trim();
                    if (property.isEmpty()) {
                        return null;
                    } else {
                        LOGGER.warn("Using a deprecated license environment variable: {}. Please use {} instead.",
                                DEPRECATED_LICENSE_PATH_VARIABLE_NAME, DEFAULT_LICENSE_PATH_VARIABLE_NAME);
                    }
                }
                // Unlike the string source, a set path that points to a missing file throws
                // NoSuchFileException here instead of returning null.
                return Files.readAllBytes(Path.of(property));
            }

        },

        HOME_DIRECTORY {

            @Override
            public byte @Nullable [] read(Path homeDirectory, EnvironmentVariableReader envReader) throws IOException {
                var homePath = homeDirectory.resolve(DEFAULT_LICENSE_FILE_NAME);
                // Only existence is checked, so a file that exists but can't be read throws from
                // readAllBytes instead of moving on to the classpath.
                if (!homePath.toFile().exists()) {
                    homePath = homeDirectory.resolve(DEPRECATED_LICENSE_FILE_NAME);
                    if (!homePath.toFile().exists()) {
                        return null;
                    } else {
                        LOGGER.warn("Using a deprecated license file name: {}. Please rename your license file to {}.",
                                DEPRECATED_LICENSE_FILE_NAME, DEFAULT_LICENSE_FILE_NAME);
                    }
                }
                return Files.readAllBytes(homePath);
            }

        },

        CLASSPATH {

            @Override
            public byte @Nullable [] read(Path homeDirectory, EnvironmentVariableReader environmentVariableReader)
                    throws IOException {
                // Uses the thread's context class loader, so which classpath is searched depends
                // on the calling thread.
                var classLoader = Thread.currentThread().getContextClassLoader();
                // try-with-resources closes both streams, and the deprecated name is only opened
                // when the default resource is absent.
                try (var resourceInput = classLoader.getResourceAsStream(DEFAULT_LICENSE_FILE_NAME)) {
                    if (resourceInput == null) {
                        try (var deprecatedResourceInput = classLoader.getResourceAsStream(DEPRECATED_LICENSE_FILE_NAME)) {
                            if (deprecatedResourceInput == null) {
                                return null;
                            } else {
                                LOGGER.warn("Using a deprecated license file name: {}. Please rename your license file to {}.",
                                        DEPRECATED_LICENSE_FILE_NAME, DEFAULT_LICENSE_FILE_NAME);
                                return deprecatedResourceInput.readAllBytes();
                            }
                        }
                    }
                    return resourceInput.readAllBytes();
                }
            }

        };

        /**
         * @return Null if not found in the given source.
         */
        public abstract byte @Nullable [] read(Path homeDirectory, EnvironmentVariableReader envReader) throws IOException;

    }

}
