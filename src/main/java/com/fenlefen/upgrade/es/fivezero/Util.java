package com.fenlefen.upgrade.es.fivezero;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.Value;
import com.fenlefen.es.util.ShorthandKeyFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the filter upgrade steps: wiring new filters into policies, XPaths and element
 * specifiers.
 */
public class Util {
	/**
	 * Puts the new filter on the success path right after the filter.
	 */
	public static void wireInAfter(EntityStore es, Entity filter, Entity newFilter) throws EntityStoreException {
		newFilter.setReferenceField("successNode", filter.getReferenceValue("successNode"));
		es.updateEntity(newFilter);
		filter.setReferenceField("successNode", newFilter.getPK());
		es.updateEntity(filter);
	}

	/**
	 * Puts the new filter in the place of the filter, which is removed: it takes the filter's
	 * success and failure paths, and whatever referred to the filter refers to it.
	 */
	public static void wireInReplace(EntityStore es, Entity filter, Entity newFilter) throws EntityStoreException {
		newFilter.setReferenceField("successNode", filter.getReferenceValue("successNode"));
		newFilter.setReferenceField("failureNode", filter.getReferenceValue("failureNode"));
		es.updateEntity(newFilter);
		for (ESPK pk : es.findReferringEntities(filter.getPK())) {
			Entity referrer = es.getEntity(pk);
			for (Field f : referrer.getAllFields()) {
				Value[] values = f.getValues();
				boolean changed = false;
				for (int i = 0; i < values.length; i++) {
					if (filter.getPK().equals(values[i].getRef())) {
						values[i] = new Value(newFilter.getPK());
						changed = true;
					}
				}
				if (changed)
					referrer.setField(f.getName(), values);
			}
			es.updateEntity(referrer);
		}
		es.deleteEntity(filter.getPK());
	}

	/**
	 * The XPath predicate that selects the Security header of the actor; without an actor, the
	 * header that names none.
	 */
	public static String getActorForXPath(String actor) {
		if (actor == null || actor.length() == 0)
			return "[not(@soap:actor)]";
		return "[@soap:actor='" + actor + "']";
	}

	/**
	 * Gets the XPath of that name in the group of the given type, adding the group and the XPath,
	 * with its namespace prefixes, when missing.
	 */
	public static ESPK createXPath(EntityStore es, String groupType, String name, String xpath, String[] prefixes, String[] namespaces)
			throws EntityStoreException {
		ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
		Entity group = shkf.getEntity("/[" + groupType + "]");
		if (group == null) {
			group = new Entity(es.getTypeForName(groupType));
			group.setStringField("name", groupType);
			group = es.getEntity(es.addEntity(es.getRootPK(), group));
		}
		for (Entity existing : shkf.getEntities(group.getPK(), "[XPath]"))
			if (name.equals(existing.getStringValue("name")))
				return existing.getPK();
		Entity x = new Entity(es.getTypeForName("XPath"));
		x.setStringField("name", name);
		x.setStringField("xpath", xpath);
		ESPK pk = es.addEntity(group.getPK(), x);
		for (int i = 0; i < prefixes.length; i++) {
			Entity ns = new Entity(es.getTypeForName("XPathNamespace"));
			ns.setStringField("prefix", prefixes[i]);
			ns.setStringField("uri", namespaces[i]);
			es.addEntity(pk, ns);
		}
		return pk;
	}

	/**
	 * Gets references to the element specifiers that select the SOAP Body.
	 */
	public static Value[] getSoftElementSpecifiersToSignBody(EntityStore es) throws EntityStoreException {
		List<Value> values = new ArrayList<Value>();
		for (Entity spec : new ShorthandKeyFinder(es).getEntities("/[ElementSpecifiers]/[ElementSpecifier]"))
			if ("Body".equals(spec.getStringValue("name")))
				values.add(new Value(spec.getPK()));
		return values.toArray(new Value[values.size()]);
	}
}
