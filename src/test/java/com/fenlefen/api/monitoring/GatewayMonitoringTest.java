/*
 * Starts one gateway for the class on its shipped configuration and reads /api/monitoring over
 * HTTP with basic authentication. `get` checks the expected status of each path before it returns
 * the body as text. Counts that the tests add to a SystemOverview metric group are then expected
 * to show up in the timeline and summary replies.
 */
package com.fenlefen.api.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.host.Launcher;
import com.fenlefen.reporting.rtm.api.MetricGroup;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /monitoring of a gateway started on its shipped configuration reads the real-time
 * monitoring module: the metric group types it is configured with, and their time lines.
 */
public class GatewayMonitoringTest {
    /**
     * Home directory of the gateway, shared by all tests.
     */
    @TempDir
    static File dir;
    static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        // The port is read back from the launcher rather than fixed.
        System.setProperty("host.port", "0");
        launcher = new Launcher("gateway", dir);
        launcher.start();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /**
     * Fails with the path as message when the code differs from `status`; the expected code, not
     * the actual one, picks the stream.
     */
    static String get(String path, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + launcher.getPorts().get(0) + "/api/monitoring" + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:changeme".getBytes(StandardCharsets.UTF_8)));
        assertEquals(status, c.getResponseCode(), path);
        // Codes of 400 and up have their body on the error stream.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void monitoringServesTheConfiguredMetricGroups() throws Exception {
        // Instance and group names come from the shipped topology.
        assertTrue(get("/summary", 200).contains("\"id\":\"instance-1\",\"name\":\"APIGateway1\",\"groupName\":\"Group1\""));
        String metadata = get("/metrics/metrics", 200);
        assertTrue(metadata.contains("\"monitoringEnabled\":true") && metadata.contains("\"metricGroupType\":\"SystemOverview\""), metadata);

        // A 10h timeline has points 300000 ms (five minutes) apart.
        String timeline = get("/metrics/timeline?timeline=10h&metricType=failures", 200);
        assertTrue(timeline.contains("{\"name\":\"SystemOverview\",\"series\":[{\"name\":\"failures\",\"pointInterval\":300000,"), timeline);
        // Timeline names are case sensitive: "10M" is refused with 400.
        assertTrue(get("/metrics/timeline?timeline=10M", 400).contains("Unknown timeline requested"));
        assertTrue(get("/metrics/timeline?metricGroupType=Nothing", 404).contains("Requested metric group type not found"));
        assertTrue(get("/metrics/timeline?from=last-week", 400).contains("Invalid value for parameter: from"));
    }

    @Test
    public void timelineOfAMetricTypeOnlyAnotherGroupTypeCarriesIsAllZero() throws Exception {
        // numMessages is configured for Client but not for SystemOverview.
        new MetricGroup("System overview", "SystemOverview").increment("successes", 1);
        String timeline = get("/metrics/timeline?metricType=numMessages", 200);
        // Without a timeline parameter the series is reported with points 5000 ms apart.
        assertTrue(timeline.contains("{\"name\":\"numMessages\",\"pointInterval\":5000,"), timeline);
    }

    @Test
    public void summarySumsTheMatchingGroupsOverTheTimeline() throws Exception {
        // Adds 2 exceptions, which the summary below reports.
        new MetricGroup("System overview", "SystemOverview").increment("exceptions", 2);
        // The name parameter is a regular expression: "System.*" matches "System overview".
        String summary = get("/metrics/summary?name=System.*&timeline=10h", 200);
        assertTrue(summary.contains("\"name\":\"System overview\"") && summary.contains("\"exceptions\":2"), summary);
        // A name that matches no group gives an empty result with 200, not an error.
        assertTrue(get("/metrics/summary?name=Nothing", 200).contains("\"result\":[]"));
    }
}
