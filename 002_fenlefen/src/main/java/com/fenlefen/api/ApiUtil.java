/*
 * Helpers for JAX-RS endpoints that read identity headers from incoming requests, build outgoing
 * headers forwarding that identity, turn errors into JSON WebApplicationExceptions, and unpack
 * ApiResponse bodies returned by remote calls. The username comes from the subject-id header when
 * it is present; otherwise it is decoded from a Basic Authorization header. Error text from a
 * remote response is gathered by getRemoteErrors and appended to the local message before the 500
 * exception is built.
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
	 * Traces the message at the given level, then throws in every case; the response body is the
	 * error wrapped in an ApiResponse and sent as JSON.
	 */
	public static void throwWebApplicationException(ApiError error, Response.Status status, int level ) {
		Trace.trace(error.getMessage(), level);
		throw new WebApplicationException(Response.status(status).entity(new ApiResponse(error)).type("application/json").build());
	}


	public static String getHeader(MultivaluedMap<String, String> httpHeaders, String headerName) {
		// getFirst returns only the first value of a repeated header and null when it is absent;
		// whether the name match ignores case depends on the map passed in.
		return httpHeaders.getFirst(headerName);
	}

	public static String getAuthZHeader(HttpHeaders receivedHeaders) {
		return getHeader(receivedHeaders.getRequestHeaders(), "Authorization");
	}

	/**
	 * Get the authentication subject id header from the received headers
	 * @param receivedHeaders The HttpHeaders
	 * @return the value of the authentication subject id header, or null
	 */
	public static String getAuthSubjectIdHeader(HttpHeaders receivedHeaders) {
		return getHeader(receivedHeaders.getRequestHeaders(), "authentication.subject.id");
	}
	
	public static MultivaluedMap<String, String> createHeadersWithAuthZFromEndUser(HttpHeaders receivedHeaders) {
		// Starts from a map that already carries the JSON content type. Each identity header is
		// copied only when it is not blank, so an empty incoming value is left out instead of
		// being forwarded.
		MultivaluedMap<String, String> headers = createDefaultHeaders();
		
		String value = getAuthSubjectIdHeader(receivedHeaders);
		if (StringUtils.isNotBlank(value)) {
			headers.putSingle("authentication.subject.id", value);
		}
		
		value = getAuthZHeader(receivedHeaders);
		if (StringUtils.isNotBlank(value)) {
			headers.putSingle("Authorization", value);
		}
		
		return headers;		
	}

	public static MultivaluedMap<String, String> createDefaultHeaders() {
		// Keys ignore case, so later lookups such as "authorization" find the "Authorization"
		// entry.
		MultivaluedMap<String, String> headers = new StringKeyIgnoreCaseMultivaluedMap<>();
		headers.putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON);
		
		return headers;
	}
	
	public static String getUsername(HttpHeaders headers) {
		return getUsername(headers.getRequestHeaders());
	}
	
	public static String getUsername(MultivaluedMap<String, String> httpHeaders) {
		String value = getHeader(httpHeaders, "authentication.subject.id");
		// The subject-id header wins even when Authorization is also sent; without it, the result
		// is whatever the Basic parsing yields, which may be null.
		if (value == null) {
			value = getHeader(httpHeaders, "Authorization");
			return getUsername(value);
		} 
		
		return value;
				
	}


	public static String getUsername(String authzHeader) {
		// The scheme check ignores case, so "basic ..." is accepted; any other scheme, such as
		// Bearer, gives null.
		if (authzHeader == null || !authzHeader.regionMatches(true, 0, "Basic ", 0, "Basic ".length())) {
			return null;
		}
		
		//remove the word before the base64 text
		authzHeader = authzHeader.substring("Basic ".length());
		String decoded = Decoder.decodeToString(authzHeader);
		// Only the text before the first colon is kept: a decoded "user:pa:ss" gives "user", and
		// decoded text with no colon gives null.
		int index = decoded.indexOf(':');
		if (index < 0) {
			return null;
		}
		return decoded.substring(0, index);
	}
	
	/**
	 * Returns the directory which manage groups
	 * </br>
	 * This directory is VDISTDIR/groups
	 * If it doesn't exist, this directory is created
	 * @return the directory containing the subject groups
	 */
	public static File getGroupsDir() {
		File groupsDir = Config.getVDir("VDISTDIR");
		groupsDir = new File(groupsDir, "groups");
		
		// Creation is attempted only when the path is missing, and the File is returned either
		// way.
		if (!groupsDir.exists()) {
			//attempt to create the dir
			groupsDir.mkdirs();
			groupsDir.mkdir();
		}
		
		return groupsDir;
	}
	
	
	public static WebApplicationException createWebApplicationException(String errorMessage) {
		ApiError error = new ServerError(errorMessage);
		Trace.error(error.getMessage());
		return new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
	}
	
	public static void throwWebApplicationException(Response response, String errorMessage) throws WebApplicationException {
		// The remote error text is joined straight onto errorMessage with no separator between
		// them.
		String remoteErrors = getRemoteErrors(response);
		throw ApiUtil.createWebApplicationException(errorMessage + remoteErrors);
	}

	public static String getRemoteErrors(Response response) {
		StringBuffer remoteErrors = new StringBuffer("");
		
		// The entity may be JSON text, raw bytes or an already built ApiResponse. Text or bytes
		// that fail to parse are appended as they are, any other entity type adds nothing, and a
		// null entity gives "". Each parsed error adds "Error: <message> Code: <code>. ".
		if (response.getEntity() != null) {
			Collection<ApiError> errors;
			ApiResponse<ApiError> apiResponse = null;
			if (response.getEntity() instanceof String) {
				String errorString = (String) response.getEntity();
				ObjectMapper mapper = new ObjectMapper();
				try {
					@SuppressWarnings("unchecked")
					ApiResponse<ApiError> apiRetour = (ApiResponse<ApiError>) mapper.readValue(errorString, com.fenlefen.api.ApiResponse.class);
					apiResponse = apiRetour;
				} catch (Exception e) {
					//could not convert to ApiError object
					remoteErrors.append(errorString);
				}
			} else if (response.getEntity() instanceof byte[]) {
				byte[] error = (byte[]) response.getEntity();
				ObjectMapper mapper = new ObjectMapper();
				try {
					@SuppressWarnings("unchecked")
					ApiResponse<ApiError> apiRetour = (ApiResponse<ApiError>) mapper.readValue(error, 0, error.length, com.fenlefen.api.ApiResponse.class);
					apiResponse = apiRetour;
				} catch (Exception e) {
					//could not convert to ApiError object
					remoteErrors.append(new String(error));
				}
			} else if (response.getEntity() instanceof ApiResponse<?>){
				@SuppressWarnings("unchecked")
				ApiResponse<ApiError> resp = (ApiResponse<ApiError>) response.getEntity();
				apiResponse = resp;
			}
			
			if (apiResponse != null && apiResponse.getErrors() != null) {
				errors = apiResponse.getErrors();
				for (ApiError apiError : errors) {
					remoteErrors.append("Error: ");
					remoteErrors.append(apiError.getMessage());
					remoteErrors.append(" Code: ");
					remoteErrors.append(apiError.getCode());
					remoteErrors.append(". ");
				}
			}
		}
		
		return remoteErrors.toString();
	}

	@SuppressWarnings("unchecked")
	public static <T> T getApiResponseResult(Response response, TypeReference<?> typeRef, Class<T> type) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		ApiResponse<T> apiResponse = null;
		
		// Only String and byte[] entities are deserialized with typeRef; any other entity,
		// including null, ends in the IOException below.
		if (response.getEntity() instanceof String) {
			apiResponse = (ApiResponse<T>) mapper.readValue((String)response.getEntity(), typeRef);
		} else if (response.getEntity() instanceof byte[]) {
			byte[] bytes = (byte[])response.getEntity();
			apiResponse = (ApiResponse<T>) mapper.readValue(bytes, 0, bytes.length, typeRef);
		}
		
		if (apiResponse == null) {
			throw new IOException("Unexpected entity type: " + response.getEntity());
		}
		
		// Class.cast throws ClassCastException when the result is not of the requested type; a
		// null result passes through as null.
		return type.cast(apiResponse.getResult());
	}

	public static Response createOKResponse() {
		return Response.ok().build();
	}

	public static Response createNoContentResponse() {
		return Response.noContent().build();
	}


}
