/*
 * Runs against the same local MySQL test database as the other reporting tests. Each test first
 * reinstalls the schema with Upgrader.upgrade, then inserts a process group and a process so that
 * alert rows have a parent. Purger is then run through its command-line main with a retention
 * period. Afterwards the surviving rows are counted over a new connection.
 */
package com.fenlefen.reporting.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Upgrader installs the shipped analytics schema in the metrics database on 127.0.0.1, and the
 * Purger command deletes the rows older than the retention period, keeping the newer ones.
 */
public class PurgerTest {

    static final String URL = "jdbc:mysql://127.0.0.1:3306/test";

    @BeforeAll
    static void dist() throws Exception {
        // The schema scripts are located through VDISTDIR, which is set here to the dist root two
        // folders above the conf folder that holds cayenne.xml.
        File conf = new File(PurgerTest.class.getResource("/dist/system/conf/cayenne.xml").toURI()).getParentFile();
        System.setProperty("VDISTDIR", conf.getParentFile().getParent());
    }

    /**
     * The table name is concatenated into the SQL, so only the fixed names used by these tests are
     * passed.
     */
    static long count(Connection c, String table) throws Exception {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void purgeKeepsRetainedData() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "root", "")) {
            // A fresh install returns the name of the version it applied, and getCurrentVersion
            // then reads the same name back from the database.
            assertEquals("001-initial", Upgrader.upgrade(c, true, null));
            assertEquals("001-initial", Upgrader.getCurrentVersion(c));
            try (Statement s = c.createStatement()) {
                s.execute("INSERT INTO process_groups (ID, Name, TopologyID) VALUES (1, 'group', 'group-1')");
                s.execute("INSERT INTO processes (ID, Name, GroupID, Host, TopologyID) VALUES (1, 'instance', 1, 'host', 'instance-1')");
            }
            // Milliseconds in a day: 24 × 3600 × 1000 = 86 400 000.
            long day = 24L * 3600 * 1000;
            try (PreparedStatement p = c.prepareStatement("INSERT INTO metrics_alerts (ID, ProcessID, AlertTimestamp, AlertLevel, AlertType, Message) VALUES (?, 1, ?, 'WARN', 'AlertEntry', 'slow')")) {
                p.setString(1, "old");
                // The reused statement inserts two alerts: one 10 days old and one from now. With
                // a retention of 2 days, only the old one falls before the cutoff.
                p.setTimestamp(2, new Timestamp(System.currentTimeMillis() - 10 * day));
                p.execute();
                p.setString(1, "new");
                p.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                p.execute();
            }
            // Purger opens its own connection from the arguments, so the rows must be committed
            // here to be visible to it.
            c.commit();
        }

        // The retain value is given as a number followed by a unit word, here 2days and below
        // 30seconds.
        Purger.main(new String[] {"--dburl", URL, "--dbuser", "root", "--dbpass", "", "--retain", "2days"});

        try (Connection c = DriverManager.getConnection(URL, "root", "");
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT ID FROM metrics_alerts")) {
            rs.next();
            assertEquals("new", rs.getString(1));
            assertEquals(1, count(c, "metrics_alerts"));
            // Purging removes old alerts but keeps the process they belong to.
            assertEquals(1, count(c, "processes"));
        }
    }

    @Test
    public void purgeBySecondsKeepsTimeOfDay() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "root", "")) {
            Upgrader.upgrade(c, true, null);
            try (Statement s = c.createStatement()) {
                s.execute("INSERT INTO process_groups (ID, Name, TopologyID) VALUES (1, 'group', 'group-1')");
                s.execute("INSERT INTO processes (ID, Name, GroupID, Host, TopologyID) VALUES (1, 'instance', 1, 'host', 'instance-1')");
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO metrics_alerts (ID, ProcessID, AlertTimestamp, AlertLevel, AlertType, Message) VALUES ('old', 1, ?, 'WARN', 'AlertEntry', 'slow')")) {
                // The alert is one minute old, while the retention is 30 seconds. It is deleted
                // only if the cutoff is now minus 30 s; a cutoff rounded down to a day boundary
                // would keep it.
                p.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 60000L));
                p.execute();
            }
            c.commit();
        }

        Purger.main(new String[] {"--dburl", URL, "--dbuser", "root", "--dbpass", "", "--retain", "30seconds"});

        try (Connection c = DriverManager.getConnection(URL, "root", "")) {
            assertEquals(0, count(c, "metrics_alerts"));
        }
    }

    @Test
    public void upgradeAppliesNothingWhenCurrent() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "root", "")) {
            Upgrader.upgrade(c, true, null);
            // With the schema already at 001-initial, a second upgrade applies nothing and returns
            // an empty string, and the stored version is unchanged.
            assertEquals("", Upgrader.upgrade(c, false, null));
            assertEquals("001-initial", Upgrader.getCurrentVersion(c));
        }
    }
}
