/*
 * Maps each system schema's target namespace both to its location and to a ResourceSetCache loaded
 * with that schema's resource set. Both maps are built once, at construction, so that schema
 * resolution can fall back on them by namespace.
 */
package com.fenlefen.ws;

import com.fenlefen.rr.ResourceRepository;
import com.fenlefen.rr.util.ResourceFinder;
import com.fenlefen.trace.Trace;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class ResourceCache {
   private Map<String, String> ns2loc = new HashMap<>();
   private Map<String, ResourceSetCache> ns2rs = new HashMap<>();
   public final ResourceRepository rm;

   public ResourceCache(ResourceRepository rm) {
      this.rm = rm;
      // rm is assigned first, because each ResourceSetCache built here reads the repository
      // through this cache.
      setupSchemaMapping();
   }
   
   private void setupSchemaMapping() {
      for (ResourceFinder.SystemSchema ss : ResourceFinder.getSystemSchemas(rm)) {
         Trace.debug("Recording system location mapping for schema target namespace: " +
               ss.targetNamespace + " -> " + ss.location);
         // A namespace seen twice keeps its last location and its last resource set.
         ns2loc.put(ss.targetNamespace, ss.location);
         
         ResourceSetCache rsc = new ResourceSetCache();
         rsc.init(this, ss.resourceSet);  // resource transitive dependencies
         ns2rs.put(ss.targetNamespace, rsc);
      }
   }
   
   public String mapTargetNamespaceToLocation(String namespaceURI) {
      return ns2loc.get(namespaceURI);
   }
   
   public ResourceSetCache getResourceSetForTargetNamespace(String namespaceURI) {
      return ns2rs.get(namespaceURI);
   }
   
   public static String expand(String base, String literal ) {
      URI relative = ResourceRepository.toURI(literal);
      URI context = ResourceRepository.toURI(base);
      return context.resolve(relative).toString();
  }

}
