/*
 * An SSLSocketFactory wrapper that lets the wrapped factory create every socket. On each SSL
 * socket it creates, SSLv3 is turned off while the other enabled protocols stay as they are.
 * Cipher suites are passed through unchanged.
 */
package com.allalin.kiosk.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands every socket to the wrapped factory and takes SSLv3 out of its enabled protocols.
 */
public class SSLProtocolFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public SSLProtocolFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * This is the layered form, over an existing socket; its result is filtered like the others.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return noSSLv3(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return noSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return noSSLv3(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return noSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return noSSLv3(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket noSSLv3(Socket socket) {
        // Plain sockets from the delegate come back untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Copied into an ArrayList, because the list from Arrays.asList has a fixed size and
            // its remove would throw.
            List<String> protocols = new ArrayList<String>(Arrays.asList(sslSocket.getEnabledProtocols()));
            // An exact, case-sensitive match on "SSLv3". If it was the only enabled protocol, the
            // array set next is empty.
            protocols.remove("SSLv3");
            sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        }
        return socket;
    }
}
