/*
 * Builds two small entity stores, an old and a new configuration, each with its policies nested in
 * an Inner container under Policies. It checks that PolicyAuditRetriever sorts policy names into
 * created, modified and removed lists. A second test writes an audit log with a blank line between
 * two JSON events and reads it back through AuditFileReader, filtered by user.
 */
package com.fenlefen.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * After a configuration load the policies of the old and new configurations are compared for
 * the policy audit records (created, modified, removed). Audit log files are read back with a filter.
 */
public class PolicyAuditRetrieverTest {
    /**
     * Minimal type definitions: containers, policies and the one filter type are each keyed by
     * name, and only SetAttributeFilter has a second field, attributeValue, which the tests vary.
     */
    static final String TYPES = "<entityType name='CircuitContainer' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/></entityType>"
            + "<entityType name='FilterCircuit' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/></entityType>"
            + "<entityType name='SetAttributeFilter' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/>"
            + "<field name='attributeValue' type='string' cardinality='1'/></entityType>";

    @TempDir
    Path dir;

    /**
     * Each call gets its own directory, so the old and new stores share no files; configs.xml
     * federates the single primary store p.xml, and the store is connected before it is returned.
     */
    EntityStore store(String name, String policies) throws Exception {
        Path d = Files.createDirectories(dir.resolve(name));
        Files.writeString(d.resolve("configs.xml"), "<configs><store id='p' type='PrimaryStore' url='p.xml'/></configs>");
        Files.writeString(d.resolve("p.xml"), "<entityStoreData>" + TYPES + "<entity type='CircuitContainer'><fval name='name' value='Policies'/>"
                + "<entity type='CircuitContainer'><fval name='name' value='Inner'/>" + policies + "</entity></entity></entityStoreData>");
        String url = "federated:file:///" + d.resolve("configs.xml");
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());
        return es;
    }

    /**
     * A policy holding one filter named Set; two policies built with the same name but different
     * values differ only inside that filter.
     */
    static String policy(String name, String value) {
        return "<entity type='FilterCircuit'><fval name='name' value='" + name + "'/>"
                + "<entity type='SetAttributeFilter'><fval name='name' value='Set'/><fval name='attributeValue' value='" + value + "'/></entity></entity>";
    }

    @Test
    public void policiesAreReportedByKeyAndByTheirFilters() throws Exception {
        // Kept is identical in both stores, Changed differs only in its filter's attributeValue (1
        // becomes 2), Gone exists only before and New only after.
        EntityStore before = store("old", policy("Kept", "1") + policy("Changed", "1") + policy("Gone", "1"));
        EntityStore after = store("new", policy("Kept", "1") + policy("Changed", "2") + policy("New", "1"));

        PolicyAuditRetriever.PolicyAuditReport report = new PolicyAuditRetriever(before, after).generateReport();
        assertEquals(Collections.singletonList("New"), report.getCreated());
        // Changed is reported as modified although its own fields are equal, so the comparison has
        // to reach into its child filter.
        assertEquals(Arrays.asList("Changed"), report.getModified());
        assertEquals(Collections.singletonList("Gone"), report.getRemoved());
    }

    @Test
    public void filteredAuditReadKeepsTheEventsAroundAnEmptyLine() throws Exception {
        Path logs = Files.createDirectories(dir.resolve("audit"));
        Files.write(logs.resolve("audit.log"), Arrays.asList(
                "{\"timestamp\":1000,\"eventId\":1,\"message\":\"first\",\"user\":\"admin\",\"outcome\":\"success\"}",
                "",
                "{\"timestamp\":2000,\"eventId\":2,\"message\":\"second\",\"user\":\"admin\",\"outcome\":\"success\"}"));
        AuditFileReader reader = new AuditFileReader(logs.toFile());
        reader.setUser("admin");

        String json = reader.readAuditMessages();
        // Both events match user admin, so a count of 2 shows the blank line is skipped without
        // losing either neighbour; the JSON text serves as the failure message.
        assertEquals(2, new ObjectMapper().readTree(json).get("events").size(), json);
    }
}
