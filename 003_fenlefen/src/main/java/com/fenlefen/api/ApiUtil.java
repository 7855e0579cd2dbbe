package com.fenlefen.api;

import com.sun.jersey.core.util.StringKeyIgnoreCaseMultivaluedMap;
import com.fenlefen.common.Config;
import com.fenlefen.common.base64.Decoder;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * This class provides static functions that server API Resources classes can use
 * and need in common. For example, a function for constructing an error response.
 */
public class ApiUtil {

	/**
	 * This function constructs an error response for a rest endpoint.
	 * 
	 * @param error - information about the error.
	 * @param status - HTTP status to issue. Use Response.Status.OK for errors which are not HTTP-level errors (i.e. an invalid group name was provided)
	 * and use an appropriate error code for errors which are HTTP-level errors (i.e. the client didn't provide a parent entityID and it should).
	 * @param traceLevel - the trace level at which the error message is logged.
	 * @throws WebApplicationException containing the API error.
	 */
	public static void throwWebApplicationException(ApiError error, Response.Status status, int traceLevel) {
		
		Trace.trace(error.getMessage(), traceLevel);
		
		// The status is the caller's choice. The body is always an ApiResponse holding this single
		// error, sent as JSON.
		throw new WebApplicationException(Response.status(status).
				entity(new ApiResponse<Object>(error)). // Wraps the error so it is serialized as a JSON object.
				type("application/json").
				build());
	}
	
	/**
	 * 
	 * @param receivedHeaders - The HTTP headers received from the consumer of this service.
	 * @return The value of the Authorization header received from the caller or null if none was received.
	 */
	public static String getAuthZHeader (HttpHeaders receivedHeaders) {
		
		String authzHeader = null;
		// Only the first Authorization value is used. A missing or empty header list gives null.
		List<String> authzHeaders = receivedHeaders.getRequestHeader("Authorization");
		if(authzHeaders != null && authzHeaders.size() > 0) {
			authzHeader = authzHeaders.get(0);
		}
		return authzHeader;
	}
	
	/**
	 * 
	 * @param receivedHeaders The HTTP headers received from the consumer of this service.
	 * @return New headers holding only the Authorization header received from the consumer, if any, and a JSON Content-Type.
	 */
	public static MultivaluedMap<String, String> createHeadersWithAuthZFromEndUser(HttpHeaders receivedHeaders) {
		
		String authzHeader = null;
		List<String> authzHeaders = receivedHeaders.getRequestHeader("Authorization");
		if(authzHeaders != null && authzHeaders.size() > 0) {
			authzHeader = authzHeaders.get(0);
		}
		return createHeadersWithAuthZFromEndUser(authzHeader);
	}
	
	/**
	 * 
	 * @param authzHeader The Basic authorization header from the HTTP request received from the consumer of this service.
	 * @return Headers holding the given Authorization header, if any, and a JSON Content-Type.
	 */
	public static MultivaluedMap<String, String> createHeadersWithAuthZFromEndUser(String authzHeader) {

		// Keys are case-insensitive, so a later lookup of "authorization" finds the header set
		// here.
		MultivaluedMap<String, String> headers = new StringKeyIgnoreCaseMultivaluedMap();

		if(authzHeader != null) {
			headers.putSingle("Authorization", authzHeader); // pass the Auth header to the Node Manager
		} else {
			Trace.info("No Authorization header to send to remote Node Manager");
		}
		// Content-Type is always set to JSON, whether or not an Authorization header was added.
		headers.putSingle("Content-Type", "application/json");
		
		return headers;
	}
	
	/**
	 * 
	 * @param receivedHeaders The HTTP Headers received FROM the end user, i.e. the headers received in an API operation, before they are copied into the remote operation.
	 * @return The end user Username, as received via HTTP Basic Authentication. 
	 */
	public static String getUsername(HttpHeaders receivedHeaders) {
		String authzHeader = null;
		List<String> authzHeaders = receivedHeaders.getRequestHeader("Authorization");
		if(authzHeaders != null && authzHeaders.size() > 0) {
			authzHeader = authzHeaders.get(0);
		}
		return getUsername(authzHeader);
	}

	public static String getUsername(MultivaluedMap<String, String> headers) {

		// getFirst gives null when the header is absent, and getUsername returns null for that.
		String authzHeader = headers.getFirst(HttpHeaders.AUTHORIZATION);
		return getUsername(authzHeader);
	}
	

	public static String getHeader(MultivaluedMap<String, String> headers, String headername) {

		String authzHeader = headers.getFirst(headername);
		return authzHeader;
	}
	
	
	/**
	 * 
	 * @param authzHeader The Basic authorization header, from an HTTP request, for which you want to extract the user.
	 * @return The end user Username, as received via HTTP Basic Authentication. 
	 */
	public static String getUsername(String authzHeader) {
		
		if(authzHeader == null || !authzHeader.regionMatches(true, 0, "Basic ", 0, "Basic ".length()))
			return null;
		
		// The header must begin with "Basic "; those six characters are dropped.
		String usernameAndPassword = authzHeader.substring("Basic ".length());
		usernameAndPassword = Decoder.decodeToString(usernameAndPassword);
		// Splits at the first colon, so the password may itself contain colons: decoded "bob:a:b"
		// gives "bob". With no colon, null is returned.
		int colon = usernameAndPassword.indexOf(':');
		return (colon < 0) ? null : usernameAndPassword.substring(0, colon);
	}


	public static File getGroupsDir() {
		// Groups live in VDISTDIR/groups. The directory is created on first use, and a failed
		// creation is not reported.
		File groupsDir = Config.getVDir("VDISTDIR");
    	groupsDir = new File(groupsDir, "groups");
    	if(!groupsDir.exists()) {
    		groupsDir.mkdirs();
    		groupsDir.mkdir();
    	}
    	return groupsDir;
	}

	public static void handleApiErrorResponse(Response response, String errorMessage) throws WebApplicationException {
		
		String remoteErrors = ApiUtil.getRemoteErrors(response);
		
		// No separator is added between the local message and the remote details, so errorMessage
		// should end with one.
		ServerError error = new ServerError(errorMessage + remoteErrors);
		Trace.error(error.getMessage());
		throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
				entity(new ApiResponse<Object>(error)). // Wraps the error so it is serialized as a JSON object.
				type("application/json").
				build());

	}
	
	
	public static String getRemoteErrors(Response response) {
		
		// Returns "" when the response has no entity, or an entity that is not String, byte[] or
		// ApiResponse.
		StringBuffer remoteErrors = new StringBuffer("");
		if(response.getEntity() != null) {
			
			ApiResponse<ApiError> apiResponse = null;
		
			// String and byte[] bodies are parsed as an ApiResponse. If parsing fails, the raw
			// body text becomes the error text.
			if(response.getEntity() instanceof String) {
				String errorString = (String) response.getEntity();
				ObjectMapper mapper = new ObjectMapper();
				try {
					apiResponse = mapper.readValue(errorString, ApiResponse.class);
				} catch (Exception e) {
					remoteErrors.append(errorString);
				}
			} else if(response.getEntity() instanceof byte[]) {
				byte[] error = (byte[]) response.getEntity();
				ObjectMapper mapper = new ObjectMapper();
				try {
					apiResponse = mapper.readValue(error, 0, error.length, ApiResponse.class);
				} catch (Exception e) {
					remoteErrors.append(new String(error));
				}
			} else if(response.getEntity() instanceof ApiResponse) {
				apiResponse = (ApiResponse<ApiError>) response.getEntity();
			}
			
			if(apiResponse != null && apiResponse.getErrors() != null) {
				Collection<ApiError> errors = apiResponse.getErrors();
				// Each error appends "Error: <message> Code: <code>. ", e.g. "Error: Not found
				// Code: 404. ".
				for(ApiError error : errors) { 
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
	 * Parses the response entity and returns the "result" element inside
	 * @param response The response whose String or byte[] entity is parsed.
	 * @param typeRef The TypeReference representing the type of result expected to parse. Use only when the result is or an arrayList or a Map
	 * @param type The Type of result expected. Use when the result is NOT an arrayList or a Map
	 * @return The "result" element, cast to the given type.
	 * @throws IOException
	 */
	public static <T> T getApiResponseResult(javax.ws.rs.core.Response response, TypeReference<?> typeRef, Class<T> type) throws IOException {
        
        // The entity must be a String or byte[]. Any other type leaves apiResponse null, and
        // getResult then throws NullPointerException.
        ObjectMapper mapper = new ObjectMapper();
       
        ApiResponse apiResponse = null;
        if(response.getEntity() instanceof String) {
            apiResponse = mapper.readValue((String) response.getEntity(), typeRef);
         } else if(response.getEntity() instanceof byte[]) {
           byte[] bytes = (byte[]) response.getEntity();
           apiResponse = mapper.readValue(bytes, 0, bytes.length, typeRef);
         }
         // typeRef sets how the result is parsed. type only checks it, and cast throws
         // ClassCastException on a mismatch.
         return (T) type.cast(apiResponse.getResult());
        }
	
	
	
}
