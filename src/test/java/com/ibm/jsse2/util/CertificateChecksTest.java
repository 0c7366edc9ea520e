/*
 * Loads one PKCS12 keystore from a test resource before any test, then checks, for each policy,
 * that the chains stored under some aliases pass CertificateChecks.isCompliant and the chains
 * under others fail. Each chain is read by alias and converted to an X509Certificate array first.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.jsse2.util.CertificateChecks.Policy;

class CertificateChecksTest {

    private static KeyStore ks;

    @BeforeAll
    static void load() throws Exception {
        ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = CertificateChecksTest.class.getResourceAsStream("/keys/keys.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
    }

    /**
     * The alias is the assertion message, so a failure names the offending key entry.
     */
    private static void check(Policy policy, String[] passing, String[] failing) throws Exception {
        for (String alias : passing)
            assertTrue(CertificateChecks.isCompliant(chain(alias), policy), alias);
        for (String alias : failing)
            assertFalse(CertificateChecks.isCompliant(chain(alias), policy), alias);
    }

    private static X509Certificate[] chain(String alias) throws Exception {
        Certificate[] certs = ks.getCertificateChain(alias);
        // Copying into an X509Certificate[] throws ArrayStoreException if any chain element is not
        // an X509Certificate. An alias with no chain gives null, and certs.length then throws
        // NullPointerException.
        return Arrays.copyOf(certs, certs.length, X509Certificate[].class);
    }

    @Test
    void sp800131NeedsStrongKeysAndNoSha1() throws Exception {
        check(Policy.SP800_131, new String[] {"rsa", "ec256", "ec384", "ecrsa"}, new String[] {"rsa1024", "sha1"});
    }

    @Test
    void suiteB128NeedsP256OrP384WithEcdsa() throws Exception {
        check(Policy.SUITEB_128, new String[] {"ec256", "ec384"}, new String[] {"ecrsa", "rsa"});
    }

    @Test
    void suiteB192NeedsP384WithEcdsaSha384() throws Exception {
        check(Policy.SUITEB_192, new String[] {"ec384"}, new String[] {"ec256", "rsa"});
    }
}
