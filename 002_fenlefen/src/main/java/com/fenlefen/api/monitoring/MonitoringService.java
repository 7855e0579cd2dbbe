/*
 * Serves the read-only REST endpoints under /monitoring, turning in-memory real-time metrics from
 * Metrics, StatTargetTree and the MetricGroupTypeRegistry into ApiResponse bodies. The totals,
 * summary and timeline endpoints first check their type parameters against the registry, which
 * ends the request with 404 when a type is unknown, and most endpoints read metrics only when
 * RealtimeMonitoring reports monitoring enabled, otherwise returning an empty list or a result
 * without metrics. Timeline names from the query map through a shared static table to window
 * indexes 0, 1 and 2, and each index fixes the point interval and the default start.
 * filterMetricGroups rebuilds MetricGroup objects, with their parent links, from the group totals,
 * and both the totals and the timeline endpoints read through it. Errors reach the client as
 * WebApplicationExceptions that carry a ValidationError or an ApiResponse.
 */
package com.fenlefen.api.monitoring;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.annotations.RouterApi;
import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Parameter;
import com.fenlefen.api.annotations.md.Parameters;
import com.fenlefen.api.annotations.md.ResponseCode;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.api.annotations.swagger.ExternalType;
import com.fenlefen.api.annotations.swagger.ModelArray;
import com.fenlefen.api.annotations.swagger.ModelObject;
import com.fenlefen.api.annotations.swagger.ModelProperty;
import com.fenlefen.api.annotations.swagger.Schema;
import com.fenlefen.api.annotations.swagger.Schemas;
import com.fenlefen.api.common.WebDate;
import com.fenlefen.api.reports.metrics.model.MetricTimeline;
import com.fenlefen.api.reports.metrics.model.Series;
import com.fenlefen.apiportal.ApiManagerBridgeSingleton;
import com.fenlefen.apiportal.api.portal.model.pageable.PaginationUtil;
import com.fenlefen.common.apiserver.ApiManagerBridge;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.OK;

/**
 * The only field is static, so an instance holds no per-request data; every call reads
 * process-wide singletons such as Service, MetricGroupTypeRegistry, StatTargetTree, Metrics and
 * ApiManagerBridgeSingleton.
 */
@Path("/monitoring")
@Produces({"application/json"})
@ApiOperation("monitoring")
@RouterApi
@API("Monitoring API")
@Description("The Monitoring REST API is available in the API Gateway. It provides access to process summary details and listings of the real-time metrics for items that metrics are recorded for, e.g. web services,  external APIs, authenticated clients, external target servers etc.")
public class MonitoringService {

    // Maps each accepted timeline query value to the window index that getTimeWindow returns and
    // that the timeline switch and Metrics calls use; it is filled once in the static block and
    // only read afterwards in this class.
    private static HashMap<String, Integer> timelineToTimewindow;

    static {
        // Short and long spellings share an index, so "10h" and "10hours" pick the same window;
        // any other spelling, such as "1h", is not a key and is rejected as an unknown timeline.
        timelineToTimewindow = new HashMap<String, Integer>();
        timelineToTimewindow.put("10m", 0);
        timelineToTimewindow.put("10minutes", 0);
        timelineToTimewindow.put("10h", 1);
        timelineToTimewindow.put("10hours", 1);
        timelineToTimewindow.put("5d", 2);
        timelineToTimewindow.put("5days", 2);
    }

    // Returns the gateway's identity plus, when monitoring is enabled, the running totals of the
    // built-in system overview group.
    @Schemas({
            @Schema(
                    forMethod = true,
                    name = "SummaryResponse",
                    ext = @ExternalType(useMethodReturnType = true)
            )
    })
    @ResponseCodes({
            @ResponseCode(value = Status.OK, description = "Success. The response body contains summary metrics data.")
    })
    @Summary("Gets summary metrics")
    @Description("This method retrieves summary API Server status information. This status information includes metrics totals for the API Server, e.g. the number of passed requests, failed requests and exception requests.")
    @Path("/summary")
    @GET
    @Produces({"application/json"})
    public ApiResponse<com.fenlefen.api.monitoring.model.Summary> getSummary() {

        com.fenlefen.api.monitoring.model.Summary details = new com.fenlefen.api.monitoring.model.Summary();

        // The identity fields are filled from the Service singleton on every call, whether or not
        // monitoring is enabled.
        Service service = Service.getInstance();
        details.setId(service.getID());
        details.setName(service.getName());
        details.setGroupName(service.getGroupName());
        details.setGroupId(service.getGroupID());
        details.setHostName(service.getLocalHostName());

        // With monitoring off, summaryMetrics is never set, so the body carries only the identity
        // fields.
        if (RealtimeMonitoring.isMonitoringEnabled()) {
            // A fresh top-level group with no parent is built for each call and passed to
            // getMetricGroupTotals to read the totals of the "SystemOverview" type.
            MetricGroup metricGroup = new MetricGroup("System overview", "SystemOverview", null, true);
            HashMap<String, Object> totals = Metrics.getMetricGroupTotals(metricGroup);
            details.setSummaryMetrics(totals);
        }
        return new ApiResponse(details);
    }


    // Returns the StatTargetTree metadata map unchanged; this endpoint does not check whether
    // monitoring is enabled.
    @Schemas(
            @Schema(
                    response = @ResponseCode(OK),
                    name = "MetricsMetadataResults",
                    property = @ModelProperty("result"),
                    array = @ModelArray(name = "MetricsMetadataResult",
                            type = @ModelObject(
                                    properties = {
                                            @ModelProperty(value = "monitoringEnabled", type = ModelProperty.Type.BOOLEAN),
                                            @ModelProperty(value = "totalMemoryUsedMB", type = ModelProperty.Type.NUMBER),
                                            @ModelProperty(value = "source", type = ModelProperty.Type.INTEGER),
                                            @ModelProperty(value = "metricGroupTypes", type = ModelProperty.Type.ARRAY)
                                    }
                            )
                    )
            )
    )
    @ResponseCodes({
            @ResponseCode(value = Status.OK, description = "An ApiResponse containing metrics metadata as the result on a successful operation.")
    })
    @Summary("Gets metric information")
    @Description("This method retrieves information about the metrics that are currently being monitored in the API Server memory. It includes total memory usage for realtime monitoring and total number of metric groups being tracked.")
    @Path("/metrics/metrics")
    @GET
    @Produces({"application/json"})
    public ApiResponse<Map<String, Object>> getMetricsMetadata() {

        Map<String, Object> details = StatTargetTree.getInstance().getStatTargetMetadata();
        return new ApiResponse(details);
    }

    // Lists every metric group that currently has totals in memory, optionally narrowed to one
    // group type.
    @Schemas({
            @Schema(
                    name = "MetricGroupListResponse",
                    ext = @ExternalType(useMethodReturnType = true),
                    forMethod = true
            )
    })
    @ResponseCodes({
            @ResponseCode(value = Status.OK, description = "Success. The response body contains a list of metric groups. Refer to Javadoc for com.fenlefen.api.monitoring.model.MetricGroup.")
    })
    @Parameters({
            @Parameter(value = "type", type = Parameter.Type.query, description = "Filter the returned metric groups by type, e.g. \"Service\", \"Client\", \"TargetServe", dataType = "string", required = false),
            
    })
    @Summary("Gets metric groups")
    @Description("A Metric Group identifies some system entity for which we are recording a set of metrics, e.g a web service, an external API, an authenticated client, an external target server etc." +
                " This method will return a list of all Metric Groups currently being monitoring by the API Server.")
    @Path("/metrics/groups")
    @GET
    @Produces({"application/json"})
    public ApiResponse<java.util.List<com.fenlefen.api.monitoring.model.MetricGroup>> getMetricGroups(@QueryParam("type") String type) {

        List<com.fenlefen.api.monitoring.model.MetricGroup> groups = new ArrayList<>();

        if (RealtimeMonitoring.isMonitoringEnabled()) {

            // Each totals map is expected to hold groupId and, for child groups, groupParentId as
            // Long values, plus groupName and groupType, because the casts below assume those
            // types.
            List<HashMap<String, Object>> metrics = Metrics.getAllMetricGroupTotals();

            for (HashMap<String, Object> groupMetrics : metrics) {

                // A null or empty type returns all groups; otherwise the match is an exact,
                // case-sensitive equals against groupType, so "service" does not match "Service".
                if (!isEmpty(type) && !type.equals(groupMetrics.get("groupType"))) {
                    continue;
                }

                com.fenlefen.api.monitoring.model.MetricGroup group = new com.fenlefen.api.monitoring.model.MetricGroup();

                // The Long group id is narrowed to an int for the response model.
                group.setId(((Long)groupMetrics.get("groupId")).intValue());
                group.setName(groupMetrics.get("groupName").toString());
                group.setType((String)groupMetrics.get("groupType"));
                // Top-level groups have no groupParentId entry and are reported with parent id 0.
                group.setParentId(groupMetrics.get("groupParentId") == null ? 0 : ((Long)groupMetrics.get("groupParentId")).intValue());

                groups.add(group);
            }
        }
        return new ApiResponse(groups);
    }

    // Returns one running-totals map per matching group, filtered by type, name and the parent's
    // type and name.
    @Schemas({
            @Schema(
                    response = @ResponseCode(OK),
                    name = "MetricsTotalsResults",
                    property = @ModelProperty("result"),
                    array = @ModelArray(
                            name = "MetricsTotalResult",
                            type = @ModelObject(
                                    properties = {
                                            @ModelProperty("groupType"),
                                            @ModelProperty("groupId"),
                                            @ModelProperty("failures"),
                                            @ModelProperty("exceptions"),
                                            @ModelProperty("groupName"),
                                            @ModelProperty("successes")
                                    }
                            )
                    )
            ),
            @Schema(
                    response = @ResponseCode(NOT_FOUND),
                    name = "MetricsTotalsErrors",
                    property = @ModelProperty("errors"),
                    array = @ModelArray(
                            name = "ValidationErrors",
                            ext = @ExternalType(com.fenlefen.api.ValidationError.class))
            )
    })
    @Summary("Gets metric totals for a Metric Group")
    @Description("This method gets metric totals for a Metric Group. Metric totals are a running total count for the group since the API Server was started." +
                 " The set of metric values returned will vary depending on the metric group type.")
    @ResponseCodes({
            @ResponseCode(value = Status.OK, description = "Success. The response body contains a list of metric totals for a metric group of a particular type and name."),
            @ResponseCode(NOT_FOUND)})
    @Parameters({
            @Parameter(value = "type", description = "The metric group type, e.g. \"Service\", \"Client\", \"TargetServer\"", required = false),
            @Parameter(value = "name", description = "The metric group name", required = false),
            @Parameter(value = "parentType", required = false),
            @Parameter(value = "parentName", required = false)
    })
    @Path("/metrics/totals")
    @GET
    @Produces({"application/json"})
    public ApiResponse<Collection<Map<String, Object>>> getMetricGroupTotals(
            @DefaultValue("SystemOverview") @QueryParam("type") String mgType,
            @QueryParam("name") String mgName,
            @QueryParam("parentType") String parentMgType,
            @QueryParam("parentName") String parentMgName) {
        MetricGroupTypeRegistry typeRegistry = MetricGroupTypeRegistry.getInstance();
        // Validation runs before the monitoring check, so an unregistered type gives 404 even when
        // monitoring is off.
        validateMetricGroupType(mgType, typeRegistry);

        //if the metricGroupType requested does not exist in memory, a 404 NOT_FOUND status is returned.
        //if the name parameter is specified and does not exist in memory, a 404 NOT_FOUND status is returned
        List<Map<String, Object>> results = new ArrayList<>();
        // With monitoring off the response is 200 with an empty list, not 404.
        if (RealtimeMonitoring.isMonitoringEnabled()) {
            List<MetricGroup> metricGroups = filterMetricGroups(mgName, mgType, parentMgName, parentMgType);

            // Only reached with monitoring on: no group matching all four filters, for example a
            // name that has no metrics in memory, gives 404.
            if (metricGroups.isEmpty())
                ApiUtil.throwWebApplicationException(new ValidationError("No metrics are currently stored in-memory for the requested metric type(s)"), Status.NOT_FOUND, 5);

            for (MetricGroup metricGroup : metricGroups) {
                // Results follow the order filterMetricGroups returns, one totals map per group.
                Map<String, Object> metrics = Metrics.getMetricGroupTotals(metricGroup);
                results.add(metrics);
            }
        }
        return new ApiResponse(results);
    }


    // Returns totals for one time window, filtered by group type and name in Metrics and by parent
    // type and name here, stamped with the gateway identity, optionally paginated, with client
    // names rewritten to include their organization.
    @Schemas({
            @Schema(
                    response = @ResponseCode(OK),
                    name = "MetricsSummaryResults",
                    property = @ModelProperty("result"),
                    array = @ModelArray(
                            name = "MetricsSummaryResult",
                            type = @ModelObject(
                                    properties = {
                                            @ModelProperty("gatewayId"),
                                            @ModelProperty("gatewayName"),
                                            @ModelProperty("gatewayGroupName"),
                                            @ModelProperty("groupType"),
                                            @ModelProperty("groupName"),
                                            @ModelProperty("name")
                                    }
                            )
                    )
            ),
            @Schema(
                    response = @ResponseCode(NOT_FOUND),
                    array = @ModelArray(
                            name = "MetricsSummaryErrors",
                            ext = @ExternalType(ValidationError.class)
                    )
            )
    })
    @ResponseCodes({
            @ResponseCode(value = Status.OK, description = "Success. The response body contains a list of maps of metrics."),
            @ResponseCode(NOT_FOUND)})
    @Summary("Gets metric summary for a Metric Group")

        @Description("This method gets metric totals for a Metric Group Type (or specific named group) for a time window." +
                    " Totals metrics give a total count for the metric values since the API Server when started." +
                    " Totals metrics may be used to give a summary of metric data. They should not be used to graph metric data over time." +
                    " The set of values returned will depend on the type of the metric group, as different metrics are generated for different metric group types.")
    @Parameters(
            {
                    @Parameter(value = "metricGroupType", description = "The metric group type, e.g. \"Service\", \"Client\", \"TargetServer", required = false),
                    @Parameter(value = "name", description = "The metric group name. If the name is not specified, it sums all of the groups of the metricGroupType together.", required = false),
                    @Parameter(value = "timeline", description = "The time window interval; one of 10m, 10h, 5d This defaults to *10m*.", required = false),
                    @Parameter(value = "parentType",required = false),
                    @Parameter(value = "parentName",required = false)
            }
    )
    @Path("/metrics/summary")
    @GET
    @Produces({"application/json"})
    public ApiResponse<Collection<Map<String, Object>>> getMetricGroupSummary(
            @Context HttpHeaders receivedHeaders,
            @DefaultValue("SystemOverview") @QueryParam("metricGroupType") String mgType,
            @QueryParam("name") String mgName,
            @QueryParam("parentType") String parentMgType,
            @QueryParam("parentName") String parentMgName,
            @DefaultValue("10m") @QueryParam("timeline") String timeline) {

        MetricGroupTypeRegistry typeRegistry = MetricGroupTypeRegistry.getInstance();
        validateMetricGroupType(mgType, typeRegistry);
        // The sort column from the request headers must be a registered metric type, so an unknown
        // sort key gives 404 before any metrics are read.
        if(PaginationUtil.getSortColumn(receivedHeaders) != null) {
            validateMetricType(PaginationUtil.getSortColumn(receivedHeaders), typeRegistry);
        }

        List<Map<String, Object>> result = new ArrayList<>();
        if (RealtimeMonitoring.isMonitoringEnabled()) {
            // The timeline is checked only when monitoring is enabled; an unknown value then gives
            // 400.
            Integer timeWindow = getTimeWindow(timeline);

            // getGroupTotals receives only the window, type and name, so the parent filters are
            // applied below on each item's parentGroupType and parentGroupName.
            Collection<Map<String, Object>> items = Metrics.getGroupTotals(timeWindow, mgType, mgName);   
            for (Map<String, Object> item : items) {
                // Because && binds tighter than ||, an item is skipped when either supplied parent
                // filter mismatches; with only parentType "Service" given, items whose
                // parentGroupType differs are skipped and parentGroupName is not checked.
                if (!isEmpty(parentMgType) && !parentMgType.equals(item.get("parentGroupType")) ||
                    !isEmpty(parentMgName) && !parentMgName.equals(item.get("parentGroupName"))) {
                    continue;
                }
                // The gateway identity is written into each kept map, so every row names the
                // gateway it came from.
                item.put("gatewayId", Service.getInstance().getID());
                item.put("gatewayName", Service.getInstance().getName());
                item.put("gatewayGroupName", Service.getInstance().getGroupName());

                result.add(item);
            }
            // Pagination runs after the parent filtering, so page boundaries count only rows that
            // passed those filters.
            if (PaginationUtil.containsPagination(receivedHeaders)) {
                result = PaginationUtil.apply(result, receivedHeaders);
            }

            // mgType is never null here because it has a default and passed validation; the
            // rewrite runs after pagination, so only rows on the returned page are looked up.
            if (mgType.equals("Client") && result.size() > 0) {
                if (ApiManagerBridgeSingleton.isApiManagerInstalled()) {
                    ApiManagerBridge apiManagerBridge = ApiManagerBridgeSingleton.getInstance();
                    for (Map<String, Object> item : result) {
                        String clientName = (String) item.get("name");
                        if (!isEmpty(clientName)) {
                            // A WebApplicationException from either lookup leaves that row's name
                            // as it was; other exceptions are not caught here.
                            try {
                                Application app = apiManagerBridge.getApplication(clientName);
                                if (app != null) {
                                    // The name becomes "organization: application", for example
                                    // "Retail: mobile"; it is left unchanged when no application
                                    // is found or the organization name is null.
                                    String orgName = apiManagerBridge.getOrganizationName(app.organizationId);
                                    if (orgName != null)
                                        item.put("name", orgName + ": " + app.name);
                                }
                            } catch (WebApplicationException x) {
                                // Ignore and move on.
                            }
                        }
                    }
                }
            }
        }
        return new ApiResponse(result);
    }

    /**
     * Returns timeline metrics.
     */
    @Schemas({
                @Schema(
                        response = @ResponseCode(OK),
                        name = "MetricTimelineResponse",
                        ext = @ExternalType(useMethodReturnType = true)
                ),
                @Schema(
                        response = @ResponseCode(NOT_FOUND),
                        name = "MetricsTimelineErrors",
                        property = @ModelProperty("errors"),
                        array = @ModelArray(
                                name = "ValidationErrors",
                                ext = @ExternalType(com.fenlefen.api.ValidationError.class))
                )
            })
    @Summary("Gets metric timeline for a Metric Group")
    @Description("Timeline metrics may be used to graph metric values over time. " +
                 "If real-time monitoring is enabled, the API Server maintains in-memory metrics for 3 timeline periods as follows:-\n\n" +
                 "the last 10 minutes\n" +
                 "the last 10 hours\n" +
                 "the last 5 days\n" +
                 "For each timeline period, 120 data points are maintained. This means:-\n\n" +
                 "for the 10 minute timeline period, there is a data point every 5 seconds\n" +
                 "for the 10 hour timeline period, there is a data point every 5 minutes\n" +
                 "for the 5 day timeline period, there is a data point every 1 hour.\n" +
                 "This means that the data is at its most fine-grained for the shortest timeline period")
    @ResponseCodes({
            @ResponseCode(value = Status.OK, description = "Success. The response body contains a list of maps of metrics."),
            @ResponseCode(value = NOT_FOUND, description = "Metrics are requested for a metric group that does not currently exist in memory, or, an attempt is made to request an unsupported timeline period.")
    })
    @Parameters(
            {
                    @Parameter(value = "metricGroupType", description = "The metric group type, e.g. \"Service\", \"Client\", \"TargetServer\". This defaults to *SystemOverview*.", required = false),
                    @Parameter(value = "name", description = "The metric group name. If the name is not specified, it sums all of the groups of the *metricGroupType* together.", required = false),
                    @Parameter(value = "metricType", description = "The metric type name; multiple names can be specified for additional series. This defaults to *successes*", required = false),
                    @Parameter(value = "from", description = "An ISO-8601 standard web date (e.g. 2012-04-11T14:09:50Z) or a reference (e.g. 5minutes) If not specified, it defaults to the full timeline interval.", required = false),
                    @Parameter(value = "timeline", description = "The time window interval; one of 10m, 10h, 5d This defaults to *10m*", required = false),
                    @Parameter(value = "parentType",required = false),
                    @Parameter(value = "parentName",required = false)
            }
    )
    @Path("/metrics/timeline")
    @GET
    @Produces("application/json")
    public ApiResponse<MetricTimeline> getMetricGroupTimelineNew(
            @DefaultValue("SystemOverview") @QueryParam("metricGroupType") String mgType,
            @QueryParam("name") String mgName,
            @QueryParam("parentType") String parentMgType,
            @QueryParam("parentName") String parentMgName,
            @DefaultValue("successes") @QueryParam("metricType") List<String> metricTypes,
            @DefaultValue("10m") @QueryParam("timeline") String timeline,
            @QueryParam("from") String startTime) {

        // Builds one series of 120 slots per requested metric type, combining every matching
        // group's window entries slot by slot, and sets every series' start to the earliest
        // end-of-window timestamp found.
        MetricGroupTypeRegistry typeRegistry = MetricGroupTypeRegistry.getInstance();
        validateMetricGroupType(mgType, typeRegistry);
        // Each requested metric type must be registered somewhere in the registry; it need not
        // belong to mgType, in which case its type lookup below yields null and it is summed like
        // a plain counter.
        validateMetricTypes(metricTypes, typeRegistry);

        //a result is always returned
        // the series will be all 0 for metrics not stored in memory matching the request params.
        MetricTimeline result = new MetricTimeline(mgType);

        if (RealtimeMonitoring.isMonitoringEnabled()) {
            // The default branch of the switch below is only reached for an index that the
            // timeline table does not contain.
            Integer timeWindow = getTimeWindow(timeline);

            // Set default start time
            long pointInterval = 0;
            // Worked case: timeline "10h" gives index 1, so each slot spans 5 * 60 * 1000 = 300000
            // ms and a missing from value becomes the reference "10hours".
            switch (timeWindow) {
                case 0: {
                    if (startTime == null || startTime.length() == 0) {
                        startTime = "10minutes";
                    }
                    pointInterval = 5 * 1000;
                    break;
                }
                case 1: {
                    if (startTime == null || startTime.length() == 0) {
                        startTime = "10hours";
                    }
                    pointInterval = 5 * (60 * 1000);
                    break;
                }
                case 2: {
                    if (startTime == null || startTime.length() == 0) {
                        startTime = "5days";
                    }
                    pointInterval = 60 * (60 * 1000);
                    break;
                }
                default: {
                    ApiUtil.throwWebApplicationException(new ValidationError("Attempted to process an unknown timeline of: '" + timeWindow + "'"), Status.BAD_REQUEST, 2);
                }
            }

            // from may be an ISO-8601 date or a reference such as "5minutes"; a value WebDate
            // cannot parse gives 400. It is divided by 1000 because entry timestamps are compared
            // in seconds, as the later scaling to ms shows.
            WebDate wdfrom = parseWebDateParameter(startTime, "from");
            long fromTs = wdfrom.getTime()/1000;

            // Starting at Long.MAX_VALUE lets Math.min below take the first group's end timestamp
            // and then any earlier one.
            long oldestTimestamp = Long.MAX_VALUE;
            // Index 0 of each pair holds per-slot counts and index 1 per-slot weighted totals;
            // sharing them across groups lets an average weigh every group's calls together.
            Map<String, long[][]> avgSeriesByType = new HashMap<String, long[][]>();
            List<MetricGroup> metricGroups = filterMetricGroups(mgName, mgType, parentMgName, parentMgType);
            for(MetricGroup metricGroup : metricGroups) {
                // A group with no window entries adds nothing to any series or to the start
                // timestamp.
                List<HashMap<String, Object>> metrics = Metrics.getMetricGroupTimeWindows(metricGroup, timeWindow);
                if (metrics.size() == 0) {
                    continue;
                }

                // The last entry of each group's window lands in the lowest slot that group fills,
                // and its timestamp is the candidate for the series start.
                HashMap<String, Object> endMetric = metrics.get(metrics.size()-1);
                oldestTimestamp = Math.min(oldestTimestamp, ((Long) endMetric.get("timestamp")));
                for (String metricType : metricTypes) {
                    // These arrays are kept per metric type across all groups. They carry the
                    // combined avg totals and counts for each slot.
                    long[][] avgSeries = avgSeriesByType.computeIfAbsent(metricType, k -> new long[2][120]);
                    long[] countSeries = avgSeries[0];
                    long[] totalSeries = avgSeries[1];

                    // Never null, because mgType passed validateMetricGroupType; the lookup is
                    // repeated for each metric type and group.
                    MetricGroupType groupType = typeRegistry.getMetricGroupType(mgType);
                    // metricType can be an aggregate name such as a min, max or avg name. It is
                    // first mapped to the name of the metric type that owns it. A metric type this
                    // group type does not carry gives null, and its series stays all 0.
                    MetricType type = groupType.getMetricType(groupType.getMetricTypeNameByMetricName(metricType));

                    boolean isMin = type != null && type.hasAggregates() ? type.getMinName().equals(metricType) : false; //metricType is a "min" metric (aggregates of many raw values)
                    boolean isMax = type != null && type.hasAggregates() ? type.getMaxName().equals(metricType) : false; //metricType is a "max" metric (aggregates of many raw values)
                    boolean isAvg = type != null && type.hasAggregates() ? type.getAvgName().equals(metricType) : false; //metricType is an "avg" metric (aggregates of many raw values)
                    String avgCountName = type != null ? type.getAvgCountName() : null; //name of the field holding the count for an average metric, if any

                    // The series is shared by all groups for this metric type, so each group's
                    // values fold into the same slots.
                    Series s = result.getSeries(metricType, pointInterval);


                    int i = 0;
                    for(HashMap<String, Object> map : metrics) {
                        // Entry i fills slot 119 - i, so entry 0 goes to slot 119 and entry 5 to
                        // slot 114.
                        int n = (120 - 1) - i;

                        Long val = (Long) map.get(metricType);
                        // An entry without this metric is skipped, but i still advances, so later
                        // entries keep their slots.
                        if (val == null) { //no value for this timeline
                            i++;
                            continue;
                        }

                        long timestamp = (Long) map.get("timestamp");
                        // Entries older than the requested start leave their slot untouched.
                        if (timestamp >= fromTs) {
                            // Aggregate names choose how groups combine in slot n: max keeps the
                            // largest value; min ignores 0 and treats a 0 slot as unset, so values
                            // 40 then 25 give 40 then 25; avg is count-weighted below; anything
                            // else is summed.
                            if (isMax) {
                                //we are processing aggregates of aggregates
                                //the "max" is the max of all maximums
                                s.getData()[n] = Math.max(s.getData()[n], val);
                            } else if (isMin) {
                                //we are processing aggregates of aggregates
                                //the "min" is the min of all minimums
                                if (val != 0)
                                    s.getData()[n] = (s.getData()[n] > 0) ? Math.min(val, s.getData()[n]) : val;
                            } else if (isAvg) {
                                //we are processing aggregates of aggregates
                                //the "avg" is the sum of all the new (raw) totals divided by the sum of all the new avg counts (e.g. number of calls)
                                Long countVal = 1L; //metrics that don't have a count will simply add the time and calls together (i.e. assume that 1 call took 1 second, 2 calls took 2 seconds, etc)
                                // Without a count field every value weighs 1, so the average
                                // becomes a plain mean of non-zero values.
                                if (avgCountName != null) {
                                    //there is a field storing the count, so that the total is not divided
                                    countVal = (Long) map.get(avgCountName);
                                }

                                //We do not want to include data that has a zero value in the average
                                if (val > 0) {
                                    // Worked case: one group averaging 200 over 3 calls and
                                    // another 100 over 1 call give totals 600 + 100 = 700 and
                                    // counts 3 + 1 = 4.
                                    totalSeries[n] += val * countVal; //multiple the value by the count to "undo" the division
                                    countSeries[n] += countVal;
                                }
                                // The slot is recomputed after each entry, so it holds the running
                                // weighted average; for the case above it ends at 700 / 4 = 175,
                                // using integer division.
                                if (countSeries[n] != 0) {
                                    s.getData()[n] = totalSeries[n] / (countSeries[n]);
                                }
                            } else {
                                // Plain counters add up, so successes of 3 and 4 in the same slot
                                // from two groups give 7.
                                s.getData()[n] += val;
                            }
                        }
                        i++;
                    }
                }
            }

            // Reached only when no group matched the filters at all; matching groups whose windows
            // were empty do not take this branch.
            if (metricGroups.isEmpty()) {
                //if no metrics are stored, we will construct empty metrics.
                //the empty series are built relative to "now", so a requested start time is not applied
                WebDate now = parseWebDateParameter("now", "dummy_now");  //use now as dummy param name
                // Worked case with a 5000 ms interval and now = 1000003000 ms: tnow = 1000003000 -
                // 119 * 5000 = 999408000, the integer division gives 199881, times 5000 is
                // 999405000, and dividing by 1000 gives 999405 seconds.
                long tnow = now.getTime() - (120 - 1) * pointInterval;   //find the timestamp, in ms, for the start of the time interval

                //find the closest round number interval for the given metric interval
                double ts = Math.floor(tnow / pointInterval) * pointInterval / 1000d;  //returned timestamp is needed in seconds, not milliseconds

                oldestTimestamp = (long)ts;

                for (String metricType : metricTypes) {
                    Series s = result.getSeries(metricType, pointInterval);
                }
            }
            // Entry timestamps are in seconds, so the start is scaled to ms and every series gets
            // the same start.
            oldestTimestamp *= 1000;   //we need oldestTimestamp in ms
            for(Series s : result.getSeries()) {
                s.setPointStart(oldestTimestamp);
            }
            
            // The gateway id is set only with monitoring enabled; otherwise the timeline carries
            // just the group type.
            result.setId(Service.getInstance().getID());
        }
        return new ApiResponse(result);
    }

    // Looks up the window index for a timeline value; both null and unknown values give 400.
    private Integer getTimeWindow(String timeline) {
        Integer timeWindow = timelineToTimewindow.get(timeline);
        if (null == timeWindow) {
            ApiUtil.throwWebApplicationException(new ValidationError("Unknown timeline requested"), Status.BAD_REQUEST, 5);
        }
        return timeWindow;
    }

    // Parses an ISO-8601 date or a relative reference into a WebDate; the parameter name appears
    // only in the trace line and the 400 message.
    private WebDate parseWebDateParameter(String paramValue, String paramName) {
        try {
            return new WebDate(paramValue);
        } catch (ParseException e) {
            Trace.error(String.format("Param: '%s' with value: '%s' is not a valid WebDate.", paramName, paramValue));
            ApiUtil.throwWebApplicationException(new ValidationError("Invalid value for parameter: " + paramName), Status.BAD_REQUEST, 5);
            // Keep the compiler happy
            throw new IllegalStateException("WebApplicationException should have already been thrown");
        }
    }

    // Rejects a group type the registry does not know, with 404; since the type is used as a
    // lookup key, exact spelling matters.
    private void validateMetricGroupType(String metricGroupType, MetricGroupTypeRegistry typeRegistry) {
        if (typeRegistry.getMetricGroupType(metricGroupType) == null) {
            Trace.error(String.format("Unregistered metricGroupType parameter '%s' was requested.", metricGroupType));
            ApiUtil.throwWebApplicationException(new ValidationError("Requested metric group type not found"), Status.NOT_FOUND, 5);
        }
    }

    // Checks each requested metric type in order, so the first unregistered one ends the request
    // and later ones are not checked.
    private void validateMetricTypes(List<String> metricTypes, MetricGroupTypeRegistry typeRegistry) {
        for(String metricType : metricTypes) {
            validateMetricType(metricType, typeRegistry);
        }
    }
    
    // The check is registry-wide and not tied to any group type, so a metric type registered for
    // any group type passes.
    private void validateMetricType(String metricType, MetricGroupTypeRegistry typeRegistry) {
        if (typeRegistry.getMetricType(metricType) == null) {
            Trace.error(String.format("Unregistered metricType parameter '%s' was requested.", metricType));
            ApiUtil.throwWebApplicationException(new ValidationError("Requested metric type not found"), Status.NOT_FOUND, 5);
        }    
    }


    @Schemas({
            @Schema(
                    response = @ResponseCode(OK),
                    name = "EventTypeResults",
                    property = @ModelProperty("result"),
                    array = @ModelArray(
                            name = "EventTypeResult",
                            type = @ModelObject(
                                    properties = {
                                            @ModelProperty("timestamp"),
                                            @ModelProperty("message"),
                                            @ModelProperty("source"),
                                            @ModelProperty("serverity"),
                                            @ModelProperty("messageId")
                                    }
                            )
                    )
            ),
            @Schema(
                    response = @ResponseCode(INTERNAL_SERVER_ERROR),
                    name = "ApiResponseErrorMessage",
                    property = @ModelProperty("result")
            )
    })
    @ResponseCodes({
            @ResponseCode(value = Status.OK, description = "Success. The response body contains summary metrics data. Refer to Javadoc for com.fenlefen.api.monitoring.model.Summary."),
            @ResponseCode(INTERNAL_SERVER_ERROR)
    })
    @Parameters({
            @Parameter(value = "eventType", type = Parameter.Type.path, description = "mandatory\tOne of: log, alert, or sla")
    })
    @Summary("Gets log, SLA, alert events")
    @Description("Gets a list of events.")
    @Path("/events/{eventType}")
    @GET
    @Produces({"application/json"})
    public ApiResponse<Collection<Map<String, Object>>> getEvents(@PathParam("eventType") String eventType) {
        // A missing path value is rejected with 400 before Metrics is called.
        checkIsNotNull("eventType", eventType);
        try {

            // Any exception from Metrics.getEvents, including one for an unrecognised event type,
            // becomes a 500 with a generic message and the cause is not logged.
            return new ApiResponse(Metrics.getEvents(eventType));
        } catch (Exception ex) {
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse("Unexpected exception")).build());
        }

    }


    // Two passes over the same totals: the first builds the allowed parent groups from top-level
    // entries matching the parent filters; the second keeps entries matching name and type that
    // are either top-level with no parent filter or children of an allowed parent.
    private List<MetricGroup> filterMetricGroups(String mgName, String mgType, String parentMgName, String parentMgType) {
        List<HashMap<String, Object>> metrics = Metrics.getAllMetricGroupTotals();
        Map<Long, MetricGroup> parentMetricGroups = new HashMap<Long, MetricGroup>();
        for (HashMap<String, Object> groupMetrics : metrics) {

            // Only entries without a groupParentId can be parents, so parents are looked up one
            // level up only.
            if (groupMetrics.get("groupParentId") != null) {
                continue;
            }
            String name = groupMetrics.get("groupName").toString();
            if (!isEmpty(parentMgName) && !parentMgName.equals(name)) {
                continue;
            }
            String type = groupMetrics.get("groupType").toString();
            if (!isEmpty(parentMgType) && !parentMgType.equals(type)) {
                continue;
            }
            try {
                // A group that cannot be built is logged and left out, so its children are also
                // dropped in the second pass.
                MetricGroup parentMetricGroup = new MetricGroup(name, type, null, true);
                // Keyed by the id the new MetricGroup reports, which the second pass matches
                // against each entry's groupParentId.
                parentMetricGroups.put(new Long(parentMetricGroup.getId()), parentMetricGroup);
            } catch (Exception e) {
                Trace.error("Error creating metric group with name=" + name + ", type=" + type + ": " + e);
            }
        }
        List<MetricGroup> metricGroups = new ArrayList<MetricGroup>();
        for (HashMap<String, Object> groupMetrics : metrics) {
            String name = groupMetrics.get("groupName").toString();
            if (!isEmpty(mgName) && !mgName.equals(name)) {
                continue;
            }
            String type = groupMetrics.get("groupType").toString();
            if (!isEmpty(mgType) && !mgType.equals(type)) {
                continue;
            }
            Long parentId = (Long) groupMetrics.get("groupParentId");
            try {
                // When any parent filter is given, top-level groups are never returned, because
                // only children of an allowed parent pass; for example parentType "Service"
                // returns only groups whose parent is a Service.
                if (parentId == null && isEmpty(parentMgName) &&  isEmpty(parentMgType)) {
                    metricGroups.add(new MetricGroup(name, type, null, true));
                } else if (parentMetricGroups.containsKey(parentId)) {
                    metricGroups.add(new MetricGroup(name, type, parentMetricGroups.get(parentId), true));
                }
            } catch (Exception e) {
                Trace.error("Error creating metric group with name=" + name + ", type=" + type + ": " + e);
            }
        }
        return metricGroups;
    }

    // Builds its own 400 response with the ValidationError wrapped in an ApiResponse instead of
    // going through ApiUtil.
    private static void checkIsNotNull(String parameterName, Object item) {
        if (item == null) {
            ApiError error = new com.fenlefen.api.ValidationError("Parameter, '" + parameterName + "' not specified");
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(new ApiResponse(error)).build());
        }
    }

    // Treats null and "" alike as absent; whitespace such as " " counts as a value and is then
    // compared as given.
    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

}
