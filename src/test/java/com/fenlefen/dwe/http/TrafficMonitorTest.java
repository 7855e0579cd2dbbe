/*
 * Copies the shipped plugins.xml into a temporary instance directory with the Open Traffic Event
 * Log entity enabled and pointed at a log directory there. A gateway is then started on that
 * directory. One test checks that an EventStream passes a single written byte through unchanged.
 * The other sends a recorded request to the Greeting module and reads every file in the log
 * directory to find the request's correlation id and its circuit path.
 */
package com.fenlefen.dwe.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.dwe.AuditSettings;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.EventStream;
import com.fenlefen.dwe.LoadedModules;
import com.fenlefen.dwe.OPEventType;
import com.fenlefen.host.Launcher;
import com.fenlefen.vary.VariantObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With the Open Traffic event log switched on in the instance's configuration, a request that
 * the host records (its leg and audit settings) leaves its circuit path in the event log.
 */
public class TrafficMonitorTest {
    @TempDir
    static File dir;
    static File log;
    static Launcher gateway;

    @BeforeAll
    static void start() throws Exception {
        // Kept in a static field so the request test can list the files the event log wrote there.
        log = new File(dir, "logs/opentraffic");
        String conf;
        try (InputStream in = TrafficMonitorTest.class.getResourceAsStream("/dist/conf/es/gateway/plugins.xml")) {
            conf = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String entity = "<fval name=\"name\" value=\"Open Traffic Event Log\"/>";
        // Asserted first so that a changed entity line fails the test here instead of the replace
        // silently doing nothing.
        assertTrue(conf.contains(entity));
        // The enabled flag and the log directory are inserted as fields right after the entity's
        // name value.
        conf = conf.replace(entity, entity + "<fval name=\"enabled\" value=\"1\"/><fval name=\"openTrafficLogDir\" value=\"" + log + "\"/>");
        File gatewayConf = new File(dir, "conf/es/gateway");
        gatewayConf.mkdirs();
        // Written under the same directory that is handed to the Launcher below, replacing the
        // shipped file for this instance.
        Files.writeString(new File(gatewayConf, "plugins.xml").toPath(), conf);
        System.setProperty("host.port", "0");
        gateway = new Launcher("gateway", dir);
        gateway.start();
    }

    @AfterAll
    static void stop() {
        gateway.stop();
    }

    @Test
    public void eventStreamPassesSingleBytesOn() throws Exception {
        ByteArrayOutputStream down = new ByteArrayOutputStream();
        CorrelationID id = new CorrelationID(new AuditSettings("OVERRIDE", true, true, true, true));
        // A single byte written goes through write(int) and must appear downstream unchanged.
        new EventStream(id, "circuitpath", -1, down).write('{');
        // ISO-8859-1 maps each byte to one character, so the check sees exactly the byte written.
        assertEquals("{", down.toString("ISO-8859-1"));
    }

    @Test
    public void recordedRequestLeavesItsCircuitPath() throws Exception {
        HTTPPlugin path = LoadedModules.find(HTTPPlugin.class, HTTPPluginTest.GREET);
        HostRequest request = new HostRequest("/greet", "application/json", "{}");
        // An OP event on the request and audit settings on the correlation id together make the
        // host record this request.
        request.opEvent = new VariantObject(OPEventType.instance());
        CorrelationID id = new CorrelationID(new AuditSettings("OVERRIDE", true, true, true, true));
        path.invoke(new HTTPProtocol(), null, request, id, null);
        assertEquals(200, request.status);
        String events;
        try (Stream<Path> files = Files.list(log.toPath())) {
            // Every file in the log directory is read and joined, since the test does not depend
            // on the file names the log uses.
            events = files.map(p -> {
                try {
                    return Files.readString(p);
                } catch (Exception e) {
                    // Files.readString throws a checked exception, which a lambda in map cannot
                    // throw, so it is wrapped.
                    throw new IllegalStateException(e);
                }
            }).collect(Collectors.joining());
        }
        assertTrue(events.contains("\"correlationId\":\"" + id + "\""), events);
        // The circuit path is expected to begin with the Greet JSON policy that answered the
        // request.
        assertTrue(events.contains("\"circuitPath\":[ { \"policy\": \"Greet JSON\""), events);
    }
}
