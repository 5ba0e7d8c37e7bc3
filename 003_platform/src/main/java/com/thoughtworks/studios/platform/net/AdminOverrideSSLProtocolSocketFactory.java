/*
 * A socket factory that wraps each X509TrustManager from its parent in an AdminTrustDrivenManager.
 * All wrappers share one set that records server certificates seen during handshakes. When
 * acceptCertificate is true, the wrappers write the server certificate into the trust store file,
 * guarded by md5 as the expected file checksum. encounteredCertificate then reports what was seen.
 */
package com.thoughtworks.studios.platform.net;

import java.io.File;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class AdminOverrideSSLProtocolSocketFactory extends GadgetSSLProtocolSocketFactory {

	private final boolean acceptCertificate;
	private final String md5;
	private final HashSet<X509Certificate> encounteredCerts;

	public AdminOverrideSSLProtocolSocketFactory(final File trustStoreFile, final boolean acceptCertificate, String md5) throws Exception {
		super(trustStoreFile);
		this.acceptCertificate = acceptCertificate;
		this.md5 = md5;
		this.encounteredCerts = new HashSet<X509Certificate>();
	}

	@Override
	protected TrustManager[] trustManagers() throws KeyStoreException, NoSuchAlgorithmException {
		TrustManager[] trustManagers = super.trustManagers();
		// The array returned by the parent is changed in place, and managers that are not X509
		// stay as they are.
		for (int i=0; i<trustManagers.length; i++) {
			if(trustManagers[i] instanceof X509TrustManager) {
				trustManagers[i] = new AdminTrustDrivenManager((X509TrustManager)trustManagers[i], trustStore, trustStoreFile, PASSWORD, acceptCertificate, encounteredCerts, md5);
			}
		}
		return trustManagers;
	}
	
	/**
	 * Returns null if no handshake reached a wrapper. If two different certificates were recorded,
	 * for example from two servers, it throws HasAlreadyEncounteredCertificateException.
	 */
	public X509Certificate encounteredCertificate() {
		if (this.encounteredCerts.size() == 0) {
			return null;
		}
		if (this.encounteredCerts.size() > 1) {
			throw new HasAlreadyEncounteredCertificateException();
		}
		return new ArrayList<X509Certificate>(this.encounteredCerts).get(0);
	}

}
