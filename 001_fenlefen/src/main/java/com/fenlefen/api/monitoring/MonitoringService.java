/*
 * Serves JSON monitoring data for the running service under /monitoring: an identity summary,
 * metric-group lists, per-group totals, per-group summaries, event lists, and 120-point timelines.
 * Most endpoints first check RealtimeMonitoring.isMonitoringEnabled() and return an empty or bare
 * result when it is off. Group selection by name, type, parent name and parent type is shared
 * through filterMetricGroups, which both the totals and timeline endpoints use. The timeline
 * string ("10m", "10h", "5d" or their long forms) selects a time window index, which in turn fixes
 * the spacing between points. Bad input is turned into a WebApplicationException that carries an
 * ApiResponse with a ValidationError.
 */
package com.fenlefen.api.monitoring;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.common.WebDate;
import com.fenlefen.api.monitoring.model.Summary;
import com.fenlefen.api.reports.metrics.model.MetricTimeline;
import com.fenlefen.api.reports.metrics.model.Series;
import com.fenlefen.common.apiserver.StoreAccessFactory;
import com.fenlefen.common.apiserver.controller.BaseApplicationController;
import com.fenlefen.common.apiserver.controller.IStoreAccess;
import com.fenlefen.common.apiserver.controller.StoreAccess;
import com.fenlefen.common.apiserver.model.Application;
import com.fenlefen.dwe.Service;
import com.fenlefen.reporting.rtm.RealtimeMonitoring;
import com.fenlefen.reporting.rtm.StatTargetTree;
import com.fenlefen.reporting.rtm.api.MetricGroup;
import com.fenlefen.reporting.rtm.api.MetricGroupType;
import com.fenlefen.reporting.rtm.api.MetricGroupTypeRegistry;
import com.fenlefen.reporting.rtm.api.MetricType;
import com.fenlefen.reporting.rtm.api.Metrics;
import com.fenlefen.trace.Trace;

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

@Path("/monitoring")
@Produces(MediaType.APPLICATION_JSON)
@ApiOperation(value = "monitoring")
public class MonitoringService
{
    /**
     * Maps both short and long timeline spellings to a window index: 0 for ten minutes, 1 for ten
     * hours, 2 for five days. Any other string gives null from get.
     */
    private static HashMap<String, Integer> timelineToTimewindow = new HashMap<String, Integer>();
    static {
        timelineToTimewindow.put("10m", 0); timelineToTimewindow.put("10minutes", 0);
        timelineToTimewindow.put("10h", 1); timelineToTimewindow.put("10hours", 1);
        timelineToTimewindow.put("5d", 2); timelineToTimewindow.put("5days", 2);
    }
    
    public MonitoringService() {

    }

    /**
     * Identity fields are always filled in; system overview totals are added only when realtime
     * monitoring is on.
     */
    @Path("/summary")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Summary> getSummary()
    {
      Summary details = new Summary();
      Service service = Service.getInstance();
      details.setId(service.getID());
      details.setName(service.getName());
      details.setGroupName(service.getGroupName());
      details.setGroupId(service.getGroupID());
      details.setHostName(service.getLocalHostName());
      if (RealtimeMonitoring.isMonitoringEnabled()) {
        // Builds a top-level "SystemOverview" group with no parent, for use as the key when
        // looking up its totals.
        MetricGroup metricGroup = new MetricGroup("System overview", "SystemOverview", null, true);
        HashMap<String, Object> totals = Metrics.getMetricGroupTotals(metricGroup);
        details.setSummaryMetrics(totals);
      }
      return new ApiResponse<>(details);
    }
    
    @Path("/metrics/metrics")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Map<String,Object>> getMetricsMetadata()
    {
        Map<String,Object> details = StatTargetTree.getInstance().getStatTargetMetadata();
        return new ApiResponse<Map<String,Object>>(details);
    }

    @Path("/metrics/groups")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<List<com.fenlefen.api.monitoring.model.MetricGroup>> getMetricGroups(@QueryParam("type") String type)
    {
      List<com.fenlefen.api.monitoring.model.MetricGroup> groups = new ArrayList<com.fenlefen.api.monitoring.model.MetricGroup>();
      if (RealtimeMonitoring.isMonitoringEnabled()) {
        List<HashMap<String, Object>> metrics = Metrics.getAllMetricGroupTotals();
        for (HashMap<String, Object> groupMetrics : metrics) {
          // An empty or missing type returns every group; otherwise only groups whose groupType
          // equals it exactly.
          if (!isEmpty(type) && !type.equals(groupMetrics.get("groupType")))
            continue;
          com.fenlefen.api.monitoring.model.MetricGroup group = new com.fenlefen.api.monitoring.model.MetricGroup();
          group.setId((Integer)groupMetrics.get("groupId"));
          group.setName(groupMetrics.get("groupName").toString());
          group.setType((String)groupMetrics.get("groupType"));
          // A top-level group has no groupParentId, and it is reported with parent ID 0.
          group.setParentId(groupMetrics.get("groupParentId") == null ? 0 : (Integer)groupMetrics.get("groupParentId"));
          groups.add(group);
        }
      }
      return new ApiResponse<>(groups);
    }

    /**
     * With no query parameters, the type defaults to "SystemOverview" and name and parent filters
     * are ignored, so every SystemOverview group is totalled.
     */
    @Path("/metrics/totals")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Collection<Map<String, Object>>> getMetricGroupTotals(
            @DefaultValue("SystemOverview") @QueryParam("type") String mgType,
            @QueryParam("name") String mgName,
            @QueryParam("parentType") String parentMgType,
            @QueryParam("parentName") String parentMgName)
    {
        List<Map<String, Object>> results = new ArrayList<>();

        if (RealtimeMonitoring.isMonitoringEnabled()) {
            List<MetricGroup> metricGroups = filterMetricGroups(mgName, mgType, parentMgName, parentMgType);
            // A match that finds nothing becomes a NOT_FOUND error whose message names the type
            // and name, and names the parent type and parent name only when they were given.
            if (metricGroups.isEmpty()) {
                ApiUtil.throwWebApplicationException(
                        new ValidationError("No metrics currently stored in-memory for type '" + mgType + "' with name '" + mgName + "'" +
                                (isEmpty(parentMgType)?"":" and parent type '" + parentMgType + "'") +
                                (isEmpty(parentMgName)?"":" and parent name '" + parentMgName + "'")), Response.Status.NOT_FOUND, 5);
            }
            for (MetricGroup metricGroup : metricGroups) {
                Map<String, Object> metrics = Metrics.getMetricGroupTotals(metricGroup);
                results.add(metrics);
            }
        }
        return new ApiResponse<>(results);
    }

    /**
     * Filtering here is done on the items that Metrics.getGroupTotals returns for the chosen
     * window, not through filterMetricGroups. Parent filters are compared against each item's
     * parentGroupType and parentGroupName.
     */
    @Path("/metrics/summary")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Collection<Map<String, Object>>> getMetricGroupSummary(
            @DefaultValue("SystemOverview") @QueryParam("metricGroupType") String mgType,
            @QueryParam("name") String mgName,
            @QueryParam("parentType") String parentMgType,
            @QueryParam("parentName") String parentMgName,
            @QueryParam("from") String startTime,
            @DefaultValue("10m") @QueryParam("timeline") String timeline)
    {
      List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (RealtimeMonitoring.isMonitoringEnabled()) {
          // An unknown timeline yields null from the map and that null is passed on as the window.
          for (Map<String, Object> item : Metrics.getGroupTotals(timelineToTimewindow.get(timeline),mgType, mgName)) {
            if (isEmpty(parentMgType) || parentMgType.equals(item.get("parentGroupType"))) {
              if (isEmpty(parentMgName) || parentMgName.equals(item.get("parentGroupName"))) {
                // Each kept item is tagged with this service's ID, name and group name, so callers
                // that gather items from several services can tell where each came from.
                item.put("gatewayId", Service.getInstance().getID());
                item.put("gatewayName", Service.getInstance().getName());
                item.put("gatewayGroupName", Service.getInstance().getGroupName());
                result.add(item);
              }
            }
          }
          // For "Client" groups, each item's name is looked up as an application so that it can be
          // shown with its organization.
          if (mgType.equals("Client") && result.size() > 0) {
            IStoreAccess storeAccess = StoreAccessFactory.getInstance("admin");
            // Renaming happens only when the admin store access is some IStoreAccess other than
            // the StoreAccess class itself.
            if (!(storeAccess instanceof StoreAccess)) {
              BaseApplicationController baseAppController = storeAccess.getApplicationController();
              for (Map<String, Object> item : result) {
                String clientName = (String)item.get("name");
                if (!isEmpty(clientName)) {
                  try {
                    Application app = baseAppController.getApplication(clientName);
                    if (app != null) {
                      String orgName = baseAppController.getOrganizationName(app.organizationId);
                      if (orgName != null) {
                        // For example, an application "orders" in organization "Acme" gives the
                        // name "Acme: orders"; if the app or its organization name is not found,
                        // the original name is left.
                        item.put("name", orgName + ": " + app.name);
                      }
                    }
                  }
                  catch (WebApplicationException wae) {}
                }
              }
            }
            
          }
        }
        return new ApiResponse<>(result);
    }
    
    /**
     * Builds one series per requested metric type, each with 120 points, by merging the
     * time-window entries of every matching group. Points are merged by max, min, weighted average
     * or sum, depending on the metric.
     */
    @Path("/metrics/timeline")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<MetricTimeline> getMetricGroupTimelineNew(
            @DefaultValue("SystemOverview") @QueryParam("metricGroupType") String mgType,
            @QueryParam("name") String mgName,
            @QueryParam("parentType") String parentMgType,
            @QueryParam("parentName") String parentMgName,
            @DefaultValue("successes") @QueryParam("metricType") List<String> metricTypes,
            @DefaultValue("10m") @QueryParam("timeline") String timeline,
            @QueryParam("from") String startTime)
    {
        // metricType has a default value and so is rarely null, but these checks still reject
        // explicit nulls with 400 before any work is done.
        checkIsNotNull("metricGroupType", mgType);
        checkIsNotNull("metricType", metricTypes);

        MetricGroupTypeRegistry typeRegistry = MetricGroupTypeRegistry.getInstance();

        MetricTimeline result = new MetricTimeline(mgType);

        // When monitoring is off, the timeline is returned empty and without an ID.
        if (RealtimeMonitoring.isMonitoringEnabled()) {
          try {
            Integer timeWindow = (Integer)timelineToTimewindow.get(timeline);
            // An unrecognized timeline such as "1h" is a 400; it is thrown inside the try but is
            // not a ParseException, so it passes straight out.
            if (timeWindow == null) {
                ApiError error = new ValidationError("Parameter, 'timeline' has unknown value '" + timeline + "'");
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<>(error)).build());
            }
            long pointInterval = 0;
            // Each window spans 120 points: 120 × 5 s = 10 minutes, 120 × 5 min = 10 hours, 120 ×
            // 1 h = 5 days. A missing "from" defaults to that same span.
            switch(timeWindow.intValue()) {
            case 0: 
                if (startTime == null || startTime.length() == 0) {
                    startTime = "10minutes";
                }
                pointInterval = 5000;
                break;
            case 1:
                if (startTime == null || startTime.length() == 0) {
                    startTime = "10hours";
                }
                pointInterval = 5 * 60 * 1000; // 5 minutes
                break;
            case 2:
                if (startTime == null || startTime.length() == 0) {
                    startTime = "5days";
                }
                pointInterval = 60 * 60 * 1000; // 1 hour
                break;
            }
            WebDate wdfrom = new WebDate(startTime);
            // Divided by 1000 so it is compared with the entries' timestamps in the same unit; the
            // start is multiplied back by 1000 before it is set on the series.
            long fromTs = wdfrom.getTime()/1000;

            // Starts at Long.MAX_VALUE so the first group's oldest timestamp always replaces it
            // through Math.min.
            long oldestTimestamp = Long.MAX_VALUE;
            // Per metric type and slot, these running totals hold the sum of value×count and the
            // sum of counts for averages across groups.
            int[][] countSeries = new int[metricTypes.size()][120];
            int[][] totalSeries = new int[metricTypes.size()][120];
            // filterMetricGroups will return a list of metric groups that match the parameters, 
            // but typically it will return a single metric group.
            List<MetricGroup> metricGroups = filterMetricGroups(mgName, mgType, parentMgName, parentMgType);
            for (MetricGroup metricGroup : metricGroups) {
                List<HashMap<String, Object>> metrics = Metrics.getMetricGroupTimeWindows(metricGroup, timeWindow);
                // A group with no stored entries adds no points and does not move the oldest
                // timestamp.
                if (metrics.size() == 0)
                    continue;
                // Entries are treated as newest first. The last entry gives the start, and the
                // i-th entry lands in slot 119 - i.
                HashMap<String, Object> endMetric = metrics.get(metrics.size() - 1);
                // Across groups, the earliest last-entry timestamp becomes the shared start of
                // every series.
                oldestTimestamp = Math.min(oldestTimestamp, (Integer) endMetric.get("timestamp"));
                for (String metricType: metricTypes) {
                    MetricGroupType groupType = typeRegistry.getMetricGroupType(mgType);
                    MetricType type = (MetricType)groupType.getMetricType(groupType.getMetricTypeNameByMetricName(metricType));
                    // Only a metric type with aggregates can be min, max or average, and that
                    // holds only when the requested name equals that aggregate's name. Any other
                    // metric is summed.
                    boolean isMin = type != null && type.hasAggregates() && type.getMinName().equals(metricType);
                    boolean isMax = type != null && type.hasAggregates() && type.getMaxName().equals(metricType);
                    boolean isAvg = type != null && type.hasAggregates() && type.getAvgName().equals(metricType);
                    String avgCountName = type != null ? type.getAvgCountName() : null;
                    Series s = result.getSeries(metricType, pointInterval);
                    // indexOf gives the first position, so a metric type listed twice shares one
                    // row of the running totals.
                    int m = metricTypes.indexOf(metricType);
                    int i = 0;
                    for (HashMap<String, Object> map : metrics) {
                        // For example, the entry at i = 0 goes to slot 119 and the entry at i =
                        // 119 to slot 0.
                        int n = 119 - i;
                        Integer val = (Integer) map.get(metricType);
                            
                        if (val != null) {
                            long timestamp = (Integer)map.get("timestamp");
                            // Entries older than "from" leave their slot unchanged, at its
                            // starting value.
                            if (timestamp >= fromTs) {
                                if (isMax) {
                                    // Across groups the slot keeps the largest value seen.
                                    s.getData()[n] = Math.max(s.getData()[n], val);
                                } else if (isMin) {
                                    // Zero values are ignored, and a slot value of 0 counts as
                                    // unset, so the first non-zero value is taken as is and later
                                    // ones keep the smaller.
                                    if (val != 0) {
                                        float v = s.getData()[n];
                                        s.getData()[n] = (v > 0)? Math.min(val, v) : val;
                                    }
                                } else if (isAvg) {
                                    // Weighted average across groups: value 10 with count 2 plus
                                    // value 40 with count 1 gives totals 60 and count 3, so the
                                    // slot is 20. The division is integer division.
                                    Integer countVal = 1;
                                    if (avgCountName != null) {
                                        countVal = (Integer) map.get(avgCountName);
                                    }
                                    if (val > 0) {
                                        totalSeries[m][n] += val*countVal;
                                        countSeries[m][n] += countVal;
                                    }
                                    if (countSeries[m][n] != 0) {
                                        s.getData()[n] = totalSeries[m][n] / countSeries[m][n];
                                    }
                                } else {
                                    // Plain counters such as successes are added up across groups
                                    // for the same slot.
                                    s.getData()[n] += val;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            // With no matching groups, the start is set to 119 intervals before now, aligned down
            // to a multiple of the interval, and an empty series is requested for each metric
            // type. The return values of those calls are not used.
            if (metricGroups.isEmpty()) {
                WebDate now = new WebDate("now");
                long tnow = now.getTime() - 119L * pointInterval;
                // For example, tnow = 12345 with interval 5000 gives 10000 and then 10; the long
                // division has already truncated before Math.floor.
                double ts = Math.floor(tnow / pointInterval) * pointInterval / 1000;
                oldestTimestamp = (long) ts;
                for (String metricType : metricTypes) {
                    result.getSeries(metricType, pointInterval);
                }
            }
            // The start goes back from the seconds used above to the unit WebDate's getTime
            // returns, and every series shares it.
            oldestTimestamp = oldestTimestamp * 1000;
            for (Series s: result.getSeries()) {
                s.setPointStart(oldestTimestamp);
            }
          }
          catch (ParseException pe) {
            ApiError error = new ValidationError("Parameter, 'from' has invalid value '" + startTime + "'");
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<>(error)).build());
          }
          result.setId(Service.getInstance().getID());
        }
        return new ApiResponse<>(result);
    }

   @Path("/events/{eventType}")
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public ApiResponse<Collection<Map<String, Object>>> getEvents(@PathParam("eventType") String eventType)
   {
      // The null check sits outside the try, so its 400 is not turned into the generic 500 below.
      checkIsNotNull("eventType" , eventType);

      try
      {
         return new ApiResponse<>(Metrics.getEvents(eventType));
      }
      catch (Exception ex)
      {
         // Any failure from Metrics.getEvents is reported only as "Unexpected exception" with
         // status 500; the cause is not included.
         throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>("Unexpected exception")).build());
      }
   }

    /**
     * Returns a list of matching metric groups.
     * Typically, this will be a list of just a single metric group.
     *
     * @param parentMgName the name of the parent metric group, or null to ignore
     * @param parentMgType the type of the parent metric group, or null to ignore
     * @param mgName the name of the metric group, or null to ignore
     * @param mgType the type of the metric group, or null to ignore
     * @return a list of metric groups that match the specified parameters
    */
    private List<MetricGroup> filterMetricGroups(String mgName, String mgType, String parentMgName, String parentMgType)
    {
        // Works in two passes over the same snapshot of group totals: first the top-level groups
        // that pass the parent filters, then the groups that pass the name and type filters.
        List<HashMap<String, Object>> metrics = Metrics.getAllMetricGroupTotals();

        // Keyed by the ID of each constructed MetricGroup. Children are matched through their
        // groupParentId, so the two must agree for a child to be found.
        Map<Integer, MetricGroup> parentMetricGroups = new HashMap<>();
        for (HashMap<String, Object> groupMetrics : metrics) {
            // Only handle parents
            if (groupMetrics.get("groupParentId") != null)
                continue;

            String name = groupMetrics.get("groupName").toString();
            if (!isEmpty(parentMgName) && !parentMgName.equals(name))
                continue;

            String type = groupMetrics.get("groupType").toString();
            if (!isEmpty(parentMgType) && !parentMgType.equals(type))
                continue;

            try {
                MetricGroup parentMetricGroup = new MetricGroup(name, type, null, true);
                // A parent whose construction throws is only traced, and its children then cannot
                // be matched in the second pass.
                parentMetricGroups.put(new Integer(parentMetricGroup.getId()), parentMetricGroup);
            }
            catch (Exception e) {
                Trace.error("Error creating metric group with name=" + name + ", type=" + type + ": " + e);
            }
        }

        List<MetricGroup> metricGroups = new ArrayList<>();

        // This pass sees both top-level and child entries; the filters on name and type are
        // skipped when they are empty.
        for (HashMap<String, Object> groupMetrics : metrics) {
            String name = groupMetrics.get("groupName").toString();
            if (!isEmpty(mgName) && !mgName.equals(name))
                continue;

            String type = groupMetrics.get("groupType").toString();
            if (!isEmpty(mgType) && !mgType.equals(type))
                continue;

            Object parentId =  groupMetrics.get("groupParentId");

            try {
                // A top-level group is kept only when no parent filter was given; with a parent
                // filter, only children of a surviving parent pass.
                if (parentId == null && isEmpty(parentMgName) && isEmpty(parentMgType)) {
                    metricGroups.add(new MetricGroup(name, type, null, true));
                }
                else if (parentMetricGroups.containsKey(parentId)) {
                    // With no parent filters every parent survives, so matching children of any
                    // parent are returned too; for example, an empty mgName returns all groups of
                    // mgType at every level.
                    metricGroups.add(new MetricGroup(name, type, parentMetricGroups.get(parentId), true));
                }
            }
            catch (Exception e) {
                Trace.error("Error creating metric group with name=" + name + ", type=" + type + ": " + e);
            }
        }

        return metricGroups;
    }

    /** Check if an input parameter is null, and throw a WebApplicationException if it is. */
    private static void checkIsNotNull(String parameterName, Object item) {
        // Only null is rejected here; an empty string passes this check.
        if (item == null)
        {
            ApiError error      =   new ValidationError("Parameter, '" + parameterName + "' not specified") ;
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<>(error)).build());
        }
    }

    /** Test if a string is null or empty. */
    private static boolean isEmpty(String s) {
        return (s == null || s.length() == 0);
    }
    
}
