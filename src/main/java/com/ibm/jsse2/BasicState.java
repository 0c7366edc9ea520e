/*
 * Drives the client side of a handshake: kickstart sends the ClientHello, and processMessage
 * dispatches each incoming handshake message to checks that either record state or raise a fatal
 * alert. ServerHello fixes the version and suite and decides whether a cached session is resumed.
 * Certificate and CertificateRequest store the server chain, the acceptable issuers and the hash.
 * ServerHelloDone then sends any client certificate, the RSA-encrypted premaster secret, the
 * verify message, the cipher change and Finished. Later steps read fields set by earlier messages,
 * so message order matters.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * The client side of a handshake.
 */
final class BasicState extends HandshakeState {

    /** Suite B level of this handshake (ComplianceMode). */
    int basicLevel;

    /**
     * Version offered in the ClientHello; it is also written into the premaster secret and caps
     * the version the server may choose.
     */
    private ProtocolVersion helloVersion;

    /**
     * Cached session offered for resumption, or null; it is used only if the server echoes its id
     * with the same suite and version.
     */
    private SSLSessionImpl resumable;

    /**
     * Set by the Certificate message; ServerHelloDone refuses to go on while it is null.
     */
    private X509Certificate[] serverChain;

    private boolean certificateRequested;

    private X500Principal[] issuers;

    /**
     * Hash id for CertificateVerify; it is replaced when the server's CertificateRequest lists one
     * from SIGNATURE_HASHES.
     */
    private byte signatureHash = 4;

    BasicState(SSLSocketImpl socket, ProtocolContext context, ProtocolList protocols, ProtocolVersion current,
            boolean initial, boolean renegotiating) {
        super(socket, null, context, protocols, current, renegotiating);
        // The Suite B level is read from the system property when the state is built, so later
        // property changes do not affect this handshake.
        basicLevel = ComplianceMode.getSuiteBMode();
    }

    BasicState(SSLEngineImpl engine, ProtocolContext context, ProtocolList protocols, ProtocolVersion current,
            boolean initial, boolean renegotiating) {
        super(null, engine, context, protocols, current, renegotiating);
        basicLevel = ComplianceMode.getSuiteBMode();
    }

    /** Sends the ClientHello. */
    @Override
    void kickstart() throws IOException {
        // A handshake already started sends no second ClientHello.
        if (isStarted())
            return;
        // Renegotiation offers the active version again; otherwise the highest enabled version is
        // offered.
        helloVersion = activeVersion != null ? activeVersion : enabledProtocols.max;
        clientRandom = random32();
        // An empty id asks for a new session unless a cached one below qualifies.
        byte[] sessionId = new byte[0];
        String host = peerHost();
        // Resumption is tried only on an initial handshake with a known peer host, and only if the
        // cached session's version and suite are still enabled.
        if (!renegotiating && host != null) {
            resumable = context.clientCache.get(host, peerPort());
            if (resumable != null && enabledProtocols.contains(resumable.getSecurityParameters().version)
                    && enabledSuites.contains(resumable.getSecurityParameters().suite))
                sessionId = resumable.getId();
            else
                resumable = null;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(helloVersion.majorByte);
        body.write(helloVersion.minorByte);
        body.write(clientRandom, 0, 32);
        putBytes8(body, sessionId);
        ByteArrayOutputStream suites = new ByteArrayOutputStream();
        // An enabled signalling suite is listed without checks; other suites must be available in
        // this runtime, and tls12Only suites are dropped when offering a lower version.
        for (CipherSuite cs : enabledSuites.collection()) {
            if (cs == CipherSuite.RENEGOTIATION_SUITE
                    || (cs.isAvailable() && (!cs.tls12Only || helloVersion.code >= ProtocolVersion.CODE_TLS12)))
                putInt16(suites, cs.id);
        }
        putBytes16(body, suites.toByteArray());
        // A single compression method with value 0 is offered; serverHello rejects any other
        // choice.
        putBytes8(body, new byte[] { 0 });
        ByteArrayOutputStream extensions = new ByteArrayOutputStream();
        // Renegotiation sends renegotiation_info carrying the client's previous Finished data; an
        // initial hello sends it empty unless the signalling suite is among the enabled suites.
        if (renegotiating)
            putRenegotiationInfo(extensions, getFinishedClient());
        else if (!enabledSuites.contains(CipherSuite.RENEGOTIATION_SUITE))
            putRenegotiationInfo(extensions, new byte[0]);
        // signature_algorithms is added only when offering TLS 1.2 or above.
        if (helloVersion.code >= ProtocolVersion.CODE_TLS12)
            putExtension(extensions, ExtensionType.SIGNATURE_ALGORITHMS, signatureAlgorithms());
        // With no extensions, the length-prefixed block is left out entirely rather than sent
        // empty.
        if (extensions.size() > 0)
            putBytes16(body, extensions.toByteArray());
        send(CLIENT_HELLO, body.toByteArray());
        // Flushing pushes the hello out at once, since nothing else can happen until the server
        // replies.
        output.flush();
    }

    @Override
    void processMessage(byte type, ByteBuffer body) throws IOException, GeneralSecurityException {
        switch (type) {
            case HELLO_REQUEST:
                // A HelloRequest starts a new handshake by sending a ClientHello, unless one is
                // already under way.
                kickstart();
                break;
            case SERVER_HELLO:
                serverHello(body);
                break;
            case CERTIFICATE:
                serverChain = decodeCertificates(body);
                // An empty chain is refused with alert 42, which alertDescription names
                // bad_certificate.
                if (serverChain.length == 0)
                    fatal((byte) 42, "Empty server certificate chain");
                try {
                    // The chain is checked with auth type "RSA", the key exchange of every suite
                    // in CipherSuite.
                    context.trustManager.checkServerTrusted(serverChain, "RSA");
                } catch (CertificateException e) {
                    fatal((byte) 46, "Server certificate not trusted: " + e.getMessage());
                }
                session.setPeerCertificates(serverChain);
                break;
            case CERTIFICATE_REQUEST:
                certificateRequest(body);
                break;
            case SERVER_HELLO_DONE:
                serverHelloDone();
                break;
            case FINISHED:
                receiveFinished();
                break;
            default:
                fatal((byte) 10, "Unexpected handshake message " + type);
        }
    }

    private void serverHello(ByteBuffer body) throws IOException, GeneralSecurityException {
        // A ServerHello is valid only after our hello was sent and before any version was set.
        if (helloVersion == null || version != null)
            fatal((byte) 10, "Unexpected ServerHello");
        ProtocolVersion chosen = ProtocolVersion.fromBytes(body.get(), body.get());
        // The server's version must be enabled, no higher than the one offered, and equal to the
        // active version when renegotiating; offering TLS 1.1 and receiving TLS 1.2 fails with
        // alert 70.
        if (!enabledProtocols.contains(chosen) || chosen.compareTo(helloVersion) > 0
                || (activeVersion != null && chosen != activeVersion))
            fatal((byte) 70, "Server chose protocol " + chosen.code + " that is not enabled");
        setProtocolVersion(chosen);
        serverRandom = getBytes(body, 32);
        byte[] sessionId = getBytes8(body);
        suite = CipherSuite.valueOf(getInt16(body));
        // valueOf(int) returns null for unknown ids. The signalling suite is never a valid choice,
        // and neither is a tls12Only suite under an older version.
        if (suite == null || suite == CipherSuite.RENEGOTIATION_SUITE || !enabledSuites.contains(suite)
                || (suite.tls12Only && chosen.code < ProtocolVersion.CODE_TLS12))
            fatal((byte) 47, "Server chose a cipher suite that was not offered");
        if (body.get() != 0)
            fatal((byte) 47, "Server chose a compression method that was not offered");
        byte[] renegotiationInfo = null;
        // Extensions are optional here; only renegotiation_info is read, and any other extension
        // is skipped by its length.
        if (body.hasRemaining()) {
            ByteBuffer extensions = ByteBuffer.wrap(getBytes16(body));
            while (extensions.hasRemaining()) {
                ExtensionType extension = ExtensionType.forValue(getInt16(extensions));
                byte[] data = getBytes16(extensions);
                if (extension == ExtensionType.RENEGOTIATION_INFO)
                    renegotiationInfo = getBytes8(ByteBuffer.wrap(data));
            }
        }
        // When renegotiating, the server must echo exactly renegotiationData(). On an initial
        // handshake it may omit the extension or send it empty, and any content fails with alert
        // 40.
        if (renegotiating ? !Arrays.equals(renegotiationInfo, renegotiationData())
                : renegotiationInfo != null && renegotiationInfo.length != 0)
            fatal((byte) 40, "Bad renegotiation_info from the server");
        // Resumption needs the same id, suite and version as the cached session; the cached master
        // secret is reused and keys are derived here, before the server's Finished arrives.
        if (resumable != null && Arrays.equals(sessionId, resumable.getId())
                && resumable.getSecurityParameters().suite == suite && resumable.getSecurityParameters().version == chosen) {
            resuming = true;
            session = resumable;
            masterSecret = session.getSecurityParameters().masterSecret;
            deriveKeys();
        } else {
            // A full handshake is refused when session creation is disabled.
            if (!enableSessionCreation)
                fatal((byte) 40, "New session creation is disabled");
            newSession(sessionId);
        }
    }

    private void certificateRequest(ByteBuffer body) {
        certificateRequested = true;
        // The certificate types list is read only to move past it; its content is not used.
        getBytes8(body);
        if (version.code >= ProtocolVersion.CODE_TLS12) {
            ByteBuffer algorithms = ByteBuffer.wrap(getBytes16(body));
            List<Byte> hashes = new ArrayList<Byte>();
            // Entries are read two bytes at a time as hash then signature; only entries whose
            // signature byte is 1 count, and a trailing odd byte is ignored.
            while (algorithms.remaining() >= 2) {
                byte hashId = algorithms.get();
                if (algorithms.get() == 1)
                    hashes.add(hashId);
            }
            // Walking SIGNATURE_HASHES from the end means the last match written is the one with
            // the lowest index, so that array's order decides which accepted hash wins; with no
            // match the default stays.
            for (int i = SIGNATURE_HASHES.length - 1; i >= 0; i--)
                if (hashes.contains(SIGNATURE_HASHES[i]))
                    signatureHash = SIGNATURE_HASHES[i];
        }
        ByteBuffer names = ByteBuffer.wrap(getBytes16(body));
        List<X500Principal> list = new ArrayList<X500Principal>();
        // Each issuer is a DER name with a 16-bit length prefix, turned into an X500Principal for
        // the key manager's alias choice.
        while (names.hasRemaining())
            list.add(new X500Principal(getBytes16(names)));
        issuers = list.toArray(new X500Principal[list.size()]);
    }

    /** Answers the server's flight: Certificate, ClientKeyExchange, CertificateVerify, ChangeCipherSpec, Finished. */
    private void serverHelloDone() throws IOException, GeneralSecurityException {
        // Without a server certificate there is no RSA key to encrypt the premaster secret with,
        // so this message is unexpected.
        if (serverChain == null)
            fatal((byte) 10, "Unexpected ServerHelloDone");
        // The 48-byte premaster secret is random except for its first two bytes, which carry the
        // version offered in the hello rather than the negotiated one.
        byte[] preMasterSecret = new byte[48];
        context.random.nextBytes(preMasterSecret);
        preMasterSecret[0] = helloVersion.majorByte;
        preMasterSecret[1] = helloVersion.minorByte;
        Cipher rsa = JceFactory.getCipher("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, serverChain[0].getPublicKey(), context.random);
        byte[] encrypted = rsa.doFinal(preMasterSecret);
        // The master secret is set before deriveKeys below, the same order the resumption path in
        // serverHello uses.
        computeMasterSecret(preMasterSecret);

        PrivateKey key = null;
        if (certificateRequested) {
            String alias = socket != null
                ? context.keyManager.chooseClientAlias(new String[] { "RSA" }, issuers, socket)
                : context.keyManager.chooseEngineClientAlias(new String[] { "RSA" }, issuers, engine);
            X509Certificate[] chain = alias == null ? null : context.keyManager.getCertificateChain(alias);
            key = alias == null ? null : context.keyManager.getPrivateKey(alias);
            // If no alias fits, or its chain or key is missing, no certificate is sent: SSL 3.0
            // sends warning 41, named no_certificate, and later versions send an empty Certificate
            // message. key is cleared so no CertificateVerify follows.
            if (chain == null || key == null) {
                key = null;
                if (version.code == ProtocolVersion.CODE_SSL30)
                    sendWarning((byte) 41);
                else
                    send(CERTIFICATE, encodeCertificates(null));
            } else {
                send(CERTIFICATE, encodeCertificates(chain));
                session.setLocalCertificates(chain);
            }
        }
        ByteArrayOutputStream exchange = new ByteArrayOutputStream();
        // SSL 3.0 sends the encrypted secret bare, while TLS prefixes it with a 16-bit length.
        if (version.code == ProtocolVersion.CODE_SSL30)
            exchange.write(encrypted, 0, encrypted.length);
        else
            putBytes16(exchange, encrypted);
        send(CLIENT_KEY_EXCHANGE, exchange.toByteArray());
        // CertificateVerify goes out only when a client certificate was sent, and only after the
        // key exchange.
        if (key != null)
            send(CERTIFICATE_VERIFY, sign(key, signatureHash));
        // Keys are derived before ChangeCipherSpec so that the Finished that follows can be
        // protected with them.
        deriveKeys();
        sendChangeCipherSpec();
        sendFinished(false);
    }
}
