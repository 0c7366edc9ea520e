package com.ibm.jsse2;

/**
 * What a session agreed on: protocol version, cipher suite and master secret.
 */
final class SecurityParameters {
    final ProtocolVersion version;
    final CipherSuite suite;
    final byte[] masterSecret;

    SecurityParameters(ProtocolVersion version, CipherSuite suite, byte[] masterSecret) {
        this.version = version;
        this.suite = suite;
        this.masterSecret = masterSecret;
    }
}
