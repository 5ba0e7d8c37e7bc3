/*
 * Combines several X509TrustManagers. A chain is trusted if any member accepts it, trying members
 * in array order, and the accepted issuers are all members' lists joined together.
 */
package com.thoughtworks.studios.platform.net;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.X509TrustManager;

public class X509TrustManagerChain implements X509TrustManager {

	private X509TrustManager[] trustManagers;

	public X509TrustManagerChain(X509TrustManager[] x509TrustManagers) {
		this.trustManagers = x509TrustManagers;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// The first manager that returns normally ends the search. Only CertificateException moves
		// on to the next manager, and an empty array always throws.
		for (X509TrustManager trustManager : this.trustManagers) {
			try {
				trustManager.checkClientTrusted(chain, authType);
				return;
			} catch (CertificateException e) {
				continue;
			}
		}
		throw new CertificateException(
				"None of the trust manager in this chain trust the client cert.");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		for (X509TrustManager trustManager : this.trustManagers) {
			try {
				trustManager.checkServerTrusted(chain, authType);
				return;
			} catch (CertificateException e) {
				continue;
			}
		}
		throw new CertificateException(
				"None of the trust manager in this chain trust the server cert.");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Kept as a list, so an issuer trusted by two members appears twice.
		ArrayList<X509Certificate> ret = new ArrayList<X509Certificate>();
		for (X509TrustManager trustManager : this.trustManagers) {
			Collections.addAll(ret, trustManager.getAcceptedIssuers());
		}
		return ret.toArray(new X509Certificate[0]);
	}

}
