package com.ibm.jsse2;

import java.security.Provider;

/**
 * The provider: registers the TLS context and the X509 key manager factory.
 */
public final class JsseProvider extends Provider {

    public JsseProvider() {
        super("AliasTLS", "1.0", "TLS provider (SSL 3.0 - TLS 1.2)");
        put("SSLContext.TLS", "com.ibm.jsse2.ProtocolContext");
        put("KeyManagerFactory.X509", "com.ibm.jsse2.KeyManagerFactoryImpl");
    }
}
