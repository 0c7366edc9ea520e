/*
 * Creates SSLSocketImpl objects tied to one context, one constructor per SSLSocketFactory
 * overload. createSocket() gives an unconnected socket, the host and address forms add the peer
 * and optional local endpoint, and the layered form wraps an existing socket, passing autoClose
 * through. Cipher suite names come from CipherSuiteList.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Creates client-mode SSLSocketImpls of a context.
 */
final class JsseSocketFactory extends SSLSocketFactory {

    private final ProtocolContext context;

    JsseSocketFactory(ProtocolContext context) {
        this.context = context;
    }

    @Override
    public Socket createSocket() {
        return new SSLSocketImpl(context);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return new SSLSocketImpl(context, host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return new SSLSocketImpl(context, address, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return new SSLSocketImpl(context, host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return new SSLSocketImpl(context, address, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return new SSLSocketImpl(context, socket, host, port, autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return CipherSuiteList.getDefault().toStringArray();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // Initializes CipherSuiteList before reading the supported list; the default list is read
        // without it.
        CipherSuiteList.initialize();
        return CipherSuiteList.getSupported().toStringArray();
    }
}
