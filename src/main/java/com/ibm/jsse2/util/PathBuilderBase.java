package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Base of the certificate path builders.
 */
abstract class PathBuilderBase {

    final String validationMode;

    /** Date to validate at; null for now. */
    Date validationDate;

    PathBuilderBase(String validationMode, String tokenLabel) {
        this.validationMode = validationMode;
    }

    public abstract Collection<X509Certificate> getTrustedCertificates();

    abstract X509Certificate[] buildChain(X509Certificate[] chain, Collection certs, Object param) throws CertificateException;
}
