/*
 * Runs TLS connections over loopback sockets between contexts built on this package's provider and
 * contexts from the JDK's own TLS, and checks what each side reports. The helpers load PKCS12
 * stores from the keys directory and build contexts from them. Echo listens on a free port and
 * echoes each line back on a daemon thread, queuing each finished server socket or its failure for
 * the test to collect. roundTrip writes a line and reads the echo, which also drives the handshake
 * on a socket's first use. The tests cover both roles, client authentication, resumption,
 * renegotiation, layering over a plain socket, older versions, failed handshakes and a run of the
 * TlsEcho example with debug dumps.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.net.ssl.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The socket jobs: handshakes with the JDK's TLS, with this provider itself, and their failures. */
@Timeout(60)
class HandshakeTest {

    /**
     * One provider instance is shared by every test here; ours adds it to the Security list on
     * each call, and Security.addProvider leaves the list unchanged when a provider of that name
     * is already installed.
     */
    static final Provider PROVIDER = new JsseProvider();
    /**
     * A path relative to the working directory, so these tests find their stores only when run
     * from the project root.
     */
    static final String KEYS = "src/test/resources/keys/";
    /**
     * Opens each store and also unlocks the private keys in it.
     */
    static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Loads a PKCS12 store from the keys directory; the stream is closed whether or not loading
     * succeeds.
     */
    static KeyStore store(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYS + name)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    /**
     * Builds PKIX trust managers whose anchors are the certificates in the named store.
     */
    static TrustManager[] trust(String name) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(store(name));
        return tmf.getTrustManagers();
    }

    /** This provider's context; keys null for none; the ProtocolContext is reachable for the versions test. */
    static SSLContext ours(String keys, String trusted, ProtocolList protocols) throws Exception {
        Security.addProvider(PROVIDER);
        // With no keys named, the context gets no key managers; the tests use this for a client
        // that sends no certificate.
        KeyManager[] km = null;
        if (keys != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", PROVIDER);
            kmf.init(store(keys), PASSWORD);
            km = kmf.getKeyManagers();
        }
        // A fresh ProtocolContext per call, so setting defaultProtocols affects only this context;
        // null protocols keep whatever it starts with.
        ProtocolContext spi = new ProtocolContext();
        if (protocols != null)
            spi.defaultProtocols = protocols;
        // The anonymous subclass reaches SSLContext's protected constructor and wraps the SPI
        // directly, so init acts on the ProtocolContext configured above.
        SSLContext context = new SSLContext(spi, PROVIDER, "TLS") {};
        // A null SecureRandom leaves the choice of randomness to the implementation.
        context.init(km, trust(trusted), null);
        return context;
    }

    /**
     * Shorthand for a context that trusts trust.p12 and uses the default protocols; pass null keys
     * for an anonymous client.
     */
    static SSLContext ours(String keys) throws Exception {
        return ours(keys, "trust.p12", null);
    }

    /**
     * A JDK context pinned to TLS 1.2, with keys from the named store and the same trust store as
     * ours, used as the foreign peer.
     */
    static SSLContext jdk(String keys) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store(keys), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        context.init(kmf.getKeyManagers(), trust("trust.p12"), null);
        return context;
    }

    /** Serves line echo on each accepted connection; the server side's sockets and failures are kept. */
    static final class Echo implements Closeable {
        /**
         * The listening socket; closing it is what stops the accept loop.
         */
        final SSLServerSocket server;
        /**
         * Holds one entry per finished connection, in the order the server finished them: the
         * socket after an orderly end of input, or the IOException that ended the connection.
         */
        final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

        Echo(SSLContext context, boolean renegotiate) throws IOException {
            this(context, renegotiate, server -> {});
        }

        /** The setup runs before each accept, which takes the server socket's settings. */
        Echo(SSLContext context, boolean renegotiate, Consumer<SSLServerSocket> setup) throws IOException {
            // Port 0 lets the system pick a free port; connect reads it back with getLocalPort.
            server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        // Because the setup runs before every accept, a test can change server
                        // settings per connection, as the counting setup in clientAuthentication
                        // does.
                        setup.accept(server);
                        // The handshake runs lazily on the first read of the accepted socket, so
                        // handshake failures surface as IOExceptions from readLine below.
                        SSLSocket socket = (SSLSocket) server.accept();
                        try (socket) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                            // readLine returns null once the client has closed; each line is
                            // echoed back with its newline restored.
                            for (String line; (line = in.readLine()) != null;) {
                                // With renegotiate on, the line "renegotiate" makes the server
                                // start a new handshake before echoing; this is how
                                // renegotiationFromEitherSide gets a server-initiated handshake.
                                if (renegotiate && line.equals("renegotiate"))
                                    socket.startHandshake();
                                socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                            }
                            // Reached only after a clean end of input, so a socket in the queue
                            // means the connection closed without error.
                            results.add(socket);
                        } catch (IOException e) {
                            // The exception is queued rather than thrown, so the loop keeps
                            // accepting and the test thread can inspect it.
                            results.add(e);
                        }
                    }
                } catch (IOException closed) {
                }
            });
            // A daemon thread, so a loop still blocked in accept does not keep the JVM alive;
            // otherwise the loop ends when close makes accept throw.
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Creates a client socket to this server; no handshake happens until the socket is first
         * used or startHandshake is called.
         */
        SSLSocket connect(SSLContext context) throws IOException {
            return (SSLSocket) context.getSocketFactory().createSocket("localhost", server.getLocalPort());
        }

        /**
         * Waits up to 20 seconds for the next finished connection and returns null if none
         * arrives, which fails the instanceof checks in the tests.
         */
        Object result() throws InterruptedException {
            return results.poll(20, TimeUnit.SECONDS);
        }

        @Override
        public void close() throws IOException {
            // Closing the server socket makes a pending accept throw, which ends the accept loop.
            server.close();
        }
    }

    /**
     * Writes one line, then reads the reply byte by byte up to the newline, casting each byte to a
     * char, so only single-byte characters come back unchanged: "hello" goes out as 6 bytes and
     * returns as "hello". The first call on a new socket also drives its handshake, so handshake
     * failures are thrown from here.
     */
    static String roundTrip(SSLSocket socket, String line) throws IOException {
        socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        StringBuilder reply = new StringBuilder();
        for (int c; (c = socket.getInputStream().read()) != '\n';)
            reply.append((char) c);
        return reply.toString();
    }

    @Test
    void clientTalksToJdkServer() throws Exception {
        // Our client, with no keys, against the JDK server; the echo shows that records flow both
        // ways.
        try (Echo echo = new Echo(jdk("server.p12"), false); SSLSocket socket = echo.connect(ours(null))) {
            assertEquals("hello", roundTrip(socket, "hello"));
            // The suite check confirms that the two implementations negotiated an RSA key exchange
            // with AES.
            assertTrue(socket.getSession().getCipherSuite().startsWith("TLS_RSA_WITH_AES_"));
            // Closing before the try ends lets the server's readLine see the end of input while
            // the test still holds the echo to read its result.
            socket.close();
            assertTrue(echo.result() instanceof SSLSocket, "the server read close_notify as the end");
        }
    }

    @Test
    void serverAnswersJdkClientWithTheChosenKey() throws Exception {
        // Roles swapped: our server with server.p12 answers a JDK client.
        try (Echo echo = new Echo(ours("server.p12"), false); SSLSocket socket = echo.connect(jdk("client.p12"))) {
            assertEquals("hello", roundTrip(socket, "hello"));
            // Element 0 of the peer chain is the leaf our key manager chose, and its subject must
            // be the server's.
            X509Certificate peer = (X509Certificate) socket.getSession().getPeerCertificates()[0];
            assertEquals("CN=server.test", peer.getSubjectX500Principal().getName());
        }
    }

    @Test
    void clientAuthentication() throws Exception {
        // Need mode is set before every accept, so both connections in this block must present a
        // certificate.
        try (Echo echo = new Echo(ours("server.p12"), false, server -> server.setNeedClientAuth(true))) {
            try (SSLSocket socket = echo.connect(ours("client.p12"))) {
                assertEquals("need", roundTrip(socket, "need"));
                socket.close();
                // The session is read from the server's queued socket, not the client's, to show
                // that the client's certificate arrived.
                SSLSession session = ((SSLSocket) echo.result()).getSession();
                assertEquals("CN=client.test", ((X509Certificate) session.getPeerCertificates()[0]).getSubjectX500Principal().getName());
            }
            try (SSLSocket socket = echo.connect(ours(null))) {
                // A client with no keys fails the handshake on its first write, and the server
                // queues its own handshake exception.
                assertThrows(SSLHandshakeException.class, () -> roundTrip(socket, "need"));
            }
            assertTrue(echo.result() instanceof SSLHandshakeException);
        }
        // One anonymous client context serves both connections below, so the second connection can
        // carry what the first one cached.
        SSLContext anonymous = ours(null);
        AtomicInteger accepts = new AtomicInteger();
        // The counter is 0 when setup runs before the first accept, which gives want mode there
        // and need mode for every later accept.
        try (Echo echo = new Echo(ours("server.p12"), false, server -> {
            if (accepts.getAndIncrement() == 0)
                server.setWantClientAuth(true);
            else
                server.setNeedClientAuth(true);
        })) {
            try (SSLSocket socket = echo.connect(anonymous)) {
                assertEquals("want", roundTrip(socket, "want"));
                socket.close();
                SSLSession session = ((SSLSocket) echo.result()).getSession();
                // In want mode the handshake succeeds without a client certificate, which leaves
                // the server session with no peer certificates.
                assertThrows(SSLPeerUnverifiedException.class, session::getPeerCertificates);
            }
            // the client offers the session made in want mode
            try (SSLSocket socket = echo.connect(anonymous)) {
                // Need mode must fail even though the client offers a session made without a
                // certificate, so a cached session cannot get past the requirement.
                assertThrows(SSLHandshakeException.class, () -> roundTrip(socket, "need"));
            }
        }
    }

    @Test
    void resumption() throws Exception {
        // Reusing the same client context across connections keeps its session cache, which is
        // what lets the second connection resume.
        SSLContext client = ours(null);
        try (Echo echo = new Echo(ours("server.p12"), false)) {
            byte[] first;
            try (SSLSocket socket = echo.connect(client)) {
                // getSession drives the handshake when none has run yet, so the ID belongs to the
                // completed session.
                first = socket.getSession().getId();
            }
            try (SSLSocket socket = echo.connect(client)) {
                // The same ID shows that the second handshake resumed the first session instead of
                // making a new one.
                assertArrayEquals(first, socket.getSession().getId());
                assertEquals("again", roundTrip(socket, "again"));
            }
            try (SSLSocket socket = echo.connect(ours(null))) {
                // A fresh context has no cached session to resume, so with session creation off
                // the handshake must fail.
                socket.setEnableSessionCreation(false);
                assertThrows(SSLHandshakeException.class, socket::startHandshake);
            }
        }
    }

    @Test
    void renegotiationFromEitherSide() throws Exception {
        try (Echo echo = new Echo(ours("server.p12"), true); SSLSocket socket = echo.connect(ours(null))) {
            // Counts every completed handshake: the initial one plus the client's and the server's
            // renegotiation, 3 in all.
            AtomicInteger handshakes = new AtomicInteger();
            socket.addHandshakeCompletedListener(event -> handshakes.incrementAndGet());
            // Two listeners remove themselves while being notified; the latch reaches zero only if
            // removal during notification skips neither of them.
            CountDownLatch oneShots = new CountDownLatch(2);
            for (int i = 0; i < 2; i++)
                socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                    public void handshakeCompleted(HandshakeCompletedEvent event) {
                        socket.removeHandshakeCompletedListener(this);
                        oneShots.countDown();
                    }
                });
            assertEquals("one", roundTrip(socket, "one"));
            assertTrue(oneShots.await(5, TimeUnit.SECONDS), "listeners that remove themselves are all told");
            byte[] first = socket.getSession().getId();
            // Client-initiated renegotiation on a live connection; the next round trip runs under
            // it.
            socket.startHandshake();
            assertEquals("two", roundTrip(socket, "two"));
            // This line makes the Echo server start its own handshake before echoing, so the reply
            // arrives after a server-initiated renegotiation.
            assertEquals("renegotiate", roundTrip(socket, "renegotiate"));
            assertEquals("three", roundTrip(socket, "three"));
            assertEquals("four", roundTrip(socket, "four"));
            // A session ID that differs from the first shows that the renegotiations made a new
            // session rather than resuming the old one.
            assertFalse(java.util.Arrays.equals(first, socket.getSession().getId()));
            // Listeners may be told after startHandshake returns, so the count is polled up to 50
            // times at 100 ms, 5 seconds in all, before the exact check.
            for (int i = 0; i < 50 && handshakes.get() < 3; i++)
                Thread.sleep(100);
            assertEquals(3, handshakes.get());
        }
    }

    @Test
    void layeredOverPlainSocket() throws Exception {
        // A plain TCP connection is opened first and our factory layers TLS over it; autoClose
        // true makes closing the TLS socket close the plain one too.
        try (Echo echo = new Echo(jdk("server.p12"), false); Socket plain = new Socket("localhost", echo.server.getLocalPort());
                SSLSocket socket = (SSLSocket) ours(null).getSocketFactory().createSocket(plain, "localhost", plain.getPort(), true)) {
            assertEquals("layered", roundTrip(socket, "layered"));
        }
    }

    @Test
    void olderVersionsBetweenOwnPeers() throws Exception {
        // A new Echo per version, closed at the end of each pass, so every version starts on a
        // fresh server and port.
        for (ProtocolVersion version : new ProtocolVersion[] { ProtocolVersion.SSL30, ProtocolVersion.TLS10, ProtocolVersion.TLS11 }) {
            // The server allows every supported version while the client allows just one, so the
            // negotiated version must be the client's.
            try (Echo echo = new Echo(ours("server.p12", "trust.p12", ProtocolList.getSupported()), false,
                    server -> server.setNeedClientAuth(true))) {
                SSLSocket socket = echo.connect(ours("client.p12", "trust.p12", new ProtocolList(version)));
                // Several round trips check more than one record each way under the negotiated
                // version.
                for (int i = 0; i < 3; i++)
                    assertEquals("data " + i, roundTrip(socket, "data " + i));
                // SSLSessionImpl's security parameters expose the version object itself, so
                // identity is compared.
                assertSame(version, ((SSLSessionImpl) socket.getSession()).getSecurityParameters().version);
            }
        }
    }

    @Test
    void failures() throws Exception {
        // a server chain the client does not trust
        try (Echo echo = new Echo(ours("server.p12"), false); SSLSocket socket = echo.connect(ours(null, "client.p12", null))) {
            // The client's trust store here is client.p12 instead of trust.p12, so the client
            // rejects the server's chain.
            assertThrows(SSLHandshakeException.class, socket::startHandshake);
            Object seen = echo.result();
            // The server learns of the rejection through the alert the client sends, and that
            // alert's name appears in the server's exception message.
            assertTrue(seen instanceof SSLHandshakeException && ((Exception) seen).getMessage().contains("certificate_unknown"), "" + seen);
        }
        // no cipher suite in common
        try (Echo echo = new Echo(ours("server.p12"), false,
                server -> server.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA" }))) {
            // Server and client each enable one suite and the two differ, so negotiation finds
            // none in common and the client sees a handshake_failure alert.
            SSLSocket socket = echo.connect(ours(null));
            socket.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_256_CBC_SHA" });
            SSLException e = assertThrows(SSLHandshakeException.class, socket::startHandshake);
            assertTrue(e.getMessage().contains("handshake_failure"), e.getMessage());
        }
        // a plaintext server
        try (ServerSocket plain = new ServerSocket(0)) {
            // A raw TCP server that answers with plain text, then reads once so the connection
            // stays open until the client closes or sends.
            Thread server = new Thread(() -> {
                try (Socket s = plain.accept()) {
                    s.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    s.getInputStream().read();
                } catch (IOException ignored) {
                }
            });
            server.start();
            // The reply bytes are not a TLS record, so the handshake must fail with an
            // SSLException of some kind.
            try (SSLSocket socket = (SSLSocket) ours(null).getSocketFactory().createSocket("localhost", plain.getLocalPort())) {
                assertThrows(SSLException.class, socket::startHandshake);
            }
        }
    }

    /** The README's example: its server answers its client, run with record dumps on. */
    @Test
    void readmeExampleWithDebugDumps() throws Exception {
        // Opening and closing a server socket on port 0 gets a port number that was free at that
        // moment, for the example server to bind.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String[] serverArgs = { "server", "" + port, KEYS + "server.p12", "changeit" };
        Thread server = new Thread(() -> {
            try {
                // The example server runs in this JVM through its main method, loaded by name from
                // the default package; any failure there is dropped and shows up as the client's
                // assertions failing.
                Class.forName("TlsEcho").getMethod("main", String[].class).invoke(null, (Object) serverArgs);
            } catch (Exception ignored) {
            }
        });
        server.setDaemon(true);
        server.start();
        // Gives the example server time to start listening before the client connects.
        Thread.sleep(500);
        // The client runs in its own JVM so that the debug property applies from startup;
        // redirecting stderr into stdout captures the debug output along with the echo.
        Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djavax.net.debug=all",
            "-cp", System.getProperty("java.class.path"), "TlsEcho", "client", "localhost", "" + port, KEYS + "server.p12", "changeit")
            .redirectErrorStream(true).start();
        client.getOutputStream().write("echo me\n".getBytes(StandardCharsets.UTF_8));
        // Closing the client's stdin ends its input after one line, which lets the client finish
        // and exit.
        client.getOutputStream().close();
        // Reads until the client closes its output, which happens as it exits.
        String output = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(client.waitFor(30, TimeUnit.SECONDS));
        // The leading newline requires the echoed text to start a line of output.
        assertTrue(output.contains("\necho me"), output);
        // Looks for a dump line at offset 0000 that begins with the handshake content type, 0x16,
        // and major version 3.
        assertTrue(output.contains("0000: 16 03"), "a hex dump of a handshake record");
    }
}
