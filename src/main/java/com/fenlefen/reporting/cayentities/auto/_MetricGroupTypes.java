/*
 * Maps one row to a Cayenne data object: the name attribute and the metricGroupss relationship are
 * read and written through the generic property store, keyed by the same strings the constants
 * hold.
 */
package com.fenlefen.reporting.cayentities.auto;

import com.fenlefen.reporting.cayentities.MetricGroups;

import java.util.List;

import org.apache.cayenne.CayenneDataObject;

/**
 * Persistent class of the metric_group_types table: the names of the kinds of metric groups.
 */
public abstract class _MetricGroupTypes extends CayenneDataObject {

    public static final String NAME_PROPERTY = "name";
    public static final String METRIC_GROUPSS_PROPERTY = "metricGroupss";

    /**
     * Primary key column name; this class has no accessor for it.
     */
    public static final String ID_PK_COLUMN = "ID";

    public void setName(String name) {
        writeProperty("name", name);
    }
    public String getName() {
        return (String)readProperty("name");
    }

    @SuppressWarnings("unchecked")
    public List<MetricGroups> getMetricGroupss() {
        // The relationship is exposed read only, since no setter is declared.
        return (List<MetricGroups>)readProperty("metricGroupss");
    }
}
