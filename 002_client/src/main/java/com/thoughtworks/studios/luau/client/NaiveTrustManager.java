package com.thoughtworks.studios.luau.client;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every client and server certificate chain; used when certificate checks are turned off.
 */
public class NaiveTrustManager implements X509TrustManager {
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) {
    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
