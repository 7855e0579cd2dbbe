package com.fenlefen.wsdl;

import com.fenlefen.ws.PolicyItems;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.factory.WSDLFactory;

import org.w3c.dom.Element;

/**
 * Cuts a WSDL document down to one service and the chosen operations, and writes it out.
 */
public class WSDLDocumentTransformer {
	private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	private final WSDLDocument doc;
	private final List<Operation> operations;

	public WSDLDocumentTransformer(WSDLDocument doc, List<Operation> operations) {
		this.doc = doc;
		this.operations = operations;
	}

	/**
	 * Removes every other service, and from the bindings of the service's ports every operation
	 * that is not chosen.
	 */
	public void cleanupService(Service service) {
		for (Definition def : WSDLUtils.getAllDefinitions(doc.getDefinitions()))
			for (Object name : new ArrayList<Object>(def.getServices().keySet()))
				if (!name.equals(service.getQName()))
					def.removeService((javax.xml.namespace.QName) name);
		Set<BindingOperation> keep = new HashSet<BindingOperation>();
		for (Operation op : operations)
			keep.add(op.getBindingOperation());
		for (Operation op : service.getOperations()) {
			BindingOperation bop = op.getBindingOperation();
			if (!keep.contains(bop))
				op.getBinding().getBindingOperations().remove(bop);
		}
	}

	/**
	 * Writes each definition of the document, keyed by its location. With policy items, the
	 * policies of the document other than theirs are left out.
	 */
	public Map<String, byte[]> serializeDefinitionsWithFilter(PolicyItems filter) {
		Map<String, byte[]> out = new LinkedHashMap<String, byte[]>();
		try {
			for (Definition def : WSDLUtils.getAllDefinitions(doc.getDefinitions())) {
				if (filter != null) {
					Set<String> ids = filter.getPolicyIDs();
					for (Object o : new ArrayList<Object>(def.getExtensibilityElements())) {
						if (o instanceof UnknownExtensibilityElement) {
							Element e = ((UnknownExtensibilityElement) o).getElement();
							if ("Policy".equals(e.getLocalName()) && !ids.contains(e.getAttributeNS(WSU_NS, "Id")) && !ids.contains(e.getAttribute("Name")))
								def.getExtensibilityElements().remove(o);
						}
					}
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				WSDLFactory.newInstance().newWSDLWriter().writeWSDL(def, bos);
				out.put(def.getDocumentBaseURI(), bos.toByteArray());
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write WSDL " + doc.getDefinitions().getDocumentBaseURI(), e);
		}
		return out;
	}
}
