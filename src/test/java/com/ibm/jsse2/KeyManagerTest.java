/*
 * Checks the key manager that this provider's X509 KeyManagerFactory builds from the keys.p12 test
 * store. It covers which aliases the manager lists and chooses for each key type, how issuer lists
 * and signing-key-type names narrow them, and how two system properties drop keys. Each test gets
 * a new manager from factory(). clearModes removes both properties after each test, so a mode set
 * by one test cannot reach another.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.Provider;
import java.security.Security;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class KeyManagerTest {

    /**
     * Opens both the store and its private keys.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Provider provider = new JsseProvider();

    /**
     * Loads keys.p12 from the test classpath and initializes a factory on it; initialization must
     * come before getKeyManagers, which throws otherwise.
     */
    private static KeyManagerFactory factory() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = KeyManagerTest.class.getResourceAsStream("/keys/keys.p12")) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", provider);
        kmf.init(ks, PASSWORD);
        return kmf;
    }

    private static X509ExtendedKeyManager keyManager() throws Exception {
        // The factory returns one manager, cast to the extended type to reach the engine-based
        // choose methods.
        return (X509ExtendedKeyManager) factory().getKeyManagers()[0];
    }

    private static Set<String> set(String[] aliases) {
        // The manager returns null rather than an empty array when no alias matches, so null maps
        // to an empty set for comparison; Set.of also throws on duplicate aliases.
        return aliases == null ? Set.of() : Set.of(aliases);
    }

    private static Principal[] issuer(String cn) {
        // Builds a one-entry issuer list; the test certificates' subjects have the form
        // CN=<alias>.test, so a name here can match one of them.
        return new Principal[] { new X500Principal("CN=" + cn) };
    }

    @AfterEach
    void clearModes() {
        // Runs even when a test fails midway, so a mode set by complianceModesSkipKeys never leaks
        // into other tests.
        System.clearProperty("aliastls.sp800131");
        System.clearProperty("aliastls.suiteB");
    }

    @Test
    void providerKeyManagerChoosesKeys() throws Exception {
        // Installed only for this test and removed in the finally block.
        Security.addProvider(provider);
        try {
            // A factory that was never initialized refuses to hand out managers.
            assertThrows(IllegalStateException.class, () -> KeyManagerFactory.getInstance("X509", provider).getKeyManagers());
            KeyManagerFactory kmf = factory();
            KeyManager[] kms = kmf.getKeyManagers();
            assertEquals(1, kms.length);
            X509ExtendedKeyManager km = (X509ExtendedKeyManager) kms[0];

            // The RSA aliases in the store; chosen aliases are checked for membership because any
            // of them may be picked.
            Set<String> rsa = Set.of("rsa", "rsa1024", "sha1");
            assertEquals(rsa, set(km.getServerAliases("RSA", null)));
            assertEquals(Set.of("ec256", "ec384", "ecrsa"), set(km.getClientAliases("EC", null)));
            String alias = km.chooseServerAlias("RSA", null, null);
            assertTrue(rsa.contains(alias));
            assertTrue(rsa.contains(km.chooseClientAlias(new String[] {"RSA"}, null, null)));
            assertTrue(set(km.getServerAliases("EC", null)).contains(km.chooseServerAlias("EC", null, null)));
            // Requested types are tried in order, so DSA, which has no keys, is passed over for
            // EC.
            assertTrue(set(km.getClientAliases("EC", null)).contains(km.chooseClientAlias(new String[] {"DSA", "EC"}, null, null)));
            // No key of type DSA exists, so the choice is null.
            assertNull(km.chooseServerAlias("DSA", null, null));

            // Each certificate's subject is its alias plus .test, so the chosen alias predicts the
            // leaf's subject.
            assertEquals("CN=" + alias + ".test", km.getCertificateChain(alias)[0].getSubjectX500Principal().getName());
            assertEquals("RSA", km.getPrivateKey(alias).getAlgorithm());
            // Unknown aliases give null rather than an exception.
            assertNull(km.getCertificateChain("none"));
            assertNull(km.getPrivateKey("none"));

            // The provider's own SSLContext must accept these managers in init.
            SSLContext.getInstance("TLS", provider).init(kms, null, null);
        } finally {
            Security.removeProvider(provider.getName());
        }
    }

    @Test
    void issuersAndSigningKeyTypeFilterKeys() throws Exception {
        X509ExtendedKeyManager km = keyManager();
        // Only ecrsa's chain has an issuer named rsa.test, so this issuer list filters the EC keys
        // down to it.
        assertEquals(Set.of("ecrsa"), set(km.getServerAliases("EC", issuer("rsa.test"))));
        assertEquals("ec384", km.chooseServerAlias("EC", issuer("ec384.test"), null));
        // An issuer that matches no chain leaves no alias.
        assertNull(km.chooseClientAlias(new String[] {"EC"}, issuer("other.test"), null));

        // A type of the form EC_RSA asks for an EC key whose certificate is signed with RSA; EC_EC
        // asks for EC keys signed with EC.
        assertEquals("ecrsa", km.chooseServerAlias("EC_RSA", null, null));
        assertEquals(Set.of("ecrsa"), set(km.getClientAliases("EC_RSA", null)));
        assertEquals(Set.of("ec256", "ec384"), set(km.getClientAliases("EC_EC", null)));
    }

    @Test
    void complianceModesSkipKeys() throws Exception {
        X509ExtendedKeyManager km = keyManager();
        // The manager was built before the property was set, yet its answers change, so the mode
        // is read at each call; with strict, only rsa remains of the three RSA keys.
        System.setProperty("aliastls.sp800131", "strict");
        assertEquals(Set.of("rsa"), set(km.getServerAliases("RSA", null)));
        assertEquals(Set.of("ec256", "ec384", "ecrsa"), set(km.getServerAliases("EC", null)));
        System.clearProperty("aliastls.sp800131");

        // With 128, ecrsa drops out and no RSA key remains, so the RSA list is null; with 192,
        // only ec384 stays.
        System.setProperty("aliastls.suiteB", "128");
        assertEquals(Set.of("ec256", "ec384"), set(km.getServerAliases("EC", null)));
        assertNull(km.getServerAliases("RSA", null));
        System.setProperty("aliastls.suiteB", "192");
        assertEquals(Set.of("ec384"), set(km.getServerAliases("EC", null)));
        SSLContext context = SSLContext.getInstance("TLS", provider);
        context.init(null, null, null);
        // An engine that has not handshaken yet still gets an alias under the mode.
        assertEquals("ec384", km.chooseEngineServerAlias("EC", null, context.createSSLEngine())); // no handshake yet
    }
}
