package com.fenlefen.dwe.jms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.dwe.Service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * G2 and G3: the gateway started on its shipped configuration runs the embedded broker and the JMS
 * listener of queue "requests"; the Test command sends a file there and prints the reply that the
 * listener sends back on JMSReplyTo after its policy ran.
 */
public class JMSListenerTest {
    @TempDir
    Path dir;

    @Test
    @Timeout(120)
    public void testCommandGetsTheListenersReply() throws Exception {
        Path dist = new File(JMSListenerTest.class.getResource("/dist").toURI()).toPath();
        try (Stream<Path> s = Files.walk(dist)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path to = dir.resolve(dist.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(to);
                else
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // As the instance layout does: the broker's data folder under VINSTDIR.
        Files.createDirectories(dir.resolve("messaging"));
        Files.writeString(dir.resolve("conf/envSettings.props"),
            "env.BROKER.SHAREDDIRECTORY=" + dir.resolve("messaging").toString().replace("\\", "\\\\") + "\n");
        System.setProperty("VDISTDIR", dir.toString());
        System.setProperty("VINSTDIR", dir.toString());
        Properties props = new Properties();
        props.setProperty("pvalue", "");
        Service service = new Service(0, "federated:file:///" + dir.resolve("conf/es/gateway/configs.xml"), props,
            "gateway", "gateway", "instance-1", "group-2", "Gateway", "Group", "domain-1");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            Path request = Files.writeString(dir.resolve("request.txt"), "order 42");
            System.setOut(new PrintStream(printed, true));
            com.fenlefen.dwe.jms.Test.main(new String[] { "-d", "queue.requests", "-f", request.toString() });
        } finally {
            System.setOut(out);
            service.fini();
        }
        String reply = printed.toString(StandardCharsets.UTF_8);
        assertTrue(reply.contains("order 42"), reply);
    }
}
