/*
 * Sends one HTTP request to a topology service over a cached connection obtained beforehand and
 * returns the response it reads. retrieveData drops a DELETE body, checks that the verb and body
 * agree, and copies every header value. It then sends the headers, sends the body if there is one,
 * and reads the response. The service is used for debug output, and it and the connection are
 * handed back through the getters.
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

/**
 * This class is used by the router to communicate with endpoints in the topology.
 *
 */
public final class ResponseRetriever {

	private CachedConnection connection;
	private Service node;

	public ResponseRetriever(Service node, CachedConnection connection) {
		this.connection = connection;
		this.node = node;
	}

	/**
	 * Every failure, including checked exceptions, reaches the caller as a RuntimeException after
	 * the transaction is finalized.
	 */
	public Response retrieveData(String verb, MultivaluedMap<String, String> headers, String uri, String args, Body body) throws RuntimeException {
		ClientTransaction tr = new ClientTransaction(this.connection, null);
		try {
                  // For example, uri /a with args x=1 gives /a?x=1, and null args leaves the uri
                  // unchanged.
                  String requestURL = uri + ((args != null) ? ("?" + args) : "");

                  // By the equality test, a DELETE's body always becomes null, while for any other
                  // verb content is the body as given.
                  if(Trace.isDebugEnabled() && (body != null) == verb.equals("DELETE")) {
                    Trace.debug("ignore content body in '" + verb  + "' request '" +
                                requestURL + "'");
                  }
                  // ignore content body in DELETE requests
                  Body content =(body != null) == verb.equals("DELETE") ? null : body;

                  // GET and DELETE must not carry a body, all other verbs must
                  if ((content != null) == (verb.equals("GET") || verb.equals("DELETE"))) {
                    // A GET with a body fails with "Unexpected body found", a POST or PUT without
                    // one fails with "No body provided", and a DELETE always passes because its
                    // content was cleared.
                    throw new RuntimeException(((content == null) ? "No body provided in " : "Unexpected body found in ") + "'" + verb + "' request '" + requestURL + "'");
                  }
                  
		  if (headers == null) {
                    throw new RuntimeException("No http headers provided in '" + verb + "' request '" + requestURL + "'");
                  }

		  // Each value of a multi-valued header is added separately, so one header name can appear
		  // several times on the request.
		  for (String header : headers.keySet()) {
		    for (String value : headers.get(header)) {
                      if (Trace.isDebugEnabled()) {
                        Trace.debug("Added header to request: " + header);
                      }
		      tr.addHeader(header, value);
		    }
		  }

		  if (Trace.isDebugEnabled()) {
			Trace.debug("Sending '" + verb + "' " + node.getScheme() + " request on port " + node.getManagementPort() + ": "+ requestURL + " to service Id '" + node.getId() + "'");
		  }
		  tr.sendHeaders(verb, requestURL, content, new HeaderSet(), null, false, false, true);
		  if (content != null) {
		    tr.sendBody(content, 0);
		  }
		  return tr.readResponse();
		} catch (Throwable e) {
		  // Cleanup runs only on the failure path. Errors and checked exceptions are wrapped, so
		  // RuntimeException is the only type thrown.
		  tr.finalize();
		  throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
		}
	}

	public CachedConnection getConnection() {
		return connection;
	}

	public Service getService() {
		return node;
	}
}
