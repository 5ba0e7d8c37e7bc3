/*
 * Sends a GET to an https URL through a single-use AdminOverrideSSLProtocolSocketFactory, either
 * to learn whether the trust store accepts the server's certificate or to add it. check uses a
 * factory that does not accept and reports pass or fail with the certificate seen. acceptCertFor
 * uses an accepting factory with the caller's expected store MD5, so the write succeeds only if
 * the file is unchanged. Both set a 5000 ms socket timeout and force the https protocol on the
 * target host.
 */
package com.thoughtworks.studios.platform.net;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Logger;

/**
 * Used to check if the server cert is accepted, and accept it.
 *
 */
public class CertChecker {

	private static final int HTTP_TIMEOUT = 5000;
	private static final Logger LOG = Logger.getLogger(CertChecker.class);
	private final File trustStoreFile;
	/**
	 * The MD5 hex of the store as the caller last saw it; only acceptCertFor passes it on.
	 */
	private final String md5;
	
	public CertChecker(File trustStoreFile, String md5) {
	  this.trustStoreFile = trustStoreFile;
	  this.md5 = md5;
	}
	
	public CertChecker(String trustStoreFile, String md5) throws Exception {
		this(new File(trustStoreFile), md5);
	}
	
	/**
	 * The result of check: whether the GET completed, the leaf certificate seen, and the failure.
	 */
	public static final class CertCheck {
		public CertCheck(boolean passed, X509Certificate cert) {
			this(passed, cert, null);
		}

		public CertCheck(boolean passed, X509Certificate cert,
				Exception exception) {
			this.passed = passed;
			this.cert = cert;
			this.exception = exception;
		}
		
		private boolean passed;
		private X509Certificate cert;
		private Exception exception;
		
		public boolean passed() {
			return this.passed;
		}
		
		public X509Certificate getCert() {
			// Null if the connection failed before any handshake reached the trust manager.
			return this.cert;
		}
		
		/**
		 * Call only when passed() is false; a passing result carries no exception.
		 */
		public String errorMessage() {
			return this.exception.getMessage();
		}
	}
	
	/**
	 * Any exception from executing the request, such as a rejected certificate or a timeout,
	 * counts as not passed. An HTTP error status still passes, because executeMethod returns
	 * normally. A bad URL throws before the try.
	 */
	public CertCheck check(String url) throws Exception {
		AdminOverrideSSLProtocolSocketFactory sslSocketFactory = new AdminOverrideSSLProtocolSocketFactory(trustStoreFile, false, null); 
		HttpClient client = new HttpClient();
		client.getParams().setSoTimeout(HTTP_TIMEOUT);
		URI uri = new URI(url);
		// Only the path and query go into the request; host and port come from config.
		GetMethod getMethod = new GetMethod(uri.getPath());
		getMethod.setQueryString(uri.getQuery());
		try {
			client.executeMethod(config(sslSocketFactory, uri), getMethod);
			return new CertCheck(true, sslSocketFactory.encounteredCertificate());
		} catch (Exception e) {
		  LOG.debug("Certificate Check: Could not connect to url '" + url + "'. The server certificate may not be passed." , e);
			return new CertCheck(false, sslSocketFactory.encounteredCertificate(), e);
		} finally {
			getMethod.releaseConnection();
		}
	}
	
	public void acceptCertFor(String url) throws Exception {
		AdminOverrideSSLProtocolSocketFactory sslSocketFactory = new AdminOverrideSSLProtocolSocketFactory(trustStoreFile, true, md5); 
		HttpClient client = new HttpClient();
		client.getParams().setSoTimeout(HTTP_TIMEOUT);
		URI uri = new URI(url);
		GetMethod getMethod = new GetMethod(uri.getPath());
		getMethod.setQueryString(uri.getQuery());
		// The certificate is saved during the first handshake, so a 3xx response is not followed.
		getMethod.setFollowRedirects(false);
		
		try {
			client.executeMethod(config(sslSocketFactory, uri), getMethod);
		} catch (Exception e) {
			
			LOG.error("Could not accept certificate for server: " + url, e);
			throw e;
		} finally {
			getMethod.releaseConnection();
		}
	}
	
	/**
	 * The https protocol is forced whatever the URL's scheme says. An absent port arrives as -1,
	 * and HttpClient then uses the protocol default of 443.
	 */
	private HostConfiguration config(AdminOverrideSSLProtocolSocketFactory sslSocketFactory, URI uri) throws URISyntaxException {
		HostConfiguration config = new HostConfiguration();
		config.setHost(uri.getHost(), uri.getPort(), new Protocol("https", sslSocketFactory, 443));
		return config;
	}

}
