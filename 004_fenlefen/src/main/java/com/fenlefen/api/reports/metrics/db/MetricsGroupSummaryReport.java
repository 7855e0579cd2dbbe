/*
 * Builds and runs the group summary query, which turns raw metric rows into one result row per
 * combination of the report level's group-by columns. Each summary metric is aggregated with CASE
 * WHEN, so every metric becomes its own column. Metrics that carry a count metric are collected
 * while the select is built. select then fetches raw rows for each such metric and for its count
 * through paired MetricUnpivotAll instances, run in parallel, and replaces the aggregated value in
 * every result row with an average of those raw values weighted by their counts. The time window
 * falls back to finer windows when the coarser one has no data for the range.
 */
package com.fenlefen.api.reports.metrics.db;

import com.fenlefen.api.reports.metrics.model.CustomReport;
import com.fenlefen.api.reports.metrics.model.VisibleMetric;
import com.fenlefen.reporting.CayenneRuntime;
import com.fenlefen.trace.Trace;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.query.SQLTemplate;

public class MetricsGroupSummaryReport extends MetricsReportBase {

    /**
     * Summary metrics that have a count metric, in the order buildMetricSelect meets them and
     * appended on each call; each later gets a count-weighted average in select, and its index is
     * its slot in select's unpivot list.
     */
    protected List<MetricInfo> averageMetricInfoList;

    public MetricsGroupSummaryReport(CayenneRuntime runtime,
            Map<String, String> query) throws ParseException {
        super(runtime, EReportType.E_REPORT_TYPE_GROUP_SUMMARY, query);
        averageMetricInfoList = new ArrayList<>();
    }

    public MetricsGroupSummaryReport(CayenneRuntime runtime,
            Map<String, String> query, CustomReport report)
            throws ParseException {
        super(runtime, EReportType.E_REPORT_TYPE_GROUP_SUMMARY, query, report);
        averageMetricInfoList = new ArrayList<>();
    }


    @Override
    String buildMetricSelect() {
        String metricsSelect = "";

        // Holds the name of every metric already given a column, count metrics included, so that
        // none is selected twice.
        Set<String> countMetrics = new HashSet<>();
        for (MetricInfo metricInfo : metrics) {
            if (!metricInfo.isSummaryField)
                continue;

            Collection<VisibleMetric> vmetrics = customReportLevel
                    .getMetrics();
            // Only metrics that the report level lists are selected.
            for (VisibleMetric vmetric : vmetrics) {
                if (!vmetric.getName().equals(metricInfo.metricName)) {
                    continue;
                }
                // check if there is a count metric for this metric
                if (metricInfo.metricCountName != null) {
                    averageMetricInfoList.add(metricInfo);
                    if (!countMetrics.contains(metricInfo.metricCountName)) {
                        for (MetricInfo next : metrics) {
                            if (next.metricName
                                    .equals(metricInfo.metricCountName)) {
                                if (metricsSelect.length() > 0) {
                                    metricsSelect += ",\n";
                                }
                                metricsSelect += appendMetricSelect(next);
                                countMetrics.add(next.metricName);
                                break;
                            }
                        }
                    }
                }
                // A metric that already has a column, e.g. as another metric's count, is not added
                // again.
                if (countMetrics.contains(metricInfo.metricName)) {
                    break;
                }
                if (metricsSelect.length() > 0) {
                    metricsSelect += ",\n";
                }
                metricsSelect += appendMetricSelect(metricInfo);
                countMetrics.add(metricInfo.metricName);
                break;
            }
        }
        return metricsSelect;
    }

    protected String appendMetricSelect(MetricInfo metricInfo) {
        // Conditional aggregation picks one metric's values out of mixed rows: with aggregateName
        // SUM, metric X, default 0, type int and alias XSum the result is #result("SUM(CASE WHEN
        // MT.Name = 'X' THEN MD.Value ELSE 0 END)" 'int' 'XSum').
        final String select = "#result(\"%s(CASE WHEN MT.Name = '%s' THEN MD.Value ELSE %s END)\" '%s' '%s')";
        return String.format(select, metricInfo.aggregateName,
                metricInfo.metricName, metricInfo.aggregateDefaultValue,
                metricInfo.aggregateType,
                metricInfo.aggregatedMetricName);
    }
    
    
    @Override
    protected String buildDateIntervalSelect() {
        // Despite its name, this selects the group-by columns, each labelled with its group-by
        // name, so the rows carry no time column.
        String selectBy = "";
        for (String groupByName : customReportLevel.getGroupBy()) {
            if (selectBy.length() > 0) {
                selectBy += ", ";
            }
            String dbProductName = cayenneRuntime.getDatabaseProductName();
            String alias = null;
            if (isAPIServicesReport()) {
                alias = METHODCLIENT_GROUPBY_Name_Map_Map.get(dbProductName)
                        .get(groupByName);
            } else {
                alias = GROUPBY_Name_Map_Map.get(dbProductName).get(
                        groupByName);
            }
            selectBy += "#result(\"" + alias + "\" 'String' '"
                    + groupByName + "') ";
        }
        selectBy += " ";
        return selectBy;
    }

    @Override
    protected String buildDateIntervalGroupBy() {
        // Groups by the same aliases, in the same order, as buildDateIntervalSelect, so the
        // aggregates collapse to one row per group.
        String groupBy = "";
        for (String groupByName : customReportLevel.getGroupBy()) {
            if (groupBy.length() > 0) {
                groupBy += ", ";
            }
            String dbProductName = cayenneRuntime.getDatabaseProductName();
            String alias = null;
            if (isAPIServicesReport()) {
                alias = METHODCLIENT_GROUPBY_Name_Map_Map.get(dbProductName)
                        .get(groupByName);
            } else {
                alias = GROUPBY_Name_Map_Map.get(dbProductName).get(
                        groupByName);
            }
            groupBy += alias;
        }
        return groupBy;
    }
    
    @Override
    protected String buildOrderByClause() throws ParseException {
    	// Results come back in the database's order.
    	return "";
    }
    
    
    @Override
    protected String buildAdditionalFieldsSelect() {
        String additionalFields = "";
        if (customReportLevel.getAdditionalFields() == null) {
            return additionalFields;
        }
        // Only API services reports get additional columns; for other reports the string stays
        // empty.
        for (String additionalFieldName : customReportLevel.getAdditionalFields()) {
            String dbProductName = cayenneRuntime.getDatabaseProductName();
            if (isAPIServicesReport()) {
                if (additionalFields.length() > 0) {
                    additionalFields += ", ";
                }
                String alias = null;
                alias = ADDITIONAL_FIELDS_Map.get(dbProductName)
                        .get(additionalFieldName);
                additionalFields += alias;
            }
        }
        return additionalFields;
    }


    @Override
    String buildTimeWindow() {
        // Starts from the coarsest window for the band and steps to finer ones while no data
        // exists for the range: for a band other than minutes with only 5-minute data, 1-hour
        // fails and 5-minute is kept; if even 5-second data is missing, the band's starting window
        // is used.
        String timeWindow = "1-hour"; // default
        if (timeBand.equals("minutes")) {
            timeWindow = "5-minute"; // default
        }
        String origTimeWindow = timeWindow;
        if (timeWindow.equals("1-hour")
                && !timeWindowExists(startTime, endTime, "1-hour")) {
            timeWindow = "5-minute";
        }
        if (timeWindow.equals("5-minute")
                && !timeWindowExists(startTime, endTime, "5-minute")) {
            timeWindow = "5-second";
        }
        if (timeWindow.equals("5-second")
                && !timeWindowExists(startTime, endTime, "5-second")) {
            timeWindow = origTimeWindow;
        }
        return timeWindow;
    }

    public Collection<Map<String, Object>> select()
            throws IllegalArgumentException, ParseException {
        Trace.debug("Process Group Summary queries");
        long dbgStartTime = System.currentTimeMillis();

        SQLTemplate template = getTemplate();
        // One null slot per average metric is added before the parallel work, so each task can set
        // its result by index; the copy-on-write list lets tasks on other threads set slots
        // concurrently.
        final List<Collection<List<Map<String, Object>>>> unpivotDataList = new CopyOnWriteArrayList<>();
        averageMetricInfoList.forEach(item-> {
            unpivotDataList.add(null);
        });
        averageMetricInfoList.parallelStream().forEach(averageMetricInfo -> {
            try {
                // Index 0 queries the count metric and index 1 the metric itself; both run in
                // parallel, and a failure leaves that instance's rows null.
                MetricUnpivotAll[] metricUnpivot = {
                        new MetricUnpivotAll(cayenneRuntime, query, customReport,
                                averageMetricInfo.metricCountName),
                        new MetricUnpivotAll(cayenneRuntime, query, customReport,
                                averageMetricInfo.metricName) };
                Arrays.stream(metricUnpivot).parallel().forEach(query -> {
                    try {
                        query.performQuery();
                    } catch (IllegalArgumentException | ParseException e) {
                        Trace.error(
                                "Failed to perform query for metric query, metric name: " + query.getMetricName(),
                                e);
                    }
                });
                // One missing side makes the pair useless; the exception is caught below, leaving
                // this metric's slot null.
                if (metricUnpivot[0].getQueryRows() == null || metricUnpivot[1].getQueryRows() == null) {
                    throw new IllegalArgumentException("Failed SQL queries required to unpivot metric data");
                }
                // The count rows create the keyed rows and the metric's rows are then merged onto
                // them, so the count must be unpivoted first.
                Map<String, List<Map<String, Object>>> unpivotResults = metricUnpivot[0].unpivot();
                unpivotResults = metricUnpivot[1].unpivot(unpivotResults);
                if (unpivotResults != null) {
                    // indexOf maps the metric back to its slot, so results line up with
                    // averageMetricInfoList in the loop below.
                    int index = averageMetricInfoList.indexOf(averageMetricInfo);
                    unpivotDataList.set(index,unpivotResults.values());
                }
            } catch (ParseException | IllegalArgumentException e1) {
                Trace.error("Failed to unpivot metric data", e1);
            }
        });
        long unpivotTimeDiffMS = System.currentTimeMillis() - dbgStartTime;
        Trace.debug("Milliseconds taken to unpivot Group Summary:"+unpivotTimeDiffMS);
        
        // A null slot means some pair failed, and the report is refused rather than returned with
        // an average missing.
        if(unpivotDataList.contains(null)) {
            throw new IllegalArgumentException("No required unpivoted data found");
        }

        long dbgQueryStartTime = System.currentTimeMillis();
        // The summary query runs only after every unpivot has succeeded.
        List<DataRow> rows = rOnlyCayenneObjectContext
                .performQuery(template);
        long queryTimeDiffMS = System.currentTimeMillis() - dbgQueryStartTime;
        Trace.debug("Milliseconds taken to process DB summary query :"+queryTimeDiffMS);

        Iterator<DataRow> iterator = rows.iterator();
        List<Map<String, Object>> results = new ArrayList<>(rows.size());
        while (iterator.hasNext()) {
            DataRow data = iterator.next();
            Map<String, Object> result = new HashMap<>();
            for (String groupByName : customReportLevel.getGroupBy()) {
                String name = (String)data.get(groupByName);
                // Protocol names lose their InboundProtocol: prefix, e.g. InboundProtocol:HTTP
                // becomes HTTP.
                if (groupByName.equals("PROTOCOLNAME")) {
                    name = name.replace("InboundProtocol:", "");
                }
                result.put(groupByName, name);
            }    
            if (customReportLevel.getAdditionalFields() != null) {
                for (String additionalFieldName : customReportLevel.getAdditionalFields()) {
                    String name = (String)data.get(additionalFieldName);
                    result.put(additionalFieldName, name);
                }
            }
            for (MetricInfo metricInfo : metrics) {
                if (!metricInfo.isSummaryField)
                    continue;

            	Object value = data.get(metricInfo.aggregatedMetricName);
            	// A null aggregate leaves the column out of the row.
            	if (value != null) {
            		// Memory values are divided by 1024 and rounded, e.g. 5120 becomes 5; a value
            		// that is not an Integer makes the cast throw, the exception is swallowed, and
            		// the raw value is stored.
            		if (metricInfo.aggregatedMetricName.toLowerCase().contains("memory")) {
            			try {
            				value = Math.round(((int)value / 1024.0));
            			} catch (Exception e) {
            			}
            		} 
            		result.put(metricInfo.aggregatedMetricName, value);
            	}

            }
            results.add(result);
        }

        // Each average metric overwrites its aggregated column in every result row, so the work
        // grows with result rows times unpivoted rows.
        for (int i = 0; i < unpivotDataList.size(); i++) {
            // Rows are matched only on the report level's group-by columns, so raw rows for all
            // dates, and for groups, instances and services not in that list, fold into one
            // average.
            Collection<String> keys = customReportLevel.getGroupBy();
            Iterator<Map<String, Object>> resultsIt = results.iterator();
            while(resultsIt.hasNext()) {
                Map<String, Object> row = resultsIt.next();
                aggregateAverage(keys, row, unpivotDataList.get(i), averageMetricInfoList.get(i));
            }
        }
        long timeDiffMS = System.currentTimeMillis() - dbgStartTime;
        Trace.debug("Milliseconds taken to process Group Summary :" + timeDiffMS);
        return results;
    }

    /**
     * Stores in the record the count-weighted average of the metric over the
     * unpivoted rows that match the record on all the given keys.
     */
    private void aggregateAverage(Collection<String> keys, Map<String, Object> record,
            Collection<List<Map<String, Object>>> unpivotData,
            MetricInfo averageMetricInfo) {
        
        // Totals are long so one count times an int average cannot overflow; e.g. counts 2 and 3
        // with averages 10 and 20 give 80 over 5, stored as 16.
        long total = 0;
        long count = 0;
        Iterator<List<Map<String, Object>>> iterator = unpivotData.iterator();
        while(iterator.hasNext()) {
            // Each list holds the raw rows sharing one unpivot key, which joins group, instance,
            // service, custom group-by values and MetricDate.
            List<Map<String, Object>> timeframeIncrement = iterator.next();
            for(Map<String, Object> dataRow : timeframeIncrement) {
                boolean matches = true;

                Iterator<String> keyIt = keys.iterator();
                while(matches && keyIt.hasNext()) {
                    String key = keyIt.next();
                    
                    matches &= dataRow.containsKey(key);
                    // The && makes get run only when the key is present; a row missing any key
                    // does not match.
                    matches &= matches && dataRow.get(key).equals(record.get(key));
                }
                if(matches) {
                    Integer num = (Integer)dataRow.get(averageMetricInfo.metricCountName);
                    // Rows with no count are skipped; a missing average counts as zero, but its
                    // count still weighs in.
                    if (num == null) {
                    	continue;
                    }
                    Integer avg = (Integer)dataRow.get(averageMetricInfo.metricName);
                    total += (long) num * (avg != null ? avg : 0);
                    count += num;
                }
            }
        }
        
        long average = 0;
        if (count > 0) {
            // Memory totals are divided by 1024 before averaging, e.g. a total of 10240 over a
            // count of 2 gives 5; with no matching count the stored average is 0.
            if(averageMetricInfo.metricName.toLowerCase().contains("memory")) {
            	average = Math.round((total/1024.0) / count);
            } 
            else {
            	average = Math.round((double) total / (double) count);
            }
        }
        record.put(averageMetricInfo.aggregatedMetricName, average);
    }
}
