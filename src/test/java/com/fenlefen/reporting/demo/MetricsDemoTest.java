/*
 * Starts a gateway with demo traffic switched on for one hour. It polls the metrics database until
 * it has written at least 12 distinct SystemOverview timestamps, which is one hour of 5-minute
 * windows, or until the wait runs out. The gateway is always stopped afterwards.
 */
package com.fenlefen.reporting.demo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.host.Launcher;
import com.fenlefen.reporting.Instance;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A gateway started with demo.hours fills the metrics database with the demonstration
 * traffic of its services, one 5-minute window after the other for the hours asked.
 */
public class MetricsDemoTest {

    @TempDir
    Path dir;

    /**
     * Counts distinct timestamps, not rows, so several metrics written for the same window add
     * only one.
     */
    static long windows(Connection c) throws Exception {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(DISTINCT MD.MetricTimestamp) FROM metrics_data MD"
                + " JOIN metric_groups MG ON MG.ID = MD.MetricGroupID JOIN metric_group_types GT ON GT.ID = MG.MetricGroupTypeID"
                + " WHERE GT.Name = 'SystemOverview' AND MD.TimeWindowTypeID = 1")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void demoTrafficFillsMetrics() throws Exception {
        Instance.emptyDatabase();
        // Port 0 leaves the choice of the gateway's host port to the system. demo.hours 1 asks for
        // one hour of windows: 60 / 5 = 12.
        System.setProperty("host.port", "0");
        System.setProperty("demo.hours", "1");
        Launcher gateway = new Launcher("gateway", dir.toFile());
        gateway.start();
        long found = 0;
        try (Connection c = DriverManager.getConnection(Instance.URL, "root", "")) {
            // Polling stops as soon as 12 windows are seen, or after 120 × 500 ms = 60 s. The
            // assertion then reports the last count.
            for (int i = 0; i < 120 && found < 12; i++) {
                Thread.sleep(500);
                found = windows(c);
            }
        } finally {
            gateway.stop();
        }
        assertTrue(found >= 12, "5-minute windows written: " + found);
    }
}
