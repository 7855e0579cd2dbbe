/*
 * Starts the nodemanager launcher once and sends it HTTP requests with Basic credentials for the
 * admin user. The tests check the rendered index page and the file viewer's XML listing, its HTML
 * index and its filtered tail. get builds each request on the first port the launcher reports, and
 * read demands status 200 before decoding the body as UTF-8.
 */
package com.fenlefen.dwe.status.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.host.Launcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The index page and the log file viewer of the node manager configuration, served by the
 * launcher to an authenticated admin user.
 */
public class StatusServletsTest {
    @TempDir
    static File dir;
    static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("host.port", "0");
        launcher = new Launcher("nodemanager", dir);
        launcher.start();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    static HttpURLConnection get(String path) throws Exception {
        // Uses the first reported port, which with host.port 0 is known only after start.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + launcher.getPorts().get(0) + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:changeme".getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    static String read(HttpURLConnection c) throws Exception {
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void indexPageShowsTheLinksTheRolesAllow() throws Exception {
        String page = read(get("/"));
        assertTrue(page.contains("<title>Management services</title>"), page);
        assertTrue(page.contains("<a href=\"/fileviewer/?type=trace&format=html\">Trace files</a>"), page);
        // A leftover ${ would mean a selector in the page template was not substituted.
        assertFalse(page.contains("${"), page);
    }

    @Test
    public void fileViewerListsAndTailsLogFiles() throws Exception {
        File logs = new File(dir, "logs");
        logs.mkdirs();
        // Four lines of 27 bytes in total: "one <a>\n" is 8, "two\n" 4, "three <a>\n" 10 and
        // "four\n" 5.
        Files.writeString(new File(logs, "viewer.log").toPath(), "one <a>\ntwo\nthree <a>\nfour\n");

        String xml = read(get("/fileviewer/?type=audit"));
        Document listing = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("files", listing.getDocumentElement().getNodeName());
        // The listing must parse as XML with a files root and must report the file's byte length.
        assertTrue(xml.contains("<file><name>viewer.log</name><length>27</length>"), xml);

        assertTrue(read(get("/fileviewer/?type=audit&format=html")).contains("href=\"viewer.log?type=audit\""));

        // containing is the URL-encoded <a>. Both "one <a>" and "three <a>" match, and lines=1
        // must keep only the later one, HTML-escaped.
        String tail = read(get("/fileviewer/viewer.log?type=audit&lines=1&containing=%3Ca%3E"));
        assertTrue(tail.contains("three &lt;a&gt;\n") && !tail.contains("one"), tail);

        // A file that does not exist is answered with 416.
        assertEquals(416, get("/fileviewer/missing.log?type=audit").getResponseCode());
    }
}
