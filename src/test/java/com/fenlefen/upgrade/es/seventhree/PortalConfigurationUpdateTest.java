/*
 * Starts from a primary store with no entities and runs the default Portal API policy step twice,
 * each time on a new instance. It then checks the circuit at the class's DEFAULT_PORTAL_API key:
 * its start is a service context, whose success node delegates to the default routing template,
 * and the circuit has exactly two children.
 */
package com.fenlefen.upgrade.es.seventhree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.fed.FederatedEntityStore;
import com.fenlefen.es.util.ShorthandKeyFinder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The 7.3 upgrade step adds the default policy of Portal-registered APIs once: a service context
 * then a delegation to the default routing policy.
 */
public class PortalConfigurationUpdateTest {
	@TempDir
	Path dir;

	@Test
	public void addsTheDefaultPortalApiPolicyOnce() throws Exception {
		Files.writeString(dir.resolve("p.xml"), "<entityStoreData/>");
		Files.writeString(dir.resolve("configs.xml"), "<configs><store id='p' type='PrimaryStore' url='p.xml'/></configs>");
		EntityStore es = new FederatedEntityStore();
		es.connect("federated:file:///" + dir.resolve("configs.xml"), new Properties());

		new PortalConfigurationUpdate(es).createDefaultPortalApiPolicy();
		// This second run tests that the policy is added only once, since a duplicate context or
		// delegation would raise the child count checked at the end.
		new PortalConfigurationUpdate(es).createDefaultPortalApiPolicy();

		ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
		Entity circuit = shkf.getEntity(PortalConfigurationUpdate.DEFAULT_PORTAL_API);
		Entity context = es.getEntity(circuit.getReferenceValue("start"));
		// The field reads back as the literal ${api.name} text.
		assertEquals("${api.name}", context.getStringValue("serviceName"));
		Entity delegate = es.getEntity(context.getReferenceValue("successNode"));
		assertEquals(shkf.getEntity("/[CircuitContainer]name=Generated Policies/[CircuitContainer]name=REST API's"
				+ "/[CircuitContainer]name=Templates/[FilterCircuit]name=Default URL-based Routing").getPK(), delegate.getReferenceValue("circuitPK"));
		// Two children means the repeated call added no second context or delegation.
		assertEquals(2, es.listChildren(circuit.getPK(), null).size());
	}
}
