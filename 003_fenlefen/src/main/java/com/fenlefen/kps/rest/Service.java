/*
 * Exposes the KPS environment and its stores over JAX-RS under /kps, with each store addressed by
 * its alias. Each object request finds the store through getStore, then opens a transaction. Reads
 * always roll it back; writes commit, or roll back on failure. Writes then read the saved object
 * again in a fresh transaction to build the response. Failures leave as a WebApplicationException,
 * and all but an unknown alias in refine carry a JSON ApiResponse with a ServerError.
 */
package com.fenlefen.kps.rest;

import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ServerError;
import com.fenlefen.kps.Environment;
import com.fenlefen.kps.LoadFailure;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.SaveFailure;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.impl.EntityStoreEnvironment;
import com.fenlefen.kps.json.EnvironmentS;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.query.ContainsQuery;
import com.fenlefen.trace.Trace;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
import javax.ws.rs.core.Response.ResponseBuilder;

@Path("/kps")
@ApiOperation("kps")
@Singleton()
public class Service {
	
	private Environment env;
	private Json json;
	
	@GET
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public EnvironmentS getEnvironment(){
		if(Trace.isDebugEnabled()){Trace.debug("Returning environemnt");}
		return new EnvironmentS(getEnv());
	}
	
	@PUT
	@Path("/")
	@Consumes(MediaType.APPLICATION_JSON)
	public void postEnvironment(EnvironmentS environment){
		// Called for its side effect, which sets env and creates json before json is used.
		getEnv();

		try {
			// The incoming settings are copied onto the current environment and then saved, and
			// any failure becomes a 500.
			json.fromJson(environment, this.env);
			this.env.save();
		} catch (Exception e) {
			webThrowInternalServerError(e);
		}
	}
	
	@GET
	@Path("/{storeId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response filter(@PathParam("storeId") String storeId, @QueryParam("filter") String filter, @Context HttpHeaders headers) {
		if(Trace.isDebugEnabled()){Trace.debug("KPS Rest Service. Filtering: storeId: " + storeId+ ". Filter: " + filter);}
		Object[] result = null;
		int startObject = 0;
		// Without a Range header the request asks for indexes 0 to 99 inclusive.
		int endObject = 99;
		int count = - 1;
		

		Transaction transaction = getTransaction(storeId );
		try {
			
			List<String> rangeHeaders = headers.getRequestHeader("Range");
			
			if(rangeHeaders != null && rangeHeaders.size() > 0){
				if(Trace.isDebugEnabled()){Trace.debug("Range Headers: " + rangeHeaders);}
				
				String rangeHeader = rangeHeaders.get(0);
				// A header such as "items=0-24" splits on '=' and '-' into items, 0 and 24. A
				// malformed header fails to parse inside the try and becomes a 500.
				String[] parts = rangeHeader.split("(=|-)");
				
				startObject =  Integer.valueOf(parts[1]);
				endObject = Integer.valueOf(parts[2]);
			}  
			
			// An asterisk or a blank filter becomes null, which also selects getCount for the
			// total below.
			if(filter != null && (filter.equals("*") || (filter.trim().length() == 0))){
				filter = null;
			}
			
			if(Trace.isDebugEnabled()){Trace.debug("Start Object: " + startObject + ". End Object (inclusive): " + endObject);}
			
			result = transaction.query(new ContainsQuery(filter), startObject, endObject).toArray();
			if(filter == null){
				// An unfiltered request reports the transaction's full count. A filtered one can
				// only report the rows on this page.
				count = transaction.getCount();
			}else{
				count = result.length;
			}
			
		} catch (Exception e) {
			webThrowInternalServerError(e);
		} finally {
			// This transaction is only read, so it is rolled back even after an error.
			transaction.rollback();
		}

		// This is the inclusive end of what was actually returned. Start 0 with 25 rows gives 24,
		// and with a count of 130 the header reads "items 0-24/130". An empty page gives start
		// minus one.
		int actualEndObject = startObject + result.length - 1;
		
		if(Trace.isDebugEnabled()){Trace.debug("Result: Start Object: " + startObject + ". Actual End Object: " + actualEndObject + ". Count: " + count);}
		
		return Response.status(200).entity(result).header("Content-Range", "items " + startObject + "-" + actualEndObject + "/" + count).build();
	}

	@GET
	@Path("/{storeId}/{objectId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getStoreObject(@PathParam("storeId")String storeId, @PathParam("objectId") String objectId) {

		if(Trace.isDebugEnabled()){Trace.debug("KPS Rest Service. GET: Store: " + storeId+ ". Object Id: " + objectId);}
		
		// decode param e.g. space
		objectId = objectId.replace("+", " ");
		
		return getObject(200, storeId, objectId );
	}

	@POST
	@Path("/{storeId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response postStoreObject(@PathParam("storeId")String storeId, HashMap<String, Object> object)    { 
		
		if(Trace.isDebugEnabled()){Trace.debug("KPS Rest Service. POST: Store: " + storeId+ ". Object: " + object);}
		
		// refine converts the body to the store's type and throws 404 for an unknown alias, so the
		// lookup below finds a store.
		refine( storeId, object);
		
		Store store = (Store) getEnv().getAliases().get(storeId);
		String key = store.getPrimaryKey();
		
		// POST is only for ids that the server generates, so a body that already carries the
		// primary key is rejected with a 500.
		if(object.get(key) != null){webThrowInternalServerError("Object id specified. POST should only be called when server side object id generation is required. " +
				"Store alias: " + storeId + 
				". Object is: " + object + 
				". Key is: " + key);} 
		
		Transaction transaction = getTransaction(storeId);
		try{
			transaction.create(object);
			// create must have written the generated id into this same map, because the read-back
			// and the Location header below both depend on it.
			if(object.get(key) == null){throw new Exception("Object id has not been generated server side. Check configuration and server output." +
					" Store alias: " + storeId + 
					". Object is: " + object + 
					". Key is: " + key);}
			transaction.commit();
			
		}catch (Exception e) {
			transaction.rollback();
			webThrowInternalServerError(e);
		}
		
		// The saved object is read back in a new transaction and returned with 201, and Location
		// is set to '/' plus the new id.
		Response response =  getObject(201, storeId, object);
		ResponseBuilder rb = Response.fromResponse(response);
		try {
			rb.location(new URI("/"+ object.get(key)));
		} catch (URISyntaxException e) {
			// If the id does not form a valid URI, the response is still returned, only without a
			// Location header.
			e.printStackTrace();
		} 
		
		response =  rb.build();
		
		return response;
		 
	}
	
	@PUT
	@Path("/{storeId}/{objectId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response putStoreObject(@PathParam("storeId")String storeId, @PathParam("objectId") String objectId, HashMap<String, Object> object) throws LoadFailure, SaveFailure   {

		if(Trace.isDebugEnabled()){Trace.debug("KPS Rest Service. PUT: Store: " + storeId+ ". Object Id: " + objectId + ". Object: " + object);}
		
		refine( storeId, object);
		
		String key = getStore(storeId).getPrimaryKey();
		// A body id must equal the path id after toString, so path "42" matches body 42. A body
		// without an id is not checked, and a mismatch gives 400.
		if(object.get(key) != null && !objectId.equals(object.get(key).toString())){
			webThrowServerError("Object id in path: " + objectId + " does not match object id in body: " + object.get(key), 400);
		}
				
		Transaction transaction = getTransaction(storeId);
		
		int status = 200;
		try{
			// This is an upsert in one transaction. An existing object is updated with status 200;
			// a missing one is created and the status becomes 201.
			try	{
				transaction.get(objectId);
				transaction.update(object);
			}catch(ObjectNotFound e){
				transaction.create(object);
				status = 201;
			}
			transaction.commit();
		}catch (Exception e) {
			transaction.rollback();
			webThrowInternalServerError(e);
		}
				
		return  getObject(status, storeId, object);
		 
		
	}
	
	@DELETE
	@Path("/{storeId}/{objectId}")
	public void deleteStoreObject(@PathParam("storeId")String storeId, @PathParam("objectId") String objectId) {
		if(Trace.isDebugEnabled()){Trace.debug("KPS Rest Service. DELETE: Store: " + storeId+ ". Object Id: " + objectId);}
		
		Transaction transaction = getTransaction(storeId);
			
		try{
			// Any exception from delete or commit rolls the transaction back and becomes a 500.
			transaction.delete(objectId);
			transaction.commit();
			
		}catch (Exception e) {
			transaction.rollback(); 
			webThrowInternalServerError(e);
		}   
	}

	private Environment getEnv(){
		// env is read again from the EntityStoreEnvironment instance on every call, while json is
		// created once and then kept.
		env = EntityStoreEnvironment.getInstance();
		if(json == null){
			json= new Json();
		} 
		
		return env;
	}
	
	private Transaction getTransaction(String storeId){
		Store store = getStore(storeId);
		
		Transaction result = null;
		try {
			result = store.beginTransaction();
		} catch (Exception e) {
			// The helper always throws, so null is never returned to callers.
			webThrowInternalServerError(e);
		}
		
		return result;
	}
	
	private Store getStore(String storeId){
		Store store = (Store) getEnv().getAliases().get(storeId);
		if(store != null){
			return store;
		}else{
			webThrowServerError("Store with id: " + storeId + " does not exist", 404);   
		}
		// This line is never reached, since webThrowServerError always throws; it is there only
		// for the compiler.
		return null;
	}
	
	private void refine(String storeId, HashMap<String, Object> object){
		
		Store store = (Store) getEnv().getAliases().get(storeId);
		if(store != null){
			try{
				json.refine(object, store.getType());
			}catch(Exception e){
				webThrowInternalServerError(e);
			}
		}else{
			// An unknown alias gives a bare 404 with no JSON body.
			throw new WebApplicationException(404);
		}
	}
	
	private Response getObject(int status, String storeId, HashMap<String, Object> object ){ 
		Store store = (Store) getEnv().getAliases().get(storeId);
		String key = store.getPrimaryKey();
		
		// The primary key value is turned into a string for the lookup, so Integer 42 becomes
		// "42".
		String id = object.get(key).toString();
		
		return getObject( status, storeId, id); 
	} 
	
	
	private Response getObject(int status, String storeId, String objectId ){
		
		
		Transaction transaction = getTransaction(storeId);
		Response result = null;
		try {
			// The single object is wrapped in a one-element array, so the body has the same array
			// shape as a filter result.
			Object[] o = new Object[1];
			o[0] = transaction.get( objectId);
			result =  Response.status(status).entity(o).build();
		} catch (ObjectNotFound e1) {
			webThrowServerError("Could not find object in store: " + storeId + ", with id: " + objectId, 404);  
		} catch (Exception e) {
			webThrowInternalServerError(e);
		} finally {
			transaction.rollback();
		}
		
		return result;
	}

	private static void webThrowInternalServerError(Exception e) throws WebApplicationException {
		Trace.error(e);
		// The client sees the exception's class name and message, and the full exception is
		// logged.
		ServerError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
		throw new WebApplicationException(Response.status(500).entity(new ApiResponse<ServerError>(error)).type("application/json").build());
	}
	
	private static void webThrowInternalServerError(String description) throws WebApplicationException {
		Trace.error(description);
		ServerError error = new ServerError("Unexpected exception: " + description);
		throw new WebApplicationException(Response.status(500).entity(new ApiResponse<ServerError>(error)).type("application/json").build());
	}

	private static void webThrowServerError(String description, int status) throws WebApplicationException {
		Trace.error(description);
		ServerError error = new ServerError("Exception: " + description);
		throw new WebApplicationException(Response.status(status).entity(new ApiResponse<ServerError>(error)).type("application/json").build());
	}
}
