/*
 * Creates SSLServerSocketImpl objects bound to the context given at construction. Overloads that
 * omit a backlog or address pass 0 and null. Both cipher suite lists come from CipherSuiteList.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Creates SSLServerSocketImpls of a context.
 */
final class JsseServerSocketFactory extends SSLServerSocketFactory {

    private final ProtocolContext context;

    JsseServerSocketFactory(ProtocolContext context) {
        this.context = context;
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        return new SSLServerSocketImpl(context);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        return new SSLServerSocketImpl(context, port, 0, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new SSLServerSocketImpl(context, port, backlog, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return new SSLServerSocketImpl(context, port, backlog, address);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return CipherSuiteList.getDefault().toStringArray();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // The supported list is initialized before it is read; the default list is read without
        // this call.
        CipherSuiteList.initialize();
        return CipherSuiteList.getSupported().toStringArray();
    }
}
