package com.fenlefen.jms;

import com.fenlefen.host.Launcher;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The gateway started through the launcher on its shipped configuration, with every port of the
 * shipped transports (broker, pollers' peers, file service) moved to a free port so that tests
 * running at the same time do not meet, and with other values of transports.xml replaced as a
 * test asks.
 */
public class TransportsGateway {
    private static final String[] SHIPPED_PORTS = { "61616", "3110", "2121", "2021", "9324" };

    public final Launcher launcher;
    private final Map<String, Integer> ports = new HashMap<String, Integer>();

    /** Starts the gateway in dir; replacements are pairs (text of transports.xml, new text). */
    public TransportsGateway(Path dir, String... replacements) throws Exception {
        Path dist = Paths.get(TransportsGateway.class.getResource("/dist").toURI());
        try (Stream<Path> s = Files.walk(dist)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path to = dir.resolve(dist.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(to);
                else
                    Files.copy(p, to);
            }
        }
        Path transports = dir.resolve("conf/es/gateway/transports.xml");
        String xml = new String(Files.readAllBytes(transports), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2)
            xml = xml.replace(replacements[i], replacements[i + 1]);
        for (String p : SHIPPED_PORTS) {
            ports.put(p, freePort());
            xml = xml.replace("\"" + p + "\"", "\"" + ports.get(p) + "\"").replace(":" + p + "\"", ":" + ports.get(p) + "\"");
        }
        Files.write(transports, xml.getBytes(StandardCharsets.UTF_8));
        System.setProperty("host.port", "0");
        launcher = new Launcher("gateway", dir.toFile());
        launcher.start();
    }

    /** The port that this gateway uses in place of a shipped one. */
    public int port(int shipped) {
        return ports.get(String.valueOf(shipped));
    }

    public void stop() {
        launcher.stop();
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
