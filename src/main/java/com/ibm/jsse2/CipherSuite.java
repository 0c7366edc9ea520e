/*
 * Defines a fixed table of RSA cipher suites, each pairing a bulk cipher with an HMAC. Suites are
 * registered in ALL, in declaration order, as they are created. Lookup by name throws for unknown
 * names, while lookup by id returns null. Whether a suite can run in this runtime is probed
 * against the JCE on first use and cached.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/**
 * The cipher suites this provider knows: RSA key exchange, AES-CBC or NULL.
 */
final class CipherSuite {

    /**
     * A bulk cipher's transformation and its key and IV sizes in bytes. allowed is computed once
     * at construction by probing the JCE, and the NULL cipher, which has no transformation, is
     * allowed without a probe.
     */
    static final class BulkCipher {
        final String transformation;
        final String algorithm;
        final int keySize;
        final int ivSize;
        final boolean aead = false;
        final boolean allowed;

        private BulkCipher(String transformation, String algorithm, int keySize, int ivSize) {
            this.transformation = transformation;
            this.algorithm = algorithm;
            this.keySize = keySize;
            this.ivSize = ivSize;
            this.allowed = transformation == null || canRun(transformation, algorithm, keySize);
        }

        /**
         * A cipher runs only if its transformation exists and the policy allows its key length in
         * bits; AES_256, for example, needs a maximum of at least 256. Any exception counts as not
         * usable.
         */
        private static boolean canRun(String transformation, String algorithm, int keySize) {
            try {
                Cipher.getInstance(transformation);
                return Cipher.getMaxAllowedKeyLength(algorithm) >= keySize * 8;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public String toString() {
            // Gives "AES/128" for a 16-byte AES key, or "NULL" for the null cipher.
            return transformation == null ? "NULL" : algorithm + "/" + keySize * 8;
        }
    }

    /**
     * Package-visible so CipherSuiteList can leave suites with the NULL cipher out of the default
     * list.
     */
    static final BulkCipher BULK_NULL = new BulkCipher(null, "NULL", 0, 0);
    private static final BulkCipher AES_128 = new BulkCipher("AES/CBC/NoPadding", "AES", 16, 16);
    private static final BulkCipher AES_256 = new BulkCipher("AES/CBC/NoPadding", "AES", 32, 16);

    // All suites, strongest first
    static final List<CipherSuite> ALL = new ArrayList<>();

    /**
     * ALL must be initialised above these fields, because static initialisers run in textual order
     * and add would otherwise meet a null list.
     */
    static final CipherSuite TLS_RSA_WITH_AES_256_CBC_SHA256 =
            add("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003D, AES_256, "HmacSHA256", 32, true);
    static final CipherSuite TLS_RSA_WITH_AES_128_CBC_SHA256 =
            add("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003C, AES_128, "HmacSHA256", 32, true);
    static final CipherSuite TLS_RSA_WITH_AES_256_CBC_SHA =
            add("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035, AES_256, "HmacSHA1", 20, false);
    static final CipherSuite TLS_RSA_WITH_AES_128_CBC_SHA =
            add("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002F, AES_128, "HmacSHA1", 20, false);
    static final CipherSuite TLS_RSA_WITH_NULL_SHA256 =
            add("TLS_RSA_WITH_NULL_SHA256", 0x003B, BULK_NULL, "HmacSHA256", 32, true);
    static final CipherSuite SSL_RSA_WITH_NULL_SHA =
            add("SSL_RSA_WITH_NULL_SHA", 0x0002, BULK_NULL, "HmacSHA1", 20, false);
    static final CipherSuite SSL_RSA_WITH_NULL_MD5 =
            add("SSL_RSA_WITH_NULL_MD5", 0x0001, BULK_NULL, "HmacMD5", 16, false);
    /**
     * The signalling suite has no MAC and length 0. It is registered so lookup by id finds it, and
     * isAvailable returns true for it because there is no cipher or MAC to probe.
     */
    static final CipherSuite RENEGOTIATION_SUITE =
            add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", 0x00FF, BULK_NULL, null, 0, false);

    final String name;
    final int id;
    final BulkCipher cipher;
    final String macAlgorithm;
    final int macLength;
    final boolean tls12Only;
    /**
     * Null until isAvailable first runs, then the cached result.
     */
    private Boolean available;

    private CipherSuite(String name, int id, BulkCipher cipher, String macAlgorithm, int macLength,
            boolean tls12Only) {
        this.name = name;
        this.id = id;
        this.cipher = cipher;
        this.macAlgorithm = macAlgorithm;
        this.macLength = macLength;
        this.tls12Only = tls12Only;
    }

    private static CipherSuite add(String name, int id, BulkCipher cipher, String macAlgorithm, int macLength,
            boolean tls12Only) {
        CipherSuite suite = new CipherSuite(name, id, cipher, macAlgorithm, macLength, tls12Only);
        ALL.add(suite);
        return suite;
    }

    static CipherSuite valueOf(String name) {
        for (CipherSuite suite : ALL) {
            if (suite.name.equals(name)) {
                return suite;
            }
        }
        // Unknown names throw, unlike the id lookup, which returns null.
        throw new IllegalArgumentException("Unsupported cipher suite: " + name);
    }

    static CipherSuite valueOf(int id) {
        // Ids in the table are distinct, so the first match is the only one.
        for (CipherSuite suite : ALL) {
            if (suite.id == id) {
                return suite;
            }
        }
        return null;
    }

    /**
     * synchronized guards the lazy Boolean, so the probe runs once per suite.
     */
    synchronized boolean isAvailable() {
        if (available == null) {
            available = cipher.allowed && (macAlgorithm == null || hasMac(macAlgorithm));
        }
        return available;
    }

    private static boolean hasMac(String algorithm) {
        try {
            // Only the lookup is tried; the returned Mac is discarded.
            JceFactory.getMac(algorithm);
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
