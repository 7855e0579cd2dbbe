/*
 * Sends requests through a node manager connection to router endpoints at
 * router/service/{serviceID}/{resourcePath}, and reads topology and admin user store data back
 * from a node. get, put and post build that target. They wrap any exception from building or
 * sending the request in a NodeManagerAPIException that carries the URI, and they return the raw
 * Response. The typed methods call get or put and pass non-200 responses to the inherited
 * handleError. They then read an ApiResponse wrapper, close the response and return its result.
 */
package com.fenlefen.api.router.client;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.TopologyVersion;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.domain.rbac.AdminUsersVersion;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.collection.StringKeyIgnoreCaseMultivaluedMap;

/**
 * The RouterClient is a class that extends NodeManagerClient and provides
 * logic to make outbound requests to a router node's API
 */
public class RouterClient extends NodeManagerClient {

	public RouterClient(ConnectionContext cc) throws NodeManagerAPIException {
		super(cc);
	}
	
	/**
	 * Every request in this class starts from the router segment of the inherited base target.
	 */
	private WebTarget
	root() {
		return super.path("router");
	}

    public Response 
    get(String serviceID, String resourcePath, MultivaluedMap<String, String> params) throws NodeManagerAPIException {
	    WebTarget target;
        Response response = null;
	    
		// Each segment is added with WebTarget.path, so serviceID n1 and resourcePath api/topology
		// yield router/service/n1/api/topology.
		target = root().path("service").path(serviceID).path(resourcePath);
		// A null params map adds no query. Keys with null or empty value lists are skipped. A key
		// with several values becomes a repeated query parameter, such as a=1&a=2.
		if(params != null)
			for (Iterator<String> it = params.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				List<String> valueList = params.get(key);
				if(valueList != null && !valueList.isEmpty())
					target = target.queryParam(key, valueList.toArray(new String[valueList.size()]));
			}
		// Any exception while building or sending the request becomes a NodeManagerAPIException
		// that carries the full URI. A non-2xx status is not an exception here; it is returned in
		// the Response for the caller to check.
		try {
		    Invocation.Builder builder = target.request().accept("application/json");
		    response = builder.get(Response.class);
		} catch(Exception e) {
			throw new NodeManagerAPIException("failed processing request '"+target.getUri().toASCIIString()+"'", e);
		}

		// The caller reads the status and entity and is responsible for closing the response.
		return response;
	}
	
	
    
    public Response 
    put(String serviceID, String resourcePath, String content, MultivaluedMap<String, String> params) throws NodeManagerAPIException {
        WebTarget target = null;
        Invocation.Builder builder = null;    
        Response response = null;
        
        // The target and query parameters are built the same way as in get.
        target = root().path("service").path(serviceID).path(resourcePath);
        if(params != null) {
            for (Iterator<String> it = params.keySet().iterator(); it.hasNext();) {
                String key = it.next();
                List<String> valueList = params.get(key);
                if(valueList != null) {
                    if(!valueList.isEmpty()) {
                        target = target.queryParam(key, valueList.toArray(new String[valueList.size()]));
                    }
                }
            }            
        }
                
        try {
            builder = target.request(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON);
            // content is sent as the JSON body exactly as given, so it must already be serialised
            // JSON text.
            response = builder.put(Entity.json(content), Response.class);
        } catch(Exception e){
            throw new NodeManagerAPIException("failed processing request '"+target.getUri().toASCIIString()+"'", e);
        }

        return response;
    }
    
    public Response 
    post(String serviceID, String resourcePath, String content) throws NodeManagerAPIException {
        WebTarget target;
        Invocation.Builder builder = null;
        Response response = null;
        
        // Unlike get and put, post takes no query parameters and sends the body to the bare
        // service path.
        target = root().path("service").path(serviceID).path(resourcePath);
        
        try { 
            builder = target.request(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON);
            response = builder.post(Entity.json(content), Response.class);
        } catch(Exception e){
            throw new NodeManagerAPIException("failed processing request '"+target.getUri().toASCIIString()+"'", e);
        }

        return response;
    }

	/** 
	 * Get Topology from the Router
	 */
	public Topology getTopology(String nodeID) throws NodeManagerAPIException {
		
		// A null node id is rejected before any request is built, because it would otherwise
		// become a path segment.
		if (nodeID == null)
			throw new NodeManagerAPIException("cannot get topology for (nil) node manager");

		// An empty case-insensitive map, so get adds no query parameters.
		MultivaluedMap<String, String> params = new StringKeyIgnoreCaseMultivaluedMap<String>();
		Response response = get(nodeID,"api/topology", params);
		// make sure we have a successful response
		if (response.getStatus() != 200) {
			handleError(response);
		}
		
		GenericType<ApiResponse<Topology>> apiTopologyType = new GenericType<ApiResponse<Topology>>() {};
		// The body is an ApiResponse envelope, and only its result is returned to the caller.
		ApiResponse<Topology> apiResponse = response.readEntity(apiTopologyType);
		Topology remoteTopology = apiResponse.getResult();
		// Closed only after the entity is read, because reading needs the open response.
		response.close();
		return remoteTopology;
	}
	
	/** 
	 * Get TopologyVersion from the Router
	 */
	public TopologyVersion getTopologyVersion(String nodeID) throws NodeManagerAPIException {
		if (nodeID == null)
			throw new NodeManagerAPIException("cannot get topology for (nil) node manager");

		MultivaluedMap<String, String> params = new StringKeyIgnoreCaseMultivaluedMap<String>();
		// Follows the same status check, unwrap and close steps as getTopology, against the
		// version endpoint.
		Response response = get(nodeID,"api/topology/version", params);
		// make sure we have a successful response
		if (response.getStatus() != 200) {
			handleError(response);
		}

		GenericType<ApiResponse<TopologyVersion>> apiTopologyVersionType = new GenericType<ApiResponse<TopologyVersion>>() {};
		ApiResponse<TopologyVersion> apiResponse = response.readEntity(apiTopologyVersionType);
		TopologyVersion remoteVersion = apiResponse.getResult();
		response.close();
		return remoteVersion;
	}

	public Topology updateTopology(String nodeID, Topology topology, boolean detectConflict, boolean commit) throws NodeManagerAPIException {
		// Sets propagateTopology to false.
		return updateTopology(nodeID, topology, detectConflict, commit, false);
	}

	public Topology updateTopology(String nodeID, Topology topology, boolean detectConflict, boolean commit, boolean propagateTopology) throws NodeManagerAPIException {

		if (nodeID == null)
			throw new NodeManagerAPIException("cannot update topology for (nil) node manager");

		MultivaluedMap<String, String> params = new StringKeyIgnoreCaseMultivaluedMap<String>();
		// Each flag is sent as the text true or false, for example
		// detectConflict=true&commit=false&propagateTopology=false.
		params.add("detectConflict", new Boolean(detectConflict).toString());
		params.add("commit", new Boolean(commit).toString());
		params.add("propagateTopology", new Boolean(propagateTopology).toString());
		// JSONOnDisk turns the topology into the JSON string sent as the PUT body. Any IOException
		// raised in this block is rewrapped with the node id in the message.
		JSONOnDisk<Topology> jparam = new JSONOnDisk<Topology>();
		try {
			Response response = put(nodeID, "api/topology", jparam.asString(topology), params);
			//make sure we have a successful response
			if (response.getStatus() != 200) {
				handleError(response);
			}

			//deserialize JSON Topology into a Topology object
			GenericType<ApiResponse<Topology>> apiTopologyType = new GenericType<ApiResponse<Topology>>() {};
			// The router answers with the resulting topology in an ApiResponse envelope, and this
			// returns that topology rather than the one passed in.
			ApiResponse<Topology> apiResponse = response.readEntity(apiTopologyType);
			Topology returnTopology = apiResponse.getResult();
			response.close();

			return returnTopology;

		} catch(IOException e) {
			throw new NodeManagerAPIException("failed updating topology for node manager id '"+nodeID+"'", e);
		}
	}

	public AdminUserStore getAdminUserStore(String nodeID) throws NodeManagerAPIException {
		if (nodeID == null)
			throw new NodeManagerAPIException("cannot get Admin User Store for (nil) node manager");

		MultivaluedMap<String, String> params = new StringKeyIgnoreCaseMultivaluedMap<String>();
		// Reads the admin user store with the same status check, unwrap and close steps as
		// getTopology.
		Response response = get(nodeID,"api/adminusers", params);
		// make sure we have a successful response
		if (response.getStatus() != 200) {
			handleError(response);
		}

		GenericType<ApiResponse<AdminUserStore>> apiType = new GenericType<ApiResponse<AdminUserStore>>() {};
		ApiResponse<AdminUserStore> apiResponse = response.readEntity(apiType);
		AdminUserStore store = apiResponse.getResult();
		response.close();
		return store;
	}

	public AdminUsersVersion getAdminUsersVersion(String nodeID) throws NodeManagerAPIException {
		if (nodeID == null)
			throw new NodeManagerAPIException("cannot get Admin User Store for (nil) node manager");

		MultivaluedMap<String, String> params = new StringKeyIgnoreCaseMultivaluedMap<String>();
		// Same flow again, against the admin users version endpoint.
		Response response = get(nodeID,"api/adminusers/version", params);
		// make sure we have a successful response
		if (response.getStatus() != 200) {
			handleError(response);
		}

		GenericType<ApiResponse<AdminUsersVersion>> apiType = new GenericType<ApiResponse<AdminUsersVersion>>() {};
		ApiResponse<AdminUsersVersion> apiResponse = response.readEntity(apiType);
		AdminUsersVersion version = apiResponse.getResult();
		response.close();
		return version;
	}

	public AdminUserStore updateAdminUserStore(String nodeID, AdminUserStore adminUserStore) throws NodeManagerAPIException {

		if (nodeID == null)
			throw new NodeManagerAPIException("cannot update Admin User Store for (nil) node manager");

		MultivaluedMap<String, String> params = new StringKeyIgnoreCaseMultivaluedMap<String>();
		// propagateStore is always sent as false, so unlike updateTopology this method offers no
		// way to request propagation.
		params.add("propagateStore", "false");
		JSONOnDisk<AdminUserStore> jparam = new JSONOnDisk<AdminUserStore>();
		try {
			// The store is serialised to JSON for the PUT body in the same way as in
			// updateTopology.
			Response response = put(nodeID, "api/adminusers", jparam.asString(adminUserStore), params);
			//make sure we have a successful response
			if (response.getStatus() != 200) {
				handleError(response);
			}

			//deserialize JSON into a AdminUserStore object
			GenericType<ApiResponse<AdminUserStore>> apiType = new GenericType<ApiResponse<AdminUserStore>>() {};
			ApiResponse<AdminUserStore> apiResponse = response.readEntity(apiType);
			// Returns the store the router sends back in its ApiResponse envelope, not the
			// argument.
			AdminUserStore returnStore = apiResponse.getResult();
			response.close();

			return returnStore;

		} catch(IOException e) {
			throw new NodeManagerAPIException("failed updating Admin User Store for node manager id '"+nodeID+"'", e);
		}
	}
}
