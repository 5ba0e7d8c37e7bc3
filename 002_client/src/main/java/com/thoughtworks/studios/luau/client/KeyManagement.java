/*
 * Keeps two JKS stores on disk: one of trusted CA certificates, and one holding the client's
 * private key and certificate. Both are opened with one password, read from the
 * luau.keystore.password system property, with a built-in default. PEM text is written in through
 * storeCaCerts and storeClientCert. The stores are then turned into JSSE key managers and a
 * host-checking trust manager for building SSL contexts.
 */
package com.thoughtworks.studios.luau.client;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

public class KeyManagement {
    private final KeyStoreManager trustStoreManager;
    private final KeyStoreManager keyStoreManager;
    /**
     * Field initializers run before the constructor body, so the password is already set when both
     * KeyStoreManager instances are created.
     */
    private final String password = System.getProperty("luau.keystore.password", "pass1.");

    public KeyManagement(String trustStorePath, String keyStorePath) throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException {
        trustStoreManager = new KeyStoreManager(trustStorePath, password);
        keyStoreManager = new KeyStoreManager(keyStorePath, password);
    }

    public void storeCaCerts(String x509CertsInPemFormat) throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException {
        // Each certificate in the text gets the alias luau-ca0, luau-ca1 and so on. Entries with
        // the same alias from earlier calls are replaced.
        trustStoreManager.storePEMCertificates(x509CertsInPemFormat, "luau-ca");
    }

    public void storeClientCert(String x509CertsInPemFormat, String rsaPrivateKeyInPemFormat) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        keyStoreManager.storePEMKeyPair(x509CertsInPemFormat, rsaPrivateKeyInPemFormat, "luau-client-cert");
    }

    /**
     * Deletes both files and leaves empty in-memory stores until the next store call writes them
     * again.
     */
    public void reset() throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException {
        trustStoreManager.reset();
        keyStoreManager.reset();
    }

    public KeyManager[] keyManagers() {
        try {
            final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStoreManager.getKeyStore(), password.toCharArray());
            return factory.getKeyManagers();
        } catch (Exception ignored) {
            return null;
        }
    }

    public TrustManager trustManager(String expectedHostName) {
        try {
            return LuauTrustManagerFactory.create(trustStoreManager.getKeyStore(), expectedHostName);
        } catch (Exception e) {
            // Checked exceptions are wrapped in an unchecked one, so callers such as
            // SSLClientSocketFactory need not declare them.
            throw new RuntimeException(e);
        }
    }
}
