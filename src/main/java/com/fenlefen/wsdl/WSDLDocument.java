/*
 * Reads the WSDL through the locator, then gathers the inline schema elements of the definition
 * and of every definition it imports, and compiles them together with a JAXP SchemaFactory. The
 * factory's resource resolver expands each reference against its base URI and takes the content
 * from the resource set cache, and any load failure becomes a SchemaLoadException. Services are
 * built lazily from all definitions and cached until reset. attachPolicy changes the definitions
 * in place, so later reads and writes of the definitions see the policies.
 */
package com.fenlefen.wsdl;

import com.fenlefen.ws.ResourceCache;
import com.fenlefen.ws.ResourceSetCache;
import com.fenlefen.xsd.SchemaLoadException;
import com.fenlefen.xsd.SchemaWrapper;

import com.sun.xml.ws.policy.Policy;
import com.sun.xml.ws.policy.sourcemodel.PolicyModelGenerator;
import com.sun.xml.ws.policy.sourcemodel.PolicyModelMarshaller;
import com.sun.xml.ws.policy.sourcemodel.wspolicy.XmlToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;
import javax.wsdl.xml.WSDLReader;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A WSDL document read through a locator, with its imports. Its inline schemas are loaded when it
 * is read, the resources they refer to taken from the resource set cache; the first inline schema
 * is the document's schema.
 */
public class WSDLDocument {
	private final Definition definitions;
	private SchemaWrapper schema;
	private Map<QName, Service> services;
	private final Set<String> attachedPolicies = new HashSet<String>();

	public WSDLDocument(WSDLLocator locator, final ResourceSetCache resolver) throws WSDLException, SchemaLoadException {
		WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
		// Turns off the WSDL reader's progress messages.
		reader.setFeature("javax.wsdl.verbose", false);
		definitions = reader.readWSDL(locator);

		List<Source> sources = new ArrayList<Source>();
		String primary = null;
		// The walk visits the root definition first and then its imports depth-first, so primary
		// comes from the root's first schema when the root has one.
		for (Definition def : WSDLUtils.getAllDefinitions(definitions)) {
			for (Element s : WSDLUtils.getSchemas(def)) {
				// getAttribute returns an empty string when the attribute is absent, so a first
				// schema without a target namespace still fixes primary as empty, and later
				// schemas cannot replace it.
				if (primary == null)
					primary = s.getAttribute("targetNamespace");
				// Schemas inside a WSDL may use prefixes declared only on the definitions element;
				// the copy declares them itself, and the base URI lets relative imports resolve
				// against the definition's location.
				sources.add(new DOMSource(WSDLUtils.addNamespacesFromDefinition(s, def), def.getDocumentBaseURI()));
			}
		}
		// With no inline schema the constructor stops here, and schema stays null.
		if (sources.isEmpty())
			return;
		try {
			final DOMImplementationLS ls = (DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
			SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// When either systemId or baseURI is null, systemId is passed to the cache as it is. A
			// null return lets the factory fall back to its own resolution.
			sf.setResourceResolver((type, ns, publicId, systemId, baseURI) -> {
				String loc = (systemId == null || baseURI == null) ? systemId : ResourceCache.expand(baseURI, systemId);
				InputSource is = resolver.resolveEntity(ns, publicId, loc, baseURI);
				if (is == null)
					return null;
				LSInput in = ls.createLSInput();
				in.setByteStream(is.getByteStream());
				in.setSystemId(is.getSystemId());
				in.setPublicId(is.getPublicId());
				in.setEncoding(is.getEncoding());
				return in;
			});
			// All sources are compiled in one call so that the inline schemas can refer to one
			// another. The compiled schema is not kept, so within this class the call's effect is
			// to throw when a schema or a resource it needs cannot be loaded.
			sf.newSchema(sources.toArray(new Source[sources.size()]));
		} catch (SAXException | javax.xml.parsers.ParserConfigurationException e) {
			throw new SchemaLoadException("Cannot load the schemas of " + definitions.getDocumentBaseURI() + ": " + e.getMessage(), e);
		}
		// Set only after the compile succeeds; on failure the constructor throws and no object
		// results.
		schema = new SchemaWrapper(primary);
	}

	public Definition getDefinitions() {
		return definitions;
	}

	/** The primary schema, or null when the document has no inline schema. */
	public SchemaWrapper getSchema() {
		return schema;
	}

	/**
	 * putIfAbsent keeps the first service met in walk order when two definitions declare the same
	 * QName.
	 */
	private Map<QName, Service> services() {
		if (services == null) {
			services = new LinkedHashMap<QName, Service>();
			for (Definition def : WSDLUtils.getAllDefinitions(definitions))
				for (Object s : def.getServices().values())
					services.putIfAbsent(((javax.wsdl.Service) s).getQName(), new Service((javax.wsdl.Service) s));
		}
		return services;
	}

	public Service getWebService(QName name) {
		return services().get(name);
	}

	public List<Service> getWebServices() {
		// A new list each call, so callers can change it without touching the cache.
		return new ArrayList<Service>(services().values());
	}

	public List<Operation> getAllOperations() {
		List<Operation> ops = new ArrayList<Operation>();
		for (Service s : services().values())
			ops.addAll(s.getOperations());
		return ops;
	}

	/**
	 * Adds the policy to the document and refers to it from the bindings of the ports: "endpoint"
	 * from the binding, "input", "output" or "in_out" from the messages of each operation.
	 */
	public void attachPolicy(List<Port> ports, Policy policy, String target) {
		try {
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// add returns false for an id seen before, so each policy element goes into the
			// definitions once, while references are added on every call.
			if (attachedPolicies.add(policy.getId())) {
				XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(new DOMResult(d));
				PolicyModelMarshaller.getXmlMarshaller(true).marshal(PolicyModelGenerator.getGenerator().translate(policy), w);
				// Flushing completes the writes into the DOM before its root element is taken.
				w.flush();
				definitions.addExtensibilityElement(extension(d.getDocumentElement()));
			}
			QName refName = policy.getNamespaceVersion().asQName(XmlToken.PolicyReference);
			for (Port port : ports) {
				Binding b = port.getBinding();
				if ("endpoint".equals(target)) {
					b.addExtensibilityElement(reference(d, refName, policy));
					continue;
				}
				for (Object o : b.getBindingOperations()) {
					BindingOperation bop = (BindingOperation) o;
					// For "input" only inputs get a reference, for "output" only outputs, and for
					// "in_out" or any other value both. Each port adds its own, so two ports
					// sharing one binding give it two references.
					if (!"output".equals(target) && bop.getBindingInput() != null)
						bop.getBindingInput().addExtensibilityElement(reference(d, refName, policy));
					if (!"input".equals(target) && bop.getBindingOutput() != null)
						bop.getBindingOutput().addExtensibilityElement(reference(d, refName, policy));
				}
			}
		} catch (Exception e) {
			// Changes made before the failure stay in the definitions.
			throw new IllegalStateException("Cannot attach policy " + policy.getId(), e);
		}
	}

	private static UnknownExtensibilityElement reference(Document d, QName name, Policy policy) {
		// The reference points into this document by policy id, for example "#p1" for id p1.
		Element ref = d.createElementNS(name.getNamespaceURI(), "wsp:" + name.getLocalPart());
		ref.setAttribute("URI", "#" + policy.getId());
		return extension(ref);
	}

	private static UnknownExtensibilityElement extension(Element e) {
		UnknownExtensibilityElement ext = new UnknownExtensibilityElement();
		ext.setElement(e);
		ext.setElementType(new QName(e.getNamespaceURI(), e.getLocalName()));
		return ext;
	}

	/**
	 * Drops the services and operations read so far, so they are read again from the definitions.
	 */
	public void reset() {
		// attachedPolicies is not cleared, so after a reset a policy id attached before is still
		// not added again.
		services = null;
	}
}
