/*
 * Stand-in for the native host's real-time metrics store, called by the native stand-in
 * (stubs/native) for reporting.rtm.StatTarget and reporting.rtm.api.Metrics: each statistics
 * target is a metric group (groupId, groupName, groupType, groupParentId) with its metric values,
 * kept in memory while the process runs, and with the values of each of its last 120 time windows
 * of 5 seconds, 5 minutes and 1 hour (newest first, each with its start "timestamp" in seconds),
 * which the summaries of a group type sum over the last 10 minutes, 10 hours or 5 days (values
 * set keep their last value).
 * Events are not kept.
 */
package com.fenlefen.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

public class HostMetrics {
    private static final long[] WINDOW_SECONDS = {5, 5 * 60, 60 * 60};
    private static final int WINDOWS = 120;
    private static final AtomicLong ids = new AtomicLong();
    private static final Map<Long, Group> groups = new ConcurrentSkipListMap<Long, Group>();

    private static class Group {
        final HashMap<String, Object> totals = new HashMap<String, Object>();
        final Set<String> set = new HashSet<String>();
        final List<LinkedList<HashMap<String, Object>>> windows = new ArrayList<LinkedList<HashMap<String, Object>>>();

        Group() {
            for (int i = 0; i < WINDOW_SECONDS.length; i++) {
                windows.add(new LinkedList<HashMap<String, Object>>());
            }
        }

        /** The values of the current time window of each length. */
        List<HashMap<String, Object>> current() {
            long now = System.currentTimeMillis() / 1000;
            List<HashMap<String, Object>> current = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < WINDOW_SECONDS.length; i++) {
                LinkedList<HashMap<String, Object>> list = windows.get(i);
                long start = now - now % WINDOW_SECONDS[i];
                if (list.isEmpty() || (Long) list.getFirst().get("timestamp") != start) {
                    HashMap<String, Object> window = new HashMap<String, Object>();
                    window.put("timestamp", start);
                    list.addFirst(window);
                    if (list.size() > WINDOWS) list.removeLast();
                }
                current.add(list.getFirst());
            }
            return current;
        }
    }

    public static long create(String name, String type, long parent) {
        long id = ids.incrementAndGet();
        Group group = new Group();
        group.totals.put("groupId", id);
        group.totals.put("groupName", name);
        group.totals.put("groupType", type);
        if (parent != 0) group.totals.put("groupParentId", parent);
        groups.put(id, group);
        return id;
    }

    private static Group group(long id) {
        Group group = groups.get(id);
        if (group == null) throw new IllegalArgumentException("no statistics target " + id);
        return group;
    }

    public static void rename(long id, String name) {
        Group group = group(id);
        synchronized (group) {
            group.totals.put("groupName", name);
        }
    }

    private static void add(Map<String, Object> values, String metric, long amount) {
        Object value = values.get(metric);
        values.put(metric, (value instanceof Long ? (Long) value : 0L) + amount);
    }

    public static void add(long id, String metric, long amount) {
        Group group = group(id);
        synchronized (group) {
            add(group.totals, metric, amount);
            for (HashMap<String, Object> window : group.current()) {
                add(window, metric, amount);
            }
        }
    }

    public static void set(long id, String metric, long value) {
        Group group = group(id);
        synchronized (group) {
            group.totals.put(metric, value);
            group.set.add(metric);
            for (HashMap<String, Object> window : group.current()) {
                window.put(metric, value);
            }
        }
    }

    public static String name(long id) {
        return (String) totals(id).get("groupName");
    }

    public static HashMap<String, Object> totals(long id) {
        Group group = groups.get(id);
        if (group == null) return new HashMap<String, Object>();
        synchronized (group) {
            return new HashMap<String, Object>(group.totals);
        }
    }

    private static long find(String type, String name) {
        for (long id : groups.keySet()) {
            HashMap<String, Object> group = totals(id);
            if ((type == null || type.equals(group.get("groupType"))) && name != null && name.equals(group.get("groupName"))) return id;
        }
        return 0;
    }

    public static HashMap<String, Object> totals(String type, String name) {
        return totals(find(type, name));
    }

    /** The time windows of the length with that index (0: 5 s, 1: 5 min, 2: 1 h), newest first. */
    public static ArrayList<HashMap<String, Object>> windows(long id, int window) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        Group group = groups.get(id);
        if (group == null || window < 0 || window >= WINDOW_SECONDS.length) return list;
        synchronized (group) {
            for (HashMap<String, Object> values : group.windows.get(window)) {
                list.add(new HashMap<String, Object>(values));
            }
        }
        return list;
    }

    public static ArrayList<HashMap<String, Object>> windows(String type, String name, int window) {
        return windows(find(type, name), window);
    }

    /** Each group of that type whose name matches the expression (any name when it is empty), with
     * the values added to it summed over the time windows of the period with that index (0: 10 min,
     * 1: 10 h, 2: 5 days) and the last of the values set. */
    public static ArrayList<HashMap<String, Object>> summary(int window, String type, String filter) {
        ArrayList<HashMap<String, Object>> summary = new ArrayList<HashMap<String, Object>>();
        long since = System.currentTimeMillis() / 1000 - WINDOWS * WINDOW_SECONDS[window];
        for (Group group : groups.values()) {
            HashMap<String, Object> item;
            synchronized (group) {
                String name = (String) group.totals.get("groupName");
                if (type != null && !type.equals(group.totals.get("groupType")) || filter != null && !filter.isEmpty() && !name.matches(filter)) continue;
                item = new HashMap<String, Object>(group.totals);
                for (String metric : group.totals.keySet()) {
                    if (!metric.startsWith("group") && !group.set.contains(metric)) item.put(metric, 0L);
                }
                for (HashMap<String, Object> values : group.windows.get(window)) {
                    if ((Long) values.get("timestamp") < since) break;
                    for (Map.Entry<String, Object> value : values.entrySet()) {
                        if (!value.getKey().equals("timestamp") && !group.set.contains(value.getKey())) add(item, value.getKey(), (Long) value.getValue());
                    }
                }
            }
            item.put("name", item.get("groupName"));
            if (item.containsKey("groupParentId")) {
                HashMap<String, Object> parent = totals((Long) item.get("groupParentId"));
                item.put("parentGroupName", parent.get("groupName"));
                item.put("parentGroupType", parent.get("groupType"));
            }
            summary.add(item);
        }
        return summary;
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
