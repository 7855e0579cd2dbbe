/*
 * Keeps API services and service templates as entities in an entity store, under fixed
 * shorthand-key locations: a web-service group and a tree of generated-policy containers. The
 * public methods create services from a WSDL or from a REST destination URL, and create templates
 * with Request, Routing and Response step circuits. They also edit tags, listeners, monitoring
 * masks and step instructions, and mirror each change onto the in-memory Service, ServiceTemplate
 * and StepInstruction objects. Filter chains are singly linked: a circuit's "start" points at its
 * first filter, each filter's "successNode" points at the next, and ES_NULL_PK ends the chain;
 * appendFilter, genList, wireIn and genContract all walk or rewire this list. A local solution
 * pack over the same store must be refreshed after bindings change, prepStore must run before
 * lookups under the generated roots, and dispose disconnects the store.
 */
package com.fenlefen.api.servicemanager.model;

import com.fenlefen.circuit.CircuitCache;
import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.PropDef;
import com.fenlefen.circuit.ws.WSFilter;
import com.fenlefen.client.manager.ESUtil;
import com.fenlefen.client.manager.actions.services.AddWebServiceServletProcessor;
import com.fenlefen.client.manager.actions.services.WSDLProcessor;
import com.fenlefen.client.manager.actions.services.WebServiceDeleteatron;
import com.fenlefen.client.policy.Util;
import com.fenlefen.client.policy.generator.WSFilterGenerator;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.dwe.SolutionPackModule;
import com.fenlefen.dwe.http.WebServicePlugin;
import com.fenlefen.el.SelectorString;
import com.fenlefen.es.DuplicateKeysException;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityBranch;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Value;
import com.fenlefen.es.util.BranchPruner;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.util.TransactionalEntityBranch;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.precipitate.BoundCircuit;
import com.fenlefen.precipitate.ESSolutionPack;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Holds the store, its shorthand key finder, a branch pruner and the local solution pack that
 * every method below shares.
 */
public class ESDAO {
	/**
	 * Web-service group that generateWSDL imports WSDL services into.
	 */
	public static final String WS_LOC = "/[WebServiceRepository]name=Web Service Repository/[WebServiceGroup]name=API Service Manager";
	
	private static final String GEN_ROOT_CC = "API Service Manager";
	
	/**
	 * prepStore treats a missing entity at this key as an unprepared store.
	 */
	private static final String GEN_ROOT = "/[CircuitContainer]name=Generated Policies/[CircuitContainer]name=" + GEN_ROOT_CC;
	
	/**
	 * Each template is a CircuitContainer child here, holding a "Main" FilterCircuit and a "steps"
	 * container of step circuits.
	 */
	public static final String TEMPLATES_LOC = GEN_ROOT + "/[CircuitContainer]name=Service Templates";
	
	/**
	 * Each service is a CircuitContainer child here, named after the service, that holds the
	 * service's main policy chain.
	 */
	public static final String SERVICES_LOC = GEN_ROOT + "/[CircuitContainer]name=Services";
	
	/**
	 * Bound circuit that generateTemplate wires into the Routing step of every new template.
	 */
	public static final String PP_DEFAULT_ROUTING = "/[CircuitContainer]name=Generated Policies/[CircuitContainer]name=" + ESDAO.GEN_ROOT_CC + "/[CircuitContainer]name=Policy Package Library/[FilterCircuit]name=Default URL-based Routing/[BoundCircuit]name=Default URL-based Routing";

	/**
	 * Supplies the default transport for new listeners and the service list that syncAFs walks.
	 */
	private Workspace ws;
	private ShorthandKeyFinder shkf;
	private EntityStore store;
	/**
	 * Shared pruner used by the delete paths; prune and updateListener build their own
	 * BranchPruner instead.
	 */
	private BranchPruner bp;
	/**
	 * Solution pack view over this same store; its bound circuits go stale until refresh() is
	 * called after circuits or bindings change.
	 */
	private SolutionPack localPack;
	/**
	 * Builds the key finder first and then takes the store from it, so every later store call goes
	 * through that instance. A store error while building the pack is rethrown unchecked, so the
	 * constructor either yields a usable DAO or throws.
	 */
	public ESDAO(Workspace ws, EntityStore es, PasswordCipher cipher) {
		this.ws = ws;
        shkf = new ShorthandKeyFinder(es);
        store = shkf.getEntityStore();
        try {
			localPack = new ESSolutionPack(es, cipher, new CircuitCache() {
				public FilterContainerImpl create(Filter f, ESPK circuitPK) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
					// Each circuit in the pack is built as a plain FilterContainerImpl.
					return forClass(FilterContainerImpl.class, f, circuitPK);
				}
			});
		} catch (EntityStoreException ex) {
			throw new RuntimeException(ex);
		}
        bp = new BranchPruner(store);
	}
	
    /**
     * Later calls that go through the key finder or the pruner throw NullPointerException, because
     * both fields are cleared here.
     */
    public void dispose() throws EntityStoreException { 
    	store.disconnect(); 
    	bp = null;
    	shkf = null; 
    }

	/**
	 * Imports the bundled data only when the generated root is absent, so repeat calls on a
	 * prepared store do nothing. The schema is loaded before the policy-package data, and the
	 * refresh lets the local pack see the imported circuits.
	 */
	public void prepStore() throws EntityStoreException {
    	if(shkf.getEntity(GEN_ROOT) == null) {
            load("schema.xml");
            load("pp.xml");
            localPack.refresh();
    	}
	}

	private void load(String esdata) throws EntityStoreException {
        // The resource name is resolved relative to ESDAO's package.
        InputStream is = ESDAO.class.getResourceAsStream(esdata);
        store.importData(is);
        // The stream is closed after the import; a failure to close is reported as a schema load
        // failure.
        try { is.close(); } catch(IOException ioe) {
        	throw new EntityStoreException("Failed to load Service Manager schema",ioe);
        }
	}

	/**
	 * Imports a WSDL with the default transport as its only deployment target, then returns one
	 * Service per web-service entity created. For each one it switches the WSFilter to a specified
	 * URL and points the listener at "/" plus its prefix. If anything fails, each created web
	 * service and its container are deleted before the throwable is rethrown.
	 */
	public List<Service> generateWSDL(String wsdlloc) throws Throwable {
        final List<ESPK> deploymentPks = new ArrayList<ESPK>();
    	deploymentPks.add(ws.getDefaultTransport().getPK());
		Entity wsgroup = shkf.getEntity(WS_LOC);
		AddWebServiceServletProcessor processor = new AddWebServiceServletProcessor(store);
		List<Entity> wses = null;
		try {
			processor.setGeneratedCircuitsLoc(SERVICES_LOC);
			processor.addWebService(wsgroup, wsdlloc, deploymentPks, 60);
			wses = processor.getCreatedWebServiceEntities();
			List<Service> svcs = new ArrayList<Service>();
			for(Entity ws : wses) {
				Service svc = new Service(ws.getStringValue("name"));
				// Only the first entity referring to the web-service entity is used; it is taken
				// to be the WSFilter.
				ESPK pk = store.findReferringEntities(ws.getPK()).iterator().next();
       			Entity wsfilter = store.getEntity(pk);
       			// The filter gets a specified-URL mode and the service name; syncMon then reads
       			// the monitoring mask from this same filter.
       			wsfilter.setStringField("findURL", WSFilter.URLChoice.specified.name());
       			wsfilter.setStringField("serviceName", svc.getName());
			    store.updateEntity(wsfilter);
       			syncMon(svc, wsfilter);
			    String specifiedURL = wsfilter.getStringValue("specifiedURL");
			    // If the import left no specified URL, the endpoint the processor reports for this
			    // service name is stored instead.
			    if (specifiedURL == null) {
			        specifiedURL = processor.getServiceEndpoint(svc.getName());
			        wsfilter.setStringField("specifiedURL", specifiedURL);
			        store.updateEntity(wsfilter);
			    }
			    svc.setDestinationURL(specifiedURL);
			    // the circuit that refers to the web service filter
			    pk = store.findReferringEntities(pk).iterator().next();
			    // The service ID is the circuit key's string form; later methods turn it back into
			    // a key with decodePK.
			    svc.setId(pk.toString());
       			Entity l = getListener(pk);
	   			// For example, a uriprefix of "Stock" gives a specifiedURL of "/Stock", and the
	   			// resolver mode is switched so the listener matches on that value.
	   			l.setStringField("specifiedURL", "/" + l.getStringValue("uriprefix"));
	   			l.setStringField("resolverMode", WebServicePlugin.ResolverMode.specifiedURL.name());
	   			store.updateEntity(l);
       			syncListener(svc, l);
       			svcs.add(svc);
			}
			return svcs;
		} catch(Throwable t) {
			// Prevent orphaned circuits
			if(wses != null) 
				for(Entity ws : wses) {
					// The container is found by the escaped service name; the deleter removes both
					// the web-service entity and that container.
					Entity cc = shkf.getEntity(SERVICES_LOC + "/[CircuitContainer]name=" + ShorthandKeyFinder.escape(ws.getStringValue("name")));
					new WebServiceDeleteatron(store, ws.getPK(), cc.getPK()).deleteWS();
				}
			// When wses is still null the import itself failed, so nothing is cleaned up before
			// rethrowing.
			throw t;
		}
	}

	/**
	 * The listener is taken to be the first entity referring to the given circuit key;
	 * generateWSDL, init and updateService all depend on that.
	 */
	private Entity getListener(ESPK svcPK) throws EntityStoreException {
		return store.getEntity(store.findReferringEntities(svcPK).iterator().next());
	}

	/**
	 * Templates load first because each service finds its template by the template ID stored in
	 * its circuit's description.
	 */
	public void init(Services services, ServiceTemplates templates) throws EntityStoreException {
		// Load the templates
		for(Entity e : shkf.getEntities(TEMPLATES_LOC +  "/[CircuitContainer]")) {
			ServiceTemplate t = (ServiceTemplate)loadTaggable(ServiceTemplate.class, e);
			// The description comes from the template's Main circuit, not from its container.
			Entity ce = store.getEntity(store.decodePK(t.getId()));
			t.setDescription(ce.getStringValue("description"));
			synchSteps(t, ce);
			templates.addTemplate(t);
		}

		// Load the services
		for(Entity e : shkf.getEntities(SERVICES_LOC +  "/[CircuitContainer]")) {
			Service svc = (Service)loadTaggable(Service.class, e);
	
			ESPK cepk = store.decodePK(svc.getId());
			// Reads the destination from the SetAttributeFilter that wireInDestURL adds, found by
			// its messageAttribute key.
			Entity cf = shkf.getEntity(cepk, "[SetAttributeFilter]messageAttribute=destinationURL");
			svc.setDestinationURL(cf.getStringValue("attributeValue"));
			Entity sc = shkf.getEntity(cepk, "[ServiceContextFilter]");
			syncMon(svc,sc);
			// prepServiceCircuit wrote the template ID into this circuit's description, and that
			// ID is the key used here.
			ServiceTemplate t = templates.getTemplate(store.getEntity(cepk).getStringValue("description"));
			svc.setServiceTemplate(t.getId());
			svc.setServiceTemplateGetUri(t.getGetUri());
			services.addService(svc);
	
			// The listener and the enabled flag are read last, through the first referrer of the
			// circuit.
			Entity listener = getListener(cepk);
	        syncListener(svc, listener);
		}
	}

	/**
	 * Builds one Step per FilterCircuit under the template's "steps" container, using each
	 * circuit's description as the step index, and replaces the template's step collection as a
	 * whole.
	 */
	private void synchSteps(ServiceTemplate t, Entity ce) throws EntityStoreException {
		Collection<Step> steps = new ArrayList<Step>();
		for(Entity stepe : shkf.getEntities(ce.getParentPK(), "[CircuitContainer]name=steps/[FilterCircuit]")) {
			String name = stepe.getStringValue("name");
			String index = stepe.getStringValue("description"); // index
			Step s = new Step(t, name, index);
			List<Entity> chain = genList(stepe);
			// Starts at 1 because genList puts the circuit itself at position 0, so an
			// instruction's index equals its position in the chain. Only activation filters become
			// instructions; the closing TrueFilter is skipped by the type test.
			for(int i = 1; i < chain.size(); i++) {
				Entity f = chain.get(i);
				if("CircuitActivationFilter".equals(f.getType().getName())) {
					// A null failure link means a failure ends the chain (REQUIRED); any failure
					// link, which appendFilter sets equal to the success link, means OPTIONAL.
					StepInstruction.CONTROL control = EntityStore.ES_NULL_PK.equals(f.getReferenceValue("failureNode")) ? StepInstruction.CONTROL.REQUIRED : StepInstruction.CONTROL.OPTIONAL;
					String id = f.getPK().toString();
					String fname = f.getStringValue("name");
					String slnpck = f.getStringValue("solutionpack");
					String circuitPK = f.getStringValue("circuitPK");
					// The package ID has the form "solutionpack:circuitPK", the same form
					// createPolicyPackage builds and getBCI splits.
					String ppid = slnpck + ":" + circuitPK;
					PolicyPackageReference pp = new PolicyPackageReference(ppid);
					for(Entity prop : shkf.getEntities(f.getPK(), "[InputPropertyDefinition]")) {
						String pppName = prop.getStringValue("name");
						String pppType = prop.getStringValue("type");
						String pppValue = prop.getStringValue("selector");
	
						PolicyPackageParameter ppp = new PolicyPackageParameter(pppName, pppType , pppValue);
						pp.addParameter(ppp);
					}
					StepInstruction si = new StepInstruction(s, fname, i , control, pp);
					si.setId(id);
					s.addInstruction(si);
				}
			}
			steps.add(s);
		}
		t.setSteps(steps);
	}

	/**
	 * Instantiates the model class by reflection, so it needs a public no-argument constructor.
	 * Copies the name and turns every MVProperty into a tag, then takes the ID from the first
	 * FilterCircuit whose name starts with "Main". Returns null if none matches, and wraps any
	 * error in a RuntimeException.
	 */
	private Taggable loadTaggable(Class<?> clazz, Entity e) {
		try {
			Taggable t = (Taggable)clazz.newInstance();
			t.setName(e.getStringValue("name"));
			
			// tags
			for(Entity prop : shkf.getEntities(e.getPK(), "[MVProperty]")) {
				List<String> vals = new ArrayList<String>(prop.getStringValues("value"));
				t.addTag(prop.getStringValue("name"), vals);
			}
	
			// ID
			List<Entity> ces = shkf.getEntities(e.getPK(), "[FilterCircuit]");
			for(Entity ce : ces) 
				if(ce.getStringValue("name").startsWith("Main")) {
					t.setId(ce.getPK().toString());
					return t;
				}
		} catch(Throwable t) {
			throw new RuntimeException(t);
		}
		return null;
	}

	/**
	 * Copies the listener's enabled flag and builds an HTTPListener on the listener's parent
	 * transport. A WebServicePlugin listener's path is its specifiedURL; any other listener type
	 * uses its uriprefix. The listener is added, not swapped, so updateListener removes the old
	 * one first.
	 */
	private void syncListener(Service svc, Entity fw) throws EntityStoreException {
		svc.setEnabled(fw.getBooleanValue("enabled"));
		Entity t = store.getEntity(fw.getParentPK());
		Transport trans = new Transport(t.getType().getName(), t.getStringValue("name"));
		Listener l = null;
		if(fw.getType().getName().equals("WebServicePlugin"))
			l = new HTTPListener(trans, fw.getStringValue("specifiedURL"));
		else
			l = new HTTPListener(trans, fw.getStringValue("uriprefix"));
		l.setUris(svc.getId());
		svc.addListener(l);
	}

	/**
	 * A service whose circuit holds a WSFilter came from a WSDL and is removed by the web-service
	 * deleter together with its container. Otherwise the container and the listener are pruned;
	 * the listener key is looked up before pruning, because the circuit it refers to goes away
	 * with the container.
	 */
	public void deleteService(String id) throws EntityStoreException {
		Entity ce = store.getEntity(store.decodePK(id));
		Entity wsFilter = shkf.getEntity(ce.getPK(), "[WSFilter]");
		if(wsFilter != null) {
			ESPK wsPK = wsFilter.getReferenceValue("webService");
			new WebServiceDeleteatron(store, wsPK, ce.getParentPK()).deleteWS();
		} else {
			ESPK lpk = store.findReferringEntities(ce.getPK()).iterator().next();
			bp.prune(ce.getParentPK());
			bp.prune(lpk);
		}
	}

	/**
	 * Prunes the template's container, then refreshes the pack so bound circuits under it no
	 * longer resolve.
	 */
	public void deleteTemplate(String id) throws Throwable {
		Entity ce = store.getEntity(store.decodePK(id));
		bp.prune(ce.getParentPK());
		localPack.refresh();
	}

	/**
	 * Creates a container named after the taggable and a FilterCircuit inside it. Templates get
	 * the fixed name "Main Service Template Policy" and services the name from
	 * getServiceCircuitName; both start with "Main", so loadTaggable finds them. The circuit key
	 * becomes the model object's ID.
	 */
	private Entity createTaggable(String loc, Taggable t) throws EntityStoreException {
		Entity svcce = EntityStoreDelegate.create(store, shkf.getEntity(loc).getPK(), "CircuitContainer", new Object[][] { {"name", t.getName() }});
		Entity svce = EntityStoreDelegate.create(store, svcce.getPK(), "FilterCircuit", new Object[][] { {"name", (t instanceof ServiceTemplate) ? "Main Service Template Policy" : getServiceCircuitName(t.getName()) }});
		t.setId(svce.getPK().toString());
		return svce;
	}

	/**
	 * For example, "Orders" gives "Main Policy Chain for API Service 'Orders'".
	 */
	private String getServiceCircuitName(String name) {
		return "Main Policy Chain for API Service '" + name + "'";
	}

	/**
	 * Rollback helper: removes the container with the escaped name if one exists, and does nothing
	 * when creation never reached that step.
	 */
	private void prune(String loc, Taggable t) throws EntityStoreException {
		Entity svcce = shkf.getEntity(loc + "/[CircuitContainer]name=" + ShorthandKeyFinder.escape(t.getName()));
		if(svcce != null) new BranchPruner(store).prune(svcce.getPK());
	}

	/**
	 * Records the template on the service and in the circuit's description, then frames the chain.
	 * The description is persisted by the updateEntity call inside frameChain.
	 */
	private Entity prepServiceCircuit(Entity svce, Service s, ServiceTemplate t) throws EntityStoreException {
		s.setServiceTemplate(t.getId());
		s.setServiceTemplateGetUri(t.getGetUri());
		svce.setStringField("description", t.getId());
		return frameChain(svce);
	}
	
	/**
	 * The filter's key includes messageAttribute=destinationURL, which is how init and
	 * updateService find it again.
	 */
	private void wireInDestURL(Entity svce, String destinationURL) throws EntityStoreException {
		Entity saf = make(svce.getPK(), "[SetAttributeFilter]name=Set destinationURL,messageAttribute=destinationURL");
		saf.setStringField("attributeValue", destinationURL); 
		store.updateEntity(saf);
		appendFilter(svce, saf, StepInstruction.CONTROL.REQUIRED);
	}

	/**
	 * Builds a REST service. Its chain holds a service-context filter, a destination filter, then
	 * one activation filter for each of the three template steps, each inserted before the closing
	 * TrueFilter. It then creates an XMLFirewall listener on the default transport and registers
	 * the remote host. On failure the service container is pruned and the error is rethrown.
	 */
	public Service generateREST(String name, String destinationURL, ServiceTemplate t) throws EntityStoreException {
		Service s = new Service(name);
		try {
			Entity svce = createTaggable(SERVICES_LOC, s);
			svce = prepServiceCircuit(svce, s, t);
			Entity wsc = make(svce.getPK(), "[ServiceContextFilter]name=Set service context");
			wsc.setStringField("serviceName", s.getName()); 
			store.updateEntity(wsc);
			syncMon(s,wsc);
			appendFilter(svce, wsc, StepInstruction.CONTROL.REQUIRED);
			this.wireInDestURL(svce, destinationURL); 
	
			// Steps come back in index order 0, 1, 2, so the chain reads context, destination,
			// Request, Routing, Response, End.
			List<BoundCircuitInfo> bcis = getTemplateSteps(t.getId());
			for(BoundCircuitInfo bci : bcis)
				createAF(svce.getPK(), bci.sploc, bci.bcloc, bci.bc, (String[][])null, StepInstruction.CONTROL.REQUIRED, bci.bc.name);

			// The listener refers to the circuit by this portable key.
			PortableESPK ppk = PortableESPKFactory.newInstance().createPortableESPK(store, svce.getPK());
	
			// Finally, touch the listener
			Entity http = ws.getDefaultTransport();
			String path;
			try {
				path = (new URL(destinationURL)).getPath();
				if(path.length() == 0) path = "/";
			} catch (MalformedURLException e) {
				throw new EntityStoreException("Not a valid URL: " + destinationURL);
			}
			Entity listener = createRESTListener(http.getPK(), ppk, path);
	
			s.setName(name);
			s.setDestinationURL(destinationURL);
			syncListener(s,listener);
			touchHost(destinationURL);
			return s;
		} catch (Throwable ese) {
			prune(SERVICES_LOC, s);
			// An EntityStoreException passes through unchanged; any other throwable is wrapped as
			// "Internal Error".
			throw ese instanceof EntityStoreException ? (EntityStoreException)ese : new EntityStoreException("Internal Error",ese);
		}
	}

	/**
	 * Parses the URL and hands it to the remote-host generator; a malformed URL becomes an
	 * EntityStoreException.
	 */
	private void touchHost(String destinationURL) throws EntityStoreException {
		try {
			List<URL> urls = new ArrayList<URL>();
			urls.add((new URL(destinationURL)));
			WSFilterGenerator.createRemoteHosts(shkf, urls);
		} catch (MalformedURLException e) {
			throw new EntityStoreException("Not a valid URL: " + destinationURL);
		}
	}

	/**
	 * Always returns exactly three entries for indices "0", "1" and "2" in that order, so list
	 * position equals step index; wireUp relies on this.
	 */
	private List<BoundCircuitInfo> getTemplateSteps(String templateID) throws EntityStoreException {
		List<BoundCircuitInfo> bcis = new ArrayList<BoundCircuitInfo>();
		for(int i = 0; i < 3; i ++)
			bcis.add(getBCIForStep(templateID, i+""));
		return bcis;
	}

	/**
	 * Finds the step circuit whose description equals the index, takes its BoundCircuit binding
	 * (built by genContract) and names it by portable key.
	 */
	private BoundCircuitInfo getBCIForStep(String templateID, String stepIndex) throws EntityStoreException {
		ESPK tpk = store.getEntity(store.decodePK(templateID)).getParentPK();
		Entity e = shkf.getEntity(tpk, "[CircuitContainer]name=steps/[FilterCircuit]description=" + stepIndex);
		Entity bce = shkf.getEntity(e.getPK(), "[BoundCircuit]");
		PortableESPK ppk = PortableESPK.toPortableKey(store, bce.getPK());
		String bcloc = ppk.toString();
		// This fixed pack ID is the same literal that isTemplatePP tests for.
		return new BoundCircuitInfo("[local]-0-[local]", bcloc);
	}
	
	/**
	 * Pairs a pack ID with a bound-circuit key and resolves the BoundCircuit once, when
	 * constructed. The result reflects the pack as it was at that moment, which is why callers
	 * refresh localPack before building one.
	 */
	class BoundCircuitInfo {
		final String sploc, bcloc;
		final BoundCircuit bc;
		public BoundCircuitInfo(String sploc, String bcloc) {
			this.sploc = sploc;
			this.bcloc = bcloc;
			this.bc = getContextPack(sploc).getBoundCircuit(bcloc);
		}
	}

	/**
	 * Decodes metricsMask bit by bit: 0x1 is service usage, 0x2 usage per client, 0x4 client
	 * usage. For example, a mask of 5 sets service usage and client usage only. The "> 1" tests
	 * hold because the masked values are only 0 or 2, and 0 or 4.
	 */
	private void syncMon(Service svc, Entity sc) {
		Monitoring sm = new Monitoring();
		sm.setClientIdAttribute(sc.getStringValue("clientAttributeName"));
		int mask = sc.getIntegerValue("metricsMask");
		sm.setRecordingServiceUsage((mask & 0x0001) > 0);
		sm.setRecordingServiceUsagePerClient((mask & 0x0002) > 1);
		sm.setRecordingClientUsage((mask & 0x0004) > 1);
		svc.setMonitoringOptions(sm);
	}

	/**
	 * On each duplicate key the suffix is added to the original path, not to the previous try:
	 * "/orders", then "/orders_1", then "/orders_2". The loop ends only on success or on another
	 * exception.
	 */
	private Entity createRESTListener(ESPK transportPK, PortableESPK circuitPK, String path) throws EntityStoreException {
		String pathdedup = path;
		int count = 0;
		// retry with a numeric suffix until the path is unique
		while(true) {
			try {
				return WSDLProcessor.createListener(store, transportPK, "XMLFirewall", new Object[][] { 
					{"uriprefix", pathdedup }, 
					{"filterCircuit", circuitPK }
				});
    		} catch(DuplicateKeysException dke) {
    			count++;
    			pathdedup = path + "_" + count;
    		}
       	}
}

	/**
	 * Returns one Transport per entity of the given type under the "Service" NetService, each with
	 * one HTTPInterface per InetInterface child. Children whose type name is SSLInterface are
	 * reported as HTTPS, and all others as HTTP.
	 */
	public Collection<Transport> getTransports(TransportType type) throws Throwable {
		List<Entity> ts = shkf.getEntities("/[NetService]name=Service/[" + type.getName() + "]");
		Collection<Transport> trans = new ArrayList<Transport>();
		for(Entity e : ts) {
			Transport tp = new Transport(type.getName(), e.getStringValue("name"));
			trans.add(tp);

			for(Entity se : shkf.getEntities(e.getPK(), "[InetInterface]")) {
				HTTPInterface ifc = new HTTPInterface();
				ifc.setType("SSLInterface".equals(se.getType().getName()) ? "HTTPS" : "HTTP");
				ifc.setAddress(se.getStringValue("address"));
				ifc.setPort(se.getStringValue("port"));
				tp.addInterface(ifc);
			}
		}
		return trans;
	}

	/**
	 * Tags are MVProperty entities under the taggable's container, which is the parent of its Main
	 * circuit. An existing tag is updated in the store and the model; otherwise a defaulted entity
	 * is added and the tag is added to the model.
	 */
	public void touchTag(Taggable s, Tag tag) throws Throwable {
		ESPK svccPK = store.getEntity(store.decodePK(s.getId())).getParentPK();
		Entity te = shkf.getEntity(svccPK, "[MVProperty]name=" + ShorthandKeyFinder.escape(tag.getName()));
		if(te == null) te = EntityStoreDelegate.createDefaultedEntity(store, "MVProperty");
		te.setStringField("name", tag.getName());
		List<Value> vals = new ArrayList<Value>();
		for(String val : tag.getValues()) 
			vals.add(new Value(val));
		// The value field is replaced as a whole with the tag's current values.
		te.setField("value", vals.toArray(new Value[vals.size()]));
		// A null key means the entity has not been stored yet.
		if(te.getPK() == null) {
			store.addEntity(svccPK, te);
			s.addTag(tag);
		} else {
			store.updateEntity(te);
			s.updateTag(tag);
		}
	}
	/**
	 * When no tag of that name exists, neither the store nor the model is changed.
	 */
	public void deleteTag(Taggable s, String tagName) throws Throwable {
		ESPK svccPK = store.getEntity(store.decodePK(s.getId())).getParentPK();
		Entity te = shkf.getEntity(svccPK, "[MVProperty]name=" + ShorthandKeyFinder.escape(tagName));
		if(te != null) {
			store.deleteEntity(te.getPK());
			s.deleteTag(tagName);
		}
	}
	/**
	 * Updates only existing tags; an unknown name leaves both the store and the model unchanged.
	 */
	public void updateTag(Taggable s, String tagName, List<String> newvals) throws Throwable {
		ESPK svccPK = store.getEntity(store.decodePK(s.getId())).getParentPK();
		Entity te = shkf.getEntity(svccPK, "[MVProperty]name=" + ShorthandKeyFinder.escape(tagName));
		if(te != null) {
			List<Value> vals = new ArrayList<Value>();
			for(String val : newvals) 
				vals.add(new Value(val));
			te.setField("value", vals.toArray(new Value[vals.size()]));
			store.updateEntity(te);
			s.updateTag(tagName, newvals);
		}
	}

	/**
	 * Works on the service's first listener only, and returns at once if it equals the new one.
	 * The old entity is found under the old transport by path, trying the WSDL-style specifiedURL
	 * first and then the REST uriprefix. On the same transport only the path changes; otherwise
	 * the branch is copied under the new transport, re-pathed, and the original is pruned.
	 */
	public void updateListener(Service s, Listener newListener) throws Throwable {
		Listener oldListener = s.getListeners().iterator().next();
		if(oldListener.equals(newListener)) return; // no change	
		Transport oldt = oldListener.getTransport();
		Entity oldte = getTransport(shkf, oldt);
		// The path is escaped before being embedded in a shorthand key.
		String path = ShorthandKeyFinder.escape(((HTTPListener)oldListener).getPath());
		Entity oldfw = shkf.getEntity(oldte.getPK(), "[WebServicePlugin]specifiedURL=" + path);
		if(oldfw == null) oldfw = shkf.getEntity(oldte.getPK(), "[XMLFirewall]uriprefix=" + path);
		if(oldfw == null) throw new EntityStoreException("Couldn't locate old listener in configuration: " + oldListener);

		String newPath = ((HTTPListener)newListener).getPath();
		if(oldt.equals(newListener.getTransport())) {
			setPath(oldfw, newPath);
			((HTTPListener)oldListener).setPath(newPath);
			return;
		}
		Transport t = newListener.getTransport();
		Entity te = getTransport(shkf, t);
		if(te == null) {
			throw new EntityStoreException("Couldn't locate the destination transport in the configuration: " + t);
		}

		// Copy the config over rather than just move it
		EntityBranch b = new TransactionalEntityBranch(store, oldfw.getPK());
		// Grafting copies the old listener branch under the new transport and returns the key of
		// the copy's root.
		Entity newLe = store.getEntity(b.graftTo(store, te.getPK(), new HashSet<ESPK>(), null));
		setPath(newLe, newPath);

		// Prune the old one 
		BranchPruner bp = new BranchPruner(store);
		// This local pruner shadows the shared bp field.
		bp.prune(oldfw.getPK());

		// Sync up the listeners to the new config
		s.removeListener(oldListener);
		// The model listener is rebuilt from the copied entity, so it picks up the new transport
		// and path.
		syncListener(s, newLe);
	}

	/**
	 * Returns null when no transport of that type and name exists under the "Service" NetService.
	 */
	private Entity getTransport(ShorthandKeyFinder shkf, Transport t)
			throws EntityStoreException {
		return shkf.getEntity("/[NetService]name=Service/[" + t.getType() + "]name=" + t.getName());
	}

	/**
	 * Chooses the field by listener type, matching what syncListener reads as the path.
	 */
	private void setPath(Entity e, String path) throws EntityStoreException {
		e.setStringField(e.getType().getName().equals("WebServicePlugin") ? "specifiedURL" : "uriprefix", path);
		store.updateEntity(e);
	}

	/**
	 * Applies each of enabled, destURL and name only when it is non-null and differs from the
	 * model. A rename updates the container, the circuit name and the service-context filter. It
	 * then refreshes the pack and writes each template step's bound-circuit key back into the
	 * matching activation filter.
	 */
	public void updateService(Service s, String name, String destURL, String enabled) throws Throwable {
		Entity ce = store.getEntity(store.decodePK(s.getId()));
		if(enabled != null) {
			// Any text other than "true", ignoring case, parses to false.
			boolean en = Boolean.parseBoolean(enabled);
			if(en != s.getEnabled()) {
       			Entity listener = getListener(ce.getPK());
       			listener.setBooleanField("enabled", en); 
       			store.updateEntity(listener);
				s.setEnabled(en);
			}
		}
		if(destURL != null && !s.getDestinationURL().equals(destURL)) {
			// The new host is registered before the destination filter is changed.
			touchHost(destURL);
			Entity cf = shkf.getEntity(ce.getPK(), "[SetAttributeFilter]messageAttribute=destinationURL");
			cf.setStringField("attributeValue", destURL); 
			store.updateEntity(cf);
			s.setDestinationURL(destURL);
		}
		if(name != null && !s.getName().equals(name)) {
			Entity cce = store.getEntity(ce.getParentPK());
			cce.setStringField("name", name); 
			store.updateEntity(cce);

			ce.setStringField("name",getServiceCircuitName(name)); 
			store.updateEntity(ce);

			Entity e = shkf.getEntity(ce.getPK(), "[ServiceContextFilter]");
			e.setStringField("serviceName", name); 
			store.updateEntity(e);
			
			s.setName(name);

			String templateID = s.getServiceTemplate();
			// Refreshed so that getTemplateSteps resolves bound circuits against the renamed store
			// state.
			localPack.refresh();

			List<BoundCircuitInfo> bcis = getTemplateSteps(templateID);
			Entity svce = store.getEntity(ce.getPK());
			for (BoundCircuitInfo bci : bcis) {
				String caf = "[CircuitActivationFilter]name=" + bci.bc.name;
				Entity af = shkf.getEntity(svce.getPK(), caf);
				// Services set up by wireUp keep the Routing step's activation filter in the
				// "Routing Delegator" circuit, so that circuit is searched when the main chain has
				// no match.
				if(af == null)
					af = shkf.getEntity(svce.getParentPK(), "[FilterCircuit]name=Routing Delegator/" + caf);
				af.setStringField("circuitPK", bci.bcloc); 
				store.updateEntity(af);
			}
		}
	}

	/**
	 * Creates a template: a container with its Main circuit, a description, a "steps" container,
	 * and the step circuits Request (0), Response (2) and Routing (1). Only Routing gets an
	 * activation filter, the default routing circuit with destinationURL bound to
	 * ${destinationURL}. Each step's contract is generated, the pack is refreshed and synchSteps
	 * fills the model. On failure the container is pruned and the throwable rethrown.
	 */
	public ServiceTemplate generateTemplate(String name, String description) throws Throwable {
		ServiceTemplate st = new ServiceTemplate(name);
		st.setDescription(description);
		try {
			Entity ste = createTaggable(TEMPLATES_LOC, st);
			// A null description is stored as an empty string, while the model keeps the value it
			// was given.
			if(description == null) description = "";
			ste.setStringField("description", description);
			store.updateEntity(ste);
			ESPK spk = make(ste.getParentPK(), "[CircuitContainer]name=steps").getPK();
			Entity ce;
			
			// Step indices are passed explicitly, so the order in which the steps are created does
			// not decide their index.
			ce = createStep(spk, 0, "Request");
			genContract(ce.getPK());
	
			ce = createStep(spk, 2, "Response");
			genContract(ce.getPK());
	
			ce = createStep(spk, 1, "Routing");
			// The default routing circuit is looked up in the local pack by its portable key.
			String bcloc = PortableESPK.toPortableKey(store, shkf.getEntity(PP_DEFAULT_ROUTING).getPK()).toString();
			BoundCircuit bc = localPack.getBoundCircuit(bcloc);
			createAF(ce.getPK(), localPack.getID(), bcloc, bc, new String[][] { {"destinationURL", "${destinationURL}" }}, StepInstruction.CONTROL.REQUIRED, bc.name);
			genContract(ce.getPK());
			
			localPack.refresh();
			synchSteps(st, ste);
			return st;
		} catch(Throwable t) {
			prune(TEMPLATES_LOC, st);
			throw t;
		}
	}
	
	/**
	 * The shorthand key gives both the type and the field values; the stored copy, which carries
	 * its new key, is returned.
	 */
	private Entity make(ESPK loc, String shk) throws EntityStoreException {
		Entity e = EntityStoreDelegate.create(store, shk);
		return store.getEntity(store.addEntity(loc, e));
	}
	
	/**
	 * The step number is stored as the circuit's description; getCircuit and getBCIForStep look
	 * steps up by it.
	 */
	private Entity createStep(ESPK stepsPK, int stepnum, String desc) throws EntityStoreException {
		Entity ce = make(stepsPK, "[FilterCircuit]name=" + desc + ",description=" + stepnum);
		return frameChain(ce);
	}

	/**
	 * Makes a closing TrueFilter the circuit's only filter, replacing whatever start pointed at
	 * before. appendFilter always inserts before the last filter, so it must run after this and
	 * the TrueFilter stays at the end.
	 */
	private Entity frameChain(Entity circuit) throws EntityStoreException {
		Entity endf = make(circuit.getPK(), "[TrueFilter]name=End Policy Package Chain");
		circuit.setReferenceField("start", endf.getPK()); 
		store.updateEntity(circuit);
		return circuit;
	}

	/**
	 * Names the filter uniquely within the circuit and points it at the pack and the bound
	 * circuit. It adds one input definition per required property, copied from the circuit's
	 * descriptor, then appends the filter before the closing filter.
	 */
	private Entity createAF(ESPK circuitPK, String sploc, String bcloc, BoundCircuit bc, String[][] params, StepInstruction.CONTROL control, String name) throws EntityStoreException {
		String afName = ESUtil.getAppropriateName(store, circuitPK,null, name, store.getTypeForName("CircuitActivationFilter"));	
			
		Entity af = make(circuitPK, "[CircuitActivationFilter]name=" + afName  + ",solutionpack=" + sploc);
		af.setStringField("circuitPK", bcloc); 
		store.updateEntity(af);
		
		for(PropDef pd : bc.getRequiredProps()) {
			String prop = pd.getName();
			Entity e = bc.getInputPropertyDescr(prop).cloneEntityFields();
			// Parameters match by exact name and the first match wins; a null params array keeps
			// each descriptor's default selector.
			if(params != null)
				for(String[] param : params) 
					if(param[0].equals(prop)) {
						e.setStringField("selector", param[1]);
						break;
					}
			store.addEntity(af.getPK(), e);
		}
		Entity c = store.getEntity(circuitPK);
		appendFilter(c, af, control);
		return(af);
	}

	/**
	 * Walks to the last filter, which frameChain made the closing TrueFilter, and links af's
	 * success (and failure, when OPTIONAL) to it. The predecessor's successNode, or the circuit's
	 * start, is then redirected to af. For example, start→A→End becomes start→A→af→End.
	 */
	private Entity appendFilter(Entity c, Entity af, StepInstruction.CONTROL control) throws EntityStoreException {
		ESPK nextPK = c.getReferenceValue("start");
		Entity filter = null;
		while(!EntityStore.ES_NULL_PK.equals(nextPK)) {
			filter = store.getEntity(nextPK);
			nextPK = filter.getReferenceValue("successNode");
	   	}
		af.setReferenceField("successNode", filter.getPK()); 
		if(control == StepInstruction.CONTROL.OPTIONAL)
			af.setReferenceField("failureNode", filter.getPK()); 
		// else default failureNode == ES_NULL_PK - REQUIRED
		ESPK prevPK = store.findReferringEntities(filter.getPK()).iterator().next();
		Entity referrer = store.getEntity(prevPK);
		if(referrer.containsKey("successNode")) 
			referrer.setReferenceField("successNode", af.getPK()); 
		else 
			referrer.setReferenceField("start", af.getPK()); 
		store.updateEntity(referrer);
		store.updateEntity(af);
		return af;
	}

	/**
	 * The local pack is used when the ID matches its own; otherwise the installed pack with that
	 * ID is used.
	 */
	private SolutionPack getContextPack(String id) {
		return id.equals(localPack.getID()) ? localPack : SolutionPackModule.getInstalledPack(id);
	}

	/**
	 * Rebuilds the circuit's "binding" BoundCircuit from scratch by walking every filter on the
	 * success path. Input selectors with wildcards add input definitions, and each activation
	 * filter adds its bound circuit's output descriptors. A duplicate name is logged at debug
	 * level and skipped, so the first definition wins.
	 */
	private void genContract(ESPK circuitPK) throws EntityStoreException {
		Entity binding = shkf.getEntity(circuitPK, "[BoundCircuit]");
		if(binding != null) bp.prune(binding.getPK());
		binding = Util.touchPath(store, circuitPK, "[BoundCircuit]name=binding");
		Entity circuit = store.getEntity(circuitPK);
		ESPK nextPK = circuit.getReferenceValue("start");
		Entity af = null;
		while(!EntityStore.ES_NULL_PK.equals(nextPK)) {
			af = store.getEntity(nextPK);
			for(Entity prop : shkf.getEntities(af.getPK(), "[InputPropertyDefinition]")) {
				String value = prop.getStringValue("selector");
				SelectorString<Object> wild = new SelectorString<Object>(value,Object.class);
				if(wild.containsWildcards()) {
					Collection<String> wildcards = wild.getWildcardRefs();
					// A property whose only wildcard is its own name is copied as is, for example
					// destinationURL with "${destinationURL}". Otherwise each wildcard gets a new
					// Object-typed definition: a selector "${a}${b}" yields definitions a and b.
					if(wildcards.size() == 1 && wildcards.iterator().next().equals(prop.getStringValue("name"))) {
						Entity clone = prop.cloneEntityFields();
						try {
							store.addEntity(binding.getPK(), clone);
						} catch(DuplicateKeysException dke) {
							Trace.debug("Input property already defined for {" + prop.getStringValue("name") + "}");
						}
					} else for(String s : wildcards) {
						try {
							EntityStoreDelegate.create(store, binding.getPK(), "InputPropertyDefinition", new Object[][] { {"name", s }, {"selector", "${" + s + "}"}, {"type", "java.lang.Object" }});
						} catch(DuplicateKeysException dke) {
							Trace.debug("Input property already defined for {" + s + "}");	
						}	
					}
				}
			}
			// process the output prop defns
			if(af.getType().getName().equals("CircuitActivationFilter")) {
				String solp = af.getStringValue("solutionpack");
				String id = af.getStringValue("circuitPK");
				BoundCircuit bc = getContextPack(solp).getBoundCircuit(id);
				
				for(PropDef pd : bc.getGeneratedProps()) {
					Entity e = bc.getOutputPropertyDescr(pd.getName());
					if(e != null) {
						e = e.cloneEntityFields();
						try {
							store.addEntity(binding.getPK(), e);
						} catch(DuplicateKeysException dke) {
							Trace.debug("Output property already defined for {" + pd.getName() + "}");
						}
					} else Trace.error("The required property '' doesn't have an output descriptor for PP: " + bc.name);
				}
			}
			nextPK = af.getReferenceValue("successNode");
	   	}
	}

	/**
	 * Offers every bound circuit of every installed pack, minus template-owned circuits and those
	 * whose contract lacks a descriptor.
	 */
	public List<PolicyPackage> getPolicyPackages() throws Throwable {
		List<PolicyPackage> pps = new ArrayList<PolicyPackage>();
		for(SolutionPack pack : SolutionPackModule.getInstalledPacks(localPack)) 
			for(BoundCircuit bc : pack.getBoundCircuits()) {
				PolicyPackage pp = createPolicyPackage(pack, bc);
				if(pp != null) pps.add(pp);
			}
		return pps;
	}

	/**
	 * The ID is "packID:boundCircuitKey". Returns null for template circuits, or when any required
	 * input or generated output has no descriptor, after logging why.
	 */
	private PolicyPackage createPolicyPackage(SolutionPack pack, BoundCircuit bc)
			throws EntityStoreException {
		String key = bc.getBoundCircuitKey();
		String spid = pack.getID();
		String ppid = spid + ":" + key;
		
		if(isTemplatePP(spid, key)) return null;
		
		PolicyPackage pp = new PolicyPackage(ppid);
		pp.setName(bc.name);
		pp.setDescription(bc.getDescription());
		pp.setLocation(pack.getName());
		
		for(PropDef pd : bc.getRequiredProps()) {
			String prop = pd.getName();
			Entity e = bc.getInputPropertyDescr(prop);
			if(e == null) { 
				Trace.error(new StringBuilder()
					.append("The required input parameter '")
					.append(prop)
					.append("' for the Policy Package '")
					.append(bc.name)
					.append("' in Solution Pack: '")
					.append(pack.getID())
					.append("' is not part of the policy's formal contract.")
					.append(" This Policy Package will not be offered as a candidate for inclusion in the ")
					.append("processing pipeline.")
					.toString());
				return null;
			}
			String pppType = e.getStringValue("type");
			String pppValue = e.getStringValue("selector");
			pp.addParameter(new PolicyPackageParameter(prop, pppType, pppValue));
		}
		for(PropDef pd : bc.getGeneratedProps()) {
			String prop = pd.getName();
			Entity e = bc.getOutputPropertyDescr(prop);
			if(e == null) { 
				Trace.error(new StringBuilder()
					.append("The generated output parameter '")
					.append(prop)
					.append("' for the Policy Package '")
					.append(bc.name)
					.append("' in Solution Pack: '")
					.append(pack.getID())
					.append("' is not part of the policy's formal contract.")
					.append(" This Policy Package will not be offered as a candidate for inclusion in the ")
					.append("processing pipeline.")
					.toString());
				return null;
			}
		}
		return pp;
	}

	/**
	 * Applies only to the local pack ID. Walks up the parents of the bound circuit and answers
	 * true when any ancestor is the templates container, so template step bindings are never
	 * offered as packages.
	 */
	private boolean isTemplatePP(String spid, String key)
			throws EntityStoreException {
		if("[local]-0-[local]".equals(spid)) {
			Entity sts = shkf.getEntity(TEMPLATES_LOC);
			PortableESPK ppk = PortableESPKFactory.newInstance().createPortableESPK(key);
			for(ESPK parentPK = store.getEntity(ppk).getParentPK(); 
					parentPK != null && !EntityStore.ES_NULL_PK.equals(parentPK); 
					parentPK = store.getEntity(parentPK).getParentPK())
				if(parentPK.equals(sts.getPK()))
					return true;
		}
		return false;
	}

	/**
	 * Appends an activation filter for the instruction's package to the step circuit, passing
	 * parameters as name/value pairs. A blank name falls back to the package name, and the
	 * instruction takes the unique name createAF chose. The contract is then regenerated and
	 * pushed to services.
	 */
	public StepInstruction createInstruction(ServiceTemplate st, Step step, StepInstruction sti) throws Throwable {
		BoundCircuitInfo bci = getBCI(sti);
		Entity circuit = getCircuit(st, step);
		List<String[]> params = new ArrayList<String[]>();
		for(PolicyPackageParameter ppp : sti.getPolicyPackage().getParameters())
			params.add(new String[] { ppp.getName(), ppp.getValue() });
		String nomen = sti.getName();
		nomen = (nomen == null || nomen.length() == 0) ? bci.bc.name : nomen;
		Entity af = createAF(circuit.getPK(), bci.sploc, bci.bcloc, bci.bc, params.toArray(new String[params.size()][2]), sti.getControl(), nomen);
		sti.step = step;
		sti.setName(af.getStringValue("name"));
		// For example, a step with two instructions has the chain [circuit, A1, A2, End]; the new
		// filter lands before End at position 3, which is the index given here.
		sti.setIndex(step.getInstructions().size() + 1 /* inner index, so requires a CF at start */);
		sti.setId(af.getPK().toString());
		step.addInstruction(sti);
		updateBindings(circuit, sti);
		return sti;
	}

	/**
	 * The step circuit is found by its description, which equals the step ID, under the template's
	 * "steps" container.
	 */
	private Entity getCircuit(ServiceTemplate st, Step step) throws EntityStoreException {
		ESPK svccPK = store.getEntity(store.decodePK(st.getId())).getParentPK();
		return shkf.getEntity(svccPK, "[CircuitContainer]name=steps/[FilterCircuit]description=" + step.getId());
	}

	/**
	 * Splits at the first colon: "pack:key" gives sploc "pack" and bcloc "key", and any later
	 * colons stay in the key. With no colon, indexOf returns -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private BoundCircuitInfo getBCI(StepInstruction sti) {
		String ppid = sti.getPolicyPackage().getId();
		int split = ppid.indexOf(':'); // todo hardcoded ":"
		String sploc = ppid.substring(0, split);
		String bcloc = ppid.substring(split + 1);
		
		return new BoundCircuitInfo(sploc, bcloc);
	}

	/**
	 * An instruction's ID is its activation filter's key string.
	 */
	private Entity getAF(StepInstruction sti) throws EntityStoreException {
		return store.getEntity(store.decodePK(sti.getId()));
	}

	/**
	 * Returns the circuit at position 0 followed by every filter along successNode links; failure
	 * links are not followed. For example, start→A→B→End gives [circuit, A, B, End], so
	 * instructions sit at positions 1 to size-2.
	 */
	ArrayList<Entity> genList(Entity circuit) throws EntityStoreException {
		ArrayList<Entity> list = new ArrayList<Entity>();
		list.add(circuit);
		ESPK nextPK = circuit.getReferenceValue("start");
		Entity f = null;
		while(!EntityStore.ES_NULL_PK.equals(nextPK)) {
			f = store.getEntity(nextPK);
			list.add(f);
			nextPK = f.getReferenceValue("successNode");
      	}
      	return list;
	}

	/**
	 * Stores the entity, and on a duplicate key retries with the original stem plus a counter:
	 * "Auth", then "Auth_1", then "Auth_2". Returns the name that was finally stored.
	 */
	private String updateKey(String key, Entity e) throws EntityStoreException {
		int count = 0;
		String keyStem = e.getStringValue(key);
		while(true)
			try { 
				store.updateEntity(e); 
				break; 
			} catch(DuplicateKeysException dke) { 
				count++; 
				e.setStringField(key, keyStem + "_" + count); 
			}	
		return e.getStringValue(key);
	}

	/**
	 * Pushes name, position, control and package or parameter differences from newsi onto the
	 * stored filter. Returns newsi and updates the step's model when anything changed; otherwise
	 * returns oldsi.
	 */
	public StepInstruction updateInstruction(StepInstruction oldsi, StepInstruction newsi) throws Throwable {
		boolean changed = false;
		Step step = oldsi.step;
		ServiceTemplate st = step.template;
		Entity circuit = getCircuit(st, step);

		if(!oldsi.getName().equals(newsi.getName())) {
			Entity af = getAF(oldsi);
			af.setStringField("name", newsi.getName());
			newsi.setName(updateKey("name", af));
			changed = true;
		}
		
		// Moving an instruction swaps it with the filter at the target index. Index 0, the
		// circuit, and the last index, the closing filter, are rejected.
		if(oldsi.getIndex() != newsi.getIndex()) {
			ArrayList<Entity> chain = genList(circuit);

			if(newsi.getIndex() == 0)
				throw new IllegalArgumentException("Cannot reposition circuit - bad index: 0");
			if(newsi.getIndex() == chain.size() - 1)
				throw new IllegalArgumentException("Cannot reposition framing filter - bad index: " + newsi.getIndex());
				
   			// Example: the chain [C, A, B, D, End] with A moved from 1 to 3 becomes [C, D, B, A,
   			// End]. wireIn(3) links B→A and A→End, and wireIn(1) links C→D and D→B.
   			Entity oldaf = chain.get(newsi.getIndex());
   			Entity newaf = getAF(oldsi);
   			chain.set(oldsi.getIndex(), oldaf);
   			chain.set(newsi.getIndex(), newaf);
         	
   			// rewire both swapped positions
   			wireIn(chain, newsi.getIndex());
   			wireIn(chain, oldsi.getIndex());
         	
   			// sync up the instruction indexes
   			syncSIs(step, chain);
         	
			changed = true;
		}
			
		if(oldsi.getControl() != newsi.getControl()) {
			Entity af = getAF(oldsi);
			// OPTIONAL points failure at the same filter as success, so a failure continues the
			// chain; REQUIRED clears the link so a failure ends it.
			if(newsi.getControl() == StepInstruction.CONTROL.OPTIONAL)
				af.setReferenceField("failureNode", af.getReferenceValue("successNode")); 
			else
				af.setReferenceField("failureNode", EntityStore.ES_NULL_PK); 
			store.updateEntity(af);
			changed = true;
		}
		
		BoundCircuitInfo bci = getBCI(newsi);
		if(oldsi.getPolicyPackage().equals(newsi.getPolicyPackage())) { 
			// Same package, flush out any parameter changes
			for(PolicyPackageParameter ppp : newsi.getPolicyPackage().getParameters()) {
				PolicyPackageParameter oldppp = oldsi.getParam(ppp.getName());
				if(oldppp == null || !oldppp.getValue().equals(ppp.getValue())) {
					changed = true;
					Entity af = getAF(oldsi);
					touchParams(af, newsi.getPolicyPackage().getParameters());
					updateBindings(circuit, oldsi);
					break;
				}
			}
		} else {
			// New policy package, new parameter set
			changed = true;
			// Points the filter at the new pack and circuit before replacing its parameters with
			// the new set.
			Entity af = getAF(oldsi);
			af.setStringField("solutionpack", bci.sploc);
			af.setStringField("circuitPK", bci.bcloc); 
			store.updateEntity(af);
			touchParams(af, newsi.getPolicyPackage().getParameters());
			updateBindings(circuit, oldsi);
		}
		if(changed) oldsi.step.updateInstruction(newsi);
		return changed ? newsi : oldsi;
	}

	/**
	 * Relinks the entry at position i to its predecessor and its successor in the list, persisting
	 * each link.
	 */
	private void wireIn(List<Entity> chain, int i) throws EntityStoreException {
		if(i < 0 || i >= chain.size())
			throw new IllegalArgumentException("Illegal repositioning index: " + i);
		if(i > 0) 
			a2b(chain.get(i-1), chain.get(i));
		if(i < chain.size()-1) 
			a2b(chain.get(i), chain.get(i+1));
	}

	/**
	 * A circuit's start, or a filter's successNode, is pointed at next. A set failure link is
	 * moved too, keeping an OPTIONAL filter's failure equal to its success.
	 */
	private void a2b(Entity prev, Entity next) throws EntityStoreException {
		if(prev.containsKey("start")) {
			prev.setReferenceField("start", next.getPK());
		} else {
			prev.setReferenceField("successNode", next.getPK());
			if(!EntityStore.ES_NULL_PK.equals(prev.getReferenceValue("failureNode"))) {
				prev.setReferenceField("failureNode", next.getPK());
			}
		}
		store.updateEntity(prev);
	}

	private void touchParams(Entity af, Collection<PolicyPackageParameter> parameters) throws EntityStoreException {
	    // Replace all parameters rather than diffing them
		for(Entity pppe : shkf.getEntities(af.getPK(), "[InputPropertyDefinition]"))
			store.deleteEntity(pppe.getPK()); 
		// Each parameter is stored as a fresh InputPropertyDefinition under the filter.
		for(PolicyPackageParameter ppp : parameters)
			genParam(af, ppp.getName(), ppp.getType(), ppp.getValue());
	}

	private void genParam(Entity af, String name, String type, String value) throws EntityStoreException {
		Entity pppe = new Entity(store.getTypeForName("InputPropertyDefinition"));
		pppe.setStringField("name", name);
		pppe.setStringField("type", type);
		pppe.setStringField("selector",value);
		store.addEntity(af.getPK(), pppe);
	}

	/**
	 * Removes the filter at its index and relinks the entry that now fills that index. For
	 * example, deleting A at 1 from [C, A, B, End] leaves [C, B, End], and wireIn(1) links C→B and
	 * B→End. The filter is then pruned, the remaining indices resynced and the bindings rebuilt.
	 */
	public void deleteInstruction(StepInstruction sti) throws Throwable {
		Step step = sti.step;
		ServiceTemplate st = step.template;
		Entity circuit = getCircuit(st, step);

		ArrayList<Entity> chain = genList(circuit);
		int loc = sti.getIndex();
		Entity af = chain.remove(loc);
		wireIn(chain, loc);

		bp.prune(af.getPK());
		step.deleteInstruction(sti);
		syncSIs(step, chain);
		updateBindings(circuit, sti);
	}

	/**
	 * Order matters: the contract is rebuilt first, the refresh lets the pack see it, and only
	 * then are the services on this template synced.
	 */
	private void updateBindings(Entity circuit, StepInstruction sti) throws EntityStoreException {
		genContract(circuit.getPK());
		localPack.refresh();
		syncAFs(sti.step.template, sti.step.getId());
	}

	/**
	 * Sets each instruction's index to its chain position, skipping the circuit at 0 and the
	 * closing filter at the end; every middle filter's key must match an instruction in the step.
	 */
	private void syncSIs(Step step, ArrayList<Entity> chain) {
		for(int i = 1; i < chain.size() - 1; i++) {
			String id = chain.get(i).getPK().toString();
			StepInstruction si = step.getInstruction(id);
			si.setIndex(i);
		}
	}

	public void updateMonitoring(Service s, Monitoring monitorOpts) throws Throwable {
		Entity ce = store.getEntity(store.decodePK(s.getId()));
		Entity e = shkf.getEntity(ce.getPK(), "[ServiceContextFilter]");
		// The inverse of syncMon: for example, service usage plus usage per client gives 1 + 2 =
		// 3.
		int mask = 
			(monitorOpts.isRecordingServiceUsage() ? 0x0001 : 0) + 
			(monitorOpts.isRecordingServiceUsagePerClient() ? 0x0002 : 0) +
			(monitorOpts.isRecordingClientUsage() ? 0x0004 : 0);
        e.setIntegerField("metricsMask", mask); 
        e.setStringField("clientAttributeName", monitorOpts.clientIdAttribute);
         store.updateEntity(e);
         s.setMonitoringOptions(monitorOpts);
	}

	/**
	 * Acts only on WSDL services whose chain still starts at the WSFilter. frameChain resets start
	 * to a new closing filter, then the chain is rebuilt as destination, Request step, WSFilter,
	 * Response step, End. The Routing step goes into a separate "Routing Delegator" circuit that
	 * the WSFilter delegates to.
	 */
	public void wireUp(Service s, ServiceTemplate st) throws EntityStoreException {
		Entity svce = store.getEntity(store.decodePK(s.getId()));
		Entity wsfilter = shkf.getEntity(svce.getPK(), "[WSFilter]");
		if(wsfilter != null && svce.getReferenceValue("start").equals(wsfilter.getPK())) {
			svce = prepServiceCircuit(svce, s, st);
        	
			this.wireInDestURL(svce, wsfilter.getStringValue("specifiedURL"));
			List<BoundCircuitInfo> bcis = getTemplateSteps(st.getId());

			// Pre WSF
			BoundCircuitInfo bci = bcis.get(0);
			createAF(svce.getPK(), bci.sploc, bci.bcloc, bci.bc, (String[][])null, StepInstruction.CONTROL.REQUIRED, bci.bc.name);
			
			// WSF
			appendFilter(svce, wsfilter, StepInstruction.CONTROL.REQUIRED);
			
			// Post WSF
			bci = bcis.get(2);
			createAF(svce.getPK(), bci.sploc, bci.bcloc, bci.bc, (String[][])null, StepInstruction.CONTROL.REQUIRED, bci.bc.name);

			Entity re = EntityStoreDelegate.create(store, svce.getParentPK(), "FilterCircuit", new Object[][] {{"name", "Routing Delegator" }});
			frameChain(re);
			bci = bcis.get(1);
			createAF(re.getPK(), bci.sploc, bci.bcloc, bci.bc, (String[][])null, StepInstruction.CONTROL.REQUIRED, bci.bc.name);
			
			// Re-read because the Response step insertion relinked the WSFilter through another
			// copy; updating the stale object would undo that link.
			wsfilter = store.getEntity(wsfilter.getPK());
			wsfilter.setReferenceField("routingCircuit", re.getPK()); 
			wsfilter.setStringField("routingMode", WSFilter.RoutingMode.delegate.name()); 
			// The destination now comes from the SetAttributeFilter added above.
			wsfilter.setStringField("specifiedURL", ""); 
			store.updateEntity(wsfilter);
			
			// Re-read because appendFilter changed start through other copies; saving the stale
			// entity would overwrite it.
			svce = store.getEntity(svce.getPK());
			svce.setStringField("name", getServiceCircuitName(s.getName())); 
			store.updateEntity(svce);
		}
	}
	
	/**
	 * For each service built on the template, finds main-chain activation filters bound to this
	 * step's circuit. It adds input definitions for newly required properties and deletes the ones
	 * no longer required; existing definitions keep their selectors. The "Routing Delegator"
	 * circuit is not scanned.
	 */
	private void syncAFs(ServiceTemplate st, String step) throws EntityStoreException {
   		for (Service s : ws.getServices().getServices()) {
   			String templateID = st.getId();
			if(templateID.equals(s.getServiceTemplate())) {
				// The step ID is used as the step index string.
				BoundCircuitInfo bci = getBCIForStep(templateID, step);
				// find the AF
   		       	List<Entity> chain = genList(store.getEntity(store.decodePK(s.getId())));
   		       	for(Entity f : chain)
   		       		if("CircuitActivationFilter".equals(f.getType().getName()) && f.getStringValue("solutionpack").equals(bci.sploc) && f.getStringValue("circuitPK").equals(bci.bcloc)) {
   		       			Map<String,Entity> props = new HashMap<String, Entity>();
   		       			for(Entity prop : shkf.getEntities(f.getPK(), "[InputPropertyDefinition]"))
   		       				props.put(prop.getStringValue("name"), prop);
   		       			for(PropDef pt : bci.bc.getRequiredProps()) {
   		       				// Removing each required name leaves only obsolete definitions in the
   		       				// map, which the loop below deletes.
   		       				Entity prop = props.remove(pt.getName());
   		       				if(prop == null) {
   		       					Entity e = bci.bc.getInputPropertyDescr(pt.getName());
   		        	            if(e != null) {
   		        	            	e = e.cloneEntityFields();
   		       						store.addEntity(f.getPK(), e);
   		       					} else Trace.error("The required property '' doesn't have an input descriptor for PP: " + bci.bc.name);
   		       				}
   		       			}
   		       			for(Entity prop : props.values()) 
   		       				store.deleteEntity(prop.getPK());
   		       		}	
			}
   		}
	}
}
