/*
 * Stand-in for the native host's real-time metrics store, called by the native stand-in
 * (stubs/native) for reporting.rtm.StatTarget and reporting.rtm.api.Metrics: each statistics
 * target is a metric group (groupId, groupName, groupType, groupParentId) with its metric values,
 * kept in memory while the process runs. Time windows and events are not kept.
 */
package com.fenlefen.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

public class HostMetrics {
    private static final AtomicLong ids = new AtomicLong();
    private static final Map<Long, Map<String, Object>> groups = new ConcurrentSkipListMap<Long, Map<String, Object>>();

    public static long create(String name, String type, long parent) {
        long id = ids.incrementAndGet();
        Map<String, Object> group = new HashMap<String, Object>();
        group.put("groupId", id);
        group.put("groupName", name);
        group.put("groupType", type);
        if (parent != 0) group.put("groupParentId", parent);
        groups.put(id, group);
        return id;
    }

    private static Map<String, Object> group(long id) {
        Map<String, Object> group = groups.get(id);
        if (group == null) throw new IllegalArgumentException("no statistics target " + id);
        return group;
    }

    public static void rename(long id, String name) {
        Map<String, Object> group = group(id);
        synchronized (group) {
            group.put("groupName", name);
        }
    }

    public static void add(long id, String metric, long amount) {
        Map<String, Object> group = group(id);
        synchronized (group) {
            Object value = group.get(metric);
            group.put(metric, (value instanceof Long ? (Long) value : 0L) + amount);
        }
    }

    public static void set(long id, String metric, long value) {
        Map<String, Object> group = group(id);
        synchronized (group) {
            group.put(metric, value);
        }
    }

    public static String name(long id) {
        return (String) totals(id).get("groupName");
    }

    public static HashMap<String, Object> totals(long id) {
        Map<String, Object> group = groups.get(id);
        if (group == null) return new HashMap<String, Object>();
        synchronized (group) {
            return new HashMap<String, Object>(group);
        }
    }

    public static HashMap<String, Object> totals(String type, String name) {
        for (long id : groups.keySet()) {
            HashMap<String, Object> group = totals(id);
            if ((type == null || type.equals(group.get("groupType"))) && name != null && name.equals(group.get("groupName"))) return group;
        }
        return new HashMap<String, Object>();
    }

    public static ArrayList<HashMap<String, Object>> all() {
        ArrayList<HashMap<String, Object>> all = new ArrayList<HashMap<String, Object>>();
        for (long id : groups.keySet()) {
            all.add(totals(id));
        }
        return all;
    }

    public static ArrayList<String> names(String type) {
        ArrayList<String> names = new ArrayList<String>();
        for (HashMap<String, Object> group : all()) {
            if (type == null || type.equals(group.get("groupType"))) names.add((String) group.get("groupName"));
        }
        return names;
    }
}
