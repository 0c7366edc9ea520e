/*
 * Backs SSLContext: engineInit chooses the key manager, trust manager and randomness. The socket
 * factories and engines made later each receive this context. Client and server sessions live in
 * two separate SessionCache instances, returned as the client and server session contexts. The
 * socket factory is created once and reused, while each server-socket-factory request builds a new
 * one.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The provider's SSLContext: key and trust managers, randomness and the
 * session caches.
 */
public final class ProtocolContext extends SSLContextSpi {

    ProtocolList defaultProtocols = ProtocolList.getDefault(false);
    X509ExtendedKeyManager keyManager;
    X509TrustManager trustManager;
    SecureRandom random;
    final SessionCache clientCache = new SessionCache();
    final SessionCache serverCache = new SessionCache();
    private JsseSocketFactory factory;

    @Override
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
        try {
            keyManager = null;
            // Takes the first X509ExtendedKeyManager in km and ignores the rest.
            for (int i = 0; km != null && i < km.length && keyManager == null; i++) {
                if (km[i] instanceof X509ExtendedKeyManager) {
                    keyManager = (X509ExtendedKeyManager) km[i];
                }
            }
            if (keyManager == null) {
                // With no such manager, an AliasKeyManager is built from a null keystore and
                // password.
                keyManager = new AliasKeyManager(null, null);
            }
            trustManager = null;
            for (int i = 0; tm != null && i < tm.length && trustManager == null; i++) {
                if (tm[i] instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm[i];
                }
            }
            if (trustManager == null) {
                // Falls back to the default TrustManagerFactory initialised with a null KeyStore,
                // which uses the default trust store, and takes its first X509TrustManager. If
                // none is found, trustManager stays null.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager t : tmf.getTrustManagers()) {
                    if (t instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) t;
                        break;
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            // A failure from either lookup is wrapped, and random is then left unset for this
            // call.
            throw new KeyManagementException("Cannot initialise the context", e);
        }
        random = sr != null ? sr : JceFactory.getSecureRandom();
    }

    synchronized JsseSocketFactory getFactory() {
        if (factory == null) {
            factory = new JsseSocketFactory(this);
        }
        return factory;
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() {
        return getFactory();
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return new JsseServerSocketFactory(this);
    }

    @Override
    protected SSLEngine engineCreateSSLEngine() {
        // A null host with port -1 means no peer is known.
        return new SSLEngineImpl(this, null, -1);
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        return new SSLEngineImpl(this, host, port);
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() {
        return serverCache;
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
        return clientCache;
    }

    /**
     * Sessions for resumption, by id and (on the client) by peer host and port.
     */
    static final class SessionCache implements SSLSessionContext {
        /**
         * Keys wrap the id arrays so that lookups compare ids by content. LinkedHashMap keeps
         * insertion order, so trim visits the oldest sessions first.
         */
        private final Map<ByteBuffer, SSLSessionImpl> byId = new LinkedHashMap<>();
        /**
         * Keys join host and port, for example "host:443". A later session for the same peer
         * replaces the earlier one.
         */
        private final Map<String, SSLSessionImpl> byPeer = new HashMap<>();
        /**
         * The timeout is in seconds; 86400 is one day, and 0 turns expiry off. A size of 0 means
         * no limit.
         */
        private int timeout = 86400;
        private int size;

        synchronized SSLSessionImpl get(byte[] id) {
            return usable(byId.get(ByteBuffer.wrap(id)));
        }

        synchronized SSLSessionImpl get(String host, int port) {
            return host == null ? null : usable(byPeer.get(host + ":" + port));
        }

        private SSLSessionImpl usable(SSLSessionImpl s) {
            if (s == null) {
                return null;
            }
            // Invalid or expired sessions are dropped on lookup, and a hit refreshes the
            // last-accessed time.
            if (!s.isValid() || expired(s)) {
                remove(s);
                return null;
            }
            s.setLastAccessedTime(System.currentTimeMillis());
            return s;
        }

        private boolean expired(SSLSessionImpl s) {
            // Expiry counts from creation, not from last access. The 1000L keeps the
            // multiplication in long, so large timeouts do not overflow int.
            return timeout > 0 && System.currentTimeMillis() - s.getCreationTime() > timeout * 1000L;
        }

        synchronized void put(SSLSessionImpl s) {
            byId.put(ByteBuffer.wrap(s.getId()), s);
            if (s.getPeerHost() != null) {
                byPeer.put(s.getPeerHost() + ":" + s.getPeerPort(), s);
            }
            trim();
        }

        synchronized void remove(SSLSessionImpl s) {
            // The two-argument remove deletes the id entry only if it still maps to this session.
            // The values view removes one peer entry holding it.
            byId.remove(ByteBuffer.wrap(s.getId()), s);
            byPeer.values().remove(s);
        }

        // Drops expired sessions, then the oldest ones beyond the size limit
        private void trim() {
            // Iterates over a copy because remove changes byId. Oldest entries go until the count
            // fits; for example, size 2 with 4 entries removes the first two, unless expiry has
            // already removed some.
            List<SSLSessionImpl> all = new ArrayList<>(byId.values());
            for (SSLSessionImpl s : all) {
                if (expired(s) || (size > 0 && byId.size() > size)) {
                    remove(s);
                }
            }
        }

        @Override
        public synchronized SSLSession getSession(byte[] id) {
            // A null id gives null rather than an exception.
            return id == null ? null : get(id);
        }

        @Override
        public synchronized Enumeration<byte[]> getIds() {
            trim();
            List<byte[]> ids = new ArrayList<>();
            for (ByteBuffer b : byId.keySet()) {
                // Returns copies of the wrapped id arrays, so callers cannot alter the map keys.
                ids.add(b.array().clone());
            }
            return Collections.enumeration(ids);
        }

        @Override
        public synchronized void setSessionTimeout(int seconds) {
            if (seconds < 0) {
                throw new IllegalArgumentException("Timeout may not be negative");
            }
            timeout = seconds;
            trim();
        }

        @Override
        public synchronized int getSessionTimeout() {
            return timeout;
        }

        @Override
        public synchronized void setSessionCacheSize(int size) {
            if (size < 0) {
                throw new IllegalArgumentException("Size may not be negative");
            }
            this.size = size;
            trim();
        }

        @Override
        public synchronized int getSessionCacheSize() {
            return size;
        }
    }
}
