/*
 * Serves the /reports REST API over the analytics backend. It covers metric summaries and
 * timelines, saved audit-trail queries and searches, alerts, scheduled and custom report
 * definitions, report generation jobs with file download, and the current user's profile. Each
 * handler checks its inputs, calls a static provider, a DAO or a singleton cache, and returns or
 * wraps the result. The class has no fields, so all shared state lives in those external caches
 * and providers. Most handlers rethrow a WebApplicationException unchanged so its status reaches
 * the client, and log any other exception and answer it with 500. Report generation is used in
 * steps: generate returns a job id, status is polled with that id, and download streams the job's
 * file once it exists.
 */
package com.fenlefen.api.reports;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ConflictError;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.DescriptionMarkdown;
import com.fenlefen.api.annotations.md.Parameter;
import com.fenlefen.api.annotations.md.Parameters;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.annotations.md.Returns;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.api.common.WebDate;
import com.fenlefen.api.reports.audit.model.AuditField;
import com.fenlefen.api.reports.audit.model.Query;
import com.fenlefen.api.reports.audit.model.QueryCache;
import com.fenlefen.api.reports.metrics.db.MetricsDataProvider;
import com.fenlefen.api.reports.metrics.model.CustomReport;
import com.fenlefen.api.reports.metrics.model.CustomReportCache;
import com.fenlefen.api.reports.metrics.model.MetricField;
import com.fenlefen.api.reports.metrics.model.MetricTimeline;
import com.fenlefen.api.reports.metrics.model.Report;
import com.fenlefen.api.reports.metrics.model.ReportCache;
import com.fenlefen.audit.Audit;
import com.fenlefen.reporting.reporter.Reporter;
import com.fenlefen.reporting.reporter.alerts.AlertServiceDAO;
import com.fenlefen.reporting.reporter.audit.AuditTrailAttribute;
import com.fenlefen.reporting.reporter.audit.AuditTrailDataProvider;
import com.fenlefen.reporting.reporter.audit.AuditTrailServiceDAO;
import com.fenlefen.reporting.reporter.audit.MessageDetails;
import com.fenlefen.security.auth.HttpBasicAuthN;
import com.fenlefen.security.auth.UsernameAuthN;
import com.fenlefen.store.user.IdentityAttribute;
import com.fenlefen.store.user.UserStore;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;
import javax.servlet.UnavailableException;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;

/**
 * Only one instance of this class is created, and it serves every request under /reports. Because
 * it has no fields, requests running at the same time share nothing here beyond the external
 * caches and providers that the handlers call.
 */
@Singleton
@Path( "/reports" )
@API( value = "Analytics" )
@Summary( "The Reports REST API provides access to periodic analytics of the API Servers across the enterprise." )
@Description( "With the Reports API, it is possible to track server hardware vitals, client and service invocation, errors, and response times." )
public class ReportsResource
{

  /**
   * Liveness check on the metrics path. The body is the constant string OK and no provider is
   * called, so a 200 here shows only that this resource is deployed and routed.
   */
  @Path( "/metrics" )
  @GET
  @Produces( "text/plain" )
  @Summary( "Check that the server is alive" )
  @Description( "Returns 'OK'" )
  @ResponseCodes( { @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK)})
  @Returns(type="String")
  public String getOk()
  {
    return "OK";
  }

  /**
   * Lists the metric fields for one metric group type, as returned by MetricsDataProvider.
   */
  @Path( "/metrics/fields" )
  @GET
  @Produces( "application/json" )
  @ResponseCodes( {
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK), 
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) })
  @Summary( "Gets a list of metric field names available for summary and timeline queries." )
  @Description( "Retrieves a set of metric fields for a __metricGroupType__ that may be used when querying or interpreting the summary and timeline "
     + "reports for that type.  Valid __metricGroupType__ are: SystemOverview, Service, Client, ServiceUsagePerClient, TargetServer.  The __metricType__ "
     + "is the metric name.  The __aggreggateName__ is the metric name for the aggregated __metricType__." )
  @Returns(value = MetricField.class, isArray = true)
  @com.fenlefen.api.annotations.md.HTTPExample(value = Response.Status.OK, 
      query = "metricGroupType=ServiceUsagePerClient",
      responseJSON = "[{\"metricType\":\"exceptions\",\"aggregateName\":\"totalExceptions\"},{\"metricType\":\"failures\",\"aggregateName\":\"totalFailures\"},{\"metricType\":\"numMessages\",\"aggregateName\":\"totalNumMessages\"},{\"metricType\":\"successes\",\"aggregateName\":\"totalSuccesses\"},{\"metricType\":\"processingTime\",\"aggregateName\":\"totalProcessingTime\"},{\"metricType\":\"processingTimeMin\",\"aggregateName\":\"minimumProcessingTimeMin\"},{\"metricType\":\"processingTimeMax\",\"aggregateName\":\"maximumProcessingTimeMax\"},{\"metricType\":\"processingTimeAvg\",\"aggregateName\":\"maximumProcessingTimeAvg\"}]" )
  public ApiResponse<Collection<MetricField>> getMetricFields(@QueryParam("metricGroupType") String metricGroupType)
  {
    // The group type is required. A request without metricGroupType fails with 400 before the
    // provider is touched, because this check runs before the try block.
    checkIsNotNull("metricGroupType", metricGroupType);
    try {
      // The provider's collection is wrapped in an ApiResponse as returned, with no filtering or
      // sorting here.
      return new ApiResponse<Collection<MetricField>>(MetricsDataProvider.getFields(metricGroupType));
    } catch(WebApplicationException ex) {
      // Rethrown first so that any status-carrying exception from the provider keeps its own
      // status instead of being collapsed into the 500 below.
      throw ex;
    } catch(Exception ex) {
      // Any other failure is logged through Trace and answered as a bare 500, so the client sees
      // no detail of the cause.
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }
    
  /**
   * Builds a summary for a stored custom report named by the id path segment. Every query
   * parameter is passed through to the provider, so drill-down filters such as INSTANCENAME or
   * GROUPNAME need no binding of their own in this method.
   */
  @Path( "/metrics/summary/{id}/{level}" )
  @GET
  @Produces( "application/json" )
  @Summary( "Produces a summary report" )
  @DescriptionMarkdown(value="_getMetricSummary.md")
  @Parameters( {
    @Parameter(value="id", dataType = "String", required = true, description = "The custom report identifier"),
    @Parameter(value="level", dataType = "Integer", required = true, description = "The report level (0 or 1 for drill-through)"),
    @Parameter(value="from", dataType = "String", required = true, description = "The starting date/time for the report."),
    @Parameter(value="to", dataType = "String", required = true, description = "The end date/time for the report."),
    @Parameter(value="GROUPNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
    @Parameter(value="INSTANCENAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
    @Parameter(value="CLIENTNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
    @Parameter(value="SERVICENAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
    @Parameter(value="HOSTNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
    @Parameter(value="PROTOCOLNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down.")
  } )
  @ResponseCodes( {
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.BAD_REQUEST), 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK,
      query = "from=2013-06-26T23%3A00%3A00Z&to=2013-06-27T09%3A10%3A00Z&level=1&INSTANCENAME=instance-1&GROUPNAME=DMZ",
      responseJSON = "{\"result\":[{\"totalNumClients\":0,\"totalExceptions\":0,\"INSTANCENAME\":\"instance-1\",\"totalNumSLABreaches\":0,\"totalActive\":6,\"totalFailures\":0,\"totalSuccesses\":0}]}" )
  public ApiResponse<Collection<Map<String, Object>>> getMetricSummary(@PathParam("id") String resourceId, @PathParam("level") String level, @Context UriInfo uriInfo)
  {
    try {
      // Flattens the multi-valued query map to the first value of each key. For ?from=a&from=b the
      // provider sees from=a. Keys are kept exactly as sent, so their case matters.
      Map<String,String> query = new HashMap<String,String>();
      for(Map.Entry<String,List<String>> param : uriInfo.getQueryParameters().entrySet()) {
        query.put(param.getKey(), param.getValue().get(0));
      }
      // from and to are mandatory, and a missing one gives 400 with a ValidationError body naming
      // it. Only null is rejected, so an empty from= passes on to the provider.
      checkIsNotNull("from", query.get("from"));
      checkIsNotNull("to", query.get("to"));
      // The path values are put after the query loop, so they override query parameters of the
      // same name. For example, /summary/r1/1?level=0&id=x still reaches the provider with id=r1
      // and level=1.
      query.put("id", resourceId);
      query.put("level", level);
      return new ApiResponse<Collection<Map<String, Object>>>(MetricsDataProvider.getGroupSummaryReport(query));
    } catch(IllegalArgumentException ex) {
      Trace.debug(ex);
      return new ApiResponse<Collection<Map<String, Object>>>(new ArrayList<Map<String, Object>>());
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  /**
   * Same flow as the stored-report summary, except that the report definition arrives as the JSON
   * body and is handed to the provider next to the parameters. Nothing is saved.
   */
  @Path( "/metrics/summary/{level}" )
  @POST
  @Consumes ( "application/json" )
  @Produces( "application/json" )
  @Summary( "Produces a summary report for a custom report" )
  @Description( "Produces an aggregated summary report from a __CustomReport__.  The report is not stored.  At level 1, the drill-through "
      + "requires that you choose values from the report's group-by and specify them as level 1 optional parameters." )
  @Parameters( { 
     @Parameter(type=Parameter.Type.body, description = "The report for which to generate a summary."),
     @Parameter(value="level", dataType = "Integer", required = true, description = "The report level (0 or 1 for drill-through)."),
     @Parameter(value="from", dataType = "String", required = true, description = "The starting date/time for the report."),
     @Parameter(value="to", dataType = "String", required = true, description = "The end date/time for the report."),
     @Parameter(value="customReport", dataType = "CustomReport", required = true, description = "The CustomReport for which to produce the report."),
     @Parameter(value="GROUPNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
     @Parameter(value="INSTANCENAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
     @Parameter(value="CLIENTNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
     @Parameter(value="SERVICENAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
     @Parameter(value="HOSTNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
     @Parameter(value="PROTOCOLNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down.") } )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.BAD_REQUEST), 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK,
      query = "from=2013-06-26T23%3A00%3A00Z&to=2013-06-27T09%3A10%3A00Z&level=1&INSTANCENAME=instance-1&GROUPNAME=DMZ",
      responseJSON = "{\"result\":[{\"totalNumClients\":0,\"totalExceptions\":0,\"INSTANCENAME\":\"instance-1\",\"totalNumSLABreaches\":0,\"totalActive\":6,\"totalFailures\":0,\"totalSuccesses\":0}]}" )
  public ApiResponse<Collection<Map<String, Object>>> getMetricSummaryForCustomReport(@PathParam("level") String level, @Context UriInfo uriInfo, CustomReport customReport)
  {
    try {
      // Same first-value flattening as the stored variant. Because no id is put afterwards, an id
      // query parameter sent by the client stays in the map.
      Map<String,String> query = new HashMap<String,String>();
      for(Map.Entry<String,List<String>> param : uriInfo.getQueryParameters().entrySet()) {
        query.put(param.getKey(), param.getValue().get(0));
      }
      checkIsNotNull("from", query.get("from"));
      checkIsNotNull("to", query.get("to"));
      // Only level comes from the path, and it replaces any level query parameter.
      query.put("level", level);
      return new ApiResponse<Collection<Map<String, Object>>>(MetricsDataProvider.getGroupSummaryReport(query, customReport));
    } catch(IllegalArgumentException ex) {
      Trace.debug(ex);
      return new ApiResponse<Collection<Map<String, Object>>>(new ArrayList<Map<String, Object>>());
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  /**
   * Builds the timeline of one metric series for a stored custom report. The series arrives as the
   * seriesName path segment and reaches the provider under the key name.
   */
  @Path( "/metrics/timeline/{id}/{level}/{seriesName}" )
  @GET
  @Produces( "application/json" )
  @Summary( "Produces a timeline report for a stored custom report" )
  @Description( "Produces an timeline report from a stored [CustomReport](CustomReport.html).  The __seriesName__ is a series name specified from the report.  "
      + "At level 1, the drill-through requires that you choose values from the report's group-by and specify them as level 1 optional parameters." )
  @Parameters( { @Parameter(value="id", dataType = "String", required = true, description = "The stored report ID"),
     @Parameter(value="level", dataType = "Integer", required = true, description = "The report level (0 or 1 for drill-through)."),
     @Parameter(value="seriesName", dataType = "string", required = true, description = "The name of the metric for which to return a series (e.g. \"numMessages\")."),
     @Parameter(value="from", dataType = "String", required = true, description = "The starting date/time for the report."),
     @Parameter(value="to", dataType = "String", required = true, description = "The end date/time for the report."),
     @Parameter(value="GROUPNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
     @Parameter(value="INSTANCENAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
     @Parameter(value="CLIENTNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
     @Parameter(value="SERVICENAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
     @Parameter(value="HOSTNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
     @Parameter(value="PROTOCOLNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down.") } )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.BAD_REQUEST), 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK,
      query = "from=2013-06-27T23%3A00%3A00Z&to=2013-06-28T08%3A36%3A00Z&level=0",
      responseJSONFile = "timeline.json")
  @Returns(MetricTimeline.class)
  public ApiResponse<MetricTimeline> getMetricTimeline(@PathParam("id") String resourceId, @PathParam("level") String level, @PathParam("seriesName") String seriesName, @Context UriInfo uriInfo)
  {
    try {
      Map<String,String> query = new HashMap<String,String>();
      for(Map.Entry<String,List<String>> param : uriInfo.getQueryParameters().entrySet()) {
        query.put(param.getKey(), param.getValue().get(0));
      }
      checkIsNotNull("from", query.get("from"));
      checkIsNotNull("to", query.get("to"));
      // id, level and name are put after the query loop, so a client query parameter called name
      // is replaced by the series from the path. /timeline/r1/0/numMessages?name=x gives
      // name=numMessages.
      query.put("id", resourceId);
      query.put("level", level);
      query.put("name", seriesName);
      return new ApiResponse<MetricTimeline>(MetricsDataProvider.getTimelineReport(query));
    } catch(IllegalArgumentException ex) {
      Trace.debug(ex);
      return new ApiResponse<MetricTimeline>(new MetricTimeline("unknown"));
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  /**
   * Timeline for a report definition sent as the body; nothing is stored. It differs from the
   * stored variant only in where the report comes from and in the extra ParseException clause.
   */
  @Path( "/metrics/timeline/{level}/{seriesName}" )
  @POST
  @Consumes ( "application/json" )
  @Produces( "application/json" )
  @Summary( "Produces a timeline report for a custom report" )
  @Description( "Produces an aggregated summary report from a [CustomReport](CustomReport.html).  The report is not stored.  The __seriesName__ is "
      + "a series name specified from the report.  At level 1, the drill-through requires that you choose values from the report's group-by and specify them as level 1 optional parameters." )
  @Parameters( { 
     @Parameter(type=Parameter.Type.body, description = "The report for which to generate a timeline."),
     @Parameter(value="level", dataType = "Integer", required = true, description = "The report level (0 or 1 for drill-through)."),
     @Parameter(value="seriesName", dataType = "string", required = true, description = "The name of the metric for which to return a series (e.g. \"numMessages\")."),
     @Parameter(value="from", dataType = "String", required = true, description = "The starting date/time for the report."),
     @Parameter(value="to", dataType = "String", required = true, description = "The end date/time for the report."),
     @Parameter(value="GROUPNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
     @Parameter(value="INSTANCENAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
     @Parameter(value="CLIENTNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
     @Parameter(value="SERVICENAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
     @Parameter(value="HOSTNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down."),
     @Parameter(value="PROTOCOLNAME", dataType = "String", required = false, description = "Specified at level 1, the group-by field for drill-down.") } )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.BAD_REQUEST), 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK,
      query = "from=2013-06-27T23%3A00%3A00Z&to=2013-06-28T08%3A36%3A00Z&level=0",
      responseJSONFile = "timeline.json")
  @Returns(MetricTimeline.class)
  public ApiResponse<MetricTimeline> getMetricTimelineForCustomReport(@PathParam("level") String level, @PathParam("seriesName") String seriesName, @Context UriInfo uriInfo, CustomReport customReport)
  {
    try {
      Map<String,String> query = new HashMap<String,String>();
      for(Map.Entry<String,List<String>> param : uriInfo.getQueryParameters().entrySet()) {
        query.put(param.getKey(), param.getValue().get(0));
      }
      checkIsNotNull("from", query.get("from"));
      checkIsNotNull("to", query.get("to"));
      query.put("level", level);
      query.put("name", seriesName);
      return new ApiResponse<MetricTimeline>(MetricsDataProvider.getTimelineReport(query, customReport));
    } catch(IllegalArgumentException ex) {
      Trace.debug(ex);
      return new ApiResponse<MetricTimeline>(new MetricTimeline("unknown"));
    } catch(ParseException ex) {
      Trace.error(ex);
      throw new BadRequestException();
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  //
  // Audit Trail Queries
  //

  @Path( "/audit/query" )
  @GET
  @Produces( "application/json" )
  @Summary( "Gets a list of all saved audit query." )
  @Description( "Gets a list of all saved [Query](Query.html)." )
  @Parameters({}) 
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.BAD_REQUEST), 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK, responseJSONFile="querylist.json")
  @Returns(value=Query.class, isArray=true)
  public Collection<Query> getQueries()
  {
    // Returns every saved audit query from the shared QueryCache and logs the read in the audit
    // log with the count. Three stored queries give the message Reading 3 Audit Trail queries.
    // There is no try block here, so a cache failure propagates out of the handler as thrown.
    Collection<Query> queries = QueryCache.getInstance().getAll();
    Audit.write("Reading " + queries.size() + " Audit Trail queries", 1803, "N/A", "success","");
    return queries;
  }

  /**
   * Saves a new audit query. The body must carry a name and no id, and the name must not already
   * be in use.
   */
  @Path( "/audit/query" )
  @POST
  @Consumes ( "application/json" )
  @Produces( "application/json" )
  @Summary( "Saves a query for recalling later." )
  @Description( "Saves a query for recalling later." )
  @Parameters( { 
     @Parameter(type=Parameter.Type.body, description = "The query to create.") } )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.CREATED),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.BAD_REQUEST), 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.CREATED, requestJSONFile="querynoid.json", responseJSONFile="query.json")
  @Returns(Query.class)
  public Response createQuery(Query query)
  {
   try {
     // A query without a name fails with 400 before the cache is consulted, so queryExists is
     // never called with a null name.
     checkIsNotNull("Query.name", query.getName());
     QueryCache queryCache = QueryCache.getInstance();
     // A body that carries an id counts as a conflict just like a taken name. For example,
     // {"id":"q1","name":"fresh"} is refused even though the name is free. The 409 is returned as
     // a Response rather than thrown, so it skips the catch clauses.
     if(query.getId() != null || queryCache.queryExists(query.getName())) {
        ApiError error = new ConflictError("A query with that name already exists");
        return Response.status(Response.Status.CONFLICT).entity(new ApiResponse(error)).build();
     }
     Trace.info("Creating audit query with name: " + query.getName());
     queryCache.add(query);
     // Answers 201 with the query object that was added, wrapped in ApiResponse; no Location
     // header is set.
     return Response.status(Response.Status.CREATED).entity(new ApiResponse(query)).build();
   } catch(WebApplicationException ex) {
     throw ex;
   } catch(Exception ex) {
     Trace.error(ex);
     throw new InternalServerErrorException();
   }
  }

  @Path( "/audit/query/{queryid}" )
  @GET
  @Produces( "application/json" )
  @Summary( "Gets a saved audit query by ID." )
  @Description( "Gets a saved audit [Query](Query.html) by ID." )
  @Parameters( { 
     @Parameter(value="queryid", dataType = "String", description = "The query ID.") } )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.BAD_REQUEST), 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK, responseJSONFile="querylist.json")
  @Returns(Query.class)
  public Response getQuery(@PathParam("queryid") String queryId)
  {
   try {
     checkIsNotNull("queryId", queryId);
     // The cache lookup result is wrapped exactly as returned and answered with 200. Unlike update
     // and delete, this handler makes no separate existence check.
     return Response.status(Response.Status.OK).entity(new ApiResponse(QueryCache.getInstance().get(queryId))).build();
   } catch(WebApplicationException ex) {
     throw ex;
   } catch(Exception ex) {
     Trace.error(ex);
     throw new InternalServerErrorException();
   }
  }

  @Path( "/audit/query/{queryid}" )
  @PUT
  @Consumes ( "application/json" )
  @Produces( "application/json" )
  @Summary( "Updates a saved audit query by ID." )
  @Description( "Updates a saved audit [Query](Query.html) by ID." )
  @Parameters( { 
     @Parameter(value="queryid", dataType = "String", description = "The query ID."),
     @Parameter(type=Parameter.Type.body, dataType="String", description = "The query to update.")} )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.BAD_REQUEST), 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK, requestJSONFile="query.json", responseJSONFile="query.json")
  @Returns(Query.class)
  public Response updateQuery(Query query, @PathParam("queryid") String queryId, @Context UriInfo uriInfo)
  {
    // An unknown id gets 404 before anything is changed, so update is only called for an id the
    // cache already holds. The check sits outside the try block, so this 404 is not logged.
    if(QueryCache.getInstance().get(queryId) == null) { throw new WebApplicationException(Response.Status.NOT_FOUND); }
    try {
      // The path id replaces whatever id the body carries, so the body cannot point the update at
      // a different entry.
      query.setId(queryId);
      Trace.info("Updating audit query with ID: " + queryId);
      QueryCache.getInstance().update(queryId, query);
      // On success the answer is 201 with a Location header set to the request URI itself and no
      // body, rather than the updated query.
      return Response.created(uriInfo.getAbsolutePath()).build();
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  @Path( "/audit/query/{queryid}" )
  @DELETE
  @Produces( "application/json" )
  @Summary( "Deletes a saved audit query by ID." )
  @Description( "Deletes a saved audit [Query](Query.html) by ID." )
  @Parameters( { 
     @Parameter(value="queryid", dataType = "String", description = "The query ID to delete.")} )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.NO_CONTENT),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.BAD_REQUEST), 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  public Response deleteQuery(@PathParam("queryid") String queryId)
  {
    // An unknown id gets 404 before removal is attempted. A successful delete answers 204 with an
    // empty body.
    if(QueryCache.getInstance().get(queryId) == null) { throw new WebApplicationException(Response.Status.NOT_FOUND); }
    try {
      Trace.info("Deleting audit query with ID: " + queryId);
      QueryCache.getInstance().remove(queryId);
      return Response.status(Response.Status.NO_CONTENT).build();
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  //
  // Audit Trail
  //

  @Path( "/audit/fields" )
  @GET
  @Produces( "application/json" )
  @Summary( "Gets a list of auditable fields." )
  @Description( "Gets a list of auditable fields.  There are two types, one for summary where there is one aggregated record per message, and detailed, where there can be multiple records per message." )
  @Parameters({ @Parameter(value="summary", description = "Indicates that the fields should be for the summary (true), or detailed report (false).  Defaults to true.") })
  @ResponseCodes( { 
         @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
         @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
         @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @Returns(value = AuditField.class, isArray = true)
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK, query = "summary=true", responseJSONFile="auditfields.json")
  public Collection<AuditField> getFields(@DefaultValue("true") @QueryParam("summary") boolean summary)
  {
    // Lists the audit fields for summary reports, or for detailed reports when summary is false.
    // An absent summary parameter means true. A value that JAX-RS converts to false, meaning
    // anything but true in any case, selects the detailed fields.
    try {
      // Make sure we know about all the possible custom fields
      AuditTrailDataProvider.addCustomAttributes(AuditTrailDataProvider.getDistinctFieldValues("transaction_data", "AttributeName", null, null));

      // The attributes are fetched only after the custom-attribute refresh above. Attribute names
      // found in transaction_data since the last call are therefore already known to the provider
      // when this list is built.
      List<AuditTrailAttribute> attrs = AuditTrailDataProvider.getAttributes(summary);

      List<AuditField> fields = new ArrayList<AuditField>();
      // Each attribute becomes exactly one AuditField, in the provider's order. The field copies
      // the name, type, values URL, custom flag, select and condition expressions, and the
      // timestamp and binary flags.
      for(AuditTrailAttribute attr : attrs) {
        fields.add(new AuditField(attr.getName(), attr.getType(), attr.getValuesUrl(), attr.isCustom(), attr.getSelect(), attr.getCondition(), attr.isTimestampType(), attr.isBinaryType()));
      }
      return fields;
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  @Path( "/audit/values/{fieldname}" )
  @GET
  @Produces( "application/json" )
  @Summary( "Gets a list of values for a field." )
  @Description( "Gets a list of values for a field.  The list can be filtered with values matching __startsWith__." )
  @Parameters({ 
     @Parameter(value="fieldName", description = "The name of the field for which to obtain values."),
     @Parameter(value="startswith", dataType="String", required = false, description = "An optional parameter to return values starting with the supplied string.") })
  @ResponseCodes( { 
         @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
         @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
         @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @Returns(type="[String]", isArray=true)
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK,
      query = "startswith=inst",
      pathArgs = "fieldname=GATEWAYNAME",
      responseJSON = "[\"instance-1\", \"instance-2\"]" )
  public List<String> getFieldValues(@PathParam("fieldname") String fieldName, @QueryParam("startswith") String startsWith)
  {
    try {
      // The field lookup decides the status. An unknown field gives 404 and a field whose values
      // cannot be listed gives 400, each with a ServerError body naming the field. Both are thrown
      // inside the try block and pass through the first catch clause unchanged.
      AuditTrailAttribute attribute = AuditTrailDataProvider.getAttribute(fieldName);
      if(attribute == null) {
        ApiError error = new ServerError("Cannot list field values for [" + fieldName + "] as it does not exist");
        throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(new ApiResponse(error)).build());
      } else if(!attribute.getValuesAvailable()) {
        ApiError error = new ServerError("Cannot list field values for [" + fieldName + "]");
        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).build());
      }
      // startsWith is optional and is passed to the provider as it arrives, null included, when
      // the parameter is absent.
      return AuditTrailDataProvider.getDistinctFieldValues(attribute, startsWith);
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(UnavailableException ex) {
      Trace.error(ex);
      throw new ServiceUnavailableException();
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  @Path( "/audit" )
  @POST
  @Consumes ( "application/json" )
  @Produces( "application/json" )
  @Summary( "Search audit entries." )
  @Parameters( { 
     @Parameter(type=Parameter.Type.body, dataType = "Query", required=false, description = "The query to perform."),
     @Parameter(value="Range", dataType = "String", required = false, description = "Return results within range.  E.g.: items=[offset]-[limit]."),
     @Parameter(value="Sort", dataType = "String", required = false, description = "The field to sort and direction (+ ascending, - descending).  E.g.: name+"),
     @Parameter(value="Refresh", dataType = "String", required = false, description = "Force a refresh of any cached data.") } )
  @ResponseCodes( { 
         @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
         @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
         @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.BAD_REQUEST), 
         @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  public Response search(com.fenlefen.api.reports.audit.model.Query query,
                         @HeaderParam("Range") String range, @HeaderParam("Sort") String sort, @HeaderParam("Refresh") String refresh)
  {
    try {
      // Offset and limit stay at -1 unless a well-formed Range header is present, and the provider
      // then receives -1 for both.
      int offset = -1;
      int limit = -1;

      // Only the word true, in any case, forces fresh data. An absent header or any other value
      // lets cached results be used.
      boolean requestFreshData = refresh != null && refresh.equalsIgnoreCase("true");
      // Range has the form items=<first>-<second>, so items=10-29 gives offset 10 and limit 29. A
      // header that does not split into exactly two parts is ignored, for example items=5, or
      // items=-1-4, which splits into three parts. A non-numeric part throws
      // NumberFormatException, which reaches the final catch and becomes 500.
      if(range != null && range.startsWith("items=")) {
        String[] parts = range.substring(6).split("-");
        if(parts.length == 2) {
          Trace.info("get items: " + parts[0] + " - " + parts[1]);
          offset = Integer.parseInt(parts[0].trim());
          limit = Integer.parseInt(parts[1].trim());
        }
      }

      // Builds a comma-separated sort list from the Sort header. +name,-time becomes name ASC,time
      // DESC.
      String sorts = "";
      if(sort != null) {
        String [] parts = sort.split(",");
        for(String part : parts) {
          // Empty entries are skipped, so +a,,+b still gives a ASC,b ASC with no stray comma.
          if(part.length() == 0) { continue; }
          // The first character is always taken as the direction: a plus means ascending and any
          // other character means descending. An entry with no sign, such as name, is read as the
          // field ame in descending order.
          String direction = part.charAt(0) == '+' ? " ASC" : " DESC";

          if (sorts.length() > 0) {
      			sorts += ",";
      		}

          String field = part.substring(1);
          // Each sort field must be a known audit attribute. An unknown one aborts the whole
          // request with 400, which the first catch clause rethrows, so only known attribute names
          // ever reach the sort string.
          if(AuditTrailDataProvider.getAttribute(field) == null) {
            throw new BadRequestException();
          }

          sorts += field + direction;
        }
      }

      Response.ResponseBuilder respBuilder;
      // Summary queries go to the paged audit trail. Detailed queries fetch the details of a
      // single message instead, so Range and Refresh affect only the summary branch, although Sort
      // is still validated for both.
      if(query.getSummary()) {
        // The second Range number is passed straight through as the page size, not as an end
        // index. For example, items=10-29 asks for offset 10 with a page size of 29.
        int pageSize = limit;
        AuditTrailDataProvider.ResultSet results = AuditTrailDataProvider.getAuditTrail(query, sorts, requestFreshData, offset, pageSize);
        respBuilder = Response.ok(results).status(200);
        // Content-Range is built as offset, offset plus rows retrieved, and then the total. Offset
        // 10 with 20 rows retrieved out of 95 gives 10-30/95.
        respBuilder.header("Content-Range", Integer.toString(results.resultsOffset) + "-" +
                                            Integer.toString(results.resultsOffset + results.numResultsRetrieved) + "/" +
                                            Integer.toString(results.numResultsTotal));
      } else {
        // Only the value of the first condition in the first condition group is used, as the
        // detail key, with 0 as the second argument. The body therefore needs at least one group
        // holding at least one condition, or the exception raised becomes 500.
        respBuilder = Response.ok(AuditTrailDataProvider.getAuditDetails(query.getConditionGroups().get(0).getConditions().get(0).getValue(), 0));
      }

      return respBuilder.build();
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(UnavailableException ex) {
      Trace.error(ex);
      throw new ServiceUnavailableException();
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  @Path( "/audit/details/{auditId}" )
  @GET
  @Produces( "application/json" )
  @Summary( "Gets an audit message details." )
  @Description( "Gets an audit message details." )
  @Parameters({ 
     @Parameter(value="auditId", description = "The audit log ID")})
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.NO_CONTENT),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.BAD_REQUEST), 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.Returns(MessageDetails.class)
  public MessageDetails getDetails(@PathParam("auditId") int auditLogPointsID)
  {
    // The audit id is bound as an int path parameter. A null result from the DAO becomes 404, and
    // other DAO failures leave the handler unmapped because there is no try block.
    MessageDetails details = AuditTrailServiceDAO.getMessageDetails(auditLogPointsID);
    if(details == null) { throw new WebApplicationException(404); }
    return details;
  }

  @Path( "/audit/payload/{auditId}" )
  @GET
  @Produces( "application/octet-stream" )
  @Summary( "Gets an audit message payload." )
  @Description( "Gets an audit message payload." )
  @Parameters({ 
     @Parameter(value="auditId", description = "The audit log ID")})
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.NOT_FOUND),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @Returns(type="[Byte]", isArray=true)
  public byte[] getPayload(@PathParam("auditId") int auditLogPointsID)
  {
    // Returns the raw payload bytes as application/octet-stream. A null result from the DAO means
    // 404.
    byte[] payload = AuditTrailServiceDAO.getMessagePayload(auditLogPointsID);
    if(payload == null) { throw new WebApplicationException(404); }
    return payload;
  }

  @Path( "/alerts" )
  @GET
  @Produces( "application/json" )
  @Summary( "Gets a list of system alerts" )
  @Description( "Gets a list of system alerts." )
  @Parameters({ 
     @Parameter(value="from", description = "The amount of time in some range of months, days, weeks, hours, minutes.  E.g. 24h")})
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK), 
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) })
  @Returns(type="[{\"ALERTLEVEL\": \"ERROR\",\"MESSAGE\": \"Missing identifier\",\"ID\": \"1\",\"ALERTTIMESTAMP\": \"13:19:53.191\"}]")
  public List<Map<String,Object>> getSystemAlerts(@DefaultValue("24h") @QueryParam("from") String from)
  {
      // from defaults to 24h when absent, and the null check runs before the try block. The value
      // is parsed by the WebDate constructor, and any failure there is logged and becomes 500
      // through the generic catch.
      checkIsNotNull("from", from);
      try {
        WebDate fromDate = new WebDate(from);
        return AlertServiceDAO.getSystemAlerts(fromDate);
      } catch(WebApplicationException ex) {
        throw ex;
      } catch(Exception ex) {
        Trace.error(ex);
        throw new InternalServerErrorException();
      }
  }

  @Path( "/alerts/{messageId}" )
  @GET
  @Produces( "application/json" )
  @Summary( "Gets alerts for a message by ID." )
  @Description( "Gets alerts for a message by ID." )
  @Parameters({ 
     @Parameter(value="messageId", description = "The message ID.")})
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK), 
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @Returns(type="[String]", isArray=true)
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK,
      query = "startswith=inst",
      pathArgs = "messageId=Id-d5cb15fb-e4ac-4ce4-9c3a-27e9f04b2c69",
      responseJSON = "[\"instance-1\", \"instance-2\"]" )
  public List<Map<String,Object>> getAlerts(@PathParam("messageId") String messageID)
  {
      // Alerts for one message id come straight from the DAO. Only a null id is rejected, with
      // 400.
      checkIsNotNull("messageId", messageID);
      try {
        return AlertServiceDAO.getMessageAlerts(messageID);
      } catch(WebApplicationException ex) {
        throw ex;
      } catch(Exception ex) {
        Trace.error(ex);
        throw new InternalServerErrorException();
      }
  }

  @Path( "/schedule" )
  @GET
  @Produces( "application/json" )
  @Summary( "Gets a list of all the scheduled reports." )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK), 
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @Returns(value = Report.class, isArray = true)
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK, responseJSONFile="reports.json")
  public Collection<Report> getReports()
  {
    // Lists every report in ReportCache. No error mapping is applied, so failures propagate as
    // thrown.
    return ReportCache.getInstance().getAll();
  }

  @Path( "/generate" )
  @POST
  @Consumes ( "application/json" )
  @Produces( "application/json" )
  @Summary( "Creates a job to manually generate a report." )
  @Description( "Report generation begins immediately, ignoring the schedule settings.  The response contains an job \"id\" identifier.  The identifier is used to query the status of the job." )
  @Parameters( { 
    @Parameter(type=Parameter.Type.body, description = "The report to generate"),} )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.BAD_REQUEST), 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK, requestJSONFile="reportnoid.json", responseJSON = "{\"type\":\"pdf\",\"status\":\"running\",\"id\":\"systems-1day-20130628\"}")
  public String generateReport(Report report)
  {
      try {
        // Forces the report to run at once, whatever schedule it carries. The body must include a
        // schedule value, because equals is called on it.
        if(!report.getScheduled().equals("now")) {
          report.setScheduled("now");
        }

        // The response JSON is built by string concatenation. Type pdf and job id
        // systems-1day-20130628 give
        // {"type":"pdf","status":"running","id":"systems-1day-20130628"}. The status is fixed at
        // running and is not read from the job.
        String result = "{\"type\":\"" + report.getType() + "\"";
        result += ",\"status\":\"running\"";
        // scheduleReport runs while the string is being built. If it throws, no audit entry is
        // written and no partial result is returned.
        result += ",\"id\":\"" + Reporter.getInstance().scheduleReport(report) + "\"}";

        // The audit metadata records the report's own id, not the job id returned to the client,
        // together with its group, date range and schedule. After the step above, that schedule is
        // always now.
        HashMap<String,String> auditMeta = new HashMap<String,String>();
        auditMeta.put("id", report.getId());
        auditMeta.put("reportGroup", report.getReportGroup());
        auditMeta.put("fromDate", report.getFromDate());
        auditMeta.put("toDate", report.getToDate());
        auditMeta.put("schedule", report.getScheduled());
        Audit.write("Generating report " + report.getName(), 1802, "N/A", "success","", auditMeta);
        return result;
      } catch(WebApplicationException ex) {
        throw ex;
      } catch(UnsupportedOperationException ex) {
        Trace.error(ex);
        throw new BadRequestException();
      } catch(Exception ex) {
        Trace.error(ex);
        throw new InternalServerErrorException();
      }
  }

  @Path( "/generate/{jobid}" )
  @GET
  @Produces( "application/json" )
  @Summary( "Polls the status of a report generation job." )
  @Description( "The job identifier is returned from the [generate report](#ReportsResourcegenerateReport) method." )
  @Parameters( { 
    @Parameter(value="jobid", description = "The job identifier"), } )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK, pathArgs = "jobid=systems-1day-20130628", responseJSON = "{\"id\":\"systems-1day-20130628\", \"type\":\"pdf\", \"status\":\"complete\"}")
  public String getGenerateReportStatus(@PathParam("jobid") String jobId)
  {
      try {
        checkIsNotNull("jobid", jobId);
        // The status text from Reporter is returned unchanged as the JSON body; this handler does
        // not parse or check it.
        return Reporter.getInstance().getScheduleReportStatus(jobId);
      } catch(WebApplicationException ex) {
        throw ex;
      } catch(Exception ex) {
        Trace.error(ex);
        throw new InternalServerErrorException();
      }
  }

  @Path( "/download/pdf/{jobid}" )
  @GET
  @Produces( "application/pdf" )
  @Summary( "Downloads a PDF from the result of a completed report generation job." )
  @Description( "The job identifier is returned from the [generate report](#ReportsResourcegenerateReport) method.  The job "
        + "must be complete.  Ensure the job is complete by first (checking the job status)[#ReportsResourcegetGenerateReportStatus]." )
  @Parameters( { 
     @Parameter(value="jobid", description = "The job identifier") } )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  public Response getGeneratedPDF(@PathParam("jobid") String jobId)
  {
      try {
        // The file is found and checked while the response is being built. Its bytes are read
        // later, when the JAX-RS runtime writes the StreamingOutput.
        return Response.ok(getGeneratedReport(jobId)).build();

      } catch(WebApplicationException ex) {
        throw ex;
      } catch(Exception ex) {
        Trace.error(ex);
        throw new InternalServerErrorException();
      }
   }

  @Path( "/download/csv/{jobid}" )
  @GET
  @Produces( "text/csv" )
  @Summary( "Downloads a CSV from the result of a completed report generation job." )
  @Description( "The job identifier is returned from the [generate report](#ReportsResourcegenerateReport) method.  The job "
        + "must be complete.  Ensure the job is complete by first (checking the job status)[#ReportsResourcegetGenerateReportStatus]." )
  @Parameters( { 
    @Parameter(value="jobid", description = "The job identifier") } )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  public Response getGeneratedCSV(@PathParam("jobid") String jobId)
  {
      try {
        // The job id is HTML-escaped only for the Content-Disposition filename, so a&b becomes
        // a&amp;b.csv. The lookup still uses the unescaped id.
        String fileNameEscapeHtml = org.apache.commons.lang.StringEscapeUtils.escapeHtml(jobId);

        return Response
                .ok(getGeneratedReport(jobId))
                .header("Content-Disposition", "attachment;filename=" + fileNameEscapeHtml + ".csv")
                .build();

      } catch(WebApplicationException ex) {
        throw ex;
      } catch(Exception ex) {
        Trace.error(ex);
        throw new InternalServerErrorException();
      }
  }

  /**
   * Maps a job id to its output file and wraps the file in a StreamingOutput. Both download
   * endpoints use it, and they differ only in content type and headers.
   */
  private StreamingOutput getGeneratedReport(final String jobId)
  {
      try {
        checkIsNotNull("jobid", jobId);
        // The file path joins the configured generateProcessTemp directory and the file name
        // Reporter holds for the job, using the platform separator.
        Reporter.ReporterConfig config = Reporter.getInstance().getConfig();
        String fileName = Reporter.getInstance().getJobFileName(jobId);
        // A job with no file name gives 404 with an empty body, as does a name whose file is not
        // in the directory. Each case is logged before the 404 is thrown.
        if(fileName == null) {
          Trace.error("Filename not found for jobId: " + jobId);
          throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
        }
        final File file = new File(config.generateProcessTemp + File.separator + fileName);
        if (!file.exists()) {
          Trace.error("File does not exist: " + file.getCanonicalPath());
          throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
        }
        // The file's existence is checked now, but the file is opened only when write runs. A file
        // removed in between surfaces as an IOException while the response is being sent.
        return new StreamingOutput() {

          @Override
          public void write(OutputStream output) throws IOException, WebApplicationException {
            FileInputStream fis = null;
            try {
              fis = new FileInputStream(file);
              // Copies the file in 1024-byte chunks until read reports no more bytes, writing only
              // the bytes actually read each time.
              byte[] buff = new byte[1024];
              int nread =0;
              while((nread = fis.read(buff)) > 0) {
                output.write(buff, 0, nread);
              }
            } finally {
              // The input stream is closed in finally even when writing to the client fails. The
              // output stream is not closed here.
              if (fis != null) fis.close();
            }
         }
        };
      } catch(WebApplicationException ex) {
        throw ex;
      } catch(Exception ex) {
        Trace.error(ex);
        throw new InternalServerErrorException();
      }
  }

  @Path( "/schedule" )
  @POST
  @Consumes ( "application/json" )
  @Produces( "application/json" )
  @Summary( "Creates a scheduled report." )
  @Description( "Reports can be scheduled to run periodically." )
  @Parameters( { 
     @Parameter(type=Parameter.Type.body, description = "The report to schedule") } )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.CREATED),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.BAD_REQUEST),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)} )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.CREATED, requestJSONFile="reportnoid.json", responseJSONFile="report.json")
  @Returns(Report.class)
  public Response createReport(Report report)
  {
    try {
      // A report scheduled for now runs at once and is not stored in ReportCache. Any other
      // schedule value stores the report for later runs. A null schedule makes equals throw, and
      // the request ends as 500.
      if(report.getScheduled().equals("now")) {
        Reporter.getInstance().scheduleReport(report);
      } else {
        ReportCache reportCache = ReportCache.getInstance();
        // Only the storing branch refuses a body that carries an id, returning 409 directly; the
        // run-now branch accepts one.
        if(report.getId() != null) {
          ApiError error = new ConflictError("A report with that id already exists");
          return Response.status(Response.Status.CONFLICT).entity(new ApiResponse(error)).build();
        }
        reportCache.put(report);
      }
      // The audit entry is written for both branches, after the report has been run or stored. Its
      // id is read after put, so it holds whatever id the report carries at that point.
      HashMap<String,String> auditMeta = new HashMap<String,String>();
      auditMeta.put("id", report.getId());
      auditMeta.put("reportGroup", report.getReportGroup());
      auditMeta.put("fromDate", report.getFromDate());
      auditMeta.put("toDate", report.getToDate());
      auditMeta.put("schedule", report.getScheduled());
      Audit.write("Created scheduled report: " + report.getName(), 1800, "N/A", "success","", auditMeta);
      // Answers 201 with the report object itself as the entity. Unlike the query endpoints it is
      // not wrapped in ApiResponse, and no Location header is set.
      return Response.status(Response.Status.CREATED).entity(report).build();
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(UnsupportedOperationException ex) {
      Trace.error(ex);
      throw new BadRequestException();
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  @Path( "/schedule/{reportid}" )
  @GET
  @Produces( "application/json" )
  @Summary( "Gets a scheduled report by ID." )
  @Parameters( { 
    @Parameter(value="reportid", description = "The report identifier.") } )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK, pathArgs = "reportid=Id-0001372322567916-ffffffffec92eba7-1", responseJSONFile="report.json")
  @Returns(Report.class)
  public Report getReport(@PathParam("reportid") String reportId)
  {
    try {
      checkIsNotNull("reportId", reportId);
      // Returns the cache entry as the lookup gives it. The null check above rejects only a
      // missing path value, not an unknown id.
      return ReportCache.getInstance().get(reportId);
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  @Path( "/schedule/{reportid}" )
  @PUT
  @Consumes ( "application/json" )
  @Produces( "application/json" )
  @Summary( "Updates a scheduled report by ID." )
  @Parameters( { 
    @Parameter(type=Parameter.Type.body, description = "The report."),
    @Parameter(value="reportid", description = "The report identifier.")} )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK, pathArgs = "reportid=Id-0001372322567916-ffffffffec92eba7-1", requestJSONFile="report.json", responseJSONFile="report.json")
  @Returns(Report.class)
  public Report updateReport(@PathParam("reportid") String reportId, Report report)
  {
    // An unknown id gets 404 before any write. After that the path id replaces the body's id, put
    // overwrites the stored entry, and the body is returned as saved.
    if(ReportCache.getInstance().get(reportId) == null) { throw new WebApplicationException(Response.Status.NOT_FOUND); }
    try {
      report.setId(reportId);
      ReportCache.getInstance().put(report);
      return report;
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  @Path( "/schedule/{reportid}" )
  @DELETE
  @Produces( "application/json" )
  @Summary( "Deletes a scheduled report by ID." )
  @Parameters( { 
     @Parameter(value="reportid", description = "The report identifier.") } )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.NO_CONTENT),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  public Response deleteReport(@PathParam("reportid") String reportId)
  {
    if(ReportCache.getInstance().get(reportId) == null) { throw new WebApplicationException(Response.Status.NOT_FOUND); }
    try {
      ReportCache.getInstance().remove(reportId);
      // The deletion is audited only after remove returns without throwing, so a failed removal
      // leaves no audit entry.
      Audit.write("Deleted report with id " + reportId, 1801, "N/A", "success","");
      return Response.status(Response.Status.NO_CONTENT).build();
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  @Path( "/custom" )
  @GET
  @Produces( "application/json" )
  @Summary( "Gets a list of reports." )
  @Description( "The list of custom reports includes the system default reports." )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK, responseJSONFile="customreports.json")
  @Returns(value = CustomReport.class, isArray = true)
  public Collection<CustomReport> getCustomReports()
  {
    // Returns every report held in CustomReportCache, unwrapped and with no error mapping.
    return CustomReportCache.getInstance().getAll();
  }

  @Path( "/custom" )
  @POST
  @Consumes ( "application/json" )
  @Produces( "application/json" )
  @Summary( "Create a report." )
  @Description( "A report is available in Analytics as one of the main tabs." )
  @Parameters( { 
     @Parameter(type=Parameter.Type.body, description = "The report to create.") } )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode(value=Response.Status.CONFLICT, description ="A report with that ID already exists"), 
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK, requestJSONFile="customreportnoid.json", responseJSONFile="customreport.json")
  @Returns(CustomReport.class)
  public CustomReport createCustomReport(CustomReport report)
  {
    try {
      CustomReportCache cache = CustomReportCache.getInstance();
      // Unlike createReport, the 409 for a body with an id is thrown rather than returned. The
      // first catch rethrows it, so the ConflictError body still reaches the client.
      if(report.getId() != null) {
        ApiError error = new ConflictError("A report with that id already exists");
        throw new WebApplicationException(Response.status(Response.Status.CONFLICT).entity(new ApiResponse(error)).build());
      }
      // Only the id is checked before storing; two custom reports may share a name.
      cache.put(report);
      return report;
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  @Path( "/custom/{reportid}" )
  @GET
  @Produces( "application/json" )
  @Summary( "Gets a report by ID." )
  @Parameters( { 
     @Parameter(value="report", description = "The report to create.") } )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK, pathArgs = "reportid=api-services-clients-of", responseJSONFile="customreport.json")
  @Returns(CustomReport.class)
  public CustomReport getCustomReport(@PathParam("reportid") String reportId)
  {
    try {
      checkIsNotNull("reportId", reportId);
      // Returns whatever the cache yields for the id. Only a missing path value is rejected.
      return CustomReportCache.getInstance().get(reportId);
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  @Path( "/custom/{reportid}" )
  @PUT
  @Consumes ( "application/json" )
  @Produces( "application/json" )
  @Summary( "Updates a report by ID." )
  @Parameters( { 
    @Parameter(type=Parameter.Type.body, description = "The report to update.") } )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.NOT_FOUND),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK, pathArgs = "reportid=api-services-clients-of", requestJSONFile="customreport.json", responseJSONFile="customreport.json")
  @Returns(CustomReport.class)
  public CustomReport updateReport(CustomReport report, @PathParam("reportid") String reportId)
  {
    // Same check-then-overwrite flow as the scheduled-report update, but against
    // CustomReportCache. The path id replaces the body's id, and the two Java overloads differ
    // only in parameter order.
    if(CustomReportCache.getInstance().get(reportId) == null) { throw new WebApplicationException(Response.Status.NOT_FOUND); }
    try {
      report.setId(reportId);
      CustomReportCache.getInstance().put(report);
      return report;
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }

  @Path( "/custom/{reportid}" )
  @DELETE
  @Produces( "text/plain" )
  @Summary( "Deletes a report by ID." )
  @Parameters( { 
     @Parameter(value="report", description = "The report to update.") } )
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.NO_CONTENT),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  public Response deleteCustomReport(@PathParam("reportid") String reportId)
  {
    // An unknown id gets 404 before removal. Unlike deleteReport, no audit entry is written.
    if(CustomReportCache.getInstance().get(reportId) == null) { throw new WebApplicationException(Response.Status.NOT_FOUND); }
    try {
      CustomReportCache.getInstance().remove(reportId);
      return Response.status(Response.Status.NO_CONTENT).build();
    } catch(WebApplicationException ex) {
      throw ex;
    } catch(Exception ex) {
      Trace.error(ex);
      throw new InternalServerErrorException();
    }
  }
  
  
  @Path( "/metrics/processes" )
  @GET
  @Produces( "application/json" )
  @Summary( "Gets a list of processes available to query." )
  @Parameters({ @Parameter(value="query", required = false, description = "Optional query string") })
  @ResponseCodes( { 
    @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
    @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
    @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @Returns(type="[{\"value\":\"instance-1\"}]")
  public Collection<Map<String,String>> getProcessNames(@QueryParam("value") String query)
  {
    // The filter is read from a query parameter called value and may be null. The provider's
    // result is returned with no error mapping.
    return MetricsDataProvider.getProcessNames(query);
  }

  @Path( "/metrics/processgroups" )
  @GET
  @Produces( "application/json" )
  @Summary( "Gets a list of process groups available to query." )
  @Parameters({ @Parameter(value="query", required = false, description = "Optional query string") })
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @Returns(type="[{\"value\":\"DMZ\"}]")
   public Collection<Map<String,String>> getProcessGroupNames(@QueryParam("value") String query)
  {
    // Same as the process-name lookup but for process groups: the optional value filter goes
    // straight to the provider.
    return MetricsDataProvider.getProcessGroupNames(query);
  }

  @Path( "/metrics/groups/{typeName}" )
  @GET
  @Produces( "application/json" )
  @Summary( "Gets a list of process groups." )
  @Parameters({ 
     @Parameter(value="typeName", description = "The metric group type name"),
     @Parameter(value="query", required = false, description = "Optional query string") })
  @ResponseCodes( { 
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK),
     @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.SERVICE_UNAVAILABLE , description = "Analytics is disabled.  See logs for more information."),
     @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) } )
  @Returns(type="Collection<Map<String,String>>")
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK,
      pathArgs = "typeName=SystemOverview",
      responseJSON = "[{\"value\":\"System overview\"}]" )
  public Collection<Map<String,String>> getMetricGroups(@PathParam("typeName") String typeName, @QueryParam("value") String query)
  {
    // typeName from the path and the optional value filter go straight to the provider, with no
    // null check and no error mapping.
    return MetricsDataProvider.getGroupNames(typeName, query);
  }
  
  @Path("/currentuser")
  @GET
  @Produces( "application/json" )
  @Summary( "return the current logged in user in a User object" )
  @Description( "returns the current logged in user in a User object" )
  @ResponseCodes( { 
    @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.OK), 
    @com.fenlefen.api.annotations.md.ResponseCode( value = Response.Status.NOT_FOUND , description = "Analytics is disabled"),
    @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.BAD_REQUEST) , 
    @com.fenlefen.api.annotations.md.ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)} )
  @com.fenlefen.api.annotations.md.HTTPExample( value = Response.Status.OK)
  @Returns(com.fenlefen.common.apiserver.model.User.class)
  public ApiResponse<com.fenlefen.common.apiserver.model.User>  getCurrentUser(@Context HttpHeaders receivedHeaders)
  {
    // Builds the profile in three stages, each with its own error mapping: parse the Basic
    // Authorization header, look up the user by name, then copy the stored identity attributes
    // onto a User object.
    String authHeader = "";
    boolean isEnabled = true;
    com.fenlefen.common.apiserver.model.User userObject = new com.fenlefen.common.apiserver.model.User();
    UsernameAuthN.UserCredentials userCredentials = null;
    
    try
    {
      List<String> authHeaders = receivedHeaders.getRequestHeader( "Authorization" );
      // Only the first Authorization header is read. A missing header leaves authHeader null and a
      // blank one is never parsed, so both fall through to the 400 check below.
      authHeader = ( authHeaders != null && authHeaders.size() > 0 ) ? authHeaders.get( 0 ) : null;
      if(!StringUtils.isBlank( authHeader ))
      	userCredentials = HttpBasicAuthN.parse( authHeader );
    } catch(Exception ex)
    {
      // A header that cannot be parsed is logged and answered as 400 with an Invalid Basic
      // Authentication header body, rather than 500.
      Trace.error( ex );
      ApiError error = new ServerError( "Invalid Basic Authentication header" );
      throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( new ApiResponse( error ) ).build() );
    }

    // A null or empty header, missing credentials, or credentials whose username or password check
    // fails all give the same 400. The conditions are ordered so that no later call runs on a null
    // value.
    if(authHeader == null || (authHeader.length() < 1) || (userCredentials == null) || (!userCredentials.validPassword()) || (!userCredentials.validUsername()) ){
      ApiError error = new ServerError( "Invalid Basic Authentication header" );
      throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( new ApiResponse( error ) ).build() );
    }
      
    com.fenlefen.store.user.User user = null;
    try
    {
      user = UserStore.getUser(userCredentials.getUsername());
      // An unknown username is not an error. The answer is 200 with a User holding only the login
      // name from the header, and setEnabled is never called on it.
      if(null == user)
      {
        userObject.setLoginName( userCredentials.getUsername());
        return new ApiResponse<com.fenlefen.common.apiserver.model.User>( userObject );
      }
    }
    catch(WebApplicationException webEx)
    {
      throw webEx;
    } 
    catch(Exception ex)
    {
      Trace.error( ex );
      throw new InternalServerErrorException();
    }
    
    // we got a huge hashmap but with a list contaiing one identity attribute, so need to unwind this
    try
    {
      // From here the user exists in the store, and the login name comes from the stored user
      // rather than from the header.
      userObject.setLoginName( user.getName() );
      java.util.Map<String,List<IdentityAttribute>> mapAttributes = user.getAttributes();
      // Each attribute key is matched case-insensitively against a fixed set of setters. Only the
      // first value of each list is used, empty lists are skipped, and keys outside the set are
      // ignored.
      for ( Map.Entry<String,List<IdentityAttribute>> entry : mapAttributes.entrySet() ){
        List<IdentityAttribute>value = entry.getValue();
        String keyName = entry.getKey();
        //only retrieve the first elemt of this list
        if(value.size() >0){
          IdentityAttribute identityAttr = value.get( 0 );
           if(keyName.equalsIgnoreCase( "createdOn" )){
              // createdOn must be a decimal long. A non-numeric value throws, and the whole
              // request ends as 500.
              userObject.setCreatedOn( Long.parseLong(identityAttr.getValue()));
            }else if(keyName.equalsIgnoreCase( "description" )){
              userObject.setDescription( identityAttr.getValue() );
            }else if(keyName.equalsIgnoreCase( "dn" )){
              userObject.setDn( identityAttr.getValue() );
            }else if(keyName.equalsIgnoreCase( "email" )){
              userObject.setEmail( identityAttr.getValue() );
            }else if(keyName.equalsIgnoreCase( "id" )){
              userObject.setId( identityAttr.getValue() );
            }else if(keyName.equalsIgnoreCase( "image" )){
              userObject.setImage( identityAttr.getValue() );
            }else if(keyName.equalsIgnoreCase( "mobile" )){
              userObject.setMobile( identityAttr.getValue() );
            }else if(keyName.equalsIgnoreCase( "name" )){
              userObject.setName( identityAttr.getValue() );
            }else if(keyName.equalsIgnoreCase( "organizationId" )){
              userObject.setOrganizationId( identityAttr.getValue() );
            }else if(keyName.equalsIgnoreCase( "phone" )){
              userObject.setPhone( identityAttr.getValue() );
            }else if(keyName.equalsIgnoreCase( "role" )){
              userObject.setRole( identityAttr.getValue() );
            }else if(keyName.equalsIgnoreCase( "state" )){
              userObject.setState( identityAttr.getValue() );
            }else if(keyName.equalsIgnoreCase( "type" )){
              userObject.setType( identityAttr.getValue() );
            }else if(keyName.equalsIgnoreCase( "enabled" )){
              // enabled is true for true in any case or for exactly 1, and false for any other
              // value. A user with no enabled attribute stays enabled, because isEnabled starts as
              // true.
              isEnabled = (identityAttr.getValue().equalsIgnoreCase("true") || identityAttr.getValue().equals("1")) ? true :false;
            }
        }
      }
      userObject.setEnabled( isEnabled );
    } catch(Exception ex)
    {
      Trace.error( ex );
      throw new InternalServerErrorException();
    }
    return new ApiResponse<com.fenlefen.common.apiserver.model.User>( userObject );
    
  }

  /**
   * Shared guard that rejects only null, so an empty string passes. The 400 carries a
   * ValidationError body, for example Parameter, 'from' not specified. It throws
   * WebApplicationException, so it keeps its 400 whether called inside or outside a caller's try
   * block.
   */
  private static void checkIsNotNull(String parameterName, Object item) {
    if(item == null) {
      ApiError error = new ValidationError("Parameter, '" + parameterName + "' not specified");
      throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).build());
    }
  }
}
