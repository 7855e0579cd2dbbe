/*
 * Starts a gateway on an empty reporting database and writes three log points through LogManager.
 * Two log points carry an HTTP request line, and one does not. While the gateway runs, the test
 * exports the certificate stored as "Gateway SSL" to a PEM file. After the gateway stops, SQL
 * rewrites the Text of one stored log point. DatabaseSignatureVerifier.main then runs over all
 * messages with standard output captured, and the report must list each message ID with its
 * verdict.
 */
package com.fenlefen.log.database;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.circuit.Message;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.es.EntityStore;
import com.fenlefen.host.Launcher;
import com.fenlefen.log.LogManager;
import com.fenlefen.log.LogMessage;
import com.fenlefen.reporting.Instance;
import com.fenlefen.store.cert.CertStore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Log points that the gateway's database logger writes are stored signed with the key of the
 * configured certificate, and the DatabaseSignatureVerifier command reports each message VERIFIED,
 * or NOT VERIFIED once a stored log point was changed.
 */
public class DatabaseSignatureVerifierTest {

    /**
     * JUnit gives each test its own temporary folder, which holds the gateway files and the PEM
     * file.
     */
    @TempDir
    Path dir;

    /**
     * Writes a log point for a message that carries an HTTP request line.
     */
    static String logPoint(String text) throws Exception {
        return logPoint(text, true);
    }

    static String logPoint(String text, boolean http) throws Exception {
        // The finally block pops this disposer for the thread and disposes everything on it, even
        // when logging throws. This keeps the push and the pop paired.
        Disposer.pushForThread();
        Message m = new Message(null, "test");
        if (http) {
            m.put("http.request.verb", "GET");
            m.put("http.request.rawURI", "/health");
            m.put("http.request.version", "HTTP/1.1");
        }
        try {
            LogMessage point = new LogMessage(1, m, null, "Health check");
            point.setLogText(text);
            point.setFilterName("Stamp check");
            point.setFilterType("SetAttributeFilter");
            point.setCategory("content-filtering");
            // Writes the log point for message m. The ID returned below is the MessageID that the
            // UPDATE matches and that the verifier prints.
            LogManager.getInstance().logMessagePayload(point, m, null);
            return m.getIDBase().toString();
        } finally {
            m.complete();
            Disposer.popForThread().disposeAll();
        }
    }

    @Test
    public void verifierFlagsChangedLogPoints() throws Exception {
        // The database is emptied, so the verifier's "all" run sees only the log points written
        // here.
        Instance.emptyDatabase();
        System.setProperty("host.port", "0");
        Launcher gateway = new Launcher("gateway", dir.toFile());
        gateway.start();
        String kept, changed, plain;
        Path pem = dir.resolve("audit.pem");
        try {
            kept = logPoint("Message passed");
            // kept and changed get the same text, so only the later SQL edit tells their verdicts
            // apart.
            changed = logPoint("Message passed");
            // A message from a file or JMS transport carries no HTTP request line.
            plain = logPoint("File received", false);
            EntityStore es = gateway.getService().getStore();
            // Looks up the certificate by its entity key in the certificate store and takes its
            // DER encoding.
            byte[] cert = CertStore.getInstance().getPersonalInfo(es.decodePK("/[Certificates]name=Certificate Store/[Certificate]dname=Gateway SSL")).certificate.getEncoded();
            // Wraps the DER bytes in PEM BEGIN and END lines. The MIME Base64 encoder splits the
            // body into lines of 76 characters.
            Files.write(pem, ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert)
                    + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
        } finally {
            // The gateway stops before the edit, so the verifier runs while the gateway is down.
            gateway.stop();
        }
        try (Connection c = DriverManager.getConnection(Instance.URL, "root", "");
             PreparedStatement s = c.prepareStatement("UPDATE audit_log_points SET Text = 'Message failed' WHERE MessageID = ?")) {
            s.setString(1, changed);
            s.execute();
        }

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The verifier prints its report to System.out, so output is redirected into a buffer and
        // restored in finally.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // The arguments are the database URL, user, password, PEM path and the "all"
            // selection.
            DatabaseSignatureVerifier.main(new String[] {Instance.URL, "root", "", pem.toString(), "all"});
        } finally {
            System.setOut(out);
        }
        String report = printed.toString("UTF-8");
        assertTrue(report.contains(kept + ": VERIFIED"), report);
        assertTrue(report.contains(changed + ": NOT VERIFIED"), report);
        assertTrue(report.contains(plain + ": VERIFIED"), report);
    }
}
