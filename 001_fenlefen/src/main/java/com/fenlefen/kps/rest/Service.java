/*
 * Serves the stores of the KPS model over HTTP under /kps. It offers the model itself, paged and
 * filtered store listings, single-object create/read/update/delete by primary key, batch cursors,
 * a deprecated shared iterator and key/value lookups. The object handlers resolve a store by alias
 * through getStore and getModel and open a secure-mode transaction with getTransaction. They run
 * one operation and close the transaction in a finally block. Failures become a
 * WebApplicationException with a JSON ApiResponse body through the webThrow helpers, which always
 * throw, so code after a helper call runs only on success. The deprecated iterator endpoints share
 * one static transaction and iterator across all requests, guarded by the class lock.
 */
package com.fenlefen.kps.rest;

import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ServerError;
import com.fenlefen.audit.Audit;
import com.fenlefen.kps.LoadFailure;
import com.fenlefen.kps.Model;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.SaveFailure;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.impl.KPS;
import com.fenlefen.kps.json.ModelS;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.kps.search.SimpleSearch;
import com.fenlefen.trace.Trace;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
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
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Jersey keeps a single instance for all requests, so the only mutable state is the static
 * iterator pair at the bottom of the class, which every caller shares.
 */
@ApiOperation("kps")
@Path("/kps")
@Singleton
public class Service {

    /**
     * Handle the base GET request of the endpoint
     * @param headers
     * @return the KPS model
     */
    @Path("/")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ModelS getModelS(@Context HttpHeaders headers) {
        if (Trace.isDebugEnabled()) {
            Trace.debug("Returning model");
        }
        Audit.write("Model read by '" + ApiUtil.getUsername(headers) + "'", 1208);
        // getModel throws a 404 when KPS is not configured on this node, so the model is never
        // null here.
        return new ModelS(getModel());
    }

    /**
     * Returns one page of a store's objects, optionally filtered, and reports the page bounds and
     * total count in a Content-Range header.
     */
    @Path("/{storeAlias}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response filter(@PathParam("storeAlias") String storeAlias,  @QueryParam("filter") String filter, @Context HttpHeaders headers) {
        if (Trace.isDebugEnabled()) {
            Trace.debug("KPS Rest Service. Filtering: storeAlias: " + storeAlias + ". Filter: " + filter);
        }
        Audit.write("Store '" + storeAlias + "' read by '" + ApiUtil.getUsername(headers) + "'", 1207);
        SimpleSearch.SimpleSearchResult result = null;
        // Without a Range header the page is items 0 to 99 inclusive, that is, the first 100
        // objects.
        int startIndex = 0;
        int endIndex = 99;
        try {
            List<String> rangeHeaders = headers.getRequestHeader("Range");
            if (rangeHeaders != null && rangeHeaders.size() > 0) {
                if(Trace.isDebugEnabled()) {
                    Trace.debug("Range Headers: " + rangeHeaders);
                }
                String rangeHeader = rangeHeaders.get(0);
                // Splitting on '=' or '-' turns "items=10-19" into ["items","10","19"], giving
                // start 10 and end 19. For "items=10-" trailing empty strings are dropped, so only
                // two parts remain and the end becomes 10 + 1000 - 1 = 1009. A header without a
                // number, or with a non-numeric one, throws inside the try and becomes a 500.
                String[] parts = rangeHeader.split("(=|-)");
                startIndex = Integer.valueOf(parts[1]);
                endIndex = parts.length > 2 ? Integer.valueOf(parts[2]) : startIndex + DEFAULT_MAX_RESULTS - 1;
            }
            // Both "*" and a blank filter mean no filter, so the whole store is eligible.
            if (filter != null && (filter.equals("*")|| filter.trim().length()==0)) {
                filter = null;
            }
            if(Trace.isDebugEnabled()) {
                Trace.debug("Start Object: " + startIndex + ". End Object (inclusive): " + endIndex);
            }
            result = SimpleSearch.query(getStore(storeAlias), true, filter, DEFAULT_MAX_RESULTS, startIndex, endIndex);
        }
        catch (Exception e) {
            // This helper always throws, so result is non-null in the lines below.
            webThrowInternalServerError(e);
        }
        if(Trace.isDebugEnabled()) {
            Trace.debug("Result: Start Object: " + result.startIndex + ". Actual End Object: " + result.endIndex + ". Count: " + result.totalResults);
        }
        // The reported range comes from the search result rather than the request, so a store of
        // 250 objects asked for 0-999 yields "items 0-249/250" when the search trims the end.
        return Response.status(200)
                .entity(result.resultList.toArray())
                .header("Content-Range", "items " + result.startIndex + "-" + result.endIndex + "/" + result.totalResults)
                .build();
    }


    //GET Object
    @Path("/{storeAlias}/{objectId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStoreObject(@PathParam("storeAlias") String storeAlias,  @PathParam("objectId") String objectId, @Context HttpHeaders headers) {
        if (Trace.isDebugEnabled()) {
            Trace.debug("KPS Rest Service. GET: Store: " + storeAlias + ". Object Id: " + objectId);
        }
        Audit.write("Object '" + objectId + "' read from store '" + storeAlias + "' by '" + ApiUtil.getUsername(headers) + "'", 1200);
        // The transaction is opened outside the try so the finally can close it. getTransaction
        // throws rather than returning null when the store is missing.
        Transaction transaction = getTransaction(storeAlias);
        Map<String, Object> result = null;
        try {
            Store store = getStore(storeAlias);
            // The lookup matches the store's primary-key field against the id taken as a string
            // from the URL.
            result = transaction.get(new KeyQuery(store.getPrimaryKey(),objectId));
        }
        catch (ObjectNotFound e1) {
            // A missing object is logged only at debug level and returned as a 404 with an error
            // body.
            webThrowServerDebug("Object with id: " + objectId + " not found in store: " + storeAlias
                                , HttpURLConnection.HTTP_NOT_FOUND);
        }
        catch (Exception e) {
            webThrowInternalServerError(e);
        }
        finally {
            transaction.close();
        }
        // The single object is wrapped in a one-element array, so the body is a JSON array like
        // the listing endpoint.
        return Response.status(200)
                       .entity(new Object[] {result})
                       .build();
    }

    //POST a new object to an auto-generated ID
    @Path("/{storeAlias}")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response postStoreObject(@PathParam("storeAlias") String storeAlias,
                                    @Context HttpServletRequest httpRequest,
                                    @Context HttpHeaders headers,
                                    HashMap<String, Object> object) {

        // The store is resolved first so an unknown alias gives a 404 before the body is
        // inspected.
        Store store = getStore(storeAlias);
        if (Trace.isDebugEnabled()) {
            Trace.debug("KPS Rest Service. POST: Store: " + storeAlias + ". Object: " + store.objectToString(object));
        }
        String key = store.getPrimaryKey();
        // A client-supplied key is rejected with a 500, because this endpoint is only for
        // server-generated ids.
        if (object.get(key) != null) {
            webThrowInternalServerError("Object id specified. POST should only be called when server side object id generation is required. Store alias: " + storeAlias + ". Object is: " + store.objectToString(object) + ". Key is: " + key);
        }
        Map<String, Object> returnObject = null;
        Object returnObjectId = null;
        Transaction transaction = getTransaction(storeAlias);
        try {
            // create returns the stored object, which carries the generated key under the
            // primary-key field.
            returnObject = transaction.create(object);
            returnObjectId = returnObject.get(key);
            if (returnObjectId == null) {
                // This exception is caught just below and reported as a 500, and the finally still
                // closes the transaction.
                throw new Exception("Object id has not been generated server side. Check configuration and server output. Store alias: " + storeAlias + ". Object is: " + store.objectToString(returnObject) + ". Key is: " + key );
            }
        }
        catch (Exception e) {
            webThrowInternalServerError(e);
        }
        finally {
            transaction.close();
        }
        // The audit record is written only after a successful create, since every failure path
        // above has already thrown.
        Audit.write("New object '" + returnObjectId + "' added to store '" + storeAlias + "' by '" + ApiUtil.getUsername(headers) + "'", 1201);
        Map<String,Object> responseBody = new HashMap<String, Object>();
        responseBody.put(key, returnObjectId);
        // The body contains only the new key, for example [{"id": 42}] when the primary key is
        // "id".
        Response response = Response.status(201).entity(new Object[] {responseBody}).build();
        Response.ResponseBuilder rb = Response.fromResponse(response);
        // The Location header appends the new id to the request URI, so "/kps/items" and id 42
        // give "/kps/items/42".
        rb.header("Location", new StringBuilder(httpRequest.getRequestURI())
                .append("/")
                .append(returnObjectId)
                .toString());
        response = rb.build();
        return response;
    }

    //PUT Object
    @Path("/{storeAlias}/{objectId}")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response putStoreObject(@PathParam("storeAlias") String storeAlias,  @PathParam("objectId") String objectId
                                     ,@Context HttpHeaders headers
                                     ,HashMap<String, Object> object)
            throws LoadFailure, SaveFailure {

        Store store = getStore(storeAlias);
        if (Trace.isDebugEnabled()) {
            Trace.debug("KPS Rest Service. PUT: Store: " + storeAlias + ". Object Id: " + objectId + ". Object: " + store.objectToString(object));
        }

        Transaction transaction = getTransaction(storeAlias);
        // 204 reports an update of an existing object. It is switched to 201 when the object had
        // to be created.
        int status = 204;
        try {
			String primaryKey = store.getPrimaryKey();
			//Restrict the id in the object body to be the same as the id in the URL
			if(object.get(primaryKey) == null || !(objectId.equals(object.get(primaryKey).toString()))) {
				// The exception thrown here is caught by the outer catch, and
				// webThrowInternalServerError rethrows it unchanged because it is already a
				// WebApplicationException, so the client still gets the 400.
				webThrowServerError(
						"Object id '" + objectId + "' in URL does not match id in object body: " + object.get(primaryKey),
						HttpURLConnection.HTTP_BAD_REQUEST);
			}
			try {
				// This works as an upsert: the update is tried first and, on ObjectNotFound, the
				// same object is created with the URL id already checked against its key.
				transaction.update(object);
				Audit.write("Object '" + objectId + "' updated in store '" + storeAlias + "' by '" + ApiUtil.getUsername(headers) + "'",1202);
			}
			catch (ObjectNotFound e) {
				transaction.create(object);
				Audit.write("New object '" + objectId + "' added to store '" + storeAlias + "' by '" + ApiUtil.getUsername(headers) + "'",1201);
				status = 201;
			}
        }
        catch (Exception e) {
            webThrowInternalServerError(e);
        }
        finally {
            transaction.close();
        }
        return Response.status(status).build();
    }
    
    //DELETE Object
    @Path("/{storeAlias}/{objectId}")
    @DELETE
    public void deleteStoreObject(@PathParam("storeAlias") String storeAlias,  @PathParam("objectId") String objectId, @Context HttpHeaders headers) {
        if (Trace.isDebugEnabled()) {
            Trace.debug("KPS Rest Service. DELETE: Store: " + storeAlias + ". Object Id: " + objectId);
        }
        // Deletion goes by the raw id string from the URL. A missing object maps to 404 and
        // anything else to 500.
        Transaction transaction = getTransaction(storeAlias);
        try {
            transaction.delete(objectId);
        }
        catch (ObjectNotFound e) {
            webThrowServerDebug("Object with id: " + objectId + " not found in store: " + storeAlias
                    , HttpURLConnection.HTTP_NOT_FOUND);
        }
        catch (Exception e) {
            webThrowInternalServerError(e);
        }
        finally {
            transaction.close();
        }
        // The audit runs only after a successful delete. A void resource method makes JAX-RS
        // answer 204 No Content.
        Audit.write("Object '" + objectId + "' deleted from store '" + storeAlias + "' by '" + ApiUtil.getUsername(headers) + "'", 1203);
    }


    /**
     * The ".*" pattern lets the store alias contain slashes, because it is the last path segment.
     */
    @Path("/cursor/open/{batchSize}/{storeAlias:.*}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response cursorOpen(@PathParam("batchSize") int batchSize,
                               @PathParam("storeAlias") String storeAlias,
                               @Context UriInfo uriInfo,
                               @Context HttpHeaders headers) {
        if (Trace.isDebugEnabled()) {
            Trace.debug("KPS Rest Service. cursorOpen: Store: " + storeAlias + ", batchSize: " + batchSize);
        }

        // Get the query parameters.
        MultivaluedMap<String,String> queryParams = uriInfo.getQueryParameters();
        // Every query parameter, with all of its repeated values, is copied into the filter map
        // handed to the cursor.
        Map<String, List<String>> filters = new HashMap<String, List<String>>();
        for(Map.Entry<String, List<String>>  entry : queryParams.entrySet()) {
            filters.put(entry.getKey(), entry.getValue());
        }

        Cursors.Cursor cursor = null;
        Transaction transaction = null;
        try {
            // Get the transaction.
            transaction = getTransaction(storeAlias);
            // On success the transaction is left open for the cursor, which later cursorNext calls
            // reach by its uuid.
            cursor = Cursors.newCursor(transaction, batchSize, filters);
            Audit.write("Cursor with id '" + cursor.getUuid() + "' opened for store '" + storeAlias + "' by '" + ApiUtil.getUsername(headers) + "'", 1204);
            // Return the JSON object.
            return Response.status(200).entity(cursor.next()).build();
        }
        catch (Exception e) {
            // Once a cursor exists, cleanup goes through cursor.close(). Before that only the bare
            // transaction needs closing.
            if (cursor != null) {
                cursor.close();
            }
            else if (transaction != null) {
                transaction.close();
            }
            webThrowInternalServerError(e);
        }
        // This is reached only if the helper above did not throw, which it always does. The line
        // satisfies the compiler.
        return null;
    }


    @Path("/cursor/next/{cursorId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response cursorNext(@PathParam("cursorId") String cursorId, @Context HttpHeaders headers) {
        if (Trace.isDebugEnabled()) {
            Trace.debug("KPS Rest Service. cursorNext: cursorId: " + cursorId);
        }
        Audit.write("Cursor with id '" + cursorId + "' called by '" + ApiUtil.getUsername(headers) + "'", 1205);
        Response response = null;
        // An unknown or already-removed cursor id yields null, which is answered below with 410
        // Gone and an empty response body.
        Cursors.Cursor cursor = Cursors.getCursor(cursorId);
        if (cursor!=null) {
            try {
                response = Response.status(200).entity(cursor.next()).build();
            } catch (Exception e) {
                // A failing batch closes the cursor so it cannot be resumed after the 500.
                cursor.close();
                webThrowInternalServerError(e);
            }
        }
        else {
            if (Trace.isDebugEnabled())
                Trace.debug("KPS Cursor, id=" + cursorId + ": not found");
            response = Response.status(HttpURLConnection.HTTP_GONE).entity(Cursors.getEmptyResponse(cursorId)).build();
        }
        return response;
    }
    
    /**
     * Start an iterator and return the first batch of results.
     * @param storeAlias
     * @param batchSize
     * @return
     */
    @Deprecated
    @Path("/iterator/start/{storeAlias}/{batchSize}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response iteratorStart(@PathParam("storeAlias") String storeAlias,  @PathParam("batchSize") int batchSize) {
        if (Trace.isDebugEnabled()) {
            Trace.debug("KPS Rest Service. iteratorStart: Store: " + storeAlias);
        }
        // The class lock serializes this method with iteratorNext. Starting any iterator closes
        // the one left by any earlier caller, whatever its store.
        synchronized (Service.class) {
            closeIterator();
            try {
                iteratorTxn = getTransaction(storeAlias);
                iterator = iteratorTxn.iterator();
                // Calling iteratorNext while holding the lock is fine because Java monitors are
                // reentrant.
                return iteratorNext(storeAlias, batchSize);
            }
            catch (Exception e) {
                closeIterator();
                webThrowInternalServerError(e);
            }
        }
        return null;
    }

    /**
     * Get the next batch of values from the iterator
     * @param storeAlias
     * @param batchSize
     * @return
     */
    @Deprecated
    @Path("/iterator/next/{storeAlias}/{batchSize}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response iteratorNext(@PathParam("storeAlias") String storeAlias,  @PathParam("batchSize") int batchSize) {
        if (Trace.isDebugEnabled()) {
            Trace.debug("KPS Rest Service. iteratorNext: Store: " + storeAlias);
        }
        List<Map<String, Object>> results = new ArrayList<Map<String,Object>>();
        synchronized (Service.class) {
            // storeAlias is used only for tracing here. The batch comes from whichever iterator is
            // open, and with none open the response is an empty list with status 200.
            if (iterator != null) {
                try {
                    //Iterator is ready. The calling application can get the batches in its own time.
                    for (int i=0; i < batchSize; i++) {
                        if (!iterator.hasNext()) {
                            Trace.debug("DONE");
                            break;
                        }
                        results.add(iterator.next());
                    }
                }
                catch (Exception e) {
                    webThrowInternalServerError(e);
                }
            }
        }
        return Response.status(200)
                .entity(results)
                .build();
    }

    @Path("/ext/query/{storeAlias:.*}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response queryStoreObject(@PathParam("storeAlias") String storeAlias, @Context UriInfo uriInfoGet, @Context HttpHeaders headers) {

        Audit.write("Query called on store '" + storeAlias + "' by '" + ApiUtil.getUsername(headers) + "'", 1206);
        // The raw query is split before decoding, so an encoded '&' or '=' inside a value does not
        // break the pairing.
        String queryString = uriInfoGet.getRequestUri().getRawQuery();
        if (queryString == null) {
            webThrowServerError("No query parameters specified", HttpURLConnection.HTTP_BAD_REQUEST);
        }

        List<String> keys = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        // "name=a%20b&age=3" yields keys [name, age] and values ["a b", "3"], so every value is a
        // string. In "a=b=c" only "b" is used, and a repeated key is added twice.
        for (String pair : queryString.split("&")) {
            String[] v = pair.split("=");
            if (v.length < 2) {
                webThrowServerError("Query parameter has no value: " + pair, HttpURLConnection.HTTP_BAD_REQUEST);
            }
            keys.add(URLDecoder.decode(v[0], StandardCharsets.UTF_8));
            values.add(URLDecoder.decode(v[1], StandardCharsets.UTF_8));
        }
        Transaction transaction = getTransaction(storeAlias);
        Response result = null;
        try {
            KeyQuery query = new KeyQuery(keys,values);
            Object [] o = {transaction.get(query)};
            result = Response.status(200).entity(o).build();
        } catch(ObjectNotFound e1) {
            // Unlike getStoreObject, a miss here returns a bare 404 with no error body.
            result = Response.status(404).build();
        }
        catch (Exception e) {
            webThrowInternalServerError(e);
        }
        finally {
            transaction.close();
        }
        return result;
    }

    private Model getModel() {
        KPS kps = KPS.getInstance();
        // KPS.getInstance() is null when KPS is not configured, which is reported as 404 rather
        // than 500.
        if (kps == null) {
            webThrowServerError("KPS has not been configured on this node", HttpURLConnection.HTTP_NOT_FOUND);
        }
        return kps.getModel();
    }

    private Transaction getTransaction(String storeAlias) {
        Store store = getStore(storeAlias);
        Transaction transaction=null;
        try {
            transaction = store.beginTransaction();
            // Every transaction this class opens is switched to secure mode before use.
            transaction.setSecureMode();
        }
        catch (Exception e) {
            webThrowInternalServerError(e);
        }
        return transaction;
    }

    private Store getStore(String storeAlias) {
        // The store is looked up by alias in the model's alias map on each call, so a model change
        // is seen on the next request.
        Store store = getModel().getAliases().get(storeAlias);
        if (store != null)
            return store;
        webThrowServerDebug("Store with id: " + storeAlias + " does not exist", HttpURLConnection.HTTP_NOT_FOUND);
        // Unreachable because the helper throws. It is needed for the compiler.
        return null;
    }

    public static void webThrowInternalServerError(Exception e) throws WebApplicationException {
        // An existing WebApplicationException keeps its status, so a 400 or 404 thrown inside a
        // try block is not turned into a 500.
        if (e instanceof WebApplicationException) {
            throw (WebApplicationException) e;
        }
        Trace.error(e);
        ServerError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
        throw new WebApplicationException(Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR).entity(new ApiResponse<ServerError>(error)).type(MediaType.APPLICATION_JSON_TYPE).build());
    }
    /**
     * Used for failures detected in this class rather than caught, with the description as the
     * message.
     */
    public static void webThrowInternalServerError(String description) throws WebApplicationException {
        Trace.error(description);
        ServerError error = new ServerError("Unexpected exception: " + description);
        throw new WebApplicationException(Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR).entity(new ApiResponse<ServerError>(error)).type(MediaType.APPLICATION_JSON_TYPE).build());
    }
    /**
     * Logs at error level and uses the caller's status, such as 400 for bad query input.
     */
    public static void webThrowServerError(String description, int status) throws WebApplicationException {
        Trace.error(description);
        ServerError error = new ServerError("Exception: " + description);
        throw new WebApplicationException(Response.status(status).entity(new ApiResponse<ServerError>(error)).type(MediaType.APPLICATION_JSON_TYPE).build());
    }
    /**
     * Same as webThrowServerError but logs at debug level, used for expected outcomes like a
     * missing store or object.
     */
    public static void webThrowServerDebug(String description, int status) throws WebApplicationException {
        Trace.debug(description);
        ServerError error = new ServerError("Exception: " + description);
        throw new WebApplicationException(Response.status(status).entity(new ApiResponse<ServerError>(error)).type(MediaType.APPLICATION_JSON_TYPE).build());
    }


    /**
     * Callers hold the class lock. Both fields are cleared together so iteratorNext never sees an
     * iterator whose transaction is closed.
     */
    private static void closeIterator() {
        if (iteratorTxn != null) {
            iteratorTxn.close();
            iteratorTxn = null;
            iterator = null;
        }
    }
    /**
     * Shared by every request and store, and only touched under the Service.class lock.
     */
    private static Transaction iteratorTxn = null;
    private static Iterator<Map<String, Object>> iterator = null;
    /**
     * Used as the page size for an open-ended Range header and passed to every listing search.
     */
    public static final int DEFAULT_MAX_RESULTS = 1000;
}
