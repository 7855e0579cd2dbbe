/*
 * Serves in-memory realtime metrics as JSON under /monitoring, reading them through Metrics and
 * adding identity fields from the Service singleton. Each metrics endpoint first checks
 * RealtimeMonitoring.isMonitoringEnabled and returns an empty result when monitoring is off. The
 * endpoints that take a name check that the group exists and answer NOT_FOUND otherwise; without a
 * name they use every group of the requested type. The summary and timeline endpoints turn a
 * timeline string into a time-window index through a static map and fetch per-group window lists.
 * They then drop windows older than both the requested start and the most recent of the groups'
 * oldest windows, so every group covers the same span.
 */
package com.fenlefen.api.monitoring;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.common.ISODate;
import com.fenlefen.api.common.WebDate;
import com.fenlefen.api.monitoring.model.Summary;
import com.fenlefen.api.reports.metrics.model.MetricTimeline;
import com.fenlefen.api.reports.metrics.model.Series;
import com.fenlefen.dwe.Service;
import com.fenlefen.reporting.rtm.RealtimeMonitoring;
import com.fenlefen.reporting.rtm.api.MetricGroup;
import com.fenlefen.reporting.rtm.api.MetricType;
import com.fenlefen.reporting.rtm.api.Metrics;
import com.fenlefen.trace.Trace;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 *
 *	Service layer for monitoring
 */
@SuppressWarnings("nls")
@Path("/monitoring")
@Produces(MediaType.APPLICATION_JSON)
@ApiOperation("monitoring")
public class MonitoringService {

	/**
	 * Maps accepted timeline query values to the window index passed to
	 * Metrics.getMetricGroupTimeWindows and to the switch cases 0, 1 and 2; short and long
	 * spellings share an index, e.g. "10h" and "10hours" both give 1. It is filled once in the
	 * static block and only read afterwards.
	 */
	private static HashMap<String,Integer> timelineToTimewindow = new HashMap<String,Integer>();
	
	static {
		timelineToTimewindow.put("10m", 0);
		timelineToTimewindow.put("10minutes", 0);
		timelineToTimewindow.put("10h", 1);
		timelineToTimewindow.put("10hours", 1);
		timelineToTimewindow.put("5d", 2);
		timelineToTimewindow.put("5days", 2);
	}
	
	@Path("/summary")
    @GET
    @Produces("application/json")
    public ApiResponse<Summary> getSummary() {
	
		Summary details = new Summary();
		
		Service service = Service.getInstance();
		
		details.setId(service.getID());
		details.setName(service.getName());
		details.setGroupName(service.getGroupName());
		details.setGroupId(service.getGroupID());
		details.setHostName(service.getLocalHostName());
		
		if (RealtimeMonitoring.isMonitoringEnabled()) {
			MetricGroup metricGroup = new MetricGroup("System overview", "SystemOverview");
			HashMap<String,Object> totals = Metrics.getMetricGroupTotals(metricGroup);
			details.setSummaryMetrics(totals);
		}
		
		return new ApiResponse<Summary>(details);
	}

	@Path("metrics/groups")
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<List<com.fenlefen.api.monitoring.model.MetricGroup>> getMetricGroups(@QueryParam("type") String type) {		
				
		List<com.fenlefen.api.monitoring.model.MetricGroup> groups = new ArrayList<com.fenlefen.api.monitoring.model.MetricGroup>();
		
		if (RealtimeMonitoring.isMonitoringEnabled()) {
			List<HashMap<String,Object>> metrics = Metrics.getAllMetricGroupTotals();
			for (HashMap<String,Object> groupMetrics : metrics) {
				
				// A null type disables the filter; because equals is called on the query string, a
				// group with no groupType is skipped whenever a type is given.
				if (type!=null && (!type.equals(groupMetrics.get("groupType")))) {
					continue;
				}
				com.fenlefen.api.monitoring.model.MetricGroup group = new com.fenlefen.api.monitoring.model.MetricGroup();		
				group.setId((Integer)groupMetrics.get("groupId"));
				group.setName((String)groupMetrics.get("groupName"));
				group.setType((String)groupMetrics.get("groupType"));
				// A missing parentId is reported as 0 instead of being passed on as null.
				group.setParentId((Object)groupMetrics.get("parentId")==null?0:(Integer)groupMetrics.get("parentId"));
				
				groups.add(group);
			}		
		}
		return new ApiResponse<List<com.fenlefen.api.monitoring.model.MetricGroup>>(groups);
	}
	
	@Path("/metrics/totals")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Collection<Map<String,Object>>> getMetricGroupTotals(
    		@DefaultValue("SystemOverview") @QueryParam("type") String metricGroupType,
    		@DefaultValue("System overview") @QueryParam("name") String name) {
		
		List<Map<String,Object>> results = new ArrayList<Map<String,Object>>();

		
		if (RealtimeMonitoring.isMonitoringEnabled()) {
			List<String> metricGroupNames = new ArrayList<String>();
			
			// The default value applies only when the name parameter is absent, so "name=" (empty)
			// falls through to every group of the type, while an omitted name means "System
			// overview".
			if (name!=null && name.length()>0) {
				if (!doesMetricGroupExist(name, metricGroupType)) {
					// Requests a NOT_FOUND error when getAllMetricGroupTotals lists no group with
					// this name and type.
					ApiUtil.throwWebApplicationException(new ValidationError("No metrics currently stored in-memory for type '" + metricGroupType + "' with name '" + name + "'"),
							Response.Status.NOT_FOUND, 5);
				}
				metricGroupNames.add(name);				
			}
			else {
				List<HashMap<String,Object>> allTotals = Metrics.getAllMetricGroupTotals();
				for (HashMap<String,Object> mgTotals : allTotals) {
					// Collects names in the order getAllMetricGroupTotals returns them, and that
					// order fixes the order of the results.
					if ((mgTotals.get("groupType")).equals(metricGroupType)) {
						metricGroupNames.add((String)mgTotals.get("groupName"));
					}
				}
			}
			
			for (String metricGroupName : metricGroupNames) {
				final MetricGroup metricGroup = new MetricGroup(metricGroupName, metricGroupType);
				Map<String, Object> metrics = Metrics.getMetricGroupTotals(metricGroup);
				results.add(metrics);
			}
		}
			
		return new ApiResponse<Collection<Map<String, Object>>> (results);
	}

    
    @Path("/metrics/summary")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Collection<Map<String,Object>>> getMetricGroupSummary(
    		@DefaultValue("SystemOverview") @QueryParam("metricGroupType") String metricGroupType,
    		@QueryParam("name") String name,
    	    @QueryParam("from") String startTime,
            @DefaultValue("10m") @QueryParam("timeline") String timeline) {
		
    	// Answers 400 when metricGroupType is null.
    	checkIsNotNull("metricGroupType", metricGroupType);
    
    	List<Map<String,Object>> results = new ArrayList<Map<String,Object>>();
		
		if (RealtimeMonitoring.isMonitoringEnabled()) {
			
			try {
				// The timeline is checked only when monitoring is on; an unknown value gives 400
				// before any metrics are read.
				int tw = timewindowOf(timeline);
				long pointInterval = 0;
				// The window index picks the default start text and the point spacing, e.g. "10h"
				// gives index 1, start "10hours" and 1000*60*5 = 300000 ms.
				switch (tw) {
				case 0:
					// 10 minutes
					if (startTime == null || startTime.length() == 0) {
						startTime = "10minutes";
					}
					pointInterval = 1000 * 5;
					break;
				case 1:
					// 10 hours
					if (startTime == null || startTime.length() == 0) {
						startTime = "10hours";
					}
					pointInterval = 1000 * 60 * 5;
					break;
				case 2:
					// 5 days
					if (startTime == null || startTime.length() == 0) {
						startTime = "5days";
					}
					pointInterval = 1000 * 60 * 60;
					break;
				}

				// Window timestamps are compared in seconds, so the parsed start time is divided
				// by 1000. A ParseException here skips the rest and leaves the results empty.
				WebDate wdfrom = new WebDate(startTime);
				long fromTs = wdfrom.getTime();
				fromTs /= 1000;

				List<String> metricGroupNames = new ArrayList<String>();
					
				if (name!=null && name.length()>0) {
					if (!doesMetricGroupExist(name, metricGroupType)) {
						ApiUtil.throwWebApplicationException(new ValidationError(
							"No metrics currently stored in-memory for type '" +
							metricGroupType + "' with name '" + name + "'"),
							Response.Status.NOT_FOUND, 5);
					}
					
					metricGroupNames.add(name);
				} else {
					List<HashMap<String,Object>> allTotals = Metrics.getAllMetricGroupTotals();
					for (HashMap<String,Object> mgTotals : allTotals) {
						if ((mgTotals.get("groupType")).equals(metricGroupType)) {
							metricGroupNames.add((String)mgTotals.get("groupName"));
						}
					}
				}
				
				Map<String,List<HashMap<String,Object>>> metricsMap = new HashMap<String,List<HashMap<String,Object>>>();
				for (String metricGroupName : metricGroupNames) {
					MetricGroup metricGroup = new MetricGroup(metricGroupName, metricGroupType);
					List<HashMap<String,Object>> metrics = Metrics.getMetricGroupTimeWindows(metricGroup, tw);
					metricsMap.put(metricGroupName, metrics);
				}
				
				// Calculate the earliest time, which is the most recent minimum.
				// When we have more than one metric group involved, we need to adjust it, so
				// that all totals represent the same temporal span.
				long oldestTimestamp;
				// With no groups the bound is 0; otherwise it starts at Long.MAX_VALUE so the
				// first group's value replaces it.
				if (metricGroupNames.size() != 0) {
					oldestTimestamp = Long.MAX_VALUE;
				} else {
					oldestTimestamp = 0;
				}
				
				// Takes the last entry of each list as that group's oldest window and keeps the
				// latest of those, e.g. groups ending at 1000 and 1200 give 1200, so windows
				// before 1200 are skipped for both groups.
				for (String metricGroupName : metricGroupNames) {
					List<HashMap<String,Object>> metrics = metricsMap.get(metricGroupName);
					if (metrics.size() == 0) {
						continue;
					}
					HashMap<String, Object> map = metrics.get(metrics.size() - 1);
					int timestamp = ((Integer)map.get("timestamp"));
					oldestTimestamp = Math.min(oldestTimestamp, timestamp);
				}
				
				for (String metricGroupName : metricGroupNames) {
					final MetricGroup metricGroup = new MetricGroup(metricGroupName, metricGroupType);
					// Only keys named by the group type's metric definitions are read; any other
					// key in a window map is ignored.
					Map<String,MetricType> types = metricGroup.getMetricGroupType().getMetricTypes();
					List<HashMap<String,Object>> metrics = metricsMap.get(metricGroupName);
				
					Map<String, Object> twTotals = new HashMap<String, Object>();
	
					for (Map<String, Object> map : metrics) {
	
						long timestamp = ((Integer) map.get("timestamp"));
	
						// A window is used only if it is no older than both the requested start
						// and the shared oldest timestamp.
						if (timestamp < fromTs || timestamp < oldestTimestamp) {
							continue;
						}
						
						for (Map.Entry<String,MetricType> entryType : types.entrySet()) {
							
							final MetricType type = entryType.getValue();
							String metricName = type.getName();
							String metricMinName = type.getMinName();
							String metricMaxName = type.getMaxName();
							String metricAvgName = type.getAvgName();
							
							// metrics that are not reset per time window are reported as max values
							if (!type.getResetOnNewTimeWindow()) {
								// Moving the name into the max slot routes a non-resetting counter
								// through the max branch, so windows reading 4, 9, 6 report 9
								// rather than the sum 19.
								metricMaxName = metricName;
								metricName = null;
							}
		
							// Resetting counters are summed across windows, e.g. 3, 5 and 2 give
							// 10.
							if (metricName!=null && map.containsKey(metricName)) {
								Integer value = (Integer)map.get(metricName);
								Integer twTotalValue = 0;
								if (twTotals.containsKey(metricName)) {
									twTotalValue = (Integer)twTotals.get(metricName);
								}
								twTotalValue += value;
								twTotals.put(metricName, twTotalValue);
							}
							
							if (metricMinName!=null && map.containsKey(metricMinName)) {
								Integer value = (Integer)map.get(metricMinName);
								// Zero in the running value means no positive minimum yet. The key
								// starts at 0, a positive value replaces 0, and after that the
								// smaller positive value wins, so windows 0, 7, 4 give 0, then 7,
								// then 4. A zero value never lowers it.
								Integer twTotalValue = 0;;
								if (twTotals.containsKey(metricMinName)) {
									twTotalValue = (Integer)twTotals.get(metricMinName);
									
									if (value > 0 && twTotalValue > 0) {
										twTotalValue = Math.min(value, twTotalValue);
									} else if (value > 0 && twTotalValue == 0) {
										twTotalValue = value;
									}
								}
								
								twTotals.put(metricMinName, twTotalValue);
							}
							
							
							if (metricMaxName!=null && map.containsKey(metricMaxName)) {
								Integer value = (Integer)map.get(metricMaxName);
								// The first value seen is stored as is and later windows keep the
								// larger, e.g. 2, 8, 5 give 8.
								Integer twTotalValue = value;
								if (twTotals.containsKey(metricMaxName)) {
									twTotalValue = (Integer)twTotals.get(metricMaxName);							
									twTotalValue = Math.max(value, twTotalValue);

								}
								twTotals.put(metricMaxName, twTotalValue);
							}
		
							if (metricAvgName!=null && map.containsKey(metricAvgName)) {
								Integer value = (Integer)map.get(metricAvgName);
								// Averages are folded with max, not averaged: the key starts at 0
								// and each later window keeps the larger value, e.g. 0, 8, 5 give
								// 8.
								Integer twTotalValue = 0;
								if (twTotals.containsKey(metricAvgName)) {
									twTotalValue = (Integer)twTotals.get(metricAvgName);							
									twTotalValue = Math.max(value, twTotalValue);
								}
								twTotals.put(metricAvgName, twTotalValue);
							}
						}
					}
					
					// Identity fields are written after the metric loop, so they replace any
					// metric key with the same name; "name" and "groupName" both carry the group
					// name.
					twTotals.put("gatewayId", Service.getInstance().getID());
					twTotals.put("gatewayName", Service.getInstance().getName());
					twTotals.put("gatewayGroupName", Service.getInstance().getGroupName());
					twTotals.put("name", metricGroup.getName());
					twTotals.put("groupName", metricGroup.getName());
					twTotals.put("groupType", metricGroup.getMetricGroupType().getName());
												
					results.add(twTotals);
				}
	
			}
			catch (ParseException e) {
				// A start time that cannot be parsed is only printed; the method still returns
				// normally with whatever results exist, which is none, because parsing comes
				// first.
				e.printStackTrace();
			}
		}
		
		return new ApiResponse<Collection<Map<String, Object>>> (results);
	}
    
    @Path("/metrics/timeline")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<MetricTimeline<Long,Integer>> getMetricGroupTimeline(
            @QueryParam("from") String startTime,
    		@DefaultValue("SystemOverview") @QueryParam("metricGroupType") String metricGroupType,
            @DefaultValue("successes") @QueryParam("metricType") List<String> metricTypes,
    		@QueryParam("name") String name,
            @DefaultValue("10m") @QueryParam("timeline") String timeline) {
		
    	checkIsNotNull("metricGroupType", metricGroupType);
    	// The metricType list defaults to the single entry "successes"; only a null list is
    	// rejected.
    	checkIsNotNull("metricType", metricTypes);
    	
    	final MetricTimeline<Long,Integer> result = new MetricTimeline<Long,Integer>(metricGroupType);

		if (RealtimeMonitoring.isMonitoringEnabled()) {
			
			try {				
				List<String> metricGroupNames = new ArrayList<String>();
					
				if (name!=null && name.length()>0) {
					if (!doesMetricGroupExist(name, metricGroupType)) {
						ApiUtil.throwWebApplicationException(new ValidationError(
							"No metrics currently stored in-memory for type '" +
							metricGroupType + "' with name '" + name + "'"),
							Response.Status.NOT_FOUND, 5);
					}
					
					metricGroupNames.add(name);
				} else {
					List<HashMap<String,Object>> allTotals = Metrics.getAllMetricGroupTotals();
					for (HashMap<String,Object> mgTotals : allTotals) {
						if ((mgTotals.get("groupType")).equals(metricGroupType)) {
							metricGroupNames.add((String)mgTotals.get("groupName"));
						}
					}
				}
				
				// Unlike the summary, groups are resolved before the timeline is checked, so a bad
				// name gives NOT_FOUND before a bad timeline gives 400.
				int tw = timewindowOf(timeline);
				long pointInterval = 0;
				switch (tw) {
				case 0:
					// 10 minutes
					if (startTime == null || startTime.length() == 0) {
						startTime = "10minutes";
					}
					pointInterval = 1000 * 5;
					break;
				case 1:
					// 10 hours
					if (startTime == null || startTime.length() == 0) {
						startTime = "10hours";
					}
					pointInterval = 1000 * 60 * 5;
					break;
				case 2:
					// 5 days
					if (startTime == null || startTime.length() == 0) {
						startTime = "5days";
					}
					pointInterval = 1000 * 60 * 60;
					break;
				}
				
				WebDate wdfrom = new WebDate(startTime);
				long fromTs = wdfrom.getTime();
				fromTs /= 1000;	
				
				Map<String,List<HashMap<String,Object>>> metricsMap = new HashMap<String,List<HashMap<String,Object>>>();
				for (String metricGroupName : metricGroupNames) {
					MetricGroup metricGroup = new MetricGroup(metricGroupName, metricGroupType);
					List<HashMap<String,Object>> metrics = Metrics.getMetricGroupTimeWindows(metricGroup, tw);
					metricsMap.put(metricGroupName, metrics);
				}
				
				// Calculate the earliest time, which is the most recent minimum.
				// When we have more than one metric group involved, we need to adjust it, so
				// that all totals represent the same temporal span.
				long oldestTimestamp;
				if (metricGroupNames.size() != 0) {
					oldestTimestamp = Long.MAX_VALUE;
				} else {
					oldestTimestamp = 0;
				}
				for (String metricGroupName : metricGroupNames) {
					List<HashMap<String,Object>> metrics = metricsMap.get(metricGroupName);
					if (metrics.size() == 0) {
						continue;
					}
					HashMap<String, Object> map = metrics.get(metrics.size() - 1);
					int timestamp = ((Integer)map.get("timestamp"));
					
					oldestTimestamp = Math.min(oldestTimestamp, timestamp);
				}
					
				for (String metricType : metricTypes) {
					
					// Slot i holds the sum of list index i across groups, so groups are aligned by
					// position in their lists and not by timestamp. A group with more than 119
					// windows ends the request with a 500.
					int array[] = new int[119];
					Arrays.fill(array, 0);
					int i = 0;
					
					for (String metricGroupName : metricGroupNames) {
					
						List<HashMap<String,Object>> metrics = metricsMap.get(metricGroupName);
						if (metrics.size() == 0) {
							continue;
						}
	
						if (metrics.size() > array.length) {
							// This should never happen, but it may
							throw new WebApplicationException(
								Response.status(Response.Status.INTERNAL_SERVER_ERROR)
									.entity(new ApiResponse<>("Unexpected metrics size")).build()
							);
						}
						
						// The index restarts for each group. Filtered or missing entries still
						// advance it, so a slot keeps its position but adds nothing.
						i = 0;
						for (HashMap<String,Object> map : metrics) {
	
							if (map.containsKey(metricType)) {
								long timestamp = ((Integer)map.get("timestamp"));
	
								if (timestamp >= fromTs && timestamp >= oldestTimestamp) {
									array[i] += (Integer)map.get(metricType);
								}
							}
	
							++i;
						}
					}
					
					// Only the length of the last non-empty group is compared with 119.
					if (i != array.length) {
						// Only reported in debug mode, it is not necessarily an error.
						Trace.debug("Unexpected index: " + i);
					}
					
					// Emits the slots from 118 down to 0, so list index 0 becomes the last data
					// point; 120 is only the initial capacity.
					List<Integer> dataPoints = new ArrayList<Integer>(120);
					for (i=array.length-1; i >= 0; --i) {
						dataPoints.add(array[i]);
					}
					
					// Timestamps are stored in seconds and series start times in milliseconds,
					// hence the * 1000; the spacing comes from the switch, e.g. 5000 ms for "10m".
					result.addSeries(new Series<Long, Integer>(metricType,
							pointInterval, oldestTimestamp * 1000, dataPoints));
	
				}
			}
			catch (ParseException e) {
				// ignore date parsing errors
			}

			// The ID is set only when monitoring is on; otherwise the timeline carries just the
			// group type.
			result.setId(Service.getInstance().getID());
		}

		return new ApiResponse<MetricTimeline<Long,Integer>> (result);
	}
    
    @Path("/events/{eventType}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Collection<Map<String,Object>>> getEvents(
    		@PathParam("eventType") String eventType) {
		
    	// The path segment is always present for this route, so the check only guards against a
    	// null value.
    	checkIsNotNull("eventType", eventType);

    	Collection<Map<String,Object>> results = new ArrayList<Map<String,Object>>();
    	try {
			// Any exception from Metrics.getEvents becomes a 500 with a fixed message, and the
			// cause is not included in the response.
			results = Metrics.getEvents(eventType);
		} catch (Exception ex) {
			 throw new WebApplicationException(
						Response.status(Response.Status.INTERNAL_SERVER_ERROR)
							.entity(new ApiResponse<>("Unexpected exception")).build()
			);
		}

		return new ApiResponse<Collection<Map<String,Object>>> (results);
	}

    /**
     * Does a linear scan of all group totals, and a match needs both the name and the type to be
     * exactly equal.
     */
    private boolean doesMetricGroupExist(String metricGroupName, String metricGroupType) {
    	List<HashMap<String,Object>> allTotals = Metrics.getAllMetricGroupTotals();
		for (HashMap<String,Object> mgTotals : allTotals) {
			if ((mgTotals.get("groupName")).equals(metricGroupName) &&
				(mgTotals.get("groupType")).equals(metricGroupType)) {
				return true;
			}
		}
		
		return false;
    }
    
	/**
	 * Only null is rejected, with a 400 naming the parameter; an empty string passes.
	 */
	private static void checkIsNotNull(String parameterName, Object item) {
		if (item == null) {
			ApiError error = new ValidationError("Parameter, '" + parameterName + "' not specified");
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<>(error)).build());
		}
	}

	/**
	 * A timeline that is not a key of timelineToTimewindow gives a 400 naming it.
	 */
	private static int timewindowOf(String timeline) {
		// The lookup is an exact, case-sensitive key match, so "10M" or "10 minutes" is rejected.
		Integer tw = timelineToTimewindow.get(timeline);
		if (tw == null) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<>(new ValidationError("Unknown timeline: " + timeline))).build());
		}
		return tw;
	}

	/**
	 * Turns a ParseException from ISODate into a 400 that repeats the bad input.
	 */
	private static ISODate convertIsoDate(String date) throws WebApplicationException {
		try {
			return new ISODate(date);
		} catch (ParseException ex) {
			ApiError error = new ValidationError("Not a valid ISO date format: " + date);
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<>(error)).build());
		}
	}
}
