package com.ibm.jsse2;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.util.CertificateChecks;

/**
 * Generic key manager implementation based on a keystore.
 */
final class AliasKeyManager extends X509ExtendedKeyManager {

    private static final Debug debug = Debug.getInstance(decodeString(toXorChars("")));

    /** Key: String alias, Value: KeyEntry */
    private Map keyEntries = new HashMap();

    /** Key: String keyType, Value: String[] aliases (possibly cached).
     * Only used for server aliases when no issuers and no peer signature algs are given. */
    private Map serverAliasCache = new ConcurrentHashMap();

    private final static String[] emptyAliases = new String[0];


    AliasKeyManager(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

        if (ks == null)
            return;

        for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();

            // Skip non-key entries.
            if (ks.isKeyEntry(alias) == false)
                continue;

            // Skip if not private key.
            Key key = ks.getKey(alias, password);
            if (!(key instanceof PrivateKey))
                continue;

            Certificate[] certs = ks.getCertificateChain(alias);
            if (certs == null || certs.length == 0)
                continue; // Skip entries without a certificate chain.

            // We use X509 keys/certs only.
            if (!(certs[0] instanceof X509Certificate))
                continue;

            if (!(certs instanceof X509Certificate[])) {
                X509Certificate[] xcerts = new X509Certificate[certs.length];
                System.arraycopy(certs, 0, xcerts, 0, certs.length);
                certs = xcerts;
            }

            KeyEntry keyEntry = new KeyEntry ((PrivateKey) key, (X509Certificate[])certs);
            keyEntries.put(alias, keyEntry);

            if (debug != null && Debug.isOn(strings[1])) {
                System.out.println(strings[0]);
                System.out.println(strings[4] + alias);
                for (int i = 0; i < certs.length; i++)
                    System.out.println(strings[3] + i + strings[2] + certs[i]);
                System.out.println(strings[0]);
            }
        }
    }

    /**
     * Return the X509Certificate chain associated with the specified
     * alias.
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        if (alias == null)
            return null;
        KeyEntry keyEntry = (KeyEntry) keyEntries.get(alias);
        if (keyEntry == null)
            return null;
        return keyEntry.certificateChain.clone();
    }

    /**
     * Return the PrivateKey associated with the specified alias.
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        if (alias == null)
            return null;
        KeyEntry keyEntry = (KeyEntry) keyEntries.get(alias);
        if (keyEntry == null)
            return null;
        return keyEntry.privateKey;
    }

    /**
     * Choose a client alias for a key type with given supported signature algs and issuers.  Used by SSLEngines.
     */
    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        // No key types, no alias.
        if (keyTypes == null)
            return null;

        for (int i = 0; i < keyTypes.length; i++) {
            String[] aliases = findAliases(keyTypes[i], issuers, getPeerSignatureAlgorithms(engine), getSecurityLevel(engine));
            if (aliases != null && aliases.length > 0)
                return aliases[0];
        }
        return null;
    }

    /**
     * Choose a client alias for a key type with given supported signature algs and issuers.  Used by SSLSockets.
     */
    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // No key types, no alias.
        if (keyTypes == null)
            return null;

        for (int i = 0; i < keyTypes.length; i++) {
            String[] aliases = findAliases(keyTypes[i], issuers, getPeerSignatureAlgorithms(socket), getSecurityLevel(socket));
            if (aliases != null && aliases.length > 0)
                return aliases[0];
        }
        return null;
    }

    /**
     * Choose a server alias for a key type with given supported signature algs and issuers.  Used by SSLEngines.
     */
    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        // No key type, no alias.
        if (keyType == null)
            return null;

        String[] aliases = null;
        String[] sigAlgs = getPeerSignatureAlgorithms(engine);

        // No issuer cert list and no peer signature algs? If so, use cached result.
        if ((issuers == null || issuers.length == 0) && sigAlgs == null) {
            aliases = (String[]) serverAliasCache.get(keyType);
            if (aliases == null) {
                aliases = findAliases(keyType, issuers, sigAlgs, getSecurityLevel(engine));
                if (aliases == null)
                    aliases = emptyAliases;
                serverAliasCache.put(keyType, aliases);
            }
        } else {
            aliases = findAliases(keyType, issuers, sigAlgs, getSecurityLevel(engine));
        }

        if (aliases == null || aliases.length == 0)
            return null;
        else
            return aliases[0];
    }

    /**
     * Choose a server alias for a key type with given supported signature algs and issuers.  Used by SSLSockets.
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // No key type, no alias.
        if (keyType == null)
            return null;

        String[] aliases = null;
        String[] sigAlgs = getPeerSignatureAlgorithms(socket);

        // No issuer cert list and no peer signature algs? If so, use cached result.
        if ((issuers == null || issuers.length == 0) && sigAlgs == null) {
            aliases = (String[])serverAliasCache.get(keyType);
            if (aliases == null) {
                aliases = findAliases(keyType, issuers, sigAlgs, getSecurityLevel(socket));
                if (aliases == null)
                    aliases = emptyAliases;
                serverAliasCache.put(keyType, aliases);
            }
        } else {
            aliases = findAliases(keyType, issuers, sigAlgs, getSecurityLevel(socket));
        }

        if (aliases == null || aliases.length == 0)
            return null;
        else
            return aliases[0];
    }

    /**
     * Returns all client aliases for a key type and issuers.
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return findAliases(keyType, issuers, null, -1);
    }

    /**
     * Returns all server aliases for a key type and issuers.
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return findAliases(keyType, issuers, null, -1);
    }

    /**
     * Finds key aliases with the specified type, issued by one of the supplied issuers, whose chains use only the supported
     * signature algs.  If issuers is null or empty, returns all matches for keyType.  If sigAlgs is null, does not consider
     * sig algs.
     */
    private String[] findAliases(String keyType, Principal[] issuers, String[] sigAlgs, int securityLevel) {
        // No key type, no aliases.
        if (keyType == null)
            return null;

        // null means no issuer name constraints, so empty it.
        if (issuers == null)
            issuers = new X500Principal[0];
        if (!(issuers instanceof X500Principal[]))
            issuers = toX500Principals(issuers);

        // Split off an optional signing key type from the key type.
        String keySigKeyType = null;
        if (keyType.contains("_")) {
            int index = keyType.indexOf("_");
            keySigKeyType = keyType.substring(index + 1);
            keyType = keyType.substring(0, index);
        }

        Set sigAlgorithms = null;
        if (sigAlgs != null) {
            sigAlgorithms = new HashSet(sigAlgs.length);
            for (int i = 0; i < sigAlgs.length; i++)
                sigAlgorithms.add(sigAlgs[i].toUpperCase(Locale.ENGLISH));
        }

        X500Principal[] x500issuers = (X500Principal[]) issuers;

        List keys = new ArrayList();
        for (Iterator i = keyEntries.entrySet().iterator(); i.hasNext();) {
            Map.Entry mapEntry = (Map.Entry) i.next();
            String alias = (String) mapEntry.getKey();
            AliasKeyManager.KeyEntry keyEntry = (AliasKeyManager.KeyEntry) mapEntry.getValue();
            X509Certificate[] certificateChain = keyEntry.certificateChain;

            if (!keyType.equals(certificateChain[0].getPublicKey().getAlgorithm()))
                continue;

            // if a key/sig key type constraint is present, check that it is met here.
            if (keySigKeyType != null) {
                // For a longer chain, compare with the key of the second certificate.
                if (certificateChain.length > 1) {
                    if (!keySigKeyType.equals(certificateChain[1].getPublicKey().getAlgorithm()))
                        continue;
                }
                // For a single certificate, look for the key type in its signature algorithm name.
                else {
                    String leafSigAlgName = certificateChain[0].getSigAlgName().toUpperCase(Locale.ENGLISH);
                    if (!leafSigAlgName.contains(strings[15] + keySigKeyType.toUpperCase(Locale.ENGLISH)))
                        continue;
                }
            }

            // Check security level of candidate key/cert chain.
            if (ComplianceMode.getSp800131Mode() == 1) {
                if (!CertificateChecks.isCompliant(certificateChain, CertificateChecks.Policy.SP800_131)) {
                    if (debug != null && Debug.isOn(strings[1]))
                        debug.println(strings[14] + alias + strings[13] + strings[12]);
                    continue;
                }
            } else if (ComplianceMode.getSuiteBMode() != 0) {
                switch (ComplianceMode.getSuiteBMode()) {
                    case 1:
                        if (!CertificateChecks.isCompliant(certificateChain, CertificateChecks.Policy.SUITEB_128) && !CertificateChecks.isCompliant(certificateChain, CertificateChecks.Policy.SUITEB_192)) {
                            if (debug != null && Debug.isOn(strings[1]))
                                debug.println(strings[14] + alias + strings[13] + strings[11]);
                            continue;
                        }
                        break;
                    case 2:
                        if (!CertificateChecks.isCompliant(certificateChain, CertificateChecks.Policy.SUITEB_192)) {
                            if (debug != null && Debug.isOn(strings[1]))
                                debug.println(strings[14] + alias + strings[13] + strings[10]);
                            continue;
                        }
                        break;
                    default:
                        break;
                }
            }

            if (sigAlgs != null) {
                // If we have a sig alg constraint list, check that the chain is made up of sig algs in the supported list.
                boolean foundSigAlgMismatch = false;
                for (X509Certificate cert : certificateChain) {
                    foundSigAlgMismatch = foundSigAlgMismatch || !sigAlgorithms.contains(cert.getSigAlgName().toUpperCase(Locale.ENGLISH));
                    if (foundSigAlgMismatch) {
                        if (debug != null && Debug.isOn(strings[1]))
                            debug.println(strings[14] + alias + strings[9] + strings[8]);
                        break;
                    }
                }
                if (foundSigAlgMismatch)
                    continue;
            }

            // Skip EC keys on curves whose required signature algorithm the peer does not support.
            if (ComplianceMode.getSuiteBMode() != 0 && sigAlgs != null) {
                PublicKey publicKey = certificateChain[0].getPublicKey();
                if (publicKey instanceof ECPublicKey) {
                    ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
                    int curveId = CurveUtil.getNamedCurveId(ecPublicKey.getParams());

                    if (curveId == 23 && !sigAlgorithms.contains(strings[7].toUpperCase(Locale.ENGLISH)))
                        continue;

                    if (curveId == 24 && !sigAlgorithms.contains(strings[6].toUpperCase(Locale.ENGLISH)))
                        continue;
                }
            }

            // If no issuer specified, key is always acceptable.
            if (issuers.length == 0) {
                keys.add(alias);
                if (debug != null && Debug.isOn(strings[1]))
                    System.out.println(strings[5] + alias);
            } else {
                Set issuerSet = keyEntry.getIssuers();
                for (int j = 0; j < x500issuers.length; j++) {
                    if (issuerSet.contains(issuers[j])) {
                        keys.add(alias);
                        if (debug != null && Debug.isOn(strings[1]))
                            System.out.println(strings[5] + alias);
                        break;
                    }
                }
            }

        }

        String[] aliases = (String[]) keys.toArray(emptyAliases);
        return (aliases.length == 0 ? null : aliases);
    }

    private static class KeyEntry {

        PrivateKey privateKey;

        X509Certificate[] certificateChain;

        /**
         * Set of issuers from the certificate chain. Cache for efficiency.
         * Created on demand. Type: X500Principal.
         */
        private Set issuers;

        KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain) {
            this.privateKey = privateKey;
            this.certificateChain = certificateChain;
        }

        synchronized Set getIssuers() {
            if (issuers == null) {
                issuers = new HashSet();
                for (int j = 0; j < certificateChain.length; j++) {
                    X509Certificate cert = certificateChain[j];
                    issuers.add(cert.getIssuerX500Principal());
                }
            }
            return issuers;
        }

    }

    /*
     * Converts supplied principals to X500Principals.
     */
    private static X500Principal[] toX500Principals(Principal[] issuers) {
        List principals = new ArrayList(issuers.length);
        for (int i = 0; i < issuers.length; i++) {
            Principal issuer = issuers[i];
            if (issuer instanceof X500Principal)
                principals.add(issuer);
            else {
                try {
                    principals.add(new X500Principal(issuer.getName()));
                } catch (IllegalArgumentException e) {
                    // Skip names that are not valid X.500 names.
                }
            }
        }
        return (X500Principal[]) principals.toArray(new X500Principal[principals.size()]);
    }

    /*
     * Returns the peer's supported signature algorithms of the current handshake, or null.
     */
    private String[] getPeerSignatureAlgorithms(Socket socket) {
        String[] sigAlgs = null;
        if (socket != null && socket.isConnected() && socket instanceof SSLSocket) {
            SSLSession session = null;
            if (socket instanceof SSLSocketImpl)
                session = ((SSLSocketImpl) socket).getHandshakeSession();

            if (session != null && ProtocolVersion.fromName(session.getProtocol()).code >= ProtocolVersion.TLS12.code && session instanceof SSLSessionImpl)
                sigAlgs = ((SSLSessionImpl) session).getPeerSupportedSignatureAlgorithms();
        }
        return sigAlgs;
    }

    private String[] getPeerSignatureAlgorithms(SSLEngine engine) {
        String[] sigAlgs = null;
        if (engine != null) {
            SSLSession session = null;
            if (engine instanceof SSLEngineImpl)
                session = ((SSLEngineImpl) engine).getHandshakeSession();

            if (session != null && ProtocolVersion.fromName(session.getProtocol()).code >= ProtocolVersion.TLS12.code && session instanceof SSLSessionImpl)
                sigAlgs = ((SSLSessionImpl) session).getPeerSupportedSignatureAlgorithms();
        }
        return sigAlgs;
    }

    private int getSecurityLevel(Socket socket) {
        int securityLevel = -1;
        if (ComplianceMode.getSuiteBMode() != 0) {
            if (socket != null && socket.isConnected() && socket instanceof SSLSocketImpl) {
                HandshakeState state = ((SSLSocketImpl) socket).handshaker;
                if (state instanceof ExtendedState)
                    securityLevel = ((ExtendedState) state).extendedLevel;
                else if (state != null)
                    securityLevel = ((BasicState) state).basicLevel;
            }
        }
        return securityLevel;
    }

    private int getSecurityLevel(SSLEngine engine) {
        int securityLevel = -1;
        if (ComplianceMode.getSuiteBMode() != 0) {
            if (engine != null && engine instanceof SSLEngineImpl) {
                HandshakeState state = ((SSLEngineImpl) engine).handshaker;
                if (state instanceof ExtendedState)
                    securityLevel = ((ExtendedState) state).extendedLevel;
                else if (state != null)
                    securityLevel = ((BasicState) state).basicLevel;
            }
        }
        return securityLevel;
    }

    private static final String[] strings;
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[16];
        for (int i = 0; i < encoded.length; i++)
            decoded[i] = decodeString(toXorChars(encoded[i]));
        strings = decoded;
    }

    /*
     * Second step of the string deobfuscation: XORs each character with a key cycling over five values.
     */
    private static String decodeString(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                key = 32;
                break;
                case 1:
                key = 51;
                break;
                case 2:
                key = 53;
                break;
                case 3:
                key = 113;
                break;
                default:
                key = 123;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /*
     * First step of the string deobfuscation: a single-character string has its character XOR-ed with 0x7b,
     * longer strings are left as they are.
     */
    private static char[] toXorChars(String encryptedString) {
        char[] returnstring = encryptedString.toCharArray();
        int length;
        do {
            length = returnstring.length;
            if (length != 1)
                return returnstring;
        } while (length == 0);
        returnstring[0] ^= 0x7b;
        return returnstring;
    }

}
