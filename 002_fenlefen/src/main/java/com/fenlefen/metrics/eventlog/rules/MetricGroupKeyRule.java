/*
 * Derives the metric group key for an event from configured selector templates, and tests whether
 * the event meets a list of field conditions. Each position i pairs a type template with a name
 * template and an optional display-name template, and all are substituted against the event's
 * fields. The results for each position become a chain of nested MetricGroupKey objects, with the
 * first position outermost. A static overrides map can replace the name for a type template across
 * all instances.
 */
package com.fenlefen.metrics.eventlog.rules;

import com.fenlefen.common.Dictionary;
import com.fenlefen.el.Selector;
import com.fenlefen.metrics.eventlog.events.Event;
import com.fenlefen.metrics.eventlog.events.EventFieldCondition;
import com.fenlefen.metrics.generator.cache.MetricGroupKey;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricGroupKeyRule {
    
    /**
     * Name used when a name template resolves to null or empty and useNone is set.
     */
    public static final String DEFAULT_METRIC_GROUP_NAME = "None";

    private List<String> types = new ArrayList<String>();
    private List<String> eventFieldNames = new ArrayList<String>();
    private List<String> eventFieldDisplayNames = new ArrayList<String>();
    private boolean useNone;
    private List<EventFieldCondition> conditions;
    /**
     * Static, so it is shared by every instance; it is keyed by the type template exactly as
     * configured.
     */
    public static Map<String, String> overrides = new HashMap<String, String>();
    
    public MetricGroupKeyRule(
            Collection<String> types,
            Collection<String> eventFieldNames,
            Collection<String> eventFieldDisplayNames,
            boolean useNone,
            List<EventFieldCondition> conditions) {
        
        // Null or blank types and field names are dropped, which shifts later entries left, so
        // position i of both lists refers to the same pair only when blanks line up.
        for (String t : types) {
            if (t != null && !t.trim().equals("")) {
                this.types.add(t);
            }
        }
        
        for (String n : eventFieldNames) {
            if (n != null && !n.trim().equals("")) {
                this.eventFieldNames.add(n);
            }
        }
        
        if (eventFieldDisplayNames != null) {
            for (String n : eventFieldDisplayNames) {
                if (n != null && !n.trim().equals("")) {
                    this.eventFieldDisplayNames.add(n);
                } else {
                    this.eventFieldDisplayNames.add(null);
                }
            }
        }
        
        this.useNone = useNone;
        this.conditions = conditions;
        
    }
    
    public MetricGroupKey getMetricGroupKey(Event event) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // A single SystemOverview type paired with a single SystemOverview field name returns a
        // shared constant key without reading the event.
        if (types.size() == 1 && types.get(0).equals("SystemOverview")
                && eventFieldNames.size() == 1 && eventFieldNames.get(0).equals("SystemOverview")) {
            return MetricGroupKey.SYSTEM_OVERVIEW_MGK;
        }

        List<String> actualTypes = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        List<String> displayNames = new ArrayList<String>();
        
        Dictionary dict = new Dictionary.MapAs(event.getEventFields());

        for (int i = 0; i < types.size(); i++) {
            String typeFromConfig = types.get(i);
            Selector<String> typeSelector = new Selector<>(typeFromConfig, String.class);
            String type = typeSelector.substitute(dict);
            // If any substitution is null or contains the marker "[invalid field]", the whole
            // method returns null and the event gets no key.
            if (type == null || type.contains("[invalid field]")) {
                return null;
            }
            actualTypes.add(type);
            
            // A null placeholder is added first so that slot i exists for the set call below.
            displayNames.add(null);

            // When an override exists, the name and display-name templates for this position are
            // skipped entirely.
            if (overrides.get(typeFromConfig) != null) {
                names.add(overrides.get(typeFromConfig));
            } else {
                String eventFieldName = eventFieldNames.get(i);
                Selector<String> nameSelector = new Selector<String>(eventFieldName, String.class);
                String name = nameSelector.substitute(dict);
                if (name == null || name.equals("")) {
                    // Example: an empty name becomes "None" when useNone is set; otherwise the
                    // method returns null.
                    if (useNone) {
                        name = DEFAULT_METRIC_GROUP_NAME;
                    } else {
                        return null;
                    }
                } else if (name.contains("[invalid field]")) {
                    return null;
                }
                names.add(name);
   
                if (i < eventFieldDisplayNames.size() && eventFieldDisplayNames.get(i) != null) {
                    Selector<String> displayNameSelector = new Selector<String>(eventFieldDisplayNames.get(i), String.class);
                    String displayName = displayNameSelector.substitute(dict);
                    // A blank or invalid display name leaves the null placeholder in place.
                    if (displayName != null && !displayName.contains("[invalid field]") && !displayName.trim().equals("")) {
                        displayNames.set(i, displayName);
                    }
                }
            }
        }
        
        return getMetricGroupKey(actualTypes, names, displayNames, 0);
    }
    
    public boolean satisfyConditions(Event event) {
        Map<String, Object> fields = event.getEventFields();
        // Every condition must pass; an empty list passes.
        for (EventFieldCondition condition: this.conditions) {
            if (!condition.satisfy(fields)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Builds the key chain recursively from index i. Example: types [A, B], names [x, y] and
     * displayNames [null, "Y"] give key(A, x, null, key(B, y, "Y")). A null displayNames list
     * gives null display names throughout.
     */
    public static MetricGroupKey getMetricGroupKey(List<String> types, List<String> names, List<String> displayNames, int i) {
        
        String displayName = (displayNames == null ? null : displayNames.get(i));
        
        if (i == types.size() - 1) {
            return new MetricGroupKey(types.get(i), names.get(i), displayName);
        } else {
            return new MetricGroupKey(types.get(i), names.get(i), displayName, getMetricGroupKey(types, names, displayNames, ++i));
        }
    
    }
    
}
