package com.fenlefen.es.util;

import com.fenlefen.es.Entity;
import com.fenlefen.es.Field;
import com.fenlefen.trace.Trace;

import java.util.Arrays;

/**
 * Writes entities to the trace.
 */
public class TraceEntity {
    /**
     * The type and key of the entity, then one line per field with its values.
     */
    public static String describeEntity(Entity e) {
        StringBuilder sb = new StringBuilder("[").append(e.getType().getName()).append("] ").append(e.getPK());
        for (Field f : e.getAllFields()) {
            sb.append("\n  ").append(f.getName()).append(": ").append(Arrays.toString(f.getValues()));
        }
        return sb.toString();
    }

    public static void trace(Entity e, int level) {
        Trace.trace(describeEntity(e), level);
    }
}
