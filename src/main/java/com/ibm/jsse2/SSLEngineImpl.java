/*
 * Runs a TLS connection over byte buffers the caller supplies. wrap sends queued handshake, alert
 * and change-cipher records, then application data; unwrap reads one record, decrypts and
 * MAC-checks it in place, then dispatches it by content type. A handshaker is built lazily by
 * start on the first wrap, unwrap or beginHandshake, and it calls back into writeChangeCipherSpec,
 * enqueue and the session and Finished setters. Both directions share the cipher states, the close
 * flags and the queue, and the public methods that read them are synchronized on the engine. Fatal
 * errors go through fail, which queues one alert and shuts both sides.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

/**
 * SSLEngine on the provider's handshakers. Outbound records wait in a PendingQueue;
 * inbound records are decrypted and checked in the caller's net buffer.
 */
final class SSLEngineImpl extends SSLEngine {

    private final ProtocolContext context;
    /**
     * Records wait here in order until wrap copies them out, and isOutboundDone reports this
     * queue's finished state.
     */
    final PendingQueue queue = new PendingQueue();
    /**
     * Handed to queue.handle on every wrap, together with the current write state.
     */
    private final HandshakeProcessor appOutput = new HandshakeProcessor(this);
    /**
     * Reused for every handshake record passed to the handshaker; setData overwrites it each time.
     */
    private final InputRecord record = new InputRecord();

    /**
     * Set in start and cleared when the handshake finishes or the engine shuts, so it is non-null
     * only while a handshake runs. getHandshakeStatus and receive branch on it.
     */
    HandshakeState handshaker;
    private SSLSessionImpl session = SSLSessionImpl.NULL_SESSION;
    private SSLSessionImpl handshakeSession;
    ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;

    /**
     * The write pair is replaced only in writeChangeCipherSpec, and the old pair is released only
     * after the new pair has been built.
     */
    CipherSpec writeSpec = CipherSpec.NULL_SPEC;
    RecordCipher writeCipher = RecordCipher.NULL_CIPHER;
    /**
     * The read pair is replaced only when receive gets a ChangeCipherSpec, in the same order as
     * the write pair.
     */
    private CipherSpec readSpec = CipherSpec.NULL_SPEC;
    private RecordCipher readCipher = RecordCipher.NULL_CIPHER;

    private boolean serverMode;
    private byte clientAuthMode;
    private boolean enableSessionCreation = true;
    private CipherSuiteList suites = CipherSuiteList.getDefault();
    private ProtocolList protocols;

    /**
     * Once a handshaker exists, closeInbound and closeOutbound treat the connection as live.
     */
    private boolean started;
    private boolean handshakeDone;
    private boolean afterCCS;
    private boolean inboundDone;
    private boolean outboundClosed;
    private boolean failed;
    /**
     * Size of the largest record queued since the queue was last empty; wrap requires this much
     * room in dst so any waiting record fits.
     */
    private int largestQueued;
    /**
     * Finished message contents, reached by the handshaker through the get and set methods below;
     * the setters store copies.
     */
    private byte[] finishedClient;
    private byte[] finishedServer;

    SSLEngineImpl(ProtocolContext ctx, String host, int port) {
        super(host, port);
        context = ctx;
        // The list is built from the context's defaultProtocols at construction, so a new list
        // assigned to that field later does not affect this engine.
        protocols = new ProtocolList(ctx.defaultProtocols);
    }

    @Override
    public synchronized SSLEngineResult wrap(ByteBuffer[] srcs, int off, int len, ByteBuffer dst)
            throws SSLException {
        // A bad slice of srcs is rejected before any state changes.
        Objects.checkFromIndexSize(off, len, srcs.length);
        if (dst.isReadOnly())
            throw new ReadOnlyBufferException();
        try {
            // start does nothing after its first call. Flushing the handshaker's buffered messages
            // lets this wrap send them.
            start();
            if (handshaker != null && !handshaker.output.isEmpty())
                handshaker.output.flush();
        } catch (IOException | RuntimeException e) {
            throw error(e);
        }
        // When the queue is closed and finished, nothing is produced: CLOSED with zero bytes, as
        // on an engine closed before it ever started.
        if (queue.isFinished())
            return result(Status.CLOSED, null, 0, 0);
        PacketBuffer pb = new PacketBuffer(dst, srcs, off, len);
        int need;
        // While records wait, dst must have room for the largest one queued, whatever this call
        // ends up sending.
        if (queue.isPending()) {
            need = largestQueued;
        } else {
            int n = Math.min(pb.available(), OutputRecord.MAX_DATA);
            // Before the handshake completes, or when the sources are empty, no application data
            // is taken: OK with nothing consumed or produced.
            if (!handshakeDone || n == 0)
                return result(Status.OK, null, 0, 0);
            // From TLS 1.1 on, a block cipher adds an explicit IV, counted here as one padded
            // block; stream ciphers and earlier versions add none. The record then needs the
            // header, the IV and the padded length of data plus MAC.
            int iv = protocolVersion.code >= ProtocolVersion.TLS11.code && writeCipher.isBlockCipher()
                    ? writeCipher.paddedLength(0) : 0;
            need = OutputRecord.HEADER + iv + writeCipher.paddedLength(n + writeSpec.size());
        }
        // Overflow is reported before anything is consumed, so the caller can enlarge dst and
        // repeat the same call.
        if (dst.remaining() < need)
            return result(Status.BUFFER_OVERFLOW, null, 0, 0);
        HandshakeStatus hs;
        try {
            hs = queue.handle(appOutput, pb, writeSpec, writeCipher);
        } catch (IOException | RuntimeException e) {
            throw error(e);
        }
        // When the queue empties the mark resets, so the next application record is sized on its
        // own.
        if (!queue.isPending())
            largestQueued = 0;
        // For wrap the application bytes are the consumed side and the packet bytes the produced
        // side; unwrap reports them the other way round.
        return result(queue.isFinished() ? Status.CLOSED : Status.OK, hs, pb.appBytes, pb.packetLength());
    }

    @Override
    public synchronized SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int off, int len)
            throws SSLException {
        Objects.checkFromIndexSize(off, len, dsts.length);
        // After a close alert or a fatal error no more input is read.
        if (inboundDone)
            return result(Status.CLOSED, null, 0, 0);
        try {
            start();
        } catch (IOException | RuntimeException e) {
            throw error(e);
        }
        int pos = src.position();
        // Underflow leaves src untouched, so the caller can read more and call again.
        if (src.remaining() < OutputRecord.HEADER)
            return result(Status.BUFFER_UNDERFLOW, null, 0, 0);
        byte type = src.get(pos);
        // The header holds the type, the version (only its major byte is checked) and a big-endian
        // 16-bit body length. For example, 17 03 03 00 20 is type 23 with a 32-byte body.
        int length = ((src.get(pos + 3) & 0xFF) << 8) | (src.get(pos + 4) & 0xFF);
        // Only types 20 to 23 with a major version byte of 3 pass. Plain text such as an HTTP
        // request fails here because its first byte is a letter outside that range.
        if (type < 20 || type > 23 || src.get(pos + 1) != 3)
            throw fail((byte) 10, "Not a TLS record: is the peer speaking TLS?", null);
        if (length > InputRecord.MAX_BODY)
            throw fail((byte) 22, "Record of " + length + " bytes is too long", null);
        // The whole record must be present before anything is consumed.
        if (src.remaining() < OutputRecord.HEADER + length)
            return result(Status.BUFFER_UNDERFLOW, null, 0, 0);
        PacketBuffer pb = new PacketBuffer(src, dsts, off, len);
        // Application data needs room for its whole plaintext, capped at MAX_DATA, before the
        // record is consumed; other types write nothing to dsts.
        if (type == 23 && pb.available() < Math.min(length, OutputRecord.MAX_DATA))
            return result(Status.BUFFER_OVERFLOW, null, 0, 0);
        for (ByteBuffer b : dsts)
            if (b.isReadOnly())
                throw new ReadOnlyBufferException();
        // src moves past the record before decryption, so a record that fails to decrypt or verify
        // is still consumed.
        src.position(pos + OutputRecord.HEADER + length);
        HandshakeStatus hs;
        try {
            // open works on src's own bytes, so the ciphertext in the caller's buffer is
            // overwritten.
            hs = receive(type, open(src, pos + OutputRecord.HEADER, length, type), pb);
        } catch (IOException | RuntimeException e) {
            throw error(e);
        }
        return result(inboundDone ? Status.CLOSED : Status.OK, hs, pb.packetLength(), pb.appBytes);
    }

    /** Decrypts a record body in place and checks its MAC: the plaintext. */
    private byte[] open(ByteBuffer src, int start, int length, byte type) throws SSLException {
        // The duplicate shares src's bytes but has its own position and limit, so the window can
        // narrow to the body while src keeps the position unwrap set.
        ByteBuffer b = src.duplicate();
        b.limit(start + length).position(start);
        int blockSize = readCipher.paddedLength(0);
        try {
            // For a block cipher (paddedLength(0) above zero) the body must be at least one block
            // and a whole number of blocks. A 40-byte body with 16-byte blocks fails here.
            if (blockSize > 0 && (length % blockSize != 0 || length < blockSize))
                throw new BadPaddingException("Record is not a whole number of blocks");
            readCipher.decrypt(b, type);
        } catch (BadPaddingException | RuntimeException e) {
            throw fail((byte) 20, "Bad record padding", e);
        }
        // decrypt leaves the limit at the end of plaintext plus MAC. With the limit 48 bytes past
        // start and a 20-byte MAC, n is 28.
        int n = b.limit() - start - readSpec.size();
        if (n < 0)
            throw fail((byte) 20, "Record too short for its MAC", null);
        byte[] data = new byte[n];
        b.position(start);
        b.get(data);
        // With no MAC in force, the expected and received MACs are both empty and compare equal.
        byte[] mac = readSpec.size() == 0 ? new byte[0] : readSpec.compute(type, data, 0, n);
        byte[] got = new byte[mac.length];
        b.get(got);
        if (!MessageDigest.isEqual(mac, got))
            throw fail((byte) 20, "Bad record MAC", null);
        // The length is checked only after the MAC has verified.
        if (n > OutputRecord.MAX_DATA)
            throw fail((byte) 22, "Record overflow", null);
        return data;
    }

    /**
     * Dispatches one verified plaintext by content type. It returns FINISHED only when the
     * handshake completed with nothing left to send; otherwise it returns null, so result asks
     * getHandshakeStatus.
     */
    private HandshakeStatus receive(byte type, byte[] data, PacketBuffer pb) throws IOException {
        switch (type) {
        case 23:
            if (!handshakeDone)
                throw fail((byte) 10, "Application data before the handshake is done", null);
            pb.put(data);
            return null;
        case 20:
            // A ChangeCipherSpec is valid only during a handshake, and its body must be the single
            // byte 1.
            if (handshaker == null || data.length != 1 || data[0] != 1)
                throw fail((byte) 10, "Unexpected ChangeCipherSpec", null);
            // The new read state is built before the old one is released, so a failure leaves the
            // old keys in place while fail shuts the engine.
            RecordCipher c = readCipher;
            CipherSpec s = readSpec;
            try {
                readCipher = handshaker.newReadCipher();
                readSpec = handshaker.newReadSpec();
            } catch (GeneralSecurityException e) {
                throw fail((byte) 80, "Cannot switch the read keys", e);
            }
            c.release();
            s.dispose();
            // Tells the handshaker, with the next handshake record, that the read keys have just
            // changed; it is cleared after that record.
            afterCCS = true;
            return null;
        case 21:
            // An alert body is exactly a level byte and a description byte.
            if (data.length != 2)
                throw fail((byte) 50, "Malformed alert", null);
            // A warning with description 0 ends input, and closeOutbound answers it with our own
            // close alert.
            if (data[0] == 1 && data[1] == 0) {
                inboundDone = true;
                closeOutbound();
            } else if (data[0] == 1) {
                if (handshaker != null)
                    handshaker.handleWarning(data[1]);
            } else {
                // Any level other than 1 is fatal. failed is set so that later calls to fail or
                // error queue no alert of ours.
                failed = true;
                shut();
                String name = AlertException.alertDescription(data[1]);
                throw AlertException.fromAlert(data[1], "Received fatal alert: " + name);
            }
            return null;
        default:
            // Only type 22 reaches here, because unwrap admits only 20 to 23. With no handshaker
            // the handshake is over, so a new handshake message is refused with a warning and
            // dropped.
            if (handshaker == null) {
                sendWarning((byte) 100); // no renegotiation on the engine
                return null;
            }
            record.setData(type, data, 0, data.length);
            handshaker.process(record, afterCCS);
            afterCCS = false;
            // process may end in fail, which clears handshaker; hence the null check.
            if (handshaker == null || !handshaker.isDone())
                return null;
            session = handshaker.getSession();
            handshakeSession = null;
            handshaker = null;
            handshakeDone = true;
            // when our Finished went last, the wrap that sends it reports FINISHED
            return queue.isPending() ? null : HandshakeStatus.FINISHED;
        }
    }

    /**
     * A null status means the call made no handshake transition of its own, so the engine's
     * current status is reported.
     */
    private SSLEngineResult result(Status st, HandshakeStatus hs, int consumed, int produced) {
        return new SSLEngineResult(st, hs != null ? hs : getHandshakeStatus(), consumed, produced);
    }

    private void start() throws IOException {
        // Runs once. An engine closed before starting never builds a handshaker.
        if (started || outboundClosed || inboundDone)
            return;
        started = true;
        // The server side gets ExtendedState with the client-auth mode; the client side gets
        // BasicState. Settings read here are fixed for the handshake, which is why
        // setUseClientMode refuses changes after this point.
        HandshakeState h = serverMode
                ? new ExtendedState(this, context, protocols, clientAuthMode, protocolVersion, true, false)
                : new BasicState(this, context, protocols, protocolVersion, true, false);
        h.enabledSuites = !serverMode && SSLSocketImpl.compatibilityMode ? suites.forCompatibility() : suites;
        h.setEnableSessionCreation(enableSessionCreation);
        handshaker = h;
        // Only the client speaks first; a server waits for unwrap to bring the peer's first
        // message.
        h.activate(null);
        if (!serverMode)
            h.kickstart();
    }

    void enqueue(ByteBuffer b, boolean checked) throws IOException {
        // Records the largest pending record so that wrap demands enough room for any of them.
        largestQueued = Math.max(largestQueued, b.remaining());
        if (checked)
            queue.appendChecked(b);
        else
            queue.append(b);
    }

    /** Queues a record of our own under the current write state. */
    private void queueRecord(byte type, int... body) throws IOException {
        // The body is written byte by byte from ints, for example level then description for an
        // alert.
        OutputRecord r = new OutputRecord(type);
        for (int b : body)
            r.write(b);
        r.setVersion(protocolVersion);
        // Sealed with the write state current when it is queued, so a ChangeCipherSpec queued
        // before the keys switch goes out under the old keys.
        enqueue(HandshakeProcessor.seal(r, writeSpec, writeCipher), true);
    }

    private void queueAlert(int level, byte description) {
        // Nothing is queued after the outbound side has closed, so no alert follows a close alert
        // or the fatal alert.
        if (outboundClosed)
            return;
        try {
            queueRecord((byte) 21, level, description);
        } catch (IOException e) {
            // the queue is closed: nothing more goes out
        }
    }

    /** Ends the connection both ways; what is queued still goes out. */
    private void shut() {
        // Both directions close and the handshaker is dropped, so getHandshakeStatus stops
        // reporting handshake work once the queue drains.
        inboundDone = true;
        outboundClosed = true;
        queue.close();
        handshaker = null;
        // Invalidating a session also removes it from its cache; NULL_SESSION has no cache.
        session.invalidate();
        if (handshakeSession != null)
            handshakeSession.invalidate();
    }

    /** Fatal error: the alert is queued once, the engine shut. */
    private SSLException fail(byte description, String message, Throwable cause) {
        // Only the first failure queues an alert, and it is queued before shut closes the queue.
        // Later calls only build the exception. The exception is returned, not thrown, so callers
        // write throw fail(...).
        if (!failed) {
            failed = true;
            queueAlert(2, description);
            shut();
        }
        return AlertException.toSSLException(description, cause, message);
    }

    private SSLException error(Exception e) {
        // An SSLException raised after the engine has already failed passes through unchanged,
        // because its alert is already queued.
        if (e instanceof SSLException && failed)
            return (SSLException) e;
        // SSLHandshakeException is tested first because it is also an IOException; runtime errors
        // get the last code.
        byte description = e instanceof SSLHandshakeException ? 40 : e instanceof IOException ? (byte) 10 : 80;
        SSLException x = fail(description, e.getMessage(), e);
        // Callers get the original SSLException when there was one, otherwise the exception fail
        // built.
        return e instanceof SSLException ? (SSLException) e : x;
    }

    // called by the handshaker

    void writeChangeCipherSpec() throws IOException {
        queueRecord((byte) 20, 1);
        // New write state is built before the old is released, the same order as the read side.
        RecordCipher c = writeCipher;
        CipherSpec s = writeSpec;
        try {
            writeCipher = handshaker.newWriteCipher();
            writeSpec = handshaker.newWriteSpec();
        } catch (GeneralSecurityException e) {
            throw new SSLException("Cannot switch the write keys", e);
        }
        c.release();
        s.dispose();
    }

    void sendAlert(byte description, String message) throws IOException {
        // Never returns normally, because fail always hands back an exception to throw.
        throw fail(description, message, null);
    }

    void sendWarning(byte description) {
        queueAlert(1, description);
    }

    void setProtocolVersion(ProtocolVersion version) {
        protocolVersion = version;
    }

    void setHandshakeSession(SSLSessionImpl s) {
        handshakeSession = s;
    }

    byte[] getFinishedClient() {
        return finishedClient;
    }

    byte[] getFinishedServer() {
        return finishedServer;
    }

    void setFinishedClient(byte[] data) {
        // Copies are stored, so the caller may reuse its array; the getters return the stored
        // arrays themselves.
        finishedClient = data.clone();
    }

    void setFinishedServer(byte[] data) {
        finishedServer = data.clone();
    }

    // SSLEngine

    @Override
    public synchronized HandshakeStatus getHandshakeStatus() {
        // Queued records come first: while any wait, the caller must wrap. NEED_TASK is never
        // returned, consistent with getDelegatedTask returning null.
        if (queue.isPending())
            return HandshakeStatus.NEED_WRAP;
        if (handshaker != null)
            return handshaker.output.isEmpty() ? HandshakeStatus.NEED_UNWRAP : HandshakeStatus.NEED_WRAP;
        return HandshakeStatus.NOT_HANDSHAKING;
    }

    @Override
    public synchronized void beginHandshake() throws SSLException {
        if (outboundClosed || inboundDone)
            throw new SSLException("Engine is closed");
        // A finished engine cannot handshake again.
        if (handshakeDone)
            throw new SSLException("Renegotiation is not supported");
        try {
            start();
        } catch (IOException | RuntimeException e) {
            throw error(e);
        }
    }

    @Override
    public Runnable getDelegatedTask() {
        // All work runs inside wrap and unwrap, so there is never a task to hand out.
        return null;
    }

    @Override
    public synchronized void closeInbound() throws SSLException {
        if (inboundDone)
            return;
        // Once a handshake has begun, closing input without the peer's close alert is fatal.
        // Before that, the engine simply closes both ways.
        if (started)
            throw fail((byte) 80, "Inbound closed before receiving the peer's close_notify", null);
        inboundDone = true;
        closeOutbound();
    }

    @Override
    public synchronized boolean isInboundDone() {
        return inboundDone;
    }

    @Override
    public synchronized void closeOutbound() {
        if (outboundClosed)
            return;
        // A close alert goes out only if a handshake had begun; an idle engine closes with nothing
        // to send.
        if (started)
            queueAlert(1, (byte) 0);
        outboundClosed = true;
        queue.close();
    }

    @Override
    public synchronized boolean isOutboundDone() {
        return queue.isFinished();
    }

    @Override
    public synchronized SSLSession getSession() {
        return session;
    }

    @Override
    public synchronized SSLSession getHandshakeSession() {
        return handshakeSession;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // The supported list is set up before it is read.
        CipherSuiteList.initialize();
        return CipherSuiteList.getSupported().toStringArray();
    }

    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return suites.toStringArray();
    }

    @Override
    public synchronized void setEnabledCipherSuites(String[] names) {
        // Takes effect at the next start; a handshake already running keeps the suites it was
        // given.
        suites = new CipherSuiteList(names);
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolList.getSupported().toStringArray();
    }

    @Override
    public synchronized String[] getEnabledProtocols() {
        return protocols.toStringArray();
    }

    @Override
    public synchronized void setEnabledProtocols(String[] names) {
        protocols = new ProtocolList(names);
    }

    @Override
    public synchronized void setUseClientMode(boolean mode) {
        if (started)
            throw new IllegalArgumentException("Mode cannot change once the handshake has begun");
        // Switching sides while the protocol list is still the default swaps in the other side's
        // default list; a list set by the caller is kept.
        if (serverMode == mode && ProtocolList.isDefault(protocols))
            protocols = ProtocolList.getDefault(!mode);
        serverMode = !mode;
    }

    @Override
    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    @Override
    public synchronized void setNeedClientAuth(boolean need) {
        // need and want share one field, so each setter overrides the other, and passing false
        // clears both.
        clientAuthMode = need ? SSLSocketImpl.CLIENT_AUTH_NEED : SSLSocketImpl.CLIENT_AUTH_NONE;
    }

    @Override
    public synchronized boolean getNeedClientAuth() {
        return clientAuthMode == SSLSocketImpl.CLIENT_AUTH_NEED;
    }

    @Override
    public synchronized void setWantClientAuth(boolean want) {
        clientAuthMode = want ? SSLSocketImpl.CLIENT_AUTH_WANT : SSLSocketImpl.CLIENT_AUTH_NONE;
    }

    @Override
    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == SSLSocketImpl.CLIENT_AUTH_WANT;
    }

    @Override
    public synchronized void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    @Override
    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }
}
