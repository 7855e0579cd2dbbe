package com.fenlefen.emt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A gateway in container mode joins the node manager's topology by its own registration
 * (over the node manager's HTTPS interface) and stays there past the node manager's gateway monitor
 * because it keeps registering; the node manager's router reaches it over TLS on the management port
 * it registers. Each program has its own folder and hosts file: the node manager's
 * host is the machine's name (127.0.0.1), the gateway's address is 127.0.0.2, a second host; the
 * gateway keeps its configured ports, as its registration names them.
 */
public class ContainerModeTest {
    @TempDir
    File dir;
    int port;

    Process start(String program, String address, String port, String... env) throws IOException {
        File hosts = new File(dir, program + "-hosts");
        Files.write(hosts.toPath(), (address + " " + InetAddress.getLocalHost().getHostName() + "\n127.0.0.1 localhost\n")
                .getBytes(StandardCharsets.UTF_8));
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djdk.net.hosts.file=" + hosts, "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), "com.fenlefen.host.Launcher", program, new File(dir, program).getPath());
        if (port != null) pb.command().add(1, "-Dhost.port=" + port);
        pb.environment().put("EMT_ENABLED", "true");
        for (int i = 0; i < env.length; i += 2) {
            pb.environment().put(env[i], env[i + 1]);
        }
        return pb.redirectErrorStream(true).redirectOutput(new File(dir, program + ".log")).start();
    }

    String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:changeme".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(" ", "");
        }
    }

    @Test
    public void registeringGatewayJoinsAndStaysInTheTopology() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        long started = System.currentTimeMillis();
        Process nm = start("nodemanager", "127.0.0.1", "" + port, "EMT_TOPOLOGY_TTL", "1");
        Process gw = null;
        try {
            String topology = "";
            for (int i = 0; i < 120 && topology.isEmpty(); i++) {
                Thread.sleep(1000);
                try {
                    topology = get("/api/topology");
                } catch (IOException notYet) {
                    assertTrue(nm.isAlive());
                }
            }
            gw = start("gateway", "127.0.0.2", null, "EMT_ANM_HOSTS", "127.0.0.1:" + (port + 1), "EMT_POLL_INTERVAL", "1");
            for (int i = 0; i < 120 && !topology.contains("instance-1"); i++) {
                Thread.sleep(1000);
                assertTrue(gw.isAlive());
                topology = get("/api/topology");
            }
            assertTrue(topology.contains("\"name\":\"127.0.0.2\""), topology);
            assertTrue(topology.contains("\"id\":\"instance-1\""), topology);
            String name = get("/api/router/service/instance-1/api/management/servicename");
            assertTrue(name.contains("\"result\":\"APIGateway1\""), name);
            // the monitor runs 60 and 90 s after the node manager started; a gateway silent for more
            // than the time to live (1 s) and its buffers is gone by the second run
            Thread.sleep(Math.max(0, started + 95_000 - System.currentTimeMillis()));
            assertTrue(get("/api/topology").contains("\"id\":\"instance-1\""), get("/api/topology"));
        } finally {
            if (gw != null) {
                gw.destroy();
                gw.waitFor();
            }
            nm.destroy();
            nm.waitFor();
        }
    }
}
