package com.fenlefen.kps.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.kps.admin.AdminAsync;
import com.fenlefen.kps.admin.TaskResult;
import com.fenlefen.kps.client.KPSAdminClient;
import com.fenlefen.kps.client.KPSClient;
import com.fenlefen.kps.impl.KPSTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.NotFoundException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /kps and /kpsadmin served by Jersey in a servlet container, as the launcher serves them, used
 * through KPSClient and KPSAdminClient.
 */
public class RestTest {

    @TempDir
    Path dir;

    @Test
    public void storeObjectsThroughClientAndBackupThroughAdminClient() throws Exception {
        KPSTest.load(dir, "");
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, and getLocalPort gives the bound port once the
        // server has started.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/api");
        ServletHolder jersey = new ServletHolder(ServletContainer.class);
        // Jersey reads this parameter as a comma-separated list of classes to register.
        jersey.setInitParameter("jersey.config.server.provider.classnames",
                Service.class.getName() + "," + AdminService.class.getName() + ",com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider");
        context.addServlet(jersey, "/*");
        server.setHandler(context);
        server.start();
        try {
            String base = "http://127.0.0.1:" + connector.getLocalPort() + "/api/";
            KPSClient client = new KPSClient(NodeManagerClient.createConnectionContext(base + "kps", "admin", "changeme"));

            Map<String, Object> o = new HashMap<String, Object>();
            o.put("name", "carol");
            o.put("secret", "open sesame");
            o.put("roles", Arrays.asList("a", "b"));
            // The response is an array whose first element is the created object, carrying the
            // generated id.
            Map<String, Object>[] created = (Map<String, Object>[]) client.createStoreObject("accounts", o);
            String id = (String) created[0].get("id");

            Map<String, Object> read = client.getStoreObject("accounts", id)[0];
            assertEquals("carol", read.get("name"));
            // The secret comes back over REST in its stored form, not the plain text sent.
            assertNotEquals("open sesame", read.get("secret"));

            read.put("age", 7);
            // The update sends the object as read back with age added, so its other fields keep
            // their values.
            client.updateStoreObject("accounts", id, read);
            assertEquals(7, client.getStoreObject("accounts", id)[0].get("age"));

            assertEquals(1, client.readStoreObjects("accounts", 0, 9).length);
            // The filter value differs in case from the stored name, yet the cursor returns the
            // object.
            Map<String, List<String>> filter = Collections.singletonMap("name", Arrays.asList("CAR"));
            Map<String, Object> page = client.cursorOpen("accounts", 10, filter);
            assertEquals(1, ((List<?>) page.get("results")).size());
            assertTrue(client.getModel().stores.size() >= 1);

            KPSAdminClient admin = new KPSAdminClient(NodeManagerClient.createConnectionContext(base + "kpsadmin", "admin", "changeme"));
            // The backup is named by a bare file name, and because VINSTDIR is dir it lands in
            // dir/conf/kps/backup.
            admin.backup("accounts", "accounts-backup.json");
            TaskResult done;
            // Same polling as in AdminAsyncTest, but through the admin client over HTTP.
            while ((done = admin.isDone()).equals(AdminAsync.IS_DONE_PENDING)) {
                Thread.sleep(20);
            }
            assertEquals(AdminAsync.TASK_COMPLETE, done);
            assertTrue(Files.exists(dir.resolve("conf/kps/backup/accounts-backup.json")));

            client.deleteStoreObject("accounts", id);
            assertThrows(NotFoundException.class, () -> client.getStoreObject("accounts", id));
            // Once deleted, both a get and a second delete reach the client as NotFoundException.
            assertThrows(NotFoundException.class, () -> client.deleteStoreObject("accounts", id));
        } finally {
            server.stop();
        }
    }
}
