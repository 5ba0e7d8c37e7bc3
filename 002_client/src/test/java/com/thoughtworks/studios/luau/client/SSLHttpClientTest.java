/*
 * Tests SSLHttpClient against an in-process HTTPS server that insists on a client certificate. It
 * covers how KeyManagement writes the trust store and key store files, that requests carry headers
 * and form bodies, and that failures come back as responses instead of exceptions. One server
 * starts for the whole class on a free loopback port. Each test builds its own stores in a fresh
 * temporary folder through keyManagement(), and the CA PEM text it passes decides whether the
 * server's certificate is trusted.
 */
package com.thoughtworks.studios.luau.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class SSLHttpClientTest {
    private static HttpsServer server;
    private static int port;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServerThatAsksForClientCert() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The same PKCS12 store supplies the server's key and, at 65, its trust managers, so the
        // server accepts client certificates that chain to entries in server.p12.
        keyStore.load(SSLHttpClientTest.class.getResourceAsStream("/server.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Port 0 lets the OS pick a free port, which is read back at 82 for url(); a backlog of 0
        // means the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            public void configure(HttpsParameters params) {
                // With client auth required the handshake fails unless a certificate is presented,
                // so any 200 in these tests proves the client sent one.
                params.setNeedClientAuth(true);
            }
        });
        server.createContext("/", exchange -> {
            // The reply echoes method, X-Test header and body separated by spaces; an absent
            // header prints as "null", so a bare GET gives "GET null ".
            byte[] echo = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            // Only the path /missing answers 404; every other path answers 200, with the echo
            // length as content length.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, echo.length);
            exchange.getResponseBody().write(echo);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static String resource(String name) throws Exception {
        return new String(SSLHttpClientTest.class.getResourceAsStream(name).readAllBytes());
    }

    private KeyManagement keyManagement(String caCerts) throws Exception {
        // Both store paths sit in the per-test folder, so each test starts with no stores and
        // reset() can be checked by file existence.
        KeyManagement keyManagement = new KeyManagement(folder.getRoot() + "/trust.jks", folder.getRoot() + "/keys.jks");
        keyManagement.storeClientCert(resource("/client.pem"), resource("/client.key"));
        keyManagement.storeCaCerts(caCerts);
        return keyManagement;
    }

    private static KeyStore load(File file) throws Exception {
        // Opens a store file with the default password, which the luau.keystore.password setting
        // replaces in the test at 126.
        return KeyStore.getInstance(file, "pass1.".toCharArray());
    }

    private String url(String host, String path) {
        return "https://" + host + ":" + port + path;
    }

    @Test
    public void storesCaCertsAndClientKeyInTheirFilesAndResetDeletesThem() throws Exception {
        File trustStore = new File(folder.getRoot(), "trust.jks");
        File keyStore = new File(folder.getRoot(), "keys.jks");
        // Two PEM certificates concatenated become two entries, numbered by position as luau-ca0
        // and luau-ca1.
        KeyManagement keyManagement = keyManagement(resource("/ca.pem") + resource("/client.pem"));

        KeyStore cas = load(trustStore);
        assertEquals(2, cas.size());
        assertTrue(cas.isCertificateEntry("luau-ca0") && cas.isCertificateEntry("luau-ca1"));
        KeyStore keys = load(keyStore);
        assertEquals(1, keys.size());
        assertTrue(keys.isKeyEntry("luau-client-cert"));

        keyManagement.reset();
        assertFalse(trustStore.exists() || keyStore.exists());
    }

    @Test
    public void storesAndClientKeyUseThePasswordSetting() throws Exception {
        // The property must be set before keyManagement() writes the stores, and it is cleared in
        // finally so later tests get the default password again.
        System.setProperty("luau.keystore.password", "another.");
        try {
            SSLHttpClient client = new SSLHttpClient(keyManagement(resource("/ca.pem")));
            assertTrue(KeyStore.getInstance(new File(folder.getRoot(), "keys.jks"), "another.".toCharArray()).isKeyEntry("luau-client-cert"));
            assertEquals(200, client.get(url("localhost", "/")).getStatus());
        } finally {
            System.clearProperty("luau.keystore.password");
        }
    }

    @Test
    public void getPresentsClientCertAndReturnsStatusAndBody() throws Exception {
        SSLHttpClient.HttpResponse response = new SSLHttpClient(keyManagement(resource("/ca.pem"))).get(url("localhost", "/"));
        assertEquals(200, response.getStatus());
        assertEquals("GET null ", response.getBody());
        assertTrue(response.isSuccess());
    }

    @Test
    public void getSendsTheGivenHeaders() throws Exception {
        SSLHttpClient client = new SSLHttpClient(keyManagement(resource("/ca.pem")));
        assertEquals("GET sent ", client.get(url("localhost", "/"), Collections.singletonMap("X-Test", "sent")).getBody());
    }

    @Test
    public void postAndPutSendTheirFormEncoded() throws Exception {
        SSLHttpClient client = new SSLHttpClient(keyManagement(resource("/ca.pem")));
        // The value "1 2" is form encoded, so the space turns into "+", giving the body a=1+2.
        assertEquals("POST null a=1+2", client.post(url("localhost", "/"), Collections.singletonMap("a", "1 2")).getBody());
        assertEquals("PUT null a=1+2", client.put(url("localhost", "/"), Collections.singletonMap("a", "1 2")).getBody());
    }

    @Test
    public void getWithoutCertCheckReachesAnUntrustedServer() throws Exception {
        // Only the client certificate is trusted here, so a normal get fails as at 166; the true
        // flag lets the call through anyway.
        assertEquals(200, new SSLHttpClient(keyManagement(resource("/client.pem"))).get(url("localhost", "/"), true).getStatus());
    }

    @Test
    public void failuresComeBackAsResponses() throws Exception {
        assertEquals(-1, new SSLHttpClient(keyManagement(resource("/client.pem"))).get(url("localhost", "/")).getStatus());
        SSLHttpClient client = new SSLHttpClient(keyManagement(resource("/ca.pem")));
        // Same trust and server as the passing calls, but the host is given as an IP address
        // instead of localhost; this too comes back as status -1.
        assertEquals(-1, client.get(url("127.0.0.1", "/")).getStatus());
        assertFalse(client.get(url("localhost", "/missing")).isSuccess());
        // Opening and closing a socket yields a loopback port with nothing listening, and the
        // refused connection is reported as 503.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertEquals(503, client.get("https://localhost:" + closed.getLocalPort() + "/").getStatus());
    }
}
