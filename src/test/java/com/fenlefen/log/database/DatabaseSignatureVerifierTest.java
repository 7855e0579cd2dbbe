package com.fenlefen.log.database;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.log.LogMsg;
import com.fenlefen.reporting.maintenance.Upgrader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * F6: audit log points written with signing on are stored with their signature, and the
 * DatabaseSignatureVerifier command reports each message VERIFIED, or NOT VERIFIED once a stored
 * log point was changed.
 */
public class DatabaseSignatureVerifierTest {

    static final String URL = "jdbc:mysql://127.0.0.1:3306/test";

    static LogMsg logPoint(String messageId, String text) {
        long now = System.currentTimeMillis();
        return new LogMsg() {
            public String getMessageID() { return messageId; }
            public String getLogText() { return text; }
            public int getLevel() { return 1; }
            public long getTimeStamp() { return now; }
            public String getFilterName() { return "Set Message"; }
            public String getFilterType() { return "ChangeMessageFilter"; }
            public String getCategory() { return "content-filtering"; }
        };
    }

    @Test
    public void verifierFlagsChangedLogPoints(@TempDir Path dir) throws Exception {
        File conf = new File(getClass().getResource("/dist/system/conf/cayenne.xml").toURI()).getParentFile();
        System.setProperty("VDISTDIR", conf.getParentFile().getParent());
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            Upgrader.upgrade(c, true, null);
            s.execute("INSERT INTO processes (ID, Name, Host, TopologyID) VALUES (1, 'instance', 'host', 'instance-1')");
            c.commit();
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();

        DatabaseLogger logger = new DatabaseLogger();
        logger.insertLogPointSQL = "INSERT INTO audit_log_points (MessageID, text, loglevel, logtimeStamp, LogTimeMillis, filtername, filtertype, ProcessID, FilterCategory) VALUES(?,?,?,?,?,?,?,?,?)";
        logger.insertPayloadSQL = "INSERT INTO audit_message_payload (AuditLogPointsID, messageHeader, messageBody, httpRequestVerb, httpRequestURI, httpRequestVersion) VALUES(LAST_INSERT_ID(),?, ?, ?, ?, ?)";
        for (String id : new String[] {"Id-1", "Id-2"}) {
            Connection c = DriverManager.getConnection(URL, "root", "");
            c.setAutoCommit(false);
            DatabaseLogTransaction txn = new DatabaseLogTransaction(logger, c);
            txn.setProcessId(1);
            txn.initSign(id, keys.getPrivate());
            txn.writeLog(logPoint(id, "Message passed"), null, false);
            txn.onMessageCompletion(null);
        }
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            s.execute("UPDATE audit_log_points SET Text = 'Message failed' WHERE MessageID = 'Id-2'");
        }

        Date now = new Date();
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(new X500Name("CN=audit"), BigInteger.ONE, now,
                new Date(now.getTime() + 86400000L), new X500Name("CN=audit"), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
        Path pem = dir.resolve("audit.pem");
        Files.write(pem, ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            DatabaseSignatureVerifier.main(new String[] {URL, "root", "", pem.toString(), "all"});
        } finally {
            System.setOut(out);
        }
        String report = printed.toString("UTF-8");
        assertTrue(report.contains("Id-1: VERIFIED"), report);
        assertTrue(report.contains("Id-2: NOT VERIFIED"), report);
    }
}
