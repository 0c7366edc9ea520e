/*
 * Listens for connections and hands each one to a new SSLSocketImpl. Each socket is built from the
 * suites, protocols, client-auth mode, session-creation flag and side held here when accept runs.
 * The setters assign new objects to these fields, so sockets already accepted keep what they were
 * given. The one-argument constructor leaves the socket unbound; the other binds it with port,
 * backlog and address.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * Accepts connections as SSLSocketImpls that carry this server socket's settings.
 */
final class SSLServerSocketImpl extends SSLServerSocket {

    private final ProtocolContext context;

    private CipherSuiteList enabledCipherSuites = CipherSuiteList.getDefault();

    private ProtocolList enabledProtocols;

    /**
     * Need and want share this field, so the last setter call wins, and passing false clears both.
     */
    private byte clientAuthMode = SSLSocketImpl.CLIENT_AUTH_NONE;

    private boolean enableSessionCreation = true;

    /**
     * True by default, so accepted sockets act as servers unless setUseClientMode(true) was
     * called.
     */
    private boolean serverMode = true;

    SSLServerSocketImpl(ProtocolContext context) throws IOException {
        this.context = context;
        this.enabledProtocols = new ProtocolList(context.defaultProtocols);
    }

    SSLServerSocketImpl(ProtocolContext context, int port, int backlog, InetAddress address) throws IOException {
        super(port, backlog, address);
        this.context = context;
        this.enabledProtocols = new ProtocolList(context.defaultProtocols);
    }

    @Override
    public Socket accept() throws IOException {
        // The settings are passed into the socket before implAccept waits for a connection.
        SSLSocketImpl socket = new SSLSocketImpl(context, serverMode, enabledCipherSuites, clientAuthMode,
            enableSessionCreation, enabledProtocols);
        implAccept(socket);
        // Streams are prepared only after implAccept has connected the socket.
        socket.prepareStreams();
        return socket;
    }

    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return enabledCipherSuites.toStringArray();
    }

    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) {
        enabledCipherSuites = new CipherSuiteList(suites);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // The supported list is set up before it is read.
        CipherSuiteList.initialize();
        return CipherSuiteList.getSupported().toStringArray();
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolList.getSupported().toStringArray();
    }

    @Override
    public synchronized String[] getEnabledProtocols() {
        return enabledProtocols.toStringArray();
    }

    @Override
    public synchronized void setEnabledProtocols(String[] protocols) {
        enabledProtocols = new ProtocolList(protocols);
    }

    @Override
    public synchronized void setNeedClientAuth(boolean need) {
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
    public synchronized void setUseClientMode(boolean mode) {
        serverMode = !mode;
    }

    @Override
    public synchronized boolean getUseClientMode() {
        return !serverMode;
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
