package com.fenlefen.wsdl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers over WSDL definitions and their inline schemas.
 */
public class WSDLUtils {
	static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
	private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	/**
	 * Gets the definition and every definition it imports, directly or not, each once.
	 */
	public static Collection<Definition> getAllDefinitions(Definition def) {
		Collection<Definition> defs = new LinkedHashSet<Definition>();
		collect(def, defs);
		return defs;
	}

	@SuppressWarnings("unchecked")
	private static void collect(Definition def, Collection<Definition> defs) {
		if (def == null || !defs.add(def))
			return;
		for (List<Import> imports : ((Map<String, List<Import>>) def.getImports()).values())
			for (Import imp : imports)
				collect(imp.getDefinition(), defs);
	}

	/**
	 * Gets the schema elements in the types section of the definition.
	 */
	public static List<Element> getSchemas(Definition def) {
		List<Element> schemas = new ArrayList<Element>();
		Types types = def.getTypes();
		if (types != null) {
			for (Object o : types.getExtensibilityElements()) {
				ExtensibilityElement ee = (ExtensibilityElement) o;
				if (ee instanceof Schema)
					schemas.add(((Schema) ee).getElement());
				else if (ee instanceof UnknownExtensibilityElement && XSD_NS.equals(ee.getElementType().getNamespaceURI()))
					schemas.add(((UnknownExtensibilityElement) ee).getElement());
			}
		}
		return schemas;
	}

	/**
	 * True if the schema holds nothing but imports and annotations.
	 */
	public static boolean containsImportsOrAnnotationsOnly(Element schema) {
		for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String name = n.getLocalName();
			if (!XSD_NS.equals(n.getNamespaceURI()) || !(name.equals("import") || name.equals("annotation")))
				return false;
		}
		return true;
	}

	/**
	 * Gets a copy of the schema that also declares the namespaces of the definition it does not
	 * declare itself, so it can stand on its own.
	 */
	@SuppressWarnings("unchecked")
	public static Element addNamespacesFromDefinition(Element schema, Definition def) {
		Element copy = (Element) schema.cloneNode(true);
		for (Map.Entry<String, String> ns : ((Map<String, String>) def.getNamespaces()).entrySet()) {
			String attr = ns.getKey().length() == 0 ? "xmlns" : "xmlns:" + ns.getKey();
			if (!copy.hasAttributeNS(XMLNS_NS, ns.getKey().length() == 0 ? "xmlns" : ns.getKey()))
				copy.setAttributeNS(XMLNS_NS, attr, ns.getValue());
		}
		return copy;
	}

	/**
	 * Gets the relative paths of the SOAP operations of every service of the document.
	 */
	public static Collection<String> getPathsFromWSDL(WSDLDocument doc) {
		Collection<String> paths = new LinkedHashSet<String>();
		for (Operation op : doc.getAllOperations())
			if (op.isSOAPOperation())
				paths.add(op.getRelativePath());
		return paths;
	}
}
