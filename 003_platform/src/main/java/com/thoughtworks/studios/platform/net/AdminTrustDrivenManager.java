/*
 * An X509TrustManager that wraps another one. It logs presented chains, records each server's leaf
 * certificate in a shared set, and, when told to accept, saves that leaf into the trust store
 * instead of asking the wrapped manager. Client checks and accepted issuers go straight to the
 * wrapped manager. Saving first compares the file's current MD5 with the checksum the caller
 * supplied, so a store that has changed since the caller read it is not overwritten.
 */
package com.thoughtworks.studios.platform.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.AutoCloseInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminTrustDrivenManager implements X509TrustManager {
	private static final Log LOG = LogFactory.getLog(AdminTrustDrivenManager.class);
  private final KeyStore truststore;
	private final X509TrustManager defaultTrustManager;
	private final File trustStorePath;
	private final char[] trustStorePassword;
	private final boolean acceptCertificate;
	/**
	 * Shared with the owning factory, which reads it after the connection; additions lock on the
	 * set itself.
	 */
	private final Set<X509Certificate> encounteredCerts;
  /**
   * The expected MD5 hex of the trust store file, checked against the file on disk before each
   * write.
   */
  private final String md5;

	public AdminTrustDrivenManager(X509TrustManager defaultTrustManager, KeyStore trustStore,
	    File trustStorePath, char[] trustStorePassword, boolean acceptCertificate, Set<X509Certificate> encounteredCerts, String md5) {
    this.truststore = trustStore;
		this.defaultTrustManager = defaultTrustManager;
		this.trustStorePath = trustStorePath;
    this.trustStorePassword = trustStorePassword;
		this.acceptCertificate = acceptCertificate;
		this.encounteredCerts = encounteredCerts;
		this.md5 = md5;
	}

	public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		logCerts(certificates);
		defaultTrustManager.checkClientTrusted(certificates, authType);
	}

	public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		logCerts(certificates);
		if (certificates != null && certificates.length > 0) {
			// Only the first certificate, the server's own, is recorded and stored; the rest of
			// the chain is not.
			X509Certificate cert = certificates[0];
			synchronized (this.encounteredCerts) {
				this.encounteredCerts.add(cert);
			}
			// When accepting, returning here skips the wrapped manager's check entirely. The
			// handshake fails only if updateKeystore throws.
			if (this.acceptCertificate) {
				// The alias comes from the subject DN, for example "alias-CN=host.example".
				// Accepting the same subject again overwrites that entry.
				updateKeystore("alias-" + cert.getSubjectDN().getName(), cert);
				return;
			}
		}
		// A null or empty chain skips recording and is judged by the wrapped manager alone.
		defaultTrustManager.checkServerTrusted(certificates, authType);
	}

	private void updateKeystore(String alias, Certificate certificate) throws CertificateException {
	  FileOutputStream fileOutputStream = null;
		try {
	      // This takes the same interned-path lock as SSLCertificateEnabler.enable, so in this JVM
	      // store creation and this check-then-write on one file do not interleave.
	      synchronized (this.trustStorePath.getAbsolutePath().intern()) {
	        String currentMD5 = DigestUtils.md5Hex(new AutoCloseInputStream(new FileInputStream(this.trustStorePath)));
	        // Any change to the file since the caller computed md5 gives a different hash. The
	        // update is then refused with a CertificateException, which fails the handshake.
	        if (!currentMD5.equals(md5)) {
	          throw new CertificateException("Failed to update trust-store, store was updated by another user.");
	        }
	        // The entry is added to the shared in-memory store before writing, so it stays there
	        // even if writing to disk fails.
	        this.truststore.setCertificateEntry(alias, certificate);
	        // Opening the stream truncates the file before the store is written; the stream is
	        // closed in finally.
	        fileOutputStream = new FileOutputStream(this.trustStorePath);
	        truststore.store(fileOutputStream, trustStorePassword);
	      }
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Coudn't update keystore with certificate with alias " + alias, e);
		} catch (KeyStoreException e) {
			throw new RuntimeException("Coudn't update keystore with certificate with alias " + alias, e);
		} catch (IOException e) {
			throw new RuntimeException("Coudn't update keystore with certificate with alias " + alias, e);
		} finally {
		  IOUtils.closeQuietly(fileOutputStream);
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
	
	/**
	 * Writes only when debug logging is enabled. Numbering starts at one, so the leaf is printed
	 * as "Certificate 1".
	 */
	private void logCerts(X509Certificate[] certificates) {
		if (LOG.isDebugEnabled() && certificates != null) {
			for (int c = 0; c < certificates.length; c++) {
				X509Certificate cert = certificates[c];
				LOG.info("  Certificate " + (c + 1) + ":");
				LOG.info("  Subject DN: " + cert.getSubjectDN());
				LOG.info("  Signature Algorithm: "
						+ cert.getSigAlgName());
				LOG.info("  Valid from: " + cert.getNotBefore());
				LOG.info("  Valid until: " + cert.getNotAfter());
				LOG.info("  Issuer: " + cert.getIssuerDN());
			}
		}
	}
}
