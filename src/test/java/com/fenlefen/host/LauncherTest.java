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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start: the launcher lays out an instance, creates the Service on the shipped gateway
 * configuration, serves the configuration's servlet applications on 127.0.0.1, and stops it again.
 */
public class LauncherTest {
    @TempDir
    File dir;

    @Test
    public void gatewayStartsServesOnLoopbackAndStops() throws Exception {
        System.setProperty("host.port", "0");
        Launcher launcher = new Launcher("gateway", dir);
        launcher.start();
        try {
            assertSame(launcher.getService(), Service.getInstance());
            assertEquals("instance-1", Service.getInstance().getID());
            assertEquals(dir.getAbsolutePath(), System.getProperty("VINSTDIR"));
            assertTrue(new File(dir, "conf/es/gateway/configs.xml").isFile());

            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + launcher.getPorts().get(0) + "/test/").openConnection();
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("This is visit no. 1"));
            }
        } finally {
            launcher.stop();
        }
        assertNull(Service.getInstance());
    }
}
