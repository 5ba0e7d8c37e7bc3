/*
 * Supplies HttpClient with SSL sockets from one SSLContext per factory. The context is created on
 * the first socket request, from the client key managers and either a NaiveTrustManager or the
 * host-checking trust manager from KeyManagement. The host passed to that first request is the one
 * built into the context, and later requests on the same factory reuse it.
 */
package com.thoughtworks.studios.luau.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Socket factory for HttpClient whose SSL context uses the client key store and a trust manager
 * that also checks the server certificate against the host we are talking to, unless certificate
 * checks are turned off.
 */
public class SSLClientSocketFactory implements ProtocolSocketFactory {

    private static final String DEFAULT_SECURE_PROTOCOL_NAME = "SSL";
    /**
     * Set once by sslContext and reused for every later socket from this factory.
     */
    private SSLContext _sslContextLazilyInitialized = null;
    private final KeyManagement keyManagement;
    private Boolean noCertCheck;

    public SSLClientSocketFactory(KeyManagement keyManagement, Boolean noCertCheck) {
        this.keyManagement = keyManagement;
        this.noCertCheck = noCertCheck;
    }

    /**
     * A timeout of 0 means no connect timeout, so the factory's one-step createSocket is used.
     * Otherwise an unconnected socket is bound to the local address, then connected with the
     * timeout in milliseconds.
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        int timeout = params.getConnectionTimeout();
         SocketFactory socketfactory = sslContext(host).getSocketFactory();
         Socket socket;
         if (timeout == 0) {
             socket = socketfactory.createSocket(host, port, localAddress, localPort);
         } else {
             socket = socketfactory.createSocket();
             try {
                 socket.bind(address(localAddress, localPort));
                 socket.connect(address(host, port), timeout);
             } catch (IOException e) {
                 // Closes the unconnected socket before rethrowing, so a failed bind or connect
                 // does not leak it.
                 socket.close();
                 throw e;
             }
         }
        return socket;
    }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException {
        return sslContext(host).getSocketFactory().createSocket(host, port, clientHost, clientPort);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return sslContext(host).getSocketFactory().createSocket(host, port);
    }


    /**
     * Any failure while building the context is wrapped in IOException to fit the socket method
     * signatures. This includes the RuntimeException from KeyManagement.trustManager. Nothing is
     * cached on failure, so the next call tries again.
     */
    private SSLContext sslContext(String host) throws IOException {
        try {
            if (_sslContextLazilyInitialized == null) {
                _sslContextLazilyInitialized = createSSLContext(host);
            }
            return _sslContextLazilyInitialized;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private SSLContext createSSLContext(String host) throws NoSuchAlgorithmException, KeyManagementException {
        final SSLContext result = SSLContext.getInstance(DEFAULT_SECURE_PROTOCOL_NAME);
        final TrustManager[] trustManagers = {noCertCheck ? new NaiveTrustManager() : keyManagement.trustManager(host)};
        // A null SecureRandom lets JSSE use its default source of randomness.
        result.init(keyManagement.keyManagers(), trustManagers, null);
        return result;

    }

    /**
     * A null InetAddress gives the wildcard address, and port 0 lets the system pick a free local
     * port.
     */
    private InetSocketAddress address(InetAddress address, int port) {
        return new InetSocketAddress(address, port);
    }

    private InetSocketAddress address(String host, int port) {
        return new InetSocketAddress(host, port);
    }

}
