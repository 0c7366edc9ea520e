/*
 * Registers the provider, loads one PKCS12 keystore, and builds an SSLContext that uses that
 * keystore for both its own keys and the certificates it trusts. The first argument picks the
 * role. The server accepts connections forever and echoes each one on its own thread. The client
 * sends each console line and prints the single reply line it reads back.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.jsse2.JsseProvider;

/**
 * The README's example: a line-echo TLS server, or a client that sends its input lines, through the provider.
 * Usage: TlsEcho server PORT KEYSTORE PASSWORD | TlsEcho client HOST PORT KEYSTORE PASSWORD
 * (the keystore is PKCS12; its certificates are also the ones trusted).
 */
public class TlsEcho {

    public static void main(String[] args) throws Exception {
        Provider provider = new JsseProvider();
        Security.addProvider(provider);
        // The password and keystore path are taken from the end of args so both usages, which
        // differ in length, share this code; for "client host 8443 ks.p12 pw", index 4 is the
        // password and index 3 the path.
        char[] password = args[args.length - 1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[args.length - 2])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", provider);
        kmf.init(keys, password);
        // The trust factory is requested without naming the provider, so PKIX is looked up across
        // all installed providers; it trusts the keystore's own certificates.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS", provider);
        // A null SecureRandom lets the context choose its default source of randomness.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        if (args[0].equals("server")) {
            ServerSocket server = context.getServerSocketFactory().createServerSocket(Integer.parseInt(args[1]));
            // Printing getLocalPort rather than args[1] shows the real port when 0 is passed and
            // the system picks one.
            System.out.println("listening on " + server.getLocalPort());
            // The loop never exits, so the server branch never falls through to the client code
            // below.
            while (true) {
                Socket socket = server.accept();
                // Each connection gets its own thread, which owns and closes the socket, so a slow
                // peer does not hold up accept.
                new Thread(() -> echo(socket)).start();
            }
        }
        try (Socket socket = context.getSocketFactory().createSocket(args[1], Integer.parseInt(args[2]))) {
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            for (String line; (line = console.readLine()) != null;) {
                out.println(line);
                // Reading exactly one line per sent line relies on the server echoing line for
                // line; if the server closes first, readLine gives null and "null" is printed.
                System.out.println(in.readLine());
            }
        }
    }

    private static void echo(Socket socket) {
        // The resource alias closes the accepted socket when the peer ends its stream or an error
        // occurs.
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null;)
                out.println(line);
        } catch (Exception e) {
            // Errors, failed handshakes included, end only this connection; they are printed and
            // the thread exits.
            System.out.println("connection ended: " + e);
        }
    }
}
