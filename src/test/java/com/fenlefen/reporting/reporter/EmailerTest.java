package com.fenlefen.reporting.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * F5: a generated report is mailed, as an attachment, to each recipient of the reporter's
 * ";"-separated list through the SMTP server on 127.0.0.1.
 */
public class EmailerTest {

    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    @Test
    public void mailsReportToEveryRecipient(@TempDir Path dir) throws Exception {
        Path report = dir.resolve("daily-report.csv");
        Files.write(report, "Service,Messages\nstock,42\n".getBytes(StandardCharsets.UTF_8));

        Emailer emailer = new Emailer("127.0.0.1", null, false, String.valueOf(smtp.getSmtp().getPort()), "NONE",
                "ops@example.org;audit@example.org", "gateway@example.org", "Daily report");
        emailer.send("Report daily-report.csv attached", report.toString());

        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals("Daily report", received[0].getSubject());
        String raw = GreenMailUtil.getWholeMessage(received[0]);
        assertTrue(raw.contains("daily-report.csv"));
        assertTrue(raw.contains("Report daily-report.csv attached"));
    }
}
