package com.ibm.jsse2;

/**
 * Settings read from system properties.
 */
final class SSLConfig {

    /** Split the first byte of application data into its own record (TLS 1.0 and older, CBC). */
    static final boolean enableRecordSplitting =
        !"false".equalsIgnoreCase(System.getProperty("aliastls.enableRecordSplitting"));

    private SSLConfig() {
    }
}
