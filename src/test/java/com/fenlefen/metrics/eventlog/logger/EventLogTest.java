/*
 * Configures the "Transaction Event Log" component with an eventLogDir under the temporary folder,
 * starts the gateway and fires the scheduled Quartz job "Health check" at once. The test then
 * polls the instance's log file for a transaction line and checks the header line and the
 * transaction fields.
 */
package com.fenlefen.metrics.eventlog.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.host.Launcher;
import com.fenlefen.reporting.Instance;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.impl.SchedulerRepository;

/**
 * A policy run by the gateway is written to the transaction event log of the configured
 * folder, in the file that starts with the header of this gateway.
 */
public class EventLogTest {

    @TempDir
    Path dir;

    @Test
    public void policyRunIsLoggedAsTransaction() throws Exception {
        Path events = dir.resolve("events");
        Instance.configure(dir, "reporting.xml", "<fval name=\"name\" value=\"Transaction Event Log\"/>",
                "<fval name=\"name\" value=\"Transaction Event Log\"/><fval name=\"eventLogDir\" value=\"" + events + "\"/>");
        System.setProperty("host.port", "0");
        Launcher gateway = new Launcher("gateway", dir.toFile());
        gateway.start();
        try {
            // Fires the job at once instead of waiting for its schedule. The scheduler, the job
            // and its group are all named "Health check".
            SchedulerRepository.getInstance().lookup("Health check").triggerJob(new JobKey("Health check", "Health check"));
            Path log = events.resolve("group-2_instance-1.log");
            String transaction = null;
            // Polls at most 100 times, 200 ms apart, which is about 20 seconds. Within one pass
            // the last transaction line in the file wins, and polling stops once one is found.
            for (int i = 0; i < 100 && transaction == null; i++) {
                Thread.sleep(200);
                // The file may not exist yet while the gateway is still starting to log.
                if (!Files.exists(log)) continue;
                for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
                    if (line.startsWith("{\"type\":\"transaction\"")) transaction = line;
                }
            }
            // The file is read again for the assertions. If it never appeared, readAllLines throws
            // here.
            List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
            assertTrue(lines.get(0).startsWith("{\"type\":\"header\""), lines.get(0));
            assertTrue(lines.get(0).contains("\"serviceId\":\"instance-1\""), lines.get(0));
            assertTrue(transaction != null, String.join("\n", lines));
            assertTrue(transaction.contains("\"status\":\"success\""), transaction);
            // The transaction must not carry an empty correlationId.
            assertEquals(-1, transaction.indexOf("\"correlationId\":\"\""), transaction);
        } finally {
            gateway.stop();
        }
    }
}
