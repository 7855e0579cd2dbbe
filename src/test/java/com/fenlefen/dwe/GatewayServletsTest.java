/*
 * Runs the servlets declared by the gateway configuration through a single launcher shared by
 * every test in the class. The launcher starts once before all tests on a port the host picks, and
 * stops after them. open builds a URL from the first reported port. read fails unless the status
 * is 200, then decodes the body as UTF-8. One test follows a session cookie across two visits. The
 * other posts a SOAP getEntity request with Basic authentication.
 */
package com.fenlefen.dwe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.host.Launcher;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The servlets that the gateway configuration declares, served by the launcher.
 */
public class GatewayServletsTest {
    @TempDir
    static File dir;
    static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the host choose a free port; the real port is read back through getPorts.
        System.setProperty("host.port", "0");
        launcher = new Launcher("gateway", dir);
        launcher.start();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    static HttpURLConnection open(String path) throws Exception {
        // Only the first listening port is used, even if the launcher reports several.
        return (HttpURLConnection) new URL("http://127.0.0.1:" + launcher.getPorts().get(0) + path).openConnection();
    }

    static String read(HttpURLConnection c) throws Exception {
        // getResponseCode sends the request. Any status other than 200 fails here, before the body
        // is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void testServletCountsVisitsPerSession() throws Exception {
        HttpURLConnection first = open("/test/");
        String body = read(first);
        assertTrue(body.contains("This is visit no. 1"), body);
        assertTrue(body.contains("Servlet name is Test servlet"), body);

        HttpURLConnection second = open("/test/");
        // Keeps only the name=value part of Set-Cookie and drops attributes such as Path. Sending
        // it back joins the first session, so the count reaches 2.
        second.setRequestProperty("Cookie", first.getHeaderField("Set-Cookie").split(";")[0]);
        assertTrue(read(second).contains("This is visit no. 2"));
    }

    @Test
    public void configurationServletAnswersFromTheServiceStore() throws Exception {
        HttpURLConnection c = open("/configuration/");
        // The Basic header is the Base64 encoding of user and password joined by a colon.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:changeme".getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", "text/xml");
        // Output must be enabled before getOutputStream, which turns the request into a POST that
        // carries the SOAP envelope.
        c.setDoOutput(true);
        c.getOutputStream().write(("<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>"
                + "<getEntity><pk>/[NetService]name=Service/[HTTP]name=Gateway services</pk></getEntity>"
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
        String answer = read(c);
        // Both the response element and the requested entity's name must appear in the reply.
        assertTrue(answer.contains("getEntityResponse") && answer.contains("Gateway services"), answer);
    }
}
