/*
 * Holds one handshake for either a socket or an engine, and is shared by the client and server
 * subclasses, which implement processMessage and kickstart. Incoming records go to process, which
 * reassembles messages across records, appends each one to the transcript in hash and dispatches
 * it. Outgoing messages go through send into the output record. The transcript drives
 * finishedData, sign and verify. After the hello messages fix version, suite and randoms,
 * computeMasterSecret and then deriveKeys produce the key block that newReadCipher, newWriteCipher
 * and the two spec methods read. Methods that touch the connection branch on socket being non-null
 * and otherwise use engine.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * One handshake of a connection (a socket's or an engine's): messages in and out, the handshake hash,
 * the master secret and the keys that follow from it. BasicState is the client side, ExtendedState the server side.
 */
abstract class HandshakeState {

    /**
     * Handshake message type codes as written in the first byte of each message header. Both
     * process and send keep HELLO_REQUEST out of the transcript.
     */
    static final byte HELLO_REQUEST = 0;
    static final byte CLIENT_HELLO = 1;
    static final byte SERVER_HELLO = 2;
    static final byte CERTIFICATE = 11;
    static final byte CERTIFICATE_REQUEST = 13;
    static final byte SERVER_HELLO_DONE = 14;
    static final byte CERTIFICATE_VERIFY = 15;
    static final byte CLIENT_KEY_EXCHANGE = 16;
    static final byte FINISHED = 20;

    /** Hash ids of the TLS 1.2 signature algorithms offered and accepted, each with RSA. */
    static final byte[] SIGNATURE_HASHES = { 4, 5, 6, 2 };

    /**
     * Null when javax.net.debug is unset, so each trace first checks it for null and then checks
     * Debug.isOn.
     */
    static final Debug debug = Debug.getInstance("handshake");

    final SSLSocketImpl socket;

    final SSLEngineImpl engine;

    final ProtocolContext context;

    ProtocolList enabledProtocols;

    CipherSuiteList enabledSuites;

    OutputRecord output;

    /**
     * Set by handleWarning when the peer sends description 100 during a renegotiation.
     */
    boolean invalidated;

    final boolean renegotiating;

    boolean enableSessionCreation = true;

    /** Version of the connection being renegotiated, null for an initial handshake. */
    ProtocolVersion activeVersion;

    /**
     * Set through setProtocolVersion. Most derivation, signing and encoding methods branch on its
     * code, so it must be set before any of them run.
     */
    ProtocolVersion version;

    CipherSuite suite;

    SSLSessionImpl session;

    boolean resuming;

    byte[] clientRandom;

    byte[] serverRandom;

    byte[] masterSecret;

    /**
     * Filled by deriveKeys and read by newCipher and the spec methods, so deriveKeys must run
     * first.
     */
    private byte[] clientMacKey, serverMacKey, clientKey, serverKey, clientIv, serverIv;

    /** All handshake messages so far, HelloRequest aside. */
    final ByteArrayOutputStream hash = new ByteArrayOutputStream();

    /**
     * Offset in hash where the most recently received message begins, header included;
     * messagesBefore and receiveFinished cut the transcript there.
     */
    private int lastMessageStart;

    /**
     * Bytes of a message not yet complete, carried over to the next record.
     */
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    private boolean activated;

    private boolean started;

    private boolean done;

    HandshakeState(SSLSocketImpl socket, SSLEngineImpl engine, ProtocolContext context, ProtocolList protocols,
            ProtocolVersion current, boolean renegotiating) {
        this.socket = socket;
        this.engine = engine;
        this.context = context;
        this.enabledProtocols = protocols;
        this.renegotiating = renegotiating;
        if (engine != null) {
            // The engine queues protected records through HandshakeProcessor; the socket form
            // writes each full record straight to the socket on flush.
            output = new HandshakeProcessor(engine);
        } else {
            output = new OutputRecord((byte) 22) {
                @Override
                void flush() throws IOException {
                    if (!isEmpty())
                        socket.writeRecord(this);
                }
            };
        }
        output.setVersion(current);
    }

    abstract void processMessage(byte type, ByteBuffer body) throws IOException, GeneralSecurityException;

    abstract void kickstart() throws IOException;

    /**
     * Records the version of the connection being renegotiated. For a socket, it also hands the
     * transcript to the application input record.
     */
    void activate(ProtocolVersion version) {
        activeVersion = version;
        activated = true;
        if (socket != null)
            socket.getAppInput().record.setHash(hash);
    }

    boolean isActivated() {
        return activated;
    }

    boolean isStarted() {
        return started;
    }

    boolean isDone() {
        return done;
    }

    SSLSessionImpl getSession() {
        return session;
    }

    void setEnabledProtocols(ProtocolList protocols) {
        enabledProtocols = protocols;
    }

    void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    boolean isClient() {
        return this instanceof BasicState;
    }

    /** A warning alert from the peer during the handshake. */
    void handleWarning(byte description) throws IOException {
        // Every other warning is ignored at this level; subclasses filter first and then call
        // this.
        if (description == 100 && renegotiating)
            invalidated = true;
    }

    /** Takes the handshake bytes of a record and processes each complete message. */
    void process(InputRecord record, boolean afterChangeCipherSpec) throws IOException {
        // New bytes are appended to whatever was left over from earlier records, and the loop
        // works on one combined copy.
        byte[] chunk = new byte[record.available()];
        record.read(chunk, 0, chunk.length);
        incoming.write(chunk, 0, chunk.length);
        byte[] data = incoming.toByteArray();
        int pos = 0;
        // Stops when fewer than 4 header bytes remain or the body is incomplete; the rest waits in
        // incoming.
        while (data.length - pos >= 4) {
            byte type = data[pos];
            // The length is 24-bit big-endian; for example, bytes 00 01 02 give 258.
            int length = ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
            if (data.length - pos - 4 < length)
                break;
            // a Finished message, and only it, comes right after ChangeCipherSpec
            if ((type == FINISHED) != afterChangeCipherSpec)
                fatal((byte) 10, "Unexpected handshake message " + type);
            // Only the first message after ChangeCipherSpec may be Finished; later ones in the
            // same record must not be.
            afterChangeCipherSpec = false;
            if (type != HELLO_REQUEST) {
                started = true;
                // The message is recorded before processMessage runs, so a handler can find its
                // own message at lastMessageStart.
                lastMessageStart = hash.size();
                hash.write(data, pos, 4 + length);
            }
            if (debug != null && Debug.isOn("handshake"))
                debug.println("read handshake message " + type + ", length " + length);
            try {
                // The slice starts at the body, so handlers read from position 0 and cannot run
                // into the next message.
                processMessage(type, ByteBuffer.wrap(data, pos + 4, length).slice());
            } catch (GeneralSecurityException e) {
                throw (SSLException) new SSLHandshakeException("Handshake failed: " + e).initCause(e);
            } catch (RuntimeException e) {
                // Malformed bodies, such as ByteBuffer underflow or an unknown signature hash, end
                // up here and become a fatal alert.
                fatal((byte) 50, "Bad handshake message " + type + ": " + e);
            }
            pos += 4 + length;
        }
        // Only the unconsumed tail is kept for the next call.
        incoming.reset();
        incoming.write(data, pos, data.length - pos);
    }

    /** The messages before the last one received. */
    byte[] messagesBefore() {
        // Everything received or sent before the last received message; this is what that
        // message's Finished or CertificateVerify covers.
        return Arrays.copyOf(hash.toByteArray(), lastMessageStart);
    }

    /** Writes a handshake message into the output, sending full records on the way. */
    void send(byte type, byte[] body) throws IOException {
        // Header: type, then the body length in 3 big-endian bytes.
        byte[] message = new byte[4 + body.length];
        message[0] = type;
        message[1] = (byte) (body.length >> 16);
        message[2] = (byte) (body.length >> 8);
        message[3] = (byte) body.length;
        System.arraycopy(body, 0, message, 4, body.length);
        if (type != HELLO_REQUEST) {
            started = true;
            hash.write(message, 0, message.length);
        }
        if (debug != null && Debug.isOn("handshake"))
            debug.println("write handshake message " + type + ", length " + body.length);
        // A message may span records: the loop flushes a full record before it writes more, so no
        // record holds more than MAX_DATA bytes.
        for (int off = 0; off < message.length;) {
            if (output.size() == OutputRecord.MAX_DATA)
                output.flush();
            int n = Math.min(message.length - off, OutputRecord.MAX_DATA - output.size());
            output.write(message, off, n);
            off += n;
        }
    }

    void sendChangeCipherSpec() throws IOException {
        // Pending handshake records go out first, under the old write cipher.
        output.flush();
        if (socket != null) {
            OutputRecord record = new OutputRecord((byte) 20);
            record.setVersion(version);
            record.write(1);
            socket.writeRecord(record);
            socket.changeWriteCipher();
        } else {
            engine.writeChangeCipherSpec();
        }
    }

    /** Sends our Finished; when it ends the handshake, the handshake is done before it is flushed. */
    void sendFinished(boolean last) throws IOException, GeneralSecurityException {
        // The verify data is computed before this Finished itself enters the transcript.
        byte[] data = finishedData(isClient(), hash.toByteArray());
        if (isClient())
            setFinishedClient(data);
        else
            setFinishedServer(data);
        send(FINISHED, data);
        if (last)
            finish();
        output.flush();
    }

    /** Checks the peer's Finished; answers it when the handshake is not over. */
    void receiveFinished() throws IOException, GeneralSecurityException {
        // process has already added the peer's Finished to the transcript, so the expected value
        // is computed over the messages before it.
        byte[] expected = finishedData(!isClient(), messagesBefore());
        byte[] received = hash.toByteArray();
        // Skips the 4-byte header to leave only the received verify data.
        received = Arrays.copyOfRange(received, lastMessageStart + 4, received.length);
        if (!MessageDigest.isEqual(expected, received))
            fatal((byte) 51, "Finished message does not verify");
        if (isClient())
            setFinishedServer(received);
        else
            setFinishedClient(received);
        // a full handshake ends with the server's Finished, a resumed one with the client's
        if (isClient() == resuming) {
            // This side has not sent its Finished yet, so it answers and that Finished ends the
            // handshake.
            sendChangeCipherSpec();
            sendFinished(true);
        } else {
            finish();
        }
    }

    private void finish() {
        // Only new sessions are cached, in the cache that matches this side.
        done = true;
        // a session with an empty id cannot be resumed
        if (!resuming && session.getId().length > 0)
            (isClient() ? context.clientCache : context.serverCache).put(session);
    }

    /** Sends a fatal alert; the connection ends with the exception it throws. */
    void fatal(byte description, String message) throws IOException {
        if (socket != null)
            socket.sendAlert(description, message);
        else
            engine.sendAlert(description, message);
        // Always throws after the alert, so no caller's code after fatal runs.
        throw new SSLException(message);
    }

    void sendWarning(byte description) throws IOException {
        // Queued handshake data goes out before the warning.
        output.flush();
        if (socket != null)
            socket.sendWarning(description);
        else
            engine.sendWarning(description);
    }

    /**
     * Keeps the transcript version, the output record and the connection in step.
     */
    void setProtocolVersion(ProtocolVersion version) {
        this.version = version;
        output.setVersion(version);
        if (socket != null)
            socket.setProtocolVersion(version);
        else
            engine.setProtocolVersion(version);
    }

    /** Starts the session of this handshake and makes it the connection's handshake session. */
    void newSession(byte[] id) {
        // A fresh 48-byte array that computeMasterSecret later fills in place; the session is
        // created with this same array.
        masterSecret = new byte[48];
        session = new SSLSessionImpl(isClient() ? context.clientCache : context.serverCache, id, peerHost(), peerPort(),
            new SecurityParameters(version, suite, masterSecret));
        if (socket != null)
            socket.setHandshakeSession(session);
        else
            engine.setHandshakeSession(session);
    }

    String peerHost() {
        return socket != null ? socket.getPeerHost() : engine.getPeerHost();
    }

    int peerPort() {
        return socket != null ? socket.getPort() : engine.getPeerPort();
    }

    byte[] getFinishedClient() {
        return socket != null ? socket.getFinishedClient() : engine.getFinishedClient();
    }

    byte[] getFinishedServer() {
        return socket != null ? socket.getFinishedServer() : engine.getFinishedServer();
    }

    private void setFinishedClient(byte[] data) {
        if (socket != null)
            socket.setFinishedClient(data);
        else
            engine.setFinishedClient(data);
    }

    private void setFinishedServer(byte[] data) {
        if (socket != null)
            socket.setFinishedServer(data);
        else
            engine.setFinishedServer(data);
    }

    /** The renegotiation_info of a renegotiating ServerHello: both verify data. */
    byte[] renegotiationData() {
        // The client verify data followed by the server verify data, as the connection stored
        // them.
        return concat(getFinishedClient(), getFinishedServer());
    }

    // ---- key material

    void computeMasterSecret(byte[] preMasterSecret) throws GeneralSecurityException {
        // The seed is client random then server random; deriveKeys uses the reverse order. It
        // needs newSession to have made masterSecret, and it zeroes the caller's pre-master secret
        // afterwards.
        byte[] seed = concat(clientRandom, serverRandom);
        byte[] master = version.code == ProtocolVersion.CODE_SSL30 ? ssl3Expand(preMasterSecret, seed, 48)
            : prf(preMasterSecret, "master secret", seed, 48);
        System.arraycopy(master, 0, masterSecret, 0, 48);
        Arrays.fill(preMasterSecret, (byte) 0);
    }

    /** Derives the MAC keys, cipher keys and (before TLS 1.1) IVs of both directions. */
    void deriveKeys() throws GeneralSecurityException {
        int macLength = suite.macLength;
        int keyLength = suite.cipher.keySize;
        // From TLS 1.1 on, no IVs are derived.
        int ivLength = version.code < ProtocolVersion.CODE_TLS11 ? suite.cipher.ivSize : 0;
        // For example, macLength 20, keyLength 16 and ivLength 16 give 2 * 52 = 104 bytes. They
        // are cut into client MAC key, server MAC key, client key, server key, client IV and
        // server IV, in that order.
        int length = 2 * (macLength + keyLength + ivLength);
        byte[] seed = concat(serverRandom, clientRandom);
        byte[] block = version.code == ProtocolVersion.CODE_SSL30 ? ssl3Expand(masterSecret, seed, length)
            : prf(masterSecret, "key expansion", seed, length);
        int off = 0;
        clientMacKey = Arrays.copyOfRange(block, off, off += macLength);
        serverMacKey = Arrays.copyOfRange(block, off, off += macLength);
        clientKey = Arrays.copyOfRange(block, off, off += keyLength);
        serverKey = Arrays.copyOfRange(block, off, off += keyLength);
        clientIv = Arrays.copyOfRange(block, off, off += ivLength);
        serverIv = Arrays.copyOfRange(block, off, off += ivLength);
    }

    RecordCipher newReadCipher() throws GeneralSecurityException {
        return newCipher(!isClient(), false);
    }

    RecordCipher newWriteCipher() throws GeneralSecurityException {
        return newCipher(isClient(), true);
    }

    private RecordCipher newCipher(boolean client, boolean encrypt) throws GeneralSecurityException {
        byte[] key = client ? clientKey : serverKey;
        byte[] iv = client ? clientIv : serverIv;
        // An empty key or IV is passed on as null.
        return RecordCipher.create(version, suite.cipher,
            key.length == 0 ? null : new SecretKeySpec(key, suite.cipher.algorithm),
            iv.length == 0 ? null : new IvParameterSpec(iv), context.random, encrypt);
    }

    CipherSpec newReadSpec() throws GeneralSecurityException {
        // Reading uses the peer's MAC key and writing uses this side's own.
        return new CipherSpec(version, suite, isClient() ? serverMacKey : clientMacKey);
    }

    CipherSpec newWriteSpec() throws GeneralSecurityException {
        return new CipherSpec(version, suite, isClient() ? clientMacKey : serverMacKey);
    }

    /** The verify data of a Finished message of the client or the server over the given messages. */
    byte[] finishedData(boolean client, byte[] messages) throws GeneralSecurityException {
        if (version.code == ProtocolVersion.CODE_SSL30) {
            byte[] sender = (client ? "CLNT" : "SRVR").getBytes(StandardCharsets.US_ASCII);
            // Under SSL 3.0 the verify data is 16 MD5 bytes followed by 20 SHA-1 bytes, 36 in all;
            // from TLS 1.0 on it is 12 bytes from the PRF.
            return concat(ssl3Hash("MD5", 48, messages, sender), ssl3Hash("SHA-1", 40, messages, sender));
        }
        return prf(masterSecret, client ? "client finished" : "server finished", messagesHash(messages), 12);
    }

    /** What a CertificateVerify signs before TLS 1.2 (with NONEwithRSA). */
    byte[] verifyData(byte[] messages) throws GeneralSecurityException {
        if (version.code == ProtocolVersion.CODE_SSL30)
            return concat(ssl3Hash("MD5", 48, messages, new byte[0]), ssl3Hash("SHA-1", 40, messages, new byte[0]));
        // 36 bytes (MD5 then SHA-1) before TLS 1.2; signed as-is by NONEwithRSA, with no further
        // hashing.
        return messagesHash(messages);
    }

    private byte[] messagesHash(byte[] messages) throws GeneralSecurityException {
        if (version.code >= ProtocolVersion.CODE_TLS12)
            return JceFactory.getMessageDigest("SHA-256").digest(messages);
        return concat(JceFactory.getMessageDigest("MD5").digest(messages),
            JceFactory.getMessageDigest("SHA-1").digest(messages));
    }

    /** SSL 3.0: hash(master + pad2 + hash(messages + sender + master + pad1)). */
    private byte[] ssl3Hash(String algorithm, int padLength, byte[] messages, byte[] sender)
            throws GeneralSecurityException {
        MessageDigest digest = JceFactory.getMessageDigest(algorithm);
        byte[] pad = new byte[padLength];
        digest.update(messages);
        digest.update(sender);
        digest.update(masterSecret);
        Arrays.fill(pad, (byte) 0x36);
        // digest resets the MessageDigest, so the outer hash starts empty. padLength is 48 for MD5
        // and 40 for SHA-1.
        byte[] inner = digest.digest(pad);
        digest.update(masterSecret);
        Arrays.fill(pad, (byte) 0x5c);
        digest.update(pad);
        return digest.digest(inner);
    }

    /** SSL 3.0 key derivation: MD5(secret + SHA("A" + secret + seed)), then "BB", "CCC", ... */
    private static byte[] ssl3Expand(byte[] secret, byte[] seed, int length) throws GeneralSecurityException {
        MessageDigest md5 = JceFactory.getMessageDigest("MD5");
        MessageDigest sha = JceFactory.getMessageDigest("SHA-1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each round adds 16 bytes, so 48 bytes take rounds "A", "BB" and "CCC". Each digest call
        // resets its MessageDigest for the next round.
        for (int i = 1; out.size() < length; i++) {
            byte[] label = new byte[i];
            Arrays.fill(label, (byte) ('A' + i - 1));
            sha.update(label);
            sha.update(secret);
            md5.update(secret);
            out.write(md5.digest(sha.digest(seed)), 0, 16);
        }
        return Arrays.copyOf(out.toByteArray(), length);
    }

    /** The TLS PRF: P_MD5 xor P_SHA1 before TLS 1.2, P_SHA256 from TLS 1.2 on. */
    byte[] prf(byte[] secret, String label, byte[] seed, int length) throws GeneralSecurityException {
        byte[] labelSeed = concat(label.getBytes(StandardCharsets.US_ASCII), seed);
        if (version.code >= ProtocolVersion.CODE_TLS12)
            return pHash("HmacSHA256", secret, labelSeed, length);
        // The secret is split into two halves that overlap by one byte when its length is odd. For
        // example, a 47-byte secret gives bytes 0..23 and 23..46.
        int half = (secret.length + 1) / 2;
        byte[] md5 = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, half), labelSeed, length);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length), labelSeed, length);
        for (int i = 0; i < length; i++)
            md5[i] ^= sha[i];
        return md5;
    }

    private static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int length) throws GeneralSecurityException {
        Mac mac = JceFactory.getMac(algorithm);
        mac.init(new SecretKeySpec(secret, algorithm));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] a = seed;
        while (out.size() < length) {
            // A(i) = HMAC(A(i-1)) with A(0) the seed; each output block is HMAC(A(i) + seed). The
            // output is cut to length, so a 12-byte result from HMAC-SHA256 keeps 12 of 32 bytes.
            a = mac.doFinal(a);
            mac.update(a);
            byte[] block = mac.doFinal(seed);
            out.write(block, 0, block.length);
        }
        return Arrays.copyOf(out.toByteArray(), length);
    }

    // ---- signatures and certificates

    /** Signs a CertificateVerify; from TLS 1.2 on with the given hash and the hash ids in front. */
    byte[] sign(PrivateKey key, byte hashId) throws GeneralSecurityException {
        // The whole transcript so far, because this side's CertificateVerify is not in it yet.
        byte[] messages = hash.toByteArray();
        Signature signature;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (version.code >= ProtocolVersion.CODE_TLS12) {
            signature = JceFactory.getSignature(signatureName(hashId));
            out.write(hashId);
            out.write(1);
        } else {
            signature = JceFactory.getSignature("NONEwithRSA");
            messages = verifyData(messages);
        }
        signature.initSign(key, context.random);
        signature.update(messages);
        // The signature goes out with a 16-bit length; from TLS 1.2 on, the hash id and signature
        // byte 1 come first.
        putBytes16(out, signature.sign());
        return out.toByteArray();
    }

    /** Verifies a CertificateVerify over the messages before it. */
    boolean verify(PublicKey key, ByteBuffer body) throws GeneralSecurityException {
        // The received CertificateVerify is already in the transcript, so only the messages before
        // it are covered.
        byte[] messages = messagesBefore();
        Signature signature;
        if (version.code >= ProtocolVersion.CODE_TLS12) {
            byte hashId = body.get();
            // Any signature byte other than 1 fails verification rather than throwing.
            if (body.get() != 1)
                return false;
            signature = JceFactory.getSignature(signatureName(hashId));
        } else {
            signature = JceFactory.getSignature("NONEwithRSA");
            messages = verifyData(messages);
        }
        signature.initVerify(key);
        signature.update(messages);
        return signature.verify(getBytes16(body));
    }

    /** The signature algorithms offered and accepted (each hash with RSA), with their 16-bit length. */
    static byte[] signatureAlgorithms() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The list holds two bytes per hash, so with 4 hashes the output is 00 08 04 01 05 01 06
        // 01 02 01.
        putInt16(out, 2 * SIGNATURE_HASHES.length);
        for (byte hashId : SIGNATURE_HASHES) {
            out.write(hashId);
            out.write(1);
        }
        return out.toByteArray();
    }

    /** The JCA name of an RSA signature with a TLS hash id. */
    static String signatureName(int hashId) {
        switch (hashId) {
            case 2:
                return "SHA1withRSA";
            case 4:
                return "SHA256withRSA";
            case 5:
                return "SHA384withRSA";
            case 6:
                return "SHA512withRSA";
            default:
                // Any other id throws, and inside process that becomes a fatal alert.
                throw new IllegalArgumentException("Unsupported signature hash " + hashId);
        }
    }

    static byte[] encodeCertificates(X509Certificate[] chain) throws GeneralSecurityException {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        // A null chain is written as an empty list, three zero bytes.
        for (int i = 0; chain != null && i < chain.length; i++)
            putBytes24(list, chain[i].getEncoded());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putBytes24(out, list.toByteArray());
        return out.toByteArray();
    }

    static X509Certificate[] decodeCertificates(ByteBuffer body) throws GeneralSecurityException {
        // An empty list yields an empty array; each entry is parsed as one X.509 certificate.
        ByteBuffer list = ByteBuffer.wrap(getBytes24(body));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        while (list.hasRemaining())
            chain.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(getBytes24(list))));
        return chain.toArray(new X509Certificate[chain.size()]);
    }

    // ---- encoding

    byte[] random32() {
        byte[] random = new byte[32];
        // Draws from the context's random source.
        context.random.nextBytes(random);
        return random;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    static void putInt16(ByteArrayOutputStream out, int value) {
        // Only the low 16 bits are written; ByteArrayOutputStream.write keeps the low 8 bits of
        // each value.
        out.write(value >> 8);
        out.write(value);
    }

    static void putBytes8(ByteArrayOutputStream out, byte[] data) {
        // The length is written as a single byte, so data must not exceed 255 bytes.
        out.write(data.length);
        out.write(data, 0, data.length);
    }

    static void putBytes16(ByteArrayOutputStream out, byte[] data) {
        putInt16(out, data.length);
        out.write(data, 0, data.length);
    }

    static void putBytes24(ByteArrayOutputStream out, byte[] data) {
        // The top byte is written first and putBytes16 adds the low 16 bits. For example, length
        // 70000 gives bytes 01 11 70.
        out.write(data.length >> 16);
        putBytes16(out, data);
    }

    /** An extension: type, then its data with a 16-bit length. */
    static void putExtension(ByteArrayOutputStream out, ExtensionType type, byte[] data) {
        putInt16(out, type.value);
        putBytes16(out, data);
    }

    /** The renegotiation_info extension: the verify data with an 8-bit length. */
    static void putRenegotiationInfo(ByteArrayOutputStream out, byte[] verifyData) {
        // The extension body is itself the verify data with an 8-bit length; putExtension then
        // adds the type and a 16-bit length.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        putBytes8(data, verifyData);
        putExtension(out, ExtensionType.RENEGOTIATION_INFO, data.toByteArray());
    }

    static int getInt16(ByteBuffer in) {
        // Masking gives an unsigned 0..65535 value.
        return in.getShort() & 0xFFFF;
    }

    static byte[] getBytes(ByteBuffer in, int length) {
        byte[] data = new byte[length];
        // Throws BufferUnderflowException when fewer than length bytes remain.
        in.get(data);
        return data;
    }

    static byte[] getBytes8(ByteBuffer in) {
        return getBytes(in, in.get() & 0xFF);
    }

    static byte[] getBytes16(ByteBuffer in) {
        return getBytes(in, getInt16(in));
    }

    static byte[] getBytes24(ByteBuffer in) {
        // Reads a 24-bit unsigned length: the high byte, then 16 more bits.
        int high = in.get() & 0xFF;
        return getBytes(in, (high << 16) | getInt16(in));
    }
}
