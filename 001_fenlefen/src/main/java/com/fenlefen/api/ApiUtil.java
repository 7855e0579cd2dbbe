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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ApiUtil
{
  /**
   * Never returns normally; the error is traced at the given level, then sent as a JSON body with
   * status.
   */
  public static void throwWebApplicationException(ApiError error, Response.Status status, int traceLevel)
  {
    Trace.trace(error.getMessage(),traceLevel);
    throw new WebApplicationException(Response
      .status(status)
      .entity(new ApiResponse<Object>(error))
      .type(MediaType.APPLICATION_JSON)
      .build());
  }
  
  /**
   * For convenience, extract the header name and value from a map of headers.
   * 
   * @param headers A MultivaluedMap of all headers.
   * @param name The name of the header to extract.
   * @return The value of the named header, or null if it isn't present.
   */
  
  public static String getHeader(MultivaluedMap<String,String> headers, String name)
  {
	  // Only the first value of a repeated header is returned.
	  return headers.getFirst(name);
  }

 /**
  * Get the Authorization header from a received request
  */
  
  public static String getAuthZHeader(HttpHeaders receivedHeaders)
  {
	  return getHeader(receivedHeaders.getRequestHeaders(),"Authorization");
  }
  
  /**
   * Get the authentication.subject.id header from a received request.
   */
  
  public static String getAuthSubjectIdHeader(HttpHeaders receivedHeaders)
  {
	  return getHeader(receivedHeaders.getRequestHeaders(),"authentication.subject.id");
  }
  
  /**
   * Extract the Authorization header correctly-typed from the received request headers and pass them on to the version 
   * that takes a string argument. If no Authorization header is present, this method will just log 
   * an error and continue.
   *  
   * @param receivedHeaders The headers from HTTP request.
   * @return MultivaluedMap<String,String> 
   */
  
  public static MultivaluedMap<String,String> createHeadersWithAuthZFromEndUser(HttpHeaders receivedHeaders)
  {
	  // Null headers or an empty Authorization list both become null, which is logged and still
	  // produces a map.
	  List<String> authzHeaders = (receivedHeaders != null)?(receivedHeaders.getRequestHeader("Authorization")):null;
	  return createHeadersWithAuthZFromEndUser((authzHeaders != null && authzHeaders.size() > 0)?authzHeaders.get(0):null);		  
	}  
  
  /**
   * Construct a MultivaluedMap from the Authorization header string and the Content-Type header. The Content-Type 
   * is JSON.
   * 
   * @param authzHeader Authorization header contents.
   * @return MultivaluedMap<String,String>
   */
  
	public static MultivaluedMap<String,String> createHeadersWithAuthZFromEndUser(String authzHeader)
	{
	  // Keys are case-insensitive, so a later lookup of "authorization" finds this entry.
	  MultivaluedMap<String, String> headers = new StringKeyIgnoreCaseMultivaluedMap();
	  if (authzHeader != null)
	  {
		  headers.putSingle("Authorization", authzHeader);
	  }
	  else
	  {
		  Trace.error("No Authorization header to send to remote Node Manager");
	  }
	  headers.putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON);
	  return headers;
	}
	
	
	/**
	 * Create headers for internal Node Manager API calls. Assume that we're sending JSON.
	 * 
	 * @return MultivaluedMap<String,String>
	 */
	
	public static MultivaluedMap<String,String> createDefaultHeaders()
	{
	  MultivaluedMap<String, String> headers = new StringKeyIgnoreCaseMultivaluedMap();
	  headers.putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON);
	  return headers;	  
	}
	
	public static String getUsername(HttpHeaders headers)
	{
	  return getUsername(headers.getRequestHeaders());
	}
	
	public static String getUsername(MultivaluedMap<String,String> headers)
	{
	  // The subject id header takes precedence; the Authorization header is decoded only when it
	  // is absent.
	  String value = ApiUtil.getHeader(headers, "authentication.subject.id");

	  if (value == null)
	  {
		value = ApiUtil.getHeader(headers, "Authorization");
		return getUsername(value);
	  }
	  else
	  {
		return value;
	  }
	}

	/**
	 * Expects a Basic credential with a colon after decoding. Example: "Basic YWxpY2U6c2VjcmV0"
	 * decodes to "alice:secret" and returns "alice".
	 */
	public static String getUsername(String authzHeader)
	{
	  if (authzHeader == null)
	  {
		return null;
	  }
	  String basicLabel = "Basic ";
	  // The "Basic " prefix, in any letter case, is required and dropped.
	  if (!authzHeader.regionMatches(true, 0, basicLabel, 0, basicLabel.length()))
	  {
		return null;
	  }
	  authzHeader = authzHeader.substring(basicLabel.length());
	  authzHeader = Decoder.decodeToString(authzHeader);
	  int index = authzHeader.indexOf((int)':');
	  return (index < 0) ? null : authzHeader.substring(0,index);
	}
	
	public static File getGroupsDir()
	{
	  // The groups directory sits under VDISTDIR and is created when absent.
	  File groupsDir = Config.getVDir("VDISTDIR");
	  groupsDir = new File(groupsDir,"groups");
	  if (!groupsDir.exists())
	  {
		groupsDir.mkdirs();
		groupsDir.mkdir();
	  }
	  return groupsDir;
	}

	/**
	 * Returns rather than throws, so the caller writes the throw; the status is always 500.
	 */
	public static WebApplicationException createWebApplicationException(String errorMessage)
  {
	  ServerError error = new ServerError(errorMessage);
	  Trace.error(error.getMessage());
	  return new WebApplicationException(Response
	    .status(Response.Status.INTERNAL_SERVER_ERROR)
	    .entity(new ApiResponse<Object>(error))
	    .type(MediaType.APPLICATION_JSON)
	    .build());
  }
	
	public static void throwWebApplicationException(Response response, String errorMessage) throws WebApplicationException
  {
	  String remoteErrors = getRemoteErrors(response);
	  // No separator is added, so errorMessage should end with its own space or punctuation, e.g.
	  // "Deploy failed. " plus "Error: x Code: 3. ".
	  throw createWebApplicationException(errorMessage+remoteErrors);
  }

	/**
	 * A String or byte[] entity is parsed as an ApiResponse; unparseable text is appended raw.
	 * Null or other entity types give "".
	 */
	public static String getRemoteErrors(Response response)
  {
	  StringBuffer remoteErrors = new StringBuffer("");

	  if (response.getEntity() != null)
	  {
	    ApiResponse<ApiError> apiResponse = null;
	    
	    if (response.getEntity() instanceof String)
	    {
	      String error = (String)response.getEntity();
	      
	      ObjectMapper mapper = new ObjectMapper();
	      try
        {
          apiResponse = (ApiResponse<ApiError>)mapper.readValue(error, ApiResponse.class);
        }
        catch (Exception e)
        {
          remoteErrors.append(error);
        }
	    }
	    else if (response.getEntity() instanceof byte[])
	    {
	      byte[] error = (byte[])response.getEntity();
        
        ObjectMapper mapper = new ObjectMapper();
        try
        {
          apiResponse = (ApiResponse<ApiError>)mapper.readValue(error, 0, error.length, ApiResponse.class);
        }
        catch (Exception e)
        {
          // The bytes are decoded with the platform default charset.
          remoteErrors.append(new String(error));
        }
	    }
	    else if (response.getEntity() instanceof ApiResponse)
	    {
	      apiResponse = (ApiResponse<ApiError>)response.getEntity();
	    }
	    
	    if (apiResponse != null && apiResponse.getErrors() != null)
	    {
        Collection<ApiError> errors = apiResponse.getErrors();
        
        for(ApiError error : errors)
        {
          // Each error becomes "Error: <message> Code: <code>. ".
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
	 * typeRef drives deserialization; type.cast then throws ClassCastException on mismatch and
	 * passes a null result through.
	 */
	public static <T> T getApiResponseResult(
	  Response response,
	  TypeReference<?> typeRef,
	  Class<T> type) throws IOException
  {    
	  ObjectMapper mapper = new ObjectMapper();
	  ApiResponse<?> apiResponse = null;
    if (response.getEntity() instanceof String)
    {
      apiResponse = (ApiResponse<?>)mapper.readValue((String)response.getEntity(), typeRef);
    }
    else if (response.getEntity() instanceof byte[])
    {
      byte[] bytes = (byte[])response.getEntity();
      apiResponse = (ApiResponse<?>)mapper.readValue(bytes, 0, bytes.length, typeRef);
    }
    // Only String and byte[] entities are read; an entity that is already an ApiResponse also
    // lands here.
    if (apiResponse == null)
    {
      throw new IOException("Unexpected entity type: " + response.getEntity());
    }
    return type.cast(apiResponse.getResult());
  }

	public static Response createOKResponse()
  {
	  return Response.ok().build();
  }

	public static Response createNoContentResponse()
  {
	  return Response.noContent().build();
  }
}
