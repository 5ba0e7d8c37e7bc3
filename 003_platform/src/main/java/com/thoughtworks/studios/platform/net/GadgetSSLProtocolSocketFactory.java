/*
 * Supplies SSL sockets to Commons HttpClient. The JKS store is loaded from the given file in the
 * constructor, so a missing or unreadable file fails there and not at connect time. Every
 * createSocket overload goes through socketFactory(), which builds one TLS context from
 * trustManagers() and reuses it for all later sockets.
 */
package com.thoughtworks.studios.platform.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.io.IOUtils;

/**
 * Socket factory for HttpClient that trusts a server when the gadget trust store or the JDK's
 * default trust managers trust it. The SSL context is made at the first socket, so that
 * subclasses overriding trustManagers() have their own fields set by then.
 */
public class GadgetSSLProtocolSocketFactory implements ProtocolSocketFactory {

	/**
	 * The store is opened with this password; it is public so tests can open the same file.
	 */
	public static final char[] PASSWORD = "changeit".toCharArray();
	protected final File trustStoreFile;
	protected final KeyStore trustStore;
	private SSLContext sslContext;

	public GadgetSSLProtocolSocketFactory(File trustStoreFile) throws Exception {
		this.trustStoreFile = trustStoreFile;
		this.trustStore = KeyStore.getInstance("JKS");
		FileInputStream fileInputStream = new FileInputStream(trustStoreFile);
		try {
			this.trustStore.load(fileInputStream, PASSWORD);
		} finally {
			IOUtils.closeQuietly(fileInputStream);
		}
	}

	protected TrustManager[] trustManagers() throws KeyStoreException, NoSuchAlgorithmException {
		// The gadget store comes first; initialising a factory with null makes it use the JDK's
		// default trust store for the second manager.
		X509TrustManager[] chain = {x509TrustManager(this.trustStore), x509TrustManager(null)};
		return new TrustManager[] {new X509TrustManagerChain(chain)};
	}

	private X509TrustManager x509TrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		return (X509TrustManager) factory.getTrustManagers()[0];
	}

	/**
	 * Synchronized so concurrent first calls build only one context. If building fails, sslContext
	 * stays null and the next call tries again; checked exceptions are wrapped in IOException to
	 * fit the interface.
	 */
	private synchronized SocketFactory socketFactory() throws IOException {
		try {
			if (this.sslContext == null) {
				SSLContext context = SSLContext.getInstance("TLS");
				// Null key managers mean no client certificate is offered.
				context.init(null, trustManagers(), null);
				this.sslContext = context;
			}
			return this.sslContext.getSocketFactory();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		int timeout = params.getConnectionTimeout();
		// A timeout of 0 means no connect timeout, so the plain overload is enough.
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		// An unconnected socket is needed so connect can take the timeout; binding the local
		// address comes first.
		Socket socket = socketFactory().createSocket();
		try {
			socket.bind(new InetSocketAddress(localAddress, localPort));
			socket.connect(new InetSocketAddress(host, port), timeout);
		} catch (IOException e) {
			// Closes the half-made socket so a failed bind or connect does not leak it.
			socket.close();
			throw e;
		}
		return socket;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return socketFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return socketFactory().createSocket(host, port);
	}

}
