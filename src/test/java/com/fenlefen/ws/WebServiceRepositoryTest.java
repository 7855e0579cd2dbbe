/*
 * Loads the shipped gateway stores into a temp folder and reads the Greeter web service through
 * the WebServiceRepository singleton. It checks the service name, its one operation greet with
 * relative path /services/greeter, the schema's system id, the primary WSDL bytes, and that a
 * portable key gives back the same instance. A second test loads extra XML that declares a
 * WebServicePlugin type with three plugins, and checks the listener paths getPaths returns for
 * each resolver mode.
 */
package com.fenlefen.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.dwe.http.WebServicePlugin;
import com.fenlefen.es.Entity;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.precipitate.ESSolutionPack;
import com.fenlefen.store.GatewayStoresTest;
import com.fenlefen.wsdl.Operation;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web service repository loaded from the shipped gateway configuration: the WSDL comes from
 * the resource repository and the service's operations and paths from it.
 */
public class WebServiceRepositoryTest {
	@TempDir
	Path dir;

	@Test
	public void webServicesLoadFromShippedConfiguration() throws Exception {
		ESSolutionPack pack = GatewayStoresTest.loadShipped(dir);
		// The repository and group levels give a type but no name, so only the WebService level is
		// matched by name.
		Entity e = new ShorthandKeyFinder(pack.getStore()).getEntity("/[WebServiceRepository]/[WebServiceGroup]/[WebService]name=Greeter");

		// The singleton is expected to hold the services of the pack loaded just above by the time
		// this line runs.
		WebService ws = WebServiceRepository.getInstance().getWebService(e.getPK());
		assertNotNull(ws);
		assertEquals("Greeter", ws.getService().getServiceName());
		List<Operation> ops = ws.getWSDLDocument().getAllOperations();
		assertEquals(1, ops.size());
		assertEquals("greet", ops.get(0).getOperationName());
		assertEquals("/services/greeter", ops.get(0).getRelativePath());
		assertEquals("urn:greeter", ws.getWSDLDocument().getSchema().getSystemId());
		// The primary WSDL comes back as raw bytes, which are decoded as UTF-8 here only to look
		// for the binding name.
		assertTrue(new String(ws.getPrimaryWSDL(), StandardCharsets.UTF_8).contains("GreeterSoapBinding"));
		// A portable key made from the store and the entity's PK must map to the very same
		// WebService object, not to an equal copy.
		assertSame(ws, WebServiceRepository.getInstance().getWebService(com.fenlefen.es.xes.PortableESPK.toPortableKey(pack.getStore(), e.getPK())));
	}

	@Test
	public void listenerPathsComeFromTheWsdlOrTheSpecifiedUrl() throws Exception {
		// A full shorthand key with every level named, used both as the webService value of the
		// plugins below and to find the Greeter entity.
		String ws = "/[WebServiceRepository]name=Web Service Repository/[WebServiceGroup]name=Web Services/[WebService]name=Greeter";
		// The extra XML declares the WebServicePlugin type, whose specifiedURL has cardinality ?
		// while the other fields have 1. It then adds three plugins: one in fromWSDL mode, one in
		// specifiedURL mode with /hello, and one in FromWSDL mode, which differs from the first
		// only in its capital F.
		ESSolutionPack pack = GatewayStoresTest.loadShipped(dir, "<entityStoreData>"
				+ "<entityType name='WebServicePlugin' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/>"
				+ "<field name='webService' type='@WebService' cardinality='1'/><field name='resolverMode' type='string' cardinality='1'/>"
				+ "<field name='specifiedURL' type='string' cardinality='?'/></entityType>"
				+ "<entity type='WebServicePlugin'><fval name='name' value='wsdl'/><fval name='webService' value='" + ws + "'/>"
				+ "<fval name='resolverMode' value='fromWSDL'/></entity>"
				+ "<entity type='WebServicePlugin'><fval name='name' value='url'/><fval name='webService' value='" + ws + "'/>"
				+ "<fval name='resolverMode' value='specifiedURL'/><fval name='specifiedURL' value='/hello'/></entity>"
				+ "<entity type='WebServicePlugin'><fval name='name' value='bad'/><fval name='webService' value='" + ws + "'/>"
				+ "<fval name='resolverMode' value='FromWSDL'/></entity>"
				+ "</entityStoreData>");
		ShorthandKeyFinder shkf = new ShorthandKeyFinder(pack.getStore());
		WebService greeter = WebServiceRepository.getInstance().getWebService(shkf.getEntity(ws).getPK());

		// In fromWSDL mode the path matches the operation's relative path from the first test.
		// List.copyOf turns whatever collection getPaths returns into a list for the comparison.
		assertEquals(List.of("/services/greeter"), List.copyOf(WebServicePlugin.getPaths(greeter, shkf.getEntity("/[WebServicePlugin]name=wsdl"))));
		assertEquals(List.of("/hello"), List.copyOf(WebServicePlugin.getPaths(greeter, shkf.getEntity("/[WebServicePlugin]name=url"))));
		// The mode is matched case-sensitively, so FromWSDL is not taken as fromWSDL and getPaths
		// throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> WebServicePlugin.getPaths(greeter, shkf.getEntity("/[WebServicePlugin]name=bad")));
	}
}
