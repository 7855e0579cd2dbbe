/*
 * Produces a single-series timeline for the one metric named by the query's name entry, with one
 * integer per fixed time step. The overrides supply the aggregated metric column, bucket SQL
 * fragments per database product and time band, and the time window together with pointInterval
 * and an aligned startCalendar. select runs the base class template, keys each row's value by a
 * rebuilt UTC timestamp, then walks from startCalendar to endTime filling 0 wherever no value
 * matches. buildTimeWindow must have run before select, which reads startCalendar, startTime and
 * pointInterval.
 */
package com.fenlefen.api.reports.metrics.db;

import com.fenlefen.api.reports.metrics.model.MetricTimeline;
import com.fenlefen.api.reports.metrics.model.Series;
import com.fenlefen.reporting.CayenneRuntime;
import com.fenlefen.trace.Trace;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.query.SQLTemplate;

public class MetricTimelineReport extends MetricsReportBase {

	/**
	 * time we start at
	 */
	protected Calendar startCalendar;

	/**
	 * 1000 ms x60 s x 60 min x 24 hours = 86400000
	 * 1 day = one entry
	 * 1 hour = 3600000
	 * variance by time window
	 */
	protected int pointInterval = 0;

	protected MetricTimelineReport(CayenneRuntime runtime, Map<String, String> query) throws ParseException {
		super(runtime, query);
	}
	
	/**
	 * Step between points in milliseconds; stays 0 until buildTimeWindow sets it for a known band.
	 */
	public int getPointInterval(){
		return pointInterval;
	}

	@Override
	String buildMetricSelect() {
		// Emits one #result column for the summary MetricInfo matching the requested name. For
		// example, aggregate MAX, metric CPU and default 0 give MAX(CASE WHEN MT.Name = 'CPU' THEN
		// MD.Value ELSE 0 END), labelled with aggregatedMetricName. With no match the result is an
		// empty string.
		String metricName = query.get("name");
		String metricsSelect = "";
		for (MetricInfo metricInfo : metrics) {
			if (metricInfo.isSummaryField
					&& metricInfo.metricName.equals(metricName)) {
				metricsSelect += String
						.format("#result(\"%s(CASE WHEN MT.Name = '%s' THEN MD.Value ELSE %s END)\" '%s' '%s')",
								metricInfo.aggregateName,
								metricInfo.metricName,
								metricInfo.aggregateDefaultValue,
								metricInfo.aggregateType,
								metricInfo.aggregatedMetricName);
				break;
			}
		}
		return metricsSelect;
	}

	@Override
	String buildDateIntervalSelect() throws ParseException {
		// Fragments are looked up by the database product name; the minutes band switches to the
		// seconds-based fragment only when buildTimeWindow settled on the 5-second window.
		String dbProductName = this.cayenneRuntime.getDatabaseProductName();
		if (timeBand.equals("minutes")) {
			if (!timeWindow.equals("5-second")) {
				return MINUTE_INTERVAL_SELECT_SQL_Map.get(dbProductName);
			} else {
				return MINUTE_FROM_SECONDS_INTERVAL_SELECT_SQL_Map.get(dbProductName);
			}
		}

		else if (timeBand.equals("hours")) {
			return HOUR_INTERVAL_SELECT_SQL_Map.get(dbProductName);
		} else if (timeBand.equals("days")) {
			return DAY_INTERVAL_SELECT_SQL_Map.get(dbProductName);
		} else if (timeBand.equals("weeks")) {
			return WEEK_INTERVAL_SELECT_SQL_Map.get(dbProductName);
		} else {
			// Any band other than the four listed ends the report with a ParseException at offset
			// 0.
			throw new ParseException("Unknown database or time band", 0);
		}
	}

	@Override
	String buildDateIntervalGroupBy() throws ParseException {
		// Takes the same branches as buildDateIntervalSelect, so the grouping matches the selected
		// buckets.
		String dbProductName = this.cayenneRuntime.getDatabaseProductName();
		if (timeBand.equals("minutes")) {
			if (!timeWindow.equals("5-second")) {
				return MINUTE_INTERVAL_GROUPBY_SQL_Map.get(dbProductName);
			} else {
				return MINUTE_FROM_SECONDS_INTERVAL_GROUPBY_SQL_Map.get(dbProductName);
			}
		} else if (timeBand.equals("hours")) {
			return HOUR_INTERVAL_GROUPBY_SQL_Map.get(dbProductName);
		} else if (timeBand.equals("days")) {
			return DAY_INTERVAL_GROUPBY_SQL_Map.get(dbProductName);
		} else if (timeBand.equals("weeks")) {
			return WEEK_INTERVAL_GROUPBY_SQL_Map.get(dbProductName);
		} else {
			throw new ParseException("Unknown database or time band", 0);
		}
	}

	/**
	 * @return the smallest time window that supports the given span atm.
	 */
	@Override
	String buildTimeWindow() {
		// For minutes the window is forced to 5-minute and the start minute is rounded up to a
		// multiple of 5. Minute 12 becomes 15, 15 stays 15, and 58 becomes 60, which the lenient
		// calendar rolls into the next hour.
		startTime = span.getStartCalendar().getTime();
		startCalendar = span.getStartCalendar();
		if (timeBand.equals("minutes")) {
			timeWindow = "5-minute";
			pointInterval = 5*60*1000;
			startCalendar.set(Calendar.MINUTE,
					((startCalendar.get(Calendar.MINUTE) + 4) / 5) * 5);
			startTime = startCalendar.getTime();
		} else if (timeBand.equals("hours")) {
			// Millisecond steps: an hour is 3,600,000, a day 86,400,000 and a week 604,800,000,
			// all within int range.
			pointInterval = 1*60*60*1000;
		} else if (timeBand.equals("days")) {
			pointInterval = 1*24*60*60*1000;
		} else if (timeBand.equals("weeks")) {
			pointInterval = 7*24*60*60*1000;
		}

		// Steps down from coarser to finer windows while timeWindowExists reports false for the
		// span; if even 5-second fails, the starting window is restored. For example, 1-hour with
		// only 5-second data ends as 5-second.
		String origTimeWindow = timeWindow;
		// timewindow is best required scale
		if (timeWindow.equals("1-hour")) {
			if (!timeWindowExists(startTime, endTime, "1-hour"))
				timeWindow = "5-minute";
		}
		if (timeWindow.equals("5-minute")) {
			if (!timeWindowExists(startTime, endTime, "5-minute"))
				timeWindow = "5-second";
		}
		if (timeWindow.equals("5-second")) {
			if (!timeWindowExists(startTime, endTime, "5-second"))
				timeWindow = origTimeWindow;
		}
		return timeWindow;
	}
	
	public MetricTimeline<Long, Integer> select() throws IllegalArgumentException, ParseException {
		
		// Resolves the requested name to the column label that buildMetricSelect emitted, so
		// values are read back under the same key.
		String metricName = query.get("name");
		String metricNameSelect = null;
		for (MetricInfo metricInfo : metrics) {
			if (metricInfo.isSummaryField
					&& metricInfo.metricName.equals(metricName)) {
				metricNameSelect = metricInfo.aggregatedMetricName;
				break;
			}
		}
		
		// Row timestamps are rebuilt in UTC, and their millisecond values are what the fill loop
		// below must match exactly.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
	
		SQLTemplate template = this.getTemplate();
		List<DataRow> rows = this.rOnlyCayenneObjectContext.performQuery(template);
		Iterator<DataRow> iterator = rows.iterator();
		Map<Long, Integer> metricsMap = new HashMap<Long, Integer>();
		while (iterator.hasNext()) {
			DataRow data = iterator.next();
			Date metricDate = (Date) data.get("MetricDate");
			int intervalValue = (Integer) data.get("TimeInterval");
			Object objValue = data.get(metricNameSelect);
			int value = 0;
			// A SQL NULL aggregate is kept as a null map entry, which the fill loop treats like a
			// missing row and reports as 0.
			if(objValue != null){
				value = (Integer)data.get(metricNameSelect);
			}

			calendar.setTime(metricDate);
			if (timeBand.equals("minutes")) {
				// Minute buckets add MetricHour as hours and TimeInterval as minutes to
				// MetricDate, so hour 13 and interval 35 give that date at 13:35.
				int hour = (Integer)data.get("MetricHour"); 
				calendar.add(Calendar.HOUR, hour);
				calendar.add(Calendar.MINUTE, intervalValue);
			} else if (timeBand.equals("hours")) {
				calendar.add(Calendar.HOUR, intervalValue);
			} else if (timeBand.equals("days")) {
				// Day buckets are pinned to noon to line up with the noon-aligned start of the
				// fill loop.
				calendar.set(Calendar.HOUR, 12);
				// forces the calendar to recompute its fields before the next set
				calendar.getTimeInMillis();
				calendar.set(Calendar.HOUR_OF_DAY, 12);
			} else if (timeBand.equals("weeks")) {
				// TimeInterval is read as digits with a four-digit year first and the week number
				// after it; the point becomes Monday at noon of that week, under the calendar's
				// default-locale week rules.
				String yearWeek = new Integer(intervalValue).toString();
				int year = new Integer(yearWeek.substring(0, 4));
				int week = new Integer(yearWeek.substring(4));
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.WEEK_OF_YEAR, week);
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				calendar.set(Calendar.HOUR_OF_DAY, 12);
			}
			
			long millisForValue = calendar.getTimeInMillis();
			if(Trace.isDebugEnabled()){
				Trace.debug("Metric "+value+" retrieved for date "+new Date(millisForValue));
			}
			if(objValue != null){
				metricsMap.put(millisForValue, value);
			}else{
				metricsMap.put(millisForValue, null);
			}
		}

		// now for each point in time, fill in 0 for missing interval/entries
		List<Integer> dataPoints = new ArrayList<Integer>();
		// The start is aligned the same way the rows were: noon for days and weeks, Monday for
		// weeks, and the minute floored to a multiple of 5 for minutes.
		if (timeBand.equals("days") || timeBand.equals("weeks")) {
			startCalendar.set(Calendar.HOUR_OF_DAY, 12);
		}
		if (timeBand.equals("weeks")) {
			startCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		}
		if (timeBand.equals("minutes")) {
			int minute = startCalendar.get(Calendar.MINUTE); 
			minute = (int)( Math.floor( (minute / 5) ) * 5d);
			startCalendar.set(Calendar.MINUTE, minute);
		}
		long currentMillis = 0l;
		// Steps by a fixed pointInterval in milliseconds up to, but excluding, endTime. A point
		// takes a row's value only when the two timestamps are equal to the millisecond.
		while (startCalendar.getTime().compareTo(endTime) < 0) {
			currentMillis = startCalendar.getTimeInMillis();
			if(metricsMap.get(currentMillis) != null){
				dataPoints.add(metricsMap.get(currentMillis));
			}else{
				dataPoints.add(0);
			}

			startCalendar.add(Calendar.MILLISECOND, pointInterval);
		}
		MetricTimeline<Long, Integer> results = new MetricTimeline<Long, Integer>(metricName);
		// The series start is the startTime set in buildTimeWindow, while the points are counted
		// from the aligned startCalendar.
		results.addSeries(new Series<Long, Integer>(metricName, (long)pointInterval, startTime.getTime(), dataPoints));
		return results;
	}

}
