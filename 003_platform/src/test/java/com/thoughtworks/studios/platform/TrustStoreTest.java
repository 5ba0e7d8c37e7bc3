/*
 * Tests the gadget trust store workflow against two local HTTPS servers with different self-signed
 * certificates. SSLCertificateEnabler creates the store and registers its own https protocol,
 * CertChecker checks and accepts a server's certificate only when given the store's current MD5,
 * TrustStoreMonitor re-enables after the store changes, and AdminOverrideSSLProtocolSocketFactory
 * records the certificate it meets. Because enabling replaces the global https Protocol, it is
 * saved before all tests and put back after them.
 */
package com.thoughtworks.studios.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.thoughtworks.studios.platform.net.AdminOverrideSSLProtocolSocketFactory;
import com.thoughtworks.studios.platform.net.CertChecker;
import com.thoughtworks.studios.platform.net.GadgetSSLProtocolSocketFactory;
import com.thoughtworks.studios.platform.net.HasAlreadyEncounteredCertificateException;
import com.thoughtworks.studios.platform.net.OauthDefaultSSLProtocolSocketFactory;

public class TrustStoreTest {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static Protocol originalHttps;
	private static HttpsServer server;
	private static HttpsServer otherServer;
	private static Certificate serverCert;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServersWithSelfSignedCerts() throws Exception {
		originalHttps = Protocol.getProtocol("https");
		server = start("/server.p12");
		otherServer = start("/other-server.p12");
		// Kept so a check's reported certificate can be compared with what the server actually
		// presents.
		serverCert = keyStore("/server.p12").getCertificate("server");
	}

	@AfterClass
	public static void restoreHttpsAndStopServers() {
		Protocol.registerProtocol("https", originalHttps);
		server.stop(0);
		otherServer.stop(0);
	}

	private static KeyStore keyStore(String resource) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(TrustStoreTest.class.getResourceAsStream(resource), PASSWORD);
		return keyStore;
	}

	private static HttpsServer start(String keyStoreResource) throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore(keyStoreResource), PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		// No trust managers and no client auth: these servers only present their certificate.
		context.init(keys.getKeyManagers(), null, null);
		HttpsServer result = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		result.setHttpsConfigurator(new HttpsConfigurator(context));
		result.createContext("/", exchange -> {
			// Length -1 sends the status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		result.start();
		return result;
	}

	private static String url(HttpsServer httpsServer) {
		return "https://localhost:" + httpsServer.getAddress().getPort() + "/";
	}

	/**
	 * Any IOException, a failed handshake included, counts as false, so this can be polled until
	 * trust changes.
	 */
	private static boolean plainGetSucceeds() {
		try {
			return new HttpClient().executeMethod(new GetMethod(url(server))) == 200;
		} catch (IOException e) {
			return false;
		}
	}

	private static String md5(File file) throws IOException {
		return DigestUtils.md5Hex(Files.readAllBytes(file.toPath()));
	}

	/**
	 * Polls every 20 ms and fails the test once 10 seconds pass without the condition holding.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	private File store() {
		return new File(folder.getRoot(), "gadgets/truststore");
	}

	@Test
	public void enableCreatesStoreWithDummyCertAndRegistersHttpsOverIt() throws Exception {
		SSLCertificateEnabler.enable(store().getPath());

		// The dummy certificate is the only entry, so the self-signed server is untrusted and the
		// plain GET at 395 fails.
		KeyStore trustStore = KeyStore.getInstance(store(), GadgetSSLProtocolSocketFactory.PASSWORD);
		assertEquals(Collections.singletonList("gadget-dummy-certificate"), Collections.list(trustStore.aliases()));
		assertTrue(Protocol.getProtocol("https").getSocketFactory() instanceof OauthDefaultSSLProtocolSocketFactory);
		assertFalse(plainGetSucceeds());
	}

	@Test
	public void checkFailsUntilTheCertIsAcceptedWithTheStoresCurrentMd5() throws Exception {
		SSLCertificateEnabler.enable(store());
		String md5 = md5(store());
		CertChecker.CertCheck check = new CertChecker(store(), md5).check(url(server));
		assertFalse(check.passed());
		assertEquals(serverCert, check.getCert());
		assertTrue(check.errorMessage().length() > 0);

		new CertChecker(store(), md5).acceptCertFor(url(server));
		assertTrue(new CertChecker(store(), md5(store())).check(url(server)).passed());

		byte[] accepted = Files.readAllBytes(store().toPath());
		// md5 was taken before the acceptance changed the file, so it is now stale; the call
		// throws and the store stays byte for byte the same.
		assertThrows(SSLException.class, () -> new CertChecker(store(), md5).acceptCertFor(url(otherServer)));
		assertArrayEquals(accepted, Files.readAllBytes(store().toPath()));
	}

	@Test
	public void monitorEnablesAgainWhenTheStoreChangesAndRecreatesIt() throws Exception {
		SSLCertificateEnabler.enable(store());
		TrustStoreMonitor monitor = new TrustStoreMonitor(store().getPath(), 50);
		monitor.start();
		try {
			assertFalse(plainGetSucceeds());
			new CertChecker(store(), md5(store())).acceptCertFor(url(server));
			// Plain HttpClient trusts the new certificate only after the monitor sees the changed
			// store and enables again, hence the wait.
			waitFor(TrustStoreTest::plainGetSucceeds);
			assertTrue(store().delete());
			// Deleting the store must lead the monitor to write a new one.
			waitFor(store()::exists);
		} finally {
			monitor.stop();
		}
	}

	@Test
	public void factoryGivesTheOneCertItEncounteredAndRefusesAfterTwo() throws Exception {
		SSLCertificateEnabler.enable(store());
		AdminOverrideSSLProtocolSocketFactory factory = new AdminOverrideSSLProtocolSocketFactory(store(), false, null);
		assertNull(factory.encounteredCertificate());
		for (HttpsServer httpsServer : new HttpsServer[] {server, otherServer}) {
			Socket socket = factory.createSocket("localhost", httpsServer.getAddress().getPort());
			// Neither server is trusted, so both handshakes fail, and the factory sees two
			// different certificates.
			assertThrows(SSLException.class, ((SSLSocket) socket)::startHandshake);
			socket.close();
		}
		assertThrows(HasAlreadyEncounteredCertificateException.class, factory::encounteredCertificate);
	}
}
