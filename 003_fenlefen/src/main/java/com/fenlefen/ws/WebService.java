/*
 * Builds an in-memory model of one web service entity: its attributes, child WSDL documents and
 * child schemas. It then parses the WSDL and configures a schema container. configure must run
 * first. buildWebService fills the maps and primaryWSDLURL, then creates the WSDLDocument with an
 * ESWSDLLocator over this object, which reads those maps back during the parse. buildSchemaContext
 * then uses the parsed document. The class also acts as a Xerces entity resolver that answers
 * schema lookups from the same maps.
 */
package com.fenlefen.ws;

import com.sun.org.apache.xerces.internal.xni.XMLResourceIdentifier;
import com.sun.org.apache.xerces.internal.xni.XNIException;
import com.sun.org.apache.xerces.internal.xni.parser.XMLEntityResolver;
import com.sun.org.apache.xerces.internal.xni.parser.XMLInputSource;
import com.fenlefen.circuit.schema.SchemasContainer;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.trace.Trace;
import com.fenlefen.wsdl.WSDLDocument;
import com.fenlefen.xsd.SchemaWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Define a simple model for the Web Service configured in the entitystore.
 * 
 */
public class WebService implements XMLEntityResolver{
	
	/**
	 * Shared factory that turns the web service's key into the portable key held in id.
	 */
	private static PortableESPKFactory keyFactory = PortableESPKFactory.newInstance();
	public static final String WEBSERVICE_CONTEXT_PROP = "webservice.context";

	private String name;
	private ESPK id;
	private String createdBy;
	private long createdOn;
	private String version;
	
	/**
	 * Uri of the child WSDL named by primaryWSDL; it stays null when the service has no child
	 * WSDLs. ESWSDLLocator reads it directly as the base URI.
	 */
	protected String primaryWSDLURL;
	
	/**
	 * Child WSDLs keyed by their uri attribute; a later WSDL with the same uri replaces the
	 * earlier one here and in wsdlEntities.
	 */
	private Map<String,WSDLHolder> wsdls = new HashMap<String,WSDLHolder>();
	private Map<String,Entity> wsdlEntities = new HashMap<String,Entity>();
	/**
	 * schemas is keyed by each schema's URL and locations by its location attribute, so a lookup
	 * can match either one.
	 */
	private Map<String,SchemaHolder> schemas = new HashMap<String,SchemaHolder>();
	private Map<String,SchemaHolder> locations = new HashMap<String,SchemaHolder>();
	
	private WSDLDocument doc;
	private SchemasContainer sc;
	
	public String toString() {
		return getName()+" [ESPK:"+id+"]";
	}
	
	/**
	 * Reads the web service entity and its WSDL and Schema children into the maps, then parses the
	 * WSDL. The maps must be filled first, because the locator and this resolver read from them
	 * during the parse.
	 */
	public void buildWebService(EntityStore es, ESPK wspk) throws EntityStoreException {
		Entity e = es.getEntity(wspk);
		
		name = e.getStringValue("name");
		createdBy = e.getStringValue("createdBy");
		createdOn = e.getLongValue("createdOn");
		version = e.getStringValue("version");
		id = keyFactory.createPortableESPK(es,wspk);
		
		ESPK pwsdl = null;

		Collection<ESPK> wsdlPKs = es.listChildren(wspk, es.getTypeForName("WSDL"));
		// primaryWSDL is read only when child WSDLs exist, so a service without them never reads
		// that field.
		if(wsdlPKs.size()>0) 
			pwsdl = e.getReferenceValue("primaryWSDL");
	
		for(ESPK pk : wsdlPKs) {
			Entity wsdle = es.getEntity(pk);
			String uri = wsdle.getStringValue("uri");
			WSDLHolder wsdl = new WSDLHolder(uri, null, wsdle.getBinaryValue("wsdl"));
			wsdls.put(uri, wsdl);
			wsdlEntities.put(uri, wsdle);
			// The primary match compares entity keys, so primaryWSDLURL becomes the uri of
			// whichever child has the referenced key.
			if(wsdle.getPK().equals(pwsdl))
				primaryWSDLURL = uri;
		}
		
		// a web service with child WSDLs must have a primaryWSDL that refers to one of them
		if ((wsdlPKs.size()>0) && (primaryWSDLURL==null))
			throw new EntityStoreException("WebService ["+wspk+"] misconfigured - primaryWSDL ["+pwsdl+"] does not refer to a child WSDL");

		for(ESPK pk : es.listChildren(wspk, es.getTypeForName("Schema"))) {
			Entity schemaEntity = es.getEntity(pk);
			String url = schemaEntity.getStringValue("URL");
			String location = schemaEntity.getStringValue("location");
			// Schema contents are stored as text and always given utf-8, which getBytes then uses
			// to encode them.
			SchemaHolder schema = new SchemaHolder(url,"utf-8",schemaEntity.getStringValue("contents"),pk);
			locations.put(location, schema);
			schemas.put(url,schema);
		}
		try {
			ESWSDLLocator locator = new ESWSDLLocator(this);
			doc = new WSDLDocument(locator,this);
		} catch(Throwable t) {
			Trace.error("Problem parsing wsdl",t);
			throw new EntityStoreException("Couldn't build the WSDL document for webservice "+name,t);
		}
		
	}
	
	/**
	 * Must run after buildWebService, since it reads doc. When the WSDL has no schema, the
	 * container is created but left unconfigured.
	 */
	private void buildSchemaContext(EntityStore es,ESPK wsPK) throws EntityStoreException {
		try {
			sc = new SchemasContainer();
			SchemaWrapper sw = doc.getSchema();
			if(sw != null) sc.configure(es, wsPK, sw.getSystemId());
			else Trace.debug("No schemas found in WSDL, so no schema context to configure");
		} catch (Throwable t) {
			throw new EntityStoreException("Couldn't build the Schema Context for webservice '" + name + "'",t);
		}
		
	}
	
	/**
	 * Keeps the required order: build the model and parse, then configure the schema context.
	 */
	public void configure(EntityStore es, ESPK pk) throws EntityStoreException{
		buildWebService(es, pk);
		buildSchemaContext(es, pk);
	}
	
	
	public WSDLDocument getWSDLDocument() {
		return doc;
	}
	
	public SchemaWrapper getSchema() {
		return doc.getSchema();
	}
	
	/**
	 * Null until configure has found a primary WSDL.
	 */
	public byte[] getPrimaryWSDL() {
		return ((primaryWSDLURL==null)?null:wsdls.get(primaryWSDLURL).getWSDL());
	}
	
	public String getPrimaryWSDLURL() {
		return primaryWSDLURL;
	}
	
	protected WSDLHolder getPrimaryWSDLHolder() {
		return ((primaryWSDLURL==null)?null:wsdls.get(primaryWSDLURL));
	}
	
	public WSDLHolder getWSDLHolderForLocation(String url) {
		return wsdls.get(url);
	}
	
	public Map<String,WSDLHolder> getWSDLs() {
		return wsdls;
	}
	
	public Map<String,Entity> getWSDLEntities() {
		return wsdlEntities;
	}
	
	public Entity getEntityForWSDL(String url) {
		return wsdlEntities.get(url);
	}
	
	
	
	/**
	 * Location matches take priority; a key present in both maps returns the holder stored under
	 * location.
	 */
	public SchemaHolder getSchemaHolderForLocation(String url) {
		SchemaHolder h = locations.get(url);
		if(h != null) return h;
		return schemas.get(url);
	}
	

	public String getName() {
		return name;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getCreatorName() {
		return createdBy;
	}
	
	public long getCreationTimeMillis() {
		return createdOn;
	}
	
	public ESPK getId() {
		return id;
	}

	/**
	 * Looks a schema up among the loaded schemas, using the expanded system ID as the key or, when
	 * that is absent, the namespace.
	 */
	public XMLInputSource resolveEntity(XMLResourceIdentifier resourceIdentifier)
		throws XNIException, IOException {
		Trace.debug("WebService::resolveEntity("+resourceIdentifier+")");
		URI location;
        try
        {
        	if (resourceIdentifier.getExpandedSystemId() == null){
        		location = new URI(resourceIdentifier.getNamespace());
        	} else {
        		location = new URI(resourceIdentifier.getExpandedSystemId());
        	}
        }
        catch (URISyntaxException e)
        {
        	Trace.debug("resolveEntity: URI syntax error", e);
        	throw new IOException(e.getMessage());
        }
        
        // The lookup uses the URI's string form, so it must equal a stored location or URL
        // exactly.
        SchemaHolder schemaHolder = getSchemaHolderForLocation(location.toString());
        
		if(schemaHolder != null) {
	
			XMLInputSource src = new XMLInputSource(resourceIdentifier);
			src.setPublicId(location.toString());
			// The system ID becomes the schema entity's key rather than its URL, while the public
			// ID keeps the requested location.
			src.setSystemId(schemaHolder.getPK().toString());
			src.setEncoding(schemaHolder.getEncoding());
			src.setByteStream(new ByteArrayInputStream(schemaHolder.getBytes()));
			
			return src;
		}
		
		
		Trace.error("The "+location+" schema has not been loaded into the "
				+ "entitystore");
		// Returning null leaves resolution of a schema that is not in the maps to the parser.
		return null;
	}

	/**
	 * Drops the parsed document and schema container while the maps and attributes stay. getSchema
	 * reads doc, so it needs to be called before dispose.
	 */
	public void dispose() {
		doc = null;
		sc = null;
	}

	public SchemasContainer getSchemaContext() {
		return sc;
	}
}
