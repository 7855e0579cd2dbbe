/*
 * Starts a gateway and reads its real-time metrics through the platform MBean server. One run of
 * the Health check Quartz job is triggered, and one alert entry is pushed to the alert
 * notification service. The test then polls the bean's group totals until the SystemOverview group
 * has a successes value. It checks that value and numAlerts, then reads the same group again
 * through the getMetricGroupTotals and getMetricGroupTimeWindows operations.
 */
package com.fenlefen.reporting.rtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.alert.AlertNotificationService;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.host.Launcher;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.impl.SchedulerRepository;

/**
 * With the gateway started, the real-time metrics of its system overview, read through the
 * JMX bean com.fenlefen.rtm:type=Metrics, count the messages of a policy run and the alerts given
 * to the alert notification service, and hold the system monitor's readings.
 */
public class RealtimeMonitoringTest {

    @TempDir
    Path dir;

    @SuppressWarnings("unchecked")
    static Map<String, Object> overview(MBeanServer jmx, ObjectName bean) throws Exception {
        // Returns the first group whose groupType is SystemOverview, or null when the attribute
        // lists none yet.
        for (Map<String, Object> group : (List<Map<String, Object>>) jmx.getAttribute(bean, "AllMetricGroupTotals")) {
            if ("SystemOverview".equals(group.get("groupType"))) return group;
        }
        return null;
    }

    @Test
    public void overviewCountsMessagesAndAlerts() throws Exception {
        System.setProperty("host.port", "0");
        Launcher gateway = new Launcher("gateway", dir.toFile());
        gateway.start();
        try {
            MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
            ObjectName bean = new ObjectName("com.fenlefen.rtm:type=Metrics");
            assertTrue(jmx.isRegistered(bean));

            // The scheduler is looked up by name from Quartz's process-wide repository, and the
            // job is run at once instead of waiting for its trigger.
            SchedulerRepository.getInstance().lookup("Health check").triggerJob(new JobKey("Health check", "Health check"));
            AlertNotificationService alerts = (AlertNotificationService) CoreServiceRegistry.getInstance().getService(AlertNotificationService.class);
            // updateMetrics must accept the entry. That single entry is what numAlerts later
            // counts as 1.
            assertTrue(alerts.updateMetrics(new AlertEntry("instance-1", System.currentTimeMillis(), 2, "Id-1", "slow backend", "127.0.0.1", "Health check", "Stamp check")));

            Map<String, Object> overview = overview(jmx, bean);
            // Polls up to 50 × 200 ms = 10 s. A missing group and a group without successes both
            // mean the metrics are not in yet.
            for (int i = 0; i < 50 && (overview == null || overview.get("successes") == null); i++) {
                Thread.sleep(200);
                overview = overview(jmx, bean);
            }
            assertEquals(1L, overview.get("successes"), String.valueOf(overview));
            assertEquals(1L, overview.get("numAlerts"), String.valueOf(overview));
            assertTrue(((Long) overview.get("systemMemoryTotal")) > 0, String.valueOf(overview));
            String s = String.class.getName();
            Object name = overview.get("groupName");
            // JMX operations are invoked by name with an explicit signature of parameter type
            // names, here two Strings.
            assertEquals(1L, ((Map<?, ?>) jmx.invoke(bean, "getMetricGroupTotals", new Object[] {name, "SystemOverview"}, new String[] {s, s})).get("successes"));
            // The time-window operation takes a third, Integer, argument. The first entry of the
            // returned list must already hold the one success.
            List<?> hours = (List<?>) jmx.invoke(bean, "getMetricGroupTimeWindows", new Object[] {name, "SystemOverview", 2}, new String[] {s, s, Integer.class.getName()});
            assertEquals(1L, ((Map<?, ?>) hours.get(0)).get("successes"));
        } finally {
            gateway.stop();
        }
    }
}
