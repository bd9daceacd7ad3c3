package com.lantalia;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * A local HTTPS server on 127.0.0.1 (the app rewrites links to https) whose certificate the
 * test JVM trusts, both for HttpsURLConnection and for the OkHttp clients that the app builds.
 */
public final class TestServer {

    private TestServer() {
    }

    public static MockWebServer start() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder()
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .build();
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(cert).build();
        HandshakeCertificates clientCerts = new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCerts.sslSocketFactory());
        KeyStore trust = KeyStore.getInstance("JKS");
        // Loading with a null stream creates an empty keystore.
        trust.load(null, null);
        trust.setCertificateEntry("test", cert.certificate());
        File file = File.createTempFile("trust", ".jks");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        // These properties are global to the JVM and are not reset here, so later code in the same
        // JVM keeps this trust store.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        MockWebServer server = new MockWebServer();
        // false: the server is an HTTPS origin, not a proxy tunnel.
        server.useHttps(serverCerts.sslSocketFactory(), false);
        // Port 0 picks a free port; callers read it with getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }
}
