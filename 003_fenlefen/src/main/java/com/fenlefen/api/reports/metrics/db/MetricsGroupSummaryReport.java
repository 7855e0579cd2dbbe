package com.fenlefen.api.reports.metrics.db;

import com.fenlefen.api.reports.metrics.model.VisibleMetric;
import com.fenlefen.reporting.CayenneRuntime;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.query.SQLTemplate;

/**
 * Metrics SummaryReport This class generates a summary of metrics based on
 * summary fields defined in the report meta data
 */
public class MetricsGroupSummaryReport extends MetricsReportBase {
	public MetricsGroupSummaryReport(CayenneRuntime rOnlyCayenneObjectContext, Map<String, String> formArguments)
			throws ParseException {
		super(rOnlyCayenneObjectContext, formArguments);
	}

	/**
	 * Only summary fields that are also named in the report level's metric list get a column. Each
	 * one is wrapped in a CASE so that rows for other metric names add the default instead. For
	 * example, SUM with default 0 becomes SUM(CASE WHEN MT.Name = 'x' THEN MD.Value ELSE 0 END).
	 */
	@Override
	String buildMetricSelect() {
		String metricsSelect = "";

		// Loop through the metrics defined in the report metainfo
		for (MetricInfo metricInfo : metrics) {
			// Because this is a group-by, we only generate the summary fields.
			// All aggregated fields
			// are not required, just the summary.
			if (!metricInfo.isSummaryField) {
				continue;
			}

			// Look in the report's custom element and if it's not also defined
			// there, ignore it.
			List<VisibleMetric> vmetrics = customReportLevel.getMetrics();
			for (VisibleMetric vmetric : vmetrics) {
				if (vmetric.getName().equals(metricInfo.metricName)) {
					if (metricsSelect.length() > 0) {
						metricsSelect += ",\n";
					}

					// Add the CASE statement to the SELECT...
					metricsSelect += String.format(
							"#result(\"%s(CASE WHEN MT.Name = '%s' THEN MD.Value ELSE %s END)\" '%s' '%s')",
							metricInfo.aggregateName, metricInfo.metricName, metricInfo.aggregateDefaultValue,
							metricInfo.aggregateType, metricInfo.aggregatedMetricName);
					// Stop at the first match so that a metric listed twice in the level still
					// gives only one column.
					break;
				}
			}
		}

		return metricsSelect;
	}

	/**
	 * The select and the group by must pick the alias from the same map, or the selected columns
	 * will not match the grouped ones.
	 */
	@Override
	protected String buildDateIntervalSelect() {
		String selectBy = "";
		for (String groupByName : customReportLevel.getGroupBy()) {
			if (selectBy.length() > 0) {
				selectBy += ", ";
			}
			String alias;
			if (isServiceWithServiceUsagePerClient()) {
				alias = CLIENTSERVICE_GROUPBY_Name_Map.get(groupByName);
			} else {
				alias = GROUPBY_Name_Map.get(groupByName);
			}
			// The column is returned under the group-by name itself, which is the key select()
			// reads the value back with.
			selectBy += "#result(\"" + alias + "\" 'String' '" + groupByName + "') ";
		}
		selectBy += " ";
		return selectBy;
	}

	@Override
	protected String buildDateIntervalGroupBy() {
		String groupBy = "";

		for (String groupByName : customReportLevel.getGroupBy()) {
			if (groupBy.length() > 0) {
				groupBy += ", ";
			}
			String alias;
			if (isServiceWithServiceUsagePerClient()) {
				alias = CLIENTSERVICE_GROUPBY_Name_Map.get(groupByName);
			} else {
				alias = GROUPBY_Name_Map.get(groupByName);
			}
			groupBy += alias;
		}

		return groupBy;
	}

	/**
	 * Tries the coarsest window first and drops to finer ones until one has data in the range. A
	 * "minutes" band starts at 5-minute. If none of the windows has data, the first choice is
	 * kept.
	 */
	@Override
	String buildTimeWindow() {
		String timeWindow = "1-hour";

		if (timeBand.equals("minutes")) {
			timeWindow = "5-minute";
		}

		// Look for any data in the hourly range that falls within the report
		// start/end time
		// If there isn't any, drop down to the next lowest interval
		String origTimeWindow = timeWindow;
		if (timeWindow.equals("1-hour") && !timeWindowExists(startTime, endTime, "1-hour")) {
			timeWindow = "5-minute";
		}

		if (timeWindow.equals("5-minute") && !timeWindowExists(startTime, endTime, "5-minute")) {
			timeWindow = "5-second";
		}

		if (timeWindow.equals("5-second") && !timeWindowExists(startTime, endTime, "5-second")) {
			timeWindow = origTimeWindow;
		}

		return timeWindow;
	}

	/**
	 * Execute this report type against the read-only Cayenne context and
	 * return one map per row with the group-by values and summary metrics
	 * 
	 * @return the rows of the report
	 * @throws IllegalArgumentException
	 * @throws ParseException
	 */
	public Collection<Map<String, Object>> select() throws IllegalArgumentException, ParseException {
		SQLTemplate template = getTemplate();
		List<DataRow> rows = rOnlyCayenneObjectContext.performQuery(template);
		Iterator<DataRow> iterator = rows.iterator();
		Collection<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

		while (iterator.hasNext()) {
			DataRow data = iterator.next();

			Map<String, Object> result = new HashMap<String, Object>();

			// Add the GROUP BY names and values
			for (String groupByName : customReportLevel.getGroupBy()) {

				String name = (String) data.get(groupByName);

				// The protocol name is stored without its "InboundProtocol:" prefix.
				if (groupByName.equals("PROTOCOLNAME")) {
					name = name.replace("InboundProtocol:", "");
				}

				// Name and values the same for groups
				result.put(groupByName, name);
			}
			// Find the summary metrics

			for (MetricInfo metricInfo : metrics) {
				if (!metricInfo.isSummaryField) {
					continue;
				}

				// A metric whose column is missing or null is left out of the row map rather than
				// stored as null.
				Object value = data.get(metricInfo.aggregatedMetricName);

				// Add the METRIC name and values
				if (value != null) {
					// The value is cast to Integer, so the aggregateType given for summary fields
					// must come back as an Integer.
					result.put(metricInfo.aggregatedMetricName, (Integer) data.get(metricInfo.aggregatedMetricName));
				}
			}

			results.add(result);

		}
		return results;
	}

}
