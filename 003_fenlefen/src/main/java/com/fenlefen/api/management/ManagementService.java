/*
 * Exposes the running service's identity as JSON REST endpoints under /management. The GET
 * handlers read name, group name, type and domain ID from the Service singleton, and the two PUT
 * handlers write the name or group name into that same singleton. Every reply is wrapped in an
 * ApiResponse.
 */
package com.fenlefen.api.management;

import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.dwe.Service;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/management")
@Produces(MediaType.APPLICATION_JSON)
@ApiOperation("management")
public class ManagementService {
	@Path("/servicename")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<String> getServiceName() {
		return new ApiResponse<String> (Service.getInstance().getName());
	}
	@Path("/groupname")
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<String> getGroupName() {
		return new ApiResponse<String> (Service.getInstance().getGroupName());
	}
	@Path("/servicetype")
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<String> getServiceType() {
		return new ApiResponse<String> (Service.getInstance().getType());
	}

	@Path("/serviceversion")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<String> getServiceVersion() {
		// The version is a fixed literal and is not read from Service, so it does not follow any
		// runtime state.
		return new ApiResponse<String>("7.1.1");
	}
	
	@Path("/domainid")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<String> getDomainId() {
		return new ApiResponse<String>(Service.getInstance().getDomainID());
	}

	
	@Path("/servicename")
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<String> setServiceName(@QueryParam("name") String name) {
		Service service = Service.getInstance();
		service.setName(name);
		// Replies with what the getter reports after the set, not the raw query value, so the
		// caller sees what the singleton actually holds.
		return new ApiResponse<String> (service.getName());
	}
	@Path("/groupname")
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<String> setGroupName(@QueryParam("name") String name) {
		Service service = Service.getInstance();
		service.setGroupName(name);
		return new ApiResponse<String> (service.getGroupName());
	}
}
