/*
 * Starts the service as the host would, then stops it. The whole /dist tree on the test classpath
 * is copied into a temporary folder, and VDISTDIR and VINSTDIR are both pointed at that folder. An
 * audit listener collects records, and a Service is built directly on the copied configs.xml. The
 * test checks that the Service becomes the singleton, that its store reports a version, and that a
 * start record is written. It then checks that fini clears the singleton and writes a stop record.
 */
package com.fenlefen.dwe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.audit.Audit;
import com.fenlefen.audit.AuditData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The process starts on the shipped gateway configuration (as the host does: natives from
 * stubs/native on java.library.path) and stops again, each with its audit record.
 */
public class ServiceTest {
    @TempDir
    Path dir;

    @Test
    public void gatewayStartsOnTheShippedConfigurationAndStops() throws Exception {
        // toURI into a File only works when /dist is a real directory on disk, not an entry inside
        // a jar.
        Path dist = new File(ServiceTest.class.getResource("/dist").toURI()).toPath();
        try (Stream<Path> s = Files.walk(dist)) {
            // Files.walk visits a directory before its contents, so each target folder exists
            // before any file is copied into it.
            for (Path p : (Iterable<Path>) s::iterator) {
                // Resolving the relative path's string places each entry at the same position
                // under the temporary folder.
                Path to = dir.resolve(dist.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        System.setProperty("VDISTDIR", dir.toString());
        System.setProperty("VINSTDIR", dir.toString());
        List<AuditData> records = new ArrayList<AuditData>();
        // The listener is added before the Service is built, so the start record is captured.
        Audit.addListener(records::add);
        Properties props = new Properties();
        props.setProperty("pvalue", "");
        String url = "federated:file:///" + dir.resolve("conf/es/gateway/configs.xml");

        // The first argument, 0, is passed the same way the launchers pass port 0 through
        // host.port.
        Service s = new Service(0, url, props, "gateway", "gateway", "instance-1", "group-1", "Gateway", "Group", "domain-1");
        assertSame(s, Service.getInstance());
        assertEquals("7.7.20240530", com.fenlefen.store.util.Versioner.getVersion(s.getStore()));
        // Event id 2 marks the start, and its message names the gateway and its group.
        assertTrue(records.stream().anyMatch(r -> r.getEventId() == 2 && r.getMessage().contains("'Gateway' on group 'Group' started")));

        s.fini();
        // After fini, getInstance returns null, so a new Service could be built in the same
        // process.
        assertNull(Service.getInstance());
        // Event id 6 marks the stop.
        assertTrue(records.stream().anyMatch(r -> r.getEventId() == 6 && r.getMessage().contains("stopped")));
    }
}
