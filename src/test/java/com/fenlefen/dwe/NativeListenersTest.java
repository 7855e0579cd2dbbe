/*
 * Calls, directly, modules that the native host would normally invoke on events. All tests share
 * one gateway started on the shipped configuration. The recorder is registered after startup, so
 * it only sees messages created during the tests. Each of those messages gets a listener that
 * appends the circuit name, the circuit result, endpoint.report and waf.alert to results after
 * every circuit run. Each test clears results, finds its module through LoadedModules, invokes it
 * and compares the recorded lines in order. The last test talks to the crypto engine's challenge
 * UI without using results.
 */
package com.fenlefen.dwe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageCreationListener;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.mod_security.ModSecurity;
import com.fenlefen.host.Launcher;
import com.fenlefen.security.openssl.UI;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Modules of the shipped gateway configuration that the native host calls on events: the
 * endpoint watcher, the WAF and the crypto engine's challenge dialogue.
 */
public class NativeListenersTest {
    @TempDir
    static File dir;
    static Launcher gateway;
    /**
     * Listener callbacks append while the test thread reads and clears, so a copy-on-write list
     * keeps iteration consistent.
     */
    static final List<String> results = new CopyOnWriteArrayList<String>();
    static final MessageCreationListener recorder = new MessageCreationListener() {
        public void messageCreated(Message m, Object source) {
            m.addMessageListener(new MessageListenerAdapter() {
                // A field missing from the message prints as "null". For example, the endpoint
                // circuits produce "... is down null" because they set no waf.alert.
                public void postCircuitInvocation(Circuit c, Message msg, Object context, boolean result) {
                    results.add(c.getName() + " " + result + " " + msg.get("endpoint.report") + " " + msg.get("waf.alert"));
                }
            });
        }
    };

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("host.port", "0");
        gateway = new Launcher("gateway", dir);
        gateway.start();
        // Registered after start so that messages created during startup are not recorded.
        Message.addCreationListener(recorder);
    }

    @AfterAll
    static void stop() {
        // Removed before the gateway stops, so shutdown messages are not recorded either.
        Message.removeCreationListener(recorder);
        gateway.stop();
    }

    @Test
    public void endpointWatcherRunsTheCircuitOfTheNewState() throws Exception {
        EndpointWatcher w = LoadedModules.find(EndpointWatcher.class, "/[NetService]name=Service/[EndpointWatcher]name=Back-end watcher");
        // Cleared because results is static and shared with the other tests.
        results.clear();
        // The first argument is the new state: false marks the endpoint down, true marks it up.
        // Each call must run the circuit for that state, in call order.
        w.invoke(false, "10.0.0.7", "8443");
        w.invoke(true, "10.0.0.7", "8443");
        assertEquals(List.of("Endpoint down true 10.0.0.7:8443 is down null", "Endpoint up true 10.0.0.7:8443 is up null"), results);
    }

    @Test
    public void wafDetectionRunsTheErrorPolicy() throws Exception {
        ModSecurity waf = LoadedModules.find(ModSecurity.class, "/[NetService]name=Service/[WAFProfileGroup]name=WAF profiles/[ModSecurity]name=Default WAF");
        results.clear();
        // The detection text is placed after "blocked: " in waf.alert, while endpoint.report stays
        // null.
        waf.invoke("SQL injection in ARGS:id");
        assertEquals(List.of("WAF alert true null blocked: SQL injection in ARGS:id"), results);
    }

    @Test
    public void engineChallengesAreAnsweredUpToTheConfiguredCount() {
        UI ui = EngineConfig.getUI("Token engine", "Login");
        // A true result means the prompt was accepted and an answer is ready to read.
        assertTrue(ui.writeString("Enter PIN:"));
        assertEquals("4321", ui.readString());
        assertTrue(ui.writeString("Enter PIN again:"));
        // A third prompt is refused, which gives the configured limit on answered challenges.
        assertFalse(ui.writeString("Enter PIN once more:"));
        // A UI fetched again for the same engine and login also refuses a further prompt.
        assertFalse(EngineConfig.getUI("Token engine", "Login").writeString("Enter password:"));
    }
}
