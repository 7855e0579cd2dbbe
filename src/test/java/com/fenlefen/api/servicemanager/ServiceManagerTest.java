/*
 * Runs a node manager on a fixed free port whose topology names that port. It registers a group
 * and a stub gateway, an HttpServer that records every relayed request and echoes a successful
 * archive load. The tests then drive /api/servicemanager: seed a workspace from the gateway,
 * import and create services, deploy, and delete. Before each test the workspace is deleted, while
 * the group, gateway and relayed list persist across tests. `call` keeps the last response code in
 * `status` and returns the parsed body, or null when there is none.
 */
package com.fenlefen.api.servicemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.host.Launcher;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * In a running node manager, /servicemanager seeds a workspace from a gateway's deployed
 * configuration, imports the shipped Greeter WSDL as a service, lists, deploys and deletes it.
 */
public class ServiceManagerTest {
    @TempDir
    static File dir;
    static Launcher launcher;
    static HttpServer gateway;
    /**
     * The stub's handler threads append while the test thread reads, hence a copy-on-write list.
     */
    static final List<String> relayed = new CopyOnWriteArrayList<>();
    static final ObjectMapper JSON = new ObjectMapper();
    static int status;
    /**
     * Ids of the group and gateway registered in `start`, used by every test.
     */
    static String groupID, gatewayID;

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, which is read and released on close.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // the node manager relays to the gateway through itself, at its port in the topology
        int nm = freePort();
        // The node manager's port must be known before start, since the topology file names it.
        System.setProperty("host.port", String.valueOf(nm));
        try (InputStream in = ServiceManagerTest.class.getResourceAsStream("/dist/groups/topology.json")) {
            new File(dir, "groups").mkdirs();
            // Replaces the shipped management port 8090, matched with its exact spacing, by the
            // node manager's port.
            Files.writeString(new File(dir, "groups/topology.json").toPath(),
                    new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\"managementPort\" : 8090", "\"managementPort\" : " + nm));
        }
        launcher = new Launcher("nodemanager", dir);
        launcher.start();
        int port = freePort();
        // the gateway's management API, answering the load of a deployed archive
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        gateway.createContext("/", exchange -> {
            relayed.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // getQuery may be null, which String.valueOf turns into "null"; "archiveId=abc"
            // becomes "abc".
            String archiveId = String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^archiveId=", "");
            byte[] body = ("{\"result\":{\"status\":true,\"archiveId\":\"" + archiveId + "\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is known up front, so the body is sent with a fixed content length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gateway.start();
        groupID = call("POST", "topology/groups", "{\"name\":\"Services Group\"}").get("result").get("id").asText();
        // Registers the stub as the gateway by giving its port as managementPort, so deploys reach
        // the stub.
        JsonNode service = call("POST", "topology/services/" + groupID + "?servicesPort=18381",
                "{\"service\":{\"name\":\"Services Gateway\",\"scheme\":\"http\",\"hostID\":\"host-1\",\"managementPort\":" + port
                + ",\"type\":\"gateway\",\"tags\":{},\"enabled\":true},\"passphrase\":\"\",\"keyPassphrase\":\"\",\"domainPassphrase\":\"\"}");
        gatewayID = service.get("result").get("id").asText();
    }

    @AfterAll
    static void stop() {
        // Stops the stub without waiting for open exchanges.
        gateway.stop(0);
        launcher.stop();
    }

    static JsonNode call(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + launcher.getPorts().get(0) + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:changeme".getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // Closing the stream ends the body before the response is read.
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            // The error stream can be null, and an empty body returns null instead of JSON.
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            return body.length == 0 ? null : JSON.readTree(body);
        }
    }

    static String enc(String s) {
        // URLEncoder writes spaces as "+", which is turned into "%20": "a b" gives "a+b", then
        // "a%20b"; a literal "+" was already "%2B".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The Greeter WSDL that the shipped gateway configuration keeps in its resource repository. */
    static File greeterWsdl() throws Exception {
        String sec = Files.readString(new File(dir, "conf/es/gateway/sec.xml").toPath());
        // Data values in sec.xml are base64; the MIME decoder accepts line breaks inside them.
        Matcher m = Pattern.compile("<fval name=\"data\" value=\"([^\"]+)\"").matcher(sec);
        while (m.find()) {
            byte[] doc = Base64.getMimeDecoder().decode(m.group(1));
            // The first decoded document mentioning urn:greeter is written out and returned.
            if (new String(doc, StandardCharsets.UTF_8).contains("urn:greeter")) {
                File f = new File(dir, "greeter.wsdl");
                Files.write(f.toPath(), doc);
                return f;
            }
        }
        throw new IllegalStateException("no Greeter WSDL shipped");
    }

    @BeforeEach
    void noWorkspace() throws Exception {
        // The reply is ignored, so a missing workspace does not fail the setup.
        call("DELETE", "servicemanager/workspace", null);
    }

    @Test
    public void workspaceImportsListsDeploysAndDeletesAWebService() throws Exception {
        JsonNode root = call("GET", "servicemanager", null).get("result");
        // The root lists a link to seed a workspace for this group and gateway.
        assertTrue(root.toString().contains("/workspace?groupID=" + groupID + "&gatewayID=" + gatewayID), root.toString());

        root = call("POST", "servicemanager/workspace?groupID=" + groupID + "&gatewayID=" + gatewayID, null);
        assertEquals(200, status, String.valueOf(root));
        assertTrue(root.get("result").get("editURIs").toString().contains("/services"), root.toString());

        // The WSDL is imported from a file: URI.
        JsonNode created = call("POST", "servicemanager/services?wsdlURL=" + enc(greeterWsdl().toURI().toString()), null);
        assertEquals(200, status, String.valueOf(created));
        JsonNode svc = created.get("result").get(0);
        assertEquals("Greeter", svc.get("name").asText());
        assertEquals("http://127.0.0.1:8080/services/greeter", svc.get("destinationURL").asText());
        assertEquals("/Greeter", svc.get("listeners").get(0).get("path").asText());
        String id = svc.get("id").asText();

        JsonNode listed = call("GET", "servicemanager/services", null).get("result");
        assertEquals(1, listed.size(), listed.toString());
        assertEquals(id, listed.get(0).get("id").asText());

        JsonNode deployed = call("POST", "servicemanager/deploy?groupID=" + groupID + "&gatewayID=" + gatewayID + "&comment=first", null);
        assertEquals(200, status, String.valueOf(deployed));
        assertTrue(deployed.get("result").get("status").asBoolean(), deployed.toString());
        // The archive id comes from the load the node manager relayed to the stub.
        Matcher archive = Pattern.compile("PUT /api/configuration\\?archiveId=([-0-9a-f]+)").matcher(String.join("\n", relayed));
        assertTrue(archive.find(), relayed.toString());
        // The node manager stores the deployed archive under groups/<groupID>/conf/<archiveId>.
        File conf = new File(dir, "groups/" + groupID + "/conf/" + archive.group(1));
        String configuration = String.join("", Files.readAllLines(new File(conf, "es.xml").toPath()));
        assertTrue(configuration.contains("Main Policy Chain for API Service 'Greeter'"), configuration);

        call("DELETE", "servicemanager/services/" + enc(id), null);
        assertEquals(200, status);
        // Deleting the only service leaves an empty list.
        assertEquals(0, call("GET", "servicemanager/services", null).get("result").size());

        call("DELETE", "servicemanager/workspace", null);
        assertEquals(200, status);
    }

    static int code(JsonNode error) {
        return error.get("errors").get(0).get("code").asInt();
    }

    @Test
    public void workspaceAndServiceRulesAreEnforced() throws Exception {
        // Without a workspace, service calls are refused with 403 and error code 100.
        JsonNode error = call("GET", "servicemanager/services", null);
        assertEquals(403, status);
        assertEquals(100, code(error), error.toString());

        String seed = "servicemanager/workspace?groupID=" + groupID + "&gatewayID=" + gatewayID;
        JsonNode seeded = call("POST", seed, null);
        assertEquals(200, status, String.valueOf(seeded));
        // Seeding a second time gives 409 with code 103.
        error = call("POST", seed, null);
        assertEquals(409, status);
        assertEquals(103, code(error), error.toString());

        error = call("POST", "servicemanager/services", null);
        assertEquals(500, status);
        assertTrue(error.toString().contains("No service creation parameters"), error.toString());

        // REST services on the same path get listeners on distinct paths; names are unique ignoring case
        JsonNode first = call("POST", "servicemanager/services?name=Orders&destinationURL=" + enc("http://127.0.0.1:9/orders"), null).get("result").get(0);
        assertEquals("/orders", first.get("listeners").get(0).get("path").asText());
        JsonNode second = call("POST", "servicemanager/services?name=Orders2&destinationURL=" + enc("http://127.0.0.1:9/orders"), null).get("result").get(0);
        // The second service on the same path gets the suffix _1.
        assertEquals("/orders_1", second.get("listeners").get(0).get("path").asText());
        // "orders" differs from "Orders" only in case, and that alone makes it a duplicate.
        error = call("POST", "servicemanager/services?name=orders&destinationURL=" + enc("http://127.0.0.1:9/other"), null);
        assertEquals(500, status);
        assertTrue(error.toString().contains("already exists"), error.toString());

        // a template in use by a service cannot be deleted
        error = call("DELETE", "servicemanager/servicetemplates/" + enc(first.get("serviceTemplate").asText()), null);
        assertEquals(500, status);
        assertTrue(error.toString().contains("is in use by Service 'Orders'"), error.toString());
    }

    /** The entities of the workspace's stored configuration, counted by type. */
    static Map<String, Integer> storedEntities() throws Exception {
        // A TreeMap, so maps built from the same files compare equal whatever order the files are
        // listed in.
        Map<String, Integer> counts = new TreeMap<>();
        for (File f : new File(dir, "conf/workspace/admin/conf/fed").listFiles((d, name) -> name.endsWith(".xml"))) {
            Matcher m = Pattern.compile("<entity type=\"(\\w+)\"").matcher(Files.readString(f.toPath()));
            while (m.find()) {
                // Adds one to the count of each entity type found.
                counts.merge(m.group(1), 1, Integer::sum);
            }
        }
        return counts;
    }

    @Test
    public void importingAWsdlAgainFailsAndLeavesTheConfigurationAsItWas() throws Exception {
        call("POST", "servicemanager/workspace?groupID=" + groupID + "&gatewayID=" + gatewayID, null);
        // a service name that no other case deploys, so that only the second import meets it
        File wsdl = new File(dir, "greeter-again.wsdl");
        Files.writeString(wsdl.toPath(), Files.readString(greeterWsdl().toPath()).replace("<service name=\"Greeter\">", "<service name=\"GreeterAgain\">"));
        String importGreeter = "servicemanager/services?wsdlURL=" + enc(wsdl.toURI().toString());
        JsonNode first = call("POST", importGreeter, null);
        assertEquals(200, status, String.valueOf(first));
        // Snapshot of the stored entities after the successful import, compared below with the
        // state after the failed one.
        Map<String, Integer> afterFirst = storedEntities();

        JsonNode error = call("POST", importGreeter, null);
        assertEquals(500, status);
        assertTrue(error.toString().contains("exists already"), error.toString());
        // The failed import changed no stored entity counts.
        assertEquals(afterFirst, storedEntities());
    }
}
