/*
 * Decides whether a certificate chain meets one of three key and signature policies. Each
 * certificate is judged on its own key and signature name, with no check of how the certificates
 * link, and an empty chain passes.
 */
package com.ibm.jsse2.util;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Locale;

import com.ibm.jsse2.CurveUtil;

/**
 * Checks certificate chains against the SP 800-131 and Suite B key and signature rules.
 */
public final class CertificateChecks {

    public enum Policy { SP800_131, SUITEB_128, SUITEB_192 }

    /** True when every certificate of the chain meets the policy. */
    public static boolean isCompliant(X509Certificate[] chain, Policy policy) {
        for (X509Certificate cert : chain) {
            if (!isCompliant(cert, policy))
                return false;
        }
        return true;
    }

    private static boolean isCompliant(X509Certificate cert, Policy policy) {
        PublicKey key = cert.getPublicKey();
        // Upper-cased in a fixed locale, so a name such as SHA256withECDSA compares the same
        // whatever the default locale.
        String sigAlg = cert.getSigAlgName().toUpperCase(Locale.ENGLISH);
        if (policy == Policy.SP800_131) {
            // MD and SHA-1 signatures fail. Keys need an RSA modulus or DSA p of at least 2048
            // bits, or an EC group order of at least 224 bits; any other key type fails.
            if (sigAlg.startsWith("MD") || sigAlg.startsWith("SHA1"))
                return false;
            if (key instanceof RSAKey)
                return ((RSAKey) key).getModulus().bitLength() >= 2048;
            if (key instanceof DSAKey)
                return ((DSAKey) key).getParams().getP().bitLength() >= 2048;
            if (key instanceof ECKey)
                return ((ECKey) key).getParams().getOrder().bitLength() >= 224;
            return false;
        }
        // Both Suite B levels require an EC key, identified by CurveUtil's curve id. The 192 level
        // allows only curve 24 with SHA384withECDSA; the 128 level allows curve 23 or 24 with
        // SHA-256 or SHA-384 ECDSA.
        if (!(key instanceof ECKey))
            return false;
        int curve = CurveUtil.getNamedCurveId(((ECKey) key).getParams());
        if (policy == Policy.SUITEB_192)
            return curve == 24 && sigAlg.equals("SHA384WITHECDSA");
        return (curve == 23 || curve == 24) && (sigAlg.equals("SHA256WITHECDSA") || sigAlg.equals("SHA384WITHECDSA"));
    }
}
