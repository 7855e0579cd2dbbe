/*
 * Moves schema and WSDL content held in entity-store entities into a resource repository, then
 * points web services and schema validation filters at the resulting resource sets. migrate drives
 * the run: prepTypes adds the new fields and imports the repository from the destination store,
 * and loadResources reads every Schema and WSDL payload grouped by parent container. After that,
 * web services and then filters are each turned into committed resource sets. The shared map from
 * entity key to resource-set key lets a filter reuse a set already built for a web service or for
 * another filter, so web services must be migrated before filters. Old schema entities and the
 * schema cache are deleted at the end.
 */
package com.fenlefen.upgrade.es;

import com.fenlefen.client.manager.actions.services.WebServiceDeleteatron;
import com.fenlefen.common.soap.SoapBase;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.Value;
import com.fenlefen.es.util.BranchPruner;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.rr.DefaultContentRetriever;
import com.fenlefen.rr.Hasher;
import com.fenlefen.rr.RemoteResource;
import com.fenlefen.rr.ResourceRepository;
import com.fenlefen.rr.ResourceResult;
import com.fenlefen.rr.ResourceSet;
import com.fenlefen.rr.URIMap;
import com.fenlefen.rr.VersionInfo;
import com.fenlefen.rr.Versionable;
import com.fenlefen.rr.XMLPayloadParser;
import com.fenlefen.rr.es.ESResourceDAO;
import com.fenlefen.rr.util.DefaultCommitHandler;
import com.fenlefen.rr.util.RRUtils;
import com.fenlefen.rr.util.ResourceFinder;
import com.fenlefen.trace.Trace;
import com.fenlefen.upgrade.es.fivezero.AbstractEntityMigrator;
import com.fenlefen.ws.OperationList;
import com.fenlefen.ws.ResourceCache;
import com.fenlefen.ws.WSResourceSetCache;
import com.fenlefen.wsdl.Operation;
import com.fenlefen.wsdl.Service;
import com.fenlefen.wsdl.WSDLDocument;
import com.fenlefen.xsd.SchemaLoadException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Upgrades the configuration to the Resource Repository. All Schema Containers are 
 * taken, and against each those schemas are used to populate a new Resource Set. 
 */

public class MigrateToRR extends AbstractEntityMigrator {

	/**
	 * Holds one schema or WSDL payload with the location and target namespace used to find it
	 * inside its resource set; createResourceSet may later replace the location.
	 */
	private class ResourcePayload {
		public String location;
		public final byte[] data;
		public final String tns;
		public ResourcePayload(String loc, byte[] contents, String tns) {
			this.location = loc;
			this.data = contents;
			this.tns = tns;
			// With no known location the payload is named "schema:" followed by the hash of its
			// bytes, so identical payloads get the same location; createResourceSet recognises
			// this prefix when it guesses a location.
			if (location == null) {
				location = "schema:" + new Hasher().hashBlob(data);
			}
		}
	}
	
	/**
	 * Serves repository fetches from the in-memory payloads of a single container, so references
	 * between schemas in one container resolve to each other.
	 */
	private class ResourceSetCR extends DefaultContentRetriever {
		
		Map<String, ResourcePayload> resources;
		String scname;
		
		public ResourceSetCR(String sc, Collection<ResourcePayload> resources) {
			this.scname = sc;
			this.resources = new HashMap<String, ResourcePayload>();
			// Each payload is indexed under its location and, when known, also under its target
			// namespace; a later payload with the same key replaces an earlier one.
			for (ResourcePayload sp : resources) {
				this.resources.put(sp.location, sp);				
				if (sp.tns != null) {
					this.resources.put(sp.tns, sp);
				}
			}
		}

		public RemoteResource getResource(URI context, URI uri, Properties connectionDetails) {
			ResourcePayload sp = resources.get(uri.toString());
			if (sp == null) {
				for (String s : resources.keySet()) {					
					if (s == null) {
						continue;
					}
					String suri = RRUtils.toURI(s).getPath();
					if (suri == null || suri.length() == 0) {
						suri = s;
					}
					if (uri.toString().endsWith(suri)) {
						sp = resources.get(s);
						break;
					}
				}
			}
			if (sp != null) {
				return new RemoteResource(uri, sp.data, null);
			}
			// An unresolvable reference fails the whole resource-set sync with this exception,
			// naming the container.
			throw new RuntimeException(String.format("Unable to locate resource '%s' in the Schema Container '%s'", 
					uri.toString(), scname));
		}
	}

	/**
	 * Relative-path step counted by createResourceSet to measure how many levels above the
	 * referring schema a reference reaches.
	 */
	private static String BACKLINK = "../";
	
	protected EntityStore es;
	protected ShorthandKeyFinder shkf;
	
	/*  
	 * Resources of each container, keyed by the container's key
	 */
	private Map<ESPK, Map<ESPK, ResourcePayload>> resourceSets = new HashMap<ESPK, Map<ESPK, ResourcePayload>>();

	/* The Resource Repository */
	protected ResourceRepository rm;
	/**
	 * Data access over es backing rm; migrate also uses it at the end to turn resource-set ids
	 * into entity keys.
	 */
	private ESResourceDAO esdao;
	
	/* A map of all entity keys and their migrated counterpart - e.g. Web Service => Schema Node Ref */
	private Map<ESPK, String[]> map = new HashMap<ESPK, String[]>();
	
	/**
	 * System schemas from the repository keyed by target namespace; a filter whose schema URL
	 * equals one of these namespaces is wired to that system set instead of getting a new one.
	 */
	private Map<String, ResourceFinder.SystemSchema> sysSchemas = new HashMap<String, ResourceFinder.SystemSchema>();
	
	/**
	 * Built in initRR over rm; WSDL validation loads resource sets through it.
	 */
	protected ResourceCache resourceCache;
	
	/**
	 * Both flags start true and are cleared by prepTypes when the store lacks the WebService or
	 * SchemaValidationFilter type, which skips that migration step.
	 */
	protected boolean doWebServices = true;
	private boolean doSchemaValidators = true;
	
	/**
	 * Store supplying the ResourceRepository entities that prepTypes imports into es.
	 */
	private EntityStore dest;
	
	
	/**
	 * Must run before migrate, which relies on es, dest and shkf being set.
	 */
	private void init(EntityStore es, EntityStore dest) throws EntityStoreException {
		this.es = es;
		this.dest = dest;
		this.shkf = new ShorthandKeyFinder(es);
	}
	
	public void migrate() throws EntityStoreException {
		
		try {
			// A store that already has the ResourceRepository type is left untouched; an
			// UnknownTypeException from the lookup means the type is absent, so migration
			// proceeds.
			if (es.getTypeForName("ResourceRepository") != null) {
				log("Configuration has already been migrated to the Resource Repository - ignoring task");
				return;
			}
		} catch (UnknownTypeException utex) {}
		
		report("Migrating configuration to Resource Repository");
		
		// prepTypes must come first: it creates rm through initRR, which the system schema lookup
		// below needs.
		prepTypes();
		
		for (ResourceFinder.SystemSchema ss : ResourceFinder.getSystemSchemas(rm)) {
			sysSchemas.put(ss.targetNamespace, ss);
		}
				
		// Payloads are loaded before any resource set is built because createResourceSet reads
		// them from resourceSets.
		loadResources();
				
		if (doWebServices) {
			migrateWebServices();
		}
		
		// Runs after web services because filters whose schema lives inside a web service look up
		// that service's resource-set id in map.
		if (doSchemaValidators) {
			migrateSchemaValidationProcessors();
		}
		
		// Clean up schema entities inside web service definitions
		for (Entity e : shkf.getEntities("/[WebServiceRepository]/[WebServiceGroup]**/[WebService]/[Schema]")) {
			// Deleted only after both migration steps, which still read these Schema entities.
			es.deleteEntity(e.getPK());
		}
		// Delete the schema cache
		Entity schemaCache = shkf.getEntity("/[SchemaCache]");
		if (schemaCache != null) {
			new BranchPruner(es).prune(schemaCache.getPK());			
		}
		
		// Include all newly generated resources in the output
		Entity metaRefs = shkf.getEntity("/[MetaRef]");
		// Only when the store has a MetaRef entity, the key of every resource set recorded in map
		// during this run is appended to its refs list.
		if (metaRefs != null) {
			log("Detected Policy upgrade - Including newly generated resources in the output file");
			Set<String> rsids = new HashSet<String>();
			for (String[] sks : map.values()) {
				// The first element of every map value is a resource-set id; duplicates collapse
				// in the set.
				rsids.add(sks[0]);
			}			
			Collection<ESPK> respks = esdao.getPKsForResourceSets(rsids.toArray(new String[rsids.size()]));
			List<Value> vals = metaRefs.getField("refs").getValueList();
			for (ESPK pk : respks) {
				vals.add(new Value(pk));
			}
			metaRefs.setField("refs", vals.toArray(new Value[vals.size()]));
			es.updateEntity(metaRefs);
		}
	}

	protected void prepTypes() throws EntityStoreException {
		if (es.hasType("SchemaValidationFilter")) {			
			// Filters gain a multi-valued schemaKey that replaces their URL reference.
			UpgradeUtils.addFieldType(es, es.getTypeForName("SchemaValidationFilter"), "schemaKey", "string", "*", null);
		} else {
			doSchemaValidators = false;
		}
		if (es.hasType("WebService")) {
			EntityType type = es.getTypeForName("WebService");
			// Each helper returns the updated type, which the next call builds on.
			type = UpgradeUtils.addFieldType(es, type, "resourceSetID", "string", "*", null);
			type = UpgradeUtils.updateField(es, type, "createdOn", "string", "*", null);
			UpgradeUtils.addComponentType(es, type, "OperationList", "1");
		} else {
			doWebServices = false;
		}
		
		// Bootstrap the repository from the destination store.
		Collection<ESPK> pks = dest.listChildren(dest.getRootPK(), dest.getTypeForName("ResourceRepository"));
		// Every ResourceRepository child of dest's root is exported into memory and imported into
		// es, so the repository built in initRR starts from dest's content.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		dest.exportContents(bos, pks, 27);
		es.importData(new ByteArrayInputStream(bos.toByteArray()));	
		initRR();
	}
	
	 
	/**
	 * Give sub-classes access to rm and resourceCache before the migration runs.
	 */
	protected void initRR() {
		// rm and resourceCache are replaced on each call and read from es through esdao.
		rm = new ResourceRepository();
		esdao = new ESResourceDAO(es);
		rm.init(esdao);
		resourceCache = new ResourceCache(rm);
	}
	
	/**
	 * Rewrites each schema validation filter, at the top level or inside any circuit container,
	 * from a URL reference to a schemaKey holding either a resource-set id alone or a resource-set
	 * id and URI map id pair.
	 */
	private void migrateSchemaValidationProcessors() throws EntityStoreException {
		List<Entity> svps = new ArrayList<Entity>();
		svps.addAll(shkf.getEntities("/[FilterCircuit]/[SchemaValidationFilter]"));
		svps.addAll(shkf.getEntities("/[CircuitContainer]**/[FilterCircuit]/[SchemaValidationFilter]"));
		
		for (Entity svf : svps) {
			ESPK schemaRef = null;
			try {
				// A missing useWSSchema field counts as false.
				if ((svf.getType().getFieldType("useWSSchema") != null) && svf.getBooleanValue("useWSSchema")) {
					log("'" + friendly(svf) + "' configured to take schema from WS Context - ignoring for upgrade");
				} else {
					
					String[] schemaKey = null;
					schemaRef = svf.getReferenceValue("URL");
					// Filters sharing one schema reference reuse the key computed for the first of
					// them, so no second resource set is made.
					if (map.containsKey(schemaRef)) {
						schemaKey = map.get(schemaRef);
					} else {
						                       
                        String tns;                     	
                        // A portable key reads the referenced entity's URL field without loading
                        // that entity from es.
                        if (schemaRef instanceof PortableESPK) {
                             PortableESPK ppk = (PortableESPK) schemaRef;
                             tns = ppk.getFieldValueOfReferencedEntity("URL"); 
                        } else {
                        	tns = es.getEntity(schemaRef).getStringValue("URL");
                        }
                             
						// The schema URL is treated as a target namespace; a match with a system
						// schema links the filter to that system set.
						ResourceFinder.SystemSchema ss = sysSchemas.get(tns);
						if (ss != null) {
							schemaKey = new String[] {ss.resourceSet.id};
							log(String.format(
									"'%s' uses system schema with target namespace '%s'. Wiring up to resource set id '%s'", 
									friendly(svf), tns, schemaKey[0]));
						} else {
							Entity schema = es.getEntity(schemaRef);
							Entity container = es.getEntity(schema.getParentPK());
							// A schema stored inside a web service reuses that service's resource
							// set, read from map; when map has no entry for the service the
							// resulting exception lands in the catch below and the filter is
							// reported.
							if (container.getType().getName().equals("WebService")) {
								schemaKey = new String[2];
								schemaKey[0] = map.get(container.getPK())[0];
								String loc = schema.getStringValue("location");
								if (loc == null) {
									throw new RuntimeException(String.format("Schema location is null for WebService Schema '%s'", friendly(schema)));
								}
								
								// Which resource within resource set ? 
								ResourceSet rs = rm.getResourceSet(schemaKey[0]);
								// Picks the URI map whose location string equals the schema's
								// stored location, giving the second key element.
								for (String id : rs.urimapIDs) {
									URIMap um = rm.getURIMapForID(id);
									if (um.location.toString().equals(loc)) {
										schemaKey[1] = um.id;
										break;
									}
								}
								if (schemaKey[1] == null) {
									throw new RuntimeException(String.format("Couldn't locate schema in WebService '%s' for location '%s'", 
											friendly(container), loc));									
								}
								
							} else {
								// Any other schema gets its own resource set, committed at once,
								// with a guessed location when it has none.
								ResourceResult res = createResourceSet(schema, true);
								commitResources(res);
								schemaKey = new String[] {res.resourceSet.id};
							}
						}
						map.put(schemaRef, schemaKey);
					}
					svf.setMVStringField("schemaKey", schemaKey);
				}
			} catch (Exception exp) {
				// Any failure is reported as critical against the filter's parent circuit; the
				// filter gets no schemaKey but still loses its URL below.
				report("@UPGRADE(@LABEL(Schema Validation Filter: " + svf.getStringValue("name") + ")@TYPE(XSD_DISCARDED),@SEVERITY(CRITICAL),@DESC(XSD Error - Recommendation is to import the XSD and re-create filter)@ESPK(" +
				PortableESPK.toPortableKey(es, svf.getParentPK()).toShorthandString() + "))");
			}
			// URL is removed and the filter saved whether or not its migration succeeded.
			svf.removeField("URL");
			es.updateEntity(svf);
		}
	}
	
	/**
	 * Turns each web service that has a primary WSDL into a resource set, validates the WSDL,
	 * rebuilds the operations and records the set id in map.
	 */
	private void migrateWebServices() throws EntityStoreException {		
		// Migrate WSDL/XSDs
		
		List<Entity> wses = new ArrayList<Entity>();
		wses.addAll(shkf.getEntities("/[WebServiceRepository]/[WebServiceGroup]**/[WebService]"));	
		
		for (Entity ws : wses) {
			String wsname = friendly(ws);

			log("Considering WebService: " + wsname);
			
			ESPK wsdlPK = ws.getReferenceValue("primaryWSDL");
			
			// A service whose primaryWSDL is the null key is skipped and keeps its old fields.
			if (!EntityStore.ES_NULL_PK.equals(wsdlPK)) {
				Entity wsdl = es.getEntity(wsdlPK);
				ResourceResult resources = createResourceSet(wsdl, false);
				String resourceSetID = resources.resourceSet.id;
				WSDLDocument doc;
				try {
					// The WSDL is validated and committed before the service entity is changed, so
					// a bad schema leads to deletion rather than a half-migrated service.
					doc = validateAndCommitResources(resources);
					createOperationList(doc, ws);
					cleanupWSEntities(ws, resourceSetID);
					map.put(ws.getPK(), new String[] {resourceSetID});
					String reportName = wsname;
					
					// The report label is the text after the last slash when the friendly name has
					// one, e.g. a/b/Svc gives Svc.
					int firstSlash = reportName.indexOf("/");
					if(firstSlash > -1 && firstSlash < reportName.length()) {
						reportName = wsname.substring(wsname.lastIndexOf("/")+1);
					}
					report("@UPGRADE(@LABEL(" + reportName + ")@TYPE(WEBSERVICE_FORMAT)," +
							"@SEVERITY(MAJOR),@RSID(" + resourceSetID + ")@DESC(Old Repository format. " +
									"Recommendation is to remove the Web Service and reimport.))");
				} catch (SchemaLoadException sle) {
					report("  Schema in WSDL is bad - discarding service from configuration: " + friendly(ws));
					report("@UPGRADE(@LABEL(Discarded Web Service)@TYPE(WEBSERVICE_DISCARDED)," +
							"@SEVERITY(CRITICAL),@TEXT(" + wsdl.getStringValue("uri") +")" +
									"@ESPK(" + PortableESPK.toPortableKey(es, ws.getParentPK()).toShorthandString() + 
									"))"); 
					// The service is deleted and the repository rolled back, and map gets no entry
					// for it.
					deleteWebService(ws);
					rm.rollback();
				}
			}
		}
	}
	
	/**
	 * Points the service at its resource set and removes what that replaces: the old date and WSDL
	 * fields, any OriginalWebService branch and every WSDL child.
	 */
	private void cleanupWSEntities(Entity ws, String resourceSetID) throws EntityStoreException {
		ws.setStringField("resourceSetID", resourceSetID);
		ws.removeField("createdOn");
		ws.removeField("primaryWSDL");
		es.updateEntity(ws);
		Entity orig = shkf.getEntity(ws.getPK(), "[OriginalWebService]");
		if (orig != null) {
			new BranchPruner(es).prune(orig.getPK());
		}
		for (ESPK pk : es.listChildren(ws.getPK(), es.getTypeForName("WSDL"))) {
			es.deleteEntity(pk);
		}
	}
	
	
	/*
	 * Rebuilds the operation list from the WSDL, preferring the service whose name matches the web service
	 */
	private void createOperationList(WSDLDocument doc, Entity ws) throws EntityStoreException {
		String name = ws.getStringValue("name");
		
		Service svc = null;
		List<Operation> ops = null;
		// The first service is always taken and any later one whose name equals the web service's
		// name replaces it; for services A, Foo, B and web service Foo, A is taken, Foo replaces
		// it and B is skipped.
		for (Service s : doc.getWebServices()) {
			if (svc != null && !s.getServiceName().equals(name)) {
				continue;
			}
			svc = s;
			ops = s.getOperations();
		}
		// Only a WSDL with no services reaches this.
		if (svc == null) {
			throw new RuntimeException(String.format("Couldn't migrate WebService '%s' as no Service was found", friendly(ws)));
		}
		// Writes the chosen service's operations under the web service entity.
		OperationList.toStore(es, ws.getPK(), svc, ops);
	}
	
	/* 
	 * Rethrows a schema load failure wrapped in a runtime exception as the failure itself
	 */
	private WSDLDocument validateAndCommitResources(ResourceResult resources) throws SchemaLoadException {
		try {
			WSResourceSetCache rsc = new WSResourceSetCache();
			// The cache is initialised with the set before the commit, and getWSDLDocument is read
			// only after both succeed.
			rsc.init(resourceCache, resources.resourceSet);
			commitResources(resources);
			return rsc.getWSDLDocument();
		} catch (RuntimeException rte) {
			// Other runtime failures pass through unchanged and end migrateWebServices, since it
			// catches only SchemaLoadException.
			Throwable t = rte.getCause();
			if (t instanceof SchemaLoadException) {
				throw (SchemaLoadException) t;
			}
			throw rte;
		}
	}
	
	private void deleteWebService(Entity ws) throws EntityStoreException {
		WebServiceDeleteatron wsd = new WebServiceDeleteatron(es, ws);
		wsd.deleteWS();
	}
	
	/*
	 * Commits the resources without explicit user consent.
	 */
	private void commitResources(ResourceResult res) {
		// Nothing is committed when the sync produced no versionables.
		if (res.versionables != null) {
			DefaultCommitHandler h = new DefaultCommitHandler() {
				public VersionInfo getCommitInfo() {
					// Every new version gets the same "upgrade" label and message, stamped with
					// the current time in milliseconds.
					return new VersionInfo("upgrade", "Auto-generated resources from upgrade.", "", System.currentTimeMillis());
				}
			};
			Map<Versionable, VersionInfo> newVersions = h.getNewVersions(res.versionables);
	    	rm.commit(newVersions);
		}				
	}
	
	protected void log(String msg) {
		Trace.info(msg);
	}
	
	protected void report(String msg) {
		Trace.always(msg);
	}
	
	/* 
	 * Loads all Schemas and WSDLs from their containers, grouped by container.
	 */
	private void loadResources() throws EntityStoreException {
		// Containers are every web service, plus the schema cache itself and all schema containers
		// under it when the cache exists.
		List<Entity> scs = new ArrayList<Entity>();
		scs.addAll(shkf.getEntities("/[WebServiceRepository]/[WebServiceGroup]**/[WebService]"));
		Entity schemaCache = shkf.getEntity("/[SchemaCache]");
		if (schemaCache != null) {
			scs.add(schemaCache);		
			scs.addAll(shkf.getEntities("/[SchemaCache]/[SchemaContainer]**"));
		}
		
		// Cleared so payloads from an earlier run are not mixed into this one.
		resourceSets.clear();
		
		for (Entity sc : scs) {
			// Keyed by the Schema or WSDL entity key, so createResourceSet can find the primary
			// entity's payload in its parent's map.
			Map<ESPK,ResourcePayload> map = new HashMap<ESPK,ResourcePayload>();
			
			for (Entity s : shkf.getEntities(sc.getPK(), "[Schema]")) {
				load(map, s);
			}
			for (Entity wsdl : shkf.getEntities(sc.getPK(), "[WSDL]")) {
				load(map, wsdl);
			}
			resourceSets.put(sc.getPK(), map);
		}
	}

	private void load(Map<ESPK,ResourcePayload> map, Entity s) throws EntityStoreException {
		try {
			String encoding = SoapBase.UTF8;
			String location = null;
			String tns = null;
			byte[] data;			
			if (s.getType().getName().equals("Schema")) {
				// Contents are first encoded as UTF-8 only to read the declared encoding from the
				// first 256 bytes; when another encoding is declared the string is re-encoded in
				// it so the bytes match the declaration.
				String contents = s.getStringValue("contents");
				data = contents.getBytes(encoding);
				encoding = SoapBase.getEncoding(null, data, 0, 256);
				if (encoding != SoapBase.UTF8) {
					log(String.format("Non-standard encoding found in schema '%s' : %s", friendly(s), encoding));
					data = contents.getBytes(encoding);
				}
				// Only types that define a location field supply one.
				if (s.getType().getFieldType("location") != null) {
					location = s.getStringValue("location");				
				}
				// Without a stored location the normalised URL becomes the location unless it just
				// repeats the targetNamespace; for tns "urn:a" and URL "urn:a" the location stays
				// null and the payload is named by hash.
				if (location == null) {
					try {
						Document doc = XMLPayloadParser.toDocument(data, encoding);						
						Element e = doc.getDocumentElement();
						if (e.hasAttribute("targetNamespace")) {
							tns = e.getAttribute("targetNamespace");
						}
						String url = s.getStringValue("URL");	
						if (tns == null || !tns.equals(url)) {
							// The URL could be anything at all, so it is normalised to a URI
							location = RRUtils.toURI(url).toString();
						} 
					} catch (RuntimeException rte) {
						// A payload that fails to parse keeps a null location and namespace and is
						// still loaded.
						Trace.debug(String.format("Couln't parse doc '%s' for xml - continuing", friendly(s)));
					}	
				}
				
			} else {
				// WSDL bytes come from a binary field, and the uri field normalised to a URI is
				// the location.
				data = s.getBinaryValue("wsdl");
				encoding = SoapBase.getEncoding(null, data, 0, 256);
				location = RRUtils.toURI(s.getStringValue("uri")).toString();
			}
			
			ResourcePayload sp = new ResourcePayload(location, data, tns);
			map.put(s.getPK(), sp);
			
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}			
	}
	
	protected String friendly(Entity e) {
		return friendly(e.getPK());
	}
	
	/**
	 * Short portable form of the key, used in log and error messages.
	 */
	protected String friendly(ESPK pk) {
		return PortableESPK.toPortableKey(es, pk).terse();
	}
	 
	/*
	 * Creates a resource set from the given primary resource, be it a WSDL or a schema.
	 * 
	 * When transforming schema locations, a schema without a location gets a guessed one, 
	 * derived from the locations of the schemas it refers to.
	 */

	private ResourceResult createResourceSet(Entity primaryEntity, boolean transformSchemaLocations) {
		ESPK containerPK = primaryEntity.getParentPK();
		// The primary's parent must be one of the containers loaded by loadResources.
		Map<ESPK, ResourcePayload> resources = resourceSets.get(containerPK);
		ResourcePayload primary = resources.get(primaryEntity.getPK());
		
		/* 
		 * Transformations here don't preserve the paths as described by the correct URL, but finds any 
		 * 'simple' relative paths and updates the schema location by going up that branch to the root path
		 */
		if (transformSchemaLocations && primary.location.startsWith("schema:")) {	
			String url = null;
			// Drops the 7-character "schema:" prefix, leaving the hash.
			String schemaId = primary.location.substring(7);
			Document doc = XMLPayloadParser.toDocument(primary.data, null);
			Collection<URI> refs = XMLPayloadParser.getSchemaRefs(doc);			
			if (refs.size() > 0) {	
				// No point in working on a relative dependency when there isn't one...
				String fileName = null;
				int shortestDist = Integer.MAX_VALUE;
				// Among relative references, picks the one with fewest "../" steps, stopping at
				// the first with none; absolute references are ignored.
				for (URI uri : refs) {
					if (uri.isAbsolute()) {
						continue;
					}
					uri = uri.normalize();					
					String path = uri.getPath();
					int count = 0;
					// For "../../types/common.xsd" the count is 2 and fileName becomes
					// "types/common.xsd".
					for (int i = path.indexOf(BACKLINK); i != -1; i = path.indexOf(BACKLINK, i + 1)) {
						count++;
					}
					if (count < shortestDist) {
						shortestDist = count;
						fileName = count == 0 ? path : path.substring(path.lastIndexOf(BACKLINK) + BACKLINK.length());
					}
					if (count == 0) {
						break;
					}
				}
				// Theoretically where there is a URI there is a file, so this check is 
				// belt and braces really
				if (fileName != null) {
					// So at this point, we know where we want to be in the tree, and the 
					// file at that location - the next step is to find a URL of an applicable level
					// in the resource set we're dealing with
					for (ResourcePayload sp : resources.values()) {
						// A payload in the same container whose location ends with that file name
						// anchors the guess.
						if (sp.location.endsWith(fileName)) {
							url = sp.location;
							break;
						}
					}		
					if (url == null) {
						throw new RuntimeException(String.format("Couldn't locate a schema under '%s' for reference: %s", 
								friendly(containerPK), fileName));
					}
					// Map the url to the required level and append the schema id as a resource
					url = url.substring(0, url.lastIndexOf(fileName));
					for (int i = 0; i < shortestDist; i++) {
						url += "tempdir/";
					}
					url += schemaId;
				}					
			}
			if (url == null) {
				// A schema with no relative references falls back to a tempuri.org location named
				// by its hash.
				url = "http://tempuri.org/" + schemaId;
			}
			primary.location = url;
		}
				
		// The content retriever is swapped before each sync so references resolve only within this
		// container.
		rm.setContentRetriever(new ResourceSetCR(friendly(containerPK), resources.values()));
		return rm.syncResource(primary.location);							
	}
	
 	/**
 	 * Standalone entry: args[0] is the store to migrate and args[1] the store holding the
 	 * ResourceRepository entities; both connect with empty properties.
 	 */
 	public static void main (String[] args) {
		String esurl = args[0];
		String rrurl = args[1];
		try {
    	    EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(esurl);
    	    Properties props = new Properties();
    	    es.connect(esurl, props);
    	    
    	    EntityStore rres = EntityStoreFactory.getInstance().getEntityStoreForURL(rrurl);
    	    rres.connect(rrurl, props);
 			MigrateToRR mig = new MigrateToRR();
 			mig.init(es, rres);
 			mig.migrate();
		} catch (EntityStoreException ese) {	
			ese.printStackTrace();
		}
	}

	/**
	 * Runs the whole migration once, before entity migration, with destStore as the repository
	 * source.
	 */
	@Override
	public void preEntityMigration(EntityStore es, EntityType type,
			EntityStore destStore) throws EntityStoreException {
		init(es, destStore);			
		migrate();				
	}

	/**
	 * Per-entity hook does nothing; all work happens in preEntityMigration.
	 */
	@Override
	protected void migrate(EntityStore es, String passphrase, Entity e)
			throws EntityStoreException {
	}
	

}
