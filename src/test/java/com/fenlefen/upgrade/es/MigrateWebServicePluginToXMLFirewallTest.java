/*
 * Copies four shipped gateway stores into a temporary directory, adds a listeners store and runs
 * MigrateWebServicePluginToXMLFirewall on the federation. It then checks the XMLFirewall entities
 * under listener Default. copyGatewayStores must run before migrate, which writes the listeners
 * store and configs.xml, creates the wspolicy resource files under the directory VDISTDIR is set
 * to, connects and migrates. The first test checks conflict marking and the firewall count; the
 * second swaps the first data field of sec.xml for a WSDL with two ports and checks that a
 * plugin's child entity is copied under each resulting firewall.
 */
package com.fenlefen.upgrade.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.fed.FederatedEntityStore;
import com.fenlefen.es.util.ShorthandKeyFinder;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Web service listeners of the shipped web service become XML firewalls, one per path; a path in
 * use already gets the conflict mark.
 */
public class MigrateWebServicePluginToXMLFirewallTest {
	@TempDir
	Path dir;

	/**
	 * Key path of web service Greeter, which both plugins refer to; it is not defined in
	 * LISTENERS, so it is looked up in the copied gateway stores.
	 */
	private static final String GREETER = "/[WebServiceRepository]name=Web Service Repository/[WebServiceGroup]name=Web Services/[WebService]name=Greeter";

	/**
	 * Listener Default already has a firewall at /services/greeter and holds two plugins for
	 * Greeter: From WSDL, with resolverMode fromWSDL and method POST, and Specified, with path
	 * /custom. XMLFirewall is keyed by uriprefix, so two firewalls cannot share a path.
	 */
	private static final String LISTENERS = "<entityStoreData>"
			+ "<entityType name='Listener' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/></entityType>"
			+ "<entityType name='WebServicePlugin' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/>"
			+ "<field name='webService' type='@WebService' cardinality='1'/><field name='resolverMode' type='string' cardinality='?'/>"
			+ "<field name='specifiedURL' type='string' cardinality='?'/><field name='corsUsage' type='string' cardinality='?'/>"
			+ "<field name='httpMethod' type='string' cardinality='?'/><field name='pathMatching' type='string' cardinality='?'/>"
			+ "<field name='logMask' type='integer' cardinality='1' default='0'/><field name='payloadMask' type='integer' cardinality='1' default='0'/>"
			+ "<field name='enabled' type='boolean' cardinality='1' default='1'/><field name='evaluate' type='boolean' cardinality='1' default='0'/>"
			+ "<field name='filterCircuit' type='@Entity' cardinality='?'/></entityType>"
			+ "<entityType name='XMLFirewall' extends='Entity'><field name='uriprefix' type='string' cardinality='1' key='true'/>"
			+ "<field name='corsUsage' type='string' cardinality='?'/><field name='httpMethod' type='string' cardinality='?'/>"
			+ "<field name='pathMatching' type='string' cardinality='?'/><field name='logMask' type='integer' cardinality='1' default='0'/>"
			+ "<field name='payloadMask' type='integer' cardinality='1' default='0'/><field name='enabled' type='boolean' cardinality='1' default='1'/>"
			+ "<field name='evaluate' type='boolean' cardinality='1' default='0'/><field name='filterCircuit' type='@Entity' cardinality='?'/></entityType>"
			+ "<entity type='Listener'><fval name='name' value='Default'/>"
			+ "<entity type='XMLFirewall'><fval name='uriprefix' value='/services/greeter'/></entity>"
			+ "<entity type='WebServicePlugin'><fval name='name' value='From WSDL'/><fval name='resolverMode' value='fromWSDL'/>"
			+ "<fval name='httpMethod' value='POST'/><fval name='webService' value='" + GREETER + "'/></entity>"
			+ "<entity type='WebServicePlugin'><fval name='name' value='Specified'/><fval name='resolverMode' value='specifiedURL'/>"
			+ "<fval name='specifiedURL' value='/custom'/><fval name='webService' value='" + GREETER + "'/></entity>"
			+ "</entity></entityStoreData>";

	@Test
	public void webServicePluginsBecomeXmlFirewallsPerPath() throws Exception {
		copyGatewayStores();
		EntityStore es = migrate(LISTENERS);

		ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
		// The path of From WSDL meets the existing firewall at /services/greeter, so its new
		// firewall gets the conflict mark in front of the path; the POST method shows it was made
		// from that plugin.
		Entity renamed = shkf.getEntity("/[Listener]name=Default/[XMLFirewall]uriprefix=" + ShorthandKeyFinder.escape("/*** Path conflict *** /services/greeter"));
		assertNotNull(renamed);
		assertEquals("POST", renamed.getStringValue("httpMethod"));
		// Specified gets a firewall at its given URL.
		assertNotNull(shkf.getEntity("/[Listener]name=Default/[XMLFirewall]uriprefix=" + ShorthandKeyFinder.escape("/custom")));
		// Three firewalls: the one already there plus one for each plugin.
		assertEquals(3, shkf.getEntities("/[Listener]name=Default/[XMLFirewall]").size());
	}

	@Test
	public void everyFirewallOfAPluginGetsItsFilters() throws Exception {
		// Service Greeter with ports A and B on one binding, at paths /one and /two.
		String wsdl = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:tns='urn:greeter' targetNamespace='urn:greeter'>"
				+ "<message name='m'/><portType name='P'><operation name='greet'><input message='tns:m'/><output message='tns:m'/></operation></portType>"
				+ "<binding name='GreeterSoapBinding' type='tns:P'><soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
				+ "<operation name='greet'><input><soap:body use='literal'/></input><output><soap:body use='literal'/></output></operation></binding>"
				+ "<service name='Greeter'><port name='A' binding='tns:GreeterSoapBinding'><soap:address location='http://localhost:8080/one'/></port>"
				+ "<port name='B' binding='tns:GreeterSoapBinding'><soap:address location='http://localhost:8080/two'/></port></service></definitions>";
		copyGatewayStores();
		// Replaces the value of the first data field in the copied sec.xml with this WSDL in
		// Base64; the regex stops at the value's closing quote.
		Files.writeString(dir.resolve("sec.xml"), Files.readString(dir.resolve("sec.xml"))
				.replaceFirst("<fval name=\"data\" value=\"[^\"]*", "<fval name=\"data\" value=\"" + Base64.getEncoder().encodeToString(wsdl.getBytes())));
		// Inserts a child entity named filter into the From WSDL plugin just before it closes; the
		// matched text occurs only there, after that plugin's webService value.
		EntityStore es = migrate(LISTENERS.replace("value='" + GREETER + "'/></entity><entity type='WebServicePlugin'>",
				"value='" + GREETER + "'/><entity type='Listener'><fval name='name' value='filter'/></entity></entity><entity type='WebServicePlugin'>"));

		ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
		for (String path : new String[] {"/one", "/two"})
			assertNotNull(shkf.getEntity("/[Listener]name=Default/[XMLFirewall]uriprefix=" + ShorthandKeyFinder.escape(path) + "/[Listener]name=filter"), path);
	}

	/**
	 * Copies each of the four shipped stores into dir, so the migration changes copies and not the
	 * test resources.
	 */
	private void copyGatewayStores() throws Exception {
		for (String f : new String[] {"es.xml", "host.xml", "circuit.xml", "sec.xml"})
			try (InputStream in = getClass().getResourceAsStream("/dist/conf/es/gateway/" + f)) {
				Files.copy(in, dir.resolve(f), StandardCopyOption.REPLACE_EXISTING);
			}
	}

	/** Runs the migration on the copied gateway stores plus a store of the given listeners. */
	private EntityStore migrate(String listeners) throws Exception {
		Files.writeString(dir.resolve("listeners.xml"), listeners);
		// Federates the four copied stores with the listeners store.
		Files.writeString(dir.resolve("configs.xml"), "<configs><store id='es' type='PrimaryStore' url='es.xml'/>"
				+ "<store id='host' type='PrimaryStore' url='host.xml'/><store id='circuit' type='PrimaryStore' url='circuit.xml'/>"
				+ "<store id='sec' type='PrimaryStore' url='sec.xml'/><store id='l' type='PrimaryStore' url='listeners.xml'/></configs>");
		// Writes an empty resources.properties under system/conf/wspolicy/policies/endpoint and
		// under .../message, inside the directory VDISTDIR is set to next.
		for (String t : new String[] {"endpoint", "message"}) {
			Path p = Files.createDirectories(dir.resolve("system/conf/wspolicy/policies").resolve(t));
			Files.writeString(p.resolve("resources.properties"), "");
		}
		// A JVM-wide system property, set before the store is opened and the migration runs, and
		// left set after the test.
		System.setProperty("VDISTDIR", dir.toString());
		EntityStore es = new FederatedEntityStore();
		es.connect("federated:file:///" + dir.resolve("configs.xml"), new Properties());

		new MigrateWebServicePluginToXMLFirewall().run(es, "WebServicePlugin", "", es);
		return es;
	}
}
