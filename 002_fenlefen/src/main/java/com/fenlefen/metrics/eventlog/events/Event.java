/*
 * Wraps one decoded event-log record as a field map and turns it into metric updates in a
 * MetricsCache. process() runs the MetricGroupRules registered for the event's type: each rule
 * whose key conditions hold picks a MetricGroup from the cache, and its MetricRules are applied to
 * that group. Configured list-valued fields are then split into sub-events that are processed the
 * same way, recursively. Rules and sub-event settings live in static maps keyed by type that are
 * shared by every instance, so they must be registered through the static add methods before
 * events are processed.
 */
package com.fenlefen.metrics.eventlog.events;

import com.fenlefen.metrics.eventlog.reader.EventWindow;
import com.fenlefen.metrics.eventlog.rules.MetricGroupRule;
import com.fenlefen.metrics.eventlog.rules.MetricRule;
import com.fenlefen.metrics.generator.cache.MetricGroup;
import com.fenlefen.metrics.generator.cache.MetricGroupKey;
import com.fenlefen.metrics.generator.cache.MetricsCache;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Event {
    protected String type;

    /**
     * Each put replaces any earlier list for the same type; nothing in these maps is merged.
     */
    private static Map<String, List<MetricGroupRule>> eventMetricGroupRules = new HashMap<>();
    private static Map<String, List<SubEventField>> subEventFields = new HashMap<>();

    private Map<String, Object> eventFields = new HashMap<>();

    public Event(Map<String, Object> eventFields) {
        // A record without a "type" field gives a null type, and lookups in both registries then
        // find nothing.
        this.type = (String) eventFields.get("type");
        this.eventFields = eventFields;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStringEventField(String eventFieldName) {
        return (String) eventFields.get(eventFieldName);
    }

    public Date getDateEventField(String eventFieldName) {
        return (Date) eventFields.get(eventFieldName);
    }

    public Object getEventField(String eventFieldName) {
        return eventFields.get(eventFieldName);
    }

    /**
     * A list is returned as stored, with no copy, so changes to it change the event. A single map
     * is wrapped in a new one-element list, and absent fields or fields of any other type give
     * null.
     */
    public List<Map<String, Object>> getListOfMapsEventField(String eventFieldName) {
        Object obj = eventFields.get(eventFieldName);

        if (obj instanceof List) {
            return (List<Map<String, Object>>) eventFields.get(eventFieldName);
        } else if (obj instanceof Map) {
            List<Map<String, Object>> list = new ArrayList<>();
            list.add((Map<String, Object>) obj);
            return list;
        }

        return null;
    }

    public Map<String, Object> getEventFields() {
        return this.eventFields;
    }

    public void process(EventWindow eventWindow, MetricsCache cache) {
        List<MetricGroupRule> eventRules = getSpecificEventRules();
        // Missing or empty rules do not end processing, because sub-events still have to run.
        if (eventRules == null || eventRules.size() == 0) {
            Trace.debug("No event rules for event.");
            // No rules to run, but sub-events are still processed below.
            eventRules = new ArrayList<>();
        }

        for (MetricGroupRule mgRule : eventRules) {
            try {
                // Rule groups whose key conditions fail, or that produce no key, are skipped
                // without touching the cache.
                if (!mgRule.getMetricGroupKeyRule().satisfyConditions(this)) {
                    continue;
                }

                MetricGroupKey mgk = mgRule.getMetricGroupKeyRule().getMetricGroupKey(this);
                if (mgk == null) {
                    continue;
                }

                MetricGroup mg = cache.get(mgk);
                for (MetricRule metricRule : mgRule.getMetricRules()) {
                    metricRule.process(mg, this);
                }
            } catch (Exception e) {
                Trace.error(e);
            }
        }

        // Do sub-events (table fields which are treated as separate events)
        List<Event> subEvents = getSubEvents();
        for (Event subEvent : subEvents) {
            subEvent.process(eventWindow, cache);
        }
    }

    // Static setter methods
    public static void addSpecificEventRules(String type, List<MetricGroupRule> rules) {
        // Registering a type again replaces its previous rule list.
        eventMetricGroupRules.put(type, rules);
    }

    public static void addSubEventField(String type, List<SubEventField> fields) {
        subEventFields.put(type, fields);
    }

    private List<MetricGroupRule> getSpecificEventRules() {
        return eventMetricGroupRules.get(getType());
    }

    @Override
    public String toString() {
        return eventFields.toString();
    }

    public List<Event> getSubEvents() {
        List<Event> subEvents = new ArrayList<>();

        List<SubEventField> fields = subEventFields.get(type);
        if (fields == null) {
            return subEvents;
        }

        for (SubEventField field : fields) {
            List<Map<String, Object>> listOfSubEventMaps = getListOfMapsEventField(field.getName());
            if (listOfSubEventMaps == null) {
                continue;
            }

            // An end index of -1 means the end of the list, and larger values are clamped to the
            // list size. For example, with start 1, end -1 and three entries, indices 1 and 2
            // become sub-events; with end 5, the range is still 1 to 2.
            int end = field.getEndIndex();
            if (end == -1) {
                end = listOfSubEventMaps.size();
            }
            end = Math.min(end, listOfSubEventMaps.size());

            for (int i = field.getStartIndex(); i < end; i++) {
                Map<String, Object> map = listOfSubEventMaps.get(i);

                // Check conditions for all fields in the message
                List<EventFieldCondition> conditions = field.getConditions();
                boolean meetConditions = true;
                // Every condition must hold, and an empty condition list accepts every entry.
                for (EventFieldCondition condition : conditions) {
                    if (!condition.satisfy(map)) {
                        meetConditions = false;
                        break;
                    }
                }

                // If true, create event
                if (meetConditions) {
                    // The sub-event type is written into the nested map itself, which is the same
                    // object held in the parent's fields, so the parent's data changes too.
                    map.put("type", field.getType());
                    Event subEvent = new Event(map);
                    subEvents.add(subEvent);
                }
            }
        }

        return subEvents;
    }
}
