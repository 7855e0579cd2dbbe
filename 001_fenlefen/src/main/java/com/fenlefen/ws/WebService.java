/*
 * Builds one web service from its entity store record: it reads the name, resource set id and
 * version, loads that resource set into this cache, and then resolves the service definition. A
 * TransformPipe built over the parsed WSDL can rewrite the cached WSDL bytes, and the service is
 * then looked up by the name that the pipe reports. dispose drops only the parsed document.
 */
package com.fenlefen.ws;

import com.fenlefen.client.manager.actions.services.SystemWSPolicies;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.rr.ResourceSet;
import com.fenlefen.wsdl.Service;

import java.util.HashMap;
import java.util.Map;

public class WebService extends WSResourceSetCache
{
  private Service service;
  private String name;
  private ESPK id;
  private String version;
  private String resourceSetID;
  private Map<String, Entity> wsdlEntities = new HashMap<String, Entity>();

  /**
   * When clientTransform is true, each location returned by the transform gets a new holder with
   * the same location, encoding, id and type but the transformed bytes.
   */
  public WebService(ResourceCache rc, EntityStore es, ESPK wspk, SystemWSPolicies wspd, boolean clientTransform) throws EntityStoreException
  {
  
    Entity e = es.getEntity(wspk);
    this.name = e.getStringValue("name");
    this.resourceSetID = e.getStringValue("resourceSetID");
    this.version = e.getStringValue("version");
    this.id = PortableESPK.toPortableKey(es, wspk);
    ResourceSet rs = rc.rm.getResourceSet(this.resourceSetID);
    // init must come before the pipe is created, because the pipe is given this.doc.
    init(rc, rs);

    TransformPipe p = new TransformPipe(es, e, this.doc, wspd);

    if (clientTransform) {
      Map<String, byte[]> defs = p.transform(this.doc);
      for (String loc : defs.keySet()) {
        ResourceHolder rh = this.locations.get(loc);
        this.locations.put(loc, new ResourceHolder(
                rh.loc, rh.encoding, defs.get(loc), rh.confID, rh.type));
      }
    }
    // The service is looked up after any rewrite, using the pipe's service name and not the entity
    // name.
    this.service = this.doc.getWebService(p.getServiceName());
  }

  public WebService(ResourceCache rc, EntityStore es, ESPK wspk, SystemWSPolicies wspd) throws EntityStoreException
  {
    // Defaults to applying the client transform.
    this(rc, es, wspk, wspd, true);
  }

  public String toString() {
    return getName() + " [ESPK:"+id+"]";
  }
  
  public Service getService() {
    return this.service;
  }

  public byte[] getPrimaryWSDL() {
    return (this.primaryWSDLURL == null) ? null : this.locations
            .get(this.primaryWSDLURL).data;
  }

  public String getPrimaryWSDLURL() {
    return this.primaryWSDLURL;
  }
  
  public Map<String, Entity> getWSDLEntities() {
    return wsdlEntities;
  }
  
  public Entity getEntityForWSDL(String url) {
    return wsdlEntities.get(url);
  }
  
  public String getName(){
    return name;
  }
  
  
  public void dispose() {
    // Only the parsed document is released; the cached locations and the service are kept.
    doc = null;
  }

  public ESPK getId() {
    return id;
  }

  public String getVersion() {
    return version;
  }

 
}
