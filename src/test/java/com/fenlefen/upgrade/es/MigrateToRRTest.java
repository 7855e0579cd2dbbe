/*
 * Runs the WSDL-to-resource-repository migration and the SOAP version migration on small stores of
 * the older entity layout, then reads the results back by shorthand key. store writes a
 * configs.xml in a subdirectory naming the given files as primary stores and returns its federated
 * URL; each test writes the store files itself. The first test takes the repository types from
 * copies of four shipped gateway stores and follows web service, resource set, URI map and
 * resource in turn. The second test adds a filter store and checks the operation reference added
 * for SOAP 1.2.
 */
package com.fenlefen.upgrade.es;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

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
 * The schema-to-resource-repository migration command, run on a configuration of the old format
 * with the repository taken from the shipped gateway configuration.
 */
public class MigrateToRRTest {
	@TempDir
	Path dir;

	/**
	 * A WSDL with one document/literal operation, echo, bound in service Echo under namespace
	 * urn:echo; its bytes are what the migrated resource must hold.
	 */
	private static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
			+ " xmlns:tns='urn:echo' targetNamespace='urn:echo'>"
			+ "<message name='m'/><portType name='P'><operation name='echo'><input message='tns:m'/><output message='tns:m'/></operation></portType>"
			+ "<binding name='B' type='tns:P'><soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
			+ "<operation name='echo'><input><soap:body use='literal'/></input><output><soap:body use='literal'/></output></operation></binding>"
			+ "<service name='Echo'><port name='EchoPort' binding='tns:B'><soap:address location='http://127.0.0.1:8080/echo'/></port></service>"
			+ "</definitions>";

	/**
	 * The older layout: a repository, a group and web service Echo, whose WSDL child holds the
	 * Base64 of WSDL and is named by primaryWSDL, with the slashes of its uri escaped by
	 * backslashes inside the key path. Schema and SchemaCache are declared but have no entities.
	 */
	private static final String OLD = "<entityStoreData>"
			+ "<entityType name='WebServiceRepository' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/></entityType>"
			+ "<entityType name='WebServiceGroup' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/></entityType>"
			+ "<entityType name='WSDL' extends='Entity'><field name='uri' type='string' cardinality='1' key='true'/>"
			+ "<field name='wsdl' type='binary' cardinality='1'/></entityType>"
			+ "<entityType name='Schema' extends='Entity'><field name='URL' type='string' cardinality='1' key='true'/>"
			+ "<field name='contents' type='string' cardinality='1'/></entityType>"
			+ "<entityType name='SchemaCache' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/></entityType>"
			+ "<entityType name='WebService' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/>"
			+ "<field name='primaryWSDL' type='@WSDL' cardinality='?'/><field name='createdOn' type='utctime' cardinality='?'/></entityType>"
			+ "<entity type='WebServiceRepository'><fval name='name' value='Web Service Repository'/>"
			+ "<entity type='WebServiceGroup'><fval name='name' value='Web Services'/>"
			+ "<entity type='WebService'><fval name='name' value='Echo'/>"
			+ "<fval name='primaryWSDL' value='/[WebServiceRepository]name=Web Service Repository/[WebServiceGroup]name=Web Services/[WebService]name=Echo/[WSDL]uri=http:\\/\\/127.0.0.1:8080\\/echo?wsdl'/>"
			+ "<entity type='WSDL'><fval name='uri' value='http://127.0.0.1:8080/echo?wsdl'/>"
			+ "<fval name='wsdl' value='" + Base64.getEncoder().encodeToString(WSDL.getBytes()) + "'/></entity>"
			+ "</entity></entity></entity></entityStoreData>";

	/**
	 * Lists each file as a PrimaryStore whose id and url are the file name, in the configs.xml of
	 * subdirectory name. Only configs.xml is written here, so the caller writes each listed file
	 * afterwards.
	 */
	private String store(String name, String... files) throws Exception {
		StringBuilder configs = new StringBuilder("<configs>");
		for (String f : files)
			configs.append("<store id='").append(f).append("' type='PrimaryStore' url='").append(f).append("'/>");
		Path d = Files.createDirectories(dir.resolve(name));
		Files.writeString(d.resolve("configs.xml"), configs.append("</configs>").toString());
		return "federated:file:///" + d.resolve("configs.xml");
	}

	@Test
	public void webServiceWsdlMovesIntoTheResourceRepository() throws Exception {
		String oldUrl = store("old", "old.xml");
		Files.writeString(dir.resolve("old/old.xml"), OLD);
		// Four shipped gateway stores, copied in so the migration works on copies.
		String[] shipped = {"es.xml", "host.xml", "circuit.xml", "sec.xml"};
		String rrUrl = store("shipped", shipped);
		for (String f : shipped)
			try (InputStream in = getClass().getResourceAsStream("/dist/conf/es/gateway/" + f)) {
				Files.copy(in, dir.resolve("shipped").resolve(f), StandardCopyOption.REPLACE_EXISTING);
			}

		// Takes the old store's URL first and the repository URL second.
		MigrateToRR.main(new String[] {oldUrl, rrUrl});

		// A fresh connection to the old URL, which holds the migrated result.
		EntityStore es = new FederatedEntityStore();
		es.connect(oldUrl, new Properties());
		ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
		Entity ws = shkf.getEntity("/[WebServiceRepository]/[WebServiceGroup]/[WebService]name=Echo");
		// The web service now carries a resource set id and has lost its WSDL child.
		String rsid = ws.getStringValue("resourceSetID");
		assertNotNull(rsid);
		assertNull(shkf.getEntity(ws.getPK(), "[WSDL]"));
		// The operation list is named by the WSDL's namespace in braces followed by its service
		// name, {urn:echo}Echo, and holds operation echo.
		assertEquals("{urn:echo}Echo", shkf.getEntity(ws.getPK(), "[OperationList]").getStringValue("name"));
		assertEquals("echo", shkf.getEntity(ws.getPK(), "[OperationList]/[Operation]").getStringValue("bindingOperation"));

		// A chain of ids: the resource set gives its first URI map id, and that map holds the old
		// WSDL uri as its location and a fingerprint naming the resource.
		Entity rs = shkf.getEntity("/[ResourceRepository]/[ResourceSet]id=" + rsid);
		Entity map = shkf.getEntity("/[ResourceRepository]/[URIMap]id=" + rs.getStringValues("urimapID").get(0));
		assertEquals("http://127.0.0.1:8080/echo?wsdl", map.getStringValue("location"));
		Entity resource = shkf.getEntity("/[ResourceRepository]/[Resource]fingerprint=" + map.getStringValue("fingerprint"));
		// The resource's data is the WSDL byte for byte, and its user is set to upgrade.
		assertArrayEquals(WSDL.getBytes(), resource.getBinaryValue("data"));
		assertEquals("upgrade", resource.getStringValue("user"));
	}

	@Test
	public void soapVersionCounterpartOfOperationWithoutSuffix() throws Exception {
		// This store federates the old layout with a filter store that refers to web service Echo.
		String url = store("ws", "old.xml", "filter.xml");
		Files.writeString(dir.resolve("ws/old.xml"), OLD);
		// WSFilter Echo has two chains: Request From Client holds only echo, at priority 1, while
		// Routing holds echo at 1 and echo (SOAP 1.2) at 2.
		Files.writeString(dir.resolve("ws/filter.xml"), "<entityStoreData>"
				+ "<entityType name='WSFilter' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/>"
				+ "<field name='service' type='@WebService' cardinality='1'/></entityType>"
				+ "<entityType name='OperationCircuitChain' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/></entityType>"
				+ "<entityType name='OperationCircuitReference' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/>"
				+ "<field name='priority' type='integer' cardinality='1'/></entityType>"
				+ "<entity type='WSFilter'><fval name='name' value='Echo'/>"
				+ "<fval name='service' value='/[WebServiceRepository]name=Web Service Repository/[WebServiceGroup]name=Web Services/[WebService]name=Echo'/>"
				+ "<entity type='OperationCircuitChain'><fval name='name' value='Request From Client'/>"
				+ "<entity type='OperationCircuitReference'><fval name='name' value='echo'/><fval name='priority' value='1'/></entity></entity>"
				+ "<entity type='OperationCircuitChain'><fval name='name' value='Routing'/>"
				+ "<entity type='OperationCircuitReference'><fval name='name' value='echo'/><fval name='priority' value='1'/></entity>"
				+ "<entity type='OperationCircuitReference'><fval name='name' value='echo (SOAP 1.2)'/><fval name='priority' value='2'/></entity>"
				+ "</entity></entity></entityStoreData>");
		EntityStore es = new FederatedEntityStore();
		es.connect(url, new Properties());

		new MigrateWSSOAPVersions().run(es, "OperationCircuitReference", "", es);

		// The name is escaped before it is placed in the shorthand key path.
		Entity added = new ShorthandKeyFinder(es).getEntity("/[WSFilter]name=Echo/[OperationCircuitChain]name=Request From Client/[OperationCircuitReference]name="
				+ ShorthandKeyFinder.escape("echo (SOAP 1.2)"));
		// The counterpart added to Request From Client is marked SOAP 1.2 and has priority 2, the
		// priority that name has in Routing.
		assertEquals("SOAP 1.2", added.getStringValue("soapVersion"));
		assertEquals(2, added.getIntegerValue("priority"));
	}
}
