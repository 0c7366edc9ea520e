/*
 * Runs the server side of one handshake, fed message by message through processMessage by
 * HandshakeState.process. A ClientHello picks the protocol version and cipher suite, then either
 * resumes a cached session or starts a new one. A resumed handshake answers at once with
 * ServerHello, ChangeCipherSpec and Finished. A full handshake sends ServerHello, Certificate, an
 * optional CertificateRequest and ServerHelloDone, then decrypts the RSA ClientKeyExchange into
 * the master secret. The fields expectingCertificate, clientChain and verified carry the
 * client-authentication state from the Certificate and CertificateVerify messages to the check
 * made at Finished.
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

/**
 * The server side of a handshake.
 */
final class ExtendedState extends HandshakeState {

    /** Suite B level of this handshake (ComplianceMode). */
    int extendedLevel;

    /**
     * Compared with SSLSocketImpl.CLIENT_AUTH_NONE and CLIENT_AUTH_NEED. Any value other than NONE
     * sends a CertificateRequest. NEED also blocks resuming a cached session that has no peer
     * certificates, and makes a missing client certificate fatal at Finished.
     */
    private byte clientAuthMode;

    /**
     * Stays null until the first ClientHello, so a second ClientHello within the same handshake is
     * rejected.
     */
    private ProtocolVersion clientVersion;

    /**
     * Set only on a full handshake, once a key alias is found, so a non-null key is what lets a
     * ClientKeyExchange through.
     */
    private PrivateKey privateKey;

    /**
     * The client chain the trust manager accepted; it stays null when the client sent no
     * certificate or an empty list.
     */
    private X509Certificate[] clientChain;

    /**
     * Set by certificateRequest. It is cleared by a Certificate message, by the no_certificate
     * warning or by ClientKeyExchange, so a Certificate is accepted only while the client still
     * owes one.
     */
    private boolean expectingCertificate;

    /**
     * Set only after a CertificateVerify checks out against clientChain; Finished requires it
     * whenever clientChain is set.
     */
    private boolean verified;

    ExtendedState(SSLSocketImpl socket, ProtocolContext context, ProtocolList protocols, byte clientAuthMode,
            ProtocolVersion current, boolean initial, boolean renegotiating) {
        // The socket form passes a null engine; the base class picks its output record and
        // callbacks by whichever of the two is non-null.
        super(socket, null, context, protocols, current, renegotiating);
        this.clientAuthMode = clientAuthMode;
        extendedLevel = ComplianceMode.getSuiteBMode();
    }

    ExtendedState(SSLEngineImpl engine, ProtocolContext context, ProtocolList protocols, byte clientAuthMode,
            ProtocolVersion current, boolean initial, boolean renegotiating) {
        super(null, engine, context, protocols, current, renegotiating);
        this.clientAuthMode = clientAuthMode;
        extendedLevel = ComplianceMode.getSuiteBMode();
    }

    /**
     * clientAuthMode is read when the ClientHello is handled and again at Finished, so a change
     * takes effect only at those points.
     */
    void setClientAuth(byte mode) {
        clientAuthMode = mode;
    }

    /** Asks the client for a new handshake. */
    @Override
    void kickstart() throws IOException {
        // send keeps HELLO_REQUEST out of the handshake hash, so asking for a new handshake leaves
        // the transcript untouched.
        send(HELLO_REQUEST, new byte[0]);
    }

    @Override
    void handleWarning(byte description) throws IOException {
        // SSL 3.0 clients without a certificate say so by a no_certificate warning
        if (description == 41 && expectingCertificate) {
            // After this, a later Certificate message is fatal, because expectingCertificate is
            // false.
            expectingCertificate = false;
        } else {
            super.handleWarning(description);
        }
    }

    @Override
    void processMessage(byte type, ByteBuffer body) throws IOException, GeneralSecurityException {
        switch (type) {
            case CLIENT_HELLO:
                clientHello(body);
                break;
            case CERTIFICATE:
                // fatal always throws, so the lines below run only when a certificate was
                // expected.
                if (!expectingCertificate)
                    fatal((byte) 10, "Unexpected Certificate message");
                expectingCertificate = false;
                X509Certificate[] chain = decodeCertificates(body);
                // An empty list means the client declined; clientChain stays null and the Finished
                // check decides whether that is allowed.
                if (chain.length == 0)
                    break;
                try {
                    // The auth type passed to the trust manager is fixed to "RSA".
                    context.trustManager.checkClientTrusted(chain, "RSA");
                } catch (CertificateException e) {
                    fatal((byte) 46, "Client certificate not trusted: " + e.getMessage());
                }
                clientChain = chain;
                session.setPeerCertificates(chain);
                break;
            case CLIENT_KEY_EXCHANGE:
                clientKeyExchange(body);
                break;
            case CERTIFICATE_VERIFY:
                // verify checks the signature over all messages before this one. A
                // CertificateVerify with no accepted certificate before it fails here.
                if (clientChain == null || !verify(clientChain[0].getPublicKey(), body))
                    fatal((byte) 51, "Client certificate verification failed");
                verified = true;
                break;
            case FINISHED:
                // A client that sent a certificate must also have proved it holds the key before
                // its Finished.
                if (clientChain != null && !verified)
                    fatal((byte) 10, "No CertificateVerify for the client certificate");
                // refused only now, when the client has sent its whole flight and reads the alert
                if (clientChain == null && !resuming && clientAuthMode == SSLSocketImpl.CLIENT_AUTH_NEED)
                    fatal((byte) 42, "Client sent no certificate");
                // receiveFinished checks the client's verify data. On a full handshake it answers
                // with the server's ChangeCipherSpec and Finished.
                receiveFinished();
                break;
            default:
                // Any other type, HelloRequest included, is a protocol error on the server side.
                fatal((byte) 10, "Unexpected handshake message " + type);
        }
    }

    private void clientHello(ByteBuffer body) throws IOException, GeneralSecurityException {
        if (clientVersion != null)
            fatal((byte) 10, "Unexpected ClientHello");
        // The body is read in wire order. A short body makes these ByteBuffer reads throw a
        // RuntimeException, which process turns into a fatal alert.
        clientVersion = ProtocolVersion.fromBytes(body.get(), body.get());
        clientRandom = getBytes(body, 32);
        byte[] sessionId = getBytes8(body);
        // Suite ids are two bytes each; ids that CipherSuite.valueOf does not know come back null
        // and are skipped.
        ByteBuffer suiteIds = ByteBuffer.wrap(getBytes16(body));
        List<CipherSuite> offered = new ArrayList<CipherSuite>();
        while (suiteIds.hasRemaining()) {
            CipherSuite cs = CipherSuite.valueOf(getInt16(suiteIds));
            if (cs != null)
                offered.add(cs);
        }
        // The compression method list is read and dropped; the ServerHello always answers with
        // method 0.
        getBytes8(body);
        byte[] renegotiationInfo = null;
        List<String> signatureAlgorithms = new ArrayList<String>();
        // Extensions are optional. When present, each one is read as a type and a 16-bit-length
        // block, and unknown types are skipped whole.
        if (body.hasRemaining()) {
            ByteBuffer extensions = ByteBuffer.wrap(getBytes16(body));
            while (extensions.hasRemaining()) {
                ExtensionType extension = ExtensionType.forValue(getInt16(extensions));
                ByteBuffer data = ByteBuffer.wrap(getBytes16(extensions));
                if (extension == ExtensionType.RENEGOTIATION_INFO) {
                    renegotiationInfo = getBytes8(data);
                } else if (extension == ExtensionType.SIGNATURE_ALGORITHMS) {
                    ByteBuffer list = ByteBuffer.wrap(getBytes16(data));
                    // The list holds pairs of a hash byte and a signature byte. Only signature 1
                    // with hash 2, 4, 5 or 6 is kept, under the name signatureName gives it; a
                    // pair such as 04 03 is dropped.
                    while (list.remaining() >= 2) {
                        byte hashId = list.get();
                        if (list.get() == 1 && (hashId == 2 || (hashId >= 4 && hashId <= 6)))
                            signatureAlgorithms.add(signatureName(hashId));
                    }
                }
            }
        }
        boolean signalled = offered.contains(CipherSuite.RENEGOTIATION_SUITE);
        // When renegotiating, the check fails if RENEGOTIATION_SUITE is offered, or if the info is
        // absent or differs from the client verify data stored for the connection (null never
        // equals an array). On an initial handshake, only a non-empty info fails.
        if (renegotiating ? signalled || !Arrays.equals(renegotiationInfo, getFinishedClient())
                : renegotiationInfo != null && renegotiationInfo.length != 0)
            fatal((byte) 40, "Bad renegotiation_info from the client");
        // Decides whether the ServerHello carries a renegotiation_info extension.
        boolean secure = renegotiating || signalled || renegotiationInfo != null;

        // the highest version both enable; a renegotiation keeps the version
        ProtocolVersion chosen = activeVersion;
        if (chosen == null) {
            // The `chosen == null` test keeps the first match in this descending order. For
            // example, with TLS 1.1 and 1.0 enabled and a client at TLS 1.2, TLS 1.1 is chosen.
            for (ProtocolVersion v : new ProtocolVersion[] { ProtocolVersion.TLS12, ProtocolVersion.TLS11,
                    ProtocolVersion.TLS10, ProtocolVersion.SSL30 }) {
                if (chosen == null && enabledProtocols.contains(v) && v.compareTo(clientVersion) <= 0)
                    chosen = v;
            }
        }
        // This catches a client below every enabled version, and a renegotiation whose kept
        // version is above what the client now offers.
        if (chosen == null || chosen.compareTo(clientVersion) > 0)
            fatal((byte) 70, "Client protocol " + clientVersion.code + " is not enabled");
        setProtocolVersion(chosen);
        serverRandom = random32();

        // Lookup is skipped when renegotiating or when the client sent an empty id.
        SSLSessionImpl cached = renegotiating || sessionId.length == 0 ? null : context.serverCache.get(sessionId);
        // A cached session is resumed only if it has the same version, its suite is both offered
        // and enabled, and, under NEED, it has peer certificates.
        if (cached != null && cached.getSecurityParameters().version == chosen
                && offered.contains(cached.getSecurityParameters().suite)
                && enabledSuites.contains(cached.getSecurityParameters().suite)
                && (cached.peerCertificates != null || clientAuthMode != SSLSocketImpl.CLIENT_AUTH_NEED)) {
            resuming = true;
            session = cached;
            suite = session.getSecurityParameters().suite;
            masterSecret = session.getSecurityParameters().masterSecret;
        } else {
            if (!enableSessionCreation)
                fatal((byte) 40, "New session creation is disabled");
            // The client's order wins: the chosen suite is the first offered one that is enabled
            // and available, and a tls12Only suite counts only if the chosen version is at least
            // TLS 1.2.
            for (CipherSuite cs : offered) {
                if (suite == null && cs != CipherSuite.RENEGOTIATION_SUITE && enabledSuites.contains(cs)
                        && cs.isAvailable() && (!cs.tls12Only || chosen.code >= ProtocolVersion.CODE_TLS12))
                    suite = cs;
            }
            if (suite == null)
                fatal((byte) 40, "No cipher suites in common");
            // The new session gets a fresh random id. Its master secret array is filled in only
            // when the ClientKeyExchange arrives.
            newSession(random32());
            session.setPeerSupportedSignatureAlgorithms(signatureAlgorithms.toArray(new String[0]));
        }

        // ServerHello body: version bytes, 32-byte server random, session id with an 8-bit length,
        // suite id, then compression method 0.
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        hello.write(chosen.majorByte);
        hello.write(chosen.minorByte);
        hello.write(serverRandom, 0, 32);
        putBytes8(hello, session.getId());
        putInt16(hello, suite.id);
        hello.write(0);
        if (secure) {
            ByteArrayOutputStream extensions = new ByteArrayOutputStream();
            // On an initial handshake the extension carries empty verify data; on a renegotiation
            // it carries the client and server verify data of the current connection.
            putRenegotiationInfo(extensions, renegotiating ? renegotiationData() : new byte[0]);
            putBytes16(hello, extensions.toByteArray());
        }

        // When resuming, the server sends its Finished first; the client's Finished then reaches
        // receiveFinished, which ends the handshake without answering.
        if (resuming) {
            send(SERVER_HELLO, hello.toByteArray());
            deriveKeys();
            sendChangeCipherSpec();
            sendFinished(false);
            return;
        }
        String alias = socket != null ? context.keyManager.chooseServerAlias("RSA", null, socket)
            : context.keyManager.chooseEngineServerAlias("RSA", null, engine);
        X509Certificate[] chain = alias == null ? null : context.keyManager.getCertificateChain(alias);
        privateKey = alias == null ? null : context.keyManager.getPrivateKey(alias);
        // fatal throws, so the chain and key are both non-null after this check.
        if (chain == null || privateKey == null)
            fatal((byte) 40, "No RSA key for the server");
        session.setLocalCertificates(chain);
        send(SERVER_HELLO, hello.toByteArray());
        send(CERTIFICATE, encodeCertificates(chain));
        if (clientAuthMode != SSLSocketImpl.CLIENT_AUTH_NONE)
            certificateRequest();
        send(SERVER_HELLO_DONE, new byte[0]);
        // Flushing sends the whole flight at once; until then, send only moves data out when a
        // record is full.
        output.flush();
    }

    /**
     * Body: a one-entry list of certificate type 1; from TLS 1.2 on, the signature algorithms;
     * then the trust manager's accepted issuers as subject names, each with a 16-bit length,
     * inside a 16-bit-length list.
     */
    private void certificateRequest() throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        putBytes8(request, new byte[] { 1 });
        if (version.code >= ProtocolVersion.CODE_TLS12) {
            byte[] algorithms = signatureAlgorithms();
            request.write(algorithms, 0, algorithms.length);
        }
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (X509Certificate issuer : context.trustManager.getAcceptedIssuers())
            putBytes16(names, issuer.getSubjectX500Principal().getEncoded());
        putBytes16(request, names.toByteArray());
        send(CERTIFICATE_REQUEST, request.toByteArray());
        // Set after sending, so only a Certificate that comes after this request is accepted.
        expectingCertificate = true;
    }

    private void clientKeyExchange(ByteBuffer body) throws IOException, GeneralSecurityException {
        if (privateKey == null || resuming)
            fatal((byte) 10, "Unexpected ClientKeyExchange");
        // A client that skips its Certificate and goes straight to key exchange is no longer
        // expected to send one.
        expectingCertificate = false;
        // Under SSL 3.0 the encrypted secret takes up the rest of the body; from TLS 1.0 on, it
        // has a 16-bit length in front.
        byte[] encrypted = version.code == ProtocolVersion.CODE_SSL30 ? getBytes(body, body.remaining()) : getBytes16(body);
        byte[] preMasterSecret;
        try {
            Cipher rsa = JceFactory.getCipher("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            preMasterSecret = rsa.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            // A failed decryption is not reported here; it follows the same path as a secret of
            // the wrong length.
            preMasterSecret = null;
        }
        // a bad secret only shows later, as a Finished that does not verify
        if (preMasterSecret == null || preMasterSecret.length != 48)
            preMasterSecret = Arrays.copyOf(random32(), 48);
        computeMasterSecret(preMasterSecret);
        deriveKeys();
    }
}
