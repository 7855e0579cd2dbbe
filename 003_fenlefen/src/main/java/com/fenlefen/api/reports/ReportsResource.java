package com.fenlefen.api.reports;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ConflictError;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.common.WebDate;
import com.fenlefen.api.reports.audit.model.Condition;
import com.fenlefen.api.reports.audit.model.ConditionGroup;
import com.fenlefen.api.reports.audit.model.Query;
import com.fenlefen.api.reports.audit.model.QueryCache;
import com.fenlefen.api.reports.metrics.db.MetricsDataProvider;
import com.fenlefen.api.reports.metrics.model.CustomReport;
import com.fenlefen.api.reports.metrics.model.CustomReportCache;
import com.fenlefen.api.reports.metrics.model.MetricField;
import com.fenlefen.api.reports.metrics.model.MetricTimeline;
import com.fenlefen.api.reports.metrics.model.Report;
import com.fenlefen.api.reports.metrics.model.ReportCache;
import com.fenlefen.reporting.reporter.Reporter;
import com.fenlefen.reporting.reporter.alerts.AlertServiceDAO;
import com.fenlefen.reporting.reporter.audit.AuditTrailAttribute;
import com.fenlefen.reporting.reporter.audit.AuditTrailDataProvider;
import com.fenlefen.reporting.reporter.audit.AuditTrailServiceDAO;
import com.fenlefen.reporting.reporter.audit.MessageDetails;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.UnavailableException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

/**
 * The ReportsResource class provides a RESTful API to retrieve Reporting and Audit trail information
 */

@Path("/reports")

public class ReportsResource
{
	//==================
	//=  Metric Routes =
	//==================
	//
	// These routes obtain information from the reporting database.
	//
	/**
	 * Returns OK to indicate the server is listening to /reports/metrics
	 * 
	 * @return a status message "OK"
	 */
	@GET
	@Path("/metrics")
	@Produces({MediaType.TEXT_PLAIN})
	public String getOk()
	{
		return "OK";
	}
	
	
	/**
	 * Returns a list of metric fields the server is configured to report on.
	 * 
	 * @param metricGroupType
	 * @return a collection of groups
	 */
	@GET
	@Path("/metrics/fields")
	@Produces({MediaType.APPLICATION_JSON})
    public ApiResponse<Collection<MetricField>> getMetricFields(@QueryParam("metricGroupType") String metricGroupType) {
        try {
            checkIsNotNull("metricGroupType", metricGroupType);
            return new ApiResponse<Collection<MetricField>>(MetricsDataProvider.getFields(metricGroupType));
        } catch (WebApplicationException wex) {   
            throw wex;
        } catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
    }
	
	
	/**
	 * Returns a summary metrics for one or more of elements of the specified type.
	 * 
	 * @param id the metric id
	 * @param level
	 * @return a collection of metrics
	 */
	@GET
	@Path("/metrics/summary/{id}/{level}")
	@Produces({MediaType.APPLICATION_JSON})	
	public ApiResponse<Collection<Map<String, Object>>> getMetricSummary(@PathParam("id") String id, @PathParam("level") String level, @Context UriInfo uriInfo)
	{
		try
		{
			Map<String, String> query = new HashMap<String, String>();
		
			for(Map.Entry<String, List<String>> param: uriInfo.getQueryParameters().entrySet())
			{
				query.put(param.getKey(), param.getValue().get(0));
			}
		    checkIsNotNull("from", query.get("from"));
		    checkIsNotNull("to", query.get("to"));
		
			query.put("id", id);
			query.put("level", level);		
			return new ApiResponse<Collection<Map<String, Object>>>(MetricsDataProvider.getGroupSummaryReport(query));

		} catch (IllegalArgumentException ie) {
        	return new ApiResponse<Collection<Map<String, Object>>>(new ArrayList<Map<String, Object>>());

        } catch (WebApplicationException wex) {
			throw wex;
		}
		catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}

	
	/**
	 * Returns a time series of a specific metric.
	 * 
	 * @param id the metric id
	 * @param level
	 * @param seriesName
	 * @param uriInfo
	 * @return a collection of metrics
	 */
	@GET
	@Path("/metrics/timeline/{id}/{level}/{seriesName}")
	@Produces({MediaType.APPLICATION_JSON})	
	public ApiResponse<MetricTimeline<Long, Integer>> getMetricTimeline(
			@PathParam("id") String id,
			@PathParam("level") String level,
			@PathParam("seriesName") String seriesName,
			@Context UriInfo uriInfo)
	{
		try
		{
			Map<String, String> query = new HashMap<String, String>();
		
			for(Map.Entry<String, List<String>> param: uriInfo.getQueryParameters().entrySet())
			{
				query.put(param.getKey(), param.getValue().get(0));
			}
		    checkIsNotNull("from", query.get("from"));
		    checkIsNotNull("to", query.get("to"));
		
			query.put("id", id);
			query.put("level", level);		
			query.put("name", seriesName);
			return new ApiResponse<MetricTimeline<Long, Integer>>(MetricsDataProvider.getTimelineReport(query));

		} catch (IllegalArgumentException ie) {
			Trace.debug(ie);
			return new ApiResponse<MetricTimeline<Long, Integer>>(new MetricTimeline<Long, Integer>("unknown"));

        } catch (WebApplicationException wex) {
			throw wex;
		}
		catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}

	
	//================
	//=  Audit Routes =
	//================
	
	/**
	 * Returns a list of previously saved audit queries.
	 * 
	 * @return a list of queries
	 */
	@GET
	@Path("/audit/query")
	@Produces(MediaType.APPLICATION_JSON)
	public Collection<Query> getQueries()
	{	
		return QueryCache.getInstance().getAll(); 
	}
	
	
	/**
	 * Creates an audit query.
	 * 
	 * @param query the query
	 * @return status of created query
	 */
	@POST
	@Path("/audit/query/")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response createQuery(Query query) {
		
		try {
			checkIsNotNull("Query.name", query.getName());
			
			QueryCache queryCache = QueryCache.getInstance();
			
			if ((query.getId() != null) || (queryCache.queryExists(query.getName())) ) {
	            ApiError error = new ConflictError("A query with that name already exists");
	            return Response.status(Status.CONFLICT).entity(new ApiResponse<ApiError>(error)).build();
	        }
			queryCache.put(query);
			
			return Response.status(Status.CREATED).entity(new ApiResponse<Query>(query)).build();
		} catch (WebApplicationException wex) {
			throw wex;
		} catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}
	
	
	/**
	 * Retrieves a saved audit query.
	 * 
	 * @param id the query id
	 * @return the query
	 */
	@GET
	@Path("/audit/query/{queryid}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getQuery(@PathParam("queryid") String id)
	{
	try {
		checkIsNotNull("queryId", id);
		return Response.status(Status.OK).entity(new ApiResponse<Query>(QueryCache.getInstance().get(id))).build();
	} catch (WebApplicationException wex) {
		throw wex;
	} catch (Exception e) {
        Trace.error(e);
        ApiError error = new ServerError(e.toString());
        throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
    }	
	
	}

	
	/**
	 * Updates a saved audit query.
	 * 
	 * @param query the query object
	 * @param id the query id
	 * @param uriInfo context information for the component
	 * @return a response indicating success or failure of the update.
	 */
	@PUT
	@Path("/audit/query/{queryid}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response updateQuery(Query query, @PathParam("queryid") String id, @Context UriInfo uriInfo)
	{
		if (QueryCache.getInstance().get(id) == null)
			throw new WebApplicationException(Status.NOT_FOUND);
		
		try
		{
			query.setId(id);			
            QueryCache.getInstance().put(query);
			
			return Response.created(uriInfo.getAbsolutePath()).build();
		} catch (WebApplicationException wex) {
			throw wex;
		} catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}
	
	
	/**
	 * Deletes the specified query id.
	 * 
	 * @param id the query id
	 * @return a status code indicating whether the operation was successful.
	 */
	@DELETE
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Produces({MediaType.TEXT_PLAIN})
	@Path("/audit/query/{queryid}")
	public Response deleteQuery(@PathParam("queryid") String id)
	{
		if (QueryCache.getInstance().get(id) == null)
			throw new WebApplicationException(Status.NOT_FOUND);
		try
		{
	        QueryCache.getInstance().remove(id);
			return Response.status(Status.NO_CONTENT).build();
		} catch (WebApplicationException wex) {
			throw wex;
		} catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}

	
	// *******************************************
	//
	//	These next routes are used to support the generation of search queries
	//
	// *******************************************
	@GET
	@Path("/audit/fields")
	@Produces({MediaType.APPLICATION_JSON})
	public List<AuditTrailAttribute> getFields(@DefaultValue("true") @QueryParam("summary") boolean summary)
	{
		try {
			getCustomFields(null); // Force custom fields to be added


				return AuditTrailDataProvider.getAttributes(summary);
		} catch (WebApplicationException wex) {
			throw wex;
		} catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}
	
	@GET
	@Path("/audit/customfields")
	@Produces({MediaType.APPLICATION_JSON})
	public List<String> getCustomFields(@QueryParam("startswith") String startsWith)
	{
		try {
				List<String> items = AuditTrailDataProvider.getDistinctFieldValues("transaction_data", "AttributeName", startsWith, null);
				AuditTrailDataProvider.addCustomAttributes(items);

				return items;

		} catch (WebApplicationException wex) {
			throw wex;
		} catch (UnavailableException ue) {
            ApiError error = new ServerError(ue.toString());
            throw new WebApplicationException(Response.status(Status.SERVICE_UNAVAILABLE).entity(new ApiResponse<ApiError>(error)).build());
		} catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}
	
	@GET
	@Path("/audit/values/{fieldname}")
	@Produces({MediaType.APPLICATION_JSON})
	public List<String> getFieldValues(@PathParam("fieldname") String fieldName, @QueryParam("startswith") String startsWith)
	{
		try
		{
	        	AuditTrailAttribute attr = AuditTrailDataProvider.getAttribute(fieldName);
	        	if (attr == null) {
	                ApiError error = new ServerError("Cannot list field values for [" + fieldName + "] as it does not exist");
	                throw new WebApplicationException(Response.status(Status.NOT_FOUND).entity(new ApiResponse<ApiError>(error)).build());
	        	}
	        	if (!attr.getValuesAvailable()) {
	                ApiError error = new ServerError("Cannot list field values for [" + fieldName + "]");
	                throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).build());
	        	}

	        List<String> values = AuditTrailDataProvider.getDistinctFieldValues(attr, startsWith);
			return values;

		} catch (WebApplicationException wex) {
			throw wex;
		} catch (UnavailableException ue) {
            ApiError error = new ServerError(ue.toString());
            throw new WebApplicationException(Response.status(Status.SERVICE_UNAVAILABLE).entity(new ApiResponse<ApiError>(error)).build());
		} catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}
	
	/**
	 * Search audit trail.
	 * 
	 * @param query
	 * @return audit trail
	 */
	@POST
	@Path("/audit")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces(MediaType.APPLICATION_JSON)
	public Response search(Query query, @HeaderParam("Range") String range, @HeaderParam("Sort") String sort, @HeaderParam("Refresh") String refresh) 
	{
		try {
				// General search
				int offset = -1; 
				int limit = -1;
				boolean requestFreshData = (refresh == null) ? false : refresh.equalsIgnoreCase("true") ? true : false;
			       
		        if (range != null && range.startsWith("items=")) {
		        	String[] pagination = range.substring("items=".length()).split("-");
		            if (pagination.length == 2) {
		            	Trace.info("get items: " + pagination[0] + " - " + pagination[1]);
		            	offset = Integer.parseInt(pagination[0].trim());
		            	limit = Integer.parseInt(pagination[1].trim());
		            }
		        }
		        String sortFields = "";
		        if (sort != null) {
		        	String[] sorts = sort.split(",");
		        	for (String _sort : sorts) {
		        		if (_sort.length() == 0) {
		        			continue;
		        		}
		        		String dir = _sort.charAt(0) == '+'?" ASC":" DESC";
			        	if (sortFields.length() > 0) {
			        		sortFields += ",";
			        	}
		        		sortFields += _sort.substring(1) + dir;			        		
		        	}
		        }		        
		        
		        Response.ResponseBuilder respBuilder;
		        
				if (query.getSummary()) { 					
						AuditTrailDataProvider.ResultSet results = AuditTrailDataProvider.getAuditTrail(query, sortFields, requestFreshData, offset, limit);
						respBuilder = Response.ok(results).status(200);
				        respBuilder.header("Content-Range", Integer.toString(results.resultsOffset) + "-" + Integer.toString(results.resultsOffset + results.numResultsRetrieved) + "/" + Integer.toString(results.numResultsTotal) );
				}
				else { // Auditid included in query
					String id = ((Condition) ((ConditionGroup) query.getConditionGroups().get(0)).getConditions().get(0)).getValue();
					respBuilder = Response.ok(AuditTrailDataProvider.getAuditDetails(id, 0));
				}
				
				Response response = respBuilder.build();
				return response;
		} catch (WebApplicationException wex) {
			throw wex;
		} catch (UnavailableException ue) {
            ApiError error = new ServerError(ue.toString());
            throw new WebApplicationException(Response.status(Status.SERVICE_UNAVAILABLE).entity(new ApiResponse<ApiError>(error)).build());
		} catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}
	
	/**
	 * Gets the message detail information for a message being processed. This information includes metadata about the message entering
	 * or leaving the gateway as well as header information for each of the inbound or outbound request.
	 * 
	 * @param auditLogPointsID the id of the audit
	 * @return the message details
	 */

	@GET
	@Path("audit/details/{auditlogpointsid}")
	@Produces({MediaType.APPLICATION_JSON})
	public MessageDetails getDetails(@PathParam("auditlogpointsid") int auditLogPointsID)
	{
		MessageDetails details = AuditTrailServiceDAO.getMessageDetails(auditLogPointsID);		
		if (details == null) {
			throw new WebApplicationException(404);
		}
		
		return details;
	}
	
	
	/**
	 * Gets the message payload of headers or message body
	 * 
	 * @param auditLogPointsID the id of the audit
	 * @return the payload of a header or body (specified by auditLogPointsID).
	 */
	@GET
	@Path("audit/payload/{auditlogpointsid}")
	@Produces({MediaType.APPLICATION_OCTET_STREAM})	
	public byte[] getPayload(@PathParam("auditlogpointsid") int auditLogPointsID)
	{
		byte[] payload = AuditTrailServiceDAO.getMessagePayload(auditLogPointsID);		
		if (payload == null) {
			throw new WebApplicationException(404);
		}
		
		return payload;
	}

	
	/**
	 * Get system alerts changed from the specified date until now.
	 * 
	 * @param fromDate the date to get alarms from
	 * @return a list of alarms
	 */
	@GET
	@Path("/alerts")
	@Produces({MediaType.APPLICATION_JSON})
	public List<Map<String, Object>> getSystemAlerts(@DefaultValue("24h") @QueryParam("from") String fromDate) {
		checkIsNotNull("from", fromDate);
		try {
			WebDate wfrom = new WebDate(fromDate);

			return AlertServiceDAO.getSystemAlerts(wfrom);

		} catch (WebApplicationException wex) {
			throw wex;
		} catch (Exception e) {
			Trace.error(e);
			ApiError error = new ServerError(e.toString());
			throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
		}
	}


	/**
	 * Get system alerts for a specified transaction.
	 * 
	 * @param messageID
	 * @return a list of alerts for the message
	 */
	@GET
	@Path("/alerts/{messageId}")
	@Produces({MediaType.APPLICATION_JSON})
	public List<Map<String, Object>> getAlerts(@PathParam("messageId") String messageID) {
		checkIsNotNull("messageId", messageID);
		try {
			return AlertServiceDAO.getMessageAlerts(messageID);

		} catch (WebApplicationException wex) {
			throw wex;
		}
		catch (Exception e) {
			Trace.error(e);
			ApiError error = new ServerError(e.toString());
			throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
		}
	}

	
	/**
	 * Returns a list of configured reports that have been generated, 
	 * available for generation or being scheduled for execution.
	 * 
	 * @return list of scheduled reports
	 */
	@GET
	@Path("/schedule")
	@Produces({MediaType.APPLICATION_JSON})
	public Collection<Report> getReports()
	{
		return ReportCache.getInstance().getAll();
	}
	

	/** 
	 * Generates a report and returns the job ID of the generate report task.
	 * 
	 * @param report the report object
	 * @return the report's job id or an error message
	 */
	@POST
	@Path("/generate/")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public String generateReport(Report report) {
		try {
			// force immediate generation
			if (!report.getScheduled().equals("now")) {
				report.setScheduled("now");
			}
			return "{\"id\":\"" + Reporter.getInstance().scheduleReport(report)+ "\"}";
		} catch (WebApplicationException wex) {
			throw wex;
		} catch (UnsupportedOperationException uoe) {
            ApiError error = new ServerError(uoe.toString());
            throw new WebApplicationException(Response.status(Status.NOT_ACCEPTABLE).entity(new ApiResponse<ApiError>(error)).build());
		} catch (Exception e) {
			Trace.error(e);
			ApiError error = new ServerError(e.toString());
			throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
		}
	}

	
	/**
	 * Returns the status of the scheduled generate report's job.
	 * 
	 * @param jobId the scheduled report's job id
	 * @return the generation report status.
	 */
	@GET
	@Path("/generate/{jobid}")
	@Produces({MediaType.TEXT_PLAIN})
	public String getGenerateReportStatus(@PathParam("jobid") String jobId)
	{
		try
		{
			checkIsNotNull("jobid", jobId);
			return Reporter.getInstance().getScheduleReportStatus(jobId);
		} catch (WebApplicationException wex) {
			throw wex;
		} catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
		
	}

	
	/**
	 * Returns the generated PDF file.
	 * 
	 * @param jobId the schedule job's id
	 * @return the pdf file
	 */
	@GET
	@Path("/pdf/{jobid}")
 	@Produces({"application/pdf"})
	public StreamingOutput getGeneratedPDF(@PathParam("jobid") String jobId)
	{
		try
		{
			checkIsNotNull("jobid", jobId);
			
			Reporter.ReporterConfig config = Reporter.getInstance().getConfig();
			
			final File baseDir = new File(config.generateProcessTemp + File.separator).getCanonicalFile();
			final File pdf = new File(config.generateProcessTemp + File.separator + jobId + ".pdf");
			if (!pdf.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
				Trace.error("PDF file is outside the report directory: " + jobId);
				throw new WebApplicationException(Response.status(Status.NOT_FOUND).build());
			}
			if (!pdf.exists()) {
				Trace.error("PDF file does not exist: " + pdf.getCanonicalPath());
				throw new WebApplicationException(Response.status(Status.NOT_FOUND).build());
			}
			
			StreamingOutput streamingOutput = new StreamingOutput() {
				@Override
				public void write(OutputStream output) throws IOException, WebApplicationException {
					try (FileInputStream fis = new FileInputStream(pdf)) {
						byte[] buff = new byte[1024];
						int nread = 0;
						while ((nread = fis.read(buff)) > 0) {
							output.write(buff, 0, nread);
						}
					}
				}				
			};
			return streamingOutput;
		} catch (WebApplicationException wex) {
			throw wex;
		} catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }			
	}

	
	/**
	 * Creates and optionally schedules a report for generation. The server will save the definition
	 * of the report incorporating the report criteria and schedule, if the scheduled attribute is not equal to "now".
	 * 
	 * @param report the report object
	 * @return the saved report
	 */
	@POST
	@Path("/schedule/")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createReport(Report report)
	{
		try
		{
			if (report.getScheduled().equals("now")) {
				// schedule the report for generation now.
				Reporter.getInstance().scheduleReport(report);
			}
			else {
				// saved this report to the schedule list.
				ReportCache reportCache = ReportCache.getInstance();
				
				if (report.getId() != null) {
					ApiError error = new ConflictError("A report with that id already exists");
					return Response.status(Status.CONFLICT).entity(new ApiResponse<ApiError>(error)).build();
				}
				reportCache.put(report);
			}
			
			return Response.status(Status.CREATED).entity(report).build();
		} catch (WebApplicationException wex) {
			throw wex;
		} catch (UnsupportedOperationException uoe) {
            ApiError error = new ServerError(uoe.toString());
            throw new WebApplicationException(Response.status(Status.NOT_ACCEPTABLE).entity(new ApiResponse<ApiError>(error)).build());
		} catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}

	
	/**
	 * Returns an existing report's settings.
	 * 
	 * @param id the report's id
	 * @return the report
	 */
	@GET
	@Path("/schedule/{reportid}")
	@Produces(MediaType.APPLICATION_JSON)
	public Report getReport(@PathParam("reportid") String id)
	{
		try
		{
			checkIsNotNull("reportId", id);
			return ReportCache.getInstance().get(id);
		}
		catch (WebApplicationException wex) {
			throw wex;
		}
		catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}
	

	/**
	 * Updates a report.
	 * 
	 * @param report the report object to update
	 * @param id the report's id
	 * @return the updated report
	 */
	@PUT
	@Path("/schedule/{reportid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Report updateReport(Report report, @PathParam("reportid") String id)
	{
		if (ReportCache.getInstance().get(id) == null)
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		
		try
		{
			report.setId(id);
			ReportCache.getInstance().put(report);
			return report;
		} catch (WebApplicationException wex) {
			throw wex;
		} catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}
	

	/**
	 * Removes a report from the scheduled list.
	 * 
	 * @param id the report's id
	 * @return status indicating success
	 */
	@DELETE
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Produces({MediaType.TEXT_PLAIN})
	@Path("/schedule/{reportid}")
	public Response deleteReport(@PathParam("reportid") String id)
	{
		if (ReportCache.getInstance().get(id) == null)
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		try
		{
	        ReportCache.getInstance().remove(id);
			return Response.status(Status.NO_CONTENT).build();
		} catch (WebApplicationException wex) {
			throw wex;
		} catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}
	
	
	/**
	 * Returns a list of configured reports that have been saved and can be generated
	 * or scheduled.
	 * 
	 * @return list of saved reports
	 */
	@GET
	@Path("/custom")
	@Produces({MediaType.APPLICATION_JSON})
	public Collection<CustomReport> getCustomReports()
	{
		return CustomReportCache.getInstance().getAll();
	}


	/**
	 * Saves the definition of a new custom report.
	 * 
	 * @param report the report object
	 * @return the saved report
	 */
	@POST
	@Path("/custom/")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public CustomReport createCustomReport(CustomReport report)
	{
		try
		{
			CustomReportCache cache = CustomReportCache.getInstance();
			
			// a new custom report must not carry an id yet.
			if (report.getId() != null) {
				ApiError error = new ConflictError("A report with that id already exists");
				throw new WebApplicationException(Response.status(Status.CONFLICT).entity(new ApiResponse<ApiError>(error)).build());
			}
			cache.put(report);
			return report;
		} catch (WebApplicationException wex) {
			throw wex;
		} catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}

	
	/**
	 * Returns an existing custom report.
	 * 
	 * @param id the custom report's id
	 * @return the report
	 */
	@GET
	@Path("/custom/{reportid}")
	@Produces(MediaType.APPLICATION_JSON)
	public CustomReport getCustomReport(@PathParam("reportid") String id)
	{
		try
		{
			checkIsNotNull("reportId", id);
			return CustomReportCache.getInstance().get(id);
		}
		catch (WebApplicationException wex) {
			throw wex;
		}
		catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}

	
	/**
	 * Updates the custom report.
	 * 
	 * @param report the report to update
	 * @param id
	 * @return the updated report
	 */
	@PUT
	@Path("/custom/{reportid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public CustomReport updateReport(CustomReport report, @PathParam("reportid") String id)
	{
		if (CustomReportCache.getInstance().get(id) == null)
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		
		try
		{
			report.setId(id);
			CustomReportCache.getInstance().put(report);
			return report;
		} catch (WebApplicationException wex) {
			throw wex;
		} catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}
	

	/**
	 * Removes a custom report from the list.
	 * 
	 * @param id the custom report's id
	 * @return status indicating success
	 */
	@DELETE
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Produces({MediaType.TEXT_PLAIN})
	@Path("/custom/{reportid}")
	public Response deleteCustomReport(@PathParam("reportid") String id)
	{
		if (CustomReportCache.getInstance().get(id) == null)
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		
		try
		{
	        CustomReportCache.getInstance().remove(id);
			return Response.status(Status.NO_CONTENT).build();
		} catch (WebApplicationException wex) {
			throw wex;
		} catch (Exception e) {
            Trace.error(e);
            ApiError error = new ServerError(e.toString());
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).build());
        }
	}

	
	/**
	 * Gets a list of process names.
	 * 
	 * @param query (optional) the wild card used to search for process names
	 * @return a list of process names
	 */
	@GET	
	@Path("metrics/processes")
	@Produces({MediaType.APPLICATION_JSON})
	public Collection<Map<String, String>> getProcessNames(@QueryParam("value") String query)
	{
		return MetricsDataProvider.getProcessNames(query);
	}

	/**
	 * Gets a list of process group names.
	 * 
	 * @param query (optional) the wild card used to search for process group names
	 * @return a list of process group names
	 */
	@GET
	@Path("metrics/processgroups")
	@Produces({MediaType.APPLICATION_JSON})
	public Collection<Map<String, String>> getProcessGroupNames(@QueryParam("value") String query)
	{
		return MetricsDataProvider.getProcessGroupNames(query);
	}

	/**
	 * Gets metric group names by type.
	 * 
	 * @param typeName the metric group type
	 * @param query (optional) the wild card used to search for metric group names
	 * @return a list of metric group names
	 */
	@GET
	@Path("metrics/groups/{typeName}")
	@Produces({MediaType.APPLICATION_JSON})	
	public Collection<Map<String, String>> getMetricGroups(@PathParam("typeName") String typeName, @QueryParam("value") String query)
	{
		return MetricsDataProvider.getGroupNames(typeName, query);
	}
	
	
	// Rejects the request with 400 Bad Request when a required parameter is missing
	private static void checkIsNotNull(String parameterName, Object value) {
		if (value == null) {
            ApiError error = new ValidationError("Parameter, '" + parameterName + "' not specified");
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).build());
		}		
	}

}
