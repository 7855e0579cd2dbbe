/*
 * Starts one gateway for the whole class in a temporary directory and drives its management API
 * over HTTP with basic authentication. The tests share the launcher, the directory and the last
 * response status, so files written or archives loaded by one test stay visible to the next.
 * `call` sends each request and parses the reply as JSON, whether the request succeeded or failed,
 * and stores the response code in `status` for the tests to check.
 */
package com.fenlefen.api.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.host.Launcher;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A gateway loads a deployment archive of its group through PUT /api/configuration and reports
 * it as its archive; the gateway describes its web services through /api/discovery.
 */
public class GatewayConfigurationTest {
    /**
     * Static, so every test of the class works on the same gateway home directory that `start`
     * hands to the launcher.
     */
    @TempDir
    static File dir;
    static Launcher launcher;
    /**
     * Response code of the most recent `call`, read by a test right after the call it belongs to.
     */
    static int status;

    @BeforeAll
    static void start() throws Exception {
        // The port is not fixed here; requests later ask the launcher which port it actually uses.
        System.setProperty("host.port", "0");
        launcher = new Launcher("gateway", dir);
        launcher.start();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    static JsonNode call(String method, String path) throws Exception {
        return call(method, path, null);
    }

    /** json, when not null, is sent as an application/json body. */
    static JsonNode call(String method, String path, String json) throws Exception {
        // Targets the first port the launcher reports and prefixes every path with /api/.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + launcher.getPorts().get(0) + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:changeme".getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the code first decides which stream holds the body.
        status = c.getResponseCode();
        // HttpURLConnection throws on getInputStream for codes of 400 and up, so error replies are
        // read from the error stream.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new ObjectMapper().readTree(in.readAllBytes());
        }
    }

    /** The instance files that a gateway of a group has (written by the node manager's disk instance manager). */
    static void instanceFiles() throws Exception {
        File conf = new File(dir, "conf");
        // Writes the files only when esid.xml is absent, so a second call cannot overwrite an esid
        // that a load has since changed to an archive id.
        if (!new File(conf, "esid.xml").exists()) {
            Files.writeString(new File(conf, "esid.xml").toPath(), "<config><set property=\"esid\" value=\"gateway\"/></config>");
            Files.writeString(new File(conf, "esconnection.xml").toPath(),
                    "<config><URL url=\"federated:file:///$%VINSTDIR/conf/es/${esid}/configs.xml\"/></config>");
        }
    }

    @Test
    public void gatewayLoadsAnArchiveOfItsGroup() throws Exception {
        instanceFiles();
        // Copies the shipped gateway configuration in as archive-2 of group-2, so a directory with
        // that id exists on disk for the load.
        FileUtils.copyDirectory(new File(dir, "conf/es/gateway"), new File(dir, "groups/group-2/conf/archive-2"));

        JsonNode result = call("PUT", "configuration?archiveId=archive-2").get("result");
        assertTrue(result.get("status").asBoolean(), result.toString());
        assertEquals("archive-2", call("GET", "configuration/archiveId").get("result").asText());
        // Loading the archive rewrites the esid value in esid.xml to the archive id.
        assertTrue(Files.readString(new File(dir, "conf/esid.xml").toPath()).contains("value=\"archive-2\""));

        // an archive that is not on disk is refused and the loaded one stays
        result = call("PUT", "configuration?archiveId=no-such-archive").get("result");
        assertFalse(result.get("status").asBoolean());
        assertTrue(result.get("failureReason").asText().startsWith("Cannot find specified configuration"), result.toString());
        // The failed load leaves archive-2 as the reported archive.
        assertEquals("archive-2", call("GET", "configuration/archiveId").get("result").asText());
    }

    @Test
    public void passphraseUpdateThatRefreshesReportsSuccess() throws Exception {
        // Both passphrases are empty strings.
        JsonNode result = call("PUT", "configuration/passphrase", "{\"oldPassphrase\":\"\",\"newPassphrase\":\"\"}").get("result");
        assertTrue(result.get("status").asBoolean(), result.toString());
    }

    @Test
    public void discoveryDescribesTheWsdlServices() throws Exception {
        JsonNode services = call("GET", "discovery/wsdl");
        // `call` returns parsed JSON for any code, so the code is checked on its own.
        assertEquals(200, status);
        JsonNode greeter = services.get(0);
        assertEquals("Greeter", greeter.get("name").asText());
        assertEquals("http://127.0.0.1:8080/services/greeter", greeter.get("basePath").asText());
        assertEquals("greet", greeter.get("apis").get(0).get("operations").get(0).get("nickname").asText());
    }
}
