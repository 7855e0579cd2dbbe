/*
 * Relays management REST calls for a topology service to the right API Gateway or Node Manager and
 * hands the reply back as a JAX-RS Response. Each endpoint and public helper funnels into
 * _processService, which checks the path, looks the service up in a per-thread Topology, audits
 * it, strips the Referer header and then branches to processService for gateways or processNode
 * for node managers. Those pick a path, start an asynchronous MultiResponseRetriever whose
 * ServiceResponseCallback fills a ServiceResult, and block on a private signal object until the
 * result holds a response. Local connection failures are rewritten as JSON API errors, and every
 * 500 or 503 leaving _processService is written to the audit log.
 */
package com.fenlefen.api.router;

import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.api.connection.ConnectionCacheProvider;
import com.fenlefen.api.connection.MultiResponseRetriever;
import com.fenlefen.api.connection.NodeManagerConnectionProvider;
import com.fenlefen.api.router.audit.APIAuditor;
import com.fenlefen.api.router.cookieObfuscators.TmEntryProcessorFactory;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.audit.Audit;
import com.fenlefen.circuit.rbac.RbacUtil;
import com.fenlefen.circuit.rbac.policy.FenlefenPrincipal;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Encoded;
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

import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.BodyPartEntity;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@Singleton
@Path("/router")
@ApiOperation("router")
@API("Router API")
@Description("The Router REST API is available in the Node Manager. It acts as a relay that will forward requests to the appropriate API Gateway registered with the Node Manager.")
public class RouterService {

	/**
	 * Removed from the caller's header map before forwarding, so relayed requests carry no Referer
	 * and the caller's map is changed as a side effect.
	 */
	private static final String REFERER_HEADER = "Referer";
	/**
	 * Lazily created by getInstance; the constructor itself does nothing but trace.
	 */
	private static RouterService instance = null;
	/**
	 * Shared by all threads and every instance; each read or write is wrapped in
	 * synchronized(callbacks), and processService runs the matching callbacks while holding that
	 * lock.
	 */
	private static List<RoutingCallback> callbacks = new ArrayList<RoutingCallback>();
	/**
	 * Prefix added by buildRouterPath when a gateway lives on another host, so the request reaches
	 * that host's node manager router rather than the gateway itself.
	 */
	private static String routerURI = "/api/router/service";
	/**
	 * Full-match, case-insensitive test on the raw resource path: one of three percent-encoded
	 * sequences, then one of three more, then at least one further character; a match makes
	 * _processService throw before anything is sent.
	 */
	private static final Pattern invalidPath = Pattern.compile(".*(?:(?:%e0%80%e0)|(?:%c0%8d)|(?:%0d))(?:(?:%80%8a%00)|(?:%c0%8a)|(?:%0a)).+", Pattern.CASE_INSENSITIVE);
    /**
     * Callers whose principals include this role get ops data back unchanged by processResponse.
     */
    private static final FenlefenPrincipal API_ADMIN_SERVER_ROLE = new FenlefenPrincipal("API Server Administrator");
    /**
     * Media type that processResponse expects on the ops stream endpoint before it runs the stream
     * processor.
     */
    private static final MediaType APPLICATION_FENLEFEN_XACT_TYPE = new MediaType("application", "fenlefen-xact-data");

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized RouterService getInstance() {
		if (instance == null) {
			instance = new RouterService();
		}
		return instance;
	}

	/**
	 * Each thread keeps its own Topology; initialValue loads the current one on a thread's first
	 * use.
	 */
	private ThreadLocal<Topology> topology = new ThreadLocal<Topology>() {
	    @Override protected Topology initialValue() {
	        return TopologyResource.getTopology();
	    }

	    // Compares the cached version with TopologyResource's current version on every read and
	    // reloads on mismatch, so a call made later in the same request can see a newer topology
	    // than an earlier one did.
	    @Override public Topology get() {
	        Topology topology = super.get();
	        if (topology.getVersion() != TopologyResource.getTopologyVersion()) {
	            topology = TopologyResource.getTopology();
	            Trace.debug("Update the topology in router");
	            set(topology);
	        }
	        return topology;
	    };
	};

	@Inject
	private RouterService() {
		Trace.debug("Create RouterService");
	}

	/**
	 * Registered callbacks are called by processService only for direct requests whose resource
	 * path and verb both match the callback exactly.
	 */
	public void addCallback(RoutingCallback callback) {
		synchronized(callbacks) {
			callbacks.add(callback);
		}
	}

	/**
	 * Takes the first node manager the topology lists on the named host; returns null when the
	 * host or its node manager is not registered, so the caller can answer locally with 500.
	 */
	private static Service getNodeManagerFor(String hostName, Topology topology) {
		Host host = topology.getHostByName(hostName);
		if (host != null) {
			Collection<Service> routers = topology.getServicesOnHost(host.getId(), Topology.ServiceType.nodemanager);
			// An empty collection gives null rather than an exception from next().
			Service router = (routers.isEmpty() ? null : routers.iterator().next());
			if (router != null) {
				Trace.debug("node manager '" + router.getName() + "' [" + router.getId() +  "] for host '" + hostName + "' [" + host.getId() + "] is registered in the topology.");
				return router;
			} else {
				Trace.debug("node manager for host '" + hostName + "' [" + host.getId() + "]' is not registered in the topology yet.");
			}
		} else {
			Trace.debug("host '" + hostName + "' is not registered in the topology yet.");
		}
		return null;
	}

    /**
     * Holder shared between the waiting request thread and the retriever callback; response stays
     * null until a reply or a local error is set, and that null is what the wait loops test.
     */
    private class ServiceResult {
		public String serviceID;
		public boolean isLocal = false; // whether this result is built by the local nodemanager rather than relayed
        /**
         * Written under the signal lock by the callback, or directly by the request thread before
         * any wait when it fails to send.
         */
        public Response response;

		/**
		 * Marks the result as local so processService and processNode rewrite 500 and 503 into API
		 * errors; a null message gives a bare status with no headers.
		 */
		private void setLocalResponse(int status, byte[] message) {
			isLocal = true;
			if (message != null) {
				HeaderSet headers = new HeaderSet();
				headers.addHeader("Content-Type", "text/plain");
				setResponse(status, message, headers);
			}
			else {
				setResponse(status, null, null);
			}
		}

		/**
		 * Copies every value of every header onto the builder one by one, so repeated headers stay
		 * repeated.
		 */
		private void setResponse(int status, byte[] data, HeaderSet headers) {
            Response.ResponseBuilder builder = Response.status(status);

            if (headers != null) {
	            for(Iterator<String> it = headers.getHeaderNames(); it.hasNext();) {
	                String name = it.next();
	                HeaderSet.HeaderEntry values = headers.getHeaderEntry(name);
	                for (HeaderSet.Header header : values) {
	                	builder.header(name, header.toString());
	                }
	            }
            }

            // An empty byte array counts as no data, so the Response then has no entity at all and
            // hasEntity is false.
            final boolean haveData = (data != null && data.length > 0);
            if (haveData) {
                response = builder.entity(data).build();
            } else {
                response = builder.build();
            }
		}

		/**
		 * Wraps the message in a ServerError inside an ApiResponse and serialises it to JSON;
		 * getErrorMessage later reads the text back from that JSON.
		 */
		public void setLocalApiError(int status, String message) {
			isLocal = true;

			HeaderSet errorHeaders = new HeaderSet();

			ServerError error = new ServerError(message);
			ApiResponse<Service> apiResponse = new ApiResponse<Service>(error);
			JSONOnDisk<ApiResponse<Service>> writer = new JSONOnDisk<>();
			// If serialisation throws, the plain message is sent instead, still labelled as JSON.
			String jsonMsg = message;
			try {
				jsonMsg = writer.asString(apiResponse);
			} catch (IOException e) {
				Trace.error(e);
			}
			errorHeaders.addHeader("Content-Type", MediaType.APPLICATION_JSON_TYPE);

			// getBytes() here uses the platform default charset.
			setResponse(status, jsonMsg.getBytes(), errorHeaders);
		}
	}

	/**
	 * Completion hook for MultiResponseRetriever; it turns the relayed HTTP reply into the
	 * ServiceResult and wakes the thread waiting on signal.
	 */
	private class ServiceResponseCallback implements MultiResponseRetriever.IFinished {
		private final ServiceResult result;
		private final Object signal;

		public ServiceResponseCallback(ServiceResult result, Object signal) {
			this.result = result;
			this.signal = signal;
		}

		/**
		 * A null response keeps status 500 and no data, so the caller sees a local connection
		 * error.
		 */
		@Override
		public void finishedProcessing(Service service, com.fenlefen.dwe.http.Response response) {
			// Defaults used when nothing arrives; localResponse becomes false only after a body
			// was read and the reply has a transaction.
			int status = 500;
			byte[] data = null;
			boolean localResponse = true;

			if (response != null) {
				status = response.code;
				if (response.content != null) {
					try {
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						IOUtil.copy(response.content.getInputStream(), body);
						data = body.toByteArray();
						body.close();
						// Set only after the body has been copied, so an IO failure keeps the
						// result local and lets it be rewritten as an API error.
						localResponse = (response.transaction == null);
					} catch (IOException e) {
						Trace.info("IO Exception relaying data", e);
						status = 500;
						// The exception class and message become the body, which
						// buildApiErrorResponse later takes as byte[] error text.
						data = ("IO error occured reading response.\n" + e.getClass().getName() + " : " + e.getMessage()).getBytes();
					}
				}
			}

			// The result is written under the same lock the request thread waits on, so the thread
			// sees a complete response once it wakes.
			synchronized(signal) {
				Trace.debug("processing response from '" + result.serviceID + ", status " + status);
				Trace.verbose("[" + result.serviceID + "] respose data:\n" + data);

				// Local results get a text/plain body; relayed ones keep the headers from the
				// remote reply.
				if (localResponse) result.setLocalResponse(status, data);
				else result.setResponse(status, data, (response != null ? response.headers : null));

				// A single notify suffices because only the thread that created this signal waits
				// on it.
				signal.notify();
			}
		}
	}

	/**
	 * Rebuilds the Jersey multipart into a Multipart that can be forwarded. A part that fails to
	 * parse is logged and the request is refused with 400.
	 */
	private Body extractMultiPartBody(MultiPart content){
		Multipart.Factory fact = new Multipart.Factory();

		ContentType ct = new ContentType(ContentType.Authority.MIME, "multipart/form-data");
		// The boundary is fixed here rather than copied from the incoming request.
		ct.put("boundary", "--------------ajklshdakjshdjkashd");
		Multipart mp  = (Multipart) fact.createBodypart(null, ct);

		for (BodyPart bodyPart : content.getBodyParts()) {
			// Assumes each part's entity is a BodyPartEntity; the part is read straight from its
			// stream.
			BodyPartEntity bpe = (BodyPartEntity) bodyPart.getEntity();
			ContentSource source = new InputStreamContentSource(bpe.getInputStream());
			try {
				HeaderSet headerSet = extractHeaderSetFromBodyPart(bodyPart);
				// Each part keeps its own headers and takes its content type from the part's media
				// type.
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

	/**
	 * Copies every value of every header name, so a header repeated on the part is repeated in the
	 * HeaderSet.
	 */
	private HeaderSet extractHeaderSetFromBodyPart(BodyPart bodyPart){
		HeaderSet headerSet = new HeaderSet();
        MultivaluedMap<String,String> headers = bodyPart.getHeaders();
        for(Map.Entry<String,List<String>> entry: headers.entrySet()) {
            String header = entry.getKey();
            List<String> headerList  = entry.getValue();
            for(String headervalue:headerList ){
		        headerSet.addHeader(header, headervalue);
            }
        }
        return headerSet;
	}

	/**
	 * Null content gives a null Body, which the retriever is passed as "no body"; otherwise the
	 * text is UTF-8 encoded with empty headers and no content type.
	 */
	private Body makeBodyFrom(String content) {
		if (content != null) {
			HeaderSet headers = new HeaderSet();
			byte[] source = null;
			try {
				source = content.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Cannot UTF8 encode content.", e);
			}

			ByteArrayContentSource postDataCS = new ByteArrayContentSource(source);
			return Body.create(headers, null, postDataCS);
		}

		return null;
	}

	/**
	 * Runs the ops data processor only when all four tests in the condition below pass; any other
	 * response, including errors, is returned as is.
	 */
	private Response processResponse(HttpHeaders headers, Response response, MediaType mediaType, TmEntryProcessorFactory.DataType dataType) {
      if(response.getStatus() == Response.Status.OK.getStatusCode() && 
    		  response.hasEntity() && 
              response.getMediaType().equals(mediaType) && 
              !RbacUtil.getPrincipals(headers).contains(API_ADMIN_SERVER_ROLE)){
          // The entity is cast to byte[], which is what ServiceResult.setResponse stores; the
          // status and headers are copied from the original.
          return Response.fromResponse(response)
          .entity(TmEntryProcessorFactory.getProcessor(dataType).apply((byte[])response.getEntity()))
          .build();
      }
      return response;
	}
	
    /* *****************************************************************************************************************************
     * service endpoints mapped to API Server Instances
     ******************************************************************************************************************************/
    @PUT
    @Path("/service/{serviceID}/{resourcePath:.*}")
    @Summary("Management request to an API Server instance")
    @Description("The RouterService API implements RESTful interface (GET/PUT/POST/DELETE) to forward all Management API requests to be served by the specified serviceID instance." +
    		"There are two interfaces for POST requests: " +
    		"one serves MULTI_FORM_DATA data type only, and another all other allowed data types.")
    @ApiOperation(value = "modify", prefix = true)
	public Response _processServicePut(@PathParam("serviceID") String serviceID,
									@PathParam("resourcePath") @Encoded String resourcePath,
									String content,
									@Context HttpHeaders headers,
									@Context UriInfo uriInfoPut) {
	 
	// The raw query keeps its percent-encoding so it can be forwarded exactly as received.
	String args = uriInfoPut.getRequestUri().getRawQuery();

	 
	 // The body text becomes a forwarded Body; null content forwards no body.
	 return _processService(serviceID, resourcePath, args, headers.getRequestHeaders(), "PUT", makeBodyFrom(content));
	 	}

    @GET
    @Path("/service/{serviceID}/{resourcePath:.*}")
    @Summary("Gets management request to an API Server instance")
    @Description("The RouterService API implements RESTful interface (GET/PUT/POST/DELETE) to forward all Management API requests to be served by the specified serviceID instance." +
    		"There are two interfaces for POST requests: " +
    		"one serves MULTI_FORM_DATA data type only, and another all other allowed data types.")
    @ApiOperation(value = "read", prefix = true)    
    public Response _processServiceGet(@PathParam("serviceID") String serviceID,
						@PathParam("resourcePath") @Encoded String resourcePath,
						@Context HttpHeaders headers,
						@Context UriInfo uriInfoGet) {
	  
	  
	// GET sends no body; the raw query string is passed through unchanged.
	String args = uriInfoGet.getRequestUri().getRawQuery();
    
    return _processService(serviceID, resourcePath, args, headers.getRequestHeaders(), "GET", null);
  }

    @GET
    @Path("/service/{serviceID}/ops/{protocol:(any|http)}/{correlationID}/{legID}/getinfo")
    @Summary("Retrieves information about events associated with the specified correlationID and legID")
    @Description("Retrieves information about events associated with the specified correlationID and legID")
    @ApiOperation(value = "read", prefix = true)
  public Response _processServiceOPSGetInfo(@PathParam("serviceID") String serviceID,
		  						@PathParam("protocol") String protocol,
		  						@PathParam("correlationID") String correlationID,
		  						@PathParam("legID") String legID,
		  						@Context HttpHeaders headers,
		  						@Context UriInfo uriInfoGet
		  						) {
		  	 
	    // The path parameters are put back into one resource path because this more specific route
	    // does not capture it whole; for example protocol http, correlation c1 and leg 0 give
	    // "ops/http/c1/0/getinfo".
	    String resourcePath = "ops/" + protocol + "/" + correlationID + "/" + legID + "/getinfo";
		String args = uriInfoGet.getRequestUri().getRawQuery();
	 	Response response = _processService(serviceID, resourcePath, args, headers.getRequestHeaders(), "GET", null);
    	// Only a 200 JSON reply is passed through the GETINFO processor.
    	return processResponse(headers, response, MediaType.APPLICATION_JSON_TYPE, TmEntryProcessorFactory.DataType.GETINFO);  
		  	}	

    @GET
    @Path("/service/{serviceID}/ops/data/{correlationID}/{legID}")
    @Summary("Retrieve all events associated with a specific correlation")
    @Description("Retrieve all events associated with a specific correlation")
    @ApiOperation(value = "read", prefix = true)
  public Response _processServiceOPSdata(@PathParam("serviceID") String serviceID,
		  						@PathParam("correlationID") String correlationID,
		  						@PathParam("legID") String legID,
		  						@Context HttpHeaders headers,
		  						@Context UriInfo uriInfoGet
		  						) {
	    // For example correlation c1 and leg 2 give "ops/data/c1/2".
	    String resourcePath = "ops/data/" + correlationID + "/" + legID;
		String args = uriInfoGet.getRequestUri().getRawQuery();		  	 
		Response response = _processService(serviceID, resourcePath, args, headers.getRequestHeaders(), "GET", null);
	    return processResponse(headers, response, MediaType.APPLICATION_JSON_TYPE, TmEntryProcessorFactory.DataType.GETDATA);
	}
  

    @GET
    @Path("/service/{serviceID}/ops/stream/{correlationID}/{legID}/{tag:(received|sent)}")
    @Summary("Retrieve all data with a specific tag (and optional leg).")
    @Description("Retrieve all data with a specific tag (and optional leg).")
    @ApiOperation(value = "read", prefix = true)
  public Response _processServiceOPSStream(@PathParam("serviceID") String serviceID,
		  						@PathParam("tag") String tag,
		  						@PathParam("correlationID") String correlationID,
		  						@PathParam("legID") String legID,
		  						@Context HttpHeaders headers,
		  						@Context UriInfo uriInfoGet
		  						) {
		  	 
	    // The tag can only be received or sent, as the route's regular expression allows; for
	    // example "ops/stream/c1/0/sent".
	    String resourcePath = "ops/stream/" + correlationID + "/" + legID + "/" + tag;
		String args = uriInfoGet.getRequestUri().getRawQuery();		  	
		Response response = _processService(serviceID, resourcePath, args, headers.getRequestHeaders(), "GET", null);
	    // Stream replies are processed only when their media type equals the xact data type.
	    return processResponse(headers, response, APPLICATION_FENLEFEN_XACT_TYPE, TmEntryProcessorFactory.DataType.STREAM);  
		  	}	

    @POST
    @Path("/service/{serviceID}/{resourcePath:.*}")
    @Summary("Management request to an API Server instance")
    @Description("The RouterService API implements RESTful interface (GET/PUT/POST/DELETE) to forward all Management API requests to be served by the specified serviceID instance." +
    		"There are two interfaces for POST requests: " +
    		"one serves MULTI_FORM_DATA data type only, and another all other allowed data types.")
    @ApiOperation(value = "modify", prefix = true)
	public Response _processServicePost(@PathParam("serviceID") String serviceID,
										@PathParam("resourcePath") @Encoded String resourcePath,
										String content,
										@Context HttpHeaders headers,
										@Context UriInfo uriInfoPost
										) {
	
		// Handles POST bodies of any media type other than multipart/form-data, which the next
		// method takes.
		String args = uriInfoPost.getRequestUri().getRawQuery();


		return _processService(serviceID, resourcePath, args, headers.getRequestHeaders(), "POST", makeBodyFrom(content));
  }
	
    @POST
    @Path("/service/{serviceID}/{resourcePath:.*}")
    @Summary("Management request to an API Server instance")
    @Description("The RouterService API implements RESTful interface (GET/PUT/POST/DELETE) to forward all Management API requests to be served by the specified serviceID instance." +
    		"There are two interfaces for POST requests: " +
    		"one serves MULTI_FORM_DATA data type only, and another all other allowed data types.")
    @ApiOperation(value = "modify", prefix = true)
    @Consumes("multipart/form-data")
  public Response _processServicePostMultiPart(@PathParam("serviceID") String serviceID,
		  								@PathParam("resourcePath") @Encoded String resourcePath,
		  								MultiPart multipartBody,
		  								@Context HttpHeaders headers, 
		  								@Context UriInfo uriInfoPost
		  								) {

		// The incoming Content-Type names the client's boundary, which the rebuilt body from
		// extractMultiPartBody does not use, so it is dropped before forwarding.
		headers.getRequestHeaders().remove("Content-Type");
		String args = uriInfoPost.getRequestUri().getRawQuery();


		// extractMultiPartBody throws a 400 WebApplicationException on a part that fails to parse,
		// and _processService turns that into its response.
		return _processService(serviceID, resourcePath, args, headers.getRequestHeaders(), "POST", extractMultiPartBody(multipartBody));
  }	

  @DELETE
  @Path("/service/{serviceID}/{resourcePath:.*}")
  @Summary("Delete management request to an API Server instance")
  @Description("The RouterService API implements RESTful interface (GET/PUT/POST/DELETE) to forward all Management API requests to be served by the specified serviceID instance." +
	 		"There are two interfaces for POST requests: " +
	 		"one serves MULTI_FORM_DATA data type only, and another all other allowed data types.")
  @ApiOperation(value = "modify", prefix = true)
public Response _processServiceDelete(@PathParam("serviceID") String serviceID,
		@PathParam("resourcePath") @Encoded String resourcePath,
		String content,
		@Context HttpHeaders headers,
		@Context UriInfo uriInfoDelete
		) {
 
	String args = uriInfoDelete.getRequestUri().getRawQuery();

	 
	 // DELETE forwards the body when one was sent; an empty body gives no content.
	 return _processService(serviceID, resourcePath, args, headers.getRequestHeaders(), "DELETE", makeBodyFrom(content));
	}	
	
    /* *****************************************************************************************************************************
     * exposes methods to send delete/put/post/get requests to service or to node manager using the request router 
     ******************************************************************************************************************************/
	public Response processServicePut(String serviceID, String resourcePath, String args, String content, MultivaluedMap<String, String> headers) {
		// Server-side entry points for other code in the node manager; each one takes the same
		// routing path as the HTTP endpoints, including audit and Referer removal.
		return _processService(serviceID, resourcePath, args, headers, "PUT", makeBodyFrom(content));
	}
	
	/**
	 * The ApiData body is forwarded as the text its toString returns.
	 */
	public Response processServicePut(String serviceID, String resourcePath, String args, ApiData<?> content, MultivaluedMap<String, String> headers) {
		return _processService(serviceID, resourcePath, args, headers, "PUT", makeBodyFrom(content.toString()));
	}
	
	/**
	 * The headers map passed in is modified by _processService, which removes the Referer entry.
	 */
	public Response processServiceGet(String serviceID, String resourcePath, String args, MultivaluedMap<String, String> headers) {
		return _processService(serviceID, resourcePath, args, headers, "GET", null);
	}
	
	/**
	 * The ApiData body is forwarded as the text its toString returns.
	 */
	public Response processServicePost(String serviceID, String resourcePath, String args, ApiData<?> content, MultivaluedMap<String, String> headers) {
		return _processService(serviceID, resourcePath, args, headers, "POST", makeBodyFrom(content.toString()));
	}

	/**
	 * Takes a ready Body, such as a multipart, and forwards it without conversion.
	 */
	public Response processServicePost(String serviceID, String resourcePath, String args, Body content, MultivaluedMap<String, String> headers) {
		return _processService(serviceID, resourcePath, args, headers, "POST", content);
	}

	public Response processServiceDelete(String serviceID, String resourcePath, String args, ApiData<?> content, MultivaluedMap<String, String> headers) {
		// A null ApiData forwards no body, as the overload without content does.
		return _processService(serviceID, resourcePath, args, headers, "DELETE", (content!=null ? makeBodyFrom(content.toString()) : null));
	}

	/**
	 * Sends no body at all.
	 */
	public Response processServiceDelete(String serviceID, String resourcePath, String args, MultivaluedMap<String, String> headers) {
		return _processService(serviceID, resourcePath, args, headers, "DELETE", null);
	}

	/**
	 * Finds the host of this process's own service in the topology; null when the service is not
	 * registered, which buildRouterPath reports as an error.
	 */
	private Host getLocalHost() {
		String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
		// Each topology.get() may reload the topology if its version changed.
		if(topology.get().getService( localNodeManagerId) != null) {
			String localHostID = topology.get().getService(localNodeManagerId).getHostID();
			return topology.get().getHost(localHostID);
		}
		return null;
	}

	/**
	 * A status of 500 prefixes the error text with the local host and request info. A status of
	 * 503 gives the connection-failed message without the error text. Any other status uses the
	 * error text alone. Only a Throwable, a String or a byte[] entity adds text; any other object
	 * adds nothing. For example, 503, host h1 and no requestInfo give "connection failed
	 * from Node Manager on 'h1'\n". A null hostname falls back to the local host name when the
	 * local host is known.
	 */
	private Response buildApiErrorResponse(int status, Object errorObj, String hostname, String requestInfo) {
		// Null hostname is filled from the local host if known; otherwise the text says 'null'.
		if (hostname == null && getLocalHost() != null) hostname = getLocalHost().getName();
		String error = "";
		if (errorObj instanceof Throwable) {
			Throwable e = (Throwable)errorObj;
			Trace.info("build error response from raised exception", e);
			error = e.getClass().getName() + " : " + e.getMessage();
		}
		else if (errorObj instanceof String) error = (String)errorObj;
		else if (errorObj instanceof byte[]) error = new String((byte[])errorObj);
		// Statuses other than 500 and 503 keep the error text as the message with nothing added.
		String message = error;
		if (status == 500) {
			message = "error occurred on call from Node Manager on '" + hostname + "'"
    				+ (requestInfo != null ? " to " + requestInfo + "\n" : "\n") + error;
			Trace.error(message);
		}
		if (status == 503) {
			message = "connection failed from Node Manager on '" + hostname + "'"
    				+ (requestInfo != null ? " to " + requestInfo + "\n" : "\n");
			Trace.error(message);
		}
		// Set the return response.
		ServiceResult result = new ServiceResult();
		// Errors built here are always marked local and sent as a JSON ApiResponse.
		result.setLocalApiError(status, message);
		return result.response;
	}

	/**
	 * Throws IllegalArgumentException when the ID is unknown, is not a gateway, or the local host
	 * is missing; processService catches it and answers with 500.
	 */
	private String buildRouterPath(Topology topology, String serviceID, String resourcePath) throws IllegalArgumentException {
		Service service = topology.getService(serviceID);
		if (service == null) {
			String msg = "cannot find service with id '" + serviceID + "' in the topology. Topology may have been reset.";
			throw new IllegalArgumentException(msg);
		}

		// Only gateway services may be routed through this path; node managers go through
		// processNode.
		if (topology.getService(serviceID).getType() != Topology.ServiceType.gateway) {
			String msg = "instance type is not API Server";
			throw new IllegalArgumentException("instance type is not API Server");
		}

		// check that the local node manager can be requested
		Host localHost = getLocalHost();
		if (localHost == null) {
			throw new IllegalArgumentException("cannot find node manager for host '" + com.fenlefen.dwe.Service.getInstance().getLocalHostName() +
												"' in the topology. Topology may have been reset.");
		}

		// The raw path is turned into a URI string by UriBuilder before use.
		String path = UriBuilder.fromPath(resourcePath).build().toString();

		// /api/router/service/<serviceID>/<resourcePath>
		String routingPath;

		// With EMT on, or the gateway on this host, the path goes to the gateway as is, for
		// example "/api/x"; otherwise it becomes "/api/router/service/<serviceID>/api/x" for the
		// remote host's node manager to route again.
		if(topology.isEmtEnabled() || service.getHostID().equalsIgnoreCase(localHost.getId())) {
			routingPath =  "/" + path;
		}
		else {
			routingPath =  routerURI + "/" + serviceID + "/" + path;
		}

		return routingPath;
	}

	/**
	 * Shared core of every endpoint and public helper; an invalid resource path throws before the
	 * try, so that case neither builds a response nor audits.
	 */
	private Response _processService(String serviceID, String resourcePath, String args, MultivaluedMap<String, String> headers, String verb, Body body) {
		// Check Resource Path for invalid elements.
		if (invalidPath.matcher(resourcePath).matches()) throw new IllegalArgumentException("Invalid resource path: " + resourcePath);

		// One topology snapshot is used for the lookup and dispatch here.
		Topology topologyCopy = topology.get();

		// Start value kept only until a branch below assigns the real response.
		Response response = Response.noContent().build();
		// Taken from the ID alone so the failure audit can name a type even if the service lookup
		// fails.
		Topology.ServiceType serviceType = Topology.getServiceType(serviceID);
		String serviceName = "Unknown";

		try {

			// Get the service.
			Service service = topologyCopy.getService(serviceID);
			// An unknown ID returns 500 without tracing the exception, but the finally block still
			// writes a failure audit naming 'Unknown'.
			if (service == null) {
				String msg = "warning: cannot find service for instance id '" + serviceID + "' in the topology, client app may need to refresh topology content.";
				response = createErrorResponse(new IllegalArgumentException(msg), false);
				return response;
			}
			serviceType = service.getType();
			serviceName = service.getName();

			// Audit only on the Admin node manager.
			if(NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
				// Each routed call is audited with service, verb, path, query and user only when
				// this node manager holds the admin role in its topology certificate.
				APIAuditor.audit(service, verb, resourcePath, args, ApiUtil.getUsername(headers));
			}

			// The forwarded request never carries the caller's Referer.
			headers.remove(REFERER_HEADER);

			// Node managers and gateways take separate paths because they are reached and
			// addressed differently.
			if (serviceType == Topology.ServiceType.nodemanager) {
				response = processNode(service, resourcePath, args, headers, verb, body);
			} else {
				response = processService(service, resourcePath, args, headers, verb, body);
			}
			return response;
        } catch (Exception e) {
    		response = createErrorResponse(e);
    		return response;
    	} finally {
			// Runs for every return inside the try, including the early unknown-service return and
			// caught exceptions; only 500 and 503 are audited.
			int status = response.getStatus();
			if (status == 500 || status == 503) {
				String username = ApiUtil.getUsername(headers);
				// Gateway failures use event ID 2203 and all others 2201.
				int eventId = (serviceType != null && serviceType == Topology.ServiceType.gateway ? 2203 : 2201);
				Map<String, String> auditMeta = new HashMap<String, String>();
				auditMeta.put("serviceID", serviceID);
				String auditInfo = getErrorMessage(response);
				String auditMsg = "Connection failed to '" + serviceName + "' ";
				if (serviceType != null) auditMsg += (serviceType == Topology.ServiceType.gateway ? "gateway instance" : "node manager");
				else auditMsg += "service";
				Audit.write(auditMsg, eventId, username, "failure", auditInfo, auditMeta);
			}
		}
	}

	/**
	 * Falls back to the HTTP reason phrase, for example "Internal Server Error" for 500, when the
	 * body is not JSON or cannot be read.
	 */
	private String getErrorMessage(Response response) {
		String message = response.getStatusInfo().getReasonPhrase();
		if(response.getMediaType() != null && response.getMediaType().toString().equals("application/json".toString())) {
			try {
				// Assumes a byte[] entity with an errors array; the first element's message is
				// used, and any failure along the way keeps the reason phrase.
				JSONObject json = (JSONObject) new JSONParser().parse(new String((byte[])response.getEntity()));
				JSONArray errors = (JSONArray)json.get("errors");
				message = (String)((JSONObject)errors.get(0)).get("message");
			}
			catch(Exception e) {
				Trace.debug("Cannot get JSON error message from response", e);
			}
		}
		return message;
	}

	private Response createErrorResponse(Throwable t) {
		return createErrorResponse(t, true);
	}

	/**
	 * A WebApplicationException keeps its own response and status, such as the 400 from multipart
	 * parsing; anything else becomes a 500 JSON error from the local host.
	 */
	private Response createErrorResponse(Throwable t, boolean traceException) {
		if (traceException) Trace.error("failed routing request", t);

		if (t instanceof WebApplicationException) return ((WebApplicationException)t).getResponse();
		return buildApiErrorResponse(500, t.getMessage(), null, null);
	}

	/**
	 * Sends the request to a gateway, directly when EMT is on or the gateway is on this host, else
	 * through the node manager on the gateway's host, then waits for the reply.
	 */
	private Response processService(Service service,
									String resourcePath,
									String args,
									MultivaluedMap<String, String> headers,
									String verb,
									Body body
									) {
		String serviceID = service.getId();
		Trace.debug("Request instance with id '" + serviceID + "'");
		// Without a connection provider nothing can be sent, so the request fails before any path
		// is built.
		NodeManagerConnectionProvider masterConnectionProvider = NodeManagerConnectionProvider.getInstance();
		if(masterConnectionProvider == null){
			String msg = "error in node manager, no connection provider";
			Trace.fatal("error in node manager, no connection provider");
			throw new IllegalArgumentException("error in node manager, no connection provider");
		}
		

		Topology topologyCopy = topology.get();
		// A service with no group is treated as a topology error; the group name is used only in
		// trace output.
		Group group = topologyCopy.getGroupForService(serviceID);
		if (group == null) {
			String msg = "cannot find group for instance id '" + serviceID + "' in the topology.";
			Trace.fatal(msg);
			throw new IllegalArgumentException(msg);
		}

		try {
			Trace.debug("Request for '" + serviceID + "' in group '" + group.getName() + "' {");
			Trace.indentEnter();

			// Throws for unknown, non-gateway services or a missing local host; the catch below
			// turns that into a 500 response.
			String path = buildRouterPath(topologyCopy, serviceID,resourcePath);
			Trace.debug("send request \"" + path  + (args != null ? "?" + args : "") + "\"");
			Host localHost = getLocalHost();

			boolean isDirectRequest;
			// This test must agree with buildRouterPath, which used it to decide whether the path
			// carries the router prefix.
			if (topologyCopy.isEmtEnabled()) {
				isDirectRequest = true;
			} else {
				isDirectRequest = service.getHostID().equalsIgnoreCase(localHost.getId());
			}

			if (isDirectRequest) {
				// Callbacks run under the callbacks lock before the request is sent, so callbacks
				// cannot be added while they run.
				synchronized (callbacks) {
					if (callbacks.size() > 0) Trace.debug("calling registered callbacks on request");
	                for (RoutingCallback cb : callbacks) {
	                    if (resourcePath.equals(cb.getPath()) && verb.equals(cb.getVerb())) {
	                        cb.onRequest(serviceID, ApiUtil.getUsername(headers), headers, args, body);
	                    }
	                }
	            }
			}

			// Wait for result.
			final Object signal = new Object();
			// The retriever may finish on another thread before this returns, or the remote
			// variant may fill the result at once on a lookup failure.
			ServiceResult result = (isDirectRequest ?
										requestService(masterConnectionProvider, service, verb, headers, path, args, body, signal) :
										requestRemoteService(masterConnectionProvider, service, verb, headers, path, args, body, signal));

			// The loop rechecks response under the lock, so a reply that arrived before this point
			// is not missed, and a spurious wakeup just waits again.
			synchronized (signal) {
				// On interrupt, the flag is restored and a local 500 is stored so the loop ends
				// with a response.
				while (result.response == null) {
					try {
						Trace.debug("waiting for instance '" + result.serviceID + "' response...");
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

			// Build an error response from a local connection failure
			if (result.isLocal && (result.response.getStatus() == 500 || result.response.getStatus() == 503)) {
				String hostname = localHost.getName();
				Host targetHost = topologyCopy.getHost(service.getHostID());
				String requestInfo = service.getScheme()
									+ "://" + (targetHost != null ? targetHost.getName() : service.getHostID())
									+ ":" + service.getManagementPort()
									+ "' for URL '" + path + "' and '" + verb+ "'";
				result.response = buildApiErrorResponse(result.response.getStatus(), result.response.getEntity(), hostname, requestInfo);
			}

			Trace.debug("response with status " + result.response.getStatus());
			// Response callbacks, like request callbacks, run only for direct requests and see the
			// final response, including a rewritten error.
			if (isDirectRequest) {
				synchronized (callbacks) {
					if (callbacks.size() > 0) Trace.debug("calling registered callbacks on response");
	                for (RoutingCallback cb : callbacks) {
	                    if (resourcePath.equals(cb.getPath()) && verb.equals(cb.getVerb())) {
	                        cb.onResponse(serviceID, ApiUtil.getUsername(headers), result.response);
	                    }
	                }
	            }
			}
			return result.response;
        } catch (Exception e) {
    		// Exceptions from path building and callbacks become an error response here, so
    		// _processService receives a Response rather than an exception.
    		return createErrorResponse(e);
        } finally {
		    // Undoes the trace indent entered at the start of the try, whether the call returned
		    // or failed.
		    Trace.indentLeave();
		    Trace.debug("} Completed request for '" + serviceID + "' in group '" + group.getName() + "'.");
		}
	}

	private String buildLocalNodePath(Topology topology, String resourcePath) throws IllegalArgumentException {
		// Only spaces are encoded; for example "a b/c" gives "/a%20b/c", and other characters pass
		// through unchanged.
		return "/" + resourcePath.replace(" ","%20");
	}

	/**
	 * Checks that the ID is a registered node manager; the path itself is built exactly as for the
	 * local node manager.
	 */
	private String buildRemoteNodePath(Topology topology, String nodeID, String resourcePath) throws IllegalArgumentException  {
		Service service = topology.getService(nodeID);
		if (service == null) {
			String msg = "cannot find node manager with id '" + nodeID + "' in the topology. Topology may have been reset.";
			throw new IllegalArgumentException(msg);
		}

		if (topology.getService(nodeID).getType() != Topology.ServiceType.nodemanager) {
			String msg = "instance type is not node manager";
			throw new IllegalArgumentException("instance type is not node manager");
		}

		return "/" + resourcePath.replace(" ", "%20");
	}

	/**
	 * Sends the request to a node manager, this one or another, always through requestNode, and
	 * waits for the reply the same way processService does.
	 */
	private Response processNode(Service node,
								 String resourcePath,
								 String args,
								 MultivaluedMap<String, String> headers,
								 String verb,
								 Body body) {
		String nodeID = node.getId();
		Trace.debug("Request node manager with id '" + nodeID + "'");
		Topology topologyCopy = topology.get();

		// The local service must be in the topology and be a node manager, otherwise routing to
		// nodes is refused.
		Service localNodeManager = topologyCopy.getService(com.fenlefen.dwe.Service.getInstance().getID());
		if (localNodeManager == null) {
			String msg = "cannot find current service id '" + com.fenlefen.dwe.Service.getInstance().getID() +"' in the topology";
			Trace.fatal(msg);
			throw new IllegalArgumentException(msg);
		}
		if (localNodeManager.getType() != Topology.ServiceType.nodemanager) {
			String msg = "current service id '" + com.fenlefen.dwe.Service.getInstance().getID() +"' is not a node manager";
			Trace.fatal(msg);
			throw new IllegalArgumentException(msg);
		}

		// As for gateways, the group is used only for trace output but its absence stops the
		// request.
		Group group = topologyCopy.getGroupForService(nodeID);
		if (group == null) {
			String msg = "cannot find group for node manager id '" + nodeID + "' in the topology.";
			Trace.fatal(msg);
			throw new IllegalArgumentException(msg);
		}
   		NodeManagerConnectionProvider masterConnectionProvider = NodeManagerConnectionProvider.getInstance();
		if(masterConnectionProvider == null){
			String msg = "error in node manager, no connection provider";
			Trace.fatal("error in node manager, no connection provider");
			throw new IllegalArgumentException("error in node manager, no connection provider");
		}
		
		try {
			Trace.debug("Request for '" + nodeID + "' in group '" + group.getName() + "' {");
			Trace.indentEnter();

			// The local and remote cases both give "/" plus the path with spaces encoded; only the
			// remote case checks the target's type.
			String path =  (nodeID.equalsIgnoreCase(localNodeManager.getId()) ? buildLocalNodePath(topologyCopy, resourcePath) : buildRemoteNodePath(topologyCopy, nodeID, resourcePath));

			Trace.debug("send request \"" + path  + (args != null ? "?" + args : "") + "\"");
			// Wait for result.
			final Object signal = new Object();
			// requestNode fills the result synchronously with 500 when the node's host is missing,
			// so the wait loop below does not block.
			ServiceResult result = requestNode(masterConnectionProvider, node, verb, headers, path, args, body, signal);

			// Same wait protocol as processService: the response field is tested under the signal
			// lock.
			synchronized (signal) {
				while (result.response == null) {
					try {
						Trace.debug("waiting for node '" + result.serviceID + "' response...");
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

			// Build an error response from a local connection failure
			if (result.isLocal && (result.response.getStatus() == 500 || result.response.getStatus() == 503)) {
				// The local host name comes from the local node manager's host entry in the
				// snapshot.
				String hostname = topologyCopy.getHost(localNodeManager.getHostID()).getName();
				Host targetHost = topologyCopy.getHost(node.getHostID());
				String requestInfo = node.getScheme()
									+ "://" + (targetHost != null ? targetHost.getName() : node.getHostID())
									+ ":" + node.getManagementPort()
									+ "' for URL '" + path + "' and '" + verb+ "'";
				result.response = buildApiErrorResponse(result.response.getStatus(), result.response.getEntity(), hostname, requestInfo);
			}

			Trace.debug("respose with status " + result.response.getStatus());
			return result.response;
        } catch (Exception e) {
    		return createErrorResponse(e);
        } finally {
		    Trace.indentLeave();
		    Trace.debug("} Completed request for '" + nodeID + "' in group '" + group.getName() + "'.");
		}
	}

	/**
	 * Sends to the gateway itself; the host is "localhost" unless EMT is on, when the gateway's
	 * own host name from the topology is used.
	 */
	private ServiceResult requestService(ConnectionCacheProvider connectionProvider,
										Service service,
									    String verb,
										MultivaluedMap<String, String> headers,
									    String what,
									    String args,
									    Body body,
									    Object signal) {
		ServiceResult result = new ServiceResult();
		result.serviceID = service.getId();
		String hn = "localhost";
		if(topology.get().isEmtEnabled()){
			hn = topology.get().getHost(service.getHostID()).getName();
		}
		Trace.debug("sending request to service Id '" + result.serviceID);
		// The callback receives this result and signal, so the reply ends up in the object
		// returned here.
		MultiResponseRetriever localServicesResponseRetriever = new MultiResponseRetriever(connectionProvider, new ServiceResponseCallback(result, signal));
		// Starts the request and returns without waiting; the caller waits on signal for the
		// callback.
		localServicesResponseRetriever.queryNodeStart(service, hn, verb, headers, what, args, body);
		return result;
	}

	/**
	 * Sends to the node manager on the gateway's host, which routes again using the prefixed path
	 * from buildRouterPath.
	 */
	private ServiceResult requestRemoteService(ConnectionCacheProvider connectionProvider,
									   Service instance,
									   String verb,
									   MultivaluedMap<String, String> headers,
									   String what,
									   String args,
									   Body body,
									   Object signal) {
		ServiceResult result = new ServiceResult();
		result.serviceID = instance.getId();

		// A missing host or a host without a node manager fills the result at once with a local
		// 500, and nothing is sent.
		Host remoteHost = topology.get().getHost(instance.getHostID());
		if (remoteHost != null) {
			// getNodeManagerFor picks the first node manager registered on that host.
			Service remoteNodeManager = getNodeManagerFor(remoteHost.getName(), topology.get());
			if (remoteNodeManager != null) {
				Trace.debug("sending request to remote service id '" + result.serviceID + "' on host '" + remoteHost.getName() + "'");

				MultiResponseRetriever remoteServicesResponseRetriever = new MultiResponseRetriever(connectionProvider, new ServiceResponseCallback(result, signal));
				remoteServicesResponseRetriever.queryNodeStart(remoteNodeManager, remoteHost.getName(), verb, headers, what, args, body);
			} else {
				// Such errors are local, so processService rewrites them into a JSON API error.
				result.setLocalResponse(500, ("no node manager found on host '" + remoteHost.getName() + "'").getBytes());
				Trace.verbose("Router: setting response for '" + result.serviceID + "': " + result.response.getStatus());
			}
		} else {
			result.setLocalResponse(500, ("no host id '" + instance.getHostID() + "' found in the topology.").getBytes());
		}

		return result;
	}

	/**
	 * Sends straight to the node manager by name of its host, whether it is this node manager or
	 * another one.
	 */
	private ServiceResult requestNode(ConnectionCacheProvider connectionProvider,
									  Service node,
									  String verb,
									  MultivaluedMap<String, String> headers,
									  String what,
									  String args,
									  Body body,
									  Object signal) {
		ServiceResult result = new ServiceResult();
		result.serviceID = node.getId();

		// Without a host entry nothing is sent and a local 500 is returned.
		Host remoteHost = topology.get().getHost(node.getHostID());
		if (remoteHost != null) {
			Trace.debug("sending request to remote node manager id '" + result.serviceID + "' on host '" + remoteHost.getName() + "'");
			MultiResponseRetriever remoteServicesResponseRetriever = new MultiResponseRetriever(connectionProvider, new ServiceResponseCallback(result, signal));
			remoteServicesResponseRetriever.queryNodeStart(node, remoteHost.getName(), verb, headers, what, args, body);
		} else {
			// Set synchronously, so the caller's wait loop finds the response already present.
			result.setLocalResponse(500, ("no host id '" + node.getHostID() + "' found in the topology.").getBytes());
		}

		return result;
	}

}
