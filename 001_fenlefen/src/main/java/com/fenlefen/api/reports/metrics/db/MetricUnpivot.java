/*
 * Fetches the ungrouped rows of one named metric and folds them into a map with one entry per
 * combination of group, instance, service, report group-by values and timestamp. A caller can pass
 * in the results map of an earlier MetricUnpivot, so the rows of a second metric land in the same
 * entries, and each entry then holds both metrics' values. Query parts come from
 * MetricTimelineReport, with the overrides here adding a metric-name filter and returning empty
 * GROUP BY and ORDER BY text. unpivot then runs the query and merges each row into the map.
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

public class MetricUnpivot extends MetricTimelineReport {
	/**
	 * Not final because the three-argument protected constructor sets it after delegating with
	 * null.
	 */
	private Map<String,Map<String,Object>> results;
	private final String metricName;
	private final List<String> groupBy;
	
	protected MetricUnpivot(CayenneRuntime runtime, Map<String, String> query, String metricName, Map<String, Map<String, Object>> results) throws ParseException {
		super(runtime, query);
		this.results = results;
		this.metricName = metricName;
		// A private copy of the report's group-by names, since buildMetricSelect adds key columns
		// to it.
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
		this.results = new HashMap<String,Map<String,Object>>(100);
		this.metricName = metricName;
		groupBy = new ArrayList<String>(customReportLevel.getGroupBy());
	}
	
	protected MetricUnpivot(CayenneRuntime runtime, Map<String, String> query, String metricName) throws ParseException {
		this(runtime, query, metricName, null);
		this.results = new HashMap<String,Map<String,Object>>(100);
	}
	
	public Map<String, Map<String,Object>> getResults() {
		return results;
	}
	
	@Override
	String buildMetricSelect() {
		String selectBy = ""
			+ "    #result(\"MD.Value\" 'int' '" + metricName + "')";
		
		// groupBy is extended in place, with MetricDate at the end and GROUPNAME, INSTANCENAME and
		// SERVICENAME in front, so merge keys each row by its group and timestamp. A name with no
		// alias for this database is not selected but stays in groupBy, and merge then reads it as
		// "null" for every row.
		groupBy.add("MetricDate");
		
		String dbProductName = cayenneRuntime.getDatabaseProductName();
		
		groupBy.add(0, "SERVICENAME");
		groupBy.add(0, "INSTANCENAME");
		groupBy.add(0, "GROUPNAME");
		
		for (String groupByName : groupBy) {
			String alias;
			if (isAPIServicesReport()) {
				alias = METHODCLIENT_GROUPBY_Name_Map_Map.get(dbProductName).get(groupByName);
			}
			else {
				alias = GROUPBY_Name_Map_Map.get(dbProductName).get(groupByName);
			}
			if (alias != null) {
				if (selectBy.length() > 0)
					selectBy += ",\n";
				selectBy += "    #result(\"" + alias + "\" 'String' '" + groupByName + "')";
			}
		}
		
		return selectBy;
	}

	@Override
	protected String buildDateIntervalSelect() throws ParseException {
		// Each row keeps its own timestamp as MetricDate, the column merge uses to keep timestamps
		// apart.
		return "    #result('MD.MetricTimestamp' 'Timestamp' 'MetricDate')";
	}


	@Override
	protected String buildQueryFilter(QueryBuilder queryBuilder) throws ParseException {
		String queryFilter = super.buildQueryFilter(queryBuilder);
		// Restricts rows to the one metric this instance unpivots.
		queryFilter += "\n    AND MT.Name = '" + metricName + "'"; 
		return queryFilter;
	}
	
	@Override
	protected String buildDateIntervalGroupBy() {
		// Empty GROUP BY and ORDER BY text leaves one row per stored value rather than aggregates.
		return "";
	}
	
	@Override
	protected String buildOrderByClause() {
		return "";
	}
	
	public Collection<Map<String,Object>> unpivot() throws IllegalArgumentException, ParseException {
		long dbgStartTime = System.currentTimeMillis();

		SQLTemplate template = getTemplate();
		List<DataRow> rows = (List<DataRow>) rOnlyCayenneObjectContext.performQuery(template);
		// Sorting puts key names in alphabetical order, so two instances built from the same
		// report make equal keys for the same group and timestamp, which lets a shared results map
		// pair their rows.
		Collections.sort(groupBy);
		for (Iterator<DataRow> iterator = rows.iterator(); iterator.hasNext();) {
			Map<String, Object> data = iterator.next();
			merge(data, results, groupBy);
		}
		
		long timeDiffMS = System.currentTimeMillis() - dbgStartTime;
		Trace.debug("Milliseconds taken to unpivot :" + timeDiffMS);
		
		// The values of the map, including entries merged into a passed-in map by an earlier
		// instance.
		return results.values();
	}
	
	/**
	 * The key is each value followed by ';', so values A and B give "A;B;". A key name missing from
	 * the row, or null, reads "null". The first row for a key is stored as is; later rows are
	 * copied into it, overwriting columns they share.
	 */
	private void merge(Map<String,Object> item, Map<String,Map<String, Object>> dest, Collection<String> keys) {
		String key = "";
		for (String k:keys) {
			key = key + String.valueOf(item.get(k)) + ';';
		}
		if (!dest.containsKey(key)) {
			dest.put(key, item);
		} else
			dest.get(key).putAll(item);
	}
}
