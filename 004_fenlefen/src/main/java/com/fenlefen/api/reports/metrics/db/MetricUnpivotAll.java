/*
 * Runs one metric's raw time-series query and reshapes its rows into a map keyed by each row's
 * group-by values, so that the rows of a second metric can be laid onto the first. The select
 * returns the metric value under the metric's own name, plus the group, instance, service, custom
 * group-by and MetricDate columns. It is filtered to that metric and is neither grouped by
 * interval nor ordered. Callers run performQuery, then call unpivot with no map on one instance
 * and with the returned map on a second instance, which copies that instance's processingTimeAvg
 * values onto the matching rows.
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
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cayenne.DataRow;

public class MetricUnpivotAll extends MetricTimelineReport {

	private final String metricName;
	private final List<String> groupBy;
	/**
	 * Rows from the last performQuery; null until a query succeeds, which unpivot treats as no
	 * data.
	 */
	private List<DataRow> queryRows;

	protected MetricUnpivotAll(CayenneRuntime runtime,
			Map<String, String> query, String metricName,
			Map<String, List<Map<String, Object>>> results)
			throws ParseException {
		super(runtime, query);
		this.metricName = metricName;
		// A copy, so the names added in buildMetricSelect and the sort in unpivot do not change
		// the report level's own list.
		this.groupBy = new ArrayList<>(customReportLevel.getGroupBy());
	}

	public String getMetricName() {
		return metricName;
	}

	public MetricUnpivotAll(CayenneRuntime runtime,
			Map<String, String> query, CustomReport report, String metricName,
			Map<String, List<Map<String, Object>>> results)
			throws ParseException {
		super(runtime, query, report);
		this.metricName = metricName;
		this.groupBy = new ArrayList<>(customReportLevel.getGroupBy());
	}


	public MetricUnpivotAll(CayenneRuntime runtime,
			Map<String, String> query, CustomReport report, String metricName)
					throws ParseException {
		super(runtime, query, report);
		this.metricName = metricName;
		this.groupBy = new ArrayList<>(customReportLevel.getGroupBy());
	}
	
	protected MetricUnpivotAll(CayenneRuntime runtime,
			Map<String, String> query, String metricName) throws ParseException {
		this(runtime, query, metricName, null);
	}

	@Override
	String buildMetricSelect() {
		// The raw value comes back as an int column labelled with the metric name; since the
		// string already holds this column, the separator check below always finds text.
		String selectBy = "    #result(\"MD.Value\" 'int' '" + this.metricName
				+ "')";
		// Each call appends MetricDate and puts GROUPNAME, INSTANCENAME and SERVICENAME at the
		// front, so the list names every column unpivot uses to build a row key.
		this.groupBy.add("MetricDate");
		String dbProductName = cayenneRuntime.getDatabaseProductName();
		groupBy.add(0, "SERVICENAME");
		groupBy.add(0, "INSTANCENAME");
		groupBy.add(0, "GROUPNAME");
		for (String groupByName : this.groupBy) {
			String alias;
			if (isAPIServicesReport()) {
				alias = METHODCLIENT_GROUPBY_Name_Map_Map.get(dbProductName)
						.get(groupByName);
			} else {
				alias = GROUPBY_Name_Map_Map.get(dbProductName).get(
						groupByName);
			}

			// Names with no alias for this database product get no column here.
			if (alias != null) {
				if (selectBy.length() > 0) {
					selectBy += ",\n";
				}
				selectBy += "    #result(\"" + alias + "\" 'String' '"
						+ groupByName + "')";
			}
		}
		return selectBy;
	}
	
	@Override
	protected String buildDateIntervalSelect() throws ParseException {
		// Each row keeps its own timestamp as MetricDate, so rows stay per time point instead of
		// being bucketed into intervals.
		return "    #result('MD.MetricTimestamp' 'Timestamp' 'MetricDate')";
	}

	@Override
	protected String buildQueryFilter(QueryBuilder queryBuilder)
			throws ParseException {
		String queryFilter = super.buildQueryFilter(queryBuilder);
		// Limits rows to this instance's metric; the name is spliced into the SQL text as given.
		queryFilter += "\n    AND MT.Name = '" + metricName + "'";
		return queryFilter;
	}

	@Override
	protected String buildDateIntervalGroupBy() {
		// No interval grouping and no ordering: raw rows come back in the database's order, and
		// unpivot pairs rows between two instances by their order within each key.
		return "";
	}
	@Override
	protected String buildOrderByClause() {
		return "";
	}

	public Map<String, List<Map<String, Object>>> unpivot() {
		return unpivot(null);
	}

	public Map<String, List<Map<String, Object>>> unpivot(
			Map<String, List<Map<String, Object>>> mergeTo) {
		// With no rows the given map is returned untouched, so a failed or skipped query leaves
		// earlier results as they were, or gives null on a first call.
		if (queryRows == null) {
			Trace.debug("No query data found to process, metric name: "
					+ metricName);
			return mergeTo;
		}
		// A null map marks the first pass, which creates the keys; on a later pass rows may only
		// update keys the first pass created.
		final boolean initial = mergeTo == null;
		Map<String, List<Map<String, Object>>> newMergeTo;
		if (initial) {
            Trace.debug("Generate new unpivoted results from query data, metric name: "
							+ metricName);
            newMergeTo = new ConcurrentHashMap<>();
        } else {
            Trace.debug("Merge query data to existing unpivoted results, metric name: "
							+ metricName);
            newMergeTo = mergeTo;
        }
		long dbgStartTime = System.currentTimeMillis();
		// Sorting fixes the order of values in each key, so two instances with the same group-by
		// names build identical keys.
		Collections.sort(groupBy);
		Iterator<DataRow> iterator = queryRows.iterator();
		Map<String, Integer> keyAppearanceCountMap = new HashMap<>();

		while (iterator.hasNext()) {
			Map<String, Object> data = iterator.next();
			merge(data, newMergeTo, groupBy, initial, keyAppearanceCountMap);
		}
		long timeDiffMS = System.currentTimeMillis() - dbgStartTime;
		Trace.debug("Milliseconds taken to unpivot query data: " + timeDiffMS
				+  ", metric name: " + metricName);
		return newMergeTo;
	}

	public void performQuery() throws IllegalArgumentException, ParseException {
		// Cleared first so that, if the query throws, getQueryRows and unpivot see null rather
		// than rows from an earlier run.
		queryRows = null;
		long dbgStartTime = System.currentTimeMillis();
		queryRows = rOnlyCayenneObjectContext.performQuery(getTemplate());
		long timeDiffMS = System.currentTimeMillis() - dbgStartTime;
		Trace.debug("Milliseconds taken to perform SQL query: " + timeDiffMS 
				+  ", metric name: " + metricName);
	}

	public List<DataRow> getQueryRows() {
		return queryRows;
	}

    @SuppressWarnings("unchecked")
	private void merge(Map<String, Object> item,
			Map<String, List<Map<String, Object>>> dest,
			Collection<String> keys, boolean initialData, Map<String, Integer> keyAppearanceCountMap) {
		// The key joins the row's value for each sorted name with ';', e.g. GROUPNAME g1,
		// INSTANCENAME i1, MetricDate t1, SERVICENAME s1 give g1;i1;t1;s1;.
		StringBuilder b = new StringBuilder();
        for (String k : keys)
            b.append(item.get(k)).append(';');
		String key = b.toString();

		List<Map<String, Object>> dataRowList;
		if (!dest.containsKey(key)) {
			if (!initialData) {
                // unexpected entry
                Trace.debug("Metrics DB inconsistent result: found an unexpected key " + key);
                return;
            }
            // On the first pass, rows sharing a key are kept in query order in one list.
            dataRowList = new ArrayList<>(3);
            dataRowList.add(item);
            dest.put(key, dataRowList);
        } else {
            dataRowList = dest.get(key);

            if (initialData) {
                dataRowList.add(item);
            } else if (item.get("processingTimeAvg") != null) {
                // The count tracks how many merge rows this key has seen, so the n-th one is
                // written into the n-th first-pass row: a key with two first-pass rows accepts
                // two, and a third is logged and dropped.
                keyAppearanceCountMap.putIfAbsent(key, Integer.valueOf(0));
                if (dataRowList.size() <= keyAppearanceCountMap.get(key)) {
                    // unexpected entry
                    Trace.debug("Metrics DB inconsistent result: extra row for key " + key);
                    return;
                }
                dataRowList.get(keyAppearanceCountMap.get(key)).put("processingTimeAvg", item.get("processingTimeAvg"));
                keyAppearanceCountMap.put(key, keyAppearanceCountMap.get(key) + 1);
            }
		}
	}
}
