package com.fenlefen.api.topology.emt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Node manager side: a node manager started in container mode (EMT_ENABLED) keeps a topology of
 * its own, adds each gateway that registers (a repeated registration is a ping) and drops one that
 * stops registering. The registration is the one the gateway's ExternallyManagedTopology sends; its
 * host is a name, since on this machine a gateway's address would be the node manager's own. The
 * node manager names its host by the canonical name of this machine, and a domain takes no other
 * host beside one named "localhost": its hosts file gives 127.0.0.1 the machine's name first.
 */
public class EmtRegistrationTest {
    static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    File dir;
    int port;
    int status;

    JsonNode call(String method, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:changeme".getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            return body.length == 0 ? null : JSON.readTree(body);
        }
    }

    @Test
    public void registeredGatewayJoinsTheTopologyAndLeavesWhenItStopsRegistering() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File hosts = new File(dir, "hosts");
        Files.write(hosts.toPath(), ("127.0.0.1 " + System.getenv().getOrDefault("HOSTNAME", "vm") + "\n127.0.0.1 localhost\n")
                .getBytes(StandardCharsets.UTF_8));
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djdk.net.hosts.file=" + hosts, "-Dhost.port=" + port, "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), "com.fenlefen.host.Launcher", "nodemanager", new File(dir, "nm").getPath());
        pb.environment().put("EMT_ENABLED", "true");
        pb.environment().put("EMT_TOPOLOGY_TTL", "1");
        pb.redirectErrorStream(true).redirectOutput(new File(dir, "nm.log"));
        Process nm = pb.start();
        try {
            for (int i = 0; i < 120; i++) {
                Thread.sleep(1000);
                try {
                    call("GET", "topology", null);
                    break;
                } catch (IOException notYet) {
                    assertTrue(nm.isAlive());
                }
            }
            String registration = "{\"groupName\":\"group-2\",\"hostAddress\":\"gateway-host\",\"hostPort\":\"8080\",\"image\":\"image-7\","
                    + "\"instanceID\":\"instance-1\",\"licensedFeatures\":[],\"parentCpuCores\":2,\"parentHostID\":\"docker-1\","
                    + "\"productVersion\":\"7.7.0\",\"transactions\":3}";
            call("POST", "topology/emt/registergateway", registration);
            assertEquals(201, status);
            JsonNode topology = call("GET", "topology", null).get("result");
            assertTrue(topology.get("emtEnabled").asBoolean());
            JsonNode gateway = null;
            for (JsonNode service : topology.get("services")) {
                if ("instance-1".equals(service.get("id").asText())) {
                    gateway = service;
                }
            }
            assertEquals("https", gateway.get("scheme").asText());
            assertEquals(8080, gateway.get("managementPort").asInt());
            assertTrue(topology.toString().contains("\"name\":\"gateway-host\""), topology.toString());
            assertTrue(topology.toString().contains("\"name\":\"group-2\""), topology.toString());

            call("POST", "topology/emt/registergateway", registration);
            assertEquals(200, status);
            // hosts are not added by hand in container mode
            call("POST", "topology/hosts", "{\"name\":\"other-host\"}");
            assertEquals(405, status);

            // the gateway monitor drops it once it has not registered for the time to live
            for (int i = 0; i < 150 && call("GET", "topology", null).toString().contains("instance-1"); i++) {
                Thread.sleep(1000);
            }
            topology = call("GET", "topology", null).get("result");
            assertFalse(topology.toString().contains("instance-1"), topology.toString());
            assertFalse(topology.toString().contains("gateway-host"), topology.toString());
        } finally {
            nm.destroy();
            nm.waitFor();
        }
    }
}
