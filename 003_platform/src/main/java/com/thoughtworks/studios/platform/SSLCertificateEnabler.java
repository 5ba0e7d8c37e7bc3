/*
 * Makes sure a JKS trust store file exists, then registers a commons-httpclient "https" protocol
 * backed by that file. If the file is missing, initialize creates its parent directories and
 * writes a new store. The store holds one self-signed version-1 certificate made from a fresh RSA
 * key pair and is saved with GadgetSSLProtocolSocketFactory.PASSWORD. enable can be called again
 * and again, and each call replaces the process-wide "https" registration with a factory over the
 * file as it is now; TrustStoreMonitor relies on this.
 */
package com.thoughtworks.studios.platform;

import com.thoughtworks.studios.platform.net.GadgetSSLProtocolSocketFactory;
import com.thoughtworks.studios.platform.net.OauthDefaultSSLProtocolSocketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.x509.X509V1CertificateGenerator;

public class SSLCertificateEnabler {
	private static final String SIGNATURE_ALGORITHM = "SHA1WITHRSA";
	
	public static void enable(String trustStoreFile) throws Exception {
		enable(new File(trustStoreFile));
	}
	
	public static void enable(File trustStoreFile) throws Exception {
		// Locking on the interned absolute path makes callers for the same file take turns on the
		// exists-then-create step, so only one thread writes the first store.
		// AdminTrustDrivenManager.updateKeystore locks on the same string.
		synchronized (trustStoreFile.getAbsolutePath().intern()) {
			if (!trustStoreFile.exists()) {
				initialize(trustStoreFile);
			}
		}
		// The factory is built after the lock is released, from whatever file is on disk now.
		// Registering under "https" replaces any earlier registration for the whole process.
		ProtocolSocketFactory socketFactory = new OauthDefaultSSLProtocolSocketFactory(trustStoreFile);
		Protocol protocol = new Protocol("https", socketFactory, 443);
		Protocol.registerProtocol("https", protocol);
	}
	
	/**
	 * If any step fails, the half-written file is deleted and the exception is rethrown, so the
	 * next enable call tries to create the store again instead of loading a broken one.
	 */
	private static void initialize(File trustStoreFile) throws Exception {
		FileOutputStream fileOutputStream = null;
		try {
			trustStoreFile.getAbsoluteFile().getParentFile().mkdirs();
			fileOutputStream = new FileOutputStream(trustStoreFile);
			KeyStore store = KeyStore.getInstance("jks");
			// Loading with null makes an empty in-memory store; it must be loaded before any entry
			// can be set.
			store.load(null, null);
			store.setCertificateEntry("gadget-dummy-certificate", createTypeOneX509Certificate()); 
			store.store(fileOutputStream, GadgetSSLProtocolSocketFactory.PASSWORD);
		} catch (Exception e) {
			IOUtils.closeQuietly(fileOutputStream);
			trustStoreFile.delete();
			throw e;
		}finally {
			IOUtils.closeQuietly(fileOutputStream);
		}
	}
	
	/**
	 * Issuer and subject are the same principal naming the local host, and the certificate is
	 * signed with the pair's own private key, so it is self-signed and valid from now.
	 */
	private static X509Certificate createTypeOneX509Certificate() throws Exception {
		KeyPair keyPair = createKeyPair();
		X509V1CertificateGenerator certGen = new X509V1CertificateGenerator();
		X500Principal principal = new X500Principal("ou=Gadget Rendering Server Dummy Certificate, cn="+getHostname());

		certGen.setSerialNumber(serialNumber());
		certGen.setIssuerDN(principal);
		Date now = new Date();
		certGen.setNotBefore(now);
		Date expires = new Date(now.getTime());
		// The copy is moved ten calendar years ahead, so a certificate made in year Y on a given
		// day expires on the same day in year Y+10.
		expires.setYear(expires.getYear()+10);
		certGen.setNotAfter(expires);
		certGen.setSubjectDN(principal);
		certGen.setPublicKey(keyPair.getPublic());
		certGen.setSignatureAlgorithm(SIGNATURE_ALGORITHM);

		return certGen.generate(keyPair.getPrivate());
	}

	/**
	 * Rounds a random double to a whole number from 0 up to the constant inclusive, then converts
	 * it through its decimal string.
	 */
	private static BigInteger serialNumber() {
		return new BigInteger(Long.toString(Math.round(Math.random()*11234455544545L)));
	}

	/**
	 * An unresolvable local host name throws here, which makes initialize delete the file and
	 * rethrow.
	 */
	private static String getHostname() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}
	
	/**
	 * Generates an RSA pair with the provider's default size, then rebuilds both keys through
	 * KeyFactory from the modulus and exponents. The private key keeps only its modulus and
	 * private exponent.
	 */
	private static KeyPair createKeyPair() throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");

        KeyPair seed = keyGen.genKeyPair();
        RSAPrivateKey privateSeed = (RSAPrivateKey)seed.getPrivate();
        RSAPublicKey publicSeed = (RSAPublicKey)seed.getPublic();

        KeyFactory fact = KeyFactory.getInstance("RSA");
        RSAPrivateKeySpec privateKeySpec = new RSAPrivateKeySpec(
        		privateSeed.getModulus(), privateSeed.getPrivateExponent());
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(
        		publicSeed.getModulus(), publicSeed.getPublicExponent());

        return new KeyPair(fact.generatePublic(publicKeySpec), fact.generatePrivate(privateKeySpec));
	}

}
