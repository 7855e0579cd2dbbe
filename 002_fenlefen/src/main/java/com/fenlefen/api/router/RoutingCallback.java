package com.fenlefen.api.router;

import com.fenlefen.mime.Body;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Hook for the API Router, tied to the verb and path it reports.
 */
public interface RoutingCallback {

	/**
	 * The HTTP request verb you care about
	 */
	public String getVerb();
	
	/**
	 * The URL path for which the dynamic routing should be called
	 */
	public String getPath();

	/** 
	 * Called when the matching request is received by the API Router
	 * 
	 * @param verb The HTTP request verb that was requested
	 * @param path The path that has been requested
	 * @param headers The request headers that have been received
	 * @param queryString The full query string (query parameters and values)
	 * @param body The body stream of the request
	 */
	public void onRequest(String verb, String path, MultivaluedMap<String,String> headers, String queryString, Body body);
	
	/**
	 * Called when the matching request is proxied and the response is received from the backend.
	 * 
	 * @param verb The HTTP request verb that was requested
	 * @param path The path that has been requested
	 * @param response The response received from the matching back end
	 */
	public void onResponse(String verb, String path, Response response);
}
