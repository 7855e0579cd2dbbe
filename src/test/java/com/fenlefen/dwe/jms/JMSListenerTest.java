/*
 * Starts the transports gateway with its embedded broker, then runs the Test command-line tool to
 * send a file to queue.requests while System.out is captured. The test checks that the printed
 * reply contains the file's text. A creation listener hooks every message made by a JMSConsumer
 * and records, after each circuit, the circuit name, its result and the message's protocol type,
 * so the test can also check which policy ran.
 */
package com.fenlefen.dwe.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageCreationListener;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.config.Circuit;
import com.fenlefen.jms.TransportsGateway;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway started on its shipped configuration runs the embedded broker and the JMS
 * listener of queue "requests"; the Test command sends a file there and prints the reply that the
 * listener sends back on JMSReplyTo after its policy ran.
 */
public class JMSListenerTest {
    @TempDir
    Path dir;

    @Test
    @Timeout(120)
    public void testCommandGetsTheListenersReply() throws Exception {
        final BlockingQueue<String> runs = new LinkedBlockingQueue<String>();
        MessageCreationListener l = new MessageCreationListener() {
            public void messageCreated(Message m, Object source) {
                // Only messages created by a JMSConsumer get the circuit hook, so other messages
                // leave the queue untouched.
                if (source instanceof JMSConsumer) {
                    m.addMessageListener(new MessageListenerAdapter() {
                        public void postCircuitInvocation(Circuit c, Message msg, Object context, boolean result) {
                            runs.add(c.getName() + " " + result + " " + msg.get("message.protocol.type"));
                        }
                    });
                }
            }
        };
        // The creation listener is global, so it is removed in the finally block to keep it out of
        // later tests.
        Message.addCreationListener(l);
        TransportsGateway gateway = new TransportsGateway(dir);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            Path request = Files.writeString(dir.resolve("request.txt"), "order 42");
            // Output is captured with autoflush so everything Test.main prints reaches the buffer.
            System.setOut(new PrintStream(printed, true));
            // Sends the file's text to queue.requests with a contentType of text/plain.
            com.fenlefen.dwe.jms.Test.main(new String[] { "-d", "queue.requests", "-a", "contentType", "text/plain", "-f", request.toString() });
        } finally {
            // System.out is restored before the gateway stops, even when Test.main throws.
            System.setOut(out);
            gateway.stop();
            Message.removeCreationListener(l);
        }
        String reply = printed.toString(StandardCharsets.UTF_8);
        assertTrue(reply.contains("order 42"), reply);
        // poll does not wait; the record is expected because the reply was printed only after the
        // listener's policy ran.
        assertEquals("Stamp reply true jms", runs.poll());
    }
}
