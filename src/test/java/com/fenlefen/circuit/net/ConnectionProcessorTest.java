/*
 * Runs ConnectionProcessor against a JDK HttpServer on an ephemeral loopback port and reads the
 * outcome from message attributes. The /upload handler answers 401 until a request carries an
 * Authorization header, then echoes that header as the body, so the reply shows which credentials
 * arrived. Other tests aim the processor at a port with nothing listening, and at an HTTPS server
 * the processor trusts once a CA certificate is added to its connection context. A fresh server is
 * started before each test and stopped after it.
 */
package com.fenlefen.circuit.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.Message;
import com.fenlefen.el.Selector;
import com.fenlefen.mime.Body;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sending a message to a URL: credentials only after a 401 challenge when not preemptive, the
 * response taken into the message, and a failed connection reported on the message.
 */
public class ConnectionProcessorTest {

    HttpServer server;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the tests read it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            boolean authorized = exchange.getRequestHeaders().containsKey("Authorization");
            // With credentials the reply body is the header value itself; without them it is a
            // fixed text sent with status 401.
            byte[] reply = (authorized ? exchange.getRequestHeaders().getFirst("Authorization") : "who?").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(authorized ? 201 : 401, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    static ConnectionProcessor processor(String url) throws Exception {
        ConnectToURLFilter f = new ConnectToURLFilter();
        f.setName("Connect");
        // The URL is a selector, so placeholders such as ${port} are resolved against the message
        // when the filter runs, not here.
        f.url = new Selector<String>(url, String.class);
        return FilterContainerImpl.createFilterContainer(ConnectionProcessor.class, f, null);
    }

    @Test
    public void credentialsAreSentAfterTheChallenge() throws Exception {
        // The port is known only once the server runs, so it is put on the message below and
        // filled into the URL at invoke time.
        ConnectionProcessor p = processor("http://127.0.0.1:${port}/upload");
        p.configureAuthenticationProfile(new BasicAuthNConnectionHandler(
            new BasicAuthNConnectionHandler.HandlerConfig("basic", "admin", "secret", "0")));
        Message m = new Message(null, this);
        m.put("port", server.getAddress().getPort());
        assertTrue(p.invoke(null, m));
        assertEquals(201, m.get("http.response.status"));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        ((Body) m.get("content.body")).write(reply, 0);
        // The body is the echoed Authorization header, so this shows the basic credentials from
        // the handler config reached the server.
        assertEquals("Basic YWRtaW46c2VjcmV0", reply.toString("UTF-8"));
        assertEquals(ConnectionProcessor.ProcessorResult.SUCCESS, m.get("filter.connect.to.url.result"));
    }

    @Test
    public void unreachableUrlFailsAndSaysWhy() throws Exception {
        int port = server.getAddress().getPort();
        // Stopping the server leaves a port with nothing listening, so the connection attempt
        // cannot succeed.
        server.stop(0);
        Message m = new Message(null, this);
        assertFalse(processor("http://127.0.0.1:" + port + "/upload").invoke(null, m));
        assertEquals(ConnectionProcessor.ProcessorResult.FAILURE, m.get("filter.connect.to.url.result"));
        // Only the presence of a description is checked, not its text.
        assertTrue(m.get("filter.connect.to.url.failure.description") != null);
    }

    @Test
    public void httpsServerIsTrustedThroughTheContextsCaCertificates() throws Exception {
        // the server's certificate names localhost and 127.0.0.1 and is signed by the domain certificate
        KeyStore identity = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("dist/groups/certs/topology.p12")) {
            // The shipped PKCS12 identity is opened with an empty password, and the key manager
            // below uses the same one.
            identity.load(in, new char[0]);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(identity, new char[0]);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the JDK defaults; the server needs
        // only its own key.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/upload", exchange -> {
            // A length of -1 tells the JDK server there is no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        https.start();
        try {
            ConnectionProcessor p = processor("https://127.0.0.1:" + https.getAddress().getPort() + "/upload");
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("dist/groups/certs/domaincert.pem")) {
                // The processor's own SSL context is given the domain certificate that signed the
                // server's certificate.
                p.getConnectionContext().getSslContext().addCaCertificate((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            Message m = new Message(null, this);
            // If invoke fails, the assertion message shows the failure description the processor
            // left on the message.
            assertTrue(p.invoke(null, m), String.valueOf(m.get("filter.connect.to.url.failure.description")));
            assertEquals(204, m.get("http.response.status"));
        } finally {
            https.stop(0);
        }
    }
}
