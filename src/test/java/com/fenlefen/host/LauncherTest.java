package com.fenlefen.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.dwe.Service;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start as the README does it: the launcher lays the distribution out in VDISTDIR and runs the
 * gateway as the topology's instance-1 of group-2 in it, creates the Service on the group's deployed
 * archive, serves the configuration's servlet applications on 127.0.0.1, and stops it again.
 */
public class LauncherTest {
    @TempDir
    File dir;

    @Test
    public void gatewayStartsAsTheTopologysInstanceServesOnLoopbackAndStops() throws Exception {
        System.setProperty("host.port", "0");
        File instance = new File(dir, "groups/group-2/instance-1");
        Launcher launcher = new Launcher("gateway", instance);
        launcher.start();
        try {
            assertSame(launcher.getService(), Service.getInstance());
            assertEquals("instance-1", Service.getInstance().getID());
            assertEquals(dir.getAbsolutePath(), System.getProperty("VDISTDIR"));
            assertEquals(instance.getAbsolutePath(), System.getProperty("VINSTDIR"));

            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + launcher.getPorts().get(0) + "/test/").openConnection();
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("This is visit no. 1"));
            }

            // an archive that the node manager deployed to the group loads, and the instance's esid.xml names it
            FileUtils.copyDirectory(new File(dir, "groups/group-2/conf/6a5fb2ef-0bb3-4b0c-a846-ac1186c2d932"), new File(dir, "groups/group-2/conf/archive-2"));
            c = (HttpURLConnection) new URL("http://127.0.0.1:" + launcher.getPorts().get(0) + "/api/configuration?archiveId=archive-2").openConnection();
            c.setRequestMethod("PUT");
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:changeme".getBytes(StandardCharsets.UTF_8)));
            assertEquals(200, c.getResponseCode());
            assertTrue(Files.readString(new File(instance, "conf/esid.xml").toPath()).contains("value=\"archive-2\""));
        } finally {
            launcher.stop();
        }
        assertNull(Service.getInstance());
    }
}
