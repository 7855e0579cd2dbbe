/*
 * Starts a gateway whose host and reporter ports are rewritten to free ports, and whose SMTP port
 * points at an in-process GreenMail server. It then drives the reporter's REST interface: it
 * stores a custom SystemOverview report, asks for it to be generated now, and waits. For a valid
 * date range the test waits for two mails and checks the first one. For an empty toDate it polls
 * the job until its status reports an error.
 */
package com.fenlefen.reporting.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.host.Launcher;
import com.fenlefen.reporting.Instance;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * A report generated through /api/reports/generate is made by the reporter of the gateway
 * (a CSV read from its own HTTPS interface) and mailed to the configured recipient and the
 * report's own one through the SMTP server on 127.0.0.1.
 */
public class ScheduledReportTest {

    /**
     * Port 0 gives the SMTP server a free port, which reportIsMailed reads back with
     * getSmtp().getPort() and writes into reporting.xml.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    @TempDir
    Path dir;

    @Test
    public void generatedReportIsMailed() throws Exception {
        reportIsMailed("{\"level\":0}");
    }

    @Test
    public void reportWithoutParametersIsMailed() throws Exception {
        reportIsMailed("{}");
    }

    @Test
    public void reportWithoutToDateEndsInError() throws Exception {
        Instance.emptyDatabase();
        int port = Instance.freePort();
        // The host.xml port is moved off its shipped value to another free port, so the gateway
        // and the reporter do not take fixed ports.
        Instance.configure(dir, "host.xml", "<fval name=\"port\" value=\"8080\"/>", "<fval name=\"port\" value=\"" + Instance.freePort() + "\"/>");
        Instance.configure(dir, "reporting.xml", "<fval name=\"port\" value=\"8040\"/>", "<fval name=\"port\" value=\"" + port + "\"/>");
        Launcher gateway = new Launcher("gateway", dir.toFile());
        gateway.start();
        try {
            String custom = "{\"name\":\"Overview\",\"type\":\"SystemOverview\",\"levels\":[{\"groupBy\":[\"INSTANCENAME\"],\"metrics\":[{\"name\":\"numMessages\"}]}]}";
            String reports = "https://127.0.0.1:" + port + "/api/reports";
            // The regex with (?s) matches the whole body across newlines and keeps only the
            // captured value. The greedy leading .* makes it the last "id" field in the body.
            String id = Instance.call("POST", reports + "/custom", custom)[1].replaceAll("(?s).*\"id\":\"([^\"]*)\".*", "$1");
            // The custom report is sent again with its id inserted as the first field, by
            // replacing its opening brace. toDate is empty, and that is the case under test.
            String[] job = Instance.call("POST", reports + "/generate", "{\"id\":\"" + id + "\",\"name\":\"overview\",\"type\":\"csv\",\"scheduled\":\"now\","
                    + "\"fromDate\":\"today\",\"toDate\":\"\",\"reportParameters\":{},\"customReport\":" + custom.replaceFirst("\\{", "{\"id\":\"" + id + "\",") + "}");
            assertEquals("200", job[0], job[1]);
            String jobId = job[1].replaceAll("(?s).*\"id\":\"([^\"]*)\".*", "$1");
            String status = "";
            // Polling ends at the first complete or error status, or after 60 × 500 ms = 30 s.
            for (int i = 0; i < 60 && !status.contains("\"status\":\"complete\"") && !status.contains("\"status\":\"error\""); i++) {
                Thread.sleep(500);
                status = Instance.call("GET", reports + "/generate/" + jobId, null)[1];
            }
            // Acceptance of the job (status 200) is not checked here. The assertion is only that
            // the job ends in error.
            assertTrue(status.contains("\"status\":\"error\""), status);
        } finally {
            gateway.stop();
        }
    }

    private void reportIsMailed(String parameters) throws Exception {
        Instance.emptyDatabase();
        // Rounds the current time down to a 5-minute boundary and steps back one window. For
        // example, 1 000 123 ms gives 900 000, then 600 000. The row therefore lies in a window
        // that has already ended.
        long window = System.currentTimeMillis() / 300000L * 300000L - 300000L;
        Instance.metricsRows(new Timestamp(window));
        int port = Instance.freePort();
        Instance.configure(dir, "host.xml", "<fval name=\"port\" value=\"8080\"/>", "<fval name=\"port\" value=\"" + Instance.freePort() + "\"/>");
        // Arguments after the first pair form a second pair, so one call rewrites both the
        // reporter port and the SMTP port.
        Instance.configure(dir, "reporting.xml", "<fval name=\"port\" value=\"8040\"/>", "<fval name=\"port\" value=\"" + port + "\"/>",
                "<fval name=\"smtpPort\" value=\"3025\"/>", "<fval name=\"smtpPort\" value=\"" + smtp.getSmtp().getPort() + "\"/>");
        Launcher gateway = new Launcher("gateway", dir.toFile());
        gateway.start();
        try {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            String custom = "{\"name\":\"Overview\",\"type\":\"SystemOverview\",\"levels\":[{\"groupBy\":[\"INSTANCENAME\"],\"metrics\":[{\"name\":\"numMessages\"}]}]}";
            String reports = "https://127.0.0.1:" + port + "/api/reports";
            String id = Instance.call("POST", reports + "/custom", custom)[1].replaceAll("(?s).*\"id\":\"([^\"]*)\".*", "$1");
            // The date range runs from one hour before to one hour after the inserted window,
            // formatted in UTC. The parameters string is placed verbatim as reportParameters.
            String report = "{\"id\":\"" + id + "\",\"name\":\"overview\",\"type\":\"csv\",\"scheduled\":\"now\",\"email\":\"ops@example.org\","
                    + "\"fromDate\":\"" + iso.format(window - 3600000L) + "\",\"toDate\":\"" + iso.format(window + 3600000L) + "\",\"reportParameters\":" + parameters + ","
                    + "\"customReport\":" + custom.replaceFirst("\\{", "{\"id\":\"" + id + "\",") + "}";
            String[] job = Instance.call("POST", reports + "/generate", report);
            assertEquals("200", job[0], job[1]);

            MimeMessage[] received = smtp.getReceivedMessages();
            // Waits up to 150 × 200 ms = 30 s for the two mails, for the configured recipient and
            // the report's own address.
            for (int i = 0; i < 150 && received.length < 2; i++) {
                Thread.sleep(200);
                received = smtp.getReceivedMessages();
            }
            // Exactly two messages are expected. The first one is checked in detail and must go to
            // the recipient set in the configuration.
            assertEquals(2, received.length);
            assertEquals("Overview", received[0].getSubject());
            String mail = GreenMailUtil.getWholeMessage(received[0]);
            assertTrue(mail.contains("overview.csv"), mail);
            // The attachment row holding instance APIGateway1 and the value 7 is accepted in
            // either of two forms, depending on how the mail encodes the CSV.
            assertTrue(mail.contains("\"APIGateway1\",7") || mail.contains("IkFQSUdhdGV3YXkxIiw3"), mail);
            assertEquals("reports@localhost", received[0].getAllRecipients()[0].toString());
        } finally {
            gateway.stop();
        }
    }
}
