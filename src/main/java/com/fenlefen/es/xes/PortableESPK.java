package com.fenlefen.es.xes;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A key that names an entity by the path from the root: at each level the entity type and the
 * values of its key fields. Its text form is
 * <code>&lt;key type='A'&gt;&lt;id field='name' value='x'/&gt;&lt;key type='B'&gt;...&lt;/key&gt;&lt;/key&gt;</code>,
 * its shorthand form <code>/[A]name=x/[B]...</code>. Two keys are equal when their text forms are,
 * and sort in the order of their text forms.
 */
public class PortableESPK implements ESPK, Comparable<PortableESPK> {

    /**
     * One level of the path: a type and its key field names and values, in order.
     */
    public static final class Level {
        final String type;
        final List<String[]> ids;

        public Level(String type, List<String[]> ids) {
            this.type = type;
            this.ids = Collections.unmodifiableList(new ArrayList<String[]>(ids));
        }

        public String getType() {
            return type;
        }

        public List<String[]> getIds() {
            return ids;
        }
    }

    private final List<Level> levels;
    private final String text;

    public PortableESPK(List<Level> levels) {
        this.levels = Collections.unmodifiableList(new ArrayList<Level>(levels));
        StringBuilder sb = new StringBuilder();
        for (Level l : levels) {
            sb.append("<key type='").append(xml(l.type)).append("'>");
            for (String[] id : l.ids) {
                sb.append("<id field='").append(xml(id[0])).append("' value='").append(xml(id[1])).append("'/>");
            }
        }
        for (int i = 0; i < levels.size(); i++) {
            sb.append("</key>");
        }
        this.text = levels.isEmpty() ? "<key/>" : sb.toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    public List<Level> getLevels() {
        return levels;
    }

    /**
     * The key of the parent level; the root key for a top level key.
     */
    public PortableESPK getParentKey() {
        return new PortableESPK(levels.isEmpty() ? levels : levels.subList(0, levels.size() - 1));
    }

    /**
     * The key of a child of this key's entity.
     */
    public PortableESPK child(String type, List<String[]> ids) {
        List<Level> l = new ArrayList<Level>(levels);
        l.add(new Level(type, ids));
        return new PortableESPK(l);
    }

    public String getTypeNameOfReferencedEntity() {
        return levels.isEmpty() ? null : levels.get(levels.size() - 1).type;
    }

    /**
     * The value of a key field of the referred entity, or null if the key does not hold it.
     */
    public String getFieldValueOfReferencedEntity(String field) {
        if (levels.isEmpty()) {
            return null;
        }
        for (String[] id : levels.get(levels.size() - 1).ids) {
            if (id[0].equals(field)) {
                return id[1];
            }
        }
        return null;
    }

    public String toShorthandString() {
        StringBuilder sb = new StringBuilder();
        for (Level l : levels) {
            sb.append("/[").append(l.type).append(']');
            for (int i = 0; i < l.ids.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(l.ids.get(i)[0]).append('=').append(ShorthandKeyFinder.escapeFieldValue(l.ids.get(i)[1]));
            }
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /**
     * The key field values of each level, separated by '/': a short name for messages.
     */
    public String terse() {
        StringBuilder sb = new StringBuilder();
        for (Level l : levels) {
            sb.append('/');
            for (int i = 0; i < l.ids.size(); i++) {
                sb.append(i > 0 ? "," : "").append(l.ids.get(i)[1]);
            }
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /**
     * The portable form of a key of the store: the key itself when it is portable already, else
     * built from the entity and its ancestors.
     */
    public static PortableESPK toPortableKey(EntityStore store, ESPK pk) {
        if (pk instanceof PortableESPK) {
            return (PortableESPK) pk;
        }
        try {
            List<Level> path = new ArrayList<Level>();
            ESPK root = store.getRootPK();
            for (ESPK k = pk; k != null && !k.equals(root) && !EntityStore.ES_NULL_PK.equals(k);) {
                Entity e = store.getEntity(k);
                List<String[]> ids = new ArrayList<String[]>();
                for (String f : e.getType().getAllKeyFieldNames()) {
                    String v = e.getStringValue(f);
                    ids.add(new String[] { f, v == null ? "" : v });
                }
                path.add(0, new Level(e.getType().getName(), ids));
                k = e.getParentPK();
            }
            return new PortableESPK(path);
        } catch (EntityStoreException e) {
            throw new IllegalArgumentException("no entity for key " + pk, e);
        }
    }

    public boolean equals(Object o) {
        return o instanceof PortableESPK && ((PortableESPK) o).text.equals(text);
    }

    public int hashCode() {
        return text.hashCode();
    }

    public int compareTo(PortableESPK o) {
        return text.compareTo(o.text);
    }

    public String toString() {
        return text;
    }
}
