/*
 * Builds a time series for one named summary metric. The overridden build hooks supply SQL
 * fragments and a time window to the base report, and select() turns the result rows into one
 * evenly spaced Series. buildTimeWindow sets pointInterval and startCalendar, and select() later
 * uses them as its step size and its cursor. If the metric has a companion count metric, select()
 * skips the aggregated SQL. It runs two MetricUnpivotAll queries and computes a count-weighted
 * average for each timestamp in Java instead. Either way, each row is keyed by its reconstructed
 * bucket time, and any bucket with no row becomes 0.
 */
package com.fenlefen.api.reports.metrics.db;

import com.fenlefen.api.common.TimeSpan;
import com.fenlefen.api.reports.metrics.model.CustomReport;
import com.fenlefen.api.reports.metrics.model.MetricTimeline;
import com.fenlefen.api.reports.metrics.model.Series;
import com.fenlefen.reporting.CayenneRuntime;
import com.fenlefen.trace.Trace;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cayenne.query.SQLTemplate;

public class MetricTimelineReport extends MetricsReportBase {

    /**
     * The length of one bucket in milliseconds for the current time band. It is the step between
     * data points and is added to each row's time before that time is used as a lookup key.
     */
    protected int               pointInterval;
    /**
     * The first bucket of the graph. buildTimeWindow aligns it, and select() then moves it forward
     * one bucket at a time while filling in points, so it ends up past the end time.
     */
    protected Calendar          startCalendar;
    /**
     * Set only when the selected metric has a count companion. A non-null value sends select()
     * down the unpivot-and-average path.
     */
    protected MetricInfo        averageMetricInfo;

	public MetricTimelineReport(CayenneRuntime runtime,
			Map<String, String> query)  throws ParseException  {
		super(runtime, EReportType.E_REPORT_TYPE_TIMELINE, query);
	}

	public MetricTimelineReport(CayenneRuntime runtime,
			Map<String, String> query, CustomReport report) throws ParseException {
		super(runtime, EReportType.E_REPORT_TYPE_TIMELINE, query, report);
	}

	public int getPointInterval() {
		return pointInterval;
	}

    /**
     * Build select for metric in question
     * 
     * @return Metrics search statement portion
     */
    @Override
    String buildMetricSelect() {
        
        final String metricName = query.get("name");
        
        String metricsSelect = "";
        
        // Select for a specific metric
        for (MetricInfo metricInfo : metrics) {
            // Only the first summary field whose name matches is used. If no field matches, the
            // select is empty and averageMetricInfo keeps its previous value.
            if(metricInfo.isSummaryField && metricInfo.metricName.equals(metricName)) {
                if (metricInfo.metricCountName != null) {
                    averageMetricInfo = metricInfo;
                }
                metricsSelect += appendMetricSelect(metricInfo);
                break;
            }
        }

        return metricsSelect;
    }

    protected String appendMetricSelect(MetricInfo metricInfo) {
        // Produces a Cayenne #result directive whose parts are the column expression, the Java
        // type and the alias. Each data row contributes its value only when its metric type name
        // matches, and aggregateDefaultValue otherwise. The aggregate therefore covers just this
        // metric within each group.
        return String.format(
                "#result(\"%s(CASE WHEN MT.Name = '%s' THEN MD.Value ELSE %s END)\" '%s' '%s')",
                metricInfo.aggregateName,
                metricInfo.metricName,
                metricInfo.aggregateDefaultValue,
                metricInfo.aggregateType,
                metricInfo.aggregatedMetricName);
    }

    @Override
    String buildDateIntervalSelect() throws ParseException {
        final String dbProductName = cayenneRuntime.getDatabaseProductName();

        // Each band has one SQL map keyed by the database product name, so an unlisted product
        // returns null instead of throwing. Minutes at a 5-second window need their own SQL to
        // bucket seconds-level data into minutes.
        if (timeBand.equals("minutes")) {
            if (!timeWindow.equals("5-second")) {
                return MINUTE_INTERVAL_SELECT_SQL_Map.get(dbProductName);
            } else {
                return MINUTE_FROM_SECONDS_INTERVAL_SELECT_SQL_Map.get(dbProductName);
            }
        } else if(timeBand.equals("hours")){
            return HOUR_INTERVAL_SELECT_SQL_Map.get(dbProductName);
        } else if(timeBand.equals("days")){
            return DAY_INTERVAL_SELECT_SQL_Map.get(dbProductName);
        } else if(timeBand.equals("weeks")){
            return WEEK_INTERVAL_SELECT_SQL_Map.get(dbProductName);
        } else {
            // Only an unknown time band reaches this point. The error offset is always 0.
            throw new ParseException("Unknown database or time band", 0);
        }
    }

    @Override
    String buildDateIntervalGroupBy() throws ParseException {
        final String dbProductName = cayenneRuntime.getDatabaseProductName();

        // Mirrors buildDateIntervalSelect branch for branch, so that the GROUP BY buckets match
        // the selected interval columns.
        if (timeBand.equals("minutes")) {
            if (!timeWindow.equals("5-second")) {
                return MINUTE_INTERVAL_GROUPBY_SQL_Map.get(dbProductName);
            } else {
                return MINUTE_FROM_SECONDS_INTERVAL_GROUPBY_SQL_Map.get(dbProductName);
            }
        } else if(timeBand.equals("hours")){
            return HOUR_INTERVAL_GROUPBY_SQL_Map.get(dbProductName);
        } else if(timeBand.equals("days")){
            return DAY_INTERVAL_GROUPBY_SQL_Map.get(dbProductName);
        } else if(timeBand.equals("weeks")){
            return WEEK_INTERVAL_GROUPBY_SQL_Map.get(dbProductName);
        } else {
            throw new ParseException("Unknown database or time band", 0);
        }
    }

    @Override
    protected String buildOrderByClause() {
        // Row order does not matter because select() places each row by looking up its timestamp
        // in a map.
        return "";
    }

    @Override
    String buildTimeWindow() {
        pointInterval = 0;

        graphStartTime = span.getStartCalendar().getTime();
        startCalendar = span.getStartCalendar();
        if (timeBand.equals("minutes")) {
            timeWindow = "5-minute";

            // Rounds the start up to the next 5-minute mark: minute 7 gives (7+4)/5*5 = 10, and
            // minute 10 stays 10. Minute 58 gives 60, which a lenient Calendar rolls into minute 0
            // of the next hour.
            startCalendar.set(Calendar.MINUTE, roundUpTimeWindowMinutes());
            graphStartTime = startCalendar.getTime();

            Calendar endCalendar = TimeSpan.getStartCalendar(graphStartTime,
                    span.getTimeBand());
            endCalendar.add(Calendar.MILLISECOND, (int)span.getMilliseconds());
            // The end is the rounded start plus the span length, rounded down to a 5-minute mark
            // and then moved back one window. Minute 23 gives 15. Minute 2 gives -5, which rolls
            // to minute 55 of the hour before.
            endCalendar.set(Calendar.MINUTE, roundDownAndStepBackOneTimeWindow(endCalendar));

            endTime = endCalendar.getTime();
        } else if (timeBand.equals("hours")) {
            Calendar endCalendar = TimeSpan.getStartCalendar(endTime, "minutes");
            // An end time partway through an hour is pushed to the next hour. Hour 23 becomes 24,
            // which rolls into the next day.
            if (endCalendar.get(Calendar.MINUTE) > 0) {
                endCalendar.set(Calendar.HOUR_OF_DAY, roundUpTimeWindowHour(endCalendar));
            }
            endTime = endCalendar.getTime();
        }

        pointInterval = new Long(getTimeBandMillis(timeBand)).intValue();

        // Falls back to finer windows when the current one has no data in the range: 1-hour to
        // 5-minute, then 5-minute to 5-second. If even the 5-second window has no data, the window
        // the band started with is restored.
        String origTimeWindow = timeWindow;
        if (timeWindow.equals("1-hour") && !timeWindowExists(startTime, endTime,"1-hour")) {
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

    private int roundUpTimeWindowHour(Calendar endCalendar) {
        return endCalendar.get(Calendar.HOUR_OF_DAY) + 1;
    }

    private int roundDownAndStepBackOneTimeWindow(Calendar endCalendar) {
        return ((endCalendar.get(Calendar.MINUTE) / 5) * 5) - 5;
    }

    private int roundUpTimeWindowMinutes() {
        return ((startCalendar.get(Calendar.MINUTE) + 4) / 5) * 5;
    }	    
    
    public MetricTimeline select() throws IllegalArgumentException, ParseException {

        Trace.debug( "Process Timeline queries" );

        long dbgStartTime = System.currentTimeMillis();

        final String metricName = query.get("name");

        // The metric name must be present in the query map and must match a summary field. It is
        // resolved to that field's aggregated alias, which names the value column in every result
        // row.
        if (metricName == null) {
            throw new IllegalArgumentException("Required argument, 'name' not specified");
        }
        String metricNameSelect = null;
        
        // Select for a specific metric
        for (MetricInfo metricInfo : metrics) {
            if(metricInfo.isSummaryField && metricInfo.metricName.equals(metricName)) {
                metricNameSelect = metricInfo.aggregatedMetricName;
                break;
            }
        }
        if(metricNameSelect == null) {
            throw new IllegalArgumentException("Not a valid metric '" + metricName + '"');

        }

        // Create a calendar to use for setting start of day and week
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        final SQLTemplate template = getTemplate();

        Collection<Map<String,Object>> resultRows;

        if(averageMetricInfo != null) {
            final MetricUnpivotAll[] metricUnpivot = {
                    new MetricUnpivotAll(cayenneRuntime, query, customReport, averageMetricInfo.metricCountName),
                    new MetricUnpivotAll(cayenneRuntime, query, customReport, averageMetricInfo.metricName)};
            // The count query and the value query run in parallel. A failure is only logged and
            // leaves that query's rows null, which the check below turns into an
            // IllegalArgumentException.
            Arrays.stream(metricUnpivot).parallel().forEach(query -> {
                try {
                    query.performQuery();
                } catch ( IllegalArgumentException | ParseException e ) {
                    Trace.error("Failed to perform query for metric query, metric name: " + query.getMetricName(), e);
                }
            });

            if(metricUnpivot[0].getQueryRows() == null || metricUnpivot[1].getQueryRows() == null) {
                throw new IllegalArgumentException("Failed SQL queries required to unpivot metric data");
            }

            final long dbgQueryStartTime = System.currentTimeMillis();
            // The first unpivot builds the grouped map and the second merges the value metric into
            // it. Each row then carries both the count and the value.
            Map<String,List<Map<String, Object>>> unpivotResults = metricUnpivot[0].unpivot();
            unpivotResults = metricUnpivot[1].unpivot(unpivotResults);

            long unpivotTimeDiffMS = System.currentTimeMillis() - dbgStartTime;
            Trace.debug("Milliseconds taken to unpivot Timeline:" + unpivotTimeDiffMS);

            if(unpivotResults == null) {
                throw new IllegalArgumentException("No required unpivoted data found");
            }

            final Map<Date, Map<String, Object>> aggdata = new ConcurrentHashMap<>(unpivotResults.size());
            final String metricInfoName = metricNameSelect;
            unpivotResults.values().stream().forEach(timeframeIncrement -> {
                for(Map<String, Object> dataRow : timeframeIncrement) {
                    // Rows are keyed by their full timestamp, while MetricDate is reset to
                    // midnight. The later loop rebuilds the exact time from MetricDate plus the
                    // stored hour and interval.
                    final Date key = (Date)dataRow.get("MetricDate");

                    calendar.setTime(key);

                    final int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    final int minute = calendar.get(Calendar.MINUTE);

                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    final Date date = calendar.getTime();

                    if (!aggdata.containsKey(key)) {
                        final Map<String, Object> data = new HashMap<String, Object>(9);

                        data.put("MetricDate", date);

                        if (timeBand.equals("minutes")) {
                            data.put("MetricHour", hour);
                            data.put("TimeInterval", minute);
                        } else if (timeBand.equals("hours")) {
                            data.put("TimeInterval", hour);
                        } else if (timeBand.equals("days")) {
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyDDD");
                            data.put("TimeInterval", Integer.parseInt(formatter.format(calendar.getTime())));
                        } else if (timeBand.equals("weeks")) {
                            // TimeInterval becomes the week year followed by the 2-digit week. The
                            // later loop splits it back into year and week with substring(0, 4)
                            // and substring(4).
                            SimpleDateFormat formatter = new SimpleDateFormat("YYYYww");
                            data.put("TimeInterval", Integer.parseInt(formatter.format(calendar.getTime())));
                        }
                        data.put("total", 0);
                        data.put("count", 0);
                        // putIfAbsent keeps the first map created for a key, so the running totals
                        // below always update a single map per timestamp.
                        aggdata.putIfAbsent(key, data);
                    }
                    final Map<String, Object> data = aggdata.get(key);
                    final Integer num = (Integer) dataRow.get(averageMetricInfo.metricCountName);
                    Integer val = (Integer) dataRow.get(averageMetricInfo.metricName);

                    if(val == null) {
                        val = 0;
                    }
                    // Builds a count-weighted integer average. For example, rows with count 2 and
                    // value 10, then count 3 and value 20, give count 5 and total 80, and the
                    // stored average is 80/5 = 16. A null value counts as 0, and a zero count
                    // divides by 1.
                    final Integer count = ((Integer) data.get("count")).intValue() + num;
                    final Integer total = ((Integer) data.get("total")).intValue() + (num * val);
                    data.put("count", count);
                    data.put("total", total);
                    // Stored under the aggregated alias so that the shared loop below reads the
                    // average exactly as it would read the SQL aggregate.
                    data.put(metricInfoName, total / (count == 0 ? 1 : count));
                }
            });
            resultRows = aggdata.values();

            final long queryTimeDiffMS = System.currentTimeMillis() - dbgQueryStartTime;
            Trace.debug("Milliseconds taken to unpivot and aggregate Timeline DB query results: " + queryTimeDiffMS);
        } else {
            final long dbgQueryStartTime = System.currentTimeMillis();
            if (Trace.isDebugEnabled()) {
                Trace.debug("Metrics Report SQL Template: " + template);
            }
            resultRows = rOnlyCayenneObjectContext.performQuery(template);
            final long queryTimeDiffMS = System.currentTimeMillis() - dbgQueryStartTime;
            Trace.debug("Milliseconds taken to process timeline DB query :" + queryTimeDiffMS);
        }

        Iterator<Map<String, Object>> iterator = resultRows.iterator();


        final Map<Long, Integer> metricsMap = new HashMap<Long, Integer>();
        while (iterator.hasNext()) {
            final Map<String, Object> data = iterator.next();

            final Date metricDate = (Date) data.get("MetricDate");
            final int intervalValue = (Integer) data.get("TimeInterval");
            final Object objValue = data.get(metricNameSelect);
            int value = 0;

            if(objValue != null) {
                value = (Integer) data.get(metricNameSelect);

                // Any metric whose alias contains "memory" is rounded to kilobytes: 1536 bytes
                // gives 2.
                if (metricNameSelect.toLowerCase().contains("memory")) {
                    // Convert memory from bytes to kb
                    value = (int)(Math.round(value / 1024.0));
                }
            }

            calendar.setTime(metricDate);

            // Rebuilds the bucket time from midnight plus the stored hour and minute, or the hour,
            // depending on the band. Days are placed at noon. Weeks are placed at Monday noon of
            // the week decoded from TimeInterval.
            if (timeBand.equals("minutes")) {
                final int hour = (Integer) data.get("MetricHour");
                calendar.add(Calendar.HOUR, hour);
                calendar.add(Calendar.MINUTE, intervalValue);
            } else if (timeBand.equals("hours")) {
                calendar.add(Calendar.HOUR, intervalValue);
            } else if (timeBand.equals("days")) {
                calendar.set(Calendar.HOUR, 12);
                calendar.set(Calendar.HOUR_OF_DAY, 12);
            } else if (timeBand.equals("weeks")) {
                String yearWeek = new Integer(intervalValue).toString();
                final int year = new Integer(yearWeek.substring(0, 4));
                final int week = new Integer(yearWeek.substring(4));

                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.WEEK_OF_YEAR, week);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                calendar.set(Calendar.HOUR_OF_DAY, 12);
            }

            // Adding pointInterval makes the key match a startCalendar step, since the fill loop
            // below looks keys up by exact millisecond value.
            long millisForValue = calendar.getTimeInMillis() + pointInterval;

            if (Trace.isDebugEnabled()) {
                Trace.debug("Metric " + value + " retrieved for date " + new Date(millisForValue));
            }
            if(objValue != null)  {
                metricsMap.put(Long.valueOf(millisForValue), value);
            } else {
                metricsMap.put(Long.valueOf(millisForValue), null);

            }
        }


        final List<Integer> dataPoints = new ArrayList<Integer>();

        if (timeBand.equals("days") || timeBand.equals("weeks")) {
            // Aligns the cursor to the same noon, Monday and 5-minute placement used when building
            // the keys. Without this alignment no lookup would hit and every point would be 0.
            startCalendar.set(Calendar.HOUR_OF_DAY, 12);
        }
        if (timeBand.equals("weeks")) {
            startCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        }
        if (timeBand.equals("minutes")) {
            int minute = startCalendar.get(Calendar.MINUTE);
            minute = (int)(Math.floor(minute / 5) * 5);
            startCalendar.set(Calendar.MINUTE, minute);
        }
        long currentMillis = 0;

        // The loop bound is inclusive, and it runs one interval past endTime to match the
        // pointInterval offset on the keys.
        final Date graphEndTime = new Date(endTime.getTime() + pointInterval);

        while (startCalendar.getTime().compareTo(graphEndTime) <= 0) {
            currentMillis = startCalendar.getTimeInMillis();

            // A missing bucket and a row with a null value both become 0, so the series has no
            // gaps.
            if (metricsMap.get(currentMillis) != null) {
                dataPoints.add(metricsMap.get(Long.valueOf(currentMillis)));
            } else {
                dataPoints.add(0);
            }
            startCalendar.add(Calendar.MILLISECOND, pointInterval);
        }

        final MetricTimeline results = new MetricTimeline(metricName);

        final float [] dataPointsA = new float[dataPoints.size()];

        for (int i = 0; i < dataPointsA.length; i++) {
            dataPointsA[i] = dataPoints.get(i);
        }
        // The series starts at graphStartTime, which buildTimeWindow set, and not at the moved
        // cursor.
        results.addSeries( new Series( metricName, Long.valueOf(pointInterval), Long.valueOf(graphStartTime.getTime()), dataPointsA));
        long timeDiffMS = System.currentTimeMillis() - dbgStartTime;
        Trace.debug( "Milliseconds taken to process Timeline :" + timeDiffMS );
		return results;
	}

}
