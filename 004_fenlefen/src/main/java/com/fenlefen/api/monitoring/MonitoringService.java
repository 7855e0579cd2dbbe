/*
 * Serves read-only JSON views of the gateway's in-memory real-time metrics over REST, reading
 * shared instances obtained through getInstance on each request. The totals, summary and timeline
 * handlers first check the requested group type against the MetricGroupTypeRegistry. The totals
 * and timeline handlers then build MetricGroup keys with filterMetricGroups from the flat list of
 * all group totals and query the metrics layer once per key. The timeline handler folds each
 * group's per-window rows into 120-slot series by summing, taking a minimum or maximum, or
 * averaging with a count weight. When monitoring is disabled, most handlers return an empty
 * collection or identity-only data instead of reading metrics. The only shared state is the static
 * timeline map, which is filled once at class load and only read afterwards.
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

/**
 * Holds no instance fields, so each request reads the monitoring data afresh and handlers share
 * nothing except the static timeline table.
 */
@Path("/monitoring")
@Produces(MediaType.APPLICATION_JSON)
@ApiOperation(value = "monitoring")
@RouterApi
@API("Monitoring API")
@Description("The Monitoring REST API is available in the API Gateway. "
        + "It provides access to process summary details and listings "
        + "of the real-time metrics for items that metrics are recorded for, e.g. web services, "
        + " external APIs, authenticated clients, external target servers etc.")
public class MonitoringService {
    // timeline parameter value -> time window index (0 = 10 minutes, 1 = 10 hours, 2 = 5 days)
    private static HashMap<String, Integer> timelineToTimewindow = new HashMap<String, Integer>();
    static {
        // The short and long spelling of each window map to the same index. Lookup is an exact,
        // case-sensitive HashMap get, so a value such as "10M" finds null and takes
        // getTimeWindow's error path.
        timelineToTimewindow.put("10m", Integer.valueOf(0));
        timelineToTimewindow.put("10minutes", Integer.valueOf(0));
        timelineToTimewindow.put("10h", Integer.valueOf(1));
        timelineToTimewindow.put("10hours", Integer.valueOf(1));
        timelineToTimewindow.put("5d", Integer.valueOf(2));
        timelineToTimewindow.put("5days", Integer.valueOf(2));
    }

    /*
     * getSummary
     */
    /**
     * Gets realtime monitoring process summary details.
     */
    @Schemas(@Schema(forMethod = true, name = "SummaryResponse", ext = @ExternalType(useMethodReturnType = true)))
    @ResponseCodes(@ResponseCode(value = Response.Status.OK, description = 
            "Success. The response body contains summary metrics data."))
    @Summary("Gets summary metrics")
    @Description("This method retrieves summary API Server status information. "
            + "This status information includes metrics totals for the API Server, "
            + "e.g. the number of passed requests, failed requests and exception requests.")
    @Path("/summary")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<com.fenlefen.api.monitoring.model.Summary> getSummary() {
        // The identity fields are set even when monitoring is off, so the response always names
        // the server that answered.
        com.fenlefen.api.monitoring.model.Summary details = new com.fenlefen.api.monitoring.model.Summary();

        // The one Service instance supplies all five identity fields.
        Service service = Service.getInstance();
        details.setId(service.getID());
        details.setName(service.getName());
        details.setGroupName(service.getGroupName());
        details.setGroupId(service.getGroupID());
        details.setHostName(service.getLocalHostName());

        // With monitoring off, summaryMetrics is never set and the response carries only the
        // identity fields.
        if (RealtimeMonitoring.isMonitoringEnabled()) {
            // A new top-level key with no parent, named for the whole server's overview, is built
            // just to address its running totals. The fourth argument is true here, as in every
            // MetricGroup this class builds.
            MetricGroup metricGroup = new MetricGroup("System overview", "SystemOverview", null, true);
            HashMap<String, Object> totals = Metrics.getMetricGroupTotals(metricGroup);
            details.setSummaryMetrics(totals);
        }
        return new ApiResponse<>(details);
    }

    /*
     * getMetricsMetadata
     */
    /**
     * Gets metadata about the real-time monitoring metrics.
     */
    @Schemas(@Schema(response = @ResponseCode(Response.Status.OK),
            name = "MetricsMetadataResults",
            property = @ModelProperty("result"),
            array = @ModelArray(
                    name = "MetricsMetadataResult",
                    type = @ModelObject(properties = {
                            @ModelProperty(value = "monitoringEnabled", type = ModelProperty.Type.BOOLEAN),
                            @ModelProperty(value = "totalMemoryUsedMB", type = ModelProperty.Type.NUMBER),
                            @ModelProperty(value = "source", type = ModelProperty.Type.INTEGER),
                            @ModelProperty(value = "metricGroupTypes", type = ModelProperty.Type.ARRAY)}))))
    @ResponseCodes(@ResponseCode(value = Response.Status.OK, description = 
            "An ApiResponse containing metrics metadata as the result on a successful operation."))
    @Summary("Gets metric information")
    @Description("This method retrieves information about the metrics that are currently being "
            + "monitored in the API Server memory. It includes total memory usage for realtime "
            + "monitoring and total number of metric groups being tracked.")
    @Path("/metrics/metrics")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Map<String, Object>> getMetricsMetadata() {
        // No monitoring check here. Per the schema above, the metadata carries its own
        // monitoringEnabled entry, so the caller learns the state from the body.
        Map<String, Object> details = StatTargetTree.getInstance().getStatTargetMetadata();
        return new ApiResponse<>(details);
    }

    /*
     * getMetricGroups
     */
    /**
     * Get a list of metric groups for which metrics are being gathered.
     */
    @Schemas(@Schema(name = "MetricGroupListResponse", ext = @ExternalType(useMethodReturnType = true), forMethod = true))
    @ResponseCodes(@ResponseCode(value = Response.Status.OK, description = 
            "Success. The response body contains a list of metric groups. Refer to Javadoc for com.fenlefen.api.monitoring.model.MetricGroup."))
    @Parameters(@Parameter(value = "type", 
            type = Parameter.Type.query,
            description = "Filter the returned metric groups by type, e.g. \"Service\", \"Client\", \"TargetServe",
            dataType = "string",
            required = false))
    @Summary("Gets metric groups")
    @Description("A Metric Group identifies some system entity for which we are recording a set of metrics, "
            + "e.g a web service, an external API, an authenticated client, an external target server etc. "
            + "This method will return a list of all Metric Groups currently being monitoring by the API Server.")
    @Path("/metrics/groups")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<List<com.fenlefen.api.monitoring.model.MetricGroup>> getMetricGroups(@QueryParam("type") String type) {
        List<com.fenlefen.api.monitoring.model.MetricGroup> groups = new ArrayList<>();

        // With monitoring off, no groups are read and the list goes back empty.
        if (RealtimeMonitoring.isMonitoringEnabled()) {
            List<HashMap<String, Object>> metrics = Metrics.getAllMetricGroupTotals();
            for (HashMap<String, Object> groupMetrics : metrics) {
                // A null or empty type keeps every group. Otherwise only rows whose groupType
                // equals it exactly are kept.
                if (!isEmpty(type) && !type.equals(groupMetrics.get("groupType"))) {
                    continue;
                }

                com.fenlefen.api.monitoring.model.MetricGroup group = new com.fenlefen.api.monitoring.model.MetricGroup();
                // groupId and groupParentId arrive as Long values and are narrowed with intValue
                // to fit the model's int fields.
                group.setId(((Long)groupMetrics.get("groupId")).intValue());
                group.setName(groupMetrics.get("groupName").toString());
                group.setType((String) (groupMetrics.get("groupType")));
                // A top-level group has no groupParentId and is reported with parent 0, so 0 means
                // "no parent" in this response.
                group.setParentId(groupMetrics.get("groupParentId") == null ? 0 : ((Long)groupMetrics.get("groupParentId")).intValue());
                groups.add(group);
            }
        }
        return new ApiResponse<>(groups);
    }

    /*
     * getMetricGroupTotals
     */
    /**
     * Gets current metric totals for a Metric Group.
     * If no parameters are specified the Gateway's total metrics are returned.
     * If type is specified then all metric groups of that type are returned.
     * If both type and name are specified then just that particular metric group is returned.
     */
    @Schemas({@Schema(response = @ResponseCode(Response.Status.OK),
        name = "MetricsTotalsResults",
        property = @ModelProperty("result"),
        array = @ModelArray(
                name = "MetricsTotalResult",
                type = @ModelObject(properties = {
                        @ModelProperty("groupType"),
                        @ModelProperty("groupId"),
                        @ModelProperty("failures"),
                        @ModelProperty("exceptions"),
                        @ModelProperty("groupName"),
                        @ModelProperty("successes")}))),
    @Schema(response = @ResponseCode(Response.Status.NOT_FOUND),
            name = "MetricsTotalsErrors",
            property = @ModelProperty("errors"),
            array = @ModelArray(name = "ValidationErrors", 
                    ext = @ExternalType(ValidationError.class)))})
    @Summary("Gets metric totals for a Metric Group")
    @Description("This method gets metric totals for a Metric Group. Metric totals are a running total count "
            + "for the group since the API Server was started. The set of metric values returned will vary "
            + "depending on the metric group type.")
    @ResponseCodes({@ResponseCode(value = Response.Status.OK, description = 
            "Success. The response body contains a list of metric totals for a metric group of a particular type and name."),
                    @ResponseCode(value = Response.Status.NOT_FOUND)})
    @Parameters({
            @Parameter(value = "type",
                description = "The metric group type, e.g. \"Service\", \"Client\", \"TargetServer\"",
                required = false),
            @Parameter(value = "name",
                description = "The metric group name", 
                required = false),
            @Parameter(value = "parentType", required = false),
            @Parameter(value = "parentName", required = false)})
    @Path("/metrics/totals")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Collection<Map<String, Object>>> getMetricGroupTotals(
            @DefaultValue("SystemOverview") @QueryParam("type") String mgType, 
            @QueryParam("name") String mgName, 
            @QueryParam("parentType") String parentMgType, 
            @QueryParam("parentName") String parentMgName) {
        // The type is checked before the monitoring flag, so an unregistered type is checked even
        // while monitoring is off. The default SystemOverview passes only if that type is
        // registered.
        validateMetricGroupType(mgType, MetricGroupTypeRegistry.getInstance());

        // Left empty when monitoring is off, so the caller gets an empty list rather than
        // NOT_FOUND.
        List<Map<String, Object>> results = new ArrayList<>();

        if (RealtimeMonitoring.isMonitoringEnabled()) {
            // The arguments go in as name, type, parent name, parent type, which is not the order
            // of this method's own parameters.
            List<MetricGroup> metricGroups = filterMetricGroups(mgName, mgType, parentMgName,parentMgType);
            // Only an empty match leads to NOT_FOUND. A matching group whose totals are all zero
            // still produces a row.
            if (metricGroups.isEmpty()) {
                ApiUtil.throwWebApplicationException(new ValidationError("No metrics are currently stored in-memory for the requested metric type(s)"), 
                        Response.Status.NOT_FOUND, 5);
            }
            for (MetricGroup metricGroup : metricGroups) {
                // Produces one totals map per matching group, in the order filterMetricGroups
                // built them.
                Map<String, Object> metrics = Metrics.getMetricGroupTotals(metricGroup);
                results.add(metrics);
            }
        }
        return new ApiResponse<>(results);
    }

    /*
     * getMetricGroupSummary
     */
    /**
     * Gets a summary list of metric totals for a metric group type
     * If type is specified then totals for that type are added together.
     */
    @Schemas({@Schema(response = @ResponseCode(Response.Status.OK),
            name = "MetricsSummaryResults",
            property = @ModelProperty("result"),
            array = @ModelArray(
                    name = "MetricsSummaryResult",
                    type = @ModelObject(properties = {
                            @ModelProperty("gatewayId"),
                            @ModelProperty("gatewayName"),
                            @ModelProperty("gatewayGroupName"),
                            @ModelProperty("groupType"),
                            @ModelProperty("groupName"),
                            @ModelProperty("name")}))),
    @Schema(response = @ResponseCode(Response.Status.NOT_FOUND),
            array = @ModelArray(name = "MetricsSummaryErrors",
                    ext = @ExternalType(ValidationError.class)))})
    @ResponseCodes({@ResponseCode(value = Response.Status.OK, description = 
            "Success. The response body contains a list of maps of metrics."),
        @ResponseCode(value = Response.Status.NOT_FOUND)})
    @Summary("Gets metric summary for a Metric Group")
    @Description("This method gets metric totals for a Metric Group Type (or specific named group) for a time window. "
            + "Totals metrics give a total count for the metric values since the API Server when started. "
            + "Totals metrics may be used to give a summary of metric data. They should not be used to "
            + "graph metric data over time. The set of values returned will depend on the type of the "
            + "metric group, as different metrics are generated for different metric group types.")
    @Parameters({@Parameter(value = "metricGroupType", 
            description = "The metric group type, e.g. \"Service\", \"Client\", \"TargetServer", 
            required = false),
    @Parameter(value = "name",
            description = "The metric group name. If the name is not specified, it sums all of the groups of the metricGroupType together.", 
            required = false),
    @Parameter(value = "timeline",
            description = "The time window interval; one of 10m, 10h, 5d This defaults to *10m*.",
            required = false),
    @Parameter(value = "parentType", required = false),
    @Parameter(value = "parentName", required = false)})
    @Path("/metrics/summary")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Collection<Map<String, Object>>> getMetricGroupSummary(@DefaultValue("SystemOverview") @QueryParam("metricGroupType") String mgType, 
            @QueryParam("name") String mgName,
            @QueryParam("parentType") String parentMgType, 
            @QueryParam("parentName") String parentMgName,
            @DefaultValue("10m") @QueryParam("timeline") String timeline) {
        validateMetricGroupType(mgType, MetricGroupTypeRegistry.getInstance());

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        if (RealtimeMonitoring.isMonitoringEnabled()) {
            // The timeline is resolved only inside the monitoring check, so a bad timeline string
            // is not looked at while monitoring is off.
            Integer timeWindow = getTimeWindow(timeline);

            // The metrics layer adds up the groups of the type, or selects the named one, for the
            // chosen window. This method only filters the returned rows by parent and tags them.
            Collection<? extends Map<String, Object>> summaryMetrics = Metrics.getGroupTotals(timeWindow.intValue(), mgType, mgName);
            for (Map<String, Object> item : summaryMetrics) {
                // A row is skipped when a non-empty parent type differs from its parentGroupType,
                // or a non-empty parent name differs from its parentGroupName. A null or empty
                // filter accepts every row.
                if (((!isEmpty(parentMgType)) && (!parentMgType.equals(item.get("parentGroupType"))))
                        || ((!isEmpty(parentMgName)) && (!parentMgName.equals(item.get("parentGroupName"))))) {        
                    continue; //skip this one
                }

                //Add some identifying information to the totals
                item.put("gatewayId", Service.getInstance().getID());
                // Each kept row gets the gateway's id, name and group name, matching the
                // gatewayId, gatewayName and gatewayGroupName properties in the response schema.
                item.put("gatewayName", Service.getInstance().getName());
                item.put("gatewayGroupName", Service.getInstance().getGroupName());
                result.add(item);
            }

            //replace the client name with a more user friendly version, comprised of org name + client name
            if (mgType.equals("Client") && (result.size() > 0)) {
                // Only Client rows are renamed, and only when at least one row passed the filters.
                // The store access is requested from the factory under the key admin.
                IStoreAccess storeAccess = StoreAccessFactory.getInstance("admin");

                // Names are rewritten only when the access object is not the plain StoreAccess
                // class. With that class, rows keep the names the metrics layer gave them.
                if (!(storeAccess instanceof StoreAccess)) {
                    BaseApplicationController baseAppController = storeAccess.getApplicationController();
                    for (Map<String, Object> item : result) {
                        // The row's name is the client name, which serves as the key for the
                        // application lookup.
                        String clientName = (String) item.get("name");

                        if (!isEmpty(clientName)) {
                            // A WebApplicationException from either lookup leaves this row's name
                            // unchanged and moves on to the next row. Other exception types are
                            // not caught here.
                            try {
                                // look up the application by its client name
                                Application app = baseAppController.getApplication(clientName);
                                // Example: a client whose application is named "Shop", in an
                                // organization named "OrgA", is shown as "OrgA: Shop". If the
                                // application or the organization name comes back null, the old
                                // name stays.
                                if (app != null) {
                                    String orgName = baseAppController.getOrganizationName(app.organizationId);
                                    if (orgName != null) {
                                        item.put("name", orgName + ": " + app.name);
                                    }
                                }
                            }
                            catch (WebApplicationException e) {} //lookup failed, just keep old client name
                        }
                    }
                }
            }
        }
        return new ApiResponse<Collection<Map<String, Object>>>(result);
    }

    /*
     * getMetricGroupTimelineNew
     */
    /**
     * Gets a list of metric values over time for a timeline.
     * For the API server there will be a minutes, hours, and days window.
     * Each window has a fixed number of values (120) for that window.
     * Every 5 seconds there is an update.
     * Every 5 minutes there is an update.
     * Every hour there is an update.
     */
    @Schemas({@Schema(response = @ResponseCode(Response.Status.OK), 
            name = "MetricTimelineResponse", 
            ext = @ExternalType(useMethodReturnType = true)),
    @Schema(response = @ResponseCode(Response.Status.NOT_FOUND),
            name = "MetricsTimelineErrors", 
            property = @ModelProperty("errors"),
            array = @ModelArray(name = "ValidationErrors", 
                    ext = @ExternalType(ValidationError.class)))})
    @Summary("Gets metric timeline for a Metric Group")
    @Description("Timeline metrics may be used to graph metric values over time. "
            + "If real-time monitoring is enabled, the API Server maintains in-memory metrics for 3 timeline periods as follows:-\n\n"
            + "the last 10 minutes\n"
            + "the last 10 hours\n"
            + "the last 5 days\n"
            + "For each timeline period, 120 data points are maintained. This means:-\n\n"
            + "for the 10 minute timeline period, there is a data point every 5 seconds\n"
            + "for the 10 hour timeline period, there is a data point every 5 minutes\n"
            + "for the 5 day timeline period, there is a data point every 1 hour.\n"
            + "This means that the data is at its most fine-grained for the shortest timeline period")
    @ResponseCodes(value = {
            @ResponseCode(value = Response.Status.OK, description = 
                    "Success. The response body contains a list of maps of metrics."),
            @ResponseCode(value = Response.Status.NOT_FOUND, description = 
                    "Metrics are requested for a metric group that does not currently exist in memory, or, "
                            + "an attempt is made to request an unsupported timeline period.")})
    @Parameters({
            @Parameter(value = "metricGroupType",
                    description = "The metric group type, e.g. \"Service\", \"Client\", \"TargetServer\". This defaults to *SystemOverview*.",
                    required = false),
            @Parameter(value = "name",
                    description = "The metric group name. If the name is not specified, it sums all of the groups of the *metricGroupType* together.",
                    required = false),
            @Parameter(value = "metricType",
                    description = "The metric type name; multiple names can be specified for additional series. This defaults to *successes*",
                    required = false),
            @Parameter(value = "from",
                    description = "An ISO-8601 standard web date (e.g. 2012-04-11T14:09:50Z) or a reference (e.g. 5minutes) If not specified, "
                            + "it defaults to the full timeline interval.",
                    required = false),
            @Parameter(value = "timeline",
                    description = "The time window interval; one of 10m, 10h, 5d This defaults to *10m*",
                    required = false),
            @Parameter(value = "parentType", required = false),
            @Parameter(value = "parentName", required = false)})
    @Path("/metrics/timeline")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<MetricTimeline> getMetricGroupTimelineNew(@DefaultValue("SystemOverview") @QueryParam("metricGroupType") String mgType, 
            @QueryParam("name") String mgName,
            @QueryParam("parentType") String parentMgType, 
            @QueryParam("parentName") String parentMgName,
            @DefaultValue("successes") @QueryParam("metricType") List<String> metricTypes, 
            @DefaultValue("10m") @QueryParam("timeline") String timeline, 
            @QueryParam("from") String startTime 
            ) {
        // The registry is fetched once and used for both checks and, inside the loop, to resolve
        // each requested name to its metric type.
        MetricGroupTypeRegistry typeRegistry = MetricGroupTypeRegistry.getInstance();
        validateMetricGroupType(mgType, typeRegistry);
        // Each requested name is checked against the registry as a whole, not against the chosen
        // group type. A name that this group type does not carry passes here and yields an
        // all-zero series further down.
        validateMetricTypes(metricTypes, typeRegistry);

        // Built before the monitoring check, so with monitoring off the response carries the group
        // type but none of the series, start time or id set below.
        MetricTimeline result = new MetricTimeline(mgType);

        if (RealtimeMonitoring.isMonitoringEnabled()) {
            Integer timeWindow = getTimeWindow(timeline);

            // Gap between data points in milliseconds, picked by window: 5000 (5 s), 300000 (5
            // min) or 3600000 (1 h). 120 points at each gap span 10 minutes, 10 hours or 5 days.
            long pointInterval = 0;
            switch (timeWindow.intValue()) {
            case 0: 
                // With no from value, the start defaults to the whole window, written as a
                // relative reference that WebDate parses.
                if ((startTime == null) || (startTime.length() == 0)) {
                    startTime = "10minutes";
                }
                pointInterval = 5000L;
                break;
            case 1:
                if ((startTime == null) || (startTime.length() == 0)) {
                    startTime = "10hours";
                }
                pointInterval = 300000L;
                break;
            case 2: 
                if ((startTime == null) || (startTime.length() == 0)) {
                    startTime = "5days";
                }
                pointInterval = 3600000L; 
                break;
            // Reached only if the map returns an index other than 0, 1 or 2, and the static block
            // above adds no such index.
            default: 
                ValidationError ve = new ValidationError("Attempted to process an unknown timeline of: '" + timeWindow + "'");
                ApiUtil.throwWebApplicationException(ve, Response.Status.BAD_REQUEST, 2);
                break;
            }

            // A from value that WebDate cannot parse is logged and answered with BAD_REQUEST
            // inside the helper.
            WebDate wdfrom = parseWebDateParameter(startTime, "from");
            // Row timestamps are compared in seconds, so the date's millisecond time is divided by
            // 1000. For example, 123456000 ms becomes 123456.
            long fromTs = wdfrom.getTime() / 1000L;

            // Starts at the largest long so the first group with rows replaces it. It ends as the
            // smallest last-row timestamp among groups that returned any rows.
            long oldestTimestamp = Long.MAX_VALUE;
            // There is one slot per data point and one row per metric type. Both arrays are shared
            // by every group in this request.
            long[][] countSeries = new long[metricTypes.size()][120];
            // Averages need the raw weighted sum and the count for every slot, not just the
            // quotient in the series. Keeping both lets each further group be merged in exactly.
            long[][] totalSeries = new long[metricTypes.size()][120];
            // Same filter as the totals endpoint. A group whose window list is empty is skipped
            // below and does not move oldestTimestamp.
            List<MetricGroup> metricGroups = filterMetricGroups(mgName, mgType, parentMgName, parentMgType);
            for (MetricGroup metricGroup : metricGroups) {
                // Only the rows of the chosen window index are fetched for this group.
                List<HashMap<String, Object>> metrics = Metrics.getMetricGroupTimeWindows(metricGroup, timeWindow.intValue());

                if (metrics.size() == 0) {
                    continue;
                }

                //get the timestamp of the last item in the list as the oldest timestamp
                HashMap<String, Object> endMetric = metrics.get(metrics.size() - 1);
                oldestTimestamp = Math.min(oldestTimestamp, ((Long) endMetric.get("timestamp")).longValue());

                for (String metricType : metricTypes) {
                    // Looked up again for every group and metric name, though the result depends
                    // only on mgType.
                    MetricGroupType groupType = typeRegistry.getMetricGroupType(mgType);
                    // A requested name may be an aggregate name (min, max or avg). It is first
                    // mapped to the name of the metric type that owns it, and the flags below then
                    // tell which aggregate was asked for. A metric type this group type does not
                    // carry gives null, and its series stays all 0.
                    MetricType type = groupType.getMetricType(groupType.getMetricTypeNameByMetricName(metricType));
                    // When none of the three flags is set, the metric is treated as a plain
                    // counter and summed across groups.
                    boolean isMin = (type != null && type.hasAggregates() && type.getMinName().equals(metricType));
                    boolean isMax = (type != null && type.hasAggregates() && type.getMaxName().equals(metricType));
                    boolean isAvg = (type != null && type.hasAggregates() && type.getAvgName().equals(metricType));
                    String avgCountName = type != null ? type.getAvgCountName() : null;

                    // Every group writes its values for this metric name into the series returned
                    // here, with points spaced pointInterval apart.
                    Series s = result.getSeries(metricType, pointInterval);
                    // Selects the row of countSeries and totalSeries that belongs to this metric
                    // name.
                    int m = metricTypes.indexOf(metricType);
                    int i = 0;
                    for (HashMap<String, Object> map : metrics) {
                        // Rows fill the array from the right: the first row (i = 0) goes to slot
                        // 119 and the 120th to slot 0. With the newest row first, the series
                        // therefore reads from oldest to newest.
                        int n = 119 - i;
                        Long val = (Long) map.get(metricType);

                        // A row that lacks this metric still advances i, so every later row keeps
                        // its slot.
                        if (val == null) {
                            i++;
                            continue;
                        }

                        long timestamp = ((Long) map.get("timestamp")).longValue();

                        // A row older than the from time leaves its slot as it was, which is 0
                        // unless another group filled it.
                        if (timestamp < fromTs) {
                            i++;
                            continue;
                        }

                        // Takes the maximum across groups. Slots start at 0, so a group with only
                        // zero values leaves the slot unchanged.
                        if (isMax) {
                            s.getData()[n] = Math.max(s.getData()[n], val.longValue());
                        }
                        else if (isMin) {
                            // For a minimum, zero counts as "no sample", and a slot still at 0
                            // counts as unset. Example: three groups giving 0, 7 and 3 for one
                            // slot leave 3 there: the 0 is ignored, 7 fills the empty slot, and 3
                            // is smaller.
                            if (val.longValue() != 0L) {
                                float v = s.getData()[n];
                                s.getData()[n] = (v > 0.0F ? Math.min(val.longValue(), v) : val.longValue());
                            }
                        }
                        else if (isAvg) {
                            // With no count metric, each value weighs 1, so the slot becomes a
                            // plain mean of the non-zero values.
                            Long countVal = Long.valueOf(1L);
                            if (avgCountName != null) {
                                countVal = (Long) map.get(avgCountName);
                            }

                            // Example: group A reports an average of 10 over 2 calls and group B
                            // an average of 40 over 3. The totals are 20 + 120 = 140 over a count
                            // of 5, giving 28. A zero average adds nothing, so idle groups do not
                            // lower the mean.
                            if (val.longValue() > 0L) {
                                totalSeries[m][n] += val.longValue() * countVal.longValue();
                                countSeries[m][n] += countVal.longValue();
                            }
                            // The quotient is recomputed after every group, so the slot holds the
                            // mean of everything added so far. It uses long division, so 140 over
                            // 3 stores 46.
                            if (countSeries[m][n] != 0L) {
                                s.getData()[n] = totalSeries[m][n] / countSeries[m][n];
                            }
                        }
                        else {
                            // Plain counters such as successes are added up across groups, slot by
                            // slot.
                            s.getData()[n] += val.longValue();
                        }

                        i++;
                    }
                }
            }

            //when no metric groups match, start the timeline 119 intervals before now and create empty series
            if (metricGroups.isEmpty()) {
                // Parses the relative reference "now". The second argument is only the parameter
                // name reported if parsing fails.
                WebDate now = parseWebDateParameter("now", "dummy_now");
                // Example with 5 s points: 119 × 5000 = 595000 ms is taken off the current time,
                // so a current time of 1000000 ms gives 405000 ms. That is already a multiple of
                // 5000 and becomes 405 s. The empty series then end at the current interval.
                long tnow = now.getTime() - (119L * pointInterval);
                double ts = (Math.floor(tnow / pointInterval) * pointInterval) / 1000.0;
                oldestTimestamp = (long)ts;

                //for each metric requested, we need to create a series instance so a value can be generated
                for (String metricType : metricTypes) {
                    // Asking for each series brings it into the result, so the response has one
                    // empty series per requested name.
                    result.getSeries(metricType, pointInterval);
                }
            }

            // Up to this point, both the row timestamps and the empty-case value are in seconds.
            oldestTimestamp *= 1000L; //convert seconds to milliseconds

            //set the point start time for each series
            for (Series s : result.getSeries()) {
                // Every series gets the same start time in milliseconds: the oldest row time found
                // across groups.
                s.setPointStart(oldestTimestamp);
            }

            result.setId(Service.getInstance().getID());
        }
        return new ApiResponse<>(result);
    }

    /**
     * Maps a timeline string to window index 0, 1 or 2. For example, "10hours" gives 1, and a
     * string not in the map goes to the BAD_REQUEST error helper.
     */
    private Integer getTimeWindow(String timeline) {
        Integer timeWindow = (Integer)timelineToTimewindow.get(timeline);
        if (timeWindow == null) {
            ApiUtil.throwWebApplicationException(new ValidationError("Unknown timeline requested"), 
                Response.Status.BAD_REQUEST, 5);
        }
        return timeWindow;
    }

    /**
     * Both absolute dates and references such as 10minutes are parsed through WebDate here. A
     * ParseException is logged with the parameter's name and value, while the error returned to
     * the caller names only the parameter. The IllegalStateException is reached only if the helper
     * returns, so the catch never lets a null date out.
     */
    private WebDate parseWebDateParameter(String paramValue, String paramName) {
        WebDate wdparam = null;
        try {
            wdparam = new WebDate(paramValue);
        }
        catch (ParseException e) {
            Trace.error(String.format("Param: '%s' with value: '%s' is not a valid WebDate.", paramName, paramValue));
            ApiUtil.throwWebApplicationException(new ValidationError("Invalid value for parameter: " + paramName), 
                Response.Status.BAD_REQUEST, 5);
            throw new IllegalStateException("WebApplicationException should have already been thrown");
        }
        return wdparam;
    }

    /**
     * Checks only that the name is registered. Whether any data is stored for it is checked later
     * by the callers through filterMetricGroups.
     */
    private void validateMetricGroupType(String metricGroupType, MetricGroupTypeRegistry typeRegistry) {
        if (typeRegistry.getMetricGroupType(metricGroupType) == null) {
            Trace.error(String.format("Unregistered metricGroupType parameter '%s' was requested.", metricGroupType));
            ApiUtil.throwWebApplicationException(new ValidationError("Requested metric group type not found"), 
                    Response.Status.NOT_FOUND, 5);
        }
    }

    /**
     * Names are checked in the order of the request's metricType values. The first unregistered
     * one is logged and answered with NOT_FOUND.
     */
    private void validateMetricTypes(List<String> metricTypes, MetricGroupTypeRegistry typeRegistry) {
        for (String metricType : metricTypes) {
            if (typeRegistry.getMetricType(metricType) == null) {
                Trace.error(String.format("Unregistered metricType parameter '%s' was requested.", metricType));
                ApiUtil.throwWebApplicationException(new ValidationError("Requested metric type not found"), 
                        Response.Status.NOT_FOUND, 5);
            }
        }
    }

    /*
     * getEvents
     */
    /**
     * Gets event information.
     */
    @Schemas({@Schema(response = @ResponseCode(Response.Status.OK), 
            name = "EventTypeResults", 
            property = @ModelProperty("result"),
            array = @ModelArray(
                    name = "EventTypeResult",
                    type = @ModelObject(properties = {
                            @ModelProperty("timestamp"),
                            @ModelProperty("message"),
                            @ModelProperty("source"),
                            @ModelProperty("serverity"),
                            @ModelProperty("messageId")}))),
            @Schema(response = @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR),
                    name = "ApiResponseErrorMessage",
                    property = @ModelProperty("result"))})
    @ResponseCodes({
            @ResponseCode(value = Response.Status.OK, description = 
                    "Success. The response body contains summary metrics data. "
                            + "Refer to Javadoc for com.fenlefen.api.monitoring.model.Summary."),
            @ResponseCode(value = Response.Status.INTERNAL_SERVER_ERROR)})
    @Parameters(@Parameter(value = "eventType",
            type = Parameter.Type.path,
            description = "mandatory\tOne of: log, alert, or sla"))
    @Summary("Gets log, SLA, alert events")
    @Description("Gets a list of events.")
    @Path("/events/{eventType}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Collection<Map<String, Object>>> getEvents(@PathParam("eventType") String eventType) {
        // The path value is checked only for null. An empty or unknown event type is passed on to
        // the metrics layer as it is.
        checkIsNotNull("eventType", eventType);
        try {
            return new ApiResponse<>(Metrics.getEvents(eventType));
        }
        catch (Exception ex) {
            // Any exception from the metrics layer, checked or unchecked, becomes a 500 response
            // with a fixed message, so its details are not returned to the caller.
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>("Unexpected exception")).build());
        }
    }

    /**
     * Builds the metric groups matching the given name and type filters, optionally
     * restricted to children of top-level groups matching the parent name and type filters.
     *
     * @param mgName metric group name filter, or empty for any
     * @param mgType metric group type filter, or empty for any
     * @param parentMgName parent group name filter, or empty for any
     * @param parentMgType parent group type filter, or empty for any
     * @return the matching metric groups
     */
    private List<MetricGroup> filterMetricGroups(String mgName, String mgType, String parentMgName, String parentMgType) {
        // Works in two passes over one snapshot of all group totals. The first pass collects
        // top-level groups that pass the parent filters, keyed by id. The second keeps groups
        // passing the name and type filters that are either top-level with no parent filter set or
        // sit directly under a collected parent.
        List<HashMap<String, Object>> metrics = Metrics.getAllMetricGroupTotals();
        Map<Long, MetricGroup> parentMetricGroups = new HashMap<Long, MetricGroup>();
        for (HashMap<String, Object> groupMetrics : metrics) {
            // Only rows without a parent can act as parents, so only one level of nesting is
            // matched.
            if (groupMetrics.get("groupParentId") == null) {
                String name = groupMetrics.get("groupName").toString();
                if ((!isEmpty(parentMgName)) && (!parentMgName.equals(name))) {
                    continue;
                }

                String type = groupMetrics.get("groupType").toString();
                if ((!isEmpty(parentMgType)) && (!parentMgType.equals(type))) {
                    continue;
                }

                try {
                    // The key is rebuilt from name and type and stored under its own getId(),
                    // which the second pass compares with each row's groupParentId. If the key
                    // cannot be built, the error is logged and that parent is left out.
                    MetricGroup parentMetricGroup = new MetricGroup(name, type, null, true);
                    parentMetricGroups.put(Long.valueOf(parentMetricGroup.getId()), parentMetricGroup);
                }
                catch (Exception e) {
                    Trace.error("Error creating metric group with name=" + name + ", type=" + type + ": " + e);
                }
            }
        }

        List<MetricGroup> metricGroups = new ArrayList<MetricGroup>();
        for (HashMap<String, Object> groupMetrics : metrics) {
            String name = groupMetrics.get("groupName").toString();
            if ((!isEmpty(mgName)) && (!mgName.equals(name))) {
                continue;
            }

            String type = groupMetrics.get("groupType").toString();
            if ((!isEmpty(mgType)) && (!mgType.equals(type))) {
                continue;
            }

            Long parentId = (Long) groupMetrics.get("groupParentId");
            try {
                // Example: with parentType=Client, a top-level row fails the first branch because
                // a parent filter is set. A child row is kept only if its groupParentId is the id
                // of a collected top-level Client group. A row matching neither branch is dropped
                // without a log entry.
                if ((parentId == null) && (isEmpty(parentMgName)) && (isEmpty(parentMgType))) {
                    metricGroups.add(new MetricGroup(name, type, null, true));
                }
                else if (parentMetricGroups.containsKey(parentId)) {
                    metricGroups.add(new MetricGroup(name, type, (MetricGroup)parentMetricGroups.get(parentId), true));
                }
            }
            catch (Exception e) {
                Trace.error("Error creating metric group with name=" + name + ", type=" + type + ": " + e);
            }
        }

        return metricGroups;
    }

    /**
     * Throws directly instead of going through ApiUtil, with BAD_REQUEST and the error wrapped in
     * an ApiResponse.
     */
    private static void checkIsNotNull(String parameterName, Object item) {
        if (item == null) {
            ApiError error = new ValidationError("Parameter, '" + parameterName + "' not specified");
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<>(error)).build());
        }
    }

    /**
     * Null and "" count as empty, while a string of only spaces counts as non-empty.
     */
    private static boolean isEmpty(String s) {
        return (s == null) || (s.length() == 0);
    }
}
