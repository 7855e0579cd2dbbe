package com.fenlefen.ama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenlefen.ama.rest.AMARestServlet;
import com.fenlefen.ama.rest.bean.DestinationInfo;
import com.fenlefen.ama.rest.bean.MessagesContainer;
import com.fenlefen.circuit.CircuitCache;
import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.precipitate.ESSolutionPack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * G1: the shipped embedded broker module starts the broker on 127.0.0.1, JMS clients reach it
 * through the module's JNDI context, each connection runs the authentication policy, and the /ama
 * resource shows what the broker holds.
 */
public class AmaModuleTest {

    private static final List<String> NONE = Collections.emptyList();

    @TempDir
    Path dir;

    /** The shipped configuration (base, certificates, policies, transports) with the broker's data in dir. */
    private ESSolutionPack shippedPack(String authPolicy) throws Exception {
        // The folders that the host sets.
        System.setProperty("VDISTDIR", dir.toString());
        System.setProperty("VINSTDIR", dir.toString());
        // The group and instance that the running service gives the broker (its name and registry).
        System.setProperty("env.BROKER.GROUP", "group-2");
        System.setProperty("env.BROKER.INSTANCE", "instance-1");
        Path conf = Paths.get(AmaModuleTest.class.getResource("/dist/conf/es/gateway/transports.xml").toURI()).getParent();
        Path store = Files.createDirectories(dir.resolve("conf"));
        StringBuilder configs = new StringBuilder("<configs>");
        for (String f : new String[] { "es", "sec", "circuit", "transports" }) {
            Files.copy(conf.resolve(f + ".xml"), store.resolve(f + ".xml"));
            configs.append("<store id='").append(f).append("' type='PrimaryStore' url='").append(f).append(".xml'/>");
        }
        Files.writeString(store.resolve("configs.xml"), configs + "</configs>");
        String url = "federated:file:///" + store.resolve("configs.xml");
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());
        Entity broker = es.getEntity(es.decodePK("/[EmbeddedActiveMQ]name=Embedded ActiveMQ"));
        broker.setStringField("sharedDirectory", Files.createDirectories(dir.resolve("messaging")).toString());
        es.updateEntity(broker);
        if (authPolicy.equals("Refuse")) {
            // A policy that passes JSON only: a connection request, which has no body, fails it.
            ESPK policies = es.decodePK("/[CircuitContainer]name=Policies");
            Entity refuse = new Entity(es.getTypeForName("FilterCircuit"));
            refuse.setStringField("name", "Refuse");
            ESPK refusePK = es.addEntity(policies, refuse);
            Entity isJson = new Entity(es.getTypeForName("MimeTypeFilter"));
            isJson.setStringField("name", "Is JSON");
            ESPK isJsonPK = es.addEntity(refusePK, isJson);
            Entity json = new Entity(es.getTypeForName("MimeType"));
            json.setStringField("mimeType", "application/json");
            es.addEntity(isJsonPK, json);
            refuse = es.getEntity(refusePK);
            refuse.setReferenceField("start", isJsonPK);
            es.updateEntity(refuse);
        }
        broker = es.getEntity(broker.getPK());
        broker.setReferenceField("authentiationFilterCircuit",
            es.decodePK("/[CircuitContainer]name=Policies/[FilterCircuit]name=" + authPolicy));
        es.updateEntity(broker);
        return new ESSolutionPack(es, new PasswordCipher(""), new CircuitCache() {
            public FilterContainerImpl create(Filter f, ESPK circuitPK)
                throws InstantiationException, IllegalAccessException, ClassNotFoundException {
                return forClass(f.getMessageProcessorClass(), f, circuitPK);
            }
        });
    }

    private static AmaModule start(ESSolutionPack pack) throws Exception {
        AmaModule module = new AmaModule();
        module.load(null, "EmbeddedActiveMQ");
        module.configure(pack, pack.getEntity("/[EmbeddedActiveMQ]name=Embedded ActiveMQ"));
        return module;
    }

    /** A connection through the broker's JNDI context, retried while the broker starts. */
    private static Connection connect() throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fenlefen.ama.jndi.InitialContextFactory");
        ConnectionFactory factory = (ConnectionFactory) new InitialContext(env).lookup("connectionFactory");
        for (int i = 0; ; i++) {
            try {
                Connection c = factory.createConnection("alice", "secret");
                c.start();
                return c;
            } catch (JMSException e) {
                if (i == 50 || "Connection refused".equals(e.getMessage()))
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    @Test
    public void brokerTakesMessagesThatTheRestResourceLists() throws Exception {
        AmaModule module = start(shippedPack("Stamp reply"));
        try {
            Connection c = connect();
            try {
                Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
                Queue q = (Queue) new InitialContext(new Hashtable<String, String>(Collections.singletonMap(
                    Context.INITIAL_CONTEXT_FACTORY, "com.fenlefen.ama.jndi.InitialContextFactory"))).lookup("queue.orders");
                MessageProducer p = s.createProducer(q);
                p.send(s.createTextMessage("one"));
                p.send(s.createTextMessage("two"));
            } finally {
                c.close();
            }
            AMARestServlet rest = new AMARestServlet();
            DestinationInfo orders = rest.listQueues().getQueues().stream()
                .filter(d -> d.getDestinationName().equals("orders")).findFirst().get();
            assertEquals(2, orders.getMessageCount());
            Response listed = rest.listQueue("orders", 0, "", NONE, NONE, NONE);
            assertEquals(200, listed.getStatus());
            MessagesContainer messages = (MessagesContainer) listed.getEntity();
            assertEquals(2, messages.getMessages().size());
            assertEquals("text", messages.getMessages().get(0).getMessageType());
            assertEquals(200, rest.purgeQueue("orders").getStatus());
            assertEquals(0, ((MessagesContainer) rest.listQueue("orders", 0, "", NONE, NONE, NONE).getEntity()).getMessages().size());
        } finally {
            module.unload();
        }
    }

    @Test
    public void connectionIsRefusedWhenTheAuthenticationPolicyFails() throws Exception {
        AmaModule module = start(shippedPack("Refuse"));
        try {
            JMSException refused = assertThrows(JMSException.class, AmaModuleTest::connect);
            // The policy's refusal, not a socket that could not connect.
            assertEquals("Connection refused", refused.getMessage());
        } finally {
            module.unload();
        }
    }
}
