package com.fenlefen.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.api.adminusers.client.AdminUsersClient;
import com.fenlefen.api.management.client.ManagementClient;
import com.fenlefen.api.nm.AppInfoClient;
import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.api.rbac.client.RBACClient;
import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.Service;
import com.fenlefen.host.Launcher;
import com.fenlefen.mime.HeaderSet;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.ws.rs.ProcessingException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The node manager's management REST APIs, its client library and
 * the admin-user-store authentication in a policy, on the shipped node manager configuration
 * started by the launcher, as an admin user calls them over HTTP on 127.0.0.1.
 */
public class NodeManagerApiTest {
    /**
     * Static, so a single folder serves every test in the class; it holds the node manager's conf,
     * logs and trace directories.
     */
    @TempDir
    static File dir;
    static Launcher launcher;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 leaves the port choice to the system, so base is built from the first port the
        // launcher reports once it has started.
        System.setProperty("host.port", "0");
        launcher = new Launcher("nodemanager", dir);
        launcher.start();
        // Also called again by the passphrase test after a restart, which makes base follow the
        // new port.
        base = "http://127.0.0.1:" + launcher.getPorts().get(0);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Status and body of a call; the headers "Set-Cookie" and "CSRF-Token" are kept in cookie and csrf. */
    static class Reply {
        int status;
        String body;
        String cookie;
        String csrf;
    }

    /**
     * headers holds name and value pairs, read two at a time, so an odd count would run past the
     * end of the array. Content-Type is set only when a body is sent.
     */
    static Reply call(String method, String path, String authorization, String contentType, String body, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed, so the logout's 301 reaches the test instead of the page it
        // points to.
        c.setInstanceFollowRedirects(false);
        if (authorization != null)
            c.setRequestProperty("Authorization", authorization);
        for (int i = 0; i < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply r = new Reply();
        r.status = c.getResponseCode();
        r.cookie = c.getHeaderField("Set-Cookie");
        r.csrf = c.getHeaderField("CSRF-Token");
        // A status of 400 or more is read from the error stream, which can be null when there is
        // no body; the body is then the empty string.
        try (InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream()) {
            r.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return r;
    }

    /**
     * Authenticates as the shipped admin user and sends any body as JSON.
     */
    static Reply admin(String method, String path, String body) throws Exception {
        return call(method, path, basic("admin", "changeme"), "application/json", body);
    }

    @Test
    public void managementNamesTheServiceAndRefusesUnknownInstances() throws Exception {
        assertEquals("{\"errors\":null,\"result\":\"Node Manager on localhost\"}", admin("GET", "/api/management/servicename", null).body);
        assertEquals("{\"errors\":null,\"result\":\"NodeManager\"}", admin("GET", "/api/management/servicetype", null).body);
        assertTrue(admin("GET", "/api/management/productversion", null).body.contains("\"label\":\"7.7.0\""));
        assertTrue(admin("GET", "/api/management/fips", null).body.contains("\"runningInMode\":false"));
        // A group and instance that do not exist must give 404 with the text "Service does not
        // exist".
        Reply unknown = admin("GET", "/api/management/status/group-9/instance-9", null);
        assertEquals(404, unknown.status);
        assertTrue(unknown.body.contains("Service does not exist"), unknown.body);
    }

    @Test
    public void renamingTheServiceAnswersTheNewName() throws Exception {
        // Saved and restored in finally because every later test shares this running service and
        // its name.
        String name = Service.getInstance().getName();
        try {
            assertEquals("{\"errors\":null,\"result\":\"Node 9\"}", admin("PUT", "/api/management/servicename?name=Node%209", null).body);
        } finally {
            Service.getInstance().setName(name);
        }
    }

    @Test
    public void adminUsersCreatedAuthenticateAndChangeTheirOwnPassword() throws Exception {
        Reply created = admin("POST", "/api/adminusers/users", "{\"adminUser\":{\"name\":\"olga\",\"roles\":[\"role-2\"]},\"password\":\"Olga-pass-1\"}");
        assertEquals(201, created.status, created.body);
        // A second user with a name already taken is refused with 400.
        assertEquals(400, admin("POST", "/api/adminusers/users", "{\"adminUser\":{\"name\":\"olga\",\"roles\":[]},\"password\":\"x\"}").status);

        assertEquals(200, call("GET", "/api/adminusers/roles", basic("olga", "Olga-pass-1"), null, null).status);
        String form = "application/x-www-form-urlencoded";
        // A wrong old password gets 403 even though the Basic credentials are right.
        assertEquals(403, call("POST", "/api/adminusers/users/password", basic("olga", "Olga-pass-1"), form, "oldPassword=wrong&newPassword=Olga-pass-2").status);
        assertEquals(204, call("POST", "/api/adminusers/users/password", basic("olga", "Olga-pass-1"), form, "oldPassword=Olga-pass-1&newPassword=Olga-pass-2").status);
        // Once changed, the old password no longer authenticates (401) and the new one does (200).
        assertEquals(401, call("GET", "/api/adminusers/roles", basic("olga", "Olga-pass-1"), null, null).status);
        assertEquals(200, call("GET", "/api/adminusers/roles", basic("olga", "Olga-pass-2"), null, null).status);
        // The new user must be written to conf/adminUsers.json under the test folder.
        assertTrue(Files.readString(new File(dir, "conf/adminUsers.json").toPath()).contains("\"olga\""));
    }

    @Test
    public void updatingAUserWithAnUnknownRoleIsRefused() throws Exception {
        Reply created = admin("POST", "/api/adminusers/users", "{\"adminUser\":{\"name\":\"pia\",\"roles\":[\"role-2\"]},\"password\":\"Pia-pass-1\"}");
        assertEquals(201, created.status, created.body);
        // Pulls the id out of the create reply with a regex; if no id is found, replaceAll leaves
        // the whole body as the id.
        String id = created.body.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        Reply updated = admin("PUT", "/api/adminusers/users/" + id, "{\"adminUser\":{\"id\":\"" + id + "\",\"name\":\"pia\",\"roles\":[\"role-9\"]}}");
        assertEquals(400, updated.status, updated.body);
        // The refused update leaves the user as it was, so the original password still works.
        assertEquals(200, call("GET", "/api/adminusers/roles", basic("pia", "Pia-pass-1"), null, null).status);
    }

    @Test
    public void passwordPolicyRulesDecideWhatIsStrong() throws Exception {
        // One enabled rule, a regular expression that asks for at least eight characters.
        String policy = "{\"version\":1,\"enabled\":true,\"assertions\":[{\"id\":\"strength\",\"enabled\":true,\"assertion\":"
            + "[{\"id\":\"length\",\"attrs\":{\"resourceID\":\"RegularExpression\",\"regex\":\".{8,}\"}}]}]}";
        assertEquals(200, admin("PUT", "/api/adminusers/passwordpolicy", policy).status);
        try {
            String check = "{\"username\":\"admin\",\"oldPassword\":\"changeme\",\"newPassword\":\"%s\"}";
            // "short" has 5 characters and fails the rule, which is reported as "RegularExpression
            // (length)"; "long-enough" has 11 and passes with an empty failed list.
            assertTrue(admin("POST", "/api/adminusers/strongpassword", String.format(check, "short")).body.contains("\"failed\":[\"RegularExpression (length)\"]"));
            assertTrue(admin("POST", "/api/adminusers/strongpassword", String.format(check, "long-enough")).body.contains("\"failed\":[]"));
            assertEquals(400, admin("POST", "/api/adminusers/strongpassword", "{\"username\":\"olga\",\"oldPassword\":\"a\",\"newPassword\":\"b\"}").status);
        } finally {
            // Put back to a disabled policy with no rules, since the client library test expects
            // any password to pass.
            admin("PUT", "/api/adminusers/passwordpolicy", "{\"version\":2,\"enabled\":false,\"assertions\":[]}");
        }
    }

    @Test
    public void rbacSessionNeedsItsCsrfTokenAndEndsAtLogout() throws Exception {
        Reply login = call("POST", "/api/rbac/login", basic("admin", "changeme"), "application/x-www-form-urlencoded", "username=admin&password=changeme");
        assertEquals(204, login.status);
        assertNotNull(login.csrf);
        // Only the name=value part before the first ";" is sent back; the cookie attributes that
        // follow are dropped.
        String cookie = login.cookie.split(";")[0];

        // The session cookie alone is refused with 403; each session call must also carry the CSRF
        // token from the login reply.
        assertEquals(403, call("GET", "/api/rbac/permissions/currentuser", null, null, null, "Cookie", cookie).status);
        Reply perms = call("GET", "/api/rbac/permissions/currentuser", null, null, null, "Cookie", cookie, "CSRF-Token", login.csrf);
        assertEquals(200, perms.status);
        assertTrue(perms.body.contains("\"user\":\"admin\"") && perms.body.contains("\"adminusers_modify\""), perms.body);
        Reply developer = call("GET", "/api/rbac/permissions/roles?name=Policy%20Developer", null, null, null, "Cookie", cookie, "CSRF-Token", login.csrf);
        // The Policy Developer role must lack the admin-user modify permission that the admin
        // holds.
        assertFalse(developer.body.contains("adminusers_modify"), developer.body);

        assertEquals(301, call("GET", "/api/rbac/logout", null, null, null, "Cookie", cookie, "CSRF-Token", login.csrf).status);
        // After logout the same cookie no longer authenticates and gets 401.
        assertEquals(401, call("GET", "/api/rbac/currentuser", null, null, null, "Cookie", cookie).status);
    }

    @Test
    public void domainAuditRecordsAuthenticationsAndChecksOffloadSettings() throws Exception {
        // A deliberately wrong password, so the audit has a failed authentication to report.
        call("GET", "/api/rbac/currentuser", basic("admin", "not-the-password"), null, null);
        Reply failures = admin("GET", "/api/domainaudit/outcome/failure", null);
        assertTrue(failures.body.contains("\"message\":\"Admin user 'admin' not authenticated\""), failures.body);
        assertTrue(new File(dir, "logs/audit.log").length() > 0);

        // Enabling audit offload with an empty URL is refused with 400.
        assertEquals(400, admin("PUT", "/api/domainaudit/settings", "{\"enabled\":true,\"url\":\"\",\"username\":\"\",\"password\":\"\",\"trustedPem\":\"\"}").status);
        // A disabled setting with a URL is accepted; propagate=false is added to this call only.
        assertEquals(200, admin("PUT", "/api/domainaudit/settings?propagate=false", "{\"enabled\":false,\"url\":\"http://127.0.0.1:1/audit\",\"username\":\"u\",\"password\":\"p\",\"trustedPem\":\"\"}").status);
        assertTrue(admin("GET", "/api/domainaudit/settings", null).body.contains("\"url\":\"http://127.0.0.1:1/audit\""));
    }

    @Test
    public void fileViewerListsReadsAndWritesOnlyWhatItOffers() throws Exception {
        assertTrue(admin("GET", "/api/file", null).body.contains("\"name\":\"trace-dir\""));
        // Takes whichever file listFiles returns first in the trace folder.
        File trace = new File(dir, "trace").listFiles()[0];
        Reply first = admin("GET", "/api/file/trace-dir/" + trace.getName() + "/0/1", null);
        // The first line must be an INFO entry about connecting to the entity store.
        assertTrue(first.body.contains("\"lines\":[\"INFO") && first.body.contains("Attempting to connect to entity store"), first.body);

        Reply write = call("POST", "/api/file/conf-dir/envSettings.props", basic("admin", "changeme"), "text/plain", "env.PORT=8090\n");
        assertEquals(204, write.status);
        assertEquals("env.PORT=8090\n", Files.readString(new File(dir, "conf/envSettings.props").toPath()));
        // a body that is no properties file is refused and leaves the file as it was
        assertTrue(call("POST", "/api/file/conf-dir/envSettings.props", basic("admin", "changeme"), "text/plain", "env.PORT=\\u80zz\n").status >= 400);
        assertEquals("env.PORT=8090\n", Files.readString(new File(dir, "conf/envSettings.props").toPath()));
        // adminUsers.json cannot be written through the conf-dir entry and is refused with 400.
        assertEquals(400, call("POST", "/api/file/conf-dir/adminUsers.json", basic("admin", "changeme"), "text/plain", "x=1").status);
    }

    @Test
    public void passphraseChangeReencryptsTheConfigurationTheNodeManagerStartsAgainOn() throws Exception {
        String path = "/api/deployment/passphrase/nodemanager/nodemanager-1";
        // A wrong old passphrase is refused; the configuration starts without one, so the empty
        // old passphrase is the right one.
        assertEquals(400, admin("PUT", path, "{\"oldPassphrase\":\"wrong\",\"newPassphrase\":\"Nm-pass-1\"}").status);
        assertEquals(204, admin("PUT", path, "{\"oldPassphrase\":\"\",\"newPassphrase\":\"Nm-pass-1\"}").status);
        launcher.stop();
        // The restarted node manager reads the new passphrase from this property, which is cleared
        // after start so later restarts do not pick it up.
        System.setProperty("host.passphrase", "Nm-pass-1");
        try {
            start();
        } finally {
            System.clearProperty("host.passphrase");
        }
        // A working topology call shows the node manager came up on the re-encrypted
        // configuration.
        assertEquals(200, admin("GET", "/api/topology", null).status);
        // Changed back to no passphrase so the shared folder is left as it started.
        assertEquals(204, admin("PUT", path, "{\"oldPassphrase\":\"Nm-pass-1\",\"newPassphrase\":\"\"}").status);
    }

    @Test
    public void advisoryBannerIsShownWithoutSignIn() throws Exception {
        assertEquals(200, admin("PUT", "/api/adminusers/advisorybanner", "{\"bannerEnabled\":true,\"bannerText\":\"Authorised use only\"}").status);
        // No Authorization header: the banner must be readable before anyone signs in.
        Reply banner = call("GET", "/api/appinfo/", null, null, null);
        assertEquals(200, banner.status);
        assertEquals("{\"errors\":null,\"result\":{\"advisoryText\":\"Authorised use only\"}}", banner.body);
    }

    @Test
    public void clientLibraryTalksToTheRunningApi() throws Exception {
        // The client library takes the /api root and the admin credentials; each client below
        // shares this context.
        ConnectionContext cc = NodeManagerClient.createConnectionContext(base + "/api", "admin", "changeme");
        assertEquals("Node Manager on localhost", new ManagementClient(cc).getServiceName());
        AdminUsersClient users = new AdminUsersClient(cc);
        assertTrue(users.getAdminUsersVersion().getVersion() >= 1);
        // Any new password passes here because the password policy test leaves the policy
        // disabled.
        assertTrue(users.strongPassword("admin", "changeme", "anything").getFailed().isEmpty());
        assertTrue(new RBACClient(cc).getAllPermissions().roles.get("API Server Administrator").contains("logs"));
        assertNotNull(new AppInfoClient(cc).getBannerText());
        // The group name is saved and restored, as the service is shared with the other tests.
        String group = Service.getInstance().getGroupName();
        try {
            assertTrue(new ManagementClient(cc).setGroupName("Group 9"));
        } finally {
            Service.getInstance().setGroupName(group);
        }
    }

    @Test
    public void clientLibraryReportsABare404AsItsOwnError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length -1 makes the server send the 404 with no body, which the client must turn
            // into its own exception.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            ConnectionContext cc = NodeManagerClient.createConnectionContext("http://127.0.0.1:" + server.getAddress().getPort() + "/api", "admin", "changeme");
            assertThrows(NodeManagerAPIException.class, () -> new AdminUsersClient(cc).resetOwnPassword("changeme"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void clientLibraryRefusesAServerWhoseCertificateNamesAnotherHost() throws Exception {
        // the server's certificate is signed by the domain certificate of the trust store and names localhost and 127.0.0.1
        KeyStore identity = KeyStore.getInstance("PKCS12");
        // The server's identity comes from the shipped PKCS12 file, loaded with an empty password.
        try (InputStream in = NodeManagerApiTest.class.getClassLoader().getResourceAsStream("dist/groups/certs/topology.p12")) {
            identity.load(in, new char[0]);
        }
        KeyStore trusted = KeyStore.getInstance("JKS");
        // Loading null creates an empty key store, which then gets the domain certificate as its
        // only entry.
        trusted.load(null, null);
        try (InputStream in = NodeManagerApiTest.class.getClassLoader().getResourceAsStream("dist/groups/certs/domaincert.pem")) {
            trusted.setCertificateEntry("domain", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        File trustStore = new File(dir, "trusted.jks");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            // Saved to the test folder because the client library takes the trust store as a file
            // path and password.
            trusted.store(out, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(identity, new char[0]);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given; the server does not check client certificates.
        ssl.init(kmf.getKeyManagers(), null, null);
        for (String host : new String[] {"127.0.0.1", "127.0.0.2"}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(host, 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", exchange -> {
                byte[] body = "{\"errors\":null,\"result\":{\"advisoryText\":\"Authorised use only\"}}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            try {
                ConnectionContext cc = NodeManagerClient.createConnectionContext("https://" + host + ":" + server.getAddress().getPort() + "/api",
                    "admin", "changeme", trustStore.getPath(), "changeit");
                if (host.equals("127.0.0.1"))
                    assertEquals("Authorised use only", new AppInfoClient(cc).getBannerText());
                else
                    assertThrows(ProcessingException.class, () -> new AppInfoClient(cc).getBannerText());
            } finally {
                server.stop(0);
            }
        }
    }

    @Test
    public void policyAuthenticatesAdminUsersFromTheStore() throws Exception {
        // Fetches the authentication policy from the running service's local configuration by its
        // entity key.
        Circuit policy = Service.getInstance().getLocalPack().getCircuit(Service.getInstance().getStore().decodePK(
            "/[CircuitContainer]name=Management Authentication/[FilterCircuit]name=Authenticate Admin User"));
        Message passed = run(policy, basic("admin", "changeme"));
        // A good password ends with status 2 and leaves the subject id and role on the message; a
        // wrong one ends with 3 and leaves no subject id.
        assertEquals(2, passed.get("circuit.status"));
        assertEquals("admin", passed.get("authentication.subject.id"));
        // The role value ends with a colon after the role name.
        assertEquals("API Server Administrator:", passed.get("authentication.subject.role"));
        Message refused = run(policy, basic("admin", "wrong"));
        assertEquals(3, refused.get("circuit.status"));
        assertEquals(null, refused.get("authentication.subject.id"));
    }

    /**
     * Runs the policy against a message that carries only an Authorization header, then stores the
     * engine's result under "circuit.status" so the caller reads it next to the attributes the
     * policy set.
     */
    static Message run(Circuit policy, String authorization) {
        Message m = new Message(null, NodeManagerApiTest.class);
        HeaderSet headers = new HeaderSet();
        headers.addHeader("Authorization", authorization);
        m.put("http.headers", headers);
        m.put("circuit.status", InvocationEngine.processMessage(new InvocationContext(NodeManagerApiTest.class, null, policy), m));
        return m;
    }
}
