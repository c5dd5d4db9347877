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
    private final List<String> bodies = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final iResponse response = new iResponse() {
        public void onRespone(String body) { bodies.add(body); }
        public void onError(String error) { errors.add(error); }
    };
    private KeyStore keys;
    private HttpsServer server;
    private String url;

    // Serves "/" with 200 and any other path with 404, over TLS with the self-signed localhost key
    @Before
    public void startServer() throws Exception {
        char[] password = "changeit".toCharArray();
        keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/localhost.p12"), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/");
            byte[] body = (found ? "line one\nline two" : "not here").getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "https://localhost:" + server.getAddress().getPort() + "/";
        pin("localhost");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void pin(String alias) throws Exception {
        SingletonManager.getInstance().encodedCert =
                Base64.getEncoder().encodeToString(keys.getCertificate(alias).getEncoded());
    }

    @Test
    public void pinnedCertificateDeliversWholeBody() {
        SelfSigningHelper2.getInstance().execute(response, url);
        assertEquals(List.of("line one\nline two\n"), bodies);
        assertEquals(List.of(), errors);
    }

    @Test
    public void unusableCertificateFallsBackToDefaultSetup() throws Exception {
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
        assertEquals(List.of("not here\n"), bodies);
    }

    @Test
    public void processReportsWhetherBodyWasDelivered() throws Exception {
        Certificate cert = keys.getCertificate("localhost");
        assertTrue(SelfSigningHelper2.getInstance().process(cert, url, response));
        assertFalse(SelfSigningHelper2.getInstance().process(cert, "localhost/", response));
        assertEquals(1, bodies.size());
        assertEquals(1, errors.size());
    }
}
