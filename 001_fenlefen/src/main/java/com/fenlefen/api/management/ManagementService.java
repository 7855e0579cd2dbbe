/*
 * Exposes REST endpoints under /management that read and change the identity of the running
 * service, and that query, start or stop a service instance named by group and service ID. The
 * lifecycle endpoints look up the group and service in a per-thread topology snapshot and reject
 * unknown IDs with a 404. When the service's host is local they call ProcessManager directly;
 * otherwise they relay the same request path to the node manager on that host through
 * RouterService. A remote reply other than 200 becomes an error carrying the remote status and
 * body, and a non-zero local start or stop result becomes a 500. The FIPS endpoint fills a status
 * object through FipsController.
 */
package com.fenlefen.api.management;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.ResponseCode;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.annotations.md.Summary;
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

import java.io.IOException;
import java.util.LinkedList;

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

import org.codehaus.jackson.type.TypeReference;

@Path("/management")
@Produces(MediaType.APPLICATION_JSON)
@ApiOperation(value = "management")
public class ManagementService {

    /**
     * Error codes placed in the ApiError list of the 404 body built by verifyGroupService; when
     * both IDs are unknown, both codes appear in the same body.
     */
    private static final int SERVICE_DOESNT_EXIST = 601;
    private static final int GROUP_DOESNT_EXIST = 602;

    @Path("/servicename")
    @ApiOperation(value = "read")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<String> getServiceName() {
        return new ApiResponse<String>(Service.getInstance().getName());
    }

    @Path("/groupname")
    @ApiOperation(value = "read")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<String> getGroupName() {
        return new ApiResponse<String>(Service.getInstance().getGroupName());
    }

    @Path("/servicetype")
    @ApiOperation(value = "read")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<String> getServiceType() {
        return new ApiResponse<String>(Service.getInstance().getType());
    }

    @Path("/serviceversion")
    @ApiOperation(value = "read")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<String> getServiceVersion() {
        // Returns a fixed literal rather than asking the Service singleton, so this value only
        // changes when this line is edited.
        return new ApiResponse<String>("7.4.0");
    }

    @Path("/domainid")
    @ApiOperation(value = "read")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<String> getDomainId() {
        return new ApiResponse<String>(Service.getInstance().getDomainID());
    }

    @Path("/servicename")
    @ApiOperation(value = "modify")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<String> setServiceName(@QueryParam("name") String name) {
        // The name is read back after setting it, so the response reports the value the Service
        // actually holds, not just the query parameter.
        Service service = Service.getInstance();
        service.setName(name);
        return new ApiResponse<String>(service.getName());
    }

    @Path("/groupname")
    @ApiOperation(value = "modify")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<String> setGroupName(@QueryParam("name") String name) {
        // Same pattern as setServiceName: apply the query parameter, then echo the stored group
        // name.
        Service service = Service.getInstance();
        service.setGroupName(name);
        return new ApiResponse<String>(service.getGroupName());
    }

    @Path("/status/{groupID}/{serviceID}")
    @ApiOperation(value = "read")
    @GET
    public ApiResponse<String> statusInstance(@PathParam("groupID")String groupID, @PathParam("serviceID")String serviceID, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws IOException{
    	int ret = -1;

        // This path is reused as-is, with an "api/" prefix, when the request is relayed to a
        // remote node manager, so the remote side receives the same endpoint and IDs.
        String path = uriInfo.getPath();

    	// The snapshot is taken once and used for every lookup in this request, so the service,
    	// group and host all come from the same topology version.
    	Topology copyTopology = topology.get();
    	com.fenlefen.api.topology.model.Service service = copyTopology.getService(serviceID);
    	Group group = copyTopology.getGroup(groupID);
    	ProcessManager pm = new ProcessManager();
    	ApiResponse<String> resultResp = null;
    	// Must run before any dereference of service or group below; an unknown ID ends the
    	// request here with a 404 instead of a NullPointerException on service.getHostID().
    	verifyGroupService(group, service);

		// Local case: ProcessManager's integer status is returned as its decimal string, for
		// example 0 becomes "0", with no check on its value.
		if (TopologyUtil.isRemoteHost(copyTopology.getHost(service.getHostID()), copyTopology) == false) {
			ret = pm.status(groupID, serviceID, group.getName(), service.getName());
            resultResp = new ApiResponse<String>("" + ret);
		} else {
            // Takes the first node manager registered on the service's host; if the host has none,
            // iterator().next() throws NoSuchElementException.
            com.fenlefen.api.topology.model.Service remoteNodeManager = (com.fenlefen.api.topology.model.Service) copyTopology.getServicesOnHost(service.getHostID(), Topology.ServiceType.nodemanager).iterator().next();
            
            // No query parameters are passed; the end user's authorization is carried into the
            // forwarded headers so the remote node manager sees the caller's identity.
            Response response = 
            	 RouterService.getInstance().processServiceGet(remoteNodeManager.getId(), "api/" + path, null, 
                        ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            
            if (response.getStatus() != 200) {
                ApiUtil.throwWebApplicationException(response,
                    "Failed to get service status '" + service.getName() + "' '" + serviceID + "' from remote Node Manager '" +
                    remoteNodeManager.getName() + "' '" + remoteNodeManager.getId() + "'. " +
                    "Please ensure Node Manager is running. " + 
                    "Remote Node Manager returned HTTP status: " + response.getStatus() +
                    ". Remote Node Manager error details: ");
                // Raises a WebApplicationException with the remote HTTP status and the remote
                // response entity, so the caller sees the remote error unchanged.
                forwardError(response);
            }
            
            // Unwraps the remote ApiResponse and returns only its String result, wrapped in a new
            // local ApiResponse.
            String result = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<String>>() {}, 
            		String.class);
            resultResp = new ApiResponse<String>(result);
        } 
		return resultResp;
    }
	
    @Path("/stop/{groupID}/{serviceID}")
    @ApiOperation(value = "modify")
    @POST
    public ApiResponse<String> stopInstance(@PathParam("groupID")String groupID, @PathParam("serviceID")String serviceID, 
    		@Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws IOException{
    	int ret = -1;

        String path = uriInfo.getPath();

    	ProcessManager pm = new ProcessManager();
    	Topology copyTopology = topology.get();
    	com.fenlefen.api.topology.model.Service service = copyTopology.getService(serviceID);
    	Group group = copyTopology.getGroup(groupID);
    	ApiResponse<String> resultResp = null;
    	// Same 404 guard as statusInstance; must precede the host lookup on the next line.
    	verifyGroupService(group, service);
    	
    	String hostID = service.getHostID();
    	com.fenlefen.api.topology.model.Service nodeManager  = (com.fenlefen.api.topology.model.Service) copyTopology.getServicesOnHost(hostID, Topology.ServiceType.nodemanager).iterator().next();
    	boolean isRemoteHostNM = TopologyUtil.isRemoteHost(copyTopology.getHost(service.getHostID()),copyTopology); 
    	
    	if (!isRemoteHostNM) {
    		// Local stop: ProcessManager's return code is logged, and any non-zero code is turned
    		// into a 500 by throwFailed, so a successful response always carries "0".
    		ret = pm.stop(groupID, serviceID, group.getName(), service.getName());
    		Trace.info("Stop instance returned: " + ret);
    		if (ret != 0){
    			throwFailed(ret);
    		}
            resultResp = new ApiResponse<String>("" + ret);
		}else {
            com.fenlefen.api.topology.model.Service remoteNodeManager = (com.fenlefen.api.topology.model.Service) copyTopology.getServicesOnHost(service.getHostID(), Topology.ServiceType.nodemanager).iterator().next();
			// Stop is relayed as a POST with an empty ApiData body, to the same path on the remote
			// node manager, with the end user's authorization headers.
			Response response =
				RouterService.getInstance().processServicePost(remoteNodeManager.getId(), "api/" + path,
                        null, new ApiData(""), ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
			if (response.getStatus() != 200) {
                ApiUtil.throwWebApplicationException(response,
                        "Failed to stop service '" + service.getName() + "' '" + serviceID + "' from remote Node Manager '" +
                                remoteNodeManager.getName() + "' '" + remoteNodeManager.getId() + "'. " +
                                "Please ensure Node Manager is running. " +
                                "Remote Node Manager returned HTTP status: " + response.getStatus() +
                                ". Remote Node Manager error details: ");
                // Passes the remote failure status and entity through to the caller.
                forwardError(response);
		    }
            String result = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<String>>() {},
                    String.class);
            resultResp = new ApiResponse<String>(result);
		}
    	return resultResp;
    }

    @Path("/start/{groupID}/{serviceID}")
    @ApiOperation(value = "modify")
    @POST
    public ApiResponse<String> startInstance(@PathParam("groupID")String groupID, @PathParam("serviceID")String serviceID,
    		@Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws IOException{
    	
    	int ret = -1;

        String path = uriInfo.getPath();

        ProcessManager pm = new ProcessManager();
    	Topology copyTopology = topology.get();
    	com.fenlefen.api.topology.model.Service service = copyTopology.getService(serviceID);
    	Group group = copyTopology.getGroup(groupID);
    	ApiResponse<String> resultResp = null;
    	// Same 404 guard as the other lifecycle endpoints; nothing past this line handles a null
    	// service or group.
    	verifyGroupService(group, service);

    	String hostID = service.getHostID();
    	com.fenlefen.api.topology.model.Service nodeManager  = (com.fenlefen.api.topology.model.Service) copyTopology.getServicesOnHost(hostID, Topology.ServiceType.nodemanager).iterator().next();
    	boolean isRemoteHostNM = TopologyUtil.isRemoteHost(copyTopology.getHost(service.getHostID()),copyTopology); 
    	
    	if (!isRemoteHostNM) {
    		// Local start: a non-zero code throws before the trace line, so only successful starts
    		// are logged here, and the response then always holds "0".
    		ret = pm.start(groupID, serviceID, group.getName(), service.getName());
    		if (ret != 0){
    			throwFailed(ret);
    		}
            Trace.info("Startup returned: " + ret);
            resultResp = new ApiResponse<String>(""+ret);
		} else {
            com.fenlefen.api.topology.model.Service remoteNodeManager = (com.fenlefen.api.topology.model.Service) copyTopology.getServicesOnHost(service.getHostID(), Topology.ServiceType.nodemanager).iterator().next();
            // Relays the start as a POST with an empty body; the remote reply is handled exactly
            // as in stopInstance.
            Response response = 
				 	RouterService.getInstance().processServicePost(remoteNodeManager.getId(), "api/" + path, 
                            null, new ApiData(""), ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
				 	    
			if (response.getStatus() != 200) {
                ApiUtil.throwWebApplicationException(response,
                        "Failed to start service '" + service.getName() + "' '" + serviceID + "' from remote Node Manager '" +
                                remoteNodeManager.getName() + "' '" + remoteNodeManager.getId() + "'. " +
                                "Please ensure Node Manager is running. " +
                                "Remote Node Manager returned HTTP status: " + response.getStatus() +
                                ". Remote Node Manager error details: ");
                forwardError(response);
			}
			String result = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<String>>() {}, 
					String.class);
            resultResp = new ApiResponse<String>(result);
  		} 

    	return resultResp;
    }
    
    /**
     * Aborts the request with a 404 whose JSON body is an ApiResponse holding "-1" plus one
     * ApiError for each missing item, coded 601 for the service and 602 for the group; it returns
     * normally only when both are non-null.
     */
    private void verifyGroupService(Group group,
			com.fenlefen.api.topology.model.Service service) {
		ApiResponse<String> result = null;
		if (service == null|| group==null){
			result =  new ApiResponse<String>("-1");
			// The error list is created here because the errors are appended one at a time below.
			result.setErrors(new LinkedList<ApiError>());
			if (service==null){
				result.getErrors().add(new ApiError(SERVICE_DOESNT_EXIST,"Service does not exist"));
			}
			if (group==null){
				result.getErrors().add(new ApiError(GROUP_DOESNT_EXIST,"Group does not exist"));
			}
			throw new WebApplicationException(Response.status(javax.ws.rs.core.Response.Status.NOT_FOUND).entity(result).type(MediaType.APPLICATION_JSON).build());
		}
	}
    // Per-thread copy of the topology, refreshed whenever the shared topology version changes
    private static ThreadLocal<Topology> topology = new ThreadLocal<Topology>() {
        // The first access on a thread loads the current topology from TopologyResource.
        @Override
        protected Topology initialValue() {
            return TopologyResource.getTopology();
        }
        @Override
        public Topology get() {
            Topology topology = super.get();
            // Reloads whenever the cached version differs from the shared one in either direction;
            // for example, a thread holding version 3 while the shared version is 4 fetches the
            // topology again and stores it, so later calls on that thread skip the reload until
            // the version moves again.
            if( topology.getVersion() != TopologyResource.getTopologyVersion() ) {
                topology = TopologyResource.getTopology();
                Trace.debug("Update the topology in deployment service");
                set(topology);
            }
            return topology;
        }
    };

    /**
     * Always throws: it rebuilds the response with the remote status code and entity, typed as
     * JSON.
     */
    private void forwardError(Response response) {
        throw new WebApplicationException(Response.status(response.getStatus()).entity(response.getEntity()).type(MediaType.APPLICATION_JSON).build());
    }       

	/**
	 * Always throws a 500 whose body is an ApiResponse holding the failing return code as a
	 * string, for example "2" for a return code of 2.
	 */
	private void throwFailed(int ret) {
		throw new WebApplicationException(Response.status(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<String>("" + ret)).type(MediaType.APPLICATION_JSON).build());
	}


    @Path("/fips")
    @GET
    @Summary("Returns the FIPS mode status for the instance")
    @Description("Returns the status of the FIPS mode for the Domain, the setting for the Instance, and the current running mode")
    @Produces(MediaType.APPLICATION_JSON)
    @ResponseCodes({
            @ResponseCode(Response.Status.OK),
            @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
    })
    @ApiOperation(value = "fips_read")
    public ApiResponse<FipsStatus> getFipsStatus() {
        // A fresh controller and status object are created on every call, so no FIPS state is kept
        // between requests.
        FipsController ctrl = new FipsController();
        FipsStatus status = new FipsStatus();
        try {
            ctrl.updateStatus(status);
        } catch (IOException ex) {
            // An IOException while reading the status is reported as a 500, using the exception
            // message as the error detail.
            ApiUtil.throwWebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).build(), ex.getMessage());
        }
        return new ApiResponse<FipsStatus>(status);

    }
}
