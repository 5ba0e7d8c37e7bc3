/*
 * Keeps one JKS key store in memory, mirrored to a file. The store is loaded from the path when
 * the file exists and starts empty otherwise. Every store operation rewrites the whole file under
 * the same password, which also protects any private-key entry. Certificates and keys arrive as
 * PEM text and are parsed by PEMUtils. reset deletes the file and starts again from an empty
 * store.
 */
package com.thoughtworks.studios.luau.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KeyStoreManager {
    private String password;
    private KeyStore keyStore;
    private File keyStoreFile;

    public KeyStoreManager(String path, String password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // Registering Bouncy Castle lets PEMReader decode keys and certificates. addProvider does
        // nothing when a provider of that name is already installed, so creating several managers
        // adds it only once.
        Security.addProvider(new BouncyCastleProvider());
        this.password = password;
        keyStoreFile = new File(path);

        keyStore = loadKeyStore(keyStoreFile, password);
    }

    public KeyStore getKeyStore() throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException {
        return keyStore;
    }

    private KeyStore loadKeyStore(File keyStoreFile, String password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore store = KeyStore.getInstance("JKS");
        if (keyStoreFile.exists()) {
            FileInputStream fileInputStream = new FileInputStream(keyStoreFile);
            try {
                store.load(fileInputStream, password.toCharArray());
            } finally {
                fileInputStream.close();
            }
        } else {
            // load(null, null) initializes a new empty store. Without it the KeyStore stays
            // uninitialized, and setEntry or store would throw KeyStoreException.
            store.load(null, null);
        }
        return store;
    }

    public void storePEMCertificates(String x509CertsInPemFormat, String alias) throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException {
        List<String> pems = PEMUtils.splitPEMs(x509CertsInPemFormat);
        // Aliases are the prefix plus the index. For example, prefix luau-ca with three PEMs gives
        // luau-ca0, luau-ca1 and luau-ca2. A later call with fewer PEMs leaves the older,
        // higher-numbered entries in place.
        for (int i = 0; i < pems.size(); i++) {
            X509Certificate cert = (X509Certificate) PEMUtils.readPEMObject(pems.get(i));
            keyStore.setCertificateEntry(alias + i, cert);
        }
        // The file is written only after all certificates are added. If parsing throws partway,
        // the entries added so far stay in memory but are not saved.
        persist();
    }

    public void storePEMKeyPair(String cert, String privateKey, String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // The private-key text must decode to a KeyPair, as PEMReader returns for an RSA private
        // key block. Any other object fails the cast.
        KeyPair keyPair = (KeyPair) PEMUtils.readPEMObject(privateKey);
        PrivateKey key = keyPair.getPrivate();

        KeyStore.ProtectionParameter passwordParam = new KeyStore.PasswordProtection(password.toCharArray());

        // The chain holds only the first certificate in the cert text, because readPEMObject reads
        // a single object.
        Certificate[] certChain = {(Certificate) PEMUtils.readPEMObject(cert)};

        // Setting an alias that already exists replaces its entry.
        keyStore.setEntry(alias, new KeyStore.PrivateKeyEntry(key, certChain), passwordParam);
        persist();
    }

    private void persist() throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException {
        ensureKeystoreParentDirectoryExists();
        final FileOutputStream fileOutputStream = new FileOutputStream(keyStoreFile);
        try {
            keyStore.store(fileOutputStream, password.toCharArray());
        } finally {
            fileOutputStream.close();
        }
    }

    private void ensureKeystoreParentDirectoryExists() {
        // A path with no directory part has a null parent, which means the current directory, so
        // nothing needs creating.
        boolean keystoreDirectoryExists = keyStoreFile.getParentFile() == null || keyStoreFile.getParentFile().exists();
        if (keystoreDirectoryExists)
            return;
        keyStoreFile.getParentFile().mkdirs();
    }

    public void reset() throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException {
        // The result of delete is ignored, so a missing file is fine. The reload then finds no
        // file and starts empty.
        keyStoreFile.delete();
        keyStore = loadKeyStore(keyStoreFile, password);
    }
}
