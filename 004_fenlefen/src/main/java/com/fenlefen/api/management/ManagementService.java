/*
 * Serves the /management REST endpoints of an API Server or Node Manager as JSON. Identity reads
 * and writes go to the Service singleton, version data comes from ProductVersion and system
 * properties, and FIPS status comes from a FipsController. Start, stop and status calls look up
 * the group and service in a per-thread topology copy. They act through ProcessManager when the
 * service's host is local, and otherwise forward the same request path to a node manager on that
 * host via RouterService. The cfgevents endpoints look handlers up by name in
 * ConfigEventHandlerRegistry and stream their log or state into the servlet response.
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
import javax.ws.rs.core.UriInfo;

@Path("/management")
@Produces(MediaType.APPLICATION_JSON)
@ApiOperation("management")
@RouterApi
@API(value = "Management API")
@Description("The Management REST API is available in the Node Manager and all API Gateways. "
        + "It provides the ability to retrieve the following gateway-related information: gateway name, "
        + "group name, service type, product version, and the domain id assigned to the Admin Node Manager on creation. "
        + "This API may also be used to update the service name and group name.")
public class ManagementService {
    /**
     * Error codes that verifyGroupService puts in the ApiError list when a path ID is not found in
     * the topology; the HTTP status itself is 404.
     */
    public static final int SERVICE_DOESNT_EXIST  = 601; 
    public static final int GROUP_DOESNT_EXIST    = 602;
    
    /**
     * Get the service name of the Trust Service or the Nodemanager
     * 
     * @return ApiResponse
     */
    @Path("/servicename")
    @ApiOperation("read")
    @Summary("Get the service name")
    @Description("et the service name of the API Server or Node Manager. "
            + "This is the name used to identify the process within the domain topology."
            + "The Management API resides in the API Servers, therefore this method must be "
            + "invoked via the Routing API in the Admin Node Manager, e.g. "
            + "https://localhost:8090/api/router/service/instance-1/api/management/servicename for an API Server instance, "
            + "and https://localhost:8090/api/router/service/nodemanager-1/api/management/servicename for a Node Manager. "
            + "It is possible to invoke the method directly on the Admin Node Manager i.e. https://localhost:8090/api/management/servicename.")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<String> getServiceName() {
        // Read from the Service singleton on each call, so a name changed through setServiceName
        // shows up here without a restart.
        return new ApiResponse<String>(Service.getInstance().getName());
    }
    
    /**
     * Get the group name of the Trust Service or the Nodemanager
     * 
     * @return ApiResponse
     */
    @Path("/groupname")
    @ApiOperation("read")
    @Summary("Get the group name.")
    @Description("Get the name of the group that the API Server or Node Manager is running in. "
            + "This is the name used to identify the group within the domain topology."
            + "The Management API resides in the API Servers, therefore this method must be "
            + "invoked via the Routing API in the Admin Node Manager, e.g. "
            + "https://localhost:8090/api/router/service/instance-1/api/management/groupname.")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<String> getGroupName() {
        return new ApiResponse<String>(Service.getInstance().getGroupName());
    }
    
    /**
     * Get the service type of the Trust Service or the Nodemanager
     * 
     * @return ApiResponse
     */
    @Path("/servicetype")
    @ApiOperation("read")
    @Summary("Get the service type.")
    @Description("Get the service type of the API Server or Node Manager. This is an internal product "
            + "type string identifier e.g. FenlefenGateway, FenlefenNodeManager etc."
            + "The Management API resides in the API Servers, therefore this method must be "
            + "invoked via the Routing API in the Admin Node Manager, e.g. "
            + "https://localhost:8090/api/router/service/instance-1/api/management/servicetype for an API Server instance, "
            + "and https://localhost:8090/api/router/service/nodemanager-1/api/management/servicetype for a Node Manager. "
            + "It is possible to invoke the method directly on the Admin Node Manager i.e. https://localhost:8090/api/management/servicetype.")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<String> getServiceType() {
        return new ApiResponse<String>(Service.getInstance().getType());
    }
    
    /**
     * Get the service version of the Trust Service or the Nodemanager
     * 
     * @return ApiResponse
     */
    @Path("/serviceversion")
    @ApiOperation("read")
    @Summary("Get the service version.")
    @Description("Get the product version of the API Server or Node Manager."
            + "The Management API resides in the API Servers, therefore this method must be "
            + "invoked via the Routing API in the Admin Node Manager, e.g. "
            + "https://localhost:8090/api/router/service/instance-1/api/management/serviceversion for an API Server instance, "
            + "and https://localhost:8090/api/router/service/nodemanager-1/api/management/serviceversion for a Node Manager. "
            + "It is possible to invoke the method directly on the Admin Node Manager i.e. https://localhost:8090/api/management/serviceversion.")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<String> getServiceVersion() {
        // Returns a fixed string literal; unlike getProductVersion it does not consult
        // ProductVersion.
        return new ApiResponse<String>("7.6.2");
    }
    
    @Path("/productversion")
    @ApiOperation("read")
    @Summary("Get details of the current product version")
    @Description("Get details of the current product version")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Map<String, Object>> getProductVersion() {
        // Built as a HashMap, so the order of keys in the JSON is not fixed.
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
        version.put("os", System.getProperty("os.name"));
        // Derived from os.name alone: a name containing "windows" in any letter case, e.g.
        // "Windows Server", maps to "win-x86-32", and every other name, e.g. "Linux", maps to
        // "linux-x86-64".
        version.put("architecture", System.getProperty("os.name").toLowerCase().contains("windows") ? "win-x86-32" : "linux-x86-64");
        return new ApiResponse<Map<String, Object>>(version);
    }
    
    /**
     * Get the domain id of the Trust Service or the Nodemanager
     * 
     * @return ApiResponse
     */
    @Path("/domainid")
    @ApiOperation("read")
    @Summary("Get the domain id")
    @Description("Get the domain id of the domain that the API Server or Node Manager is running in. "
            + "All API Servers and Node Managers in the same domain must have the same domain id value. "
            + "The domain id is assigned when the Admin Node Manager is registered."
            + "The Management API resides in the API Servers, therefore this method must be "
            + "invoked via the Routing API in the Admin Node Manager, e.g. "
            + "https://localhost:8090/api/router/service/instance-1/api/management/domainid for an API Server instance, "
            + "and https://localhost:8090/api/router/service/nodemanager-1/api/management/domainid for a Node Manager. "
            + "It is possible to invoke the method directly on the Admin Node Manager i.e. https://localhost:8090/api/management/domainid.")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<String> getDomainId() {
        return new ApiResponse<String>(Service.getInstance().getDomainID());
    }

    
    /**
     * Set the service name of the Trust Service or the Nodemanager in memory only. The 
     * change is not persisted in the database topology. This is to support updating the 
     * in-memory values and thereby avoid the need for the user to restart the server.
     * It is used by the various Node Manager Topology Managers to update the in-memory
     * values when a user changes the services group or name.
     * 
     * @param name the new service name
     * @return ApiResponse
     */
    @Path("/servicename")
    @ApiOperation("modify")
    @Summary("Update the in-memory service name.")
    @Description("Updates the in-memory service name of the API Server or Node Manager. "
            + "This is the name used to identify the process within the domain topology."
            + "This method is called internally from the Node Manager's Topology API when a user updates "
            + "an API Server or Node Manager name. This method should not normally be invoked any "
            + "other way. This method will only update the in-memory service name of "
            + "the API Server or Node Manager. For the update to be persisted into the topology, "
            + "it must be done via the Topology API method PUT /api/topology/services/{groupID}."
            + "The Management API resides in the API Servers, therefore this method must be "
            + "invoked via the Routing API in the Admin Node Manager, e.g. "
            + "https://localhost:8090/api/router/service/instance-1/api/management/servicename for an API Server instance, "
            + "and https://localhost:8090/api/router/service/nodemanager-1/api/management/servicename for a Node Manager. "
            + "It is possible to invoke the method directly on the Admin Node Manager i.e. https://localhost:8090/api/management/servicename.")
    @PUT
    @EmtDisabled
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<String> setServiceName(@QueryParam("name") String name) {
        Service service = Service.getInstance();
        service.setName(name);
        // Reads the name back from the Service after setting it, so the response shows what the
        // Service actually holds rather than echoing the query value.
        return new ApiResponse<String>(service.getName());
    }
    
    /**
     * Set the group name of the Trust Service or the Nodemanager in memory only. The 
     * change is not persisted in the database topology. This is to support updating the 
     * in-memory values and thereby avoid the need for the user to restart the server.
     * It is used by the various Node Manager Topology Managers to update the in-memory
     * values when a user changes the services group or name
     * 
     * @param name the new group name
     * @return ApiResponse
     */
    @Path("/groupname")
    @ApiOperation("modify")
    @Summary("Update the in-memory group name.")
    @Description("Update the in-memory name of the group that the API Server or Node Manager is running in. "
            + "This is the name used to identify the group within the domain topology."
            + "This method is called internally from the Node Manager's Topology API when a user updates "
            + "a group name. This method should not normally be invoked any "
            + "other way. This method will only update the in-memory group "
            + "name of the API Server or Node Manager. For the update to be persisted into the topology, "
            + "it must be done via the Topology API method PUT /api/topology/groups."
            + "The Management API resides in the API Servers, therefore this method must be "
            + "invoked via the Routing API in the Admin Node Manager, e.g. "
            + "https://localhost:8090/api/router/service/instance-1/api/management/groupname.")
    @PUT
    @EmtDisabled
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<String> setGroupName(@QueryParam("name") String name) {
        Service service = Service.getInstance();
        service.setGroupName(name);
        // As in setServiceName, the group name is read back from the Service after the set.
        return new ApiResponse<String>(service.getGroupName());
    }
    
    /**
     * groupID and serviceID are topology IDs; the group and service names handed to ProcessManager
     * are looked up from the topology.
     */
    @Path("/status/{groupID}/{serviceID}")
    @ApiOperation("read")
    @Summary("Get the Status of a API Gateway Instance")
    @Description("Get the status of a API Gateway instance"
            + "This method works synchronously so it will block until the APIGateway sends back its status.")
    @GET
    public ApiResponse<String> statusInstance(@PathParam("groupID") String groupID, @PathParam("serviceID") String serviceID, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws IOException {
        // Stays -1 unless the local branch runs; the remote branch returns the remote node
        // manager's result instead.
        int ret = -1;
        // Path of this request relative to the application base; the remote branch prefixes it
        // with "api/" so the remote node manager is asked for this same endpoint.
        String path = uriInfo.getPath();
        // Every lookup below uses this one Topology reference; topology.get() first reloads it if
        // its version is stale.
        Topology copyTopology = topology.get();
        com.fenlefen.api.topology.model.Service service = copyTopology.getService(serviceID);
        Group group = copyTopology.getGroup(groupID);
        ApiResponse<String> resultResp = null;
        // Must run before anything dereferences service or group: a missing one ends the request
        // here with 404 instead of a NullPointerException at service.getHostID().
        verifyGroupService(group, service);
                        
        // Whether the instance's host is remote decides the branch: local instances are queried
        // through ProcessManager, remote ones through a node manager on their host.
        if (!TopologyUtil.isRemoteHost(copyTopology.getHost(service.getHostID()), copyTopology)) {
            // The status code is returned as a string, e.g. 0 becomes "0", with no success check,
            // unlike start and stop.
            ret = ProcessManager.getInstance().status(groupID, serviceID, group.getName(), service.getName());
            resultResp = new ApiResponse<>(""+ret);
        } else {
            // Takes the first node manager the topology lists on the instance's host; if the host
            // lists none, next() throws NoSuchElementException.
            com.fenlefen.api.topology.model.Service remoteNodeManager = copyTopology.getServicesOnHost(service.getHostID(), Topology.ServiceType.nodemanager).iterator().next();
            // GET to the remote node manager with a null third argument and the headers that
            // ApiUtil.createHeadersWithAuthZFromEndUser builds from this request's received
            // headers.
            Response response = RouterService.getInstance().processServiceGet(remoteNodeManager.getId(), "api/" + path, null, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            // Any status other than 200 counts as failure. ApiUtil is given a message prefix
            // naming both services; if that call returns instead of throwing, forwardError
            // rethrows with the remote status and body.
            if (response.getStatus() != 200) {
                ApiUtil.throwWebApplicationException(response, "Failed to get service status '" + service.getName() + "' '" + serviceID + "' from remote Node Manager '" + remoteNodeManager.getName() + "' '" + remoteNodeManager.getId() + "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". Remote Node Manager error details: ");
                forwardError(response);
            }
            
            // Unwraps the result string from the remote ApiResponse JSON and wraps it in a new
            // ApiResponse for this caller.
            String result = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<String>>() {},String.class);
            resultResp = new ApiResponse<>(result);
        }
        return resultResp;
    }
    
 
    @Path("/stop/{groupID}/{serviceID}")
    @ApiOperation("modify")
    @Summary("Stop a API Gateway Instance")
    @Description("Stop a Running API Gateway instance "
            + "This method works synchronously so it will block until the APIGateway stops with success or it fails.")
    @POST
    @EmtDisabled
    public ApiResponse<String> stopInstance(@PathParam("groupID") String groupID, @PathParam("serviceID") String serviceID, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws IOException {
        int ret = -1;
        String path = uriInfo.getPath();
        Topology copyTopology = topology.get();
        com.fenlefen.api.topology.model.Service service = copyTopology.getService(serviceID);
        Group group = copyTopology.getGroup(groupID);
        ApiResponse<String> resultResp = null;
        verifyGroupService(group, service);
        String hostID = service.getHostID();
        com.fenlefen.api.topology.model.Service nodeManager = copyTopology.getServicesOnHost(hostID, Topology.ServiceType.nodemanager).iterator().next();
        boolean isRemoteHostNM = TopologyUtil.isRemoteHost(copyTopology.getHost(service.getHostID()), copyTopology);
        if (!isRemoteHostNM) {
            // A non-zero return, e.g. 3, ends the request with 500 and a body whose result is "3";
            // 0 gives 200 with "0".
            ret = ProcessManager.getInstance().stop(groupID, serviceID, group.getName(), service.getName());
            // Traced before the check, so failed stops are logged too; in startInstance the trace
            // comes after the check.
            Trace.info("Stop instance returned: " + ret);
            if (ret != 0) {
                throwFailed(ret);
            }
            resultResp = new ApiResponse<>(""+ret);
        } else {
            com.fenlefen.api.topology.model.Service remoteNodeManager = copyTopology.getServicesOnHost(service.getHostID(), Topology.ServiceType.nodemanager).iterator().next();
            // Forwarded as a POST with an empty ApiData body; the path names the same stop
            // endpoint on the remote node manager.
            Response response = RouterService.getInstance().processServicePost(remoteNodeManager.getId(), "api/" + path, null, new ApiData(""), ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            if (response.getStatus() != 200) {
                ApiUtil.throwWebApplicationException(response, "Failed to stop service '" + service.getName() + "' '" + serviceID + "' from remote Node Manager '" + remoteNodeManager.getName() + "' '" + remoteNodeManager.getId() + "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". Remote Node Manager error details: ");
                forwardError(response);
            }
            String result = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<String>>() {}, String.class);
            resultResp = new ApiResponse<String>(result);
        }
        return resultResp;
    }

    @Path("/start/{groupID}/{serviceID}")
    @ApiOperation("modify")
    @Summary("Start a API Gateway Instance")
    @Description("Start a API Gateway instance "
            + "This method works synchronously so it will block until the APIGateway starts the services with success or it fails.")
    @POST
    @EmtDisabled
    public ApiResponse<String> startInstance(@PathParam("groupID") String groupID, @PathParam("serviceID") String serviceID, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws IOException {
        int ret = -1;
        String path = uriInfo.getPath();
        Topology copyTopology = topology.get();
        com.fenlefen.api.topology.model.Service service = copyTopology.getService(serviceID);
        Group group = copyTopology.getGroup(groupID);
        ApiResponse<String> resultResp = null;
        verifyGroupService(group, service);
        String hostID = service.getHostID();
        com.fenlefen.api.topology.model.Service nodeManager = copyTopology.getServicesOnHost(hostID, Topology.ServiceType.nodemanager).iterator().next();
        boolean isRemoteHostNM = TopologyUtil.isRemoteHost(copyTopology.getHost(service.getHostID()), copyTopology);
        if (!isRemoteHostNM) {
            // Same rule as stop: a non-zero return code becomes a 500 carrying that code.
            ret = ProcessManager.getInstance().start(groupID, serviceID, group.getName(), service.getName());
            if (ret != 0) {
                throwFailed(ret);
            }
            // Reached only when ret is 0, because throwFailed always throws, so only successful
            // starts are traced.
            Trace.info("Startup returned: " + ret);
            resultResp = new ApiResponse<>(""+ret);
        } else {
            com.fenlefen.api.topology.model.Service remoteNodeManager = copyTopology.getServicesOnHost(service.getHostID(), Topology.ServiceType.nodemanager).iterator().next();
            // Same forwarding as stopInstance, with the start path and an empty POST body.
            Response response = RouterService.getInstance().processServicePost(remoteNodeManager.getId(), "api/" + path, null, new ApiData(""), ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            if (response.getStatus() != 200) {
                ApiUtil.throwWebApplicationException(response, "Failed to start service '" + service.getName() + "' '" + serviceID + "' from remote Node Manager '" + remoteNodeManager.getName() + "' '" + remoteNodeManager.getId() + "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". Remote Node Manager error details: ");
                forwardError(response);
            }
            String result = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<String>>() { }, String.class);
            resultResp = new ApiResponse<String>(result);
        }
        return resultResp;
    }
    
    /**
     * Returns quietly only when both are non-null. Otherwise it throws a 404 whose JSON body has
     * result "-1" and one ApiError per missing item: an unknown service with a known group gives
     * errors [601], and both unknown gives [601, 602] in that order.
     */
    private void verifyGroupService(Group group, com.fenlefen.api.topology.model.Service service){
    	ApiResponse<String> result = null;
    	if(service!= null && group!= null) return;
    	result = new ApiResponse<String>("-1");
    	result.setErrors(new LinkedList<>());
    	if(service== null) result.getErrors().add(new ApiError(SERVICE_DOESNT_EXIST,"Service does not exist"));
    	if(group== null) result.getErrors().add(new ApiError(GROUP_DOESNT_EXIST,"Group does not exist"));
    	throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(result).type(MediaType.APPLICATION_JSON).build());
    }

    /**
     * Each request thread keeps its own Topology reference. initialValue loads it on first use in
     * a thread; get compares its version with TopologyResource.getTopologyVersion() and, on any
     * difference, reloads and stores the new one, so a thread's copy is refreshed on its next get
     * rather than at the moment the topology changes.
     */
    private static ThreadLocal<Topology> topology = new ThreadLocal<Topology>() {
        @Override
        protected Topology initialValue() {
            return TopologyResource.getTopology();
        }

        @Override
        public Topology get() {
            Topology topology = super.get();
            if (topology.getVersion() != TopologyResource.getTopologyVersion()) {
                topology = TopologyResource.getTopology();
                Trace.debug("Update the topology in deployment service");
                set(topology);
            }
            return topology;
        }
    };
    
    /**
     * Passes the remote node manager's failure back as this response, with the same HTTP status
     * and entity marked as JSON; it always throws.
     */
    private void forwardError(Response response) {
    	throw new WebApplicationException(Response.status(response.getStatus()).entity(response.getEntity()).type(MediaType.APPLICATION_JSON).build());
    }
    
    /**
     * Ends a local start or stop with 500 and an ApiResponse holding the return code as a string.
     */
    private void throwFailed(int ret) {
		throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity( new ApiResponse<String>(""+ret)).type(MediaType.APPLICATION_JSON).build());
    }

    @Path("/fips")
    @GET
    @Summary("Returns the FIPS mode status for the instance")
    @Description("Returns the status of the FIPS mode for the Domain, the setting for the Instance, and the current running mode")
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseCodes({
        @ResponseCode(Response.Status.OK),
        @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
    })
    @ApiOperation("fips_read")
    public ApiResponse<FipsStatus> getFipsStatus() {
        // A fresh FipsController per call fills the new FipsStatus; only IOException is mapped to
        // 500 with its message, and runtime exceptions are not caught here.
        FipsController controller = new FipsController();
        FipsStatus status = new FipsStatus();        
        try {
            controller.updateStatus(status);                      
        } catch(IOException e) {
            ApiUtil.throwWebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).build(), e.getMessage()); 
        }
        return new ApiResponse<>(status);          
    }
    
    @Path("/cfgevents/{eventHandler}/log")
    @ApiOperation("read")
    @GET
    public Response getEvents(@PathParam("eventHandler") String eventHandler, @Context HttpServletResponse resp, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws IOException {
        // Writes straight to the servlet output stream. Any exception is traced and answered with
        // 500, including an unknown handler name.
        try {
            getValidEventHandler(eventHandler).writeEventLog(resp.getOutputStream());
        } catch (Exception ex) {
            Trace.error(ex);
            // The servlet response gets status 500 directly as well as through the thrown
            // exception; under servlet rules setStatus has no effect once the response is
            // committed.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
        } finally {
            // Flushes whatever the handler wrote, even when it failed partway.
            resp.getOutputStream().flush();
        }
        // An empty 200; the body is whatever the handler already wrote to the stream.
        return Response.ok().build(); 
    }
    
    @Path("/cfgevents/{eventHandler}/log")
    @ApiOperation("modify")
    @PUT 
    public Response setEventsLogSize(@PathParam("eventHandler") String eventHandler, @QueryParam("size") int size, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws IOException {        
    	// size comes from the query string; when absent it is 0, the JAX-RS default for int, and
    	// it is passed to the handler unchecked. An unknown handler name ends the request with 500
    	// from getValidEventHandler, which is not caught here.
    	getValidEventHandler(eventHandler).setEventLogSize(size);      
        return Response.ok().build(); 
    }
    
    @Path("/cfgevents/{eventHandler}")
    @ApiOperation("read")
    @GET
    public Response getProcessorState(@PathParam("eventHandler") String eventHandler, @Context HttpServletResponse resp, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws IOException {
        try {
            // Same rules as getEvents: errors are traced and answered with 500, and the stream is
            // flushed.
            getValidEventHandler(eventHandler).writeHandlerState(resp.getOutputStream());
        } catch (Exception ex) {
            Trace.error(ex);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
        } finally {
            resp.getOutputStream().flush();
        }
        // Carries no entity; the state was already streamed to the servlet output.
        return Response.ok().build(); 
    }
     
    /**
     * Overloads the per-handler getProcessorState by parameter list; the path /cfgevents with no
     * handler segment routes here.
     */
    @Path("/cfgevents")
    @ApiOperation("read")
    @GET
    public Response getProcessorState(@Context HttpServletResponse resp, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws IOException {
        // Lists the registered handler names; the registry's live key view is serialized as it
        // stands when the response is written.
        return Response.ok(ConfigEventHandlerRegistry.getHandlerNames()).build();
    }    
    
    /**
     * Unknown names are traced and rejected with 500 rather than 404; callers that wrap the call
     * in catch(Exception), such as getEvents, catch this and throw their own 500.
     */
    private ConfigEventHandler getValidEventHandler(String handlerName){
    	ConfigEventHandler result = ConfigEventHandlerRegistry.getHandler(handlerName);
    	if(null == result){
    		Trace.error("Config event handler "+ handlerName + " does not exist");
    		throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
    	}
    	return result;
    }
    
}
