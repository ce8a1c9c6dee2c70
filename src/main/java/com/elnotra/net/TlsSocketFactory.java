/*
 * Wraps the socket factory of a given SSLContext and, on each socket it returns that is an
 * SSLSocket, enables exactly TLSv1, TLSv1.1 and TLSv1.2. Cipher-suite queries are passed straight
 * to the wrapped factory unchanged. Every createSocket overload goes through enableTls, so no
 * socket leaves this factory with the delegate's default protocol list.
 */
package com.elnotra.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Set once in the constructor from the context's own factory.
     */
    private SSLSocketFactory delegate;

    public TlsSocketFactory(SSLContext sslContext) {
        this.delegate = sslContext.getSocketFactory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over an already connected socket; with autoClose, closing the
        // returned socket also closes the underlying one.
        return enableTls(delegate.createSocket(socket, host, port, autoClose));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket(InetAddress inetAddress, int port) throws IOException {
        return enableTls(delegate.createSocket(inetAddress, port));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket(InetAddress inetAddress, int port, InetAddress 
                               localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(inetAddress, port, localAddress, localPort));
    }

    private Socket enableTls(Socket socket) {
        // Non-SSL sockets are returned untouched; for SSL sockets the enabled list is replaced, so
        // any protocol not named here is turned off.
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }

}
