/*
 * Compares the policies of two entity stores and reports their names as created, modified or
 * removed. generateReport gathers each store's policies keyed by the text of their primary key. It
 * then walks the new policies to find those missing from the old store or differing from it, and
 * walks the old ones to find those that are gone. A policy counts as modified when describe, which
 * renders it and its descendants as sorted text lines, gives different text for the two stores.
 */
package com.fenlefen.audit;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.Value;
import com.fenlefen.es.util.ShorthandKeyFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Compares the policies (FilterCircuit entities) of an old and a new configuration: a policy is
 * created or removed when its key is in one store only, and modified when the policy or anything
 * below it (its filters) differs in type or field values.
 */
public class PolicyAuditRetriever
{
    private static final String POLICIES = "/[CircuitContainer]**/[FilterCircuit]";

    private final EntityStore oldStore;
    private final EntityStore newStore;

    public PolicyAuditRetriever(EntityStore oldStore, EntityStore newStore)
    {
        this.oldStore = oldStore;
        this.newStore = newStore;
    }

    public PolicyAuditReport generateReport() throws EntityStoreException
    {
        // Policies are matched across stores only by key text, so a policy whose key changed shows
        // as one removal and one creation, even under the same name.
        Map<String, Entity> before = policies(oldStore);
        Map<String, Entity> after = policies(newStore);
        PolicyAuditReport report = new PolicyAuditReport();
        for (Map.Entry<String, Entity> each : after.entrySet())
        {
            Entity old = before.get(each.getKey());
            // The report uses the new version's name; a policy renamed under the same key is
            // reported once, as modified, under its new name.
            String name = each.getValue().getStringValue("name");
            if (old == null)
            {
                report.created.add(name);
            }
            else if (!describe(oldStore, old).equals(describe(newStore, each.getValue())))
            {
                // Each side is described against its own store, because children are listed from
                // the store the entity came from.
                report.modified.add(name);
            }
        }
        // This second pass only finds removals; keys present in both stores were handled above.
        for (Map.Entry<String, Entity> each : before.entrySet())
        {
            if (!after.containsKey(each.getKey()))
            {
                report.removed.add(each.getValue().getStringValue("name"));
            }
        }
        return report;
    }

    private static Map<String, Entity> policies(EntityStore store) throws EntityStoreException
    {
        // LinkedHashMap keeps the finder's order, so the report lists follow it; a repeated key
        // text keeps the later entity.
        Map<String, Entity> result = new LinkedHashMap<>();
        for (Entity each : new ShorthandKeyFinder(store).getEntities(POLICIES))
        {
            result.put(each.getPK().toString(), each);
        }
        return result;
    }

    /**
     * The entity and its descendants as text: one line per entity, in key order, with its type
     * and its fields sorted by name.
     */
    private static String describe(EntityStore store, Entity top) throws EntityStoreException
    {
        // A TreeSet sorts the lines by their leading key text and drops identical lines, so the
        // result does not depend on the order in which entities are visited.
        TreeSet<String> lines = new TreeSet<>();
        List<Entity> pending = new ArrayList<>();
        pending.add(top);
        while (!pending.isEmpty())
        {
            // Removing from the end makes pending a stack, which gives a depth-first walk; the
            // order does not matter because the lines are sorted anyway.
            Entity e = pending.remove(pending.size() - 1);
            StringBuilder sb = new StringBuilder(e.getPK().toString()).append(' ').append(e.getType().getName());
            Field[] fields = e.getAllFields();
            // Sorting by name makes the same fields stored in a different order produce the same
            // line.
            Arrays.sort(fields, Comparator.comparing(Field::getName));
            for (Field f : fields)
            {
                sb.append(' ').append(f.getName()).append('=');
                for (Value v : f.getValues())
                {
                    // A reference is written as its key text and any other value as its data, each
                    // in brackets; for example, field name with value Login appends "
                    // name=[Login]".
                    sb.append('[').append(v.getRef() != null ? v.getRef().toString() : v.getData()).append(']');
                }
            }
            lines.add(sb.toString());
            // Each listed child is queued and described in turn, so nested entities add lines too.
            for (ESPK child : store.listChildren(e.getPK(), null))
            {
                pending.add(store.getEntity(child));
            }
        }
        return String.join("\n", lines);
    }

    /**
     * Names of the created, modified and removed policies.
     */
    public static class PolicyAuditReport
    {
        /**
         * generateReport fills these lists through the fields, and the getters return the live
         * lists.
         */
        private final List<String> created = new ArrayList<>();
        private final List<String> modified = new ArrayList<>();
        private final List<String> removed = new ArrayList<>();

        public List<String> getCreated()
        {
            return created;
        }

        public List<String> getModified()
        {
            return modified;
        }

        public List<String> getRemoved()
        {
            return removed;
        }
    }
}
