/*
 * Combines several X509 trust managers so that a chain is accepted when at least one of them
 * accepts it. For server chains, it first requires the leaf certificate to match an expected host
 * name. Rejections from individual managers are dropped silently. Only when none accepts is a
 * CertificateException raised, carrying CertUtils details of the chain, and for servers also of
 * every accepted issuer.
 */
package com.thoughtworks.studios.luau.client;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import sun.security.util.HostnameChecker;

public class LuauTrustManager implements X509TrustManager {
    private final String expectedHostName;
    private X509TrustManager[] trustManagers;

    public LuauTrustManager(String expectedHostName, X509TrustManager... trustManagers) {
        this.expectedHostName = expectedHostName;
        this.trustManagers = trustManagers;
    }

    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        // The list is only counted. An empty list means every delegate threw.
        List<X509TrustManager> believers = new ArrayList<X509TrustManager>();
        for (X509TrustManager manager : trustManagers) {
            try {
                manager.checkClientTrusted(x509Certificates, authType);
                believers.add(manager);
            } catch (CertificateException ignored) {
            }
        }
        if (believers.size() == 0)
            throw new CertificateException("Unable to verify the client certificate chain: " + CertUtils.certDetails(x509Certificates));
    }

    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        // match throws CertificateException when the expected name is not found in the leaf
        // certificate (subject alternative names, else common name) under TLS rules. That failure
        // ends the check before any chain validation.
        HostnameChecker hostnameChecker = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);
        hostnameChecker.match(expectedHostName, x509Certificates[0]);
        List<X509TrustManager> believers = new ArrayList<X509TrustManager>();
        for (X509TrustManager manager : trustManagers) {
            try {
                manager.checkServerTrusted(x509Certificates, authType);
                believers.add(manager);
            } catch (CertificateException ignored) {
            }
        }
        if (believers.size() == 0) {
            throw new CertificateException("Unable to verify the server certificate chain: " + CertUtils.certDetails(x509Certificates) +
                    "\n All current accepted issuers: " + CertUtils.certDetails(getAcceptedIssuers()));
        }
    }

    /**
     * Returns the union of every delegate's issuers, in delegate order, with duplicates kept.
     */
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> result = new ArrayList<X509Certificate>();
        for (X509TrustManager manager : trustManagers)
            result.addAll(Arrays.asList(manager.getAcceptedIssuers()));
        return result.toArray(new X509Certificate[result.size()]);
    }
}
