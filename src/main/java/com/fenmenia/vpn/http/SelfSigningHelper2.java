/*
 * Fetches the text body of a URL, first trusting only a certificate decoded from Base64 text held
 * in SingletonManager, then retrying with the platform's default trust if that attempt fails.
 * execute loads the certificate and calls process, and calls process again with a null certificate
 * when the first call returns false. process opens the connection and hands it to readResponse,
 * which delivers the body to the iResponse callback. The sslContext and tmf fields are rebuilt on
 * every process call.
 */
package com.fenmenia.vpn.http;

import android.util.Base64;
import android.util.Log;

import com.fenmenia.vpn.SingletonManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SelfSigningHelper2 {
    private SSLContext sslContext;
    private TrustManagerFactory tmf;
    public SelfSigningHelper2() {

    }
    public static SelfSigningHelper2 getInstance() {
        return SelfSigningHelper2Holder.INSTANCE;
    }
    /**
     * The nested holder class is initialized only when getInstance first reads INSTANCE, so the
     * shared instance is created lazily and once, through the JVM's class initialization.
     */
    private static class SelfSigningHelper2Holder {
        public static final SelfSigningHelper2 INSTANCE = new SelfSigningHelper2();
    }

    /**
     * Returns null instead of throwing when the decoded bytes cannot be parsed as an X.509
     * certificate, so execute's first attempt then runs with default trust.
     */
    private Certificate loadServerCertificate() {
        Certificate cert = null;
        byte[] encodedCertBytes = null;
        try {
            encodedCertBytes = Base64.decode(SingletonManager.getInstance().encodedCert, Base64.DEFAULT);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(encodedCertBytes);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            cert = certFactory.generateCertificate(inputStream);
        } catch (CertificateException e) {
            Log.e("SelfSigningHelper2", "Failed to decode certificate", e); // 记录异常信息
            return null;
        }
        return cert;
    }

    /**
     * Returns true once a body has been passed to onRespone. On any caught failure it first calls
     * onError and then returns false, so a caller that retries can see onError followed by a later
     * onRespone.
     */
    public boolean process(Certificate cert, String url, iResponse response){
        try {
            sslContext = SSLContext.getInstance("TLS");

            if(cert!=null) {
                // Trust only the provided server certificate
                KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                // A KeyStore must be loaded before entries are added. Loading from null creates an
                // empty store, so the given certificate becomes its only trust anchor.
                keystore.load(null, null);
                keystore.setCertificateEntry("ca", cert);

                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keystore);
                sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
            }else{
                sslContext.init(null, null, null);
            }
            URL endpoint = new URL(url);
            URLConnection connection = endpoint.openConnection();
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
                // Only HTTPS connections given a certificate get the custom socket factory.
                // Otherwise the connection keeps its default factory, and the context built above
                // goes unused.
                if (cert != null) {
                    httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }
                connection.connect();

                readResponse(httpsURLConnection, response);
            } else if (connection instanceof HttpURLConnection) {
                // Plain HTTP URLs are read the same way, with no TLS setup at all.
                HttpURLConnection httpURLConnection = (HttpURLConnection) connection;

                connection.connect();
                readResponse(httpURLConnection, response);
            } else {
                throw new IOException("Unsupported connection type");
            }

            return true;
        } catch ( KeyStoreException | NoSuchAlgorithmException | KeyManagementException | CertificateException |
                  IOException e) {
            Log.e("SelfSigningHelper2", "Connection error", e);
            response.onError("Connection failed: " + e.getMessage());
            return false;
        }
    }
    private void readResponse(HttpURLConnection connection, iResponse response) throws IOException {
        InputStream in = null;
        // A status below 400 reads the normal stream. A 404, for example, reads the error stream,
        // and its body still goes to onRespone, not onError.
        if (connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
            in = connection.getInputStream();
        } else {
            in = connection.getErrorStream();
        }
        // A missing stream becomes an IOException, which process turns into an onError call and a
        // false result.
        if (in == null) {
            throw new IOException("HTTP " + connection.getResponseCode() + " with no body");
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Each line gets a newline appended, so the result always ends with one and CRLF
                // line endings come out as LF.
                sb.append(line).append("\n");
            }
        } finally {
            reader.close();
        }
        response.onRespone(sb.toString());
    }
    public void execute(iResponse response,String url) {

        Certificate cert = loadServerCertificate();
        // Fall back to the default SSL setup if the pinned attempt fails
        if (!process(cert, url, response)) {
            process(null, url, response);
        }
    }
}
