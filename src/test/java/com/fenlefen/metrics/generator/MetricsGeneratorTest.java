/*
 * Each test empties the metrics database and writes one event log file: a header line followed by
 * the JSON lines the test gives. It then configures the "Metrics Generator" component with that
 * folder, starts the gateway and runs MetricsEventLogRetriever once. metrics() reads the stored
 * values of one group into a map keyed by metric name, and the assertions check what the rules
 * made of the lines.
 */
package com.fenlefen.metrics.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenlefen.host.Launcher;
import com.fenlefen.metrics.aggregate.EventToDbAggregationConsumer;
import com.fenlefen.metrics.eventlog.Utils;
import com.fenlefen.reporting.Instance;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The metrics generator of the gateway reads a closed transaction event log and writes the
 * 5-minute metrics that the shipped rules make of it into the metrics database, per group
 * (system overview, client of a service's method, client).
 */
public class MetricsGeneratorTest {

    @TempDir
    Path dir;

    /**
     * Joins each stored value to the names of its metric type, group and group type, and keeps
     * only rows of TimeWindowTypeID 1. If several rows share a metric name, the last one read wins
     * in the map.
     */
    static Map<String, Long> metrics(Connection c, String groupType, String group) throws Exception {
        Map<String, Long> m = new HashMap<String, Long>();
        try (PreparedStatement s = c.prepareStatement("SELECT MT.Name, MD.Value FROM metrics_data MD"
                + " JOIN metric_types MT ON MT.ID = MD.MetricTypeID JOIN metric_groups MG ON MG.ID = MD.MetricGroupID"
                + " JOIN metric_group_types GT ON GT.ID = MG.MetricGroupTypeID WHERE GT.Name = ? AND MG.Name = ? AND MD.TimeWindowTypeID = 1")) {
            s.setString(1, groupType);
            s.setString(2, group);
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) m.put(rs.getString(1), rs.getLong(2));
            }
        }
        return m;
    }

    /**
     * Writes an event log of the given lines after its header, then has the metrics generator of a
     * started gateway read it into the emptied database; the event log folder is returned.
     */
    Path generate(long now, String... lines) throws Exception {
        Instance.emptyDatabase();
        // createDirectories returns the folder and does not fail if it already exists.
        Path events = Files.createDirectories(dir.resolve("events"));
        List<String> log = new ArrayList<String>(Arrays.asList(lines));
        // The header is inserted before the given lines, so it is the file's first line. Its
        // groupId and serviceId match the group-2_instance-1 prefix of the file name.
        log.add(0, Utils.logToString("type", "header", "logCreationTime", new Date(now), "hostname", "vm", "domainId", "",
                "groupId", "group-2", "groupName", "Group1", "serviceId", "instance-1", "serviceName", "APIGateway1", "version", "v7.7.0"));
        Files.write(events.resolve("group-2_instance-1_1.log"), log, StandardCharsets.UTF_8);
        Instance.configure(dir, "reporting.xml", "<fval name=\"name\" value=\"Metrics Generator\"/>",
                "<fval name=\"name\" value=\"Metrics Generator\"/><fval name=\"sourceEventLogDir\" value=\"" + events + "\"/>");
        System.setProperty("host.port", "0");
        Launcher gateway = new Launcher("gateway", dir.toFile());
        gateway.start();
        try {
            // Runs one retrieval pass directly, with an empty consumer list, while the gateway is
            // up.
            new MetricsEventLogRetriever(60, events.toString(), 1, 10, new ArrayList<EventToDbAggregationConsumer>()).retrieveEventLogOnce();
        } finally {
            // The gateway stops in finally, even if the pass throws.
            gateway.stop();
        }
        return events;
    }

    @Test
    public void eventLogBecomesMetricsRows() throws Exception {
        // All events carry the current time, so their metrics land in the window that metrics()
        // reads.
        long now = System.currentTimeMillis();
        Path events = generate(now,
                "{\"type\":\"transaction\", \"time\":" + now + ", \"path\":\"/stock\", \"protocol\":\"http\", \"protocolSrc\":\"8080\", \"duration\":20, \"status\":\"success\","
                        + " \"serviceContexts\":[{\"service\":\"Stock\", \"monitor\":true, \"client\":\"alice\", \"org\":null, \"app\":null, \"method\":\"get\", \"status\":\"success\", \"duration\":12}],"
                        + " \"customMsgAtts\":{}, \"correlationId\":\"c1\", \"legs\":[]}",
                "{\"type\":\"transaction\", \"time\":" + now + ", \"path\":\"/stock\", \"protocol\":\"http\", \"protocolSrc\":\"8080\", \"duration\":40, \"status\":\"failure\","
                        + " \"serviceContexts\":[], \"customMsgAtts\":{}, \"correlationId\":\"c2\", \"legs\":[]}",
                "{\"type\":\"system\", \"time\":" + now + ", \"diskUsed\":23, \"instCpu\":1, \"sysCpu\":5, \"instMem\":2000, \"sysMem\":8000, \"sysMemTotal\":16000}");
        try (Connection c = DriverManager.getConnection(Instance.URL, "root", "")) {
            Map<String, Long> overview = metrics(c, "SystemOverview", "SystemOverview");
            // Of the two transaction lines, one has status success and one has status failure,
            // which gives one success and one failure.
            assertEquals(1L, overview.get("successes"));
            assertEquals(1L, overview.get("failures"));
            assertEquals(1L, overview.get("active"));
            // The disk usage comes from diskUsed 23 in the system line.
            assertEquals(23L, overview.get("diskUsedPercent"));
            Map<String, Long> methodClient = metrics(c, "MethodClient", "alice");
            assertEquals(1L, methodClient.get("numMessages"));
            // The method-client maximum is the service context duration of 12, not the transaction
            // duration of 20.
            assertEquals(12L, methodClient.get("processingTimeMax"));
            assertEquals(1L, metrics(c, "Client", "alice").get("successes"));
        }
        // The event log folder is empty after the run, so the file that was read is gone.
        assertEquals(0, events.toFile().list().length);
    }

    @Test
    public void eventsBeforeACutOffLastLineAreStillWritten() throws Exception {
        long now = System.currentTimeMillis();
        generate(now,
                "{\"type\":\"transaction\", \"time\":" + now + ", \"path\":\"/stock\", \"protocol\":\"http\", \"protocolSrc\":\"8080\", \"duration\":20, \"status\":\"success\","
                        + " \"serviceContexts\":[], \"customMsgAtts\":{}, \"correlationId\":\"c1\", \"legs\":[]}",
                "{\"type\":\"transaction\", \"time\":" + now + ", \"path\":\"/st");
        try (Connection c = DriverManager.getConnection(Instance.URL, "root", "")) {
            assertEquals(1L, metrics(c, "SystemOverview", "SystemOverview").get("successes"));
        }
    }
}
