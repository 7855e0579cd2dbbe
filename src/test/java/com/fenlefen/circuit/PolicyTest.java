/*
 * Loads the shipped gateway stores once into a shared solution pack and runs the Greet JSON policy
 * through InvocationEngine with three messages: a JSON body, an XML body, and a content.body that
 * is not a Body at all. A fourth test builds a one-filter circuit in code to see what happens when
 * a circuit with its own fault handler fails. Inputs go in, and results come out, as message
 * attributes, and the integer returned by processMessage is checked as well.
 */
package com.fenlefen.circuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.circuit.contentfiltering.MatchMimeMessageProcessor;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.precipitate.ESSolutionPack;
import com.fenlefen.precipitate.SolutionPack;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shipped gateway policy "Greet JSON" run by the engine: success path with a selector and a
 * called policy, failure path, abort with the policy's fault handler.
 */
public class PolicyTest {

    /**
     * Static so the directory lives as long as the pack built in loadShippedPolicies, which all
     * tests share.
     */
    @TempDir
    static Path dir;

    static SolutionPack pack;

    @BeforeAll
    static void loadShippedPolicies() throws Exception {
        Path conf = Paths.get(PolicyTest.class.getResource("/dist/conf/es/gateway/circuit.xml").toURI()).getParent();
        // Only these three shipped stores are copied, and the configs.xml written below federates
        // exactly them as primary stores.
        Files.copy(conf.resolve("es.xml"), dir.resolve("es.xml"));
        Files.copy(conf.resolve("host.xml"), dir.resolve("host.xml"));
        Files.copy(conf.resolve("circuit.xml"), dir.resolve("circuit.xml"));
        Files.writeString(dir.resolve("configs.xml"), "<configs><store id='es' type='PrimaryStore' url='es.xml'/>"
            + "<store id='host' type='PrimaryStore' url='host.xml'/><store id='circuit' type='PrimaryStore' url='circuit.xml'/></configs>");
        String url = "federated:file:///" + dir.resolve("configs.xml");
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());
        // The same cache the Service gives its packs: each filter runs in its own processor class.
        pack = new ESSolutionPack(es, null, new CircuitCache() {
            public FilterContainerImpl create(Filter f, ESPK circuitPK)
                throws InstantiationException, IllegalAccessException, ClassNotFoundException {
                return forClass(f.getMessageProcessorClass(), f, circuitPK);
            }
        });
    }

    static Circuit policy(String name) throws Exception {
        // Policies are looked up by their key path under the Policies container, so renaming a
        // shipped policy breaks the lookup here.
        return pack.getCircuit(pack.getStore().decodePK("/[CircuitContainer]name=Policies/[FilterCircuit]name=" + name));
    }

    /**
     * Every request carries subject id alice, which the success test expects back in the greeting.
     */
    static Message request(String contentType, String text) {
        Message m = new Message(null, PolicyTest.class);
        m.put("content.body", Body.create(new HeaderSet(), new ContentType(ContentType.Authority.MIME, contentType),
            new ByteArrayContentSource(text.getBytes(StandardCharsets.UTF_8))));
        m.put("authentication.subject.id", "alice");
        return m;
    }

    static int run(Circuit c, Message m) {
        // The context gets a GenericFaultProcessor here, unlike the last test, which passes null
        // and relies on the handler set on the circuit.
        return InvocationEngine.processMessage(new InvocationContext(PolicyTest.class, new GenericFaultProcessor(), c), m);
    }

    @Test
    public void jsonIsGreetedThroughSelectorAndCalledPolicy() throws Exception {
        Message m = request("application/json", "{}");
        assertEquals(2, run(policy("Greet JSON"), m));
        assertEquals("Hello alice", m.get("greeting"));
        assertEquals("Stamp reply", m.get("reply.policy"));
        assertEquals(200, m.get("http.response.status"));
    }

    @Test
    public void otherContentTakesTheFailurePath() throws Exception {
        Message m = request("text/xml", "<a/>");
        // The same return value as the success path: the policy's own failure branch sets the 415
        // response, and no greeting is made.
        assertEquals(2, run(policy("Greet JSON"), m));
        assertEquals("Unsupported Media Type", m.get("http.response.info"));
        assertEquals(415, m.get("http.response.status"));
        assertNull(m.get("greeting"));
    }

    @Test
    public void abortRunsThePolicyFaultHandlerNotTheLastChance() throws Exception {
        Message m = new Message(null, PolicyTest.class);
        // A plain string where a Body is expected makes the policy abort instead of taking a
        // branch.
        m.put("content.body", "not a body");
        assertEquals(1, run(policy("Greet JSON"), m));
        assertTrue(m.get("circuit.exception") instanceof CircuitAbortException);
        assertTrue(((String) m.get("http.response.info")).startsWith("Policy failed: "));
        // No status is set on this path, only the failure text in http.response.info.
        assertNull(m.get("http.response.status"));
    }

    @Test
    public void failedCircuitRunsItsFaultHandlerAndReportsFailure() throws Exception {
        // The match filter gets an empty list of content types, so the JSON request matches none
        // and the filter fails.
        SyntheticCircuit c = new SyntheticCircuit("refuse", new FilterContainerImpl[] {
            new MatchMimeMessageProcessor(Collections.<ContentType>emptyList()) });
        c.setFaultHandler(new GenericFaultProcessor());
        Message m = request("application/json", "{}");
        // The context has no fault processor, so the one set on the circuit is the only handler
        // involved.
        assertEquals(3, InvocationEngine.processMessage(new InvocationContext(this, null, c), m));
        assertEquals(500, m.get("http.response.status"));
    }
}
