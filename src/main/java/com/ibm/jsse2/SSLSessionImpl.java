/*
 * Holds what a TLS session agreed on and what the application stores in it: security parameters,
 * both sides' certificates, the peer's signature algorithms, access times and named values. A
 * session is valid only when its parameters name a cipher suite, and invalidate also removes it
 * from the cache it belongs to. Every getter that returns an array returns a copy. Listeners
 * stored as values receive bound and unbound events. NULL_SESSION is what the engine reports
 * before any handshake completes.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

/**
 * A session: its security parameters, the certificates of both sides and
 * the application's values.
 */
final class SSLSessionImpl extends ExtendedSSLSession {

    /**
     * No cache, an empty id, port -1 and no suite, so it is never valid and invalidate has no
     * cache to update.
     */
    static final SSLSessionImpl NULL_SESSION = new SSLSessionImpl(null, new byte[0], null, -1,
            new SecurityParameters(ProtocolVersion.DEFAULT, null, null));

    private static final String[] LOCAL_SIGNATURE_ALGORITHMS =
            { "SHA256withRSA", "SHA384withRSA", "SHA512withRSA", "SHA1withRSA" };

    private final ProtocolContext.SessionCache cache;
    private final byte[] id;
    private final String host;
    private final int port;
    private final SecurityParameters params;
    /**
     * lastAccessedTime starts equal to the creation time and changes only through
     * setLastAccessedTime.
     */
    private final long creationTime = System.currentTimeMillis();
    private long lastAccessedTime = creationTime;
    /**
     * volatile, so a session invalidated on one thread reads as invalid on others without a lock.
     */
    private volatile boolean valid;
    /**
     * The setter stores the caller's array as is; getPeerCertificates hands out copies.
     */
    X509Certificate[] peerCertificates;
    private X509Certificate[] localCertificates;
    private String[] peerSignatureAlgorithms = new String[0];
    private final Map<String, Object> values = new HashMap<>();

    SSLSessionImpl(ProtocolContext.SessionCache cache, byte[] id, String host, int port, SecurityParameters params) {
        this.cache = cache;
        // The id is copied on the way in and on the way out, so no caller can change it after
        // construction.
        this.id = id.clone();
        this.host = host;
        this.port = port;
        this.params = params;
        // A session without a cipher suite starts invalid.
        this.valid = params.suite != null;
    }

    SecurityParameters getSecurityParameters() {
        return params;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void invalidate() {
        valid = false;
        if (cache != null) {
            cache.remove(this);
        }
    }

    void setPeerCertificates(X509Certificate[] certs) {
        peerCertificates = certs;
    }

    void setLocalCertificates(X509Certificate[] certs) {
        localCertificates = certs;
    }

    void setPeerSupportedSignatureAlgorithms(String[] algorithms) {
        // null becomes an empty array; otherwise a copy is kept.
        peerSignatureAlgorithms = algorithms == null ? new String[0] : algorithms.clone();
    }

    void setLastAccessedTime(long time) {
        lastAccessedTime = time;
    }

    @Override
    public String[] getPeerSupportedSignatureAlgorithms() {
        return peerSignatureAlgorithms.clone();
    }

    @Override
    public String[] getLocalSupportedSignatureAlgorithms() {
        return LOCAL_SIGNATURE_ALGORITHMS.clone();
    }

    @Override
    public byte[] getId() {
        return id.clone();
    }

    @Override
    public SSLSessionContext getSessionContext() {
        return cache;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    @Override
    public String getProtocol() {
        return params.version.toString();
    }

    @Override
    public String getCipherSuite() {
        // With no suite, the null suite's name is reported.
        return params.suite == null ? "SSL_NULL_WITH_NULL_NULL" : params.suite.name;
    }

    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        if (peerCertificates == null) {
            throw new SSLPeerUnverifiedException("Peer not authenticated");
        }
        return peerCertificates.clone();
    }

    @Override
    @SuppressWarnings("removal")
    public javax.security.cert.X509Certificate[] getPeerCertificateChain() {
        throw new UnsupportedOperationException("Use getPeerCertificates()");
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        if (peerCertificates == null) {
            throw new SSLPeerUnverifiedException("Peer not authenticated");
        }
        // The principal is the subject of the first certificate in the stored chain.
        return peerCertificates[0].getSubjectX500Principal();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return localCertificates == null ? null : localCertificates.clone();
    }

    @Override
    public Principal getLocalPrincipal() {
        return localCertificates == null ? null : localCertificates[0].getSubjectX500Principal();
    }

    @Override
    public String getPeerHost() {
        return host;
    }

    @Override
    public int getPeerPort() {
        return port;
    }

    @Override
    public void putValue(String name, Object value) {
        if (name == null || value == null) {
            throw new IllegalArgumentException("Name and value may not be null");
        }
        Object old;
        // Map access is locked, but listeners are called only after the lock is released.
        synchronized (values) {
            old = values.put(name, value);
        }
        // The replaced value is unbound before the new one is bound, so putting the same listener
        // again gets both calls.
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public Object getValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        synchronized (values) {
            return values.get(name);
        }
    }

    @Override
    public void removeValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        Object old;
        synchronized (values) {
            old = values.remove(name);
        }
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public String[] getValueNames() {
        synchronized (values) {
            // Returns a snapshot; later puts and removes do not change it.
            return values.keySet().toArray(new String[0]);
        }
    }

    @Override
    public int getPacketBufferSize() {
        // 16384 bytes of plaintext, plus 2048 bytes of allowed expansion, plus a 5-byte header:
        // 18437 bytes, the largest TLS record.
        return 16384 + 2048 + 5;
    }

    @Override
    public int getApplicationBufferSize() {
        // The largest plaintext that one record carries.
        return 16384;
    }
}
