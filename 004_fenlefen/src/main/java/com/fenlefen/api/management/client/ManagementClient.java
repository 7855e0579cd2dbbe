/*
 * Drives a remote management resource over the shared Node Manager connection. It starts, stops
 * and queries a service named by a group ID and a service ID, and it reads or renames the service
 * and its group. Every call builds a target under root(), asks for JSON and unwraps an
 * ApiResponse<String>. The start, status and stop calls parse that string as an int. When the
 * server replies with a non-success status, they take the code from the error body through
 * errorCode instead.
 */
package com.fenlefen.api.management.client;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

public class ManagementClient extends NodeManagerClient implements IManagementClient
{

	/**
	 * The timeouts are set right after super(cc) because they are written into the client held by
	 * cc, so they apply to every client sharing that context.
	 */
	public ManagementClient(ConnectionContext cc) throws NodeManagerAPIException
	{
		super(cc);
		configureClient();
	}

	/**
	 * The values are milliseconds: 60*1000 is 60000 and 60*1000*10 is 600000.
	 */
	private void configureClient()
	{
		// Set connect timeout to 1 minute
		setConnectTimeout(60*1000);
		
		// Set read timeout to 10 minutes
		setReadTimeout(60*1000*10);
	}
	
	/**
	 * Every endpoint below sits under this segment, so start("g1", "s1") targets
	 * <root>/management/start/g1/s1.
	 */
	private WebTarget root()
	{
		return super.path("management");
	}

	/**
	 * The numeric result that an error response carries; without one the exception is rethrown.
	 */
	private static int errorCode(WebApplicationException exp) {
		// readEntity consumes the error body, so the response cannot be read a second time after
		// this.
		String code = exp.getResponse().readEntity(new GenericType<ApiResponse<String>>(){}).getResult();
		if (code == null)
			throw exp;
		// A result that is not a whole number, such as "ok", makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(code);
	}

	@Override
	public int start(String groupID, String serviceID) 
	{
		int result;
		try
        {        
        	// This is a POST with a null JSON entity; a non-2xx reply makes post throw
        	// WebApplicationException, which the catch turns into a code.
        	ApiResponse<String> apiResponse = root()
        		.path("start")
        		.path(groupID)
        		.path(serviceID)
        		.request(MediaType.APPLICATION_JSON_TYPE)
        		.post(Entity.json(null), new GenericType<ApiResponse<String>>(){});
        	// A result of "0" gives 0, while a null or non-numeric result throws
        	// NumberFormatException.
        	result = Integer.parseInt(apiResponse.getResult());
        }
        catch(WebApplicationException exp)
        {
        	result = errorCode(exp);
        }
		return result;
	}

	@Override
	public int status(String groupID, String serviceID)
	{
		int result;
		try
        {        
			ApiResponse<String> apiResponse =  root()
	    		.path("status")
	    		.path(groupID)
				.path(serviceID)
				.request(MediaType.APPLICATION_JSON_TYPE)
				.get(new GenericType<ApiResponse<String>>() {});
			
			result = Integer.parseInt(apiResponse.getResult());
        }
        catch(WebApplicationException exp)
        {
        	result = errorCode(exp);
        }
		return result;
	}

	@Override
	public int stop(String groupID, String serviceID)
	{
		int result;
		try
        {        
			// request().accept(JSON) sets the same Accept header that request(JSON) sets in start
			// and status.
			ApiResponse<String> apiResponse =  root()
		    	.path("stop")
		    	.path(groupID)
		    	.path(serviceID)
		        .request()
				.accept(MediaType.APPLICATION_JSON_TYPE)
				.post(Entity.json(null), new GenericType<ApiResponse<String>>(){});
					
			result = Integer.parseInt(apiResponse.getResult());
        }
        catch(WebApplicationException exp)
        {
        	result = errorCode(exp);
        }
		return result;
	}

	@Override
	public String getServiceName() 
	{
		// The string getters have no catch, so a non-2xx reply reaches the caller as a
		// WebApplicationException.
		ApiResponse<String> apiResponse =  root()
	    	.path("servicename")
	        .request()
			.accept(MediaType.APPLICATION_JSON_TYPE)
			.get(new GenericType<ApiResponse<String>>(){});
					
		return apiResponse.getResult();
	}

	@Override
	public String getGroupName()
	{
		ApiResponse<String> apiResponse =  root()
	    	.path("groupname")
	        .request()
			.accept(MediaType.APPLICATION_JSON_TYPE)
			.get(new GenericType<ApiResponse<String>>(){});
					
		return apiResponse.getResult();
	}

	@Override
	public String getServiceType() 
	{
		ApiResponse<String> apiResponse =  root()
	    	.path("servicetype")
	        .request()
			.accept(MediaType.APPLICATION_JSON_TYPE)
			.get(new GenericType<ApiResponse<String>>(){});
					
		return apiResponse.getResult();
	}

	@Override
	public String getServiceVersion()
	{
		ApiResponse<String> apiResponse =  root()
	    	.path("serviceversion")
	        .request()
			.accept(MediaType.APPLICATION_JSON_TYPE)
			.get(new GenericType<ApiResponse<String>>(){});
					
		return apiResponse.getResult();
	}

	@Override
	public String getDomainId() 
	{
		ApiResponse<String> apiResponse =  root()
	    	.path("domainid")
	        .request()
			.accept(MediaType.APPLICATION_JSON_TYPE)
			.get(new GenericType<ApiResponse<String>>(){});
					
		return apiResponse.getResult();
	}

	@Override
	public boolean setServiceName(String name) 
	{
		// The new name travels as a query parameter on a PUT whose JSON entity is null.
		ApiResponse<String> apiResponse =  root()
	    	.path("servicename")
	    	.queryParam("name", name)
	        .request()
			.accept(MediaType.APPLICATION_JSON_TYPE)
			.put(Entity.json(null), new GenericType<ApiResponse<String>>(){});
					
		// This is true only when the echoed result equals the requested name exactly; any
		// difference, even in case, yields false.
		return apiResponse.getResult().compareTo(name)==0;
	}

	@Override
	public boolean setGroupName(String name) 
	{
		ApiResponse<String> apiResponse =  root()
			.path("groupname")
		    .queryParam("name", name)
		    .request()
		    .accept(MediaType.APPLICATION_JSON_TYPE)
		    .put(Entity.json(null), new GenericType<ApiResponse<String>>(){});
						
		return apiResponse.getResult().compareTo(name)==0;
	}
}
