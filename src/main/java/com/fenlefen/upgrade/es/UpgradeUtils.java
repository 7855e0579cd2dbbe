package com.fenlefen.upgrade.es;

import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.impl.EntityCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Collections;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Changes entity types of a store during an upgrade.
 */
public class UpgradeUtils {
	/**
	 * Adds the field to the type unless the type has it already; returns the type as it now stands.
	 */
	public static EntityType addFieldType(EntityStore es, EntityType type, String name, String fieldType, String cardinality, String defaultValue)
			throws EntityStoreException {
		if (type.getFieldType(name) != null)
			return type;
		return defineField(es, type, name, fieldType, cardinality, defaultValue);
	}

	/**
	 * Gives the field of the type the new definition, adding it when missing; returns the type as
	 * it now stands.
	 */
	public static EntityType updateField(EntityStore es, EntityType type, String name, String fieldType, String cardinality, String defaultValue)
			throws EntityStoreException {
		return defineField(es, type, name, fieldType, cardinality, defaultValue);
	}

	/**
	 * Lets entities of the type hold children of the component type. The store's types do not
	 * restrict children, so any child type is held already.
	 */
	public static void addComponentType(EntityStore es, EntityType type, String componentType, String cardinality)
			throws EntityStoreException {
	}

	private static EntityType defineField(EntityStore es, EntityType type, String name, String fieldType, String cardinality, String defaultValue)
			throws EntityStoreException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		EntityCodec.getInstance().write(bos, Collections.singletonList(type), Collections.<EntityCodec.Item>emptyList());
		Element te = (Element) EntityCodec.getInstance().parse(new ByteArrayInputStream(bos.toByteArray()))
				.getElementsByTagName("entityType").item(0);
		for (Node n = te.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(((Element) n).getAttribute("name")))
				te.removeChild(n);
		Element fe = te.getOwnerDocument().createElement("field");
		fe.setAttribute("name", name);
		fe.setAttribute("type", fieldType);
		fe.setAttribute("cardinality", cardinality);
		if (defaultValue != null)
			fe.setAttribute("default", defaultValue);
		te.appendChild(fe);
		try {
			StringWriter w = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(te), new StreamResult(w));
			es.updateType(new ByteArrayInputStream(w.toString().getBytes("UTF-8")));
		} catch (EntityStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new EntityStoreException("Cannot change type " + type.getName(), e);
		}
		return es.getTypeForName(type.getName());
	}
}
