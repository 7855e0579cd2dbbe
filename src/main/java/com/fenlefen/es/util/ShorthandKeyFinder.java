package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.xes.PortableESPK;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds entities by a shorthand path such as <code>/[NetService]name=Service/[HTTP]</code>.
 * Each step names a type (matching it and the types extending it) and optional field
 * conditions <code>field=value,field2=value2</code>; a step ending in <code>**</code> also matches
 * every descendant of what it matched. A path starting with '/' starts at the root, else at the
 * given key. In values, '\' escapes the next character (see {@link #escape(String)}).
 */
public class ShorthandKeyFinder {
    private final EntityStore store;

    public ShorthandKeyFinder(EntityStore store) {
        this.store = store;
    }

    public EntityStore getEntityStore() {
        return store;
    }

    /**
     * Escapes '\' and '/' so that the text stays within one step of a path.
     */
    public static String escape(String s) {
        return s == null ? null : s.replace("\\", "\\\\").replace("/", "\\/");
    }

    /**
     * Escapes a field value: as {@link #escape(String)}, and ',' too.
     */
    public static String escapeFieldValue(String s) {
        return s == null ? null : escape(s).replace(",", "\\,");
    }

    /**
     * The first entity on the path, or null if there is none.
     */
    public Entity getEntity(String path) throws EntityStoreException {
        return getEntity(store.getRootPK(), path);
    }

    public Entity getEntity(ESPK start, String path) throws EntityStoreException {
        List<Entity> l = getEntities(start, path);
        return l.isEmpty() ? null : l.get(0);
    }

    public List<Entity> getEntities(String path) throws EntityStoreException {
        return getEntities(store.getRootPK(), path);
    }

    public List<Entity> getEntities(ESPK start, String path) throws EntityStoreException {
        Set<ESPK> current = new LinkedHashSet<ESPK>();
        current.add(path.startsWith("/") ? store.getRootPK() : start);
        for (String step : split(path, '/')) {
            if (step.isEmpty()) {
                continue;
            }
            boolean deep = step.endsWith("**") && !step.endsWith("\\**");
            if (deep) {
                step = step.substring(0, step.length() - 2);
            }
            Set<ESPK> next = new LinkedHashSet<ESPK>();
            for (ESPK pk : current) {
                if (step.isEmpty()) {
                    next.add(pk);
                } else {
                    for (ESPK child : store.listChildren(pk, null)) {
                        if (matches(store.getEntity(child), step)) {
                            next.add(child);
                        }
                    }
                }
            }
            if (deep) {
                for (ESPK pk : new ArrayList<ESPK>(next)) {
                    addDescendants(pk, next);
                }
            }
            current = next;
        }
        List<Entity> result = new ArrayList<Entity>();
        for (ESPK pk : current) {
            result.add(store.getEntity(pk));
        }
        return result;
    }

    /**
     * The exact key that a shorthand path of plain steps names, its conditions taken as the key
     * fields of each level.
     */
    public static PortableESPK toPortableKey(String path) {
        List<PortableESPK.Level> levels = new ArrayList<PortableESPK.Level>();
        for (String step : split(path, '/')) {
            if (step.isEmpty()) {
                continue;
            }
            int close = step.indexOf(']');
            if (!step.startsWith("[") || close < 0) {
                throw new IllegalArgumentException("not a shorthand key: " + path);
            }
            List<String[]> ids = new ArrayList<String[]>();
            String conds = step.substring(close + 1);
            if (!conds.isEmpty()) {
                for (String cond : split(conds, ',')) {
                    int eq = cond.indexOf('=');
                    ids.add(new String[] { eq < 0 ? cond : cond.substring(0, eq), eq < 0 ? "" : unescape(cond.substring(eq + 1)) });
                }
            }
            levels.add(new PortableESPK.Level(step.substring(1, close), ids));
        }
        return new PortableESPK(levels);
    }

    private void addDescendants(ESPK pk, Set<ESPK> into) throws EntityStoreException {
        for (ESPK child : store.listChildren(pk, null)) {
            into.add(child);
            addDescendants(child, into);
        }
    }

    private static boolean matches(Entity e, String step) {
        if (!step.startsWith("[")) {
            return false;
        }
        int close = step.indexOf(']');
        String typeName = step.substring(1, close);
        if (!e.getType().isA(typeName)) {
            return false;
        }
        String conds = step.substring(close + 1);
        if (conds.isEmpty()) {
            return true;
        }
        for (String cond : split(conds, ',')) {
            int eq = cond.indexOf('=');
            String field = eq < 0 ? cond : cond.substring(0, eq);
            String want = eq < 0 ? "" : unescape(cond.substring(eq + 1));
            String have = e.getStringValue(field);
            if (!want.equals(have == null ? "" : have)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits at each separator that is not escaped; escapes stay in the parts.
     */
    private static List<String> split(String s, char sep) {
        List<String> parts = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                sb.append(c).append(s.charAt(++i));
            } else if (c == sep) {
                parts.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        parts.add(sb.toString());
        return parts;
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(c == '\\' && i + 1 < s.length() ? s.charAt(++i) : c);
        }
        return sb.toString();
    }
}
