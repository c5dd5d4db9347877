/*
 * Tests SelfSigningHelper2 against a local HTTPS server that uses a key from a bundled PKCS12
 * store. Before each test the server starts on a free port and the shared SingletonManager is
 * pinned to the server's own certificate. Each test then calls execute or process and checks what
 * arrived through the recording iResponse. Because the pin lives in a process-wide singleton,
 * tests that change it rely on the next @Before to restore it.
 */
package com.fenmenia.vpn.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenmenia.vpn.SingletonManager;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelfSigningHelper2Test {
    /**
     * Bodies and errors are kept in arrival order, so assertions can compare whole lists.
     */
    private final List<String> bodies = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final iResponse response = new iResponse() {
        public void onRespone(String body) { bodies.add(body); }
        public void onError(String error) { errors.add(error); }
    };
    /**
     * Kept after setup so pin can read any alias, not just the one the server presents.
     */
    private KeyStore keys;
    private HttpsServer server;
    private String url;

    // Serves "/" with 200, "/missing" with 404 and "/NNN" with status NNN and no body,
    // over TLS with the self-signed localhost key
    @Before
    public void startServer() throws Exception {
        char[] password = "changeit".toCharArray();
        keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/localhost.p12"), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port; the real port is read back when the URL is
        // built.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/") ? "line one\nline two" : path.equals("/missing") ? "not here" : "").getBytes();
            // Any path other than "/" or "/missing" must be digits, e.g. "/204" gives status 204.
            int status = path.equals("/") ? 200 : path.equals("/missing") ? 404 : Integer.parseInt(path.substring(1));
            // A length of -1 tells the server to send no body, while 0 would mean a chunked body
            // of unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "https://localhost:" + server.getAddress().getPort() + "/";
        // Re-pinning here undoes any pin a previous test left in the shared singleton.
        pin("localhost");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Stores the alias's DER certificate bytes as base64, the form encodedCert expects.
     */
    private void pin(String alias) throws Exception {
        SingletonManager.getInstance().encodedCert =
                Base64.getEncoder().encodeToString(keys.getCertificate(alias).getEncoded());
    }

    @Test
    public void pinnedCertificateDeliversWholeBody() {
        SelfSigningHelper2.getInstance().execute(response, url);
        SelfSigningHelper2.getInstance().execute(response, url + "204");
        // Expects every line, including the last, to end with a newline, and an empty body for
        // 204.
        assertEquals(List.of("line one\nline two\n", ""), bodies);
        assertEquals(List.of(), errors);
    }

    @Test
    public void unusableCertificateFallsBackToDefaultSetup() throws Exception {
        // Empty pin first, then a certificate that differs from the one the server presents; each
        // call is expected to report two errors and no body.
        SingletonManager.getInstance().encodedCert = "";
        SelfSigningHelper2.getInstance().execute(response, url);
        pin("other");
        SelfSigningHelper2.getInstance().execute(response, url);
        assertEquals(List.of(), bodies);
        assertEquals(4, errors.size());
        for (String error : errors) {
            assertTrue(error, error.startsWith("Connection failed: "));
        }
    }

    @Test
    public void errorStatusDeliversErrorBody() {
        SelfSigningHelper2.getInstance().execute(response, url + "missing");
        SelfSigningHelper2.getInstance().execute(response, url + "500");
        // A 404 is expected to deliver its body and also count as an error, while a bodiless 500
        // gives only an error.
        assertEquals(List.of("not here\n"), bodies);
        assertEquals(2, errors.size());
    }

    @Test
    public void processReportsWhetherBodyWasDelivered() throws Exception {
        Certificate cert = keys.getCertificate("localhost");
        assertTrue(SelfSigningHelper2.getInstance().process(cert, url, response));
        // A URL without a scheme is expected to return false after reporting one error.
        assertFalse(SelfSigningHelper2.getInstance().process(cert, "localhost/", response));
        assertEquals(1, bodies.size());
        assertEquals(1, errors.size());
    }
}
