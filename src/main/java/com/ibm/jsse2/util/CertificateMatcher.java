package com.ibm.jsse2.util;

import java.security.cert.X509Certificate;

/**
 * Checks a certificate against one of its extensions.
 */
final class CertificateMatcher {

    /**
     * True when the certificate lacks the extension or meets it: basic constraints only for a CA,
     * any other extension as it is.
     */
    static boolean matches(X509Certificate cert, String extensionOid) {
        if (cert.getExtensionValue(extensionOid) == null)
            return true;
        return !"2.5.29.19".equals(extensionOid) || cert.getBasicConstraints() >= 0;
    }
}
