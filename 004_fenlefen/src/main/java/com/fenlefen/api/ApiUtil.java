/*
 * Helpers for REST resources and clients. They read identity headers from incoming requests and
 * build outgoing JSON header maps that carry the caller's identity forward. They turn local or
 * remote failures into WebApplicationException responses whose JSON body wraps an ApiError in
 * ApiResponse, and they unwrap the result from a remote ApiResponse body. Username lookup prefers
 * the authentication.subject.id header and falls back to decoding a Basic Authorization value. All
 * methods are static and share no state.
 */
package com.fenlefen.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.common.Config;
import com.fenlefen.common.base64.Decoder;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.internal.util.collection.StringKeyIgnoreCaseMultivaluedMap;

public class ApiUtil {
	
	/**
	 * Traces the entity's message at the given log level, then throws rather than returns, so
	 * control never comes back to the caller; the response wraps the entity in ApiResponse as JSON
	 * with the given status.
	 */
	public static void throwWebApplicationException(ApiError entity, Response.Status responseStatus, int logLevel) {
		Trace.trace(entity.getMessage(), logLevel);
		throw new WebApplicationException(
				Response.status(responseStatus)
				.entity(new ApiResponse<ApiError>(entity))
				.type(MediaType.APPLICATION_JSON).build());
	}
	/**
	 * Returns only the first value for the key, or null when the header is absent; whether key
	 * matching ignores case depends on the map passed in.
	 */
	public static String getHeader(MultivaluedMap<String, String> headers, String key) {
		return headers.getFirst(key);
	}
	/**
	 * Gets the value in the Authorization header.
	 *
	 * @param receivedHeaders
	 * @return the value in Authorization header
	 */
	public static String getAuthZHeader(HttpHeaders receivedHeaders) {
		return getHeader(receivedHeaders.getRequestHeaders(), "Authorization");
	}
	
	/**
	 * Reads the same header that getUsername checks before falling back to Authorization.
	 */
	public static String getAuthSubjectIdHeader(HttpHeaders receivedHeaders) {
		return getHeader(receivedHeaders.getRequestHeaders(), "authentication.subject.id");
	}
	
	/**
	 * <p>Creates headers from {@link #createDefaultHeaders()}, copying the auth subject id and Authorization headers when present.</p>
	 *
	 */
	public static MultivaluedMap<String, String> createHeadersWithAuthZFromEndUser(HttpHeaders receivedHeaders) {
		MultivaluedMap<String, String> headers = createDefaultHeaders();
		String value = getAuthSubjectIdHeader(receivedHeaders);
		// Each header is copied only when non-blank, so an empty or whitespace value is dropped
		// rather than forwarded; putSingle replaces any earlier value for the key.
		if (StringUtils.isNotBlank(value)) {
			headers.putSingle("authentication.subject.id", value);
		}
		value = getAuthZHeader(receivedHeaders);
		if (StringUtils.isNotBlank(value)) {
			headers.putSingle("Authorization", value);
		}
		return headers;
	}
	
	/**
	 * Creates a set of default headers with the content type set to json.
	 *
	 */
	public static MultivaluedMap<String, String> createDefaultHeaders() {
		// Case-insensitive keys mean a later putSingle for content-type replaces this entry
		// instead of adding a second one.
		MultivaluedMap<String, String> headers = new StringKeyIgnoreCaseMultivaluedMap<>();
		headers.putSingle("Content-Type", "application/json");
		return headers;
	}
	
	public static String getUsername(HttpHeaders receivedHeaders) {
		return getUsername(receivedHeaders.getRequestHeaders());
	}

	/**
	 * The subject id header wins whenever it is present, even if empty; only when it is absent is
	 * the Authorization value decoded. Example: no subject id and a Basic value decoding to
	 * admin:pw gives admin.
	 */
	public static String getUsername(MultivaluedMap<String, String> headers) {
		String value = getHeader(headers, "authentication.subject.id");
		if (value == null) {
			String authZHeaderValue = getHeader(headers, "Authorization");
			return getUsername(authZHeaderValue);
		}
		return value;
	}

	/**
	 * Expects a Basic value: the scheme prefix is dropped, and the decoded text is cut before its
	 * first ':'. A decoded "admin:pw" yields "admin". Another scheme, or decoded text without ':',
	 * yields null.
	 */
	public static String getUsername(String authzHeader) {
		// regionMatches with ignoreCase also accepts basic or BASIC as the scheme; a value shorter
		// than the prefix fails the match and yields null.
		if (authzHeader == null || !authzHeader.regionMatches(true, 0, "Basic ", 0, "Basic ".length())) return null;
		authzHeader = authzHeader.substring("Basic ".length());
		String decoded = Decoder.decodeToString(authzHeader);
		int index = decoded.indexOf(':');
		return (index < 0) ? null : decoded.substring(0,index);
	}
	/**
	 * <p>Returns the groups directory.</p>
	 *
	 */
	public static File getGroupsDir() {
  		// The groups folder lies under the VDISTDIR directory from Config, and is created together
  		// with any missing parents when absent.
  		File groupsDir = Config.getVDir("VDISTDIR");
  	 	groupsDir = new File(groupsDir, "groups");
  	 	if (!groupsDir.exists()){
  	 		groupsDir.mkdirs();
  	 		groupsDir.mkdir();
  	 	}
  	 	return groupsDir;
	}
	
    /**
     * Unlike throwWebApplicationException, this returns the exception for the caller to throw; the
     * status is always 500 with a ServerError body, and the message is traced at error level
     * first.
     */
    public static WebApplicationException createWebApplicationException(String errorMessage) {
        ServerError error = new ServerError(errorMessage);
        Trace.error(error.getMessage());
        return new WebApplicationException(
                Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(new ApiResponse<ApiError>(error))
                        .type(MediaType.APPLICATION_JSON).build());
    }
    
    /**
     * The remote error text is appended to errorMessage with no separator, so any spacing must be
     * part of errorMessage. Example: "Call failed. " plus one remote error gives "Call failed.
     * Error: msg Code: 42. ".
     */
    public static void throwWebApplicationException(Response response, String errorMessage) throws WebApplicationException {
    	String remoteErrors = getRemoteErrors(response);
    	throw createWebApplicationException(errorMessage + remoteErrors);
    }
    
    /**
     * A String or byte[] entity is parsed as an ApiResponse, and if parsing fails the raw body is
     * kept as the text. An entity that is already an ApiResponse is used as is. Each error adds
     * "Error: <message> Code: <code>. ". A null entity, another entity type, or a response without
     * errors yields an empty string.
     */
    public static String getRemoteErrors(Response response) {
        StringBuffer remoteErrors = new StringBuffer("");
        if (response.getEntity() != null) {
        	ApiResponse<ApiError> apiResponse = null;
        	if (response.getEntity() instanceof String) {
        		String errorString = (String)response.getEntity();
        		ObjectMapper mapper = new ObjectMapper();
           	    try {
           	    	apiResponse = mapper.readValue(errorString, ApiResponse.class);
		        } catch (Exception ex) {
		        	remoteErrors.append(errorString);
				}
        	} else if (response.getEntity() instanceof byte[]) {
        		byte[] error = (byte[]) response.getEntity();
        		ObjectMapper mapper = new ObjectMapper();
           	    try {
           	    	apiResponse = mapper.readValue(error, 0, error.length, ApiResponse.class);
		        } catch (Exception ex) {
		        	// new String uses the platform default charset to turn the raw body into text.
		        	remoteErrors.append(new String(error));
				}
        	} else if (response.getEntity() instanceof ApiResponse) {
        		apiResponse = (ApiResponse<ApiError>)response.getEntity();
        	}
        	
           if (apiResponse != null && apiResponse.getErrors() != null) {
	    		Collection<ApiError> errors = apiResponse.getErrors();
	    		for (ApiError error : errors) {
	    			remoteErrors.append("Error: ");
	            	remoteErrors.append(error.getMessage());
	            	remoteErrors.append(" Code: ");
	            	remoteErrors.append(error.getCode());
	            	remoteErrors.append(". ");
	    		}
           }
        }
        return remoteErrors.toString();
    }
    
    /**
     * typeRef must describe an ApiResponse, since the parsed value is cast to one, and the result
     * is then cast to type. Any other entity type, including null, raises IOException; a result of
     * the wrong type raises ClassCastException from type.cast.
     */
    public static <T> T getApiResponseResult(Response response, TypeReference<?> typeRef, Class<T> type) throws IOException {
          	ObjectMapper mapper = new ObjectMapper();
          	ApiResponse<?> apiResponse = null;
       	    if (response.getEntity() instanceof String) {
       	    	String s = (String)response.getEntity();
       	    	apiResponse = (ApiResponse<?>) mapper.readValue(s, typeRef);
       	    } else if (response.getEntity() instanceof byte[]) {
       	    	byte[] error = (byte[]) response.getEntity();
       	    	apiResponse = (ApiResponse<?>) mapper.readValue(error, 0, error.length, typeRef);
       	    }
       	    if (apiResponse == null) throw new IOException("Unexpected entity type: "+ response.getEntity());
          	return type.cast(apiResponse.getResult());
    }

	/**
	 * Both factories build responses without a body: 200 here and 204 in createNoContentResponse.
	 */
	public static Response createOKResponse() {
		return Response.ok().build();
	}

	public static Response createNoContentResponse() {
		return Response.noContent().build();
	}

	

}
