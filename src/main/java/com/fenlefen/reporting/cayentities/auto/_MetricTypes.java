/*
 * Maps one row to a Cayenne data object with two string attributes and a to-many metricsDatas
 * relationship. Each accessor reads or writes the generic property store under the same key that
 * its constant holds, so renaming a constant alone does not change the key used.
 */
package com.fenlefen.reporting.cayentities.auto;

import com.fenlefen.reporting.cayentities.MetricsData;

import java.util.List;

import org.apache.cayenne.CayenneDataObject;

/**
 * Persistent class of the metric_types table: metric names and how their values roll up.
 */
public abstract class _MetricTypes extends CayenneDataObject {

    public static final String NAME_PROPERTY = "name";
    public static final String AGGREGATION_FUNCTION_PROPERTY = "aggregationFunction";
    public static final String METRICS_DATAS_PROPERTY = "metricsDatas";

    public static final String ID_PK_COLUMN = "ID";

    public void setName(String name) {
        writeProperty("name", name);
    }
    public String getName() {
        return (String)readProperty("name");
    }

    /**
     * Stored as free text; nothing here checks the value against a set of known functions.
     */
    public void setAggregationFunction(String aggregationFunction) {
        writeProperty("aggregationFunction", aggregationFunction);
    }
    public String getAggregationFunction() {
        return (String)readProperty("aggregationFunction");
    }

    @SuppressWarnings("unchecked")
    public List<MetricsData> getMetricsDatas() {
        // Read only: no setter is declared for this relationship.
        return (List<MetricsData>)readProperty("metricsDatas");
    }
}
