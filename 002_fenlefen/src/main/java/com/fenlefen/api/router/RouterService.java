/*
 * Relays management REST requests to the gateway instance or node manager registered under a
 * service ID, using a per-thread, version-checked copy of the topology. Every JAX-RS endpoint and
 * every public processService* method turns its input into a Body and passes it to
 * _processService. _processService checks the path, audits the request, drops the Referer header,
 * and hands off to processNode for node managers or to processService for anything else. Each of
 * those builds a target path and starts an asynchronous MultiResponseRetriever query. Its
 * ServiceResponseCallback fills a ServiceResult and notifies a per-request signal, while the
 * request thread waits until a response exists. Local 500/503 failures are rewritten as
 * descriptive JSON errors, and every 500 or 503 outcome is written to the audit log.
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
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.audit.Audit;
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
import java.nio.charset.StandardCharsets;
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
     * Removed from the forwarded headers in _processService before any routing happens.
     */
    private static final String REFERER_HEADER = "Referer";

    /**
     * Created lazily by getInstance with a plain new. It is a separate object from any instance
     * the container builds through the injected constructor.
     */
    private static RouterService instance = null;

    /**
     * Guarded by synchronizing on the list itself, both in addCallback and while processService
     * iterates it, so a registration never overlaps a callback pass.
     */
    private static List<RoutingCallback> callbacks = new ArrayList<RoutingCallback>();
    
    /**
     * Prefix for requests that must be relayed by the node manager on another host.
     * buildRouterPath appends the service ID and the path: for example, gateway 'gw-1' and path
     * 'config' give '/api/router/service/gw-1/config'.
     */
    private static String routerURI = "/api/router/service";
    
    /**
     * Matches, case-insensitively, a path where one of three percent-encoded sequences is
     * immediately followed by one of three others and then at least one more character. Because
     * matches() must cover the whole string, the leading .* lets the sequence appear anywhere in
     * the path.
     */
    private static final Pattern invalidPath = Pattern.compile(".*(?:(?:%e0%80%e0)|(?:%c0%8d)|(?:%0d))(?:(?:%80%8a%00)|(?:%c0%8a)|(?:%0a)).+",Pattern.CASE_INSENSITIVE);

    // per-thread topology, reloaded whenever the topology version changes
    private ThreadLocal<Topology> topology = new ThreadLocal<Topology>() {
        // The first get() on a thread loads the current topology. It must not return null, because
        // get() calls getVersion on it without a check.
        @Override
        protected Topology initialValue() {
            return TopologyResource.getTopology();
        }

        // Checks the cached version against the published one on each call and replaces this
        // thread's copy when they differ. Methods that need one consistent view therefore keep a
        // single get() result in a local topologyCopy.
        @Override
        public Topology get() {
            Topology current = super.get();
            if (current.getVersion() != TopologyResource.getTopologyVersion()) {
                current = TopologyResource.getTopology();
                Trace.debug("Update the topology in router");
                set(current);
            }
            return current;
        }
    };

    /**
     * Synchronized, so concurrent first calls create only one instance through this path.
     */
    public static synchronized RouterService getInstance() {
        if(instance == null) {
            instance = new RouterService();
        }
        return instance;
    }

    private @Inject RouterService() {
        Trace.debug("Create RouterService");
    }

    /**
     * Callbacks are never removed. Each one added here is checked on every direct gateway request
     * in processService, matched on exact resource path and verb. Adding the same callback twice
     * makes it run twice per matching request.
     */
    public void addCallback(RoutingCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    /**
     * Looks the host up by name, then returns the first nodemanager-type service on that host.
     * Returns null when either the host or such a service is missing from the given topology. If a
     * host has several node managers, the collection's iteration order decides which one is
     * returned.
     */
    private static Service getNodeManagerFor(String hostName, Topology topology) {
        Host host = topology.getHostByName(hostName);
        if (host != null) {
            Collection<Service> routers = topology.getServicesOnHost(host.getId(), Topology.ServiceType.nodemanager);
            Service router = routers.isEmpty() ? null : routers.iterator().next();
            if (router != null) {
                Trace.debug("node manager '" + router.getName() + "' [" + router.getId() + "] for host '" + hostName + "' [" + host.getId() + "] is registered in the topology."); 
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
     * Holds the outcome of one routed request. response stays null until some path sets it, and
     * the waiting thread in processService or processNode loops until it is non-null. isLocal
     * marks a response produced by this process rather than relayed from the target, and only
     * local 500/503 responses are later rewritten with host and request details.
     */
    private class ServiceResult {
        /**
         * Used only in trace messages.
         */
        public String serviceID;
        public boolean isLocal = false;
        public Response response;

        /**
         * Marks the result as local and sets a text/plain response. A null message gives a bare
         * status with no headers and no entity. An empty array also gives no entity, because
         * setResponse attaches only non-empty data.
         */
        private void setLocalResponse(int status, byte[] message) {
            this.isLocal = true;
            if (message != null) {
                HeaderSet headers = new HeaderSet();
                headers.addHeader("Content-Type", "text/plain");
                setResponse(status, message, headers);
            } else {
                setResponse(status, null, null);
            }
        }

        /**
         * Copies every value of every header into the builder, so a multi-valued header becomes
         * repeated header lines. The data becomes the entity only when it is non-null and
         * non-empty; otherwise getEntity() on the built response returns null. For example, a 204
         * with an empty array yields just the status and headers.
         */
        private void setResponse(int status, byte[] data, HeaderSet headers) {
            Response.ResponseBuilder builder = Response.status(status);
            if (headers != null) {
                Iterator<String> names = headers.getHeaderNames();
                while (names.hasNext()) {
                    String name = names.next();
                    HeaderSet.HeaderEntry values = headers.getHeaderEntry(name);
                    for (HeaderSet.Header header : values) {
                        builder.header(name, header.toString());
                    }
                }
            }
            boolean haveData = (data != null) && (data.length > 0);
            if(haveData) {
                this.response = builder.entity(data).build();
            } else {
                this.response = builder.build();
            }       
        }

        /**
         * Wraps the message in a ServerError inside an ApiResponse, serialises it to JSON through
         * JSONOnDisk, and sets it as an application/json response. If serialisation throws, the
         * exception is traced and the plain message text becomes the body. getErrorMessage later
         * reads the 'errors' array back out of this body for the audit entry.
         */
        public void setLocalApiError(int status, String message) {
            this.isLocal = true;
            HeaderSet errorHeaders = new HeaderSet();
            ServerError error = new ServerError(message);
            ApiResponse<Service> apiResponse = new ApiResponse<Service>(error);
            JSONOnDisk<ApiResponse<Service>> writer = new JSONOnDisk<ApiResponse<Service>>();
            String jsonMsg = message;
            try {
                jsonMsg = writer.asString(apiResponse);
            } catch (IOException e) {
                Trace.error(e);
            }
            errorHeaders.addHeader("Content-Type", MediaType.APPLICATION_JSON_TYPE);
            setResponse(status, jsonMsg.getBytes(), errorHeaders);
        }

    }

    /**
     * Completion hook given to MultiResponseRetriever. It converts the target's HTTP response into
     * the shared ServiceResult and wakes the request thread. That thread waits on the same signal
     * object, so the result must be set while holding that monitor.
     */
    private class ServiceResponseCallback implements MultiResponseRetriever.IFinished {
        private final ServiceResult result;
        private final Object signal;

        public ServiceResponseCallback(ServiceResult result, Object signal) {
            this.result = result;
            this.signal = signal;
        }

        /**
         * A null response gives a local 500 with no body. Otherwise the status is copied and the
         * whole body is read into memory. The response is relayed with the target's headers only
         * when a body was read and it carries a transaction; otherwise it is treated as local. For
         * example, a 404 with content and a transaction is relayed, while a 204 without content
         * becomes a local 204 without headers.
         */
        @Override
        public void finishedProcessing(Service service, com.fenlefen.dwe.http.Response response) {
            // Stays 500 only when no response arrived at all.
            int status = 500; //default for error 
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
                        // A response without a transaction is treated as produced by this process.
                        // Its headers are then dropped, and a 500 or 503 status gets its text
                        // rewritten by processService or processNode.
                        localResponse = (response.transaction == null);
                    } catch (IOException e) {
                        Trace.info("IO Exception relaying data", e);
                        // A failed read keeps the result local but turns it into a 500 whose body
                        // is the exception class and message.
                        status = 500;
                        data = ("IO error occured reading response.\n" + e.getClass().getName() + " : " + e.getMessage()).getBytes();
                    }
                }
            } 

            /* since we're in multi threaded context, atomic update is needed */
            synchronized (signal) {
                Trace.debug("processing response from '" + this.result.serviceID + ", status " + status);
                Trace.verbose("["+this.result.serviceID+"] respose data:\n" + data);

                if (localResponse) {
                    this.result.setLocalResponse(status, data);
                } else {
                    this.result.setResponse(status, data, response != null ? response.headers : null);
                }
                // notify rather than notifyAll is enough, because each signal object belongs to a
                // single request with one waiting thread.
                signal.notify();
            }
        }
    }

    /**
     * Rebuilds a Jersey multipart upload as a multipart/form-data Body with a fixed boundary, one
     * part per uploaded part, each keeping its headers and media type. A failure throws a 400
     * WebApplicationException. That happens in the endpoint method before _processService runs, so
     * it reaches the JAX-RS runtime directly and is not audited.
     */
    private Body extractMultiPartBody(MultiPart content) {
        Multipart.Factory fact = new Multipart.Factory();
        ContentType ct = new ContentType(ContentType.Authority.MIME, MediaType.MULTIPART_FORM_DATA);
        ct.put("boundary","--------------ajklshdakjshdjkashd");
        Multipart mp = (Multipart) fact.createBodypart(null,ct);
        for (BodyPart bodyPart:content.getBodyParts()) {
            // Each part's entity must be a BodyPartEntity; any other entity type throws
            // ClassCastException, which is not caught here.
            BodyPartEntity bpe = (BodyPartEntity)bodyPart.getEntity();
            ContentSource source = new InputStreamContentSource(bpe.getInputStream());
            try {
                HeaderSet headerSet = extractHeaderSetFromBodyPart(bodyPart);
                Body body  = Body.create(headerSet ,
                        new ContentType(ContentType.Authority.MIME, bodyPart.getMediaType().toString()), source);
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
     * Flattens the part's multivalued headers into a HeaderSet, adding each value separately so
     * repeated headers survive. A part with no headers yields an empty set.
     */
    private HeaderSet extractHeaderSetFromBodyPart(BodyPart bodyPart) {
        HeaderSet headerSet = new HeaderSet();
        MultivaluedMap<String, String> headers = bodyPart.getHeaders();
        for (Map.Entry<String, List<String>> entry :headers.entrySet()) {
            String header = entry.getKey();
            List<String> headerList = entry.getValue();
            for (String headervalue:headerList) {
                headerSet.addHeader(header,headervalue);
            } 
        }
        return headerSet;
    }

    /**
     * Wraps text as a UTF-8 body with no headers and no content type. Null content gives null,
     * which the routing code treats as no body. An empty string still gives a body of zero bytes.
     */
    private Body makeBodyFrom(String content) {
    	if ( content != null) {
    		HeaderSet headers = new HeaderSet();
    		byte[] source = content.getBytes(StandardCharsets.UTF_8);
    		ByteArrayContentSource postDataCS = new ByteArrayContentSource(source);
    		return Body.create(headers, null, postDataCS);
    	}
    	return null;
    }

    @PUT
    @Path("/service/{serviceID}/{resourcePath:.*}")
    @ApiOperation(value="modify", prefix=true)
    @Summary("Management request to an API Server instance")
    @Description("The RouterService API implements RESTful interface (GET/PUT/POST/DELETE) to forward all Management API requests to be served by the specified serviceID instance."
            + "There are two interfaces for POST requests: one serves MULTI_FORM_DATA data type only, "
            + "and another all other allowed data types.")
    public Response _processServicePut(@PathParam("serviceID") String serviceID, @PathParam("resourcePath") @Encoded String resourcePath, String content, @Context HttpHeaders headers, @Context UriInfo uriInfoPut) {
        return _processService(serviceID, resourcePath, uriInfoPut.getRequestUri().getRawQuery(), headers.getRequestHeaders(), "PUT", makeBodyFrom( content));
    }

    /**
     * GET never forwards a body.
     */
    @GET
    @Path("/service/{serviceID}/{resourcePath:.*}")
    @ApiOperation(value="read", prefix=true)
    @Summary("Gets management request to an API Server instance")
    @Description("The RouterService API implements RESTful interface (GET/PUT/POST/DELETE) to forward all Management API requests to be served by the specified serviceID instance."
            + "There are two interfaces for POST requests: one serves MULTI_FORM_DATA data type only, "
            + "and another all other allowed data types.")
    public Response _processServiceGet(@PathParam("serviceID") String serviceID, @PathParam("resourcePath") @Encoded String resourcePath, @Context HttpHeaders headers, @Context UriInfo uriInfoGet) {
        return _processService(serviceID, resourcePath, uriInfoGet.getRequestUri().getRawQuery(), headers.getRequestHeaders(), "GET", null);
    }

    @GET
    @Path("/service/{serviceID}/ops/{protocol:(any|http)}/{correlationID}/{legID}/getinfo")
    @ApiOperation(value="read", prefix=true)
    @Summary("Retrieves information about events associated with the specified correlationID and legID")
    @Description("Retrieves information about events associated with the specified correlationID and legID")
    public Response _processServiceOPSGetInfo(@PathParam("serviceID") String serviceID, 
            @PathParam("protocol") String protocol,
            @PathParam("correlationID") String correlationID, 
            @PathParam("legID") String legID, 
            @Context HttpHeaders headers, 
            @Context UriInfo uriInfoGet) {

        String resourcePath = "ops/" + protocol + "/" + correlationID + "/" + legID + "/getinfo";
        return _processService(serviceID, resourcePath, uriInfoGet.getRequestUri().getRawQuery(), headers.getRequestHeaders(), "GET", null);
    }

    /**
     * Rebuilds the path from decoded parameters the same way: correlation 'c1' and leg '0' give
     * 'ops/data/c1/0'.
     */
    @GET
    @Path("/service/{serviceID}/ops/data/{correlationID}/{legID}")
    @ApiOperation(value="read", prefix=true)
    @Summary("Retrieve all events associated with a specific correlation")
    @Description("Retrieve all events associated with a specific correlation")
    public Response _processServiceOPSdata(@PathParam("serviceID") String serviceID,
            @PathParam("correlationID") String correlationID,
            @PathParam("legID") String legID,
            @Context HttpHeaders headers,
            @Context UriInfo uriInfoGet) {

        String resourcePath = "ops/data/" + correlationID + "/" + legID;
        return _processService(serviceID, resourcePath, uriInfoGet.getRequestUri().getRawQuery(), headers.getRequestHeaders(), "GET", null);
    }

    /**
     * tag is limited to 'received' or 'sent' and is placed last. For example, 'c1', '0' and 'sent'
     * give 'ops/stream/c1/0/sent'.
     */
    @GET
    @Path("/service/{serviceID}/ops/stream/{correlationID}/{legID}/{tag:(received|sent)}")
    @ApiOperation(value="read", prefix=true)
    @Summary("Retrieve all data with a specific tag (and optional leg).")
    @Description("Retrieve all data with a specific tag (and optional leg).")
    public Response _processServiceOPSStream(@PathParam("serviceID") String serviceID,
            @PathParam("tag") String tag,
            @PathParam("correlationID") String correlationID,
            @PathParam("legID") String legID,
            @Context HttpHeaders headers,
            @Context UriInfo uriInfoGet) {

        String resourcePath = "ops/stream/" + correlationID + "/" + legID + "/" + tag;
        return _processService(serviceID, resourcePath, uriInfoGet.getRequestUri().getRawQuery(), headers.getRequestHeaders(), "GET", null);
    }

    @POST
    @Path("/service/{serviceID}/{resourcePath:.*}")
    @ApiOperation(value="modify", prefix=true)
    @Summary("Management request to an API Server instance")
    @Description("The RouterService API implements RESTful interface (GET/PUT/POST/DELETE) to forward all Management API requests to be served by the specified serviceID instance."
            + "There are two interfaces for POST requests: one serves MULTI_FORM_DATA data type only, "
            + "and another all other allowed data types.")
    public Response _processServicePost(@PathParam("serviceID") String serviceID, @PathParam("resourcePath") @Encoded String resourcePath, String content, @Context HttpHeaders headers, @Context UriInfo uriInfoPost) {
        return _processService(serviceID, resourcePath, uriInfoPost.getRequestUri().getRawQuery(), headers.getRequestHeaders(), "POST", makeBodyFrom( content) );
    }

    @POST
    @Path("/service/{serviceID}/{resourcePath:.*}")
    @ApiOperation(value="modify", prefix=true)
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Summary("Management request to an API Server instance")
    @Description("The RouterService API implements RESTful interface (GET/PUT/POST/DELETE) to forward all Management API requests to be served by the specified serviceID instance."
            + "There are two interfaces for POST requests: one serves MULTI_FORM_DATA data type only, "
            + "and another all other allowed data types.")
    public Response _processServicePostMultiPart(@PathParam("serviceID") String serviceID, @PathParam("resourcePath") @Encoded String resourcePath, 
            org.glassfish.jersey.media.multipart.MultiPart multipartBodyPart,
            @Context HttpHeaders headers, @Context UriInfo uriInfoPost) {

        // The incoming Content-Type names the client's multipart boundary, not the one set on the
        // rebuilt body, so it is removed from the live request header map before forwarding.
        headers.getRequestHeaders().remove(HttpHeaders.CONTENT_TYPE);
        return _processService(serviceID, resourcePath, uriInfoPost.getRequestUri().getRawQuery(), headers.getRequestHeaders(), "POST", extractMultiPartBody( multipartBodyPart));	
    }

    /**
     * Any body text sent with the DELETE is forwarded, the same way as for PUT.
     */
    @DELETE
    @Path("/service/{serviceID}/{resourcePath:.*}")
    @ApiOperation(value="modify", prefix=true)
    @Summary("Delete management request to an API Server instance")
    @Description("The RouterService API implements RESTful interface (GET/PUT/POST/DELETE) to forward all Management API requests to be served by the specified serviceID instance."
            + "There are two interfaces for POST requests: one serves MULTI_FORM_DATA data type only, "
            + "and another all other allowed data types.")
    public Response _processServiceDelete(@PathParam("serviceID") String serviceID, @PathParam("resourcePath") @Encoded String resourcePath, String content, @Context HttpHeaders headers, @Context UriInfo uriInfoDelete) {
        return _processService(serviceID, resourcePath, uriInfoDelete.getRequestUri().getRawQuery(), headers.getRequestHeaders(), "DELETE", makeBodyFrom( content));
    }

    /**
     * In-process entry points that mirror the endpoints. args is the raw query string without the
     * leading '?'. The headers map is modified during routing, since Referer is removed from it.
     */
    public Response processServicePut(String serviceID, String resourcePath, String args, String content, MultivaluedMap<String, String> headers) {
        return _processService(serviceID, resourcePath, args, headers, "PUT", makeBodyFrom( content));
    }

    /**
     * content must be non-null; its toString() text becomes the UTF-8 body.
     */
    public Response processServicePut(String serviceID, String resourcePath, String args, ApiData<?> content, MultivaluedMap<String, String> headers) {
        return _processService(serviceID, resourcePath, args, headers, "PUT", makeBodyFrom( content.toString()));
    }

    public Response processServiceGet(String serviceID, String resourcePath, String args, MultivaluedMap<String, String> headers) {
        return _processService(serviceID, resourcePath, args, headers, "GET", null);
    }

    /**
     * content must be non-null; its toString() text is sent as the POST body.
     */
    public Response processServicePost(String serviceID, String resourcePath, String args, ApiData<?> content, MultivaluedMap<String, String> headers) {
        return _processService(serviceID, resourcePath, args, headers, "POST", makeBodyFrom( content.toString()));
    }

    /**
     * The given Body is forwarded unchanged.
     */
    public Response processServicePost(String serviceID, String resourcePath, String args, Body content, MultivaluedMap<String, String> headers) {
        return _processService(serviceID, resourcePath, args, headers, "POST", content); 
    }

    /**
     * A null content sends no body; otherwise its toString() text is sent.
     */
    public Response processServiceDelete(String serviceID, String resourcePath, String args, ApiData<?> content, MultivaluedMap<String, String> headers) {
        return _processService(serviceID, resourcePath, args, headers, "DELETE", content != null ? makeBodyFrom( content.toString()) : null);
    } 

    public Response processServiceDelete(String serviceID, String resourcePath, String args, MultivaluedMap<String, String> headers) {
        return _processService(serviceID, resourcePath, args, headers, "DELETE", null);
    }

    //host of the local node manager, as registered in the topology
    private com.fenlefen.api.topology.model.Host getLocalHost() {
        // Resolves this process's service ID to its topology service, then to that service's host.
        // Returns null when this process is not registered in the topology.
        String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
        if(topology.get().getService(localNodeManagerId) != null) {
            String localHostID = topology.get().getService(localNodeManagerId).getHostID();
            return topology.get().getHost(localHostID);
        }    
        return null;	
    }

    /**
     * A 500 message names the host and target and appends the error text. A 503 message names them
     * without the error text. Any other status uses the error text as it is. A Throwable
     * contributes its class name and message, a String or byte array is used directly, and
     * anything else gives an empty error.
     */
    private Response buildApiErrorResponse(int status, Object errorObj, String hostname, String requestInfo) {
        // A missing hostname falls back to the local host's name. If that cannot be found either,
        // the text shows 'null'.
        if ((hostname == null) && (getLocalHost() != null)) {
            hostname = getLocalHost().getName();
        }

        String error = "";
        if (errorObj instanceof Throwable) {
            Throwable e = (Throwable) errorObj;
            Trace.info("build error response from raised exception", e);
            error = e.getClass().getName() + " : " + e.getMessage();
        } else if (errorObj instanceof String) {
            error = (String) errorObj;
        } else if (errorObj instanceof byte[]) {
            // Decoded with the platform default charset, the same charset getBytes() uses when
            // building the bodies in this class.
            error = new String((byte[]) errorObj);
        } 

        String message = error; 
        // For example, status 500, error 'boom', host 'h1' and no requestInfo give "error occurred
        // on call from Node Manager on 'h1'" followed by a newline and 'boom'.
        if (status == 500) {
            message = "error occurred on call from Node Manager on '" + hostname + "'" + (requestInfo!=null ? " to " + requestInfo + "\n": "\n") + error;
            Trace.error(message);
        } 
        
        if (status == 503) {
            message = "connection failed from Node Manager on '" + hostname + "'" + (requestInfo!=null ? " to " + requestInfo + "\n": "\n");
            Trace.error(message);
        }

        // The message becomes the 'errors' entry of a JSON ApiResponse body, not plain text.
        ServiceResult result = new ServiceResult();
        result.setLocalApiError(status, message);

        return result.response;
    }

    /**
     * Requires serviceID to be a gateway in the topology and the local host to be known, otherwise
     * it throws IllegalArgumentException. With EMT enabled, or with the gateway on this host, the
     * path is the resource path itself. Otherwise it is wrapped in routerURI so the remote host's
     * node manager relays it again. For example, 'gw-1' with path 'config' gives '/config' locally
     * and '/api/router/service/gw-1/config' remotely.
     */
    private String buildRouterPath(Topology topology, String serviceID, String resourcePath)
            throws IllegalArgumentException {
        com.fenlefen.api.topology.model.Service service = topology.getService(serviceID);

        if (service == null) {
            String msg = "cannot find service with id '" + serviceID + "' in the topology. Topology may have been reset.";
            throw new IllegalArgumentException(msg);
        }

        if (topology.getService(serviceID).getType() != com.fenlefen.api.topology.model.Topology.ServiceType.gateway) {
            String msg = "instance type is not API Server";
            throw new IllegalArgumentException("instance type is not API Server");
        }

        Host localHost = getLocalHost();
        if (localHost == null) {
            throw new IllegalArgumentException("cannot find node manager for host '" 
                    + com.fenlefen.dwe.Service.getInstance().getLocalHostName() + "' in the topology. Topology may have been reset.");
        }

        String routingPath; 

        // UriBuilder treats curly braces in the path as template parameters, and build() with no
        // values then throws IllegalArgumentException. processService turns that into an error
        // response.
        String path = UriBuilder.fromPath(resourcePath).build().toString();

        if (topology.isEmtEnabled() ||
                (service.getHostID().equalsIgnoreCase(localHost.getId()))) {
            //route locally (on same computer, under same node manager)
            routingPath = "/" + path;
        } else {
            //route through routerURI
            routingPath = routerURI + "/" + serviceID + "/" + path;
        }
        return routingPath;
    }

    /*
     * throws an IllegalArgumentException if the resource path contains an encoded line break;
     * other failures are returned as error responses
     */
    private Response _processService(String serviceID, String resourcePath, String args, MultivaluedMap<String, String> headers, String verb, Body body) {
        if (invalidPath.matcher(resourcePath).matches())
            throw new IllegalArgumentException("Invalid resource path: " + resourcePath);

        // This snapshot serves only the lookup here; processService and processNode take their
        // own.
        Topology topologyCopy = topology.get();

        // A 204 placeholder, so the finally block always has a response to inspect. It is replaced
        // on every normal or caught-exception path.
        Response _response = Response.noContent().build();

        // Derived from the ID alone, so the audit in finally has a type even when the topology
        // lookup below fails.
        com.fenlefen.api.topology.model.Topology.ServiceType serviceType = com.fenlefen.api.topology.model.Topology.getServiceType(serviceID);
        String serviceName = "Unknown";
        try {
            com.fenlefen.api.topology.model.Service service = topologyCopy.getService(serviceID);
            // A missing service is answered with a 500 JSON error without tracing a stack. The
            // finally block still audits it as a failure, with the name 'Unknown'.
            if (service == null) {
                String msg = "warning: cannot find service for instance id '" + serviceID + "' in the topology, client app may need to refresh topology content.";
                _response = createErrorResponse(new IllegalArgumentException(msg), false);
                return _response;
            } 

            serviceType = service.getType();
            serviceName = service.getName();

            // audit this request with the APIAuditor if we are the administrative node manager
            if (NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
                APIAuditor.audit(service, verb,  resourcePath, args, ApiUtil.getUsername(headers));
            }

            // remove the Referer header before forwarding
            headers.remove(REFERER_HEADER);

            // Node managers go to processNode and every other type to processService.
            // processService accepts only gateways, through buildRouterPath.
            if (serviceType == com.fenlefen.api.topology.model.Topology.ServiceType.nodemanager) {
                //request for a node manager
                _response =  processNode(service, resourcePath, args, headers, verb, body);
                return _response;
            } else {
                _response =  processService(service, resourcePath, args, headers, verb, body);
                return _response;
            }            
        } catch (Exception e) {
            // Any exception becomes a 500 JSON error, or the response embedded in a
            // WebApplicationException.
            _response = createErrorResponse(e);
            return _response;
        } finally {
            // Runs on every return, including the early missing-service return. Any 500 or 503
            // outcome, whether built here or relayed from the target, is written to the audit log.
            // The entry carries the user from the request headers, the serviceID as metadata, and
            // the message from getErrorMessage. Gateways use event ID 2203, and all other types
            // use 2201.
            int status = _response.getStatus();
            if (status == 500 || status == 503) {
                String userName = ApiUtil.getUsername(headers);
                int eventId = ((serviceType != null) && (serviceType == Topology.ServiceType.gateway)) ? 2203 : 2201;
                Map<String, String> auditMeta = new HashMap<String, String>();
                auditMeta.put("serviceID", serviceID);
                String auditInfo = getErrorMessage(_response);
                // For example, a gateway named 'gw-1' gives "Connection failed to 'gw-1' gateway
                // instance", and an unresolved ID gives "Connection failed to 'Unknown' " followed
                // by a type word.
                String auditMsg = "Connection failed to '" + serviceName + "' "; 	
                if(serviceType != null) {
                    auditMsg += serviceType == Topology.ServiceType.gateway ? "gateway instance" : "node manager";
                }
                else {
                    auditMsg += "service";					
                }
                Audit.write(auditMsg, eventId, userName, "failure", auditInfo, auditMeta);
            }
        }
    }

    /**
     * Starts from the status reason phrase, such as 'Internal Server Error' for 500. When the
     * media type is exactly application/json and the entity is a byte array, it is replaced by the
     * message of the first 'errors' element. Any mismatch is caught and the reason phrase kept:
     * another entity type, a missing or empty array, or invalid JSON.
     */
    private String getErrorMessage(Response response) {
        String message = response.getStatusInfo().getReasonPhrase();

        MediaType mediaType = response.getMediaType();
        if(mediaType != null && mediaType.toString().equals(MediaType.APPLICATION_JSON.toString())) {
            try {
                JSONObject json = (JSONObject)new JSONParser().parse(new String(((byte[]) response.getEntity())));
                JSONArray  errors = (JSONArray)json.get("errors");
                message = (String)((JSONObject)errors.get(0)).get("message");
            } catch(Exception e) { 
                Trace.debug("Cannot get JSON error message from response", e); }
        }
        return message;
    }

    /**
     * Traced variant, used for unexpected failures.
     */
    private Response createErrorResponse(Throwable t) {
        return createErrorResponse(t, true);
    }

    /**
     * A WebApplicationException keeps its own response and status. Anything else becomes a 500
     * built from the exception message only, naming the local host but no target.
     */
    private Response createErrorResponse(Throwable t, boolean traceException) {
        Response response = null;
        if(traceException) { 
            Trace.error("failed routing request", t);
        }

        if (t instanceof WebApplicationException) {
            response = ((WebApplicationException)t).getResponse();
        } else {
            response = buildApiErrorResponse(500, t.getMessage(), null, null);
        }

        return response;
    }

    /**
     * Routes to a gateway: it resolves the group and target path, starts the asynchronous query
     * and waits for the ServiceResult to be filled. When the gateway is reached directly, matching
     * callbacks run before and after. Checks before the try throw IllegalArgumentException to
     * _processService; failures inside the try become error responses here.
     */
    private Response processService(com.fenlefen.api.topology.model.Service service, String resourcePath, String args, MultivaluedMap<String, String> headers, String verb, Body body) {
        String serviceID = service.getId();
        if (Trace.isDebugEnabled()) {
            Trace.debug("Request instance with id '" + serviceID + "'");
        }

        NodeManagerConnectionProvider masterConnectionProvider = NodeManagerConnectionProvider.getInstance();
        if (masterConnectionProvider == null) {
            String msg = "error in node manager, no connection provider";
            Trace.fatal("error in node manager, no connection provider");
            throw new IllegalArgumentException("error in node manager, no connection provider");
        }

        Topology topologyCopy = topology.get();
        // The group is used only for trace output, but a service without a group is rejected.
        Group group = topologyCopy.getGroupForService(serviceID);
        if (group == null) {
            String msg = "cannot find group for instance id '" + serviceID + "' in the topology.";
            Trace.fatal(msg);
            throw new IllegalArgumentException(msg);
        }

        if (Trace.isDebugEnabled()) {
            Trace.debug("Request for '" + serviceID + "' in group '" + group.getName() + "' {");
        }

        // Paired with indentLeave in finally, so trace indentation stays balanced whatever the
        // outcome.
        Trace.indentEnter();

        try {
            // Throws IllegalArgumentException for unknown or non-gateway IDs; the catch below
            // handles it.
            String path = buildRouterPath(topologyCopy, serviceID, resourcePath);

            if (Trace.isDebugEnabled()) {
                Trace.debug("send request \"" + path + (args != null ? "?" + args : "") + "\"");
            }

            // buildRouterPath has already rejected a null local host, so later uses here rely on
            // it being set.
            Host localHost = getLocalHost();		
            boolean isDirectRequest;
            // Follows the same rule as buildRouterPath. EMT mode, or a gateway on this host, means
            // a direct request; otherwise the request goes through the remote host's node manager.
            if(topologyCopy.isEmtEnabled()) {
                isDirectRequest = true;
            } else {
                isDirectRequest = service.getHostID().equalsIgnoreCase(localHost.getId());
            }

            if (isDirectRequest) {
                // Request callbacks run before the query is sent, and only for direct requests
                // whose path and verb match exactly. The callbacks lock is held while they run, so
                // registrations wait until the pass ends.
                synchronized(callbacks) {
                    if (callbacks.size() > 0) {
                        Trace.debug("calling registered callbacks on request");
                    }

                    for(RoutingCallback cb : callbacks) {
                        if (resourcePath.equals(cb.getPath()) && verb.equals(cb.getVerb())) {
                            cb.onRequest(serviceID, ApiUtil.getUsername(headers), headers, args, body);
                        }
                    }
                }
            }

            /* since we're in multi threaded context, atomic update is needed */
            Object signal = new Object();
            // A remote request with an unknown host or missing node manager comes back already
            // filled with a local 500. Otherwise the callback may fill it at any moment, even
            // before the wait below.
            ServiceResult result;
            if (isDirectRequest) {
                //send to local service

                result = requestService(masterConnectionProvider, service, verb, headers, path, args, body, signal);

            } else {
                //send to remote service host

                result = requestRemoteService(masterConnectionProvider, service, verb, headers, path, args, body, signal);

            } 

            // The loop waits on the monitor the callback uses, so a notify sent before this thread
            // waits is not lost: the response is already non-null. The thread waits until the
            // callback fires. An interrupt restores the flag and ends the wait with a local 500.
            synchronized (signal) {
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

            // Only local failures are rewritten, adding this host, the target scheme, host,
            // management port, URL and verb, and for indirect requests the relaying node manager.
            // A 500 or 503 relayed from the target keeps its own body.
            if (result.isLocal && ((result.response.getStatus()==500) || (result.response.getStatus()==503))) {
                String hostname = localHost.getName();
                Host targetHost = topologyCopy.getHost(service.getHostID());
                // When the target host is missing from the topology, its host ID is shown instead
                // of a name.
                String requestInfo = "'" + service.getScheme()
                + "://" + (targetHost != null ? targetHost.getName() : service.getHostID()) + ":"+service.getManagementPort()+"' for URL '"+path+"' and '"+verb+"'" + (isDirectRequest ? "" : getViaRequestInfo(service.getHostID()) ); //needed for audit
                result.response = buildApiErrorResponse(result.response.getStatus(), result.response.getEntity(), hostname, requestInfo);
            }

            if (Trace.isDebugEnabled()) {
                Trace.debug("response with status " + result.response.getStatus());
            } 

            // Response callbacks receive the final, possibly rewritten response.
            if (isDirectRequest) {
                synchronized(callbacks) {
                    if (callbacks.size() > 0) {
                        Trace.debug("calling registered callbacks on response");
                    }

                    for(RoutingCallback cb : callbacks) {
                        if (resourcePath.equals(cb.getPath()) && verb.equals(cb.getVerb())) {
                            cb.onResponse(serviceID, ApiUtil.getUsername(headers), result.response);
                        }
                    }
                }
            }

            return result.response;
        } catch (Exception e) {
            // Exceptions here, such as the IllegalArgumentException from buildRouterPath, become
            // error responses rather than propagating.
            return createErrorResponse(e);
        } finally {
            Trace.indentLeave();

            if (Trace.isDebugEnabled()) {
                Trace.debug("} Completed request for '" + serviceID + "' in group '" + group.getName() + "'.");
            }
        }
    }

    /**
     * Returns an empty string when the host or its node manager is missing from the topology, so
     * the error text simply omits the relay hop.
     */
    private String getViaRequestInfo(String hostId) {
        Host remoteHost = topology.get().getHost(hostId);
        String via = "";
        if (remoteHost != null) {
            Service remoteNodeManager = getNodeManagerFor(remoteHost.getName(),topology.get());
            if(remoteNodeManager != null) {
                via = " via Node Manager on '"+remoteNodeManager.getScheme()+"://" + remoteHost.getName() + ":" + remoteNodeManager.getManagementPort()+"'";
            }
        }
        return via;
    }

    private String buildLocalNodePath(Topology topology, String resourcePath)
            throws IllegalArgumentException {
        return "/" + resourcePath.replace(" ", "%20");
    }

    /**
     * Requires nodeID to name a node manager in the topology, then builds the path the way the
     * local case does. No routerURI prefix is added, because requestNode sends the request
     * straight to that node manager's host.
     */
    private String buildRemoteNodePath(Topology topology, String nodeID, String resourcePath)
            throws IllegalArgumentException {
        com.fenlefen.api.topology.model.Service service = topology.getService(nodeID);
        if (service == null) {
            String msg = "cannot find node manager with id '" + nodeID + "' in the topology. Topology may have been reset.";
            throw new IllegalArgumentException(msg);
        }

        if (topology.getService(nodeID).getType() != com.fenlefen.api.topology.model.Topology.ServiceType.nodemanager) {
            String msg = "instance type is not node manager";
            throw new IllegalArgumentException("instance type is not node manager");
        } 

        return "/" + resourcePath.replace(" ", "%20"); 
    }

    /*
     * throws an IllegalArgumentException if the local node manager, the group of the
     * requested node manager or the connection provider cannot be found
     */
    private Response processNode(com.fenlefen.api.topology.model.Service node, String resourcePath, String args, MultivaluedMap<String, String> headers, String verb, Body body) {
        // Handles this process's own node manager through buildLocalNodePath and every other node
        // manager through buildRemoteNodePath. Unlike processService, it runs no routing
        // callbacks.
        String nodeID = node.getId();
        if (Trace.isDebugEnabled()) {
            Trace.debug("Request node manager with id '" + nodeID + "'");
        }

        Topology topologyCopy = topology.get();
        // This process must be registered in the topology as a node manager before anything is
        // sent.
        com.fenlefen.api.topology.model.Service localNodeManager = topologyCopy.getService(com.fenlefen.dwe.Service.getInstance().getID());
        if(localNodeManager == null) {
            String msg = "cannot find current service id '" + com.fenlefen.dwe.Service.getInstance().getID() + "' in the topology";
            Trace.fatal(msg);
            throw new IllegalArgumentException(msg);
        }

        if(localNodeManager.getType() != com.fenlefen.api.topology.model.Topology.ServiceType.nodemanager) {
            String msg = "current service id '" + com.fenlefen.dwe.Service.getInstance().getID() + "' is not a node manager";
            Trace.fatal(msg);
            throw new IllegalArgumentException(msg);
        }

        Group group = topologyCopy.getGroupForService(nodeID);
        if (group == null) {
            String msg = "cannot find group for node manager id '" + nodeID + "' in the topology.";
            Trace.fatal(msg);
            throw new IllegalArgumentException(msg);
        }

        NodeManagerConnectionProvider masterConnectionProvider = NodeManagerConnectionProvider.getInstance();
        if (masterConnectionProvider == null) {
            String msg = "error in node manager, no connection provider";
            Trace.fatal("error in node manager, no connection provider");
            throw new IllegalArgumentException("error in node manager, no connection provider");
        }

        if (Trace.isDebugEnabled()) {
            Trace.debug("Request for '" + nodeID + "' in group '" + group.getName() + "' {");
        }

        Trace.indentEnter();
        try {
            String path = nodeID.equalsIgnoreCase(localNodeManager.getId()) ? buildLocalNodePath(topologyCopy, resourcePath) : 
                buildRemoteNodePath(topologyCopy, nodeID, resourcePath);

            if (Trace.isDebugEnabled()) {
                Trace.debug("send request \"" + path + (args != null ? "?" + args : "") + "\"");
            }

            /* since we're in multi threaded context, atomic update is needed */
            Object signal = new Object();
            // Always addressed to the target node manager's own host, even when that is this host.
            ServiceResult result = requestNode(masterConnectionProvider, node, verb, headers, path, args, body, signal);

            // Uses the same wait protocol as processService.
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

            // Local failures get the same descriptive rewrite as gateway requests, but with no
            // relay part, because node managers are addressed directly.
            if (result.isLocal && ((result.response.getStatus()==500) || (result.response.getStatus()==503))) {
                String hostname = topologyCopy.getHost(localNodeManager.getHostID()).getName();
                Host targetHost = topologyCopy.getHost(node.getHostID());
                String requestInfo = "'" + node.getScheme()
                + "://" + (targetHost != null ? targetHost.getName() : node.getHostID()) + ":"+node.getManagementPort()+"' for URL '"+path+"' and '"+verb+"'"; //needed for audit
                result.response = buildApiErrorResponse(result.response.getStatus(), result.response.getEntity(), hostname, requestInfo);
            }

            if (Trace.isDebugEnabled()) {
                Trace.debug("respose with status " + result.response.getStatus());
            }

            return result.response;
        } catch (Exception e) {
            return createErrorResponse(e);
        } finally {
            Trace.indentLeave();

            if (Trace.isDebugEnabled()) {
                Trace.debug("} Completed request for '" + nodeID + "' in group '" + group.getName() + "'.");
            }
        }
    }

    /**
     * Starts the query to a directly reached gateway and returns at once with an unfilled result
     * for ServiceResponseCallback to complete. The target host name is 'localhost' unless EMT mode
     * is enabled, in which case it is the gateway's host name from the topology.
     */
    private ServiceResult requestService(ConnectionCacheProvider connectionProvider,
            com.fenlefen.api.topology.model.Service service, String verb, MultivaluedMap<String, String> headers, String what, String args,
            Body body, Object signal) {

        ServiceResult result = new ServiceResult();
        result.serviceID = service.getId();

        String hostName = "localhost";
        if(topology.get().isEmtEnabled()) {
            hostName = topology.get().getHost(service.getHostID()).getName();
        }

        if (Trace.isDebugEnabled()) {
            Trace.debug("sending request to service Id '" + result.serviceID);
        }       

        MultiResponseRetriever localServicesResponseRetriever = new MultiResponseRetriever(
                connectionProvider, new ServiceResponseCallback(result, signal));
        localServicesResponseRetriever.queryNodeStart(service, hostName, verb, headers, what, args, body);

        return result;
    }

    /**
     * Sends the request to the node manager on the gateway's host rather than to the gateway
     * itself; combined with the routerURI path, that node manager relays it onward. When the host
     * or its node manager is missing, the result is filled at once with a local 500 and no query
     * starts, so the caller's wait loop ends immediately.
     */
    private ServiceResult requestRemoteService(ConnectionCacheProvider connectionProvider,
            com.fenlefen.api.topology.model.Service instance, String verb, MultivaluedMap<String, String> headers, String what, String args,
            Body body, Object signal) {

        ServiceResult result = new ServiceResult();
        result.serviceID = instance.getId();
        Host remoteHost = topology.get().getHost(instance.getHostID());

        if (remoteHost != null) {
            Service remoteNodeManager = getNodeManagerFor(remoteHost.getName(),topology.get());
            if (remoteNodeManager != null) {

                if (Trace.isDebugEnabled()) {
                    Trace.debug("sending request to remote service id '" + result.serviceID 
                            + "' on host '" + remoteHost.getName() + "'");
                }

                MultiResponseRetriever remoteServicesResponseRetriever = new MultiResponseRetriever(
                        connectionProvider, new ServiceResponseCallback(result, signal));
                remoteServicesResponseRetriever.queryNodeStart(remoteNodeManager, remoteHost.getName(), verb, headers, what, args, body);
            } else {
                result.setLocalResponse(500, ("no node manager found on host '" + remoteHost.getName() + "'").getBytes());
                if (Trace.isVerboseEnabled()) {
                    Trace.verbose("Router: setting response for '" + result.serviceID + "': " + result.response.getStatus());
                }
            }
        } else {
            result.setLocalResponse(500, ("no host id '" + instance.getHostID() + "' found in the topology.").getBytes());
        }

        return result;
    }

    /**
     * Queries the node manager on its own host. A host missing from the topology gives an
     * immediate local 500, as in requestRemoteService.
     */
    private ServiceResult requestNode(ConnectionCacheProvider connectionProvider,
            com.fenlefen.api.topology.model.Service node, String verb, MultivaluedMap<String, String> headers, String what, String args,
            Body body, Object signal) {

        ServiceResult result = new ServiceResult();
        result.serviceID = node.getId();
        Host remoteHost = topology.get().getHost(node.getHostID());

        if (remoteHost != null) {
            if (Trace.isDebugEnabled()) {
                Trace.debug("sending request to remote node manager id '" + result.serviceID
                        + "' on host '" + remoteHost.getName() + "'");
            }

            MultiResponseRetriever remoteServicesResponseRetriever = new MultiResponseRetriever(
                    connectionProvider, new ServiceResponseCallback(result, signal));
            remoteServicesResponseRetriever.queryNodeStart(node, remoteHost.getName(), verb, headers, what, args, body);
        } else {
            result.setLocalResponse(500, ("no host id '" + node.getHostID() + "' found in the topology.").getBytes());
        }

        return result;
    }
}
