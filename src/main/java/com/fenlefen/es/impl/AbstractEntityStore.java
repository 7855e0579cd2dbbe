package com.fenlefen.es.impl;

import com.fenlefen.es.DuplicateKeysException;
import com.fenlefen.es.ESChangeListener;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.Value;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;

import org.w3c.dom.Element;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * An entity store held in memory: a tree of entities under a root, each known by its portable
 * key (the types and key field values of the path from the root), and the types they are of.
 * Outside a transaction every change is passed to {@link #persist()} at once; inside one, at
 * commit. Subclasses load the tree and write it back. The public operations are synchronized:
 * the running process reads the store from many threads while a reconfiguration writes it.
 */
public abstract class AbstractEntityStore implements EntityStore {
    public static final String BASE_TYPE = "Entity";

    /**
     * A node of the tree: the stored entity, its place and the part of the store it came from.
     */
    protected static class Node {
        public Entity entity;
        public Node parent;
        public final List<Node> children = new ArrayList<Node>();
        public String origin;

        public PortableESPK pk() {
            return (PortableESPK) entity.getPK();
        }
    }

    /**
     * Maps the keys met while importing; the default keeps them, as portable keys mean the same
     * in every store.
     */
    public static class InternalImporter {
        protected final AbstractEntityStore store;
        protected final EntityCodec codec;

        public InternalImporter(AbstractEntityStore store, EntityCodec codec) {
            this.store = store;
            this.codec = codec;
        }

        protected ESPK resolve(ESPK oldPK) throws EntityStoreException {
            return oldPK;
        }
    }

    protected final Map<String, EntityType> types = new LinkedHashMap<String, EntityType>();
    protected final Map<String, String> typeOrigins = new HashMap<String, String>();
    protected Node root;
    private final Map<PortableESPK, Node> index = new LinkedHashMap<PortableESPK, Node>();
    private Node snapshot;
    private boolean inTransaction;
    protected InternalImporter importer = new InternalImporter(this, EntityCodec.getInstance());
    protected final EntityCodec codec = EntityCodec.getInstance();
    private final PortableESPKFactory keys = PortableESPKFactory.newInstance();

    /**
     * Writes the store back to where it came from.
     */
    protected abstract void persist() throws EntityStoreException;

    /**
     * The part of the store a new entity under the given parent goes to.
     */
    protected String originFor(Node parent) {
        return parent.origin;
    }

    public synchronized void connect(String url, Properties credentials) throws EntityStoreException {
        if (credentials != null && credentials.get("importer") instanceof InternalImporter) {
            importer = (InternalImporter) credentials.get("importer");
        }
        initialize();
    }

    public synchronized void disconnect() throws EntityStoreException {
    }

    /**
     * Makes sure the base type and the root exist.
     */
    public synchronized void initialize() throws EntityStoreException {
        if (!types.containsKey(BASE_TYPE)) {
            types.put(BASE_TYPE, new EntityType(BASE_TYPE, null, true));
        }
        if (root == null) {
            root = new Node();
            root.entity = new Entity(types.get(BASE_TYPE));
            root.entity.setPK(new PortableESPK(Collections.<PortableESPK.Level>emptyList()));
            index.put(root.pk(), root);
        }
    }

    /**
     * Removes every entity but the root.
     */
    public synchronized void reset() throws EntityStoreException {
        initialize();
        root.children.clear();
        index.clear();
        index.put(root.pk(), root);
        changed();
    }

    public synchronized ESPK getRootPK() {
        return root == null ? null : root.pk();
    }

    public synchronized EntityType getBaseType() throws EntityStoreException {
        return getTypeForName(BASE_TYPE);
    }

    public synchronized EntityType getTypeForName(String name) throws EntityStoreException, UnknownTypeException {
        EntityType t = types.get(name);
        if (t == null) {
            throw new UnknownTypeException(name);
        }
        return t;
    }

    public synchronized Collection<String> getSubtypes(String type) throws EntityStoreException {
        getTypeForName(type);
        List<String> l = new ArrayList<String>();
        for (EntityType t : types.values()) {
            if (!t.getName().equals(type) && t.isA(type)) {
                l.add(t.getName());
            }
        }
        return l;
    }

    public synchronized EntityType addType(InputStream stream) throws EntityStoreException {
        return defineTypes(stream, false);
    }

    public synchronized EntityType updateType(InputStream stream) throws EntityStoreException {
        return defineTypes(stream, true);
    }

    /**
     * Defines the types of a stream holding one &lt;entityType&gt; or a file of them; returns the
     * last one.
     */
    private EntityType defineTypes(InputStream stream, boolean replace) throws EntityStoreException {
        Element e = codec.parse(stream);
        List<Element> elems = e.getTagName().equals("entityType") ? Arrays.asList(e) : EntityCodec.children(e, "entityType");
        for (Element te : elems) {
            if (types.containsKey(te.getAttribute("name")) && !replace) {
                throw new EntityStoreException("entity type " + te.getAttribute("name") + " exists already");
            }
        }
        List<EntityType> defined = codec.defineTypes(elems, types);
        for (EntityType t : defined) {
            if (!typeOrigins.containsKey(t.getName())) {
                typeOrigins.put(t.getName(), originFor(root));
            }
        }
        if (replace) {
            retype(root);
        }
        changed();
        return defined.isEmpty() ? null : defined.get(defined.size() - 1);
    }

    private void retype(Node n) throws EntityStoreException {
        if (n != root) {
            n.entity = copy(n.entity, types.get(n.entity.getType().getName()));
        }
        for (Node c : n.children) {
            retype(c);
        }
    }

    /**
     * Reads the types of all parts into the store at once (a type may extend one of a part read
     * later), remembering the part each came from.
     */
    protected void loadTypes(Map<String, Element> dataByOrigin) throws EntityStoreException {
        List<Element> all = new ArrayList<Element>();
        Map<String, String> origins = new HashMap<String, String>();
        for (Map.Entry<String, Element> me : dataByOrigin.entrySet()) {
            for (Element te : EntityCodec.children(me.getValue(), "entityType")) {
                all.add(te);
                origins.put(te.getAttribute("name"), me.getKey());
            }
        }
        for (EntityType t : codec.defineTypes(all, types)) {
            typeOrigins.put(t.getName(), origins.get(t.getName()));
        }
    }

    /**
     * Places the entities read from the parts of the store; an entity whose parent is in a part
     * read later waits for it.
     */
    protected void loadEntities(Map<String, List<EntityCodec.Item>> byOrigin) throws EntityStoreException {
        List<Object[]> pending = new ArrayList<Object[]>();
        for (Map.Entry<String, List<EntityCodec.Item>> me : byOrigin.entrySet()) {
            for (EntityCodec.Item item : me.getValue()) {
                pending.add(new Object[] { me.getKey(), item });
            }
        }
        while (!pending.isEmpty()) {
            boolean progress = false;
            for (Object[] p : new ArrayList<Object[]>(pending)) {
                EntityCodec.Item item = (EntityCodec.Item) p[1];
                Node parent = item.parent == null ? root : find(item.parent);
                if (parent != null) {
                    place(parent, item, (String) p[0], false);
                    pending.remove(p);
                    progress = true;
                }
            }
            if (!progress) {
                EntityCodec.Item item = (EntityCodec.Item) pending.get(0)[1];
                throw new EntityStoreException("no parent " + item.parent + " for " + item.entity.getType().getName());
            }
        }
    }

    /**
     * Adds an item and its children under the parent; with merge, an existing entity of the same
     * key takes the item's fields instead.
     */
    private List<ESPK> place(Node parent, EntityCodec.Item item, String origin, boolean merge) throws EntityStoreException {
        List<ESPK> added = new ArrayList<ESPK>();
        PortableESPK key = keyOf(parent, item.entity);
        Node n = index.get(key);
        if (n != null && !merge) {
            throw new DuplicateKeysException("an entity with key " + key + " exists already");
        }
        if (n == null) {
            n = new Node();
            n.parent = parent;
            n.origin = origin;
            parent.children.add(n);
            index.put(key, n);
        }
        n.entity = copy(item.entity, item.entity.getType());
        n.entity.setPK(key);
        n.entity.setParentPK(parent.pk());
        added.add(key);
        for (EntityCodec.Item c : item.children) {
            added.addAll(place(n, c, origin, merge));
        }
        return added;
    }

    /**
     * The items of the given part: its entities whose parent is elsewhere, with their children in
     * the same part nested.
     */
    protected List<EntityCodec.Item> itemsOf(String origin) {
        List<EntityCodec.Item> items = new ArrayList<EntityCodec.Item>();
        collect(root, origin, items);
        return items;
    }

    private void collect(Node n, String origin, List<EntityCodec.Item> items) {
        for (Node c : n.children) {
            if (origin.equals(c.origin) && !origin.equals(n.origin)) {
                items.add(item(c, c.parent == root ? null : c.parent.pk(), origin));
            }
            collect(c, origin, items);
        }
    }

    private EntityCodec.Item item(Node n, ESPK parent, String origin) {
        EntityCodec.Item it = new EntityCodec.Item(n.entity, parent);
        for (Node c : n.children) {
            if (origin == null || origin.equals(c.origin)) {
                it.children.add(item(c, null, origin));
            }
        }
        return it;
    }

    protected List<EntityType> typesOf(String origin) {
        List<EntityType> l = new ArrayList<EntityType>();
        for (EntityType t : types.values()) {
            if (origin.equals(typeOrigins.get(t.getName()))) {
                l.add(t);
            }
        }
        return l;
    }

    private static Entity copy(Entity e, EntityType type) throws EntityStoreException {
        Entity c = new Entity(type);
        for (Field f : e.getAllFields()) {
            if (!type.isConstantField(f.getName()) && type.getFieldType(f.getName()) != null) {
                c.setField(f.getName(), f.getValues());
            }
        }
        c.setPK(e.getPK());
        c.setParentPK(e.getParentPK());
        return c;
    }

    private static PortableESPK keyOf(Node parent, Entity e) {
        List<String[]> ids = new ArrayList<String[]>();
        for (String f : e.getType().getAllKeyFieldNames()) {
            String v = e.getStringValue(f);
            ids.add(new String[] { f, v == null ? "" : v });
        }
        return parent.pk().child(e.getType().getName(), ids);
    }

    /**
     * The node of a key: looked up directly, else by walking the levels of a portable key and
     * matching each by type (or a type extending it) and key field values.
     */
    protected Node find(ESPK pk) throws EntityStoreException {
        if (pk == null || EntityStore.ES_NULL_PK.equals(pk)) {
            return null;
        }
        PortableESPK p = pk instanceof PortableESPK ? (PortableESPK) pk : keys.createPortableESPK(pk.toString());
        Node n = index.get(p);
        if (n != null) {
            return n;
        }
        n = root;
        for (PortableESPK.Level level : p.getLevels()) {
            Node match = null;
            for (Node c : n.children) {
                if (c.entity.getType().isA(level.getType()) && idsMatch(c.entity, level.getIds())) {
                    match = c;
                    break;
                }
            }
            if (match == null) {
                return null;
            }
            n = match;
        }
        return n;
    }

    private static boolean idsMatch(Entity e, List<String[]> ids) {
        for (String[] id : ids) {
            String v = e.getStringValue(id[0]);
            if (!id[1].equals(v == null ? "" : v)) {
                return false;
            }
        }
        return true;
    }

    private Node need(ESPK pk) throws EntityStoreException {
        Node n = find(pk);
        if (n == null) {
            throw new EntityStoreException("no entity with key " + pk);
        }
        return n;
    }

    /**
     * Reads "-1" (no entity), a shorthand path or the text form of a portable key; the key of the
     * entity it names when there is one.
     */
    public synchronized ESPK decodePK(String stringifiedPK) throws EntityStoreException {
        if (stringifiedPK == null || stringifiedPK.equals("-1")) {
            return EntityStore.ES_NULL_PK;
        }
        try {
            PortableESPK p = keys.createPortableESPK(stringifiedPK);
            Node n = find(p);
            return n == null ? p : n.pk();
        } catch (IllegalArgumentException e) {
            throw new EntityStoreException("cannot decode key " + stringifiedPK, e);
        }
    }

    public synchronized Entity getEntity(ESPK pk) throws EntityStoreException {
        return copy(need(pk).entity, need(pk).entity.getType());
    }

    public synchronized Entity getEntity(ESPK pk, String[] fields) throws EntityStoreException {
        return getEntity(pk);
    }

    public synchronized ESPK addEntity(ESPK parentPK, Entity entity) throws EntityStoreException {
        Node parent = need(parentPK);
        ESPK key = place(parent, new EntityCodec.Item(entity, null), originFor(parent), false).get(0);
        entity.setPK(key);
        entity.setParentPK(parent.pk());
        changed();
        return key;
    }

    /**
     * Stores the entity's fields; when its key fields changed, the entity and its descendants
     * get their new keys.
     */
    public synchronized void updateEntity(Entity entity) throws EntityStoreException {
        Node n = need(entity.getPK());
        if (n == root) {
            throw new EntityStoreException("the root cannot be updated");
        }
        PortableESPK key = keyOf(n.parent, entity);
        if (!key.equals(n.pk())) {
            if (index.containsKey(key)) {
                throw new DuplicateKeysException("an entity with key " + key + " exists already");
            }
            unindex(n);
            n.entity = copy(entity, entity.getType());
            copyDescendants(n);
            rekey(n, key);
        } else {
            n.entity = copy(entity, entity.getType());
            n.entity.setPK(key);
        }
        n.entity.setParentPK(n.parent.pk());
        entity.setPK(key);
        changed();
    }

    private static void copyDescendants(Node n) throws EntityStoreException {
        for (Node c : n.children) {
            c.entity = copy(c.entity, c.entity.getType());
            copyDescendants(c);
        }
    }

    private void rekey(Node n, PortableESPK key) {
        n.entity.setPK(key);
        n.entity.setParentPK(n.parent.pk());
        index.put(key, n);
        for (Node c : n.children) {
            rekey(c, keyOf(n, c.entity));
        }
    }

    private void unindex(Node n) {
        index.remove(n.pk());
        for (Node c : n.children) {
            unindex(c);
        }
    }

    public synchronized void deleteEntity(ESPK pk) throws EntityStoreException {
        Node n = need(pk);
        if (n == root) {
            throw new EntityStoreException("the root cannot be deleted");
        }
        n.parent.children.remove(n);
        unindex(n);
        changed();
    }

    public synchronized Collection<ESPK> listChildren(ESPK pk, EntityType type) throws EntityStoreException {
        List<ESPK> l = new ArrayList<ESPK>();
        for (Node c : need(pk).children) {
            if (type == null || c.entity.getType().isA(type.getName())) {
                l.add(c.pk());
            }
        }
        return l;
    }

    /**
     * The children of the type whose fields hold the same values as every given field.
     */
    public synchronized Collection<ESPK> findChildren(ESPK pk, Field[] fvals, EntityType ofType) throws EntityStoreException {
        List<ESPK> l = new ArrayList<ESPK>();
        for (ESPK c : listChildren(pk, ofType)) {
            Entity e = index.get(c).entity;
            boolean all = true;
            for (Field f : fvals == null ? new Field[0] : fvals) {
                Field have = e.getField(f.getName());
                all &= have != null && Arrays.toString(have.getValues()).equals(Arrays.toString(f.getValues()));
            }
            if (all) {
                l.add(c);
            }
        }
        return l;
    }

    public synchronized Collection<ESPK> findReferringEntities(ESPK targetEntityPK) throws EntityStoreException {
        Node target = need(targetEntityPK);
        List<ESPK> l = new ArrayList<ESPK>();
        for (Node n : new ArrayList<Node>(index.values())) {
            for (Field f : n.entity.getAllFields()) {
                boolean refers = false;
                if (f.getType().isRefType()) {
                    for (Value v : f.getValues()) {
                        refers |= v.getRef() != null && find(v.getRef()) == target;
                    }
                }
                if (refers) {
                    l.add(n.pk());
                    break;
                }
            }
        }
        return l;
    }

    public synchronized void startTransaction() throws EntityStoreException {
        snapshot = cloneTree(root, null);
        inTransaction = true;
    }

    public synchronized void commit() throws EntityStoreException {
        inTransaction = false;
        snapshot = null;
        persist();
    }

    public synchronized void rollback() throws EntityStoreException {
        if (snapshot != null) {
            root = snapshot;
            index.clear();
            reindex(root);
        }
        snapshot = null;
        inTransaction = false;
    }

    private static Node cloneTree(Node n, Node parent) {
        Node c = new Node();
        c.entity = n.entity;
        c.parent = parent;
        c.origin = n.origin;
        for (Node child : n.children) {
            c.children.add(cloneTree(child, c));
        }
        return c;
    }

    private void reindex(Node n) {
        index.put(n.pk(), n);
        for (Node c : n.children) {
            reindex(c);
        }
    }

    /**
     * Called after each change: written at once outside a transaction.
     */
    protected void changed() throws EntityStoreException {
        if (!inTransaction) {
            persist();
        }
    }

    /**
     * Writes every type and the subtrees of the given entities (the children of the root for the
     * root) in the file format that {@link #importData(InputStream)} reads. The flags are not
     * used: the whole subtree of each entity is written.
     */
    public synchronized void exportContents(OutputStream out, Collection<ESPK> startNodes, int flags) throws EntityStoreException {
        List<EntityCodec.Item> items = new ArrayList<EntityCodec.Item>();
        for (ESPK pk : startNodes) {
            Node n = need(pk);
            if (n == root) {
                for (Node c : root.children) {
                    items.add(item(c, null, null));
                }
            } else {
                items.add(item(n, n.parent == root ? null : n.parent.pk(), null));
            }
        }
        codec.write(out, types.values(), items);
    }

    /**
     * Adds the types the store lacks and the entities of the stream; an entity whose key is
     * taken already takes the imported fields.
     */
    public synchronized Collection<ESPK> importData(InputStream stream) throws EntityStoreException {
        Element data = codec.parse(stream);
        List<Element> newTypes = new ArrayList<Element>();
        for (Element te : EntityCodec.children(data, "entityType")) {
            if (!types.containsKey(te.getAttribute("name"))) {
                newTypes.add(te);
            }
        }
        for (EntityType t : codec.defineTypes(newTypes, types)) {
            typeOrigins.put(t.getName(), originFor(root));
        }
        List<ESPK> added = new ArrayList<ESPK>();
        for (EntityCodec.Item item : codec.readEntities(data, new EntityCodec.Types() {
            public EntityType get(String name) throws EntityStoreException {
                return getTypeForName(name);
            }
        })) {
            Node parent = item.parent == null ? root : need(importer.resolve(item.parent));
            added.addAll(place(parent, item, originFor(parent), true));
        }
        changed();
        return added;
    }

    public synchronized void registerChangeListener(ESPK entityPK, ESChangeListener listener) throws EntityStoreException {
    }

    public synchronized void deregisterChangeListener(ESPK entityPK, ESChangeListener listener) throws EntityStoreException {
    }
}
