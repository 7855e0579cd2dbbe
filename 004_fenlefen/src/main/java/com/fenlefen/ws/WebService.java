/*
 * Represents one configured web service: it loads the service entity's resource set into the
 * inherited cache, optionally replaces the cached WSDL bytes with the transformed client view, and
 * keeps the resulting WSDL Service for lookup.
 */
package com.fenlefen.ws;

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
	public WebService (ResourceCache rc, EntityStore es, ESPK wspk, SystemWSPolicies wspd, boolean clientTransform) 
	throws EntityStoreException
	{
		Entity e = es.getEntity (wspk);
		name = e.getStringValue ("name");
		resourceSetID = e.getStringValue ("resourceSetID");
		version = e.getStringValue ("version");
		// The portable form of the key is stored, and it is what toString and getId report.
		id = PortableESPK.toPortableKey (es, wspk);
		
		ResourceSet rs = rc.rm.getResourceSet (resourceSetID);
		init (rc, rs);
		
		TransformPipe p = new TransformPipe (es, e, doc, wspd);
		
		if (clientTransform)
		{		
			Map<String, byte[]> defs = p.transform (doc);
			// Each location returned by transform must already be cached, since its existing
			// holder supplies every field except the data.
			for (String loc : defs.keySet ())
			{
				ResourceHolder rh = locations.get (loc);
				locations.put (loc, new ResourceHolder (rh.loc, rh.encoding, defs.get (loc), rh.confID, rh.type));
			}
		}
		
		// Looked up by the service name from the operation list, whether or not the transform ran.
		service = doc.getWebService (p.getServiceName ());
	}
	
	public WebService (ResourceCache rc, EntityStore es, ESPK wspk, SystemWSPolicies wspd) throws EntityStoreException
	{ this (rc, es, wspk, wspd, true); }
	
	public String toString ()
	{ return getName () + " [ESPK:" + id + "]"; }
	
	public Service getService ()
	{ return service; }
	
	public byte[] getPrimaryWSDL ()
	{ return primaryWSDLURL == null ? null : locations.get (primaryWSDLURL).data; }

	public String getPrimaryWSDLURL ()
	{ return primaryWSDLURL; }
	
	public Map<String, Entity> getWSDLEntities ()
	{ return wsdlEntities; }
	
	public Entity getEntityForWSDL (String url)
	{ return wsdlEntities.get (url); }
	
	public String getName ()
	{ return name; }
	
	public void dispose ()
	{ doc = null; }
	
	private Service service;
	private String name;
	private ESPK id;
	private String version;
	private String resourceSetID;
	private Map<String, Entity> wsdlEntities = new HashMap<String, Entity> ();

	public ESPK getId () {
		return id;
	}

	public String getVersion() {
		return version;
	}
}
