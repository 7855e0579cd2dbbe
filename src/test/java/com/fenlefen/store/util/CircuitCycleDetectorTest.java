/*
 * Builds small entity stores of filter circuits and checks CircuitCycleDetector against them: one
 * store whose circuits call one another, and the shipped gateway configuration. Each store is
 * opened through a federated URL by connect. findCycles returns one CycleException per report,
 * each giving the calling filter and the circuit it refers to.
 */
package com.fenlefen.store.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cycle detector walks each policy and the policies its filters call, and reports a
 * policy that calls back into one being walked; the shipped gateway configuration has none.
 */
public class CircuitCycleDetectorTest {
    @TempDir
    Path dir;

    /**
     * Gets a store for url from the factory, then connects it to the same url with empty
     * properties.
     */
    private static EntityStore connect(String url) throws Exception {
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());
        return es;
    }

    /**
     * Returns XML for a FilterCircuit named name whose start is its only filter, a
     * CircuitDelegateFilter named "Call " plus calls that points at circuit calls; circuit("A",
     * "B") gives A -> Call B -> B.
     */
    private static String circuit(String name, String calls) {
        // start holds the key path of the delegate filter nested inside this circuit, so the path
        // names the circuit first.
        String filter = "/[FilterCircuit]name=" + name + "/[CircuitDelegateFilter]name=Call " + calls;
        return "<entity type='FilterCircuit'><fval name='name' value='" + name + "'/><fval name='start' value='" + filter + "'/>"
                + "<entity type='CircuitDelegateFilter'><fval name='name' value='Call " + calls + "'/>"
                + "<fval name='circuitPK' value='/[FilterCircuit]name=" + calls + "'/></entity></entity>";
    }

    @Test
    public void policiesCallingEachOtherAreReportedAsACycle() throws Exception {
        Files.writeString(dir.resolve("configs.xml"), "<configs><store id='one' type='PrimaryStore' url='one.xml'/></configs>");
        // The schema gives an abstract Filter type, FilterCircuit and CircuitDelegateFilter, whose
        // circuitPK must be set; three circuits follow, in which A calls B, B calls A and C calls
        // A.
        Files.writeString(dir.resolve("one.xml"), "<entityStoreData>"
                + "<entityType name='Filter' extends='Entity' abstract='true'><field name='name' type='string' cardinality='1' key='true'/>"
                + "<field name='successNode' type='@Filter' cardinality='?'/><field name='failureNode' type='@Filter' cardinality='?'/></entityType>"
                + "<entityType name='FilterCircuit' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/>"
                + "<field name='start' type='@Filter' cardinality='?'/></entityType>"
                + "<entityType name='CircuitDelegateFilter' extends='Filter'><field name='circuitPK' type='@FilterCircuit' cardinality='1'/></entityType>"
                + circuit("A", "B") + circuit("B", "A") + circuit("C", "A") + "</entityStoreData>");
        EntityStore es = connect("federated:file:///" + dir.resolve("configs.xml"));
        // C calls into the loop of A and B; the loop is reported once from each of its two policies
        List<String> found = new ArrayList<String>();
        for (CircuitCycleDetector.CycleException c : new CircuitCycleDetector(es, 3).findCycles())
            found.add(c.getEntity().getStringValue("name") + " -> " + es.getEntity(c.getReference()).getStringValue("name"));
        // Sorted so the comparison does not depend on the order in which findCycles returns its
        // reports.
        Collections.sort(found);
        assertEquals("[Call A -> A, Call B -> B]", found.toString());
    }

    @Test
    public void shippedGatewayPoliciesHaveNoCycle() throws Exception {
        File fed = new File(CircuitCycleDetectorTest.class.getResource("/dist/conf/es/gateway/configs.xml").toURI());
        // The shipped configuration is read in place from the test resources and must give an
        // empty list.
        assertEquals(0, new CircuitCycleDetector(connect("federated:file:" + fed.getPath()), 3).findCycles().size());
    }
}
