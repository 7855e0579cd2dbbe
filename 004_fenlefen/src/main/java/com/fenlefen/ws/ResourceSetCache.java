/*
 * Caches the resources of one resource set in memory, keyed by location and by fingerprint, and
 * serves them to Xerces entity resolution and XSD schema-location resolution. init fetches each
 * URI map's payload from the ResourceCache repository and records a system ID for the primary
 * resource. Lookups that miss locally fall through to per-namespace caches in globalCaches, which
 * syncGlobal fills when a namespace is mapped to a location.
 */
package com.fenlefen.ws;

import com.fenlefen.rr.Payload;
import com.fenlefen.rr.ResourceSet;
import com.fenlefen.rr.URIMap;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;

import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.util.XSDSchemaLocationResolver;
import org.xml.sax.InputSource;

public class ResourceSetCache implements XMLEntityResolver, XSDSchemaLocationResolver, Source
{
	public ResourceSetCache () 
	{}
	
	public void init (ResourceCache cache, ResourceSet rs)
	{ init (cache, rs, null); }
	
	/**
	 * Must run before any resolution, since it sets cache. Example: with urimapIDs [a, b] and
	 * primaryResourceID b, systemId stays null at a and takes b's location; with no primary ID it
	 * takes a's location.
	 */
	public void init (ResourceCache cache, ResourceSet rs, String primaryResourceID)
	{
		this.cache = cache;
		
		if (Trace.isDebugEnabled ()) Trace.debug ("Loading Resources from Resource Set: " + rs.id);
		// The finally block restores trace indentation even when loading a resource throws.
		Trace.indentEnter ();
		try
		{
			for (String id : rs.urimapIDs)
			{
				URIMap map = cache.rm.getURIMapForID (id);
				Payload p = cache.rm.getResource (map);
				cache (map.location.toString (), p);
				if ((this.systemId == null) && ((primaryResourceID == null) || (primaryResourceID.equals (id))))
					this.systemId = map.location.toString ();
			}
		}
		finally { Trace.indentLeave (); }
	}

	/**
	 * Both maps get the same holder; a later payload at the same location or with the same
	 * fingerprint replaces the earlier entry.
	 */
	protected void cache (String loc, Payload p)
	{
		Trace.debug ("Caching: '" + loc + "' -> " + p.fingerprint);
		ResourceHolder rh = new ResourceHolder (loc, p.encoding, p.data, p.fingerprint, p.type);
		locations.put (loc, rh);
		resourceHolderByFingerprint.put (p.fingerprint, rh);
	}
	
	public ResourceHolder getResourceHolderForLocation (String url)
	{ return getResourceHolderForLocation (url, new HashSet<ResourceSetCache> ()); }
	
	private ResourceHolder getResourceHolderForLocation (String url, Set<ResourceSetCache> visited)
	{
		// add returns false for a cache already searched, which stops the recursion from looping
		// between caches that reach each other through globalCaches.
		if (!visited.add (this)) return null;
		
		ResourceHolder rh = locations.get (url);
		
		if (rh == null)
		{
			for (ResourceSetCache rsc : globalCaches.values ())
				if ((rh = rsc.getResourceHolderForLocation (url, visited)) != null) break;
		}
		
		return rh;
	}
	
	public ResourceHolder getResourceHolderForFingerprint (String fingerprint)
	{ return getResourceHolderForFingerprint (fingerprint, new HashSet<ResourceSetCache> ()); }
	
	private ResourceHolder getResourceHolderForFingerprint (String fingerprint, Set<ResourceSetCache> visited)
	{
		// A null fingerprint is never looked up and yields null.
		if (fingerprint == null || !visited.add (this)) return null;
		
		ResourceHolder rh = resourceHolderByFingerprint.get (fingerprint);
		
		if (rh == null)
		{
			for (ResourceSetCache rsc : globalCaches.values ())
				if ((rh = rsc.getResourceHolderForFingerprint (fingerprint, visited)) != null) break;
		}
		
		return rh;
	}
	
	public InputSource resolveEntity (String ns, String publicId, String systemId, String baseUri)
	{	
		XMLInputSource xis = resolve (ns, publicId, systemId, baseUri);
		InputSource is = null;
		if (xis != null)
		{
			is = new InputSource ();
			
			is.setSystemId (xis.getSystemId ());
			is.setByteStream (xis.getByteStream ());
			is.setEncoding (xis.getEncoding ());
			is.setPublicId (xis.getPublicId ());
		}
		
		return is;
	}
	
	public XMLInputSource resolveEntity (XMLResourceIdentifier ri)
	{	return resolve (ri.getNamespace(), ri.getPublicId(), ri.getExpandedSystemId(), ri.getBaseSystemId()); }
	
	private XMLInputSource resolve (String ns, String publicId, String systemId, String baseUri)
	{
		String loc = systemId;
		if (ns == null) ns = ""; // namespace may be null
		
		Trace.debug ("ResourceSetCache resolving entity, loc: '" + loc + "', ns: {" + ns + "}");
		
		// With no system ID the namespace serves as the location: first as a direct key in this
		// cache, else mapped through the ResourceCache, in which case the namespace's own cache is
		// registered for the lookup below.
		if (loc == null)
		{
			if (locations.containsKey (ns))
				loc = ns;
			else
			{
				loc = cache.mapTargetNamespaceToLocation (ns);
				
				if (loc != null) syncGlobal (ns);
			}
		}
		
		if (loc != null)
		{	
			ResourceHolder schemaHolder = getResourceHolderForLocation (loc);
		
			if (schemaHolder != null)
			{
				// Each call wraps the cached bytes in a new stream, so the same resource can be
				// resolved repeatedly.
				return new XMLInputSource(schemaHolder.confID, schemaHolder.loc, baseUri, new ByteArrayInputStream(schemaHolder.data), schemaHolder.encoding);
			}
		}
		
		Trace.debug ("Couldn't locate a schema from the cached Resource Set for location: '" + systemId + "', namespace: {" + ns + "}");
		
		return null;
	}
	
	public String resolveSchemaLocation (XSDSchema xsdSchema, String namespaceURI, String schemaLocationURI)
	{
		// An explicit location is expanded against the including schema's location; otherwise the
		// namespace is mapped, and if that fails the namespace URI itself is returned.
		if (schemaLocationURI != null)
			return ResourceCache.expand(xsdSchema.getSchemaLocation(), schemaLocationURI);
		
		String loc = cache.mapTargetNamespaceToLocation (namespaceURI);
		
		if (loc != null)
		{
			syncGlobal (namespaceURI);
			return loc;
		}

		return namespaceURI;
	}
	
	private void syncGlobal (String namespaceURI)
	{
		ResourceSetCache rsc = globalCaches.get (namespaceURI);
			
		// At most one cache is registered per namespace; an existing entry is kept.
		if(rsc == null)
			globalCaches.put(namespaceURI, cache.getResourceSetForTargetNamespace(namespaceURI));
	}
	
	public void setSystemId (String systemId)
	{ this.systemId = systemId; }
	
	public String getSystemId ()
	{ return systemId; }
	
	/**
	 * Needs systemId to name a cached location, as set by init or setSystemId.
	 */
	public InputStream getByteStream()
	{ return new ByteArrayInputStream(locations.get(systemId).data); }

	protected Map<String, ResourceHolder> locations = new HashMap<String, ResourceHolder>();
	protected Map<String, ResourceHolder> resourceHolderByFingerprint = new HashMap<String, ResourceHolder> ();
	
	protected ResourceCache cache;
	
	private Map<String, ResourceSetCache> globalCaches = new HashMap<String, ResourceSetCache>();
	
	private String systemId;
}
