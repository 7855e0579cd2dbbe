/*
 * Starts a node manager on a temporary copy of the shipped domain and drives its REST API over
 * HTTP. A local HTTP server stands in as instance-2. start rewrites topology, deployments and
 * instance properties before the Launcher starts, starts instance-1 through management and polls
 * until the router answers. The tests then share that running domain and the static status and
 * body that call leaves behind. stop shuts down the gateway, then the launcher and the traffic
 * server, even when the stop request fails.
 */
package com.fenlefen.nm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenlefen.host.Launcher;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The node manager of the shipped domain with its gateway instance-1, started through
 * /management from the instance folder the domain ships: requests relayed to it through
 * /router and audited, the OPS traffic it serves relayed with the cookies masked, and its
 * audit logs offloaded with the node manager's own. The OPS traffic data is the native
 * traffic monitor's: a small HTTP server of the test serves it as a second gateway, instance-2.
 */
public class ManagedGatewayTest {
    static final String XACT = "application/fenlefen-xact-data";
    static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    static File dir;
    static Launcher launcher;
    static HttpServer traffic;
    /**
     * Every call overwrites this, so a test reads it right after the request it checks.
     */
    static int status;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port. For any path under /ops/stream/, the handler
        // serves the same raw request text, which carries a cookie, with a fixed length.
        traffic = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        traffic.createContext("/ops/stream/", exchange -> {
            byte[] body = "GET /a HTTP/1.1\r\nCookie: SESSIONID=abc\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", XACT);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        traffic.start();

        // the shipped domain, with instance-1 on a free port and instance-2 served by the test
        int port;
        // A socket on port 0 is opened only to learn a free port for instance-1. It is closed
        // before the gateway binds that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ObjectNode topology = (ObjectNode) JSON.readTree(resource("dist/groups/topology.json"));
        // The instance-2 entry points its managementPort at the traffic server, so requests to it
        // through the router reach the test's handler.
        ObjectNode second = JSON.createObjectNode().put("id", "instance-2").put("name", "Traffic").put("scheme", "http")
                .put("hostID", "host-1").put("managementPort", traffic.getAddress().getPort()).put("type", "gateway").put("enabled", true);
        second.putObject("tags");
        // findValues collects every services array. The array holding instance-1 gets that port
        // and has instance-2 appended. break stops iterating the array that was just grown.
        for (JsonNode services : topology.findValues("services")) {
            for (JsonNode service : services) {
                if ("instance-1".equals(service.get("id").asText())) {
                    ((ObjectNode) service).put("managementPort", port);
                    ((ArrayNode) services).add(second);
                    break;
                }
            }
        }
        // The conf folder must exist before instance.properties is written into it below.
        new File(dir, "groups/group-2/instance-1/conf").mkdirs();
        JSON.writeValue(new File(dir, "groups/topology.json"), topology);
        // instance-2 runs the group's configuration, as instance-1 does
        ObjectNode deployments = (ObjectNode) JSON.readTree(resource("dist/groups/deployments.json"));
        ObjectNode serviceDeployments = (ObjectNode) deployments.get("serviceDeployments");
        // instance-2 is given the very same deployment entry as instance-1.
        serviceDeployments.set("instance-2", serviceDeployments.get("instance-1"));
        JSON.writeValue(new File(dir, "groups/deployments.json"), deployments);
        // The shipped properties hold the port as "=8080". The replace points every such value at
        // the free port.
        Files.write(new File(dir, "groups/group-2/instance-1/conf/instance.properties").toPath(),
                new String(resource("dist/groups/group-2/instance-1/conf/instance.properties"), StandardCharsets.UTF_8)
                        .replace("=8080", "=" + port).getBytes(StandardCharsets.UTF_8));

        // With host.port 0 the launcher picks its own port, and call reads it back from
        // launcher.getPorts().
        System.setProperty("host.port", "0");
        launcher = new Launcher("nodemanager", dir);
        launcher.start();
        assertEquals("0", call("POST", "management/start/group-2/instance-1", null, "admin:changeme").get("result").asText());
        // Polls every second, up to 120 times, until the servicename request through the router
        // returns JSON with status 200. The loop ends at the first such answer or after the last
        // try.
        for (int i = 0; i < 120; i++) {
            Thread.sleep(1000);
            if (call("GET", "router/service/instance-1/api/management/servicename", null, "admin:changeme") != null && status == 200) {
                break;
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        try {
            call("POST", "management/stop/group-2/instance-1", null, "admin:changeme");
        } finally {
            launcher.stop();
            traffic.stop(0);
        }
    }

    static byte[] resource(String name) throws Exception {
        try (InputStream in = ManagedGatewayTest.class.getClassLoader().getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Raw text of the last response. It is kept even when call returns null because the text is
     * not JSON.
     */
    static String body;

    /**
     * The user string is "name:password", sent Base64-encoded as Basic auth. For a status of 400
     * or above, getInputStream throws, so the error stream is read instead. getErrorStream may
     * return null when there is no body; that becomes the empty string.
     */
    static JsonNode call(String method, String path, String json, String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + launcher.getPorts().get(0) + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Only a body starting with { or [ is parsed. Anything else, such as the relayed raw
        // traffic, returns null and is checked through body.
        return body.startsWith("{") || body.startsWith("[") ? JSON.readTree(body) : null;
    }

    @Test
    public void startedGatewayAnswersThroughTheRouterAndItsChangesAreAudited() throws Exception {
        assertEquals("APIGateway1", call("GET", "router/service/instance-1/api/management/servicename", null, "admin:changeme").get("result").asText());
        assertEquals("0", call("GET", "management/status/group-2/instance-1", null, "admin:changeme").get("result").asText());

        String account = "{\"id\":\"k1\",\"name\":\"alice\",\"secret\":\"s\",\"roles\":[],\"age\":3}";
        // Creating the record gives 201, deleting it gives 204, and a read afterwards gives 404.
        // The domain audit must then hold one entry each for the PUT and the DELETE.
        call("PUT", "router/service/instance-1/api/kps/accounts/k1", account, "admin:changeme");
        assertEquals(201, status, body);
        assertTrue(call("GET", "router/service/instance-1/api/kps/accounts/k1", null, "admin:changeme").toString().contains("alice"));
        call("DELETE", "router/service/instance-1/api/kps/accounts/k1", null, "admin:changeme");
        assertEquals(204, status, body);
        call("GET", "router/service/instance-1/api/kps/accounts/k1", null, "admin:changeme");
        assertEquals(404, status);

        String audit = call("GET", "domainaudit/all/50", null, "admin:changeme").toString();
        assertTrue(audit.contains("Key property store data changed on 'APIGateway1': PUT api/kps/accounts/k1"), audit);
        assertTrue(audit.contains("Key property store data changed on 'APIGateway1': DELETE api/kps/accounts/k1"), audit);
    }

    @Test
    public void relayedTrafficDataHasItsCookiesMaskedForAllButAdministrators() throws Exception {
        // Creates a user holding only role-2, so the relayed traffic can be fetched without the
        // administrator role.
        call("POST", "adminusers/users", "{\"adminUser\":{\"name\":\"otto\",\"roles\":[\"role-2\"]},\"password\":\"Otto-pass-1\"}", "admin:changeme");
        assertEquals(201, status, body);
        String path = "router/service/instance-2/ops/stream/c1/0/received";

        call("GET", path, null, "otto:Otto-pass-1");
        assertEquals(200, status, body);
        // The cookie value "SESSIONID=abc" has 13 characters and becomes 13 asterisks; the request
        // line and the blank line are unchanged.
        assertEquals("GET /a HTTP/1.1\r\nCookie: *************\r\n\r\n", body);
        call("GET", path, null, "admin:changeme");
        assertEquals("GET /a HTTP/1.1\r\nCookie: SESSIONID=abc\r\n\r\n", body);
    }

    @Test
    public void auditLogsOfTheNodeManagerAndItsGatewayAreOffloaded() throws Exception {
        // Each entry records the method, the URI and the body length of one request. A
        // CopyOnWriteArrayList lets the server threads add entries while the test thread reads
        // them.
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestBody().readAllBytes().length);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // A cron expression firing every second keeps the wait short. It is cleared in the finally
        // block.
        System.setProperty("auditLogOffloadCron", "0/1 * * * * ?");
        try {
            // ${service.id} is left in the URL, so each offloaded log arrives at /audit/ followed
            // by a service id. The assertions expect both nodemanager-1 and instance-1.
            call("PUT", "domainaudit/settings?propagate=false", "{\"enabled\":true,\"url\":\"http://127.0.0.1:" + server.getAddress().getPort()
                    + "/audit/${service.id}\",\"username\":\"\",\"password\":\"\",\"trustedPem\":\"\"}", "admin:changeme");
            assertEquals(200, status, body);
            // Waits up to 100 times 100 ms, stopping early once both paths have been seen.
            for (int i = 0; i < 100 && !(received.toString().contains("/audit/nodemanager-1") && received.toString().contains("/audit/instance-1")); i++) {
                Thread.sleep(100);
            }
            assertTrue(received.stream().anyMatch(r -> r.startsWith("POST /audit/nodemanager-1 ")), received.toString());
            assertTrue(received.stream().anyMatch(r -> r.startsWith("POST /audit/instance-1 ")), received.toString());
            // A recorded length of 0 means an empty POST body. None may arrive, so every offload
            // must carry log data.
            assertFalse(received.stream().anyMatch(r -> r.endsWith(" 0")), received.toString());
        } finally {
            // Offload is switched off again so that it stops posting once the test server is gone.
            call("PUT", "domainaudit/settings?propagate=false", "{\"enabled\":false,\"url\":\"\",\"username\":\"\",\"password\":\"\",\"trustedPem\":\"\"}", "admin:changeme");
            System.clearProperty("auditLogOffloadCron");
            server.stop(0);
        }
    }
}
