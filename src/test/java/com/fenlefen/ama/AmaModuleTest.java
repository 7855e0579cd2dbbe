/*
 * Starts the gateway on its shipped configuration and checks the embedded message broker from both
 * sides. A JMS client connects through the broker's JNDI context and sends to a queue, then the
 * admin REST resource lists, reads and purges that queue. A second test swaps in a refusing
 * authentication policy and expects the connection attempt to fail with the policy's own message.
 * Each test builds its gateway in the temporary folder and stops it in a finally block, so broker
 * and ports are released even when an assertion fails.
 */
package com.fenlefen.ama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.jms.TransportsGateway;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway started on its shipped configuration runs the embedded broker; JMS clients reach
 * it through the broker's JNDI context, each connection runs the authentication policy, and the
 * /ama resource served by the gateway shows and purges what the broker holds.
 */
public class AmaModuleTest {

    /**
     * JUnit makes a fresh folder for each test; it is the gateway's instance folder, so broker
     * data such as the KahaDB store is written below it.
     */
    @TempDir
    Path dir;

    /**
     * A new context for every call, built on the broker's own initial context factory; it looks up
     * both the connection factory and the queues.
     */
    private static InitialContext jndi() throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fenlefen.ama.jndi.InitialContextFactory");
        return new InitialContext(env);
    }

    /** A connection through the broker's JNDI context, retried while the broker starts. */
    private static Connection connect() throws Exception {
        ConnectionFactory factory = (ConnectionFactory) jndi().lookup("connectionFactory");
        // Makes up to 51 attempts 200 ms apart, about ten seconds, because the broker may still be
        // starting; on the last attempt the failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                Connection c = factory.createConnection("alice", "secret");
                c.start();
                return c;
            } catch (JMSException e) {
                // A failure whose message is exactly "Connection refused" is rethrown at once, so
                // the refusal test gets the policy's answer without sitting through the retries.
                if (i == 50 || "Connection refused".equals(e.getMessage()))
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    private static JsonNode call(TransportsGateway gateway, String method, String path) throws Exception {
        // The URL uses the first port the gateway's launcher reports, and the call authenticates
        // with HTTP Basic as the admin user.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + gateway.launcher.getPorts().get(0) + "/api/ama" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:changeme".getBytes(StandardCharsets.UTF_8)));
        // Every call must answer 200; the method and path go into the failure text so a failing
        // step can be told apart.
        assertEquals(200, c.getResponseCode(), method + " " + path);
        try (InputStream in = c.getInputStream()) {
            return new ObjectMapper().readTree(in);
        }
    }

    @Test
    public void brokerTakesMessagesThatTheRestResourceLists() throws Exception {
        TransportsGateway gateway = new TransportsGateway(dir);
        try {
            Connection c = connect();
            try {
                Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
                // The queue is looked up by its JNDI name "queue.orders", but the REST listing
                // shows it under the destination name "orders".
                MessageProducer p = s.createProducer((Queue) jndi().lookup("queue.orders"));
                p.send(s.createTextMessage("one"));
                p.send(s.createTextMessage("two"));
            } finally {
                // Closed in finally so the client connection is gone before the REST checks, even
                // when a send fails.
                c.close();
            }
            JsonNode orders = null;
            // Walks the listing for the entry named "orders"; if none matches, orders stays null.
            for (JsonNode q : call(gateway, "GET", "/queues").get("queues"))
                if (q.get("destinationName").asText().equals("orders"))
                    orders = q;
            assertEquals(2, orders.get("messageCount").asInt());
            JsonNode messages = call(gateway, "GET", "/queues/orders/messages").get("messages");
            assertEquals(2, messages.size());
            assertEquals("text", messages.get(0).get("messageType").asText());
            // Purging must leave the queue empty, which the next listing checks through its
            // message count of 0.
            call(gateway, "POST", "/queues/orders/purge");
            assertEquals(0, call(gateway, "GET", "/queues/orders/messages").get("messages").size());
            // The broker keeps its data in the instance folder (VINSTDIR/messaging).
            assertTrue(Files.isDirectory(dir.resolve("messaging/Broker-group-2-instance-1/KahaDB")));
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void connectionIsRefusedWhenTheAuthenticationPolicyFails() throws Exception {
        // A policy that passes JSON only: a connection request, which has no body, fails it.
        String refuse = "<entity type='FilterCircuit' parent='/[CircuitContainer]name=Policies'>"
            + "<fval name='name' value='Refuse'/>"
            + "<fval name='start' value='/[CircuitContainer]name=Policies/[FilterCircuit]name=Refuse/[MimeTypeFilter]name=Is JSON'/>"
            + "<entity type='MimeTypeFilter'><fval name='name' value='Is JSON'/>"
            + "<entity type='MimeType'><fval name='mimeType' value='application/json'/></entity></entity></entity>";
        // The strings after the folder go in pairs: the first adds the Refuse circuit before the
        // closing tag of the entity store, and the second points the authentication circuit from
        // "Stamp reply" to "Refuse".
        TransportsGateway gateway = new TransportsGateway(dir, "</entityStoreData>", refuse + "</entityStoreData>",
            "<fval name=\"authentiationFilterCircuit\" value=\"/[CircuitContainer]name=Policies/[FilterCircuit]name=Stamp reply\"/>",
            "<fval name=\"authentiationFilterCircuit\" value=\"/[CircuitContainer]name=Policies/[FilterCircuit]name=Refuse\"/>");
        try {
            // connect is passed as a method reference, so the refusal surfaces as the JMSException
            // it rethrows.
            JMSException refused = assertThrows(JMSException.class, AmaModuleTest::connect);
            // The policy's refusal, not a socket that could not connect.
            assertEquals("Connection refused", refused.getMessage());
        } finally {
            gateway.stop();
        }
    }
}
