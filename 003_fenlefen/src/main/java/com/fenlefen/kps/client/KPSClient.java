/*
 * REST client for KPS built on the Jersey rootWebResource inherited from NodeManagerClient. Each
 * call adds store and object ids as path segments and exchanges JSON. createEnvironment PUTs a
 * serialised environment at the root. The createStoreObject overloads PUT to store/objectId or
 * POST to the store. readStoreObjects GETs a range of objects, and update and delete address a
 * single object by store and object id.
 */
package com.fenlefen.kps.client;

import com.sun.jersey.api.client.WebResource;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.kps.Environment;
import com.fenlefen.kps.json.EnvironmentS;

import java.util.Map;

public class KPSClient extends NodeManagerClient
{
  
  
  public KPSClient(String url, String username, String password, String trustStoreFilename, String trustStorePassword, boolean debug)
      throws NodeManagerAPIException
    {
      super(url, username, password, trustStoreFilename, trustStorePassword, debug);
    }

  public KPSClient(String url, String username, String password, boolean debug)
      throws NodeManagerAPIException
    {
      super(url, username, password, debug);
    }
  
  public KPSClient(String url, String username, String password)
      throws NodeManagerAPIException
    {
      // Passes null trust store settings and debug off to the six-argument constructor.
      super(url, username, password, null, null, false);
    }
  
  public void createEnvironment(Environment env)
  {
    // Wraps the environment in EnvironmentS, the form sent as the JSON request body.
    EnvironmentS envs = new EnvironmentS(env);
    WebResource.Builder builder = rootWebResource.type("application/json")
            .accept("application/json");

    builder.put(envs);
  }
  
  public Map<String,Object>[] createStoreObject(String storeId, String objectId, Map<String,Object> object)
  {
    WebResource.Builder builder = rootWebResource.path(storeId).path(objectId).type("application/json")
            .accept("application/json");
    // The body is read as an array of maps, and the raw Map[] class is assigned to the generic
    // array type unchecked.
    Map<String,Object>[] response = builder.put(Map[].class, object);
    return response;
  }
  
  public Map<String,Object>[] createStoreObject(String storeId, Map<String,Object> object)
  {
    WebResource.Builder builder = rootWebResource.path(storeId).type("application/json")
            .accept("application/json");
    
    // POSTs with no object id in the path, unlike the overload above, which PUTs to a named
    // object.
    Map<String,Object>[] response = builder.post(Map[].class, object);
    
    return response;
  }
  
  public Map<String,Object>[] readStoreObjects(String storeId, int start, int end)
  {
    // The bounds go into a Range header, e.g. start 0 and end 999 give "items=0-999".
    String range = "items=" + start + "-" + end;
    WebResource.Builder builder = rootWebResource.path(storeId).header("Range", range)
            .accept("application/json");
    
    Map<String, Object>[] response = builder.get(Map[].class);
    
    return response;
  }
  
  public void updateStoreObject(String storeId, String objectId, Map<String,Object> object)
  {
    WebResource.Builder builder = rootWebResource.path(storeId).path(objectId).type("application/json")
            .accept("application/json");
    
    // The response body is not read. Jersey's void put throws UniformInterfaceException when the
    // status is 300 or above.
    builder.put(object);
  }
  
  public void deleteStoreObject(String storeId, String objectId)
  {
    WebResource.Builder builder = rootWebResource.path(storeId).path(objectId).type("application/json")
            .accept("application/json");
    
    // As with update, the object is addressed only by its store id and object id path segments.
    builder.delete();
  }
}
