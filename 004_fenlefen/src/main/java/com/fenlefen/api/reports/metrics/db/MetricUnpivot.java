/*
 * Fetches every raw timestamped value of one metric type, without aggregation, and folds rows that
 * share the same group-by values and timestamp into one map. Several instances can share a single
 * results map, so each metric's column is merged into the same row maps. buildMetricSelect adds
 * the group-by columns, and unpivot() later sorts that same list to form merge keys.
 */
package com.fenlefen.api.reports.metrics.db;

import com.fenlefen.api.reports.audit.db.QueryBuilder;
import com.fenlefen.api.reports.metrics.model.CustomReport;
import com.fenlefen.reporting.CayenneRuntime;
import com.fenlefen.trace.Trace;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.query.SQLTemplate;

@Deprecated
public class MetricUnpivot extends MetricTimelineReport {

	/**
	 * Keyed by the merge key string. The value is a row map that later merges add columns to.
	 */
	private Map<String,Map<String, Object>> results;
	private final String					metricName;
	/**
	 * A copy of the report level's group-by list, so the columns added in buildMetricSelect do not
	 * change the report itself.
	 */
	private final List<String>   			groupBy;

	protected MetricUnpivot(CayenneRuntime runtime, Map<String, String> query, String metricName, Map<String,Map<String, Object>> results) throws ParseException {
		super(runtime, query);
		this.results = results;
		this.metricName = metricName;
		groupBy = new ArrayList<String>(customReportLevel.getGroupBy());
	}

	public MetricUnpivot(CayenneRuntime runtime, Map<String, String> query, CustomReport report, String metricName, Map<String, Map<String, Object>> results) throws ParseException {
		super(runtime, query, report);
		this.results = results;
		this.metricName = metricName;
		groupBy = new ArrayList<String>(customReportLevel.getGroupBy());
	}

	public MetricUnpivot(CayenneRuntime runtime, Map<String, String> query, CustomReport report, String metricName) throws ParseException {
		super(runtime, query, report);
		this.results = new HashMap<String, Map<String, Object>>(100);
		this.metricName = metricName;
		groupBy = new ArrayList<String>(customReportLevel.getGroupBy());
	}

    protected MetricUnpivot(CayenneRuntime runtime, Map<String, String> query, String metricName) throws ParseException {
        // Passes null to reuse the constructor body and then installs a fresh map of its own.
        this(runtime, query, metricName, null);
        this.results = new HashMap<String, Map<String, Object>>(100);
    }

	public Map<String, Map<String, Object>> getResults() {
		return results;
	}

    /**
     * Build select for metric in question
     * 
     * @return Metrics search statement portion
     */
    @Override
    String buildMetricSelect() {
        // Selects the raw value under the metric name as its alias. Only group-by names with an
        // alias for this database product get a String column, and the rest are skipped.
        String selectBy = "    #result(\"MD.Value\" 'int' '" + this.metricName + "')";

        groupBy.add("MetricDate");

        final String dbProductName = cayenneRuntime.getDatabaseProductName(); 
        groupBy.add(0, "SERVICENAME");
        groupBy.add(0, "INSTANCENAME");
        groupBy.add(0, "GROUPNAME");
        for (String groupByName : groupBy) {

            String alias;
            if (isAPIServicesReport()) {
                alias = METHODCLIENT_GROUPBY_Name_Map_Map.get(dbProductName).get(groupByName);
            } else {
                alias = GROUPBY_Name_Map_Map.get(dbProductName).get(groupByName);
            }
            if(alias != null) {
                if (selectBy.length() > 0) {
                    selectBy += ",\n";
                }
                selectBy += "    #result(\"" + alias + "\" 'String' '" + groupByName + "')";
            }
        }

        return selectBy;
    }

    @Override
    protected String buildDateIntervalSelect() throws ParseException {

        // Selects the raw timestamp with no bucketing, and there is no GROUP BY, so each stored
        // value comes back as its own row.
        return "    #result('MD.MetricTimestamp' 'Timestamp' 'MetricDate')";

    }

    @Override
    protected String buildQueryFilter( QueryBuilder queryBuilder ) throws ParseException {
        String queryFilter = super.buildQueryFilter( queryBuilder );
        // Restricts rows to this metric type, so the value column means a single metric.
        queryFilter += "\n    AND MT.Name = '" + this.metricName + "'";        
        return queryFilter;
    }

    @Override
    protected String buildDateIntervalGroupBy() {
        return "";
    }

    @Override
    protected String buildOrderByClause() {
        return "";
    }

	public Collection<Map<String,Object>> unpivot() throws IllegalArgumentException, ParseException {
		
        long dbgStartTime = System.currentTimeMillis();

        final SQLTemplate template = getTemplate();
        
        final List<DataRow> rows = (List<DataRow>) this.rOnlyCayenneObjectContext.performQuery(template);

        // Sort the group by
        Collections.sort(groupBy);
        
        for(Iterator<DataRow> iterator = rows.iterator(); iterator.hasNext(); ) {
        	final Map<String, Object> data = iterator.next();
            
            merge(data, results, groupBy);
		}

		long timeDiffMS = System.currentTimeMillis() - dbgStartTime;
		Trace.debug( "Milliseconds taken to unpivot :" + timeDiffMS );

		return results.values();
	}
	
	/**
	 * The key joins each value with ';', and a missing or null value becomes "null". For example,
	 * the sorted names GROUPNAME, INSTANCENAME, MetricDate, SERVICENAME with values g, i, d and s
	 * give "g;i;d;s;". The first row for a key becomes the stored map, and later rows overwrite it
	 * column by column.
	 */
	private void merge(Map<String, Object> item, Map<String, Map<String, Object>> dest, Collection<String> keys) {
		String key = "";
		for(final String k : keys) {
			key += String.valueOf(item.get(k))+';';
		}
		if (!dest.containsKey(key)) {
			dest.put(key, item);
		} else {
            dest.get(key).putAll(item);
        }
	}

}
