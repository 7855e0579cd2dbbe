/*
 * Starts a node manager on a temporary copy of the shipped topology and checks its REST API and
 * the files it writes under the temp folder. In that copy, instance-1's management port is moved
 * to a free port nothing listens on. The tests share the launcher and the static status. call
 * returns the parsed JSON body, or null when the body is empty. Groups and services created by one
 * test stay in the domain for the tests that follow.
 */
package com.fenlefen.nm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.api.domain.model.DomainStatus;
import com.fenlefen.api.domain.model.NodeDetail;
import com.fenlefen.api.topology.model.TopologyCertificate;
import com.fenlefen.host.Launcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The node manager of the shipped domain: it loads as its admin node manager, keeps groups and
 * gateways on disk through the disk instance manager and runs deployment transactions. Its
 * gateway instance-1 is not started here; the topology puts it on a port nothing serves.
 */
public class NodeManagerDomainTest {
    @TempDir
    static File dir;
    static Launcher launcher;
    static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        int port;
        // A free port is learned and the socket closed at once. Nothing binds it later, so
        // instance-1 stays unreachable.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        new File(dir, "groups").mkdirs();
        try (InputStream in = NodeManagerDomainTest.class.getClassLoader().getResourceAsStream("dist/groups/topology.json")) {
            // The replace matches the shipped file's exact spacing, "\"managementPort\" : 8080".
            // With any other spacing, nothing is replaced.
            Files.write(new File(dir, "groups/topology.json").toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("\"managementPort\" : 8080", "\"managementPort\" : " + port).getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("host.port", "0");
        launcher = new Launcher("nodemanager", dir);
        launcher.start();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    static int status;

    /**
     * Sends fixed administrator credentials. For a status of 400 or above, the error stream is
     * read. An empty body, as from a 204 DELETE, returns null, so such callers check status
     * instead.
     */
    static JsonNode call(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + launcher.getPorts().get(0) + "/api/" + path).openConnection();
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
    public void nodeManagerRunsAsTheAdminNodeManagerOfTheShippedDomain() throws Exception {
        // NodeManager.getInstance reaches the node manager the launcher started in this same JVM.
        assertTrue(NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager());
        JsonNode domain = call("GET", "topology/domainStatus", null).get("result");
        assertTrue(domain.get("nodes").get("nodemanager-1").get("admin").asBoolean(), domain.toString());
    }

    @Test
    public void aNodeManagerNotYetReachedCountsInTheDomainState() {
        // The node is only looked up by id and never reached. setDomainState still marks the
        // domain disrupted, while that node's group settings count as in sync.
        DomainStatus status = new DomainStatus();
        NodeDetail node = status.getNode("nodemanager-2");
        status.setDomainState();
        assertTrue(status.isDisrupted());
        assertTrue(node.isGroupSettingsInSync());
    }

    @Test
    public void newGatewayGetsItsFilesAndADomainSignedCertificate() throws Exception {
        // Each test that changes services locks the group first. The group id comes from the
        // result of the create call.
        String groupID = call("POST", "topology/groups", "{\"name\":\"Test Group\"}").get("result").get("id").asText();
        call("POST", "topology/groups/" + groupID + "/lock", null);
        // The services port and signing algorithm go as query parameters. All passphrases are
        // empty.
        JsonNode service = call("POST", "topology/services/" + groupID + "?servicesPort=18281&signAlg=sha256",
                "{\"service\":{\"name\":\"Test Gateway\",\"scheme\":\"http\",\"hostID\":\"host-1\",\"managementPort\":18286,"
                + "\"type\":\"gateway\",\"tags\":{},\"enabled\":true},\"passphrase\":\"\",\"keyPassphrase\":\"\",\"domainPassphrase\":\"\"}");
        assertEquals(201, status, String.valueOf(service));
        String serviceID = service.get("result").get("id").asText();

        // The new service's files live under groups/<group id>/<service id> in the temp folder.
        File inst = new File(dir, "groups/" + groupID + "/" + serviceID);
        // The value of the first set element in esid.xml names the configuration folder under the
        // group's conf folder.
        String esid = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(inst, "conf/esid.xml"))
                .getDocumentElement().getElementsByTagName("set").item(0).getAttributes().getNamedItem("value").getNodeValue();
        assertTrue(new File(dir, "groups/" + groupID + "/conf/" + esid + "/configs.xml").exists());

        // The first certificate in certs.xml is Base64 DER. verify throws unless it is signed by
        // the key of domaincert.pem.
        String first = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(inst, "conf/certs.xml"))
                .getElementsByTagName("certificate").item(0).getTextContent().trim();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(first)));
        X509Certificate ca;
        try (InputStream in = Files.newInputStream(new File(dir, "groups/certs/domaincert.pem").toPath())) {
            ca = (X509Certificate) cf.generateCertificate(in);
        }
        cert.verify(ca.getPublicKey());
        assertTrue(new TopologyCertificate(cert).isGateway());

        // Deleting answers 204 and removes the service folder as well.
        call("DELETE", "topology/services/" + groupID + "/" + serviceID, null);
        assertEquals(204, status);
        assertFalse(inst.exists());
    }

    @Test
    public void aGroupIdThatAnotherGroupUsesIsRefused() throws Exception {
        // group-2 already exists in the shipped topology, so reusing its id gives 400 with an
        // "already used" message.
        JsonNode error = call("POST", "topology/groups", "{\"name\":\"Second Group\",\"id\":\"group-2\"}");
        assertEquals(400, status, String.valueOf(error));
        assertTrue(error.toString().contains("already used"), error.toString());
    }

    @Test
    public void deletingAServiceUnderAGroupItIsNotInLeavesIt() throws Exception {
        String groupID = call("POST", "topology/groups", "{\"name\":\"Empty Group\"}").get("result").get("id").asText();
        call("POST", "topology/groups/" + groupID + "/lock", null);
        // instance-1 belongs to group-2, not to the new group. The delete therefore gives 404, and
        // the topology still lists instance-1.
        call("DELETE", "topology/services/" + groupID + "/instance-1", null);
        assertEquals(404, status);
        assertTrue(call("GET", "topology", null).toString().contains("instance-1"));
    }

    @Test
    public void namesThatCannotBeFolderNamesAreRefused() throws Exception {
        // The "/" in the name is a path separator, so the name cannot be a folder name and is
        // refused with 400.
        JsonNode error = call("POST", "topology/groups", "{\"name\":\"a/b\"}");
        assertEquals(400, status);
        assertTrue(error.toString().contains("Invalid chars"), error.toString());
    }

    @Test
    public void committedTransactionWhoseApplyFailsRollsItsWafUpdateBack() throws Exception {
        // The create call returns the transaction id. Tagging the destination writes that tag into
        // the manifest under conf/tmp/<id>.deployment.
        String tx = call("POST", "deployment/create", null).get("result").asText();
        call("PUT", "deployment/" + tx + "/tag/destination/groups/group-2/services/instance-1", null);
        assertEquals(200, status);
        File manifest = new File(dir, "conf/tmp/" + tx + ".deployment/manifest.json");
        assertTrue(JSON.readTree(manifest).get("tags").toString().contains("group-2/services/instance-1"));

        // the gateway (instance-1) does not run here, so the WAF update cannot be applied to it
        call("POST", "deployment/" + tx + "/commit", null);
        assertEquals(500, status);
        // After the failed apply, the folder renamed with "-committed" stays, but no conf/waf
        // folder is left.
        assertTrue(new File(dir, "conf/tmp/" + tx + "-committed.deployment/manifest.json").exists());
        assertFalse(new File(dir, "conf/waf").exists());

        // An unknown transaction id also gives 500.
        call("POST", "deployment/not-a-transaction/commit", null);
        assertEquals(500, status);
    }
}
