package com.fenlefen.api.router;

import com.sun.jersey.multipart.BodyPart;
import com.sun.jersey.multipart.BodyPartEntity;
import com.sun.jersey.multipart.MultiPart;
import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.connection.ConnectionCacheProvider;
import com.fenlefen.api.connection.MultiResponseRetriever;
import com.fenlefen.api.connection.NodeManagerConnectionProvider;
import com.fenlefen.api.router.audit.APIAuditor;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.common.util.IOUtil;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.Multipart;
import com.fenlefen.nm.NodeManager;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Routes REST requests to node managers and API Server instances
 * registered in the topology.
 */
@Singleton
@Path("/router")
@ApiOperation(value = "router")
public class RouterService {

	/**
	 * Set by the constructor, so getInstance() returns null until JAX-RS creates the singleton. If
	 * more than one instance is constructed, the last one wins.
	 */
	private static RouterService instance;
	/**
	 * The list is static and shared by all instances. It is guarded by synchronizing on the list
	 * itself, both here and while it is iterated during routing.
	 */
	private static List<RoutingCallback> callbacks = new ArrayList<RoutingCallback>();
	private static String routerURI = "/api/router/service";

	/**
	 * Each request thread keeps its own Topology. It is reloaded on any get() once
	 * TopologyResource's version number differs from the cached copy's, so two separate get()
	 * calls in one request can return different snapshots. Methods that must agree hold one copy
	 * in a local variable.
	 */
	private ThreadLocal<Topology> topology = new ThreadLocal<Topology>() {
		protected Topology initialValue() {
			return TopologyResource.getTopology();
		}

		@Override
		public Topology get() {
			Topology topology = super.get();
			// Any difference in version, higher or lower, triggers a reload. The check compares
			// version numbers, not object identity.
			if (topology.getVersion() != TopologyResource.getTopologyVersion()) {
				topology = TopologyResource.getTopology();
				Trace.debug("Update the topology in router");
				set(topology);
			}
			return topology;
		}
	};
	
	public static RouterService getInstance() {
		return instance;
	}
	
	public RouterService() {
		Trace.debug("Create RouterService");
		instance = this;
	}
	
	
	/**
	 * Associate a callback to be called by the router service to monitor
	 * changes for a particular endpoint
	 * @param callback
	 */
	public void addCallback(RoutingCallback callback) {
		// This uses the same lock as the callback iteration in processService, so adding a
		// callback waits for any callbacks that are running.
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}
	/**
	 * Returns the first node manager the topology lists for the host. Returns null if the host or
	 * its node manager is not registered.
	 */
	private static Service getNodeManagerFor(String hostName, Topology topology)
	{
		Host host=topology.getHostByName(hostName);

		if (host!=null) {
			Collection<Service> routers=topology.getServicesOnHost(host.getId(),Topology.ServiceType.nodemanager);
			Service router=routers.isEmpty() ? null :routers.iterator().next();
			
			if (router!=null) {
				Trace.debug("node manager '"+router.getName()+"' ["+router.getId()+"] for host '"+hostName+"' ["+host.getId()+"] is registered in the topology.");
				return router;
			} else {
				Trace.debug("node manager for host '"+hostName+"' ["+host.getId()+"]' is not registered in the topology yet.");
			}	
		} else {
			Trace.debug("host '"+hostName+"' is not registered in the topology yet.");
		}

		return null;
	}
	
	/**
	 * Holds one routed call's outcome. response stays null until a result arrives, and the waiting
	 * loops rely on that.
	 */
	private class ServiceResult {
		public String serviceID;
		public Response response;
		public boolean isLocal = false;

		/**
		 * Marks the result as produced here. A null message gives an empty response with the JSON
		 * content type chosen by setResponse.
		 */
		private void setLocalResponse(int status, byte[] message)
		{
			isLocal  = true;
			if (message != null) {
				HeaderSet headers = new HeaderSet();
				headers.addHeader("Content-Type", "text/plain");
				setResponse(status, message, headers);
			} else {
				setResponse(status,null,null);
			}
		}

		/**
		 * Every header value is copied, and multi-valued headers become repeated headers. Without
		 * a Content-Type, a body is labelled text/plain and an empty response application/json.
		 */
		private void setResponse(int status, byte[] data, HeaderSet headers)
		{
			Response.ResponseBuilder builder = Response.status(status);

			boolean hasContentType = false;

			if (headers != null) {
				Iterator<String> names = headers.getHeaderNames();
				while (names.hasNext()) {
					String name = names.next();
					HeaderSet.HeaderEntry values = headers.getHeaderEntry(name);
					for (HeaderSet.Header header: values) {
						builder.header(name, header.toString());
					}
				}

				hasContentType = headers.getHeader("Content-Type") != null;
			}
			if (!hasContentType) {
				builder.header(HttpHeaders.CONTENT_TYPE, 
						data != null ? "text/plain"
							     : MediaType.APPLICATION_JSON_TYPE);
			}
			if (data != null) {
				response = builder.entity(data).build();
			} else {
				response = builder.build();
			}
		}

		/**
		 * If JSON serialization fails, the plain message is sent but is still labelled
		 * application/json.
		 */
		public void setLocalApiError(int status, String message) {
			isLocal  = true;
			HeaderSet errorHeaders = new HeaderSet();
			ServerError error = new ServerError(message);
			ApiResponse<Service> apiResponse = new ApiResponse<Service>(error);
			JSONOnDisk<ApiResponse<Service>> writer = new JSONOnDisk();
			String jsonMsg = message;
			try {
				jsonMsg = writer.asString(apiResponse);
			} catch (IOException e) {
				Trace.error(e);
			}
			errorHeaders.addHeader("Content-Type",
					       MediaType.APPLICATION_JSON_TYPE);
			setResponse(status,
				    jsonMsg.getBytes(),
				    errorHeaders);
		}
	}


	private class ServiceResponseCallback implements MultiResponseRetriever.IFinished {

		private final ServiceResult result;
		private final Object signal;

		public ServiceResponseCallback (ServiceResult result, Object signal) 
		{
			this.result = result;
			this.signal = signal;
		}

		@Override
		public void finishedProcessing(Service service, com.fenlefen.dwe.http.Response response) {
			// 500 is reported when the retriever delivers no response at all.
			int status = 500;
			byte[] data = null;
			// Stays true when there is no response, when the response has no content, or when
			// reading the content fails, because the assignment below follows the read. Such
			// results count as produced here, and callers may rewrite a 500 or 503 among them into
			// an API error.
			boolean localResponse = true;

			if (response != null) {
				status = response.code;

				if (response.content != null)
				{
					try
					{
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						IOUtil.copy(response.content.getInputStream(), body);

						data = body.toByteArray();
						body.close();

						// a response without transaction was produced locally
						localResponse = response.transaction == null;
					}
					catch (IOException e)
					{
						Trace.info("IO Exception relaying data", e);
						status = 500;
						data = ("IO error occured reading response.\n" + e.getClass().getName() + " : " + e.getMessage()).getBytes();
					}
				}
			}

			// Setting the result and notifying under the signal's lock pairs with the waiting loop
			// in processService and processNode. Done outside the lock, the notify could fall
			// between the waiter's check and its wait().
			synchronized (signal) {
				Trace.debug("processing response from '"+result.serviceID+", status "+status);
				Trace.verbose("["+result.serviceID+"] respose data:\n"+data);
				if (localResponse)
				{
					result.setLocalResponse(status, data);
				}
				else
				{
					result.setResponse(status, data, response != null ? response.headers : null);
				}
				signal.notify();
			}
		}
	}

	private Body extractMultiPartBody(MultiPart content) {
		Multipart.Factory fact = new Multipart.Factory();
		ContentType ct = new ContentType(ContentType.Authority.MIME, "multipart/form-data");
		ct.put("boundary", "--------------ajklshdakjshdjkashd");

		//TODO need to store mimetype so we can use when calling remote
		Multipart mp = (Multipart) fact.createBodypart(null, ct);

		// A part that fails to parse is logged and the request is refused with 400.
		for (BodyPart bodyPart : content.getBodyParts()) {
			// Every part entity is cast to BodyPartEntity. Any other entity type throws
			// ClassCastException before routing starts.
			BodyPartEntity bpe = (BodyPartEntity) bodyPart.getEntity();
			ContentSource source = new InputStreamContentSource(bpe.getInputStream());
			try {
				HeaderSet headerSet = extractHeaderSetFromBodyPart(bodyPart);
				Body body = Body.create(headerSet, new ContentType(ContentType.Authority.MIME, bodyPart.getMediaType().toString()), source);
				body.parse();
				mp.addPart(body);
			} catch (IOException e) {
				Trace.error("failed to Parse Body Parts", e);
				throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
			}
		}

		return mp;
	}

	private HeaderSet extractHeaderSetFromBodyPart(BodyPart bodyPart) {
		HeaderSet headerSet = new HeaderSet();
		MultivaluedMap<String, String> headers = bodyPart.getHeaders();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			String header = entry.getKey();
			List <String> headerList = entry.getValue();
			for (String headervalue : headerList) {
				headerSet.addHeader(header, headervalue);

			}
		}
		return headerSet;
	}

	/**
	 * Null content gives a null body, so the request is forwarded with no body. An empty string
	 * gives an empty body, not null. The body has no headers and no content type.
	 */
	private Body makeBodyFrom(String content) {
		if (content == null) {
			return null;
		} else {
			HeaderSet headers = new HeaderSet();

			byte[] source = null;
			try {
				// "UTF8" is a charset alias every JVM supports, so the catch is not expected to
				// run.
				source = content.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Cannot UTF8 encode content String: "+content, e);
			}

			ByteArrayContentSource postDataCS = new ByteArrayContentSource(source);
			return Body.create(headers, null, postDataCS);
		}
	}

	@Path("/service/{serviceID}/{resourcePath:.*}")
	@PUT
	@ApiOperation(value="modify", prefix=true)
	public Response _processServicePut(@PathParam("serviceID") String serviceID, 
			                  @PathParam("resourcePath") String resourcePath, 
			                  String content, 
			                  @Context HttpHeaders headers, 
			                  @Context UriInfo uriInfoPut) 
	{
		String args = uriInfoPut.getRequestUri().getRawQuery();
		MultivaluedMap<String, String> httpHeaders = headers.getRequestHeaders();

		return _processService(serviceID, resourcePath, args, httpHeaders, "PUT", makeBodyFrom(content));
	}
	
	@Path("/service/{serviceID}/{resourcePath:.*}")
	@GET
	@ApiOperation(value="read", prefix=true)
	public Response _processServiceGet(@PathParam("serviceID") String serviceID, 
			                   @PathParam("resourcePath") String resourcePath, 
			                   @Context HttpHeaders headers, 
			                   @Context UriInfo uriInfoGet) 
	{
		String args = uriInfoGet.getRequestUri().getRawQuery();
		MultivaluedMap<String, String> httpHeaders = headers.getRequestHeaders();
		return _processService(serviceID, resourcePath, args, httpHeaders, "GET", null);
	}
	
	@Path("/service/{serviceID}/{resourcePath:.*}")
	@POST
	@ApiOperation(value="modify", prefix=true)
	public Response _processServicePost(@PathParam("serviceID") String serviceID, 
			                    @PathParam("resourcePath") String resourcePath, 
			                    String content, 
			                    @Context HttpHeaders headers, 
			                    @Context UriInfo uriInfoPost) 
	{
		String args = uriInfoPost.getRequestUri().getRawQuery();
		MultivaluedMap<String, String> httpHeaders = headers.getRequestHeaders();

		return _processService(serviceID, resourcePath, args, httpHeaders, "POST", makeBodyFrom(content));
	}

	@Path("/service/{serviceID}/{resourcePath:.*}")
	@POST
	@ApiOperation(value="modify", prefix=true)
	@Consumes({"multipart/form-data"})
	public Response _processServicePostMultiPart(@PathParam("serviceID") String serviceID, 
			                        @PathParam("resourcePath") String resourcePath, 
			                        MultiPart multipartBody, 
			                        @Context HttpHeaders headers, 
			                        @Context UriInfo uriInfoPost) 
	{
		String args = uriInfoPost.getRequestUri().getRawQuery();
		MultivaluedMap<String, String> httpHeaders = headers.getRequestHeaders();

		// The rebuilt multipart body carries its own content type and boundary. The client's
		// Content-Type header describes the original body, so it is dropped before the headers are
		// forwarded.
		httpHeaders.remove("Content-Type");
		return _processService(serviceID, resourcePath, args, httpHeaders, "POST", extractMultiPartBody(multipartBody));
	}
	@Path("/service/{serviceID}/{resourcePath:.*}")
	@DELETE
	@ApiOperation(value="modify", prefix=true)
	public Response _processServiceDelete(@PathParam("serviceID") String serviceID, 
			                      @PathParam("resourcePath") String resourcePath, 
			                      String content, 
			                      @Context HttpHeaders headers, 
			                      @Context UriInfo uriInfoDelete) 
	{
		String args = uriInfoDelete.getRequestUri().getRawQuery();
		MultivaluedMap<String, String> httpHeaders = headers.getRequestHeaders();

		return _processService(serviceID, resourcePath, args, httpHeaders, "DELETE", makeBodyFrom(content));
	}


	public Response processServicePut (String serviceID, String resourcePath, String args, String content, MultivaluedMap<String,String> headers) 
	{
		return _processService (serviceID, resourcePath, args, headers, "PUT", makeBodyFrom(content));
	}
	
	/**
	 * content must not be null, because its toString() becomes the UTF-8 body. The same holds for
	 * the ApiData POST overload.
	 */
	public Response processServicePut (String serviceID, String resourcePath, String args, ApiData<?> content, MultivaluedMap<String,String> headers) 
	{
		return _processService (serviceID, resourcePath, args, headers, "PUT", makeBodyFrom(content.toString()));
	}
	
	public Response processServiceGet (String serviceID, String resourcePath, String args, MultivaluedMap<String,String> headers) 
	{
		return _processService (serviceID, resourcePath, args, headers, "GET", null);
	}
	
	public Response processServicePost(String serviceID, String resourcePath, String args, ApiData<?> content, MultivaluedMap<String,String> headers) 
	{
		return _processService(serviceID, resourcePath, args, headers, "POST", makeBodyFrom(content.toString()));
	}

	public Response processServicePost(String serviceID, String resourcePath, String args, Body content, MultivaluedMap<String,String> headers) 
	{
		return _processService(serviceID, resourcePath, args, headers, "POST", content);
	}
	
	public Response processServiceDelete(String serviceID, String resourcePath, String args, ApiData<?> content, MultivaluedMap<String,String> headers) 
	{
		// A null ApiData sends the DELETE with no body.
		return _processService(serviceID, resourcePath, args, headers, "DELETE", content != null ? makeBodyFrom(content.toString()) : null);
	}
	
	public Response processServiceDelete(String serviceID, String resourcePath, String args, MultivaluedMap<String,String> headers) 
	{
		return _processService(serviceID, resourcePath, args, headers, "DELETE",null);
	}

	private Host getLocalHost()
	{
		String localNodeManagerId =  com.fenlefen.dwe.Service.getInstance().getID();

		if (topology.get().getService(localNodeManagerId) != null) {
			String localHostID = topology.get().getService(localNodeManagerId).getHostID();
			return topology.get().getHost(localHostID);
		}

		return null;
	}

	/**
	 * hostname defaults to the local host's name and stays null if this process is not in the
	 * topology. Only 500 and 503 are reworded. Other statuses use the error text as given, and an
	 * errorObj that is neither a Throwable, a String nor a byte array gives an empty text.
	 */
	private Response buildApiErrorResponse(int status, Object errorObj, String hostname, String requestInfo) 
	{
		if (hostname == null && getLocalHost() != null) hostname = getLocalHost().getName();

		String error = "";

		if (errorObj instanceof Throwable) {
			Throwable e = (Throwable) errorObj;
			Trace.info("build error response from raised exception", e);
			error = e.getClass().getName() + " : " + e.getMessage();
		} else if (errorObj instanceof String) {
			error = (String) errorObj;
		} else if (errorObj instanceof byte[]) {
			error = new String((byte[]) errorObj);
		}

		String message = error;
		if (status == 500) {
			// With hostname "nm1" and requestInfo null, the message is "error occurred on call
			// from Node Manager on 'nm1'\n" followed by the error text.
			message = "error occurred on call from Node Manager on '"+hostname+"'"+(requestInfo != null ? (" to "+requestInfo+"\n") : "\n")+
				  error;
			Trace.error(message);
		}

		if (status == 503) {
			// A 503 message keeps only where the connection was attempted. The error text is
			// dropped.
			message = "connection failed from Node Manager on '"+hostname+"'"+(requestInfo != null ? (" to "+requestInfo+"\n") : "\n");
			Trace.error(message);
		}
		ServiceResult result = new ServiceResult();
		result.setLocalApiError(status, message);
		return result.response;
	}

	/**
	 * Compute the resource path used to reach the targeted service
	 * 
	 * The topology is searched for the service with the specified ID.
	 * If the service is local, the resource returned is "/" concatenated
	 * with the resourcePath. If it is remote then the resource returned
	 * is "/api/router/service/serviceID/" concatenated 
	 * with resourcePath
	 * 
	 * @param topology - the container
	 * @param serviceID - the ID to search for
	 * @param resourcePath - the resource that will be appended to the resource
	 *  path. (so it must not include a leading /).
	 * 
	 * @return a  String representing the absolute path
	 * @throws IllegalArgumentException - if the service cannot be found in
	 *            the topology
	 * @throws IllegalArgumentException - if the id is not an API gateway
	 * @throws IllegalArgumentException - if the local node manager is
	 *            not present in the topology
	 */
	private String buildRouterPath (Topology topology, String serviceID, String resourcePath) 
			throws IllegalArgumentException 
	{
		Service service = topology.getService(serviceID);
		if (service == null) {
			String msg = "cannot find service with id '"+serviceID+"' in the topology. Topology may have been reset.";
			throw new IllegalArgumentException(msg);
		}
		if (topology.getService(serviceID).getType() != Topology.ServiceType.gateway) {
			String msg = "instance type is not API Server";
			throw new IllegalArgumentException("instance type is not API Server");
		}

		Host localHost = getLocalHost();
		if (localHost == null) {
			throw new IllegalArgumentException("cannot find node manager for host '"+com.fenlefen.dwe.Service.getInstance().getLocalHostName()+"' in the topology. Topology may have been reset.");
		}
		String path = UriBuilder.fromPath(resourcePath).build().toString();
		// A local target gets "/" + path. A remote target is sent to its host's node manager under
		// the router URI, where it is routed again. For example, serviceID "s1" and resourcePath
		// "a b/c" give "/a%20b/c" locally and "/api/router/service/s1/a%20b/c" remotely.
		return service.getHostID().equalsIgnoreCase(localHost.getId()) ? ("/" + path)
									       : (routerURI + "/" + serviceID + "/" + path);
	}
	
	/**
	 * Routes a REST request to a node manager or an instance 
	 * based on the serviceID string.
	 * 
	 * @param serviceID - the ID of the service which manages the resource
	 * @param resourcePath - the HTTP resource
	 * @param args - the HTTP request arguments or null if no arguments
	 * @param headers - the HTTP headers
	 * @param verb - the HTTP verb
	 * @param body - the document body. This can be null
	 * @return a Response
	 */
	private Response _processService (String serviceID, String resourcePath, String args, MultivaluedMap<String,String> headers, String verb, Body body) 
	{
		// One snapshot is used for the lookup and the service type check. processService and
		// processNode read the topology again themselves.
		Topology topologyCopy = topology.get();
		try
		{
			Service service = topologyCopy.getService(serviceID);
			if (service == null) {
				String msg = "warning: cannot find service for instance id '"+serviceID+"' in the topology, client app may need to refresh topology content.";
				// A missing service is an expected condition after a topology reset, so no stack
				// trace is logged.
				return createErrorResponse (new IllegalArgumentException(msg), false);
			}

			// Auditing happens only when this node manager's topology certificate marks it as the
			// admin node manager. It runs before dispatch, so a request is audited even if routing
			// then fails.
			if (NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
				APIAuditor.audit(service, verb, resourcePath, args,  ApiUtil.getUsername(headers));
			}

			// node manager requests are sent directly, instances are reached through their node manager
			if (service.getType() == Topology.ServiceType.nodemanager) {
				return processNode(service, resourcePath, args, headers, verb, body);
			} else {
				return processService(service, resourcePath, args, headers, verb, body);
			}
		} 
		catch (Exception e) 
		{
			// Every exception ends here as an error response. This includes the
			// IllegalArgumentException that processService and processNode throw before entering
			// their own try blocks, such as a missing group or connection provider.
			return createErrorResponse (e);
		}
	}

	private Response createErrorResponse (Throwable t) 
	{
		return createErrorResponse (t, true);
	}

	/**
	 * A WebApplicationException keeps its own response. Any other throwable becomes a 500 API
	 * error that carries only the exception's message.
	 */
	private Response createErrorResponse (Throwable t, boolean traceException) 
	{
		if (traceException) {
			Trace.error ("failed routing request", t);
		}
		if (t instanceof WebApplicationException) {
			return ((WebApplicationException)t).getResponse();
		} else {
			return buildApiErrorResponse(500, t.getMessage(), null, null);
		}
	}

	/**
	 * Routes a REST request to an instance.
	 * 
	 * @param service - the service
	 * @param resourcePath - the HTTP resource
	 * @param args - the HTTP request arguments or null if no arguments
	 * @param headers - the HTTP headers
	 * @param verb - the HTTP verb
	 * @param body - the document body. This can be null
	 * @return a Response
	 */
	private Response processService (Service service, String resourcePath, String args, MultivaluedMap<String,String> headers, String verb, Body body) 
	{
		String serviceID = service.getId();
		Trace.debug("Request instance with id '" + serviceID + "'");

		NodeManagerConnectionProvider masterConnectionProvider = NodeManagerConnectionProvider.getInstance();
		if (masterConnectionProvider == null) {
			String msg = "error in node manager, no connection provider";
			Trace.fatal ("error in node manager, no connection provider");
			throw new IllegalArgumentException("error in node manager, no connection provider");
		}
		Topology topologyCopy = topology.get();

		Group group = topologyCopy.getGroupForService(serviceID);
		if (group == null) {
			String msg = "cannot find group for instance id '"+serviceID+"' in the topology.";
			Trace.fatal (msg);
			throw new IllegalArgumentException(msg);
		}
		try {
			Trace.debug("Request for '" + serviceID + "' in group '" + group.getName() + "' {");
			Trace.indentEnter();

			// This throws if the service is no longer a gateway or if the local host is missing.
			// Both cases become an error response in the catch below.
			String path = buildRouterPath(topologyCopy, serviceID, resourcePath);
			Trace.debug("send request \""+path+((args != null) ? "?"+args : "")+"\"");

			Host localHost = getLocalHost();
			// Host IDs are compared case-insensitively, as in buildRouterPath, so the path form
			// and the dispatch choice agree. localHost is non-null here because buildRouterPath
			// has already thrown if it was missing.
			boolean isLocalRequest = service.getHostID().equalsIgnoreCase(localHost.getId());

			// For local requests, call the callbacks registered for
			// this resource path and verb
			if (isLocalRequest) {
				synchronized (callbacks) {
					if (callbacks.size() > 0) Trace.debug("calling registered callbacks on request");
					for (RoutingCallback cb:callbacks) {
						if ( resourcePath.equals(cb.getPath()) && verb.equals(cb.getVerb()) ) {
							cb.onRequest (serviceID, 
								      ApiUtil.getUsername(headers),
								      headers, 
								      args, 
								      body);
						}
					}
				}
			}

			// Each request gets a fresh signal, so one call's notify can never wake another call's
			// wait.
			Object signal = new Object();
			ServiceResult result = isLocalRequest ?  requestLocalService(masterConnectionProvider, service, verb, headers, path, args, body, signal) :
							         requestRemoteService(masterConnectionProvider, service, verb, headers, path, args, body, signal);

			// The callback sets result.response and notifies while holding this same lock. Testing
			// response in a loop covers a reply that arrived before wait() was reached, which
			// skips the loop, and spurious wakeups. Results completed inside requestRemoteService
			// or requestNode are already set, so no wait happens. The loop is left early only on
			// interruption.
			synchronized (signal) 
			{
				while (result.response == null ) {
					try {
						Trace.debug("waiting for instance '"+result.serviceID+"' response...");
						signal.wait();
						Trace.debug("checking status...");
					} catch (InterruptedException e) {
						Trace.error("interrupted", e);
						Thread.currentThread().interrupt();
						result.setLocalResponse(500, "interrupted while waiting for response".getBytes());
						break;
					}
				}	
			}

			// Only results produced here are rewritten into a JSON API error naming this host and
			// the target. A 500 or 503 relayed from a remote transaction passes through unchanged.
			if (result.isLocal && (result.response.getStatus() == 500 || result.response.getStatus() == 503)) {
				String hostname = localHost.getName();
				Host targetHost = topologyCopy.getHost(service.getHostID());
				String requestInfo = service.getScheme() + "://" + (targetHost != null ? targetHost.getName() : service.getHostID()) + ":"
						   + service.getManagementPort()
						   + "' for URL '"+path+"' and '"+verb+"'";
				result.response = buildApiErrorResponse(result.response.getStatus(), 
						                                result.response.getEntity(), 
						     				            hostname, 
						     				            requestInfo);
			}

			Trace.debug("response with status "+result.response.getStatus());

			// onResponse runs after the 500/503 rewrite, so callbacks see the response that is
			// returned.
			if (isLocalRequest) {
				synchronized (callbacks) {
					if (callbacks.size() > 0) Trace.debug("calling registered callbacks on response");
					for (RoutingCallback cb:callbacks) {
						if (resourcePath.equals(cb.getPath()) && verb.equals(cb.getVerb())) {
							cb.onResponse (serviceID, 
								ApiUtil.getUsername(headers), 
								result.response);
						}
					}
				}
			}

			return result.response;
		}
		catch (Exception e) 
		{
			return createErrorResponse(e);
		}
		finally {
			Trace.indentLeave();
			Trace.debug("} Completed request for '" + serviceID + "' in group '" + group.getName() + "'.");
		}
	}

	/**
	 * Compute the resource path used to reach the local node manager:
	 * "/" concatenated with the resourcePath, with spaces encoded.
	 * 
	 * @param topology - the container
	 * @param resourcePath - the resource (so it must not include a leading /).
	 * 
	 * @return a  String representing the absolute path
	 */
	private String buildLocalNodePath (Topology topology, String resourcePath) 
			throws IllegalArgumentException 
	{
		// Only spaces are encoded: "x y/z" becomes "/x%20y/z". All other characters pass through
		// unchanged.
		return "/" + resourcePath.replace(" ","%20");
	}

	/**
	 * Compute the resource path used to reach a remote node manager:
	 * "/" concatenated with the resourcePath, with spaces encoded.
	 * 
	 * @param topology - the container
	 * @param nodeID - the ID of the node manager to search for
	 * @param resourcePath - the resource (so it must not include a leading /).
	 * 
	 * @return a  String representing the absolute path
	 * @throws IllegalArgumentException - if the node manager cannot be found
	 *            in the topology
	 * @throws IllegalArgumentException - if the id is not a node manager
	 */
	private String buildRemoteNodePath (Topology topology, String nodeID, String resourcePath) 
			throws IllegalArgumentException 
	{
		Service service = topology.getService(nodeID);
		if (service == null) {
			String msg = "cannot find node manager with id '"+nodeID+"' in the topology. Topology may have been reset.";
			throw new IllegalArgumentException(msg);
		}
		if (topology.getService(nodeID).getType() != Topology.ServiceType.nodemanager) {
			String msg = "instance type is not node manager";
			throw new IllegalArgumentException("instance type is not node manager");
		}

		return "/" + resourcePath.replace(" ","%20");
	}

	/**
	 * Routes a REST request to a node manager.
	 * 
	 * @param node - the node manager which manages the resource
	 * @param resourcePath - the HTTP resource
	 * @param args - the HTTP request arguments or null if no arguments
	 * @param headers - the HTTP headers
	 * @param verb - the HTTP verb
	 * @param body - the document body. This can be null
	 * @return a Response
	 */
	private Response processNode (Service node, String resourcePath, String args, MultivaluedMap<String,String> headers, String verb, Body body) 
	{
		String nodeID = node.getId();

		Trace.debug("Request node manager with id '" + nodeID + "'");

		Topology topologyCopy = topology.get();
		Service localNodeManager = topologyCopy.getService(com.fenlefen.dwe.Service.getInstance().getID());
		if (localNodeManager == null) {
			String msg = "cannot find current service id '"+com.fenlefen.dwe.Service.getInstance().getID()+"' in the topology";

			Trace.fatal (msg);
			throw new IllegalArgumentException(msg);
		}
		// Routing to node managers requires this process to be registered in the topology as a
		// node manager.
		if (localNodeManager.getType() != Topology.ServiceType.nodemanager) {
			String msg = "current service id '"+com.fenlefen.dwe.Service.getInstance().getID()+"' is not a node manager";

			Trace.fatal (msg);
			throw new IllegalArgumentException(msg);
		}
		Group group = topologyCopy.getGroupForService(nodeID);
		if (group == null) {
			String msg = "cannot find group for node manager id '"+nodeID+"' in the topology.";
			Trace.fatal (msg);
			throw new IllegalArgumentException(msg);
		}
		NodeManagerConnectionProvider masterConnectionProvider = NodeManagerConnectionProvider.getInstance();
		if (masterConnectionProvider == null) {
			String msg = "error in node manager, no connection provider";
			Trace.fatal ("error in node manager, no connection provider");
			throw new IllegalArgumentException("error in node manager, no connection provider");
		}
		try {
			Trace.debug("Request for '" + nodeID + "' in group '" + group.getName() + "' {");
			Trace.indentEnter();

			// Both forms produce "/" + resourcePath. The remote branch only adds the checks that
			// nodeID exists in the topology and is a node manager.
			String path = nodeID.equalsIgnoreCase(localNodeManager.getId())
				    ? buildLocalNodePath(topologyCopy, resourcePath)
				    : buildRemoteNodePath(topologyCopy, nodeID, resourcePath);

			Trace.debug("send request \""+path+((args != null) ? "?"+args : "")+"\"");

			Object signal = new Object();
			ServiceResult result = requestNode(masterConnectionProvider, node, verb, headers, path, args, body, signal);

			synchronized (signal) 
			{
				while (result.response == null) 
				{
					try {
						Trace.debug("waiting for node '"+result.serviceID+"' response...");
						signal.wait();
						Trace.debug("checking status...");
					} catch (InterruptedException e) {
						Trace.error("interrupted", e);
						Thread.currentThread().interrupt();
						result.setLocalResponse(500, "interrupted while waiting for response".getBytes());
						break;
					}
				}	
			}
			
			if (result.isLocal && (result.response.getStatus() == 500 || result.response.getStatus() == 503)) {
				String hostname = topologyCopy.getHost(localNodeManager.getHostID()).getName();
				Host targetHost = topologyCopy.getHost(node.getHostID());
				String requestInfo = node.getScheme() + "://" + (targetHost != null ? targetHost.getName() : node.getHostID()) + ":"
						     + node.getManagementPort()
						     + "' for URL '"+path+"' and '"+verb+"'";
				result.response = buildApiErrorResponse(result.response.getStatus(), 
						                                result.response.getEntity(), 
						     				            hostname, 
						     				            requestInfo);
			}
			
			Trace.debug("respose with status "+result.response.getStatus());

			return result.response;
		}
		catch (Exception e) 
		{
			return createErrorResponse(e);
		}
		finally {
			Trace.indentLeave();
			Trace.debug("} Completed request for '" + nodeID + "' in group '" + group.getName() + "'.");
		}
	}
	/**
	 * Performs a call to a local service through the node manager.
	 * 
	 * @param connectionProvider the NM's connection
	 * @param service the service
	 * @param verb the HTTP verb
	 * @param headers the HTTP headers
	 * @param what the HTTP resource
	 * @param args the HTTP arguments
	 * @param body the document body or null if not present
	 * @param signal the object that is being used as a signal
	 * @return a ServiceResult
	 */
	private ServiceResult requestLocalService (ConnectionCacheProvider connectionProvider, Service service, String verb, MultivaluedMap<String,String> headers, String what, String args, Body body, Object signal) 
	{
		ServiceResult result = new ServiceResult();
		result.serviceID = service.getId();

		String hostName = "localhost";
		Trace.debug("sending request to local service Id '"+result.serviceID);

		MultiResponseRetriever localServicesResponseRetriever = new MultiResponseRetriever (connectionProvider, new ServiceResponseCallback(result, signal));
		// Local services are queried with the host name "localhost" rather than their topology
		// host name.
		localServicesResponseRetriever.queryNodeStart (service, "localhost", verb, headers, what, args, body);

		return result;
	}

	/**
	 * Performs a call to a remote service through the node manager
	 * of its host.
	 * 
	 * @param connectionProvider the NM's connection
	 * @param service the service
	 * @param verb the HTTP verb
	 * @param headers the HTTP headers
	 * @param what the HTTP resource
	 * @param args the HTTP arguments
	 * @param body the document body or null if not present
	 * @param signal the object that is being used as a signal
	 * @return a ServiceResult
	 */
	private ServiceResult requestRemoteService (ConnectionCacheProvider connectionProvider, Service service, String verb, MultivaluedMap<String,String> headers, String what, String args, Body body, Object signal) 
	{
		ServiceResult result = new ServiceResult();
		result.serviceID = service.getId();

		Host remoteHost = topology.get().getHost(service.getHostID());
		if (remoteHost != null) {
			Service remoteNodeManager = getNodeManagerFor(remoteHost.getName(), topology.get());
			if (remoteNodeManager != null) {
				Trace.debug("sending request to remote service id '"+result.serviceID+"' on host '"+remoteHost.getName()+"'");
				MultiResponseRetriever remoteServicesResponseRetriever = new MultiResponseRetriever (connectionProvider, new ServiceResponseCallback(result, signal));
				remoteServicesResponseRetriever.queryNodeStart (remoteNodeManager, remoteHost.getName(), verb, headers, what, args, body);
			} else {
				// The result is completed before it is returned, so the caller's waiting loop
				// finds a response and does not block.
				result.setLocalResponse(500, ("no node manager found on host '"+remoteHost.getName()+"'").getBytes());
				Trace.verbose("Router: setting response for '"+result.serviceID+"': "+result.response.getStatus());
			}
		} else {
			// As above, the result is already complete, so the caller never waits for it.
			result.setLocalResponse(500, ("no host id '"+service.getHostID()+"' found in the topology.").getBytes());
		}
		return result;
	}
	
	/**
	 * Performs a call to a remote or local node manager
	 * 
	 * @param connectionProvider the NM's connection
	 * @param nodemanager the node manager
	 * @param verb the HTTP verb
	 * @param headers the HTTP headers
	 * @param what the HTTP resource
	 * @param args the HTTP arguments
	 * @param body the document body or null if not present
	 * @param signal the object that is being used as a signal
	 * @return a ServiceResult
	 */
	private ServiceResult requestNode (ConnectionCacheProvider connectionProvider, Service nodemanager, String verb, MultivaluedMap<String,String> headers, String what, String args, Body body, Object signal) 
	{
		
		ServiceResult result = new ServiceResult();
		result.serviceID = nodemanager.getId();
		// The node manager's own host is used whether that node manager is local or remote.
		Host remoteHost = topology.get().getHost(nodemanager.getHostID());
		if (remoteHost != null) {
			Trace.debug("sending request to remote node manager id '"+result.serviceID+"' on host '"+remoteHost.getName()+"'");
			MultiResponseRetriever remoteServicesResponseRetriever = new MultiResponseRetriever (connectionProvider, new ServiceResponseCallback(result, signal));
			remoteServicesResponseRetriever.queryNodeStart (nodemanager, remoteHost.getName(), verb, headers, what, args, body);
		} else {
			result.setLocalResponse(500, ("no host id '"+nodemanager.getHostID()+"' found in the topology.").getBytes());
		}
		return result;
	}

	
}
