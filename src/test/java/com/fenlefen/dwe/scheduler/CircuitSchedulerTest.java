/*
 * Adds a global message creation listener that watches only messages made by the scheduler job.
 * For each of them, it queues the circuit name, the result and the health.checked value once the
 * circuit has run. The test then starts the gateway, fires the Health check job by hand through
 * the Quartz repository, and waits up to 30 seconds for a record. The listener is static state, so
 * it is removed in finally even when the run fails.
 */
package com.fenlefen.dwe.scheduler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageCreationListener;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.config.Circuit;
import com.fenlefen.host.Launcher;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;

/**
 * The gateway started on its shipped configuration schedules the "Health check" policy; firing
 * the job runs the policy on a new message.
 */
public class CircuitSchedulerTest {

    @TempDir
    Path dir;

    @Test
    public void shippedSchedulerRunsItsPolicyWhenFired() throws Exception {
        final BlockingQueue<String> runs = new LinkedBlockingQueue<String>();
        MessageCreationListener l = new MessageCreationListener() {
            public void messageCreated(Message m, Object source) {
                // Only messages whose source is the job are watched, so other traffic in the
                // gateway adds nothing to the queue.
                if (source instanceof InvokeCircuitJob) {
                    m.addMessageListener(new MessageListenerAdapter() {
                        public void postCircuitInvocation(Circuit c, Message msg, Object context, boolean result) {
                            runs.add(c.getName() + " " + result + " " + msg.get("health.checked"));
                        }
                    });
                }
            }
        };
        Message.addCreationListener(l);
        System.setProperty("host.port", "0");
        Launcher gateway = new Launcher("gateway", dir.toFile());
        gateway.start();
        try {
            Scheduler s = SchedulerRepository.getInstance().lookup("Health check");
            JobKey job = new JobKey("Health check", "Health check");
            s.triggerJob(job);
            // poll gives null on timeout, and the assertion then reports null as the message.
            String run = runs.poll(30, TimeUnit.SECONDS);
            assertTrue(run != null && run.startsWith("Health check true "), run);
        } finally {
            gateway.stop();
            Message.removeCreationListener(l);
        }
    }
}
