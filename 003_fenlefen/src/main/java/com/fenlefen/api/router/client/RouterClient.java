/*
 * Calls a router's REST API through the root web resource inherited from NodeManagerClient. Each
 * request goes to router/service/<serviceID>/<resourcePath>; for example, serviceID "s1" and
 * "api/topology" give router/service/s1/api/topology. get and put build the JSON requests.
 * getTopology and updateTopology use them on api/topology, hand any non-200 response to the
 * inherited handleError, then unwrap the Topology from the ApiResponse envelope and close the
 * response.
 */
package com.fenlefen.api.router.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.core.util.StringKeyIgnoreCaseMultivaluedMap;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.JSONOnDisk;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.api.topology.model.Topology;

import java.io.IOException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

public class RouterClient extends NodeManagerClient{

    public RouterClient(String baseURL, String adminUsername, String adminPassword, String trustStore, 
            String trustStorePass, boolean debug) 
            throws NodeManagerAPIException{
        super(baseURL, adminUsername, adminPassword, trustStore, trustStorePass, debug);
    }  
    public RouterClient(String baseURL, String adminUsername, String adminPassword, boolean debug) 
            throws NodeManagerAPIException{
        super(baseURL, adminUsername, adminPassword, debug);
    }    
    
    /**
     * Applies params as query parameters and asks for JSON; an empty map adds no query string.
     */
    public ClientResponse get(String serviceID, String resourcePath, MultivaluedMap<String, String> params){
	return rootWebResource.path("router").path("service").path(serviceID).path(resourcePath).queryParams(params).accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
    }
    public ClientResponse put(String serviceID, String resourcePath, String content, MultivaluedMap<String, String> params){
	// Sends content as the JSON request body, so the caller must pass text that is already
	// serialized.
	return rootWebResource.path("router").path("service").path(serviceID).path(resourcePath).queryParams(params).type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(ClientResponse.class, content);
    }    
    public Topology getTopology(String serviceID) throws NodeManagerAPIException{
	// A fresh empty map is passed because this call needs no query parameters.
	ClientResponse cr = get(serviceID, "api/topology", new StringKeyIgnoreCaseMultivaluedMap<String>());
	if(cr.getStatus() != 200){
	    handleError(cr);
	}
	ApiResponse<Topology> resource = cr.getEntity(new GenericType<ApiResponse<Topology>>() {});
	Topology topoResult = resource.getResult();		
	// Closes the response after the entity has been read; closing earlier would leave nothing to
	// read.
	cr.close();
	return topoResult;
    }
    
    public Topology updateTopology(String serviceID, Topology t, boolean detectConflict, boolean commit) throws NodeManagerAPIException{
	MultivaluedMap<String,String> qParams = new StringKeyIgnoreCaseMultivaluedMap<String>();
	// The flags travel as the strings "true" or "false", for example
	// detectConflict=true&commit=false.
	qParams.add("detectConflict", new Boolean(detectConflict).toString());
	qParams.add("commit", new Boolean(commit).toString());
	JSONOnDisk<Topology> json = new JSONOnDisk<Topology>();
	try{
	    // The topology is serialized to a JSON string with JSONOnDisk before it is sent.
	    ClientResponse cr = put(serviceID, "api/topology", json.asString(t), qParams);
	    if(cr.getStatus() != 200){
		    handleError(cr);
	    }
	    ApiResponse<Topology> resource = cr.getEntity(new GenericType<ApiResponse<Topology>>() {});
	    Topology topoResult = resource.getResult();		
	    cr.close();
	    return topoResult;
	}
	catch(IOException ioe){
	    throw new NodeManagerAPIException("IOException: "+ioe.getMessage());
	}
	    
    }
}
