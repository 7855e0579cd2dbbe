package com.fenlefen.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
		Entity e = new ShorthandKeyFinder(pack.getStore()).getEntity("/[WebServiceRepository]/[WebServiceGroup]/[WebService]name=Greeter");

		WebService ws = WebServiceRepository.getInstance().getWebService(e.getPK());
		assertNotNull(ws);
		assertEquals("Greeter", ws.getService().getServiceName());
		List<Operation> ops = ws.getWSDLDocument().getAllOperations();
		assertEquals(1, ops.size());
		assertEquals("greet", ops.get(0).getOperationName());
		assertEquals("/services/greeter", ops.get(0).getRelativePath());
		assertEquals("urn:greeter", ws.getWSDLDocument().getSchema().getSystemId());
		assertTrue(new String(ws.getPrimaryWSDL(), StandardCharsets.UTF_8).contains("GreeterSoapBinding"));
		assertSame(ws, WebServiceRepository.getInstance().getWebService(com.fenlefen.es.xes.PortableESPK.toPortableKey(pack.getStore(), e.getPK())));
	}
}
