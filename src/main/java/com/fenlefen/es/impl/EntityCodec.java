/*
 * Converts between entity store XML and in-memory types and entities. Reading starts with parse,
 * which yields the root element. defineTypes then builds types from the entityType elements, and
 * readEntities turns entity elements into Item trees, looking each type up through a Types
 * callback. Writing goes the other way: write builds a DOM holding every type and then every item,
 * and serialises it with two-space indentation. Reference values are written by keyText and read
 * back by value, so "-1" stands for the null key in both directions.
 */
package com.fenlefen.es.impl;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.Value;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Reads and writes the entity store file format:
 * <pre>
 * &lt;entityStoreData&gt;
 *   &lt;entityType name="T" extends="Entity" abstract="false"&gt;
 *     &lt;field name="name" type="string" cardinality="1" key="true" default="x"/&gt;
 *     &lt;field name="circuit" type="@FilterCircuit" cardinality="?"/&gt;
 *     &lt;constant name="class" type="string" value="com.example.Module"/&gt;
 *   &lt;/entityType&gt;
 *   &lt;entity type="T" parent="/[Parent]name=p"&gt;
 *     &lt;fval name="name" value="one"/&gt;
 *     &lt;fval name="list"&gt;&lt;value&gt;a&lt;/value&gt;&lt;value&gt;b&lt;/value&gt;&lt;/fval&gt;
 *     &lt;entity type="Child"&gt;...&lt;/entity&gt;
 *   &lt;/entity&gt;
 * &lt;/entityStoreData&gt;
 * </pre>
 * Nested entities are children of the enclosing one; a top level entity names its parent in
 * shorthand form (no parent: the root). Reference values are keys in shorthand or text form;
 * "-1" is no entity.
 */
public class EntityCodec {
    /**
     * A single shared codec. Its only state is the key factory, which is never reassigned.
     */
    private static final EntityCodec INSTANCE = new EntityCodec();
    /**
     * Builds portable keys from the shorthand or text form found in parent attributes and in
     * reference values.
     */
    private final PortableESPKFactory keys = PortableESPKFactory.newInstance();

    /**
     * Looks a type up by name.
     */
    public interface Types {
        /**
         * readEntity calls this for every entity element, nested ones included. Its exceptions
         * pass straight out of readEntities.
         */
        EntityType get(String name) throws EntityStoreException;
    }

    /**
     * An entity read from or written to a file, with its parent (for a top level entity) and
     * its nested children.
     */
    public static class Item {
        /**
         * Owned by the item. The codec fills it in and reads it back without copying it.
         */
        public final Entity entity;
        /**
         * Only top level items read by readEntities can have a parent here. Nested items are built
         * with null, and write emits a parent attribute only for top level items whose parent is
         * not null.
         */
        public final ESPK parent;
        /**
         * Nested items in document order. entityElement writes them inside the parent's element.
         */
        public final List<Item> children = new ArrayList<Item>();

        public Item(Entity entity, ESPK parent) {
            this.entity = entity;
            this.parent = parent;
        }
    }

    public static EntityCodec getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the document element of the stream. Input that has a DOCTYPE declaration is rejected
     * because of the feature set here. Any parser failure, including that one, reaches the caller
     * as an EntityStoreException.
     */
    public Element parse(InputStream in) throws EntityStoreException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return dbf.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new EntityStoreException("cannot read entity store data", e);
        }
    }

    /**
     * Only direct children are matched, not deeper descendants. For example, children(entity,
     * "entity") returns the nested entities of one level and none of their own children, and text
     * and comment nodes are skipped.
     */
    static List<Element> children(Element e, String tag) {
        List<Element> l = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                l.add((Element) n);
            }
        }
        return l;
    }

    /**
     * Defines the types of the given elements in the map, each after the type it extends (which
     * may already be in the map).
     */
    public List<EntityType> defineTypes(List<Element> typeElems, Map<String, EntityType> types) throws EntityStoreException {
        // Each pass of the while loop defines every pending element whose supertype is absent or
        // already in the map. For input [B extends A, A], the first pass skips B and defines A,
        // and the second pass defines B. A pass that defines nothing means a cycle or an unknown
        // supertype, and that case throws. The list that is returned keeps this definition order.
        // A repeated type name replaces the earlier entry in the map.
        List<Element> pending = new ArrayList<Element>(typeElems);
        List<EntityType> defined = new ArrayList<EntityType>();
        while (!pending.isEmpty()) {
            boolean progress = false;
            // Iterates over a copy so that pending.remove inside the loop is safe.
            for (Element te : new ArrayList<Element>(pending)) {
                String sup = te.getAttribute("extends");
                if (sup.isEmpty() || types.containsKey(sup)) {
                    EntityType t = new EntityType(te.getAttribute("name"), sup.isEmpty() ? null : types.get(sup),
                            Boolean.parseBoolean(te.getAttribute("abstract")));
                    for (Element fe : children(te, "field")) {
                        // A field default holds exactly one value, converted with the same
                        // reference rules as entity values.
                        Value[] def = fe.hasAttribute("default") ? new Value[] { value(fe.getAttribute("type"), fe.getAttribute("default")) } : null;
                        t.addField(fe.getAttribute("name"), new FieldType(fe.getAttribute("type"), fe.getAttribute("cardinality"), def),
                                Boolean.parseBoolean(fe.getAttribute("key")));
                    }
                    for (Element ce : children(te, "constant")) {
                        // A constant without a type attribute is a string. It always gets
                        // cardinality "1" and a single value.
                        String ft = ce.hasAttribute("type") ? ce.getAttribute("type") : "string";
                        t.addConstant(ce.getAttribute("name"), new FieldType(ft, "1", null), new Value[] { value(ft, ce.getAttribute("value")) });
                    }
                    types.put(t.getName(), t);
                    defined.add(t);
                    pending.remove(te);
                    progress = true;
                }
            }
            if (!progress) {
                throw new EntityStoreException("entity type " + pending.get(0).getAttribute("name") + " extends an unknown type");
            }
        }
        return defined;
    }

    private Value value(String fieldType, String text) {
        // Field types that start with "@" or "^" hold entity references. An empty text or "-1"
        // becomes the store's null key, and any other text is parsed as a key. All other types
        // keep the text as plain data.
        if (fieldType.startsWith("@") || fieldType.startsWith("^")) {
            return new Value(text.isEmpty() || text.equals("-1") ? EntityStore.ES_NULL_PK : keys.createPortableESPK(text));
        }
        return new Value(text);
    }

    /**
     * The entities of a file, each top level one with its parent key (null: the root).
     */
    public List<Item> readEntities(Element root, Types types) throws EntityStoreException {
        List<Item> items = new ArrayList<Item>();
        for (Element ee : children(root, "entity")) {
            String parent = ee.getAttribute("parent");
            // An empty parent attribute and "/" both mean the root and are passed on as a null
            // parent.
            items.add(readEntity(ee, parent.isEmpty() || parent.equals("/") ? null : keys.createPortableESPK(parent), types));
        }
        return items;
    }

    private Item readEntity(Element ee, ESPK parent, Types types) throws EntityStoreException {
        EntityType t = types.get(ee.getAttribute("type"));
        Entity e = new Entity(t);
        for (Element fe : children(ee, "fval")) {
            String name = fe.getAttribute("name");
            // An fval naming a field that the type neither declares nor inherits makes the whole
            // read fail.
            FieldType ft = t.getFieldType(name);
            if (ft == null) {
                throw new EntityStoreException("type " + t.getName() + " has no field " + name);
            }
            List<Value> vals = new ArrayList<Value>();
            // A value attribute and value child elements may both be present. The attribute's
            // value comes first, and an fval with neither sets the field to an empty array.
            if (fe.hasAttribute("value")) {
                vals.add(value(ft.getDeclaredType(), fe.getAttribute("value")));
            }
            for (Element ve : children(fe, "value")) {
                vals.add(value(ft.getDeclaredType(), ve.getTextContent()));
            }
            e.setField(name, vals.toArray(new Value[vals.size()]));
        }
        Item item = new Item(e, parent);
        for (Element ce : children(ee, "entity")) {
            // Children get a null parent, because their place is the enclosing entity.
            item.children.add(readEntity(ce, null, types));
        }
        return item;
    }

    /**
     * Writes the given types and entities in the file format.
     */
    public void write(OutputStream out, Collection<EntityType> types, List<Item> items) throws EntityStoreException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("entityStoreData");
            doc.appendChild(root);
            for (EntityType t : types) {
                root.appendChild(typeElement(doc, t));
            }
            for (Item item : items) {
                Element ee = entityElement(doc, item);
                if (item.parent != null) {
                    ee.setAttribute("parent", keyText(item.parent));
                }
                root.appendChild(ee);
            }
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            tr.setOutputProperty(OutputKeys.INDENT, "yes");
            tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            tr.transform(new DOMSource(doc), new StreamResult(out));
        } catch (EntityStoreException e) {
            throw e;
        } catch (Exception e) {
            throw new EntityStoreException("cannot write entity store data", e);
        }
    }

    /**
     * The inverse of value(): a null or null-store key becomes "-1". Portable keys use their
     * shorthand form, and other keys use toString.
     */
    private static String keyText(ESPK pk) {
        if (pk == null || EntityStore.ES_NULL_PK.equals(pk)) {
            return "-1";
        }
        return pk instanceof PortableESPK ? ((PortableESPK) pk).toShorthandString() : pk.toString();
    }

    private Element typeElement(Document doc, EntityType t) {
        Element te = doc.createElement("entityType");
        te.setAttribute("name", t.getName());
        if (t.getSuperType() != null) {
            te.setAttribute("extends", t.getSuperType().getName());
        }
        if (t.isAbstract()) {
            te.setAttribute("abstract", "true");
        }
        // When there is no supertype, inherited is empty, so the short-circuit below never calls
        // getSuperType() on null.
        Collection<String> inherited = t.getSuperType() == null ? new ArrayList<String>() : t.getSuperType().getAllFieldNames();
        List<String> keyNames = t.getAllKeyFieldNames();
        for (String name : t.getAllFieldNames()) {
            // An inherited field is written again only when its constant values are not the same
            // array object as the supertype's (an identity test). Otherwise reading the type back
            // would inherit the field from the extended type anyway.
            if (inherited.contains(name) && t.getConstantValues(name) == t.getSuperType().getConstantValues(name)) {
                continue;
            }
            FieldType ft = t.getFieldType(name);
            if (t.isConstantField(name)) {
                Element ce = doc.createElement("constant");
                ce.setAttribute("name", name);
                ce.setAttribute("type", ft.getDeclaredType());
                // Only the first constant value is written, matching the single value that
                // defineTypes reads back.
                ce.setAttribute("value", t.getConstantValues(name)[0].toString());
                te.appendChild(ce);
            } else {
                Element fe = doc.createElement("field");
                fe.setAttribute("name", name);
                fe.setAttribute("type", ft.getDeclaredType());
                fe.setAttribute("cardinality", ft.getCardinality());
                if (keyNames.contains(name)) {
                    fe.setAttribute("key", "true");
                }
                if (ft.getDefaults().length > 0) {
                    Value d = ft.getDefaults()[0];
                    // Only the first default is kept. A reference default is written in key text
                    // form so that value() can parse it.
                    fe.setAttribute("default", d.getRef() != null ? keyText(d.getRef()) : d.getData());
                }
                te.appendChild(fe);
            }
        }
        return te;
    }

    private Element entityElement(Document doc, Item item) {
        Element ee = doc.createElement("entity");
        ee.setAttribute("type", item.entity.getType().getName());
        for (Field f : item.entity.getAllFields()) {
            // Constant fields are skipped because their values come from the type when it is read
            // back.
            if (item.entity.getType().isConstantField(f.getName())) {
                continue;
            }
            Element fe = doc.createElement("fval");
            fe.setAttribute("name", f.getName());
            Value[] vals = f.getValues();
            // A single value in a single-valued field goes in the value attribute. For example,
            // one value in a multi-valued field is still written as one value element, and an
            // empty field gives an fval with no children.
            if (vals.length == 1 && !f.getType().isMultiValued()) {
                fe.setAttribute("value", text(vals[0]));
            } else {
                for (Value v : vals) {
                    Element ve = doc.createElement("value");
                    ve.setTextContent(text(v));
                    fe.appendChild(ve);
                }
            }
            ee.appendChild(fe);
        }
        for (Item c : item.children) {
            ee.appendChild(entityElement(doc, c));
        }
        return ee;
    }

    private static String text(Value v) {
        // References use the same text form as parent keys. Other values write their data text.
        return v.getRef() != null ? keyText(v.getRef()) : v.getData();
    }
}
