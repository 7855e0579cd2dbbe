/*
 * Builds a TLS context from the bundled topology key store and the domain certificate. It serves
 * an HTTPS endpoint that requires client certificates on a free local port, and records each
 * registration as the client certificate's subject followed by the request body. The gateway is
 * started with container-mode variables set through EmtUtils that point at that endpoint. The test
 * waits for two registrations and checks the first one's subject and JSON fields. The environment
 * is reset in finally so that it does not stay set for other tests.
 */
package com.fenlefen.emt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.host.Launcher;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Gateway side: with the EMT_* settings of container mode, the gateway registers with the admin
 * node manager that they name, over TLS with its topology certificate. The admin node manager is a
 * TLS server of the test that holds a certificate of the same domain and records the registrations.
 */
public class ContainerRegistrationTest {
    @TempDir
    File dir;

    /**
     * Loads from the test class path; a name that isn't there gives null, and the load below then
     * fails.
     */
    static InputStream resource(String name) {
        return ContainerRegistrationTest.class.getClassLoader().getResourceAsStream(name);
    }

    @Test
    public void gatewayRegistersWithTheAdminNodeManagerOfItsDomain() throws Exception {
        KeyStore identity = KeyStore.getInstance("PKCS12");
        try (InputStream in = resource("dist/groups/certs/topology.p12")) {
            // The key store is opened with an empty password, and kmf.init uses the same empty
            // password for its keys.
            identity.load(in, new char[0]);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store, which must be done before an entry can be set.
        trusted.load(null, null);
        try (InputStream in = resource("dist/groups/certs/domaincert.pem")) {
            trusted.setCertificateEntry("domain", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(identity, new char[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The server presents the topology identity and accepts clients whose certificates chain
        // to the domain certificate, the only entry in its trust store.
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        List<String> registrations = new CopyOnWriteArrayList<>();
        HttpsServer anm = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        anm.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            public void configure(HttpsParameters params) {
                SSLParameters tls = getSSLContext().getDefaultSSLParameters();
                // Requiring the client certificate makes the handshake fail without one, so every
                // recorded registration has a peer certificate to read.
                tls.setNeedClientAuth(true);
                params.setSSLParameters(tls);
            }
        });
        anm.createContext("/api/topology/emt/registergateway", exchange -> {
            // Entry 0 of the peer chain is the client's own certificate.
            X509Certificate client = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
            registrations.add(client.getSubjectX500Principal().getName() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // A length of -1 sends the 201 with no body.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        anm.start();

        Map<String, String> env = new HashMap<>();
        env.put("EMT_ENABLED", "true");
        // The server was bound with port 0, so its real port is read back here.
        env.put("EMT_ANM_HOSTS", "127.0.0.1:" + anm.getAddress().getPort());
        env.put("EMT_POLL_INTERVAL", "1");
        env.put("EMT_IMAGE_ID", "image-7");
        EmtUtils.setEnvironment(env);
        System.setProperty("host.port", "0");
        Launcher launcher = new Launcher("gateway", dir);
        launcher.start();
        try {
            assertTrue(ExternallyManagedTopology.isEmtEnabled());
            // the first registration goes 15 s after the start, then one a second
            for (int i = 0; i < 300 && registrations.size() < 2; i++) {
                Thread.sleep(100);
            }
            // Two registrations show that the gateway registers again after the first, not just
            // once.
            assertTrue(registrations.size() >= 2, registrations.toString());
            String first = registrations.get(0);
            // getName gives the RFC 2253 form, which lists the attributes in reverse certificate
            // order. The JSON body starts at the first brace after the subject.
            assertTrue(first.startsWith("O=Fenlefen Domain,OU=group-2,CN=instance-1 {"), first);
            JsonNode body = new ObjectMapper().readTree(first.substring(first.indexOf('{')));
            assertEquals("instance-1", body.get("instanceID").asText());
            assertEquals("group-2", body.get("groupName").asText());
            assertEquals("8080", body.get("hostPort").asText());
            assertEquals("image-7", body.get("image").asText());
        } finally {
            launcher.stop();
            anm.stop(0);
            // In finally, so the environment set above is replaced even when an assertion fails.
            EmtUtils.setEnvironment(null);
        }
    }
}
