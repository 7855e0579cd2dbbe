/*
 * Sends one HTTP request over an already open cached connection to a service and returns the raw
 * response. retrieveData checks the verb, body and headers, writes the headers, then the body if
 * there is one, and reads the reply; any failure finalises the transaction and surfaces as a
 * RuntimeException.
 */
package com.fenlefen.api.connection;

import com.fenlefen.api.topology.model.Service;
import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.http.ClientTransaction;
import com.fenlefen.dwe.http.Response;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import javax.ws.rs.core.MultivaluedMap;

public final class ResponseRetriever {
	
	private CachedConnection connection;
	private Service node;
	
	public ResponseRetriever(Service node, CachedConnection connection) {
		this.connection = connection;
		this.node = node;
	}

	public Response retrieveData(String verb, MultivaluedMap<String, String> headers, String uri, String args, Body body) throws RuntimeException {
		
		ClientTransaction tr = new ClientTransaction(connection, null);
		try {
			final String requestURL = uri + (args != null ? "?" + args : "");
			if (Trace.isDebugEnabled() && (body != null == verb.equals("DELETE"))) {
				Trace.debug("ignore content body in '" + verb + "' request '" + requestURL + "'");
			}
			// For DELETE a supplied body is discarded; for every other verb content is just body.
			// E.g. DELETE with a body gives null, POST with a body keeps it.
			final Body content = (body != null == verb.equals("DELETE") ? null : body);	
			// GET and DELETE must come without a body, all other verbs with one
			if ((content != null) == (verb.equals("GET") || verb.equals("DELETE"))) {
				// E.g. PUT with a null body gives false == false and the "No body provided"
				// message; GET with a body gives true == true. DELETE never fails here, as its
				// content is already null.
				throw new RuntimeException((content == null ? "No body provided in " : "Unexpected body found in ") + "'" + verb + "' request '" + requestURL + "'");
			}
			if (headers == null) {
				throw new RuntimeException("No http headers provided in '" + verb + "' request '" + requestURL + "'");
			}
			
			// The default is written into the caller's own map, so the caller sees the added
			// header afterwards.
			if (content != null && !headers.containsKey("Content-Type")) {
				headers.putSingle("Content-Type", "text/plain");	
				Trace.debug("Set default value for body in request: Content-Type='text/plain'");
			}

			for (String header : headers.keySet()) {
				for (String value : headers.get(header)) {
					Trace.debug("Added header to request: " + header + "=" + value);
					tr.addHeader(header, value);
				}
			}
			Trace.debug("Sending '" + verb + "' "+ node.getScheme() +" request on port " + node.getManagementPort() + ": " + requestURL + " to service Id '" + node.getId() + "'");
			tr.sendHeaders(verb, requestURL, content, new HeaderSet(), null, false, false);
			if (content != null) {
				tr.sendBody(content, 0);
			}
			
			Response response = tr.readResponse();
			return response;
		}
		catch (Throwable e) {
			// The transaction is finalised only on failure; RuntimeExceptions are rethrown
			// unchanged, and any other Throwable, Errors included, is wrapped.
			tr.finalize();
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
	}
	
	public CachedConnection getConnection() {
		return connection;
	}

	public Service getService() {
		return node;
	}

	
}
