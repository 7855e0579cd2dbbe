/*
 * Parses the WSDL of a cached resource set and adds each schema embedded in that WSDL to the same
 * location cache, keyed by its target namespace. init runs the parent setup first, then createDoc,
 * then setupSchemas, because setupSchemas reads the definitions held in doc. The first location
 * cached with a wsdl payload becomes the primary WSDL, and the getters read it back from the
 * shared locations map.
 */
package com.fenlefen.ws;

import com.fenlefen.common.xml.XmlTransformerCache;
import com.fenlefen.rr.Payload;
import com.fenlefen.rr.ResourceSet;
import com.fenlefen.trace.Trace;
import com.fenlefen.wsdl.WSDLDocument;
import com.fenlefen.wsdl.WSDLUtils;
import com.fenlefen.xsd.SchemaWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.wsdl.Definition;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class WSResourceSetCache extends ResourceSetCache   {

    protected WSDLDocument doc;
    protected String primaryWSDLURL;
  
    public void init(ResourceCache rc, ResourceSet rs, String resourceSetID) {
      super.init(rc, rs, resourceSetID);
      // createDoc has to run before setupSchemas, which reads the parsed definitions from doc.
      createDoc();
      setupSchemas();
    }
  
    protected void createDoc() {
      // Any Throwable, including errors, is logged and rethrown as an unchecked exception, so init
      // stops instead of going on with a null doc.
      try {
        ESWSDLLocator locator = new ESWSDLLocator(this);
        this.doc = new WSDLDocument(locator, this);
      } catch (Throwable t) {
        Trace.error("Problem parsing wsdl", t);
        throw new RuntimeException("Couldn't build the WSDL document", t);
      } 
    }
  
    public byte[] getPrimaryWSDL() {
      // Returns null until a WSDL payload has been cached; otherwise returns the bytes stored for
      // the primary location.
      return (this.primaryWSDLURL == null) ? null : this.locations.get(this.primaryWSDLURL).data;
    }
  
    public String getPrimaryWSDLURL() {
      return this.primaryWSDLURL;
    }
  
    public WSDLDocument getWSDLDocument() {
      return this.doc;
    }
  
    private void setupSchemas() {
      // Every inline schema of every definition reached from the root becomes its own cache entry.
      for (Definition def : WSDLUtils.getAllDefinitions(this.doc.getDefinitions())) {
        for (Element s : WSDLUtils.getSchemas(def)) {
          // An absent attribute comes back as an empty string, which is logged as no target
          // namespace but is still used as the key.
          String ns = s.getAttribute("targetNamespace");
          Trace.debug("Caching internal WSDL schema for namespace '" + ((ns.length() > 0) ? ns : "<no target namespace>") + "'");
          // put replaces any earlier entry, so when two schemas share a namespace the last one
          // serialized is kept.
          this.locations.put(ns, serializeSchema(ns, s, def));
        } 
      } 
      // The cache's system id is set only when the document has a schema.
      SchemaWrapper s = this.doc.getSchema();
      if (s != null)
        setSystemId(s.getSystemId()); 
    }
  
    private ResourceHolder serializeSchema(String namespace, Element elem, Definition def) {
      // A schema with content beyond imports or annotations gets the enclosing definition's
      // namespaces added before it is written out.
      if (!WSDLUtils.containsImportsOrAnnotationsOnly(elem))
        elem = WSDLUtils.addNamespacesFromDefinition(elem, def); 
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // The transformer is borrowed from a shared cache, and the finally block releases it on both
      // the success and the failure path.
      XmlTransformerCache.CachedTransformer cachedXformer = XmlTransformerCache.get();
      Transformer t = cachedXformer.transformer;
      t.setOutputProperty("encoding", "utf-8");
      try {
        t.setOutputProperty("omit-xml-declaration", "yes");
        t.transform(new DOMSource(elem), new StreamResult(bos));
        return new ResourceHolder(def.getDocumentBaseURI(), "utf-8", bos.toByteArray(), namespace, 
            Payload.Type.schema);
      } catch (TransformerException x) {
        // A transform failure is wrapped in an IOException, and that in turn in an unchecked
        // exception.
        IOException iox = new IOException("transformer failed during write");
        iox.initCause(x);
        throw new RuntimeException(iox);
      } finally {
        XmlTransformerCache.release(cachedXformer);
      } 
    }
  
    protected void cache(String loc, Payload payload) {
      super.cache(loc, payload);
      // Only the first wsdl payload sets the primary URL; later WSDLs are cached but don't change
      // it.
      if (payload.type == Payload.Type.wsdl && this.primaryWSDLURL == null)
        this.primaryWSDLURL = loc; 
    }
    
    public ResourceHolder getPrimaryWSDLHolder(){
    	return (this.primaryWSDLURL == null) ? null : this.locations.get(this.primaryWSDLURL);
    }
  }
