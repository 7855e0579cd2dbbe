/*
 * Builds minimal document-style SOAP WSDL texts and serves them through a stubbed content
 * retriever into the shipped resource repository. Three rules are then checked. OpDiffs sorts
 * operations into created, updated and deleted sets. A WSDL whose inline schema names an undefined
 * type fails to load. System schema sets resolve each other's namespaces but not an unknown one.
 * Each test loads the shipped stores into its own temp folder.
 */
package com.fenlefen.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenlefen.rr.DefaultContentRetriever;
import com.fenlefen.rr.Payload;
import com.fenlefen.rr.RemoteResource;
import com.fenlefen.rr.ResourceRepository;
import com.fenlefen.rr.ResourceSet;
import com.fenlefen.rr.URIMap;
import com.fenlefen.rr.VersionInfo;
import com.fenlefen.store.GatewayStoresTest;
import com.fenlefen.wsdl.Operation;
import com.fenlefen.wsdl.Service;
import com.fenlefen.xsd.SchemaLoadException;

import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of WSDL handling: operation changes between two versions of a service, and the refusal
 * of a WSDL whose schema does not load.
 */
public class WSDLRulesTest {
	@TempDir
	Path dir;

	/**
	 * Each op is written as name/inputName; for example, "b/bIn2" gives operation b whose binding
	 * input is named bIn2. The portType side ignores the input name, so two versions of b differ
	 * only in the binding. An op without a slash throws ArrayIndexOutOfBoundsException at
	 * nameInput[1]. The types text is inserted unchanged, and an empty string gives no types.
	 */
	private static String wsdl(String types, String... ops) {
		StringBuilder pt = new StringBuilder(), b = new StringBuilder();
		for (String op : ops) {
			String[] nameInput = op.split("/");
			pt.append("<operation name='").append(nameInput[0]).append("'><input message='tns:m'/></operation>");
			b.append("<operation name='").append(nameInput[0]).append("'><input name='").append(nameInput[1])
					.append("'><soap:body use='literal'/></input></operation>");
		}
		return "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
				+ " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:t' targetNamespace='urn:t'>" + types
				+ "<message name='m'/><portType name='P'>" + pt + "</portType>"
				+ "<binding name='B' type='tns:P'><soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>" + b
				+ "</binding><service name='S'><port name='SP' binding='tns:B'><soap:address location='http://127.0.0.1/s'/></port></service>"
				+ "</definitions>";
	}

	/**
	 * Replaces the repository's content retriever with one that answers every URI with the given
	 * text. Syncing the fixed ?wsdl URL therefore reads this WSDL, and a second call serves the
	 * new text for the same URL.
	 */
	private WSResourceSetCache load(ResourceRepository rm, final String text) {
		rm.setContentRetriever(new DefaultContentRetriever() {
			public RemoteResource getResource(URI context, URI uri, Properties p) {
				// getBytes uses the platform charset, which makes no difference for these
				// all-ASCII WSDL texts.
				return new RemoteResource(uri, text.getBytes(), null);
			}
		});
		WSResourceSetCache rsc = new WSResourceSetCache();
		// syncResource fetches the WSDL through the retriever above, and its resourceSet is handed
		// to init together with a cache over the same repository.
		rsc.init(new ResourceCache(rm), rm.syncResource("http://127.0.0.1/s?wsdl").resourceSet);
		return rsc;
	}

	@Test
	public void operationChangesBetweenServiceVersions() throws Exception {
		ResourceRepository rm = GatewayStoresTest.loadShipped(dir).getResourceRepository();
		Service before = load(rm, wsdl("", "a/aIn", "b/bIn", "d/dIn")).getWSDLDocument().getWebServices().get(0);
		Service after = load(rm, wsdl("", "b/bIn2", "c/cIn", "d/dIn")).getWSDLDocument().getWebServices().get(0);

		// before has a, b (input bIn) and d; after has b (input bIn2), c and d. So c is created, a
		// is deleted, and b is updated because its binding input name changed. d is the same in
		// both versions and lands in none of the three sets.
		OpDiffs diffs = new OpDiffs(before, after);

		assertEquals(Set.of("c"), names(diffs.createdOps));
		assertEquals(Set.of("b"), names(diffs.updatedOps.keySet()));
		// The value mapped to b is the operation from before, since its input is still bIn rather
		// than bIn2.
		assertEquals("bIn", diffs.updatedOps.values().iterator().next().getBindingOperation().getBindingInput().getName());
		assertEquals(Set.of("a"), names(diffs.deletedOps));
	}

	private static Set<String> names(Set<Operation> ops) {
		Set<String> names = new java.util.TreeSet<String>();
		for (Operation op : ops)
			names.add(op.getOperationName());
		return names;
	}

	@Test
	public void wsdlWithABrokenSchemaIsRefused() throws Exception {
		ResourceRepository rm = GatewayStoresTest.loadShipped(dir).getResourceRepository();
		// tns:missing names a type that this schema does not define, in the urn:t namespace bound
		// on the definitions root.
		String broken = "<types><xsd:schema targetNamespace='urn:t'><xsd:element name='e' type='tns:missing'/></xsd:schema></types>";
		// The failure surfaces as a RuntimeException from load, with the SchemaLoadException as
		// its direct cause.
		RuntimeException e = assertThrows(RuntimeException.class, () -> load(rm, wsdl(broken, "a/aIn")));
		assertInstanceOf(SchemaLoadException.class, e.getCause());
	}

	@Test
	public void systemSchemasImportingEachOtherStillMissAnUnknownLocation() throws Exception {
		ResourceRepository rm = GatewayStoresTest.loadShipped(dir).getResourceRepository();
		for (String n : new String[] {"a", "b"}) {
			// Each pass builds one system set, system-a or system-b, with one URI map (a.xsd or
			// b.xsd). That map points at a payload (fp-a or fp-b) holding an empty schema for
			// urn:a or urn:b.
			ResourceSet rs = new ResourceSet("system-" + n, true);
			rs.urimapIDs.add("system-" + n + "-0");
			byte[] xsd = ("<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:" + n + "'/>").getBytes();
			VersionInfo info = new VersionInfo("admin", "", "", 0);
			// A single commit stores the set, its URI map and its payload together, all three with
			// the same VersionInfo.
			rm.commit(Map.of(rs, info, new URIMap("system-" + n + "-0", URI.create(n + ".xsd"), "fp-" + n), info,
					new Payload("fp-" + n, Payload.Type.schema, "UTF-8", xsd), info));
		}
		ResourceCache cache = new ResourceCache(rm);
		ResourceSetCache a = cache.getResourceSetForTargetNamespace("urn:a"), b = cache.getResourceSetForTargetNamespace("urn:b");
		// Neither schema text imports the other, yet each set resolves the other's namespace with
		// no location given.
		assertNotNull(a.resolveEntity("urn:b", null, null, null));
		assertNotNull(b.resolveEntity("urn:a", null, null, null));

		// A namespace that no set holds resolves to null rather than throwing, even with c.xsd
		// passed as the third argument.
		assertNull(a.resolveEntity("urn:c", null, "c.xsd", null));
	}
}
