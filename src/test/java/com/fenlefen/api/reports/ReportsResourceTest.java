/*
 * Checks how audit query conditions are bound and joined into SQL, then runs a full custom report
 * against a gateway. The gateway is started with its main and reporter ports moved to free ones.
 * The report test seeds the database with metrics rows in the previous five-minute slot. It
 * creates a custom report, asks for its summary over a period two hours wide in both UTC and
 * offset notation, and checks the error cases. Finally it generates a PDF and polls until the job
 * is complete.
 */
package com.fenlefen.api.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.api.reports.audit.db.QueryBuilder;
import com.fenlefen.api.reports.audit.model.Condition;
import com.fenlefen.api.reports.audit.model.ConditionGroup;
import com.fenlefen.host.Launcher;
import com.fenlefen.reporting.Instance;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /api/reports on the reporter's HTTPS interface of the gateway: a custom report made there
 * sums the metrics rows of the database over the asked period, per instance, and is generated as
 * a PDF (wkhtmltopdf rendering the reporter's report view).
 */
public class ReportsResourceTest {

    /**
     * A new directory for each test, since the field is not static.
     */
    @TempDir
    Path dir;

    @Test
    public void conditionsInGroupOneAndElevenKeepTheirOwnValues() throws Exception {
        List<ConditionGroup> groups = new ArrayList<>();
        // Twelve groups, so that indices 1 and 11 both exist.
        for (int i = 0; i < 12; i++)
            groups.add(new ConditionGroup("AND", "AND", new ArrayList<>()));
        groups.get(1).addCondition(new Condition("A1", "EQ", "x"));
        groups.get(11).addCondition(new Condition("A", "EQ", "y"));
        Map<String, Object> parameters = new HashMap<>();
        // Column types by name; each bound condition adds one entry to `parameters`.
        new QueryBuilder(Map.of("A1", Types.VARCHAR, "A", Types.VARCHAR), Map.of()).bind(groups, parameters, null);
        // The two conditions sit in groups 1 and 11 with columns A1 and A; two entries show that
        // neither value replaced the other.
        assertEquals(2, parameters.size(), parameters.toString());
    }

    @Test
    public void conditionsOfAGroupAreJoinedOnlyByAndOrOr() throws Exception {
        QueryBuilder builder = new QueryBuilder(Map.of("A", Types.VARCHAR), Map.of());
        // "AND" is a valid join for conditions of a group; "XOR" must be refused.
        for (String where : new String[] {"AND", "XOR"}) {
            ConditionGroup group = new ConditionGroup("AND", where, new ArrayList<>());
            group.addCondition(new Condition("A", "EQ", "x"));
            group.addCondition(new Condition("A", "EQ", "y"));
            if (where.equals("AND"))
                assertEquals("((A = #bind($p0_0_A 'VARCHAR') AND A = #bind($p0_1_A 'VARCHAR')))", builder.build(List.of(group)));
            else
                assertThrows(ParseException.class, () -> builder.build(List.of(group)));
        }
    }

    @Test
    public void customReportSumsMetricsRows() throws Exception {
        Instance.emptyDatabase();
        long fiveMinutes = 300000L;
        // Start of the previous five-minute slot: now 1,000,123,456 ms gives 3333 slots, which is
        // 999,900,000 ms, minus 300000, giving 999,600,000.
        long window = System.currentTimeMillis() / fiveMinutes * fiveMinutes - fiveMinutes;
        Instance.metricsRows(new Timestamp(window));
        int port = Instance.freePort();
        // Replaces the default ports in host.xml and reporting.xml with free ones; the reporter's
        // port is kept to address /api/reports.
        Instance.configure(dir, "host.xml", "<fval name=\"port\" value=\"8080\"/>", "<fval name=\"port\" value=\"" + Instance.freePort() + "\"/>");
        Instance.configure(dir, "reporting.xml", "<fval name=\"port\" value=\"8040\"/>", "<fval name=\"port\" value=\"" + port + "\"/>");
        System.setProperty("javascriptDelay", "2000");
        Launcher gateway = new Launcher("gateway", dir.toFile());
        gateway.start();
        try {
            String reports = "https://127.0.0.1:" + port + "/api/reports";
            String[] created = Instance.call("POST", reports + "/custom", "{\"name\":\"Overview\",\"type\":\"SystemOverview\","
                    + "\"levels\":[{\"groupBy\":[\"INSTANCENAME\"],\"metrics\":[{\"name\":\"numMessages\"}]}]}");
            assertEquals("200", created[0], created[1]);
            // Takes the value of "id" from the reply; (?s) lets the dots span line breaks.
            String id = created[1].replaceAll("(?s).*\"id\":\"([^\"]*)\".*", "$1");

            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            // One hour each side of the slot, formatted in UTC with a literal Z.
            String period = "?from=" + iso.format(window - 3600000L) + "&to=" + iso.format(window + 3600000L);
            String[] summary = Instance.call("GET", reports + "/metrics/summary/" + id + "/0" + period, null);
            assertEquals("200", summary[0], summary[1]);
            assertTrue(summary[1].contains("\"INSTANCENAME\":\"APIGateway1\""), summary[1]);
            assertTrue(summary[1].contains("\"totalNumMessages\":7"), summary[1]);

            // an encoded '+' in a zone offset is decoded once, as for any query value
            String zoned = period.replace("Z&", "%2B00:00&");
            String[] offset = Instance.call("GET", reports + "/metrics/summary/" + id + "/0" + zoned, null);
            assertTrue(offset[1].contains("\"totalNumMessages\":7"), offset[1]);

            // An unknown report id gives an empty result with 200, not an error.
            String[] unknown = Instance.call("GET", reports + "/metrics/summary/none/0" + period, null);
            assertEquals("200", unknown[0], unknown[1]);
            assertTrue(unknown[1].contains("\"result\":[]"), unknown[1]);

            // An unparseable "from" is refused with 400.
            String[] malformed = Instance.call("POST", reports + "/metrics/timeline/0/numMessages?from=garbage&to=now", created[1]);
            assertEquals("400", malformed[0], malformed[1]);

            // The generate request embeds the whole custom report as returned on creation.
            String[] job = Instance.call("POST", reports + "/generate", "{\"id\":\"" + id + "\",\"name\":\"overview\",\"type\":\"pdf\",\"scheduled\":\"now\","
                    + "\"fromDate\":\"" + iso.format(window - 3600000L) + "\",\"toDate\":\"" + iso.format(window + 3600000L) + "\",\"reportParameters\":{\"level\":0},"
                    + "\"customReport\":" + created[1] + "}");
            assertEquals("200", job[0], job[1]);
            String status = "";
            // Polls at most 120 times, 500 ms apart, about a minute in all.
            for (int i = 0; i < 120 && !status.contains("complete"); i++) {
                Thread.sleep(500);
                status = Instance.call("GET", reports + "/generate/overview", null)[1];
            }
            assertTrue(status.contains("complete"), status);
            // PDF files begin with "%PDF".
            assertTrue(Instance.call("GET", reports + "/download/pdf/overview", null)[1].startsWith("%PDF"));
        } finally {
            // Stops the gateway even when an assertion fails.
            gateway.stop();
        }
    }
}
