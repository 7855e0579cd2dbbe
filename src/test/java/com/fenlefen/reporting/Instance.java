/*
 * Supports the reporting tests, which share one MySQL test database and a temporary gateway
 * instance folder. configure copies a shipped gateway configuration file into the folder,
 * replacing exact text snippets first. emptyDatabase reinstalls the schema, and metricsRows then
 * adds one chain of rows keyed by ID 1. freePort picks ports to write into the configuration
 * before a Launcher starts. call then talks to the started reporter over HTTPS, sending the admin
 * credentials.
 */
package com.fenlefen.reporting;

import com.fenlefen.reporting.maintenance.Upgrader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * For the reporting tests: an empty metrics database on 127.0.0.1 and a gateway instance folder
 * whose shipped configuration files have some values replaced (the launcher keeps files that are
 * already in the folder), and calls to the reporter's HTTPS interface as admin.
 */
public class Instance {

    /**
     * Both emptyDatabase and metricsRows open their connections to this URL with the same user.
     * MetricsDemoTest and ScheduledReportTest read from it too.
     */
    public static final String URL = "jdbc:mysql://127.0.0.1:3306/test";

    /**
     * The replacements are read as (old text, new text) pairs, so an odd count fails on the
     * missing partner. Every occurrence of an old text is replaced. A snippet that is not found
     * throws IllegalArgumentException, so a changed shipped file fails loudly instead of being
     * copied unchanged.
     */
    public static void configure(Path dir, String file, String... replacements) throws IOException {
        String xml;
        try (InputStream in = Instance.class.getResourceAsStream("/dist/conf/es/gateway/" + file)) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < replacements.length; i += 2) {
            if (!xml.contains(replacements[i])) throw new IllegalArgumentException(file + " has no " + replacements[i]);
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        // The copy goes to the same relative path as the shipped resource. The launcher keeps
        // files it finds there, so these values win over the shipped ones.
        Path to = dir.resolve("conf/es/gateway/" + file);
        Files.createDirectories(to.getParent());
        Files.write(to, xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Installs the shipped metrics schema afresh. */
    public static void emptyDatabase() throws Exception {
        // VDISTDIR is set to the folder two levels above conf, the dist root that holds
        // system/conf. For example, a resource at /x/dist/system/conf/cayenne.xml gives /x/dist.
        File conf = new File(Instance.class.getResource("/dist/system/conf/cayenne.xml").toURI()).getParentFile();
        System.setProperty("VDISTDIR", conf.getParentFile().getParent());
        try (Connection c = DriverManager.getConnection(URL, "root", "")) {
            Upgrader.upgrade(c, true, null);
        }
    }

    /**
     * Port 0 lets the system choose an unused port. The socket is closed on return, leaving only
     * the number for the caller to configure.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Five minutes of system overview metrics of the gateway: numMessages 7 at the given time. */
    public static void metricsRows(java.sql.Timestamp time) throws Exception {
        // All IDs are fixed at 1 and every row refers to the one before it, so this expects the
        // freshly emptied database from emptyDatabase. The one metrics_data row is the numMessages
        // value 7 of the SystemOverview group of process APIGateway1.
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            s.execute("INSERT INTO process_groups (ID, Name, TopologyID) VALUES (1, 'Group1', 'group-2')");
            s.execute("INSERT INTO processes (ID, Name, GroupID, Host, TopologyID) VALUES (1, 'APIGateway1', 1, 'localhost', 'instance-1')");
            s.execute("INSERT INTO metric_group_types (ID, Name) VALUES (1, 'SystemOverview')");
            s.execute("INSERT INTO metric_types (ID, Name, AggregationFunction) VALUES (1, 'numMessages', 'SUM')");
            s.execute("INSERT INTO metric_group_types_map (MetricGroupTypeID, MetricTypeID) VALUES (1, 1)");
            s.execute("INSERT INTO metric_groups (ID, ProcessId, MetricGroupTypeID, Name, ParentID) VALUES (1, 1, 1, 'SystemOverview', 0)");
            // The timestamp goes into the SQL through Timestamp.toString, which gives the JDBC
            // escape form yyyy-mm-dd hh:mm:ss.fffffffff.
            s.execute("INSERT INTO metrics_data (MetricTimestamp, MetricGroupID, MetricTypeID, TimeWindowTypeID, Value) VALUES ('" + time + "', 1, 1, 1, 7)");
        }
    }

    /** @return the status code, then the body */
    public static String[] call(String method, String url, String json) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setSSLSocketFactory(tls.getSocketFactory());
        c.setHostnameVerifier((host, session) -> true);
        c.setRequestMethod(method);
        // Every request carries HTTP Basic authentication for the admin user, encoded as Base64 of
        // user:password.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:changeme".getBytes(StandardCharsets.UTF_8)));
        // A JSON body is sent only when one is given. Otherwise the request goes out without
        // output, as the GET calls need.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // Status 400 and above return their body on the error stream, which can be null. A null
        // stream becomes an empty body so callers can always index [1].
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[] {String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }
}
