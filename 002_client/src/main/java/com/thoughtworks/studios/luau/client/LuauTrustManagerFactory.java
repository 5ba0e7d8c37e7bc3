/*
 * Builds a LuauTrustManager that accepts a server chain trusted either by the given key store or
 * by the JVM's default trust store, and checks the expected host name. The default-store manager
 * is created once and cached in a static field shared by all factories.
 */
package com.thoughtworks.studios.luau.client;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class LuauTrustManagerFactory {
    /**
     * If setting up the default factory fails, this is left as an empty array, so the setup is not
     * retried.
     */
    private static TrustManager[] defaultJDKTrustManagers;

    public static TrustManager create(KeyStore keyStore, String expectedHostName) throws Exception {
        return new LuauTrustManagerFactory().build(keyStore, expectedHostName);
    }

    public TrustManager build(KeyStore keyStore, String expectedHostName) throws Exception {
        return new LuauTrustManager(expectedHostName, createLuauCATrustingTrustManager(keyStore), defaultJDKTrustManager());
    }

    private X509TrustManager createLuauCATrustingTrustManager(KeyStore keyStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // The first manager returned by the default factory is taken as the X509 one.
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    private X509TrustManager defaultJDKTrustManager() {
        if (defaultJDKTrustManagers == null) {
            defaultJDKTrustManagers = new TrustManager[0];
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the JVM's default trust store.
                factory.init((KeyStore) null);
                defaultJDKTrustManagers = factory.getTrustManagers();
            } catch (GeneralSecurityException ignored) {
            }
        }
        return (X509TrustManager) defaultJDKTrustManagers[0];
    }
}
