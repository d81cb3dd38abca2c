/*
 * Chooses which certificate authority license signatures are checked against; each constant
 * returns an embedded PEM X.509 certificate, and LicenseChecker parses it and keeps only the
 * public key.
 */
package ai.timefold.solver.enterprise.core;

enum TimefoldCA {

    PRODUCTION {
        @Override
        public String getPublicKeyPem() {
            // Default CA, used by the no-argument LicenseChecker constructor and by the CLI unless
            // another name is given.
            return """
                    -----BEGIN CERTIFICATE-----
                    MIIBhDCCATagAwIBAgIUVpDZVFzwnorvYb/iNY32vtmDlB4wBQYDK2VwMEAxCzAJ
                    BgNVBAYTAkJFMREwDwYDVQQKEwhUaW1lZm9sZDEeMBwGA1UEAxMVVGltZWZvbGQg
                    TGljZW5zaW5nIENBMB4XDTI1MTEwMzA5MTczOVoXDTQ1MTEwMzA5MTczOVowQDEL
                    MAkGA1UEBhMCQkUxETAPBgNVBAoTCFRpbWVmb2xkMR4wHAYDVQQDExVUaW1lZm9s
                    ZCBMaWNlbnNpbmcgQ0EwKjAFBgMrZXADIQB2vEH/RJ8f7+1v1Yl6gqwdMDrvXkcF
                    GVUn6IWc3/WiVKNCMEAwDgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8w
                    HQYDVR0OBBYEFHfBH2eycFWXgoeRIBdX1UBLS0cGMAUGAytlcANBAAnnFf6KpmF4
                    P4ilAE7gSMAdX9JdOgzwHIKOWJQqT2H39RFs7Go/dz3qfoIr8RDXRTwiSEMHks4F
                    eEucZWV5twk=
                    -----END CERTIFICATE-----""";
        }
    },

    STAGING {
        @Override
        public String getPublicKeyPem() {
            // Alternative CA, selectable through a LicenseChecker constructor or the CLI's
            // licenseChecker.ca property.
            return """
                    -----BEGIN CERTIFICATE-----
                    MIIBlDCCAUagAwIBAgIULEkJRrmuZEdwWq56M+dBeQBt1PEwBQYDK2VwMEgxCzAJ
                    BgNVBAYTAkJFMREwDwYDVQQKEwhUaW1lZm9sZDEmMCQGA1UEAxMdVGltZWZvbGQg
                    TGljZW5zaW5nIFN0YWdpbmcgQ0EwHhcNMjUxMjEyMTMxNjAwWhcNNDUxMjEyMTMx
                    NjAwWjBIMQswCQYDVQQGEwJCRTERMA8GA1UEChMIVGltZWZvbGQxJjAkBgNVBAMT
                    HVRpbWVmb2xkIExpY2Vuc2luZyBTdGFnaW5nIENBMCowBQYDK2VwAyEAGcevJbxB
                    ktx5jxW/jqJ6/rIKrPOt/m5J9BgMK9s3DpujQjBAMA4GA1UdDwEB/wQEAwIBBjAP
                    BgNVHRMBAf8EBTADAQH/MB0GA1UdDgQWBBTFBXYX9upmmMalHNySn7HwxGoHEDAF
                    BgMrZXADQQAd3I4b/e9SCfa4kACtvb0ThRqb/SotXUwjgoDnZ1myeNEXt2Ufme30
                    udlPwitXHqzZyvOLy5J4OnfBwGsffmUE
                    -----END CERTIFICATE-----""";
        }
    };

    /**
     * Each implementation must return a complete PEM certificate, not a bare key, because the
     * caller parses it with an X.509 CertificateFactory.
     */
    public abstract String getPublicKeyPem();

}
