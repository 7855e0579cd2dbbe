/*
 * Forwards REST calls under /router/service/{serviceID}/... to the service named in the topology,
 * either directly on this host or through the node manager of the service's host, and returns the
 * reply as a JAX-RS Response. Every entry point funnels into processService, which looks up the
 * service, runs matching RoutingCallback onRequest hooks for services on this host, and starts an
 * asynchronous request through MultiResponseRetriever. It then blocks on the calling thread's
 * signal object until a response callback fills a ServiceResult and notifies it. Failures built on
 * this side with status 500 or 503 are rewritten into JSON ServerError bodies before the
 * onResponse hooks run. The topology and the signal are held per thread, while the callback list
 * and the last created instance are static and shared.
 */
package com.fenlefen.api.router;

import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.JSONOnDisk;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.connection.ConnectionCacheProvider;
import com.fenlefen.api.connection.MultiResponseRetriever;
import com.fenlefen.api.connection.NodeManagerConnectionProvider;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.common.util.IOUtil;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Jersey keeps a single instance of this resource. The constructor also records that instance, so
 * code outside Jersey can reach it through getInstance and call the non-annotated processService*
 * methods directly.
 */
@Singleton
@ApiOperation(value = "router")
@Path("/router")
public class RouterService {

	/**
	 * Holds the most recently constructed instance and stays null until the constructor has run
	 * once.
	 */
	static private RouterService instance=null;

	static public RouterService getInstance() {
		return instance;
	}

	public RouterService() {
		Trace.debug("Create RouterService");
		instance = this;
	}

	/**
	 * Static, so hooks registered through any instance apply to every routed call. A hook runs
	 * only when both its path and its verb equal the request's exactly, and it fires once for each
	 * matching entry, so a duplicate registration fires twice.
	 */
	private static List<RoutingCallback> callbacks = new ArrayList<RoutingCallback>();
	
	/**
	 * Appends to the static list shared by all instances; no code here ever removes entries.
	 */
	public void addCallback(RoutingCallback callback) {
		callbacks.add(callback);
	}

	/**
	 * Prefix used when the target lies on another host, so that host's node manager can route the
	 * call on to the service; e.g. service 's1' and path 'a/b' give '/api/router/service/s1/a/b'.
	 */
	private static String routerURI = "/api/router/service";

	// per-thread copy of the topology, refreshed when the topology version changes
	private static ThreadLocal<Topology> topology = new ThreadLocal<Topology>() {
		@Override
		protected Topology initialValue() {
			return TopologyResource.getTopology();
		}

		// On every read, checks whether TopologyResource has moved to a new version and, if so,
		// replaces this thread's copy before returning it, so a thread does not keep an outdated
		// topology across calls.
		@Override
		public Topology get() {
			Topology topology = super.get(); 
			if(topology.getVersion() != TopologyResource.getTopologyVersion()) {
				topology = TopologyResource.getTopology();
				Trace.debug("Update the topology in router");
				set(topology);
			}
			return topology;
		}
	};

	// per-thread object used to wait for and signal the arrival of a response
	private static ThreadLocal<Object> signal = new ThreadLocal<Object>() {
		@Override
		protected Object initialValue() {
			return new Object();
		}
	};

	@Context
	UriInfo uriInfoPut;
	@Context
	UriInfo getUriInfo;
	@Context
	UriInfo uriInfoPost;
	@Context
	UriInfo uriInfoDelete;
	

	/**
	 * Finds the node manager that relays calls to a host: it resolves the host by name, then takes
	 * the first nodemanager service the topology's collection yields for that host id. Returns
	 * null when either the host or its node manager is not registered.
	 */
	private static Service getNodeManagerFor(String hostName, Topology topology) {
		Host host = topology.getHostByName(hostName);
		Service router = null;
		if (host != null) {
			Collection<Service> routers = topology.getServicesOnHost(host.getId(), Topology.ServiceType.nodemanager);
			router = routers.isEmpty() ? null : routers.iterator().next();
			if(router != null) {
				Trace.debug("Node Manager '" + router.getName() + "' [" + router.getId() + "] for host '" + hostName + "' [" + host.getId() + "] is registered in the topology.");
				return router;
			} else {
				Trace.debug("Node Manager for host '" + hostName + "' [" + host.getId() + "]' is not registered in the topology yet.");
			}
		} else {
			Trace.debug("Host '" + hostName + "' is not registered in the topology yet.");
		}
		return null;
	}

	/**
	 * Mutable holder that a response callback fills from another thread and that processService
	 * reads after waiting. response stays null until a reply or an error is set, and that null is
	 * what the wait loop tests.
	 */
	private class ServiceResult {
		public String serviceID;
		/**
		 * Marks results built on this side rather than passed through from the target's reply.
		 * Only results marked this way with status 500 or 503 are rewritten into JSON API errors.
		 */
		public boolean isLocal = false;
		public Response response;

		/**
		 * Set the local response and message
		 *
		 * @param status
		 *            status code returned from local service call
		 * @param message
		 *            response message
		 */
		private void setLocalResponse(int status, byte[] message) {
			isLocal = true;
			if(message != null) {
				HeaderSet headers = new HeaderSet();
				headers.addHeader("Content-Type", "text/plain");
				setResponse(status, message, headers);
			} else {
				setResponse(status, null, null);
			}
		}

		/**
		 * Set the response and message
		 *
		 * @param status
		 *            status code
		 * @param data
		 *            response message
		 * @param headers
		 *            the headers
		 */

		private void setResponse(int status, byte[] data, HeaderSet headers) {

			// Copies every value of every header, then falls back to a default Content-Type:
			// text/plain when there is a body and application/json when there is none. For
			// example, setResponse(404, null, null) yields a bodiless 404 labelled
			// application/json.
			Response.ResponseBuilder builder = Response.status(status);
			boolean hasContentType = false;
			if(headers != null) {
				for(Iterator<String> names = headers.getHeaderNames(); names.hasNext();) {
					String name = names.next();
					HeaderSet.HeaderEntry values = headers.getHeaderEntry(name);
					for(HeaderSet.Header header: values) {
						builder.header(name, header.toString());
					}						
				}
				// Checked after the copy so that a Content-Type already among the headers is not
				// added a second time.
				hasContentType = headers.getHeader("Content-Type") != null;
			}
			if(!hasContentType) {
				builder.header("Content-Type", data != null ? "text/plain" : MediaType.APPLICATION_JSON_TYPE);
			}

			if (data != null)
				response = builder.entity(data).build();
			else
				response = builder.build();
		}

		/**
		 * Set the ApiError message
		 *
		 * @param status
		 *            status code of the error
		 * @param message
		 *            the API error
		 */

		public void setLocalApiError(int status, String message) {
			isLocal = true;
			HeaderSet errorHeaders = new HeaderSet();
			ServerError error = new ServerError(message);
			ApiResponse<Service> apiResponse = new ApiResponse<Service>(error);
			JSONOnDisk<ApiResponse<Service>> writer = new JSONOnDisk<>();
			// If JSON serialization fails, the plain message is sent instead, still under the JSON
			// content type set below.
			String jsonMsg = message;
			try {
				jsonMsg = writer.asString(apiResponse);
			} catch (IOException e) {
				Trace.error(e);
			}
			errorHeaders.addHeader("Content-Type", MediaType.APPLICATION_JSON_TYPE);
			// getBytes() with no argument encodes with the platform default charset.
			setResponse(status, jsonMsg.getBytes(), errorHeaders);
		}
	}

	/**
	 * Return a ServiceResult when a response is received from Node Manager
	 * connecting to local service
	 */
	private class LocalServiceResponseCallback implements MultiResponseRetriever.IFinished {
		private final ServiceResult result;
		private Object signal;

		public LocalServiceResponseCallback(ServiceResult result, Object signal) {
			this.result = result;
			this.signal = signal;
		}

		/**
		 * Runs on the retriever's thread when the node answers. A null response leaves status 500
		 * with no body, and a body read error also gives 500, carrying the exception text. The
		 * reply is passed through with its own headers only when it has content and a transaction;
		 * otherwise it is stored as a local response, which later makes a 500 or 503 eligible for
		 * rewriting.
		 */
		public void finishedProcessing(Service node, com.fenlefen.dwe.http.Response response) {
			int status = 500;
			byte[] data = null;
			boolean localResponse = true;
			if (response != null) {
				status = response.code;
				if (response.content != null) {
					try {
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						IOUtil.copy(response.content.getInputStream(), body);
						body.close();
						data = body.toByteArray();
						// Set only when content exists, so a reply without content always counts
						// as local; e.g. code 204 with no content becomes a local 204 whose
						// default type is application/json.
						localResponse = (response.transaction == null);
					} catch (IOException e) {
						status = 500;
						data = ("IO error occured reading response.\n" + e.getClass().getName() + " : " + e.getMessage()).getBytes();
					}
				}
			}
			// Setting the result and notifying under the same lock that processService waits on
			// means the waiter either sees the response before it starts waiting or is woken by
			// this notify. Without the lock the notify could be lost.
			synchronized (signal) {
				Trace.debug("Router: processing response from local '" + result.serviceID + "' service: " + status);
				Trace.verbose("[" + result.serviceID + "] respose data:\n" + data);
				if(localResponse) {
					result.setLocalResponse(status, data);
				} else {
					result.setResponse(status, data, response != null ? response.headers : null);
				}
				signal.notify();
			}
		}
	}

	/**
	 * Return a ServiceResult when a response is received from Node Manager
	 * connecting to external service
	 */
	private class RemoteServiceResponseCallback implements MultiResponseRetriever.IFinished {
		private final ServiceResult result;
		private Object signal;

		public RemoteServiceResponseCallback(ServiceResult result, Object signal) {
			this.result = result;
			this.signal = signal;
		}

		/**
		 * Handles the reply the same way as the local callback, except the log names the node
		 * manager that relayed it and that manager's host, so node is dereferenced here.
		 */
		public void finishedProcessing(Service node, com.fenlefen.dwe.http.Response response) {
			int status = 500;
			byte[] data = null;
			boolean localResponse = true;
			if(response != null) {
				status = response.code;
				if (response.content != null) {
					try {
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						IOUtil.copy(response.content.getInputStream(), body);
						data = body.toByteArray();
						body.close();
						localResponse = (response.transaction == null);
					} catch(IOException e) {
						status = 500;
						data = ("IO error occured reading response.\n" + e.getClass().getName() + " : " + e.getMessage()).getBytes();
					} 
				}
			}
			synchronized (signal) {
				Trace.debug("Router: processing response from '" + result.serviceID + "' service via '" + node.getId()
						+ "' node manager on host '" + node.getHostID() + "': " + status);
				Trace.verbose("[" + result.serviceID + "] respose data:\n" + data);
				if (localResponse) {
					result.setLocalResponse(status, data);
				} else {
					result.setResponse(status, data, response != null ? response.headers : null);
				}
				signal.notify();
			}
		}
	}

	/**
	 * Wraps request text as a MIME body with no headers, encoded with the platform default
	 * charset. Null content gives a null body, which processService passes on for calls that carry
	 * none.
	 */
	private Body makeBodyFrom(String content) {
		Body body = null;
		if (content != null) {
			HeaderSet headers = new HeaderSet();
			byte[] source = content.getBytes();
			ByteArrayContentSource postDataCS = new ByteArrayContentSource(source);
			body = Body.create(headers, null, postDataCS);
		}
		return body;
	}

	/**
	 * Jersey entry point for PUT; the query string is passed on still URL-encoded, as taken from
	 * the raw request URI.
	 */
	@ApiOperation(value = "modify", prefix = true)
	@PUT
	@Path("/service/{serviceID}/{resourcePath:.*}")
	public Response _processServicePut(@PathParam("serviceID") String serviceID,
			@PathParam("resourcePath") String resourcePath, String content, @Context HttpHeaders headers, @Context UriInfo uriInfoPut) {
		return processService(serviceID, resourcePath, uriInfoPut.getRequestUri().getRawQuery(), headers.getRequestHeaders(), "PUT", makeBodyFrom(content));
	}

	public Response processServicePut(String serviceID, String resourcePath, String args, String content, MultivaluedMap<String, String> headers) {
		return processService(serviceID, resourcePath, args, headers, "PUT", makeBodyFrom(content));
	}
	
	/**
	 * Sends the ApiData's pretty-printed JSON as the body. If serialization fails, toString
	 * returns null and the PUT goes out with no body; content itself must not be null.
	 */
	public Response processServicePut(String serviceID, String resourcePath, String args, ApiData<?> content, MultivaluedMap<String, String> headers) {
		return processService(serviceID, resourcePath, args, headers, "PUT", makeBodyFrom(content.toString()));
	}
	
	@ApiOperation(value = "read", prefix = true)
	@GET
	@Path("/service/{serviceID}/{resourcePath:.*}")
	public Response _processServiceGet(@PathParam("serviceID") String serviceID,
			@PathParam("resourcePath") String resourcePath, @Context HttpHeaders headers, @Context UriInfo uriInfoGet) {
		return processService(serviceID, resourcePath, uriInfoPut.getRequestUri().getRawQuery(), headers.getRequestHeaders(), "GET", null);
	}

	public Response processServiceGet(String serviceID, String resourcePath, String args, MultivaluedMap<String, String> headers) {
		return processService(serviceID, resourcePath, args, headers, "GET", null);
	}

	@ApiOperation(value = "modify", prefix = true)
	@POST
	@Path("/service/{serviceID}/{resourcePath:.*}")
	public Response _processServicePost(@PathParam("serviceID") String serviceID,
			@PathParam("resourcePath") String resourcePath, String content, @Context HttpHeaders headers, @Context UriInfo uriInfoPost) {
		return processService(serviceID, resourcePath, uriInfoPut.getRequestUri().getRawQuery(), headers.getRequestHeaders(), "POST", makeBodyFrom(content));
	}

	public Response processServicePost(String serviceID, String resourcePath, String args, ApiData<?> content, MultivaluedMap<String, String> headers) {
		return processService(serviceID, resourcePath, args, headers, "POST", makeBodyFrom(content.toString()));
	}

	@ApiOperation(value = "modify", prefix = true)
	@DELETE
	@Path("/service/{serviceID}/{resourcePath:.*}")
	public Response _processServiceDelete(@PathParam("serviceID") String serviceID,
			@PathParam("resourcePath") String resourcePath, String content, @Context HttpHeaders headers, @Context UriInfo uriInfoDelete) {
		return processService(serviceID, resourcePath, uriInfoPut.getRequestUri().getRawQuery(), headers.getRequestHeaders(), "DELETE", makeBodyFrom(content));
	}

	public Response processServiceDelete(String serviceID, String resourcePath, String args, ApiData<?> content, MultivaluedMap<String, String> headers) {
		// Unlike the other ApiData overloads, this one accepts a null content and sends the DELETE
		// with no body.
		return processService(serviceID, resourcePath, args, headers, "DELETE", content != null ? makeBodyFrom(content.toString()) : null);
	}

	public Response processServiceDelete(String serviceID, String resourcePath, String args, MultivaluedMap<String, String> headers) {
		return processService(serviceID, resourcePath, args, headers, "DELETE", null);
	}

	/**
	 * Finds this host by looking up the running node manager's own service id in the topology and
	 * taking that entry's host. Returns null when the id is not registered; each topology.get()
	 * call re-checks the version.
	 */
	private Host getLocalHost() {
		String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
		if(topology.get().getService(localNodeManagerId) != null) {
			String localHostID = topology.get().getService(localNodeManagerId).getHostID();
			return topology.get().getHost(localHostID);
		}
		return null;
	}


	/**
	 * Only Throwable, String and byte[] are turned into text; any other errorObj type gives empty
	 * error text. For 503 the error text is dropped and only the connection message is kept.
	 */
	private Response buildApiErrorResponse(int status, Object errorObj, String hostname, String requestInfo) {
		// e.g. an IOException with message 'x' gives the text 'java.io.IOException : x'.
		String error="";
		if (errorObj instanceof Throwable) {
			Throwable e = (Throwable) errorObj;
			error=e.getClass().getName()+" : "+e.getMessage();
		}
		else if (errorObj instanceof String) {
			error = (String)errorObj;
		}
		else if (errorObj instanceof byte[]) {
			error = new String((byte[])errorObj);
		}
		String message = error;
		// For a 500, the error text follows a line naming the host and, when given, the request;
		// e.g. hostname 'h1' with no requestInfo gives "Error occurred on call from Node Manager
		// on 'h1'" plus a newline, then the text.
		if( status == 500) {
			message  = "Error occurred on call from Node Manager on '" + hostname +  "'" + 
					(requestInfo != null ? " to " + requestInfo + "\n" : "\n") + error;
			Trace.error(message);
		}
		if( status == 503) {
			message = "Connection failed from Node Manager on '" + hostname + "'" + 
					(requestInfo != null ? " to " + requestInfo + "\n" : "\n");
			Trace.error(message);
		}
		ServiceResult result = new ServiceResult();
		result.setLocalApiError(status, message);

		return result.response;
	}

	/**
	 * Shared core of every verb. It returns the target's response; a bare 500 with no body when
	 * the service is absent from this thread's topology; or a JSON API error 500 when there is no
	 * connection provider, no registered local host or no service entry.
	 */
	private Response processService(String serviceID, String resourcePath, String args, MultivaluedMap<String, String> headers, String verb,
			Body body) {
		
		// A single snapshot is used for the checks below, although getLocalHost and
		// requestRemoteService read the thread's topology again and may see a newer version.
		Topology topologyCopy = topology.get();
		Trace.debug("Router service: started");
		
		// check for service existence in the Topology
		if (topologyCopy.getService(serviceID) == null) {
			Trace.info("Routing call made for service '" + serviceID + "' on path '" + resourcePath + "' with method '"
					+ verb + "', but this service no longer exists in the topology");
			// This exit happens before any hook is run, so callbacks see neither the request nor a
			// response.
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		
		//Construct absolute path according service type
		String absolutePath = routerURI + "/" + serviceID + "/" + resourcePath;  // default path
		// A node manager target is addressed by the bare resource path. This absolute path is used
		// only when the service is on another host.
		if(topologyCopy.getService(serviceID).getType() == Topology.ServiceType.nodemanager) { 
			absolutePath="/" + resourcePath; // path for Node Manager
		}
		Trace.verbose("Router: forwarding request \"" + absolutePath + (args!=null?"?"+args : "") + "\"");
		// get connection provider to send request
		NodeManagerConnectionProvider masterConnectionProvider = NodeManagerConnectionProvider.getInstance();
		String errMessage = null;
		if(masterConnectionProvider != null) {
			Host localHost = getLocalHost();
			if(localHost != null) {
				Service service = topologyCopy.getService(serviceID);
				if(service != null) {
					// Local delivery, using the path '/' + resourcePath, is chosen when the host
					// ids match ignoring case; the hooks below run only when the ids match
					// exactly.
					String path = 
						service.getHostID().equalsIgnoreCase(localHost.getId()) ? 
							"/" + resourcePath : absolutePath;
				
					if(service.getHostID().equals(localHost.getId())) {
						for (RoutingCallback cb: callbacks)  { 
							if (resourcePath.equals(cb.getPath()) && verb.equals(cb.getVerb())) {
								cb.onRequest(serviceID, ApiUtil.getUsername(headers), headers, args, body);
							}
						}
					}
					// Both helpers start the request and return at once, leaving a callback to
					// fill the result later. The exception is a remote host or node manager that
					// cannot be found, where a 500 is already set.
					ServiceResult result = service.getHostID().equalsIgnoreCase(localHost.getId()) ?
							requestLocalService(masterConnectionProvider, service, verb, headers, path, args, body, signal.get()) :
							requestRemoteService(masterConnectionProvider, service, verb, headers, path, args, body, signal.get());
					
					// Waits on the same per-thread object that was handed to the callback. Looping
					// on response == null also covers spurious wakeups and a response that arrived
					// before the wait began.
					synchronized (signal.get()) {
						while (result.response == null) {
							try {
								Trace.debug("Router: waiting for " + result.serviceID + " node...");
								signal.get().wait();
								Trace.debug("Router: checking status...");
							} catch (InterruptedException e) {
								Trace.error("Router: interrupted", e);
								// Restores the interrupt flag for callers and records a local 500,
								// so the steps below have a response to work with.
								Thread.currentThread().interrupt();
								result.setLocalResponse(500, "interrupted while waiting for response".getBytes());
								break; 
							}
						}
					}
					// Only responses built on this side are rewritten. Their byte[] entity becomes
					// the error text for a 500 and is dropped for a 503, leaving only the
					// connection message, and either way the result is a JSON ServerError. Replies
					// passed through from the target keep their own body.
					if(result.isLocal && 
							( result.response.getStatus() == 500 || result.response.getStatus() == 503 ) ) {
						Host targetHost = topologyCopy.getHost(service.getHostID());
						String hostname = targetHost != null ? targetHost.getName() : service.getHostID();
						// hostname falls back to the raw host id when the host is missing from the
						// snapshot.
						String requestInfo =  service.getScheme() + "://" + hostname +
								":" + service.getManagementPort() + "' for URL '" + path + "' and '" + verb + "'";
						result.response = buildApiErrorResponse(result.response.getStatus(), (Object)result.response.getEntity(), 
								hostname, requestInfo);
					}
					Trace.debug("Router service: finished with status " + result.response.getStatus() + ".");
					// call onResponse callback
					if(service.getHostID().equals(localHost.getId())) {
						for (RoutingCallback cb: callbacks)  { 
							if (resourcePath.equals(cb.getPath()) && verb.equals(cb.getVerb())) {
								cb.onResponse(serviceID, ApiUtil.getUsername(headers), result.response);
							}
						}
					}
					return result.response;
				}
				else {
					errMessage = "Cannot find service with id '" + serviceID + "' in the topology. Topology may have been reset.";
				}
			} else {
				errMessage = "Cannot find Node Manager for host '" + com.fenlefen.dwe.Service.getInstance().getLocalHostName() + 
						"' in the topology. Topology may have been reset.";
			}
		} else {
			errMessage = "Node Manager has no connection provider";
		}
		// Reached only when one of the three lookups above failed, so no hostname or request
		// details are known here.
		Response response  = buildApiErrorResponse(500, errMessage, null , null);
		Trace.debug("Router service: finished.");
		return response;
	}

	/**
	 * Sends the request to the service itself through the given provider under the host name
	 * 'localhost', with LocalServiceResponseCallback completing the result.
	 */
	private ServiceResult requestLocalService(ConnectionCacheProvider connectionProvider, Service node, String verb, MultivaluedMap<String, String> headers,
			String what, String args, Body body, Object signal) {
		ServiceResult result = new ServiceResult();
		result.serviceID = node.getId();

		String hostName = "localhost";
		Trace.debug("Router: sending request to local service Id '" + result.serviceID);
		MultiResponseRetriever localServicesResponseRetriever = new MultiResponseRetriever(connectionProvider,
				new LocalServiceResponseCallback(result, signal));
		localServicesResponseRetriever.queryNodeStart(node, hostName, verb, headers, what, args, body);
		return result;
	}

	/**
	 * Sends the request to the node manager on the service's host rather than to the service
	 * itself, using the full router path so that node manager forwards it. A missing host or node
	 * manager is recorded as a local 500 before returning, so processService does not wait.
	 */
	private ServiceResult requestRemoteService(ConnectionCacheProvider connectionProvider, Service node, String verb,
			MultivaluedMap<String, String> headers, String what, String args, Body body, Object signal) {
		ServiceResult result = new ServiceResult();
		result.serviceID = node.getId();

		Host remoteHost = topology.get().getHost(node.getHostID());
		if (remoteHost != null) {
			Service remoteNodeManager = getNodeManagerFor(remoteHost.getName(), topology.get());
			if (remoteNodeManager != null) {
				Trace.debug("Router: sending request to remote service id '" + result.serviceID + "' on host '" + remoteHost.getName() + "'");
				MultiResponseRetriever remoteServicesResponseRetriever = new MultiResponseRetriever(connectionProvider, 
						new RemoteServiceResponseCallback(result, signal));
				remoteServicesResponseRetriever.queryNodeStart(remoteNodeManager, remoteHost.getName(), verb, headers, what, args, body);
			} else {
				result.setLocalResponse(500, ("No Node Manager found on host '" + remoteHost.getName() + "'").getBytes());
				Trace.verbose("Router: setting response for '" + result.serviceID + "': " + result.response.getStatus());
			}
		} else {
			result.setLocalResponse(500, ("No host id '"+node.getHostID()+"' found in the topology.").getBytes());
		}
		return result;
	}
}
