/*
 * Builds summary rows from a query grouped by the report's group-by columns, with one aggregated
 * column for each visible summary metric. buildMetricSelect pivots metrics into columns and
 * records which ones are averages weighted by a count metric. For each such average, select
 * unpivots the count metric and the average metric per group and timestamp through two
 * MetricUnpivot runs that share one results map. It then runs the summary query and overwrites the
 * average column with a count-weighted average. The remaining overrides supply the group-by
 * columns, the GROUP BY list, API-service additional fields and the time-window choice.
 */
package com.fenlefen.api.reports.metrics.db;

import com.fenlefen.api.reports.metrics.model.CustomReport;
import com.fenlefen.api.reports.metrics.model.VisibleMetric;
import com.fenlefen.reporting.CayenneRuntime;
import com.fenlefen.trace.Trace;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.query.SQLTemplate;

public class MetricsGroupSummaryReport extends MetricsReportBase {
	/**
	 * Filled by buildMetricSelect with each visible summary metric that has a count metric; select
	 * reads it after getTemplate, and pairs it by index with the unpivot results list.
	 */
	protected List<MetricsReportBase.MetricInfo> averageMetricInfoList = new ArrayList<MetricsReportBase.MetricInfo>();

	public MetricsGroupSummaryReport(CayenneRuntime runtime, Map<String,String> query) throws ParseException {
		super(runtime, MetricsReportBase.EReportType.E_REPORT_TYPE_GROUP_SUMMARY, query);
	}
	
	public MetricsGroupSummaryReport(CayenneRuntime runtime, Map<String,String> query, CustomReport report) throws ParseException {
		super(runtime, MetricsReportBase.EReportType.E_REPORT_TYPE_GROUP_SUMMARY, query, report);
	}
	
	@Override
	String buildMetricSelect() {
		String metricsSelect = "";
		// Names of metrics already selected, so a count metric shared by several averages, or also
		// listed on its own, gets only one column.
		Set<String> countMetrics = new HashSet<String>();
		
		for (MetricsReportBase.MetricInfo metricInfo : metrics) {
			if (!metricInfo.isSummaryField)
				continue;
			Collection<VisibleMetric> visibleMetrics = customReportLevel.getMetrics();
			Iterator<VisibleMetric> iterator = visibleMetrics.iterator();
			while (iterator.hasNext()) {
				VisibleMetric metric = iterator.next();
				if (!metric.getName().equals(metricInfo.metricName))
					continue;
				
				// For an average metric, its count metric's column is added first, once, found by
				// name in metrics; if no entry has that name, no count column is added.
				if (metricInfo.metricCountName != null) {
					averageMetricInfoList.add(metricInfo);
					// The count metric is needed to weight the average
					if (!countMetrics.contains(metricInfo.metricCountName)) {
						Iterator<MetricsReportBase.MetricInfo> iterator2 = metrics.iterator();
						MetricsReportBase.MetricInfo m;
						while (iterator2.hasNext()) {
							m = iterator2.next();
							if (m.metricName.equals(metricInfo.metricCountName)) {
								if (metricsSelect.length() > 0)
									metricsSelect += ",\n";
								metricsSelect += appendMetricSelect(m);
								countMetrics.add(m.metricName);
								break;
							}
						}
					}
				}
				
				// Skips a metric whose column was already added as another metric's count.
				if (countMetrics.contains(metricInfo.metricName))
					break;
				if (metricsSelect.length() > 0)
					metricsSelect += ",\n";
				metricsSelect += appendMetricSelect(metricInfo);
				countMetrics.add(metricInfo.metricName);
				break;
			}
		}
		return metricsSelect;
	}

	protected String appendMetricSelect(MetricsReportBase.MetricInfo metricInfo) {
	  // Pivots one metric into its own column, e.g. aggregate SUM, metric X, default 0, type int
	  // and alias SUM_X give #result("SUM(CASE WHEN MT.Name = 'X' THEN MD.Value ELSE 0 END)" 'int'
	  // 'SUM_X').
	  return String.format("#result(\"%s(CASE WHEN MT.Name = '%s' THEN MD.Value ELSE %s END)\" '%s' '%s')",
			  metricInfo.aggregateName,
			  metricInfo.metricName, metricInfo.aggregateDefaultValue,
			  metricInfo.aggregateType, metricInfo.aggregatedMetricName);

	}

	/**
	 * Despite the name, this selects the report's group-by columns, one #result per name using the
	 * database-specific alias, so each column comes back under its group-by name.
	 */
	@Override
	protected String buildDateIntervalSelect() {
		String selectBy = "";
		
		for (String groupByName : customReportLevel.getGroupBy()) {
			if (selectBy.length() > 0)
				selectBy += ", ";
			String dbProductName = cayenneRuntime.getDatabaseProductName();
			
			String alias;
			if (isAPIServicesReport()) {
				alias = METHODCLIENT_GROUPBY_Name_Map_Map.get(dbProductName).get(groupByName);
			}
			else {
				alias = GROUPBY_Name_Map_Map.get(dbProductName).get(groupByName);
			}
			selectBy += "#result(\"" + alias + "\" 'String' '" + groupByName + "') ";
		}
		
		selectBy += " ";
		return selectBy;
	}
	
	/**
	 * The same aliases comma-joined; they must match the columns selected above for the GROUP BY
	 * to be valid SQL.
	 */
	@Override
	protected String buildDateIntervalGroupBy() {
		String groupBy = "";
		
		for (String groupByName : customReportLevel.getGroupBy()) {
			if (groupBy.length() > 0)
				groupBy += ", ";
			String dbProductName = cayenneRuntime.getDatabaseProductName();
			
			String alias;
			if (isAPIServicesReport()) {
				alias = METHODCLIENT_GROUPBY_Name_Map_Map.get(dbProductName).get(groupByName);
			}
			else {
				alias = GROUPBY_Name_Map_Map.get(dbProductName).get(groupByName);
			}
			groupBy += alias;
		}
		
		return groupBy;
	}
	
	@Override
	protected String buildOrderByClause() throws ParseException {
		return "";
	}

	@Override
	protected String buildAdditionalFieldsSelect() {
		String additionalFields = "";
		
		if (customReportLevel.getAdditionalFields() == null) {
			return additionalFields;
		}
		
		for (String additionalFieldName : customReportLevel.getAdditionalFields()) {
			String dbProductName = cayenneRuntime.getDatabaseProductName();
			
			String alias;
			// Only API services reports add these columns; for other reports the fields are not
			// selected, and select then reads them as null.
			if (isAPIServicesReport()) {
				if (additionalFields.length() > 0)
					additionalFields += ", ";
				alias = ADDITIONAL_FIELDS_Map.get(dbProductName).get(additionalFieldName);
				additionalFields += alias;
			}
		}
		
		return additionalFields;
	}
	
	@Override
	String buildTimeWindow() {
		// Starts at 1-hour, or at 5-minute when timeBand is "minutes", and steps to the next finer
		// window while timeWindowExists is false for the range. If even 5-second fails, it returns
		// to the first choice. For example, 1-hour missing but 5-minute present gives 5-minute,
		// and none present gives 1-hour.
		String timeWindow = "1-hour";
		if (timeBand.equals("minutes"))
			timeWindow = "5-minute";

		String origTimeWindow = timeWindow;
		if (timeWindow.equals("1-hour") && !timeWindowExists(startTime, endTime, "1-hour"))
			timeWindow = "5-minute";
		if (timeWindow.equals("5-minute") && !timeWindowExists(startTime, endTime, "5-minute"))
			timeWindow = "5-second";
		if (timeWindow.equals("5-second") && !timeWindowExists(startTime, endTime, "5-second"))
			timeWindow = origTimeWindow;
		
		return timeWindow;
	}

	public Collection<Map<String,Object>> select() throws IllegalArgumentException, ParseException {
		// Timing starts before the unpivot queries, so the logged total covers them too.
		long dbgStartTime = System.currentTimeMillis();

		SQLTemplate template = getTemplate();
		List<Collection<Map<String,Object>>> unpivotDataList = new ArrayList<Collection<Map<String,Object>>>();
		for (MetricsReportBase.MetricInfo averageMetricInfo : averageMetricInfoList) {
			// The count metric's rows are unpivoted first, then the average metric is merged into
			// the same map, so each entry holds both the count and the average for one timestamp.
			MetricUnpivot unpivotNumMessages = new MetricUnpivot(cayenneRuntime, query, customReport, averageMetricInfo.metricCountName);
			unpivotNumMessages.unpivot();
			MetricUnpivot unpivotProcTimeAvg = new MetricUnpivot(cayenneRuntime, query, customReport, averageMetricInfo.metricName, unpivotNumMessages.getResults());
			unpivotDataList.add(unpivotProcTimeAvg.unpivot());
		}
		long dbgQueryStartTime = System.currentTimeMillis();
		List<DataRow> rows = (List<DataRow>) rOnlyCayenneObjectContext.performQuery(template);
		long queryTimeDiffMS = System.currentTimeMillis() - dbgQueryStartTime;
		Trace.debug("Milliseconds taken to process DB summary query :" + queryTimeDiffMS);
		
		Iterator<DataRow> iterator = rows.iterator();

		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>(rows.size());
		while (iterator.hasNext()) {
			DataRow data = iterator.next();

			Map<String, Object> result = new HashMap<String, Object>();
			for (String groupByName : customReportLevel.getGroupBy()) {
				String name = (String)data.get(groupByName);
				// Protocol names carry the "InboundProtocol:" type prefix, which is removed here;
				// the column must not be null for this call.
				if (groupByName.equals("PROTOCOLNAME"))
					name = name.replace("InboundProtocol:", "");
				result.put(groupByName, name);
			}
			
			if (customReportLevel.getAdditionalFields() != null) {
				for (String additionalFieldName : customReportLevel.getAdditionalFields()) {
					String name = (String)data.get(additionalFieldName);
					result.put(additionalFieldName, name);
				}
			}
			
			for (MetricsReportBase.MetricInfo metricInfo : metrics) {
				if (!metricInfo.isSummaryField)
					continue;
				Object value = data.get(metricInfo.aggregatedMetricName);
				if (value != null) {
					// Memory columns are scaled down by 1024 and rounded, e.g. 5000 becomes 5. A
					// value that is not an Integer fails the cast, the exception is ignored, and
					// the value is kept as read.
					if (metricInfo.aggregatedMetricName.toLowerCase().contains("memory")) {
						try {
							value = (long) Math.round((double)((int)value) / 1024);
						}
						catch (Exception ex) {
						}
					}
					result.put(metricInfo.aggregatedMetricName, value);
				}
			}
			results.add(result);
		}
		// add the averages to the result map 
		for (int i=0; i<unpivotDataList.size(); i++) {
			Collection<String> keys = customReportLevel.getGroupBy();
			Iterator<Map<String, Object>> resultsIt = results.iterator();
			while (resultsIt.hasNext()) {
				Map<String,Object> row = resultsIt.next();
				aggregateAverage(keys, row, unpivotDataList.get(i),  averageMetricInfoList.get(i));
			}
		}
		
		long timeDiffMS = System.currentTimeMillis() - dbgStartTime;
		Trace.debug("Milliseconds taken to process Group Summary :" + timeDiffMS);

		return results;
	}

	/**
	 * Computes the count-weighted average of one metric for one summary row, from the unpivoted
	 * rows whose group-by values equal the row's.
	 */
	private void aggregateAverage(Collection<String> keys, Map<String,Object> record, Collection<Map<String,Object>> unpivotData, MetricInfo averageMetricInfo) {
		long total = 0;
		long count = 0;
		for (Iterator<Map<String, Object>> iterator = unpivotData.iterator(); iterator.hasNext();) {
			Map<String,Object> row = iterator.next();
			boolean matches = true;
			// A row matches only if it has every key with an equal value, so rows for every
			// timestamp of that group are included.
			for (Iterator<String> keyIt = keys.iterator(); matches && keyIt.hasNext();) {
				String key = keyIt.next();
				matches &= row.containsKey(key);
				matches &= matches && ((Map<String,Object>)row).get(key).equals(record.get(key));
			}
			if (matches) {
				Integer num = (Integer)row.get(averageMetricInfo.metricCountName);
				Integer avg = (Integer)row.get(averageMetricInfo.metricName);
				// Sums count times average, and sums the counts. For example, rows (count 10, avg
				// 200) and (count 30, avg 100) give a total of 5000 over a count of 40, so the
				// average is 125. A null average adds nothing to the total, but its count still
				// counts.
				total += (long) num.intValue() * (avg != null ? avg.intValue() : 0);
				count += num.intValue();
			}
		}				
		long average = 0;
		// With no matching rows or a zero count, the average stays 0. Memory metrics are also
		// divided by 1024, e.g. a total of 409600 over a count of 4 gives 100.
		if (count > 0) {
			if (averageMetricInfo.metricName.toLowerCase().contains("memory")) {
				average = Math.round(total / 1024.0 / count);
			}
			else {
				average = Math.round((double)total / count);
			}
		}
		// Written under the aggregated name, replacing the summary query's value for this metric.
		record.put(averageMetricInfo.aggregatedMetricName, average);
	}
}
