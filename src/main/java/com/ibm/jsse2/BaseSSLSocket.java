/*
 * Lets an SSL socket either be its own transport or sit on top of another socket. The address,
 * port, connection-state and option getters are forwarded to whichever socket carries the bytes.
 * The self field decides: it is this object for a plain socket and the wrapped socket when
 * layered.
 */
package com.ibm.jsse2;

import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

/**
 * Base of SSLSocketImpl: the socket that carries the records is this one, or the socket it is layered over,
 * which then answers the Socket methods.
 */
abstract class BaseSSLSocket extends SSLSocket {

    final Socket self;

    /**
     * Read per socket from a system property; Boolean.getBoolean is true only when the property
     * equals "true", ignoring case.
     */
    boolean requireCloseNotify = Boolean.getBoolean("aliastls.requireCloseNotify");

    BaseSSLSocket() {
        self = this;
    }

    BaseSSLSocket(Socket socket) {
        self = socket;
    }

    @Override
    public InetAddress getInetAddress() {
        // Comparing self with this avoids recursing into this same override when the socket is its
        // own transport.
        return self == this ? super.getInetAddress() : self.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return self == this ? super.getLocalAddress() : self.getLocalAddress();
    }

    @Override
    public int getPort() {
        return self == this ? super.getPort() : self.getPort();
    }

    @Override
    public int getLocalPort() {
        return self == this ? super.getLocalPort() : self.getLocalPort();
    }

    @Override
    public boolean isConnected() {
        return self == this ? super.isConnected() : self.isConnected();
    }

    @Override
    public int getSoLinger() throws SocketException {
        return self == this ? super.getSoLinger() : self.getSoLinger();
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return self == this ? super.getSoTimeout() : self.getSoTimeout();
    }
}
