/*
 * Caches the bytes of a resource set by location and answers schema and entity lookups from them
 * for Xerces, the Eclipse XSD model and JAXP. Once init has filled the cache from the repository,
 * resolution tries the local locations first. It then tries the resource sets of system schemas,
 * linked in by namespace as they are needed, so a schema can pull in its dependencies
 * transitively. The instance also acts as a Source whose stream is the bytes at its system id.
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

public class ResourceSetCache implements XMLEntityResolver, XSDSchemaLocationResolver, Source {
   /**
    * Keyed by the location string that each resource was cached under.
    */
   protected Map<String, ResourceHolder> locations = new HashMap<>();
   protected ResourceCache cache;

   /**
    * Resource sets linked in by target namespace, filled lazily by syncGlobal.
    */
   private Map<String, ResourceSetCache> globalCaches = new HashMap<>();
   private String systemId;
   
   public void init(ResourceCache cache, ResourceSet rs) {
     init(cache, rs, null);
   }

   public void init(ResourceCache cache, ResourceSet rs, String primaryResourceID) {
      this.cache = cache;

      Trace.debug("Loading Resources from Resource Set: " + rs.id);
      Trace.indentEnter();

      for (String id : rs.urimapIDs) {
         URIMap map = cache.rm.getURIMapForID(id);
         Payload p = cache.rm.getResource(map);
         cache(map.location.toString(), p);
         // systemId takes the first location, or the location of primaryResourceID when one is
         // given; init leaves it alone once an earlier init or setSystemId has set it.
         if (systemId == null && (primaryResourceID == null || primaryResourceID.equals(id)))
           systemId = map.location.toString();
      }
      Trace.indentLeave();
   }

   protected void cache(String loc, Payload p) {
      Trace.debug("Caching: '" + loc + "' -> " + p.fingerprint);
      // A later resource at the same location replaces the earlier one.
      locations.put(loc, new ResourceHolder(
            loc, p.encoding, p.data, p.fingerprint, p.type
      ));
   }

   public ResourceHolder getResourceHolderForLocation(String url) {
      return getResourceHolderForLocation(url, new HashSet<>());
   }

   private ResourceHolder getResourceHolderForLocation(String url, Set<ResourceSetCache> visited) {
      // The visited set stops cycles between linked caches, so each cache is searched at most once
      // per lookup.
      if (!visited.add(this))
         return null;
      ResourceHolder rh = locations.get(url);
      // Local entries win; linked caches are searched in HashMap order, each through its own
      // links once, and the first hit is returned.
      if (rh == null) {
         // try our global cache.
         for (ResourceSetCache rsc : globalCaches.values()) {
            rh = rsc.getResourceHolderForLocation(url, visited);
            if (rh != null)
               break;
         }
      }
      return rh;
   }
   
   /**
    * Adapts the Xerces result into a SAX InputSource, copying the system id, stream, encoding and
    * public id.
    */
   public InputSource resolveEntity (String ns, String publicId, String systemId, String baseUri) {
      XMLInputSource xis = resolve(ns, publicId, systemId, baseUri);
      InputSource is = null;
      if (xis != null) {
         is = new InputSource();
         is.setSystemId(xis.getSystemId());
         is.setByteStream(xis.getByteStream());
         is.setEncoding(xis.getEncoding());
         is.setPublicId(xis.getPublicId());
      }
      return is;
   }

   public XMLInputSource resolveEntity(XMLResourceIdentifier ri) {
      return resolve(ri.getNamespace(), ri.getPublicId(), ri.getExpandedSystemId(), ri.getBaseSystemId());
   }

   /**
    * Resolves a schema dependency from the cached resources. When no systemId is given,
    * the namespace is used to locate the corresponding target schema if one exists.
    */
   private XMLInputSource resolve(String ns, String publicId, String systemId, String baseUri) {
      String loc = systemId;
      
      // A null namespace is treated as the no-namespace key, the empty string.
      if (ns == null)
         ns = "";

      Trace.debug("ResourceSetCache resolving entity, loc: '" + loc + "', ns: {" + ns + "}");
      if (loc == null) {
         // Without a system id, a resource cached under the namespace itself is used before the
         // system schema mapping is consulted.
         if (locations.containsKey(ns)){
            loc = ns;
         } else {
            loc = cache.mapTargetNamespaceToLocation(ns);
            if (loc != null) {
               // then we associate its resource set into our global resource set dependencies
               // to allow transitive resolution of dependent schemas.
               syncGlobal(ns);
            }
         }
      }
      if (loc != null) {
         ResourceHolder schemaHolder = getResourceHolderForLocation(loc);
         if (schemaHolder != null) {
            // The fingerprint becomes the public id and the cached location becomes the system id,
            // with a fresh stream over the bytes on each call.
            XMLInputSource src = new XMLInputSource(
                  schemaHolder.confID,
                  schemaHolder.loc,
                  baseUri,
                  new ByteArrayInputStream(schemaHolder.data),
                  schemaHolder.encoding
            );
            return src;
         }
      }
      Trace.error("Couldn't locate a schema from the cached Resource Set for location: '" +
            systemId + "', namespace: {" + ns + "}");
      return null;
   }

   public String resolveSchemaLocation(XSDSchema xsdSchema, String namespaceURI, String schemaLocationURI) {
      // An explicit location is resolved against the schema's own location.
      if (schemaLocationURI != null) 
         return ResourceCache.expand(xsdSchema.getSchemaLocation(), schemaLocationURI);
      else {
         String loc = cache.mapTargetNamespaceToLocation(namespaceURI);
         if (loc != null) {
            syncGlobal(namespaceURI);
            return loc;
         }
      }
      // With no mapping, the namespace itself is returned as the location.
      return namespaceURI;
   }
   
   private void syncGlobal(String namespaceURI) {
      ResourceSetCache rsc = globalCaches.get(namespaceURI);
      // Links a namespace's resource set once; repeat calls keep the first link.
      if (rsc == null)
         globalCaches.put(namespaceURI, cache.getResourceSetForTargetNamespace(namespaceURI));
   }

   @Override
   public void setSystemId(String systemId) {
      this.systemId = systemId;
   }

   @Override
   public String getSystemId() {
      return systemId;
   }
   
   public InputStream getByteStream() {
      // Expects systemId to name a cached location; each call opens a new stream.
      return new ByteArrayInputStream(locations.get(systemId).data);
   }
}
