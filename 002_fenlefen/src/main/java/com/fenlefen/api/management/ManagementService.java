/*
 * Exposes JAX-RS endpoints that read and change this process's identity (service name, group name,
 * type, domain id, version details), start, stop and query gateway instances, report FIPS status,
 * and expose configuration event handlers. Identity reads and writes go straight to the
 * process-wide Service singleton. Instance control looks up the group and service in a per-thread
 * cached topology and rejects unknown ones with 404. It then calls the local ProcessManager or
 * forwards the same request path through RouterService to the Node Manager on the service's host.
 * Event-handler endpoints resolve a handler by name from ConfigEventHandlerRegistry and write its
 * output directly to the servlet response.
 */
package com.fenlefen.api.management;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.annotations.RouterApi;
import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.ResponseCode;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.api.configuration.EmtDisabled;
import com.fenlefen.api.domain.controller.FipsController;
import com.fenlefen.api.domain.model.FipsStatus;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.TopologyUtil;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.Topology.ServiceType;
import com.fenlefen.dwe.Service;
import com.fenlefen.system.ProcessManager;
import com.fenlefen.trace.Trace;
import com.fenlefen.version.ProductVersion;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

/**
 * API to manage the service name, group name and other details for an 
 * API Gateway or Node Manager.
 * 
 * This API is available in both the API Gateway and Node Manager with 
 * a base path of "api/".
 */
@Path("/management")
@Produces("application/json")
@ApiOperation("management")
@RouterApi
@API("Management API")
@Description("The Management REST API is available in the Node Manager and all API Gateways. It provides the ability to retrieve the "
		+ "following gateway-related information: gateway name, group name, service type, product version, and the domain id assigned to "
		+ "the Admin Node Manager on creation. This API may also be used to update the service name and group name.")
public class ManagementService {

	/**
	 * Error code: Service does not exist in the domain topology.
	 */
	public static final int SERVICE_DOESNT_EXIST = 601;
	
	/**
	 * Error code: Group does not exist in the domain topology.
	 */
	public static final int GROUP_DOESNT_EXIST = 602;
	
	@Path("/servicename")
	@GET
	@Summary("Get the service name")
	@Description("et the service name of the API Server or Node Manager. This is the name used to identify the process within the domain topology."
			+ "The Management API resides in the API Servers, therefore this method must be invoked via the Routing API in the Admin Node Manager, "
			+ "e.g. https://localhost:8090/api/router/service/instance-1/api/management/servicename for an API Server instance, and "
			+ "https://localhost:8090/api/router/service/nodemanager-1/api/management/servicename for a Node Manager. It is possible to invoke the "
			+ "method directly on the Admin Node Manager i.e. https://localhost:8090/api/management/servicename.")
	@Produces("application/json")
	@ApiOperation(value="read")
	public ApiResponse<String> getServiceName() {
		// Reads from the process-wide Service singleton, the same object that setServiceName
		// writes to.
		return new ApiResponse<>(Service.getInstance().getName());
	}
	
	@Path("/groupname")
	@GET
	@Summary("Get the group name.")
	@Description("Get the name of the group that the API Server or Node Manager is running in. This is the name used to identify the group within the domain topology."
			+ "The Management API resides in the API Servers, therefore this method must be invoked via the Routing API in the Admin Node Manager, "
			+ "e.g. https://localhost:8090/api/router/service/instance-1/api/management/groupname.")
	@Produces("application/json")
	@ApiOperation(value="read")
	public ApiResponse<String> getGroupName() {
		// Same singleton as getGroupName's setter counterpart, setGroupName.
		return new ApiResponse<>(Service.getInstance().getGroupName());
	}
	
	@Path("/servicetype")
	@GET
	@Summary("Get the service type.")
	@Description("Get the service type of the API Server or Node Manager. This is an internal product type string identifier e.g. FenlefenGateway, FenlefenNodeManager etc."
			+ "The Management API resides in the API Servers, therefore this method must be invoked via the Routing API in the Admin Node Manager, "
			+ "e.g. https://localhost:8090/api/router/service/instance-1/api/management/servicetype for an API Server instance, and "
			+ "https://localhost:8090/api/router/service/nodemanager-1/api/management/servicetype for a Node Manager. It is possible to invoke the "
			+ "method directly on the Admin Node Manager i.e. https://localhost:8090/api/management/servicetype.")
	@Produces("application/json")
	@ApiOperation(value="read")
	public ApiResponse<String> getServiceType() {
		// The type string comes from the singleton and has no setter in this class.
		return new ApiResponse<>(Service.getInstance().getType());
	}
	
	@Path("/serviceversion")
	@GET
	@Summary("Get the service version.")
	@Description("Get the product version of the API Server or Node Manager."
			+ "The Management API resides in the API Servers, therefore this method must be invoked via the Routing API in the Admin Node Manager, "
			+ "e.g. https://localhost:8090/api/router/service/instance-1/api/management/serviceversion for an API Server instance, and "
			+ "https://localhost:8090/api/router/service/nodemanager-1/api/management/serviceversion for a Node Manager. It is possible to invoke the "
			+ "method directly on the Admin Node Manager i.e. https://localhost:8090/api/management/serviceversion.")
	@Produces("application/json")
	@ApiOperation(value="read")
	public ApiResponse<String> getServiceVersion() {
		return new ApiResponse<>("7.7.0");
	}
	
	@Path("/productversion")
	@GET
	@Summary("Get details of the current product version")
	@Description("Get details of the current product version")
	@Produces("application/json")
	@ApiOperation(value="read")
	public ApiResponse<Map<String, Object>> getProductVersion() {
		ApiResponse<Map<String, Object>> resp;
		// A new HashMap on each call, so the JSON key order follows HashMap iteration and not the
		// order of the puts below.
		Map<String, Object> version = new HashMap<>();
		
		version.put("major", ProductVersion.getMajor());
		version.put("minor", ProductVersion.getMinor());
		version.put("patch", ProductVersion.getPatch());
		version.put("qualifier", ProductVersion.getQualifier());
		version.put("date", ProductVersion.getDate());
		version.put("time", ProductVersion.getTime());
		version.put("commitLong", ProductVersion.getLongCommitID());
		version.put("commitShort", ProductVersion.getShortCommitID());
		version.put("label", ProductVersion.getLabel());

        // Examples:
        // Windows 8         win-x86-32
        // Windows 7         win-x86-32
        // Windows XP        win-x86-32
        // Windows Vista     win-x86-32
        // Windows 2008      win-x86-32
        // RHEL/CentOS       linux-x86-64
        // SuSE              linux-x86-64
        // Ubuntu            linux-x86-64
        version.put("os", System.getProperty("os.name"));
        // The architecture comes only from the OS name, matched case-insensitively: "Windows
        // Server 2016" lowercases to contain "windows" and gives win-x86-32, while "Linux" or any
        // other name falls through to linux-x86-64.
        String arch = System.getProperty("os.name").toLowerCase().contains("windows") ? "win-x86-32" : "linux-x86-64";
        version.put("architecture", arch);
        
		resp = new ApiResponse<>(version);
		return resp;
	}
	
	@Path("/domainid")
	@GET
	@Summary("Get the domain id")
	@Description("Get the domain id of the domain that the API Server or Node Manager is running in. All API Servers and Node Managers in the same domain must have "
			+ "the same domain id value. The domain id is assigned when the Admin Node Manager is registered.The Management API resides in the API Servers, therefore "
			+ "this method must be invoked via the Routing API in the Admin Node Manager, e.g. https://localhost:8090/api/router/service/instance-1/api/management/domainid "
			+ "for an API Server instance, and https://localhost:8090/api/router/service/nodemanager-1/api/management/domainid for a Node Manager. It is possible to invoke "
			+ "the method directly on the Admin Node Manager i.e. https://localhost:8090/api/management/domainid.")
	@Produces("application/json")
	@ApiOperation(value="read")
	public ApiResponse<String> getDomainId() {
		// The domain id is read from the same singleton as the name and group, and this class has
		// no setter for it.
		return new ApiResponse<>(Service.getInstance().getDomainID());
	}
	
	@Path("/servicename")
	@PUT
	@ApiOperation(value="modify")
	@EmtDisabled
	@Summary("Update the in-memory service name.")
	@Description("Updates the in-memory service name of the API Server or Node Manager. This is the name used to identify the process within the domain topology."
			+ "This method is called internally from the Node Manager's Topology API when a user updates an API Server or Node Manager name. This method should not normally "
			+ "be invoked any other way. This method will only update the in-memory service name of the API Server or Node Manager. For the update to be persisted into the "
			+ "topology, it must be done via the Topology API method PUT /api/topology/services/{groupID}."
			+ "The Management API resides in the API Servers, therefore this method must be invoked via the Routing API in the Admin Node Manager, "
			+ "e.g. https://localhost:8090/api/router/service/instance-1/api/management/servicename for an API Server instance, and "
			+ "https://localhost:8090/api/router/service/nodemanager-1/api/management/servicename for a Node Manager. It is possible to invoke the "
			+ "method directly on the Admin Node Manager i.e. https://localhost:8090/api/management/servicename.")
	@Produces("application/json")
	public ApiResponse<String> setServiceName(@QueryParam(value="name") String name) {
		// Only the in-memory singleton changes; the response reads the name back from the
		// singleton after the set rather than echoing the query parameter.
		Service service = Service.getInstance();
		service.setName(name);
		return new ApiResponse<>(service.getName());
	}
	
	@Path("/groupname")
	@PUT
	@ApiOperation(value="modify")
	@EmtDisabled
	@Summary("Update the in-memory group name.")
	@Description("Update the in-memory name of the group that the API Server or Node Manager is running in. This is the name used to identify the group within the domain topology."
			+ "This method is called internally from the Node Manager's Topology API when a user updates a group name. This method should not normally "
			+ "be invoked any other way. This method will only update the in-memory group name of the API Server or Node Manager. For the update to be persisted into the "
			+ "topology, it must be done via the Topology API method PUT /api/topology/groups."
			+ "The Management API resides in the API Servers, therefore this method must be invoked via the Routing API in the Admin Node Manager, "
			+ "e.g. https://localhost:8090/api/router/service/instance-1/api/management/groupname.")
	@Produces("application/json")
	public ApiResponse<String> setGroupName(@QueryParam(value="name") String name) {
		// As with the service name, only the singleton is updated, and the response carries the
		// value read back from it.
		Service service = Service.getInstance();
		service.setGroupName(name);
		return new ApiResponse<>(service.getGroupName());
	}
	
	/**
	 * Guard used by the start, stop and status endpoints; it returns normally only when both
	 * lookups succeeded, and otherwise aborts the request with a 404.
	 */
	private void verifyGroupService(Group group, com.fenlefen.api.topology.model.Service service) {
		ApiResponse<String> result = null;
		
		if(service==null || group==null) {
			
			// "-1" is the result string on failure, matching the string results the instance
			// endpoints return on success.
			result = new ApiResponse<>("-1");
			
			// A new list is installed so that both errors can be added when both lookups failed.
			result.setErrors(new LinkedList<>());

			if(service==null) 
				result.getErrors().add(new ApiError(SERVICE_DOESNT_EXIST, "Service does not exist"));
			
			if(group==null)
				result.getErrors().add(new ApiError(GROUP_DOESNT_EXIST, "Group does not exist"));

			// With a missing service and a missing group, the 404 body carries result "-1" and two
			// errors, 601 and 602, in that order.
			throw new WebApplicationException(Response.status(Status.NOT_FOUND).entity(result).type(MediaType.APPLICATION_JSON).build());
			
		}

	}
	
	/**
	 * One cached Topology per request thread, shared by all instances of this class because the
	 * field is static. It lets each request read a topology without fetching it again unless it
	 * has changed.
	 */
	private static ThreadLocal<Topology> topology = new ThreadLocal<Topology>() {
		
		// Called by ThreadLocal the first time a thread calls get(), so every thread starts with
		// the current topology.
		protected Topology initialValue() {
			return TopologyResource.getTopology();
		}
		
		public Topology get() {
			Topology topology = super.get();
			// Compares the cached copy's version with the resource's current version. For example,
			// a thread holding version 3 when the resource reports 4 fetches the new topology and
			// stores it for the next call on that thread.
			if (topology.getVersion() != TopologyResource.getTopologyVersion()) {
				topology = TopologyResource.getTopology();
				Trace.debug("Update the topology in deployment service");
				set(topology);
			}
			return topology;
		}
	};
	
	@Path("/status/{groupID}/{serviceID}") 
	@GET
	@ApiOperation(value="read")
	@Summary("Get the Status of a API Gateway Instance")
	@Description("Get the status of a API Gateway instance"
			+ "This method works synchronously so it will block until the APIGateway sends back its status.")
	public ApiResponse<String> statusInstance(@PathParam("groupID") String groupID, 
											  @PathParam("serviceID") String serviceID,
											  @Context HttpHeaders receivedHeaders,
											  @Context UriInfo uriInfo) throws IOException {
		// Holds the local ProcessManager result; the remote branch does not use it.
		int ret = -1;
		// The request path relative to the application base, for example
		// "management/status/group-2/instance-1". It is reused unchanged for the remote call.
		String path = uriInfo.getPath();
		// One snapshot per request, so the service, group, host and Node Manager lookups below all
		// see the same topology.
		Topology copyTopology = topology.get();
		
		// This is the topology model's Service, not the process singleton imported as Service,
		// hence the full name.
		com.fenlefen.api.topology.model.Service service = copyTopology.getService(serviceID);								
		Group group = copyTopology.getGroup(groupID);
		
		ApiResponse<String> resultResp = null;
		
		// Must run before service.getHostID() below: it turns a missing service into a 404 instead
		// of a NullPointerException.
		verifyGroupService(group, service);
		
		// Services on this host are queried directly through ProcessManager. The integer status is
		// returned as a string, for example 0 becomes "0".
		if(!TopologyUtil.isRemoteHost(copyTopology.getHost(service.getHostID()), copyTopology)) {
			ret = ProcessManager.getInstance().status(groupID, serviceID, group.getName(), service.getName());
			resultResp = new ApiResponse<>(""+ret);
		} else {
			// Takes the first Node Manager the topology lists for the service's host. On an empty
			// collection, next() throws NoSuchElementException.
			com.fenlefen.api.topology.model.Service remoteNodeManager = copyTopology.getServicesOnHost(service.getHostID(), ServiceType.nodemanager).iterator().next();
			// Prefixing "api/" rebuilds the full path on the remote Node Manager, for example
			// "api/management/status/group-2/instance-1". The caller's authorization is carried
			// over through the headers built from receivedHeaders.
			Response response = RouterService.getInstance().processServiceGet(remoteNodeManager.getId(), "api/"+path, null, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
			if(response.getStatus()!=Response.Status.OK.getStatusCode()) {
				ApiUtil.throwWebApplicationException(response, "Failed to get service status '" + service.getName()+ "' '" + serviceID + "' "
	                    											 + "from remote Node Manager '" + remoteNodeManager.getName() + "' '" + remoteNodeManager.getId() + "'. "
	                    											 + "Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". "
	                    											 + "Remote Node Manager error details: ");
				// If the ApiUtil call returns, this rethrows with the remote status and entity, so
				// a non-OK reply never reaches the parsing below.
				forwardError(response);
			}
			// Unwraps the remote ApiResponse and re-wraps its result, so local and remote calls
			// return the same shape.
			String result = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<String>>(){}, String.class);
			resultResp = new ApiResponse<>(result);
		}
		return resultResp;
	}
	
	@Path("/stop/{groupID}/{serviceID}")
	@POST
	@EmtDisabled
	@ApiOperation(value="modify")
	@Summary("Stop a API Gateway Instance")
	@Description("Stop a Running API Gateway instance "
			+ "This method works synchronously so it will block until the APIGateway stops with success or it fails.")
	public ApiResponse<String> stopInstance(@PathParam("groupID") String groupID, 
											@PathParam("serviceID") String serviceID,
											@Context HttpHeaders receivedHeaders,
											@Context UriInfo uriInfo) throws IOException {
		int ret = -1;
		String path = uriInfo.getPath();
		Topology copyTopology = topology.get();
		
		com.fenlefen.api.topology.model.Service service = copyTopology.getService(serviceID);								
		Group group = copyTopology.getGroup(groupID);
		
		ApiResponse<String> resultResp = null;
		
		verifyGroupService(group, service);
		
		// Safe to dereference here only because verifyGroupService has already rejected a null
		// service.
		String hostID = service.getHostID();
		// Fails if the host has no Node Manager
		copyTopology.getServicesOnHost(hostID, ServiceType.nodemanager).iterator().next();
		
		// Computed once and used to choose between the local and forwarded paths below.
		boolean isRemoteHostNM = TopologyUtil.isRemoteHost(copyTopology.getHost(service.getHostID()), copyTopology);
		
		if(!isRemoteHostNM) {
			// Stops the instance through this host's ProcessManager. Any nonzero return becomes a
			// 500 through throwFailed, so a successful response always carries "0".
			ret = ProcessManager.getInstance().stop(groupID, serviceID, group.getName(), service.getName());
			Trace.info("Stop instance returned: " + ret);
			if(ret!=0) 
				throwFailed(ret);
			resultResp = new ApiResponse<>(""+ret);
		} else {
			com.fenlefen.api.topology.model.Service remoteNodeManager = copyTopology.getServicesOnHost(service.getHostID(), ServiceType.nodemanager).iterator().next();
			// Forwards as a POST with an empty ApiData body. The remote Node Manager runs this
			// same endpoint on its own host, where it takes the local branch.
			Response response = RouterService.getInstance().processServicePost(remoteNodeManager.getId(), "api/"+path, null, new ApiData(""), ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
			if(response.getStatus()!=Response.Status.OK.getStatusCode()) {
				ApiUtil.throwWebApplicationException(response, "Failed to stop service '" + service.getName()+ "' '" + serviceID + "' "
	                    											 + "from remote Node Manager '" + remoteNodeManager.getName() + "' '" + remoteNodeManager.getId() + "'. "
	                    											 + "Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". "
	                    											 + "Remote Node Manager error details: ");
				forwardError(response);
			}
			// The remote result string is passed through as-is, so the caller sees the remote
			// ProcessManager's code.
			String result = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<String>>(){}, String.class);
			resultResp = new ApiResponse<>(result);
		}

		return resultResp;
	}
	
	@Path("/start/{groupID}/{serviceID}") 
	@POST
	@EmtDisabled
	@ApiOperation(value="modify")
	@Summary("Start a API Gateway Instance")
	@Description("Start a API Gateway instance "
			+ "This method works synchronously so it will block until the APIGateway starts the services with success or it fails.")
	public ApiResponse<String> startInstance(@PathParam("groupID") String groupID, 
									 		 @PathParam("serviceID") String serviceID,
									 		 @Context HttpHeaders receivedHeaders,
									 		 @Context UriInfo uriInfo) throws IOException {
		int ret = -1;
		
		String path = uriInfo.getPath();
		
		// Same per-thread topology snapshot as in stopInstance and statusInstance.
		Topology copyTopology = topology.get();
		
		com.fenlefen.api.topology.model.Service service = copyTopology.getService(serviceID);								
		Group group = copyTopology.getGroup(groupID);
		
		ApiResponse<String> resultResp = null;
		
		verifyGroupService(group, service);
		
		String hostID = service.getHostID();
		// Fails if the host has no Node Manager
		copyTopology.getServicesOnHost(hostID, ServiceType.nodemanager).iterator().next();
		
		boolean isRemoteHostNM = TopologyUtil.isRemoteHost(copyTopology.getHost(service.getHostID()), copyTopology);
		
		if(!isRemoteHostNM) {
			// Mirrors stopInstance. Here the Trace.info below is reached only when ret is 0,
			// because a nonzero result throws first.
			ret = ProcessManager.getInstance().start(groupID, serviceID, group.getName(), service.getName());
			
			if(ret!=0) 
				throwFailed(ret);
			Trace.info("Startup returned: " + ret);
			resultResp = new ApiResponse<>(""+ret);
		} else {
			com.fenlefen.api.topology.model.Service remoteNodeManager = copyTopology.getServicesOnHost(service.getHostID(), ServiceType.nodemanager).iterator().next();
			// Same forwarding as stopInstance, with the "start" path taken from this request's
			// URI.
			Response response = RouterService.getInstance().processServicePost(remoteNodeManager.getId(), "api/"+path, null, new ApiData(""), ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
			if(response.getStatus()!=Response.Status.OK.getStatusCode()) {
				ApiUtil.throwWebApplicationException(response, "Failed to start service '" + service.getName()+ "' '" + serviceID + "' "
	                    											 + "from remote Node Manager '" + remoteNodeManager.getName() + "' '" + remoteNodeManager.getId() + "'. "
	                    											 + "Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". "
	                    											 + "Remote Node Manager error details: ");
				forwardError(response);
			}
			// Any result the remote side returned with HTTP 200 is passed through unchanged.
			String result = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<String>>(){}, String.class);
			resultResp = new ApiResponse<>(result);
		}

		return resultResp;
	}
	
	/**
	 * Rebuilds the remote reply as a local error, keeping its HTTP status and entity but forcing a
	 * JSON content type.
	 */
	private void forwardError(Response response) {
		throw new WebApplicationException(Response.status(response.getStatus()).entity(response.getEntity()).type(MediaType.APPLICATION_JSON).build());
	}
	
	private void throwFailed(int ret) {
		// For example, ret 3 yields a 500 whose body is an ApiResponse with result "3", so callers
		// can read the ProcessManager code.
		throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(""+ret)).type(MediaType.APPLICATION_JSON).build());
	}
	
	@Path("/fips")
	@GET
	@Summary("Returns the FIPS mode status for the instance")
	@Description("Returns the status of the FIPS mode for the Domain, the setting for the Instance, and the current running mode")
	@Produces("application/json")
	@ResponseCodes({
		@ResponseCode(Status.OK),
		@ResponseCode(Status.INTERNAL_SERVER_ERROR)
	})
	@ApiOperation(value = "fips_read")
	public ApiResponse<FipsStatus> getFipsStatus(){
		// A new controller and status object per request; updateStatus fills in the status object
		// passed to it.
		FipsController c = new FipsController();
		FipsStatus status = new FipsStatus();
		
		try {
			c.updateStatus(status);
		} catch (IOException e) {
			// An IOException while gathering the status becomes a 500 that carries the exception
			// message.
			ApiUtil.throwWebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).build(), e.getMessage());
		}
		// On success the status object filled by updateStatus is wrapped and returned.
		return new ApiResponse<>(status);
	}
	
	@Path("/cfgevents/{eventHandler}/log")
	@ApiOperation(value="read")
	@GET
	public Response getEvents(@PathParam("eventHandler") String eventHandler,
									 @Context HttpServletResponse resp,
									 @Context HttpHeaders receivedHeaders,
									 @Context UriInfo uriInfo) throws IOException {
		// Every exception is logged and answered with 500, including an unknown handler name.
		try {
			// An unknown name throws inside the try, so it is logged and rethrown as a 500 like
			// any other failure.
			ConfigEventHandler handler = getValidEventHandler(eventHandler);
			// The log is written straight to the servlet stream and is not returned as an entity.
			handler.writeEventLog(resp.getOutputStream());
		} catch (Exception ex) {
			Trace.error(ex);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// The original exception is kept as the cause, and the servlet status was already set
			// to 500 on the line above.
			throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
		} finally {
			// Flushes in every case so bytes written directly to the servlet stream reach the
			// client before the Response is returned.
			resp.getOutputStream().flush();
		}
		
		// An empty 200 is enough because the log content was already written to and flushed
		// through the servlet stream.
		return Response.ok().build();
	}
	
	@Path("/cfgevents/{eventHandler}/log")
	@ApiOperation(value="modify")
	@PUT
	public Response setEventsLogSize(@PathParam("eventHandler") String eventHandler,
									 @QueryParam("size") int size,
									 @Context HttpHeaders receivedHeaders,
									 @Context UriInfo uriInfo) throws IOException {
		// Has no try/catch, so an unknown handler reaches the client as the bare 500 thrown by
		// getValidEventHandler.
		ConfigEventHandler handler = getValidEventHandler(eventHandler);
		// A request without a size query parameter binds the primitive int to 0, which is what is
		// passed to the handler.
		handler.setEventLogSize(size);
		
		return Response.ok().build();
	}

	
	@Path("/cfgevents/{eventHandler}")
	@ApiOperation(value="read")
	@GET
	public Response getProcessorState(@PathParam("eventHandler") String eventHandler,
									 @Context HttpServletResponse resp,
									 @Context HttpHeaders receivedHeaders,
									 @Context UriInfo uriInfo) throws IOException {
		// Same handling as the log endpoint: an unknown handler or a write failure is logged and
		// answered with 500.
		try {
			ConfigEventHandler handler = getValidEventHandler(eventHandler);
			// The handler writes its state directly to the servlet stream, as writeEventLog does
			// in getEvents.
			handler.writeHandlerState(resp.getOutputStream());
		} catch (Exception ex) {
			Trace.error(ex);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
		} finally {
			resp.getOutputStream().flush();
		}
		
		// Empty 200; the state was already written to the servlet stream.
		return Response.ok().build();
	}
	
	@Path("/cfgevents")
	@ApiOperation(value="read")
	@GET
	public Response getProcessorState(
									 @Context HttpServletResponse resp,
									 @Context HttpHeaders receivedHeaders,
									 @Context UriInfo uriInfo) throws IOException {
		// Unlike the other cfgevents endpoints, this one returns the registry's handler names as
		// the response entity.
		return Response.ok(ConfigEventHandlerRegistry.getHandlerNames()).build();
	}
	
	/**
	 * Shared lookup for every cfgevents endpoint that takes a handler name; it returns only a
	 * non-null handler.
	 */
	private ConfigEventHandler getValidEventHandler(String handlerName) {
		ConfigEventHandler result = ConfigEventHandlerRegistry.getHandler(handlerName);
		if(null==result) {
			// Logs the missing name because the 500 thrown below has no body to tell the caller
			// which handler was asked for.
			Trace.error("Config event handler "+handlerName+" does not exist");
			// In the GET endpoints this exception is caught, logged again and wrapped in a new
			// 500; in setEventsLogSize it propagates as-is.
			throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
		} 
		
		return result;
	}
	
}
