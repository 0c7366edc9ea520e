/*
 * Tests the engine against the JDK's own TLS provider in both roles at TLS 1.2, against itself at
 * TLS 1.0 with client authentication, and through close and failure cases. Helpers build engines
 * from PKCS12 key stores and drive handshakes by alternating pump calls over two byte buffers that
 * stay in write mode between calls. They also move 40000 random bytes each way and exchange close
 * alerts. Each helper asserts on the status codes it sees, so a failure shows which step of the
 * exchange broke.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;
import java.util.Random;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EngineTest {

    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * An empty source for wraps that should only send handshake or alert records.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    @BeforeAll
    static void install() {
        // Registers this provider so that getInstance can find it by name.
        Security.addProvider(new JsseProvider());
    }

    private static KeyStore load(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Key stores load from test resources under /keys/.
        try (InputStream in = EngineTest.class.getResourceAsStream("/keys/" + name)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    private static TrustManager[] trust() throws Exception {
        TrustManagerFactory f = TrustManagerFactory.getInstance("PKIX");
        f.init(load("trust.p12"));
        return f.getTrustManagers();
    }

    private static KeyManager[] keys(String file, String alg, String provider) throws Exception {
        KeyManagerFactory f = KeyManagerFactory.getInstance(alg, provider);
        f.init(load(file), PASSWORD);
        return f.getKeyManagers();
    }

    private static SSLEngine engine(boolean jdk, boolean client) throws Exception {
        String file = client ? "client.p12" : "server.p12";
        // jdk selects the platform's provider, fixed at TLSv1.2; otherwise this provider's generic
        // TLS context is used.
        SSLContext c = jdk ? SSLContext.getInstance("TLSv1.2", "SunJSSE") : SSLContext.getInstance("TLS", "AliasTLS");
        c.init(jdk ? keys(file, "SunX509", "SunJSSE") : keys(file, "X509", "AliasTLS"), trust(), null);
        SSLEngine e = c.createSSLEngine("localhost", 4433);
        e.setUseClientMode(client);
        return e;
    }

    private static SSLEngine tls10(boolean client) throws Exception {
        ProtocolContext c = new ProtocolContext();
        c.engineInit(keys(client ? "client.p12" : "server.p12", "X509", "AliasTLS"), trust(), null);
        // Set before the engine is built, because the engine constructor builds its protocol list
        // from this field.
        c.defaultProtocols = new ProtocolList(ProtocolVersion.TLS10);
        SSLEngine e = c.engineCreateSSLEngine();
        e.setUseClientMode(client);
        return e;
    }

    /** One engine's handshake steps on the channel buffers; true when it reports FINISHED. */
    private static boolean pump(SSLEngine e, ByteBuffer in, ByteBuffer out) throws Exception {
        boolean finished = false;
        // Application output during a handshake is discarded.
        ByteBuffer app = ByteBuffer.allocate(1 << 15);
        while (true) {
            SSLEngineResult r;
            HandshakeStatus hs = e.getHandshakeStatus();
            // This provider never asks for tasks, but the platform's engine may.
            if (hs == HandshakeStatus.NEED_TASK) {
                e.getDelegatedTask().run();
                continue;
            } else if (hs == HandshakeStatus.NEED_WRAP) {
                r = e.wrap(EMPTY, out);
            } else if (hs == HandshakeStatus.NEED_UNWRAP) {
                // in stays in write mode between calls: flip it to read, then compact it to keep
                // any partial record for the next turn.
                in.flip();
                r = e.unwrap(in, app);
                in.compact();
            } else {
                return finished;
            }
            finished |= r.getHandshakeStatus() == HandshakeStatus.FINISHED;
            // Stops on underflow, overflow or close so the other engine can run; reaching
            // NOT_HANDSHAKING ends the loop too.
            if (r.getStatus() != Status.OK)
                return finished;
        }
    }

    private static void handshake(SSLEngine client, SSLEngine server) throws Exception {
        ByteBuffer toServer = ByteBuffer.allocate(1 << 16), toClient = ByteBuffer.allocate(1 << 16);
        client.beginHandshake();
        server.beginHandshake();
        boolean c = false, s = false;
        // Twenty rounds bound the exchange, and in each round both sides move as far as they can.
        for (int i = 0; i < 20 && !(c && s); i++) {
            c |= pump(client, toClient, toServer);
            // FINISHED may come from a wrap or an unwrap, depending on which side sent the last
            // Finished.
            s |= pump(server, toServer, toClient);
        }
        assertTrue(c && s, "both report FINISHED");
        for (SSLEngine e : new SSLEngine[] { client, server })
            assertEquals(HandshakeStatus.NOT_HANDSHAKING, e.getHandshakeStatus());
    }

    private static void send(SSLEngine from, SSLEngine to, byte[] data) throws Exception {
        ByteBuffer src = ByteBuffer.wrap(data), net = ByteBuffer.allocate(1 << 16);
        ByteBuffer app = ByteBuffer.allocate(data.length + (1 << 15));
        while (src.hasRemaining()) {
            // Each wrap's output is fully unwrapped before the next wrap, so net never holds more
            // than one call's records.
            net.clear();
            assertEquals(Status.OK, from.wrap(src, net).getStatus());
            net.flip();
            while (net.hasRemaining())
                assertEquals(Status.OK, to.unwrap(net, app).getStatus());
        }
        // app collects every piece in order, so comparing up to its position checks that nothing
        // was lost or repeated.
        assertArrayEquals(data, Arrays.copyOf(app.array(), app.position()));
    }

    /** a closes; b sees the close_notify and answers it. */
    private static void close(SSLEngine a, SSLEngine b) throws Exception {
        a.closeOutbound();
        // In the first pass, a's wrap sends its close alert and b's unwrap reports CLOSED. b's
        // closeOutbound ran inside that unwrap, so the second pass carries b's answer back to a.
        for (SSLEngine[] p : new SSLEngine[][] { { a, b }, { b, a } }) {
            ByteBuffer net = ByteBuffer.allocate(1 << 16);
            assertEquals(Status.CLOSED, p[0].wrap(EMPTY, net).getStatus());
            assertTrue(p[0].isOutboundDone());
            net.flip();
            assertEquals(Status.CLOSED, p[1].unwrap(net, ByteBuffer.allocate(1 << 15)).getStatus());
            assertTrue(p[1].isInboundDone());
        }
    }

    private static void connect(SSLEngine client, SSLEngine server) throws Exception {
        handshake(client, server);
        assertEquals(client.getSession().getCipherSuite(), server.getSession().getCipherSuite());
        byte[] data = new byte[40000];
        // The fixed seed gives the same data on every run, and 40000 bytes need more than one
        // 16384-byte record.
        new Random(1).nextBytes(data);
        send(client, server, data);
        send(server, client, data);
        close(client, server);
    }

    @Test
    void job() throws Exception {
        SSLEngine jdk = engine(true, false);
        connect(engine(false, true), jdk);
        assertEquals("TLSv1.2", jdk.getSession().getProtocol());
        jdk = engine(true, true);
        connect(jdk, engine(false, false));
        assertEquals("TLSv1.2", jdk.getSession().getProtocol());

        // against itself at TLS 1.0 with client authentication, watching the first steps
        SSLEngine client = tls10(true), server = tls10(false);
        server.setNeedClientAuth(true);
        // No handshaker exists before beginHandshake, so the status is NOT_HANDSHAKING.
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, client.getHandshakeStatus());
        client.beginHandshake();
        // The client's first message is now waiting to be wrapped.
        assertEquals(HandshakeStatus.NEED_WRAP, client.getHandshakeStatus());
        ByteBuffer net = ByteBuffer.allocate(1 << 16);
        assertEquals(Status.OK, client.wrap(EMPTY, net).getStatus());
        assertEquals(HandshakeStatus.NEED_UNWRAP, client.getHandshakeStatus());
        net.flip();
        // After processing the first message, the server has output to send and a handshake
        // session. getSession still returns NULL_SESSION until the handshake ends.
        server.unwrap(net, ByteBuffer.allocate(1 << 15));
        assertEquals(HandshakeStatus.NEED_WRAP, server.getHandshakeStatus());
        assertNotNull(server.getHandshakeSession());
        assertSame(SSLSessionImpl.NULL_SESSION, server.getSession());
        connect(client, server);
        assertSame(ProtocolVersion.TLS10, ((SSLSessionImpl) server.getSession()).getSecurityParameters().version);
        assertEquals("CN=client.test", server.getSession().getPeerPrincipal().getName());
        // The handshake session is cleared when the handshake finishes.
        assertNull(server.getHandshakeSession());
    }

    @Test
    void closeAndErrors() throws Exception {
        // closed before any handshake: nothing to send
        SSLEngine idle = engine(false, true);
        // Closing before any handshake queues no alert, so the first wrap reports CLOSED with zero
        // bytes.
        idle.closeOutbound();
        SSLEngineResult r = idle.wrap(EMPTY, ByteBuffer.allocate(1 << 16));
        assertTrue(r.getStatus() == Status.CLOSED && r.bytesProduced() == 0 && idle.isOutboundDone());

        // a tampered record: bad_record_mac, sent to the peer
        SSLEngine client = engine(false, true), server = engine(false, false);
        handshake(client, server);
        ByteBuffer net = ByteBuffer.allocate(1 << 16);
        client.wrap(ByteBuffer.wrap(new byte[100]), net);
        // Flipping one bit in the record's last byte breaks its check on the server.
        net.put(net.position() - 1, (byte) (net.get(net.position() - 1) ^ 1)).flip();
        assertThrows(SSLException.class, () -> server.unwrap(net, ByteBuffer.allocate(1 << 15)));
        assertTrue(server.isInboundDone());
        net.clear();
        // The server's wrap still sends the queued fatal alert, then reports CLOSED.
        assertEquals(Status.CLOSED, server.wrap(EMPTY, net).getStatus());
        net.flip();
        SSLException e = assertThrows(SSLException.class, () -> client.unwrap(net, ByteBuffer.allocate(1 << 15)));
        // The client's exception names the alert it received.
        assertTrue(e.getMessage().contains("bad_record_mac"), e.getMessage());

        // inbound closed without the peer's close_notify; plaintext where a record is due
        SSLEngine a = engine(false, true), b = engine(false, false);
        handshake(a, b);
        // After a handshake, closeInbound without the peer's close alert is fatal.
        assertThrows(SSLException.class, a::closeInbound);
        SSLEngine plain = engine(false, false);
        // Plain text is rejected at the record header check.
        assertThrows(SSLException.class,
                () -> plain.unwrap(ByteBuffer.wrap("GET / HTTP/1.1\r\n".getBytes()), ByteBuffer.allocate(1 << 15)));
    }
}
