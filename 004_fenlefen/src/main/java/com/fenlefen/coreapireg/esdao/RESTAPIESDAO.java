/*
 * Stores REST API definitions, their methods, parameters, error responses, tags and security
 * profiles as entities in an EntityStore, and keeps a tree of generated policies in step with
 * them. Each API is a CoreAPIBroker entity under an HTTP transport or a VirtualHost. Each method
 * is a CoreAPIMethod child of the broker and gets its own FilterCircuit inside a per-API
 * CircuitContainer below GEN_ROOT; the method's "filterCircuit" field holds a portable reference
 * to that circuit. Create and update calls validate first, then write the broker or method entity,
 * then build or rewire the circuit's filters, which are linked through "start" and "successNode"
 * references. Containers and circuits are found by shorthand keys built from API and method names,
 * so every rename also renames the matching container or circuit and refreshes the references to
 * it.
 */
package com.fenlefen.coreapireg.esdao;

import com.fenlefen.apiportal.runtime.broker.CorsProtocol;
import com.fenlefen.client.policy.generator.WSFilterGenerator;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.coreapireg.runtime.SecurityDevice;
import com.fenlefen.coreapireg.runtime.broker.OrderedSecurityDevice;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityBranch;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.Value;
import com.fenlefen.es.util.BranchPruner;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.util.TransactionalEntityBranch;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.trace.Trace;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.validator.routines.UrlValidator;

/**
 * Holds the EntityStore and a ShorthandKeyFinder over the same store, so key lookups and direct
 * store calls always see the same data. The generated-policy root is looked up once and then
 * cached in root.
 */
public class RESTAPIESDAO implements RESTAPIRuntimeDAO {
	/**
	 * Stored by name in the "descriptionLocation" field. MARKDOWN_FILE means the text lives in the
	 * file named by "markdownFile", and INTERNAL means it lives in the description or notes. The
	 * read helpers derive this value when an entity lacks the field.
	 */
	public enum DESCRIPTION_LOCATION {
		INTERNAL, MARKDOWN_FILE
	}

	/**
	 * Stored by name in "corsUsage". validateRESTAPI and validateRESTAPIMethod require a CORS
	 * profile only for URIHANDLER, while getCorsProtocol treats any value other than "HTTP" as the
	 * URI handler case.
	 */
	public enum CORS_USAGE {
		HTTP, URIHANDLER
	}

	/**
	 * Entity type names, used both in shorthand key segments such as "[CoreAPIMethod]name=x" and
	 * in type checks on loaded entities.
	 */
	public static final String TYPE_API_METHOD = "CoreAPIMethod";
	private static final String TYPE_QUERY_PARAM = "CoreAPIMethodQueryStringParameter";
	private static final String TYPE_DEST_PARAM = "CoreAPIMethodDestinationParameter";
	private static final String TYPE_METHOD_ERR = "CoreAPIMethodErrorResponse";
	/**
	 * Names given to the three CircuitDelegateFilter entities inside a method circuit. getMethod
	 * and the update helpers find request, routing and response policies by these exact names, so
	 * changing one would leave existing circuits unreadable.
	 */
	public static final String ROUTING_DELEGATE_CC = "Routing";
	public static final String RESPONSE_DELEGATE_CC = "Response Processing";
	public static final String REQUEST_DELEGATE_CC = "Request Processing";
	/**
	 * Used to build both the id and the subjectIdFieldName of the device that
	 * createPassThroughSecurityDevice writes.
	 */
	public static final String PASS_THRU_PREFIX = "Pass Through";
	public static final String GEN_ROOT_CC = "REST API's";
	/**
	 * Resolves to the container "REST API's" inside "Generated Policies". Each API gets a child
	 * container named after it here, and each method a FilterCircuit inside that container.
	 */
	public static final String GEN_ROOT = "/[CircuitContainer]name=Generated Policies" + "/[CircuitContainer]name="
			+ GEN_ROOT_CC;
	public static final String SERVICE_ROOT = "/[NetService]name=Service";
	public static final String TEMPLATES_ROOT_CC = "Templates";
	/**
	 * Templates container nested directly under GEN_ROOT, next to the per-API containers.
	 */
	public static final String TEMPLATES_ROOT = GEN_ROOT + "/[CircuitContainer]name=" + TEMPLATES_ROOT_CC;
	/**
	 * Routing circuit that createMethod uses when a method names no routing policy of its own.
	 */
	private static final String DEFAULT_ROUTING = TEMPLATES_ROOT + "/[FilterCircuit]name=Default URL-based Routing";
	/**
	 * Property entities under a method whose names start with this prefix are copied onto the
	 * RESTAPIMethod by setReflectedProperties. For example, ".RESTAPI.foo" maps to a public field
	 * "foo" or a setter "setFoo".
	 */
	private static final String mvpprefix = ".RESTAPI.";

	private ShorthandKeyFinder shkf;
	private final EntityStore store;
	private final EntityType etCircuitContainer;
	private final EntityType etProperty;
	private final EntityType etCircuitDelegateFilter;
	private final EntityType etServiceContextFilter;
	/**
	 * Filled by getRoot on first use. It stays null while the containers are missing, so the
	 * lookup is repeated on each call until it succeeds.
	 */
	private ESPK root = null;

	/**
	 * Resolves the four entity types once, so later lookups reuse them. Store failures are wrapped
	 * in RuntimeException, so the constructor declares no checked exception.
	 */
	public RESTAPIESDAO(EntityStore es) {
		try {
			this.store = es;
			this.shkf = new ShorthandKeyFinder(es);
			etCircuitContainer = store.getTypeForName("CircuitContainer");
			etProperty = store.getTypeForName("Property");
			etCircuitDelegateFilter = store.getTypeForName("CircuitDelegateFilter");
			etServiceContextFilter = store.getTypeForName("ServiceContextFilter");
		} catch (EntityStoreException ese) {
			throw new RuntimeException(ese);
		}
	}

	/**
	 * @return entity store
	 */
	public EntityStore getStore() {
		return store;
	}

	// ********************* APIs ********************************

	/**
	 * Creates a REST API using the given params. This action creates the REST API in the entity store as well as all the necessary policies. 
	 * 
	 * @param RESTAPI api
	 * @exception EntityStoreException
	 * 
	 * @return ESPK of root of newly created API
	 */
	public ESPK createRESTAPI(RESTAPI api) throws EntityStoreException {
		// Checked before anything is written, so no broker is created when the generated-policy
		// tree is missing.
		final Entity root = shkf.getEntity(GEN_ROOT);
		if (null == root) {
			throw new EntityStoreException(
					"Failed to create REST API " + api.getName() + ". Root container does not exist.");
		}

		// Validation throws on a bad field, a duplicate name or a duplicate path before any entity
		// exists. Passing null selects the create-mode duplicate checks.
		validateRESTAPI(api, null);
		// The broker is created before the try, so a failure inside createAPIBroker propagates
		// without the pruning in the catch below.
		Entity broker = createAPIBroker(api);
		try {
			// create destination policy (remote host for HTTP APIs only.
			if (RESTAPI.ROUTING_TYPE.valueOf(api.getRoutingType()).equals(RESTAPI.ROUTING_TYPE.HTTP)) {
				try {
					// createRemoteHost reads the destination back from the stored broker rather
					// than from the api argument.
					createRemoteHost(broker);
				} catch (MalformedURLException e) {
					throw new EntityStoreException(
							"Failed to create remote host for REST API '" + api.getName() + "'", e);
				}
			}

			// These tags are created without validateTag; only the public createTag(ESPK,
			// RESTAPITag) validates.
			createTags(broker, api.getTags());

			// create a policy container for all methods within this API
			makeEntity(root.getPK(), "[CircuitContainer]name=" + api.getName());

			return broker.getPK();
		} catch (EntityStoreException ese) {
			// failed to create entity
			new BranchPruner(store).prune(broker.getPK());
			throw ese;
		}
	}

	/**
	 * Updates an API using the given params. If the name is updated, all dependant objects are updated as well.
	 * 
	 * @param ESPK key
	 * @param RESTAPI newAPI
	 * @exception EntityStoreException if the update failed
	 * 
	 * @return ESPK of broker updated
	 */
	public ESPK updateRESTAPI(ESPK key, RESTAPI newAPI) throws EntityStoreException {
		// The stored API is loaded first; the later helpers compare it field by field against
		// newAPI and write only the differences.
		final RESTAPI currAPI = getRESTAPI(key);
		Entity apiEntity = store.getEntity(key);

		// Passing currAPI makes the name and path duplicate checks run only for values that
		// changed, so an API is never reported as a duplicate of itself.
		validateRESTAPI(newAPI, currAPI);

		if (!currAPI.getName().equals(newAPI.getName())) {
			// rename the policy container
			apiEntity.setStringField("name", newAPI.getName());
			// Looked up by the old name, escaped for use in a shorthand key. If the container is
			// missing, the broker is still renamed.
			Entity circuitContainer = shkf.getEntity(GEN_ROOT + "/[CircuitContainer]name=" + ShorthandKeyFinder.escape(currAPI.getName()));
			if (circuitContainer != null) {
				circuitContainer.setStringField("name", newAPI.getName());
				store.updateEntity(circuitContainer);
			}

			// name changed. Update api name and ref fields to circuits
			store.updateEntity(apiEntity);

			// Need to update methods since we are referencing the circuit named by shk path
			final Collection<Entity> methodEntities = shkf.getEntities(key, "[" + TYPE_API_METHOD + "]");
			for (Entity e : methodEntities) {
				Entity renamedCircuit = shkf.getEntity(getAPIMethodSHK(apiEntity, e.getStringValue("name")));
				e.setReferenceField("filterCircuit", renamedCircuit.getPK().equals(EntityStore.ES_NULL_PK) ?
						EntityStore.ES_NULL_PK : PortableESPK.toPortableKey(store, renamedCircuit.getPK()));
				store.updateEntity(e);
			}
		}

		// Scalar fields are written first. updateTransport may move the broker under another
		// transport and return a different entity, so apiEntity is replaced before tags are
		// rewritten, and the returned key can differ from key.
		updateAPI(apiEntity, currAPI, newAPI);
		apiEntity = updateTransport(apiEntity, currAPI, newAPI);
		// Tags are read from the broker that now holds them, deleted and recreated from newAPI.
		updateTags(apiEntity, getTags(apiEntity), newAPI.getTags());
		return apiEntity.getPK();
	}
	
	/**
	 * Collects brokers from two places: those directly under an HTTP transport first, then those
	 * under a VirtualHost. Each entity is reloaded and converted through getRESTAPI(ESPK).
	 */
	public Collection<RESTAPI> listAPIs() throws EntityStoreException {
		Collection<Entity> apiEntities;
		Collection<RESTAPI> apis;

		// list APIs in HTTP transport
		apiEntities = shkf.getEntities("/[NetService]**/[HTTP]/[CoreAPIBroker]");
		apis = new ArrayList<>();
		for (Entity e : apiEntities) {
			apis.add(getRESTAPI(e.getPK()));
		}
		// list APIs in URI Presentation
		apiEntities = shkf.getEntities("/[NetService]**/[HTTP]**/[VirtualHost]/[CoreAPIBroker]");
		for (Entity e : apiEntities) {
			apis.add(getRESTAPI(e.getPK()));
		}
		return apis;
	}

	/**
	 * For the given API name find the matching API. For now this API will search
	 * both in NetHttp and in VirtualHost presentation.
	 * 
	 * @param name
	 * @return RESTAPI
	 * @throws EntityStoreException
	 */
	public RESTAPI getRESTAPI(String name) throws EntityStoreException {
		// A null or empty name returns null. A search counts only when exactly one broker carries
		// the name; zero or several matches under HTTP fall through to the VirtualHost search, and
		// null is returned if that also fails.
		if (null != name && !"".equals(name)) {
			final String esc = ShorthandKeyFinder.escapeFieldValue(name);
			List<Entity> apiEntities;

			// search in NetHttp first
			apiEntities = shkf.getEntities("/[NetService]**/[HTTP]/[CoreAPIBroker]name=" + esc);
			if (null != apiEntities && apiEntities.size() == 1)
				return getRESTAPI(apiEntities.get(0));
			
			// search in URI presentation next
			apiEntities = shkf.getEntities("/[NetService]**/[HTTP]**/[VirtualHost]/[CoreAPIBroker]name=" + esc);
			if (null != apiEntities && apiEntities.size() == 1)
				return getRESTAPI(apiEntities.get(0));
		}

		return null;
	}

	@Override
	public RESTAPI getRESTAPI(ESPK pk) throws EntityStoreException {
		// Delegates to the private converter getRESTAPI(Entity), which fills the RESTAPI from the
		// entity's fields.
		return getRESTAPI(store.getEntity(pk));
	}

	/**
	 * This method will delete the given API, its methods and its policies.
	 * 
	 * @param RESTAPI api
	 * @exception EntityStoreException if delete API fails
	 * 
	 * @return ESPK of broker that was deleted.
	 */
	public ESPK removeAPI(RESTAPI api) throws EntityStoreException {
		// Relies on the api's PK and name, so the name must still match the container built by
		// createRESTAPI.
		ESPK pk = api.getPk();

		// Remove API and all children, including methods.
		new BranchPruner(store).prune(pk);

		// remove API container and all API policies
		prune(GEN_ROOT + "/[CircuitContainer]name=" + ShorthandKeyFinder.escape(api.getName()));

		return pk;
	}

	/**
	 * Validates the RESTAPI object.
	 * 
	 * @param newAPI
	 * @param oldAPI - null for create operation, valid for update operation
	 *
	 * @exception EntityStoreException if any validation fails
	 */
	public void validateRESTAPI(RESTAPI newAPI, RESTAPI oldAPI) throws EntityStoreException {
		boolean isUpdate = (null != oldAPI);
		// An unrecognised routing type name makes valueOf throw IllegalArgumentException before
		// any of the checks below run.
		boolean isHTTP = RESTAPI.ROUTING_TYPE.valueOf(newAPI.getRoutingType()).equals(RESTAPI.ROUTING_TYPE.HTTP);

		// Checks run in a fixed order: name, path, destination, security profile, CORS profile,
		// then duplicates. The first failure throws with a message meant for the user.
		if (null == newAPI.getName() || newAPI.getName().equals("")) {
			throw new EntityStoreException("Name must be specified.");
		}

		if (!RESTAPIValidator.isValidName(newAPI.getName())) {
			throw new EntityStoreException("Name '" + newAPI.getName() + "' is invalid.");
		}

		if (null == newAPI.getPath() || newAPI.getPath().equals("")) {
			throw new EntityStoreException("Please specify a base path.");
		}
		if (RESTAPIValidator.isInvalidPath(newAPI.getPath())) {
			throw new EntityStoreException("Specified path is invalid: '" + newAPI.getPath() + "'");
		}

		if (isHTTP) {
			if (null == newAPI.getDestination() || newAPI.getDestination().equals("")) {
				throw new EntityStoreException("HTTP Routing is configured. Please specify the destination URL.");
			}
			
			if (!RESTAPIValidator.isSelector(newAPI.getDestination()) && !(new UrlValidator(UrlValidator.ALLOW_ALL_SCHEMES | UrlValidator.ALLOW_LOCAL_URLS)).isValid(newAPI.getDestination())) {
				throw new EntityStoreException("Please enter a valid destination URL.");
			}
		}
		
		// HTTP routing must reference a security profile; ES_NULL_PK means none was chosen.
		if (isHTTP && EntityStore.ES_NULL_PK.equals(newAPI.getSecurityProfile())) {
			throw new EntityStoreException("Please select a Security Profile with at least one device");
		}

		// A CORS profile is required only when the usage equals the URIHANDLER name; null or any
		// other usage skips this check.
		if (null != newAPI.getCORSUsage() && newAPI.getCORSUsage().equals(CORS_USAGE.URIHANDLER.name())) {
			if (EntityStore.ES_NULL_PK.equals(newAPI.getCORSProfile())) {
				throw new EntityStoreException("Please select a CORS Profile");
			}
		}

		// On update, name and path uniqueness are checked only for values that changed. The path
		// is tested with "*" as the HTTP method within newAPI's transport.
		if (isUpdate) {
			if (!newAPI.getName().equals(oldAPI.getName())
					&& RESTAPIValidator.isDuplicateName(this, newAPI.getName())) {
				throw new EntityStoreException(
						"Name '" + newAPI.getName() + "' already exists. Please specify a unique name.");
			}
			if (!newAPI.getPath().equals(oldAPI.getPath())
					&& RESTAPIValidator.isDuplicatePath(store, newAPI.getPath(), "*", newAPI.getTransport())) {
				throw new EntityStoreException(
						"Path '" + newAPI.getPath() + "' already exists. Please specify a unique path.");
			}
		} else {
			// On create, both checks always run against every existing API.
			if (RESTAPIValidator.isDuplicateName(this, newAPI.getName())) {
				throw new EntityStoreException(
						"Name '" + newAPI.getName() + "' already exists. Please specify a unique name.");
			}
			if (RESTAPIValidator.isDuplicatePath(store, newAPI.getPath(), "*", newAPI.getTransport())) {
				throw new EntityStoreException(
						"Path '" + newAPI.getPath() + "' already exists. Please specify a unique path.");
			}
		}
	}

	@Override
	public List<OrderedSecurityDevice> configureSecurityDevices(ConfigContext pack, ESPK profilePK)
			throws EntityStoreException, ClassNotFoundException {

		// A null profile key yields null rather than an empty list, so callers must handle both
		// results.
		if (EntityStore.ES_NULL_PK.equals(profilePK))
			return null;
		
		final List<OrderedSecurityDevice> list = new ArrayList<OrderedSecurityDevice>();
		// Devices are read from the ConfigContext's store, not from this DAO's store.
		final EntityStore es = pack.getStore();
		// get all devices for profile
		for (ESPK pk : es.listChildren(profilePK, es.getTypeForName("APISecurityDevice"))) {
			final Entity e = es.getEntity(pk);
			final OrderedSecurityDevice dev;
			try {
				final Class<? extends SecurityDevice> c = Class.forName(e.getStringValue("class"))
						.asSubclass(SecurityDevice.class);
				dev = new OrderedSecurityDevice(c.newInstance(), e.getIntegerValue("order"));
			} catch (Exception ex) {
				Trace.error("cannot create security device: ", ex);
				continue;
			}
			// configure runs outside the try, so its exceptions propagate to the caller instead of
			// skipping the device.
			dev.configure(e, pack);
			list.add(dev);
		}

		// Sorted by OrderedSecurityDevice's natural ordering; each device was built with its
		// entity's "order" value.
		Collections.sort(list);
		return list;
	}

	// ********************* Methods ********************************

	@Override
	public Collection<RESTAPIMethod> listMethods(ESPK apiKey) throws EntityStoreException {
		// Only direct CoreAPIMethod children of the broker are listed. Conversion through
		// getMethod throws if any one of them fails.
		Collection<Entity> methodEntities = shkf.getEntities(apiKey, "[" + TYPE_API_METHOD + "]");

		Collection<RESTAPIMethod> methods = new ArrayList<>();
		for (Entity e : methodEntities) {
			methods.add(getMethod(e));
		}
		return methods;
	}

	/**
	 * get REST API Method given by name.
	 * 
	 * @param apiName String
	 * @param name    String
	 * @return RESTAPIMethod
	 * @throws EntityStoreException
	 */
	public RESTAPIMethod getRESTAPIMethod(String apiName, String name) throws EntityStoreException {
		// Searches only brokers directly under an HTTP transport, not those under a VirtualHost.
		// It returns null unless exactly one method matches both names.
		final String escApiName = ShorthandKeyFinder.escapeFieldValue(apiName);
		final String esc = ShorthandKeyFinder.escapeFieldValue(name);
		List<Entity> methodEntities = shkf.getEntities("/[NetService]**/[HTTP]/[CoreAPIBroker]name=" + escApiName
				+ "/[" + TYPE_API_METHOD + "]name=" + esc);

		if (null != methodEntities && methodEntities.size() == 1)
			return getMethod(methodEntities.get(0));

		return null;
	}

	public RESTAPIMethod getRESTAPIMethod(ESPK key) throws EntityStoreException {
		// getMethod throws when the key does not point to a CoreAPIMethod entity.
		return getMethod(store.getEntity(key));
	}

	/**
	 * This method creates all necessary policies for the given method.
	 * 
	 * @param RESTAPIMethod method
	 * 
	 * @exception EntityStoreException
	 */
	public ESPK createMethod(ESPK parentPK, RESTAPI api, RESTAPIMethod method) throws EntityStoreException {
		// Validation runs before any write; passing null selects the create-mode checks.
		validateRESTAPIMethod(parentPK, method, null);
		try {
			Entity circuit, methodEntity;

			// The API's container is the one createRESTAPI made under getRoot, found by the API
			// name.
			ESPK apiContainerPK = findNamedChild(getRoot(), etCircuitContainer, "name", api.getName());
			circuit = makeEntity(apiContainerPK, "[FilterCircuit]name=" + method.getName());
			// The method stores a portable key to its circuit, which getMethod later resolves back
			// to a store key.
			PortableESPK circuitPPK = PortableESPK.toPortableKey(store, circuit.getPK());

			methodEntity = createAPIMethod(parentPK, circuitPPK, method);

			// inbound params
			createInboundParams(methodEntity, method.getInputParams());

			// destination params
			createDestinationParams(methodEntity, method.getDestinationParams());

			// error responses
			createErrorResponses(methodEntity, method.getErrorResponses());

			// content types positive path filter
			createContentTypeFilter(methodEntity, method);

			// create tags
			createTags(methodEntity, method.getTags());

			// Filters are appended in call order, so the runtime chain is service context,
			// request, routing, then response. Request and response are skipped when their key is
			// ES_NULL_PK, because createCircuitDelegateFilter then returns null.
			createServiceContextFilter(circuit, getServiceContext(method), true);

			final boolean appendToCircuit = true;

			// request circuit -- validation done through validations routine
			createCircuitDelegateFilter(circuit, method.getRequestCircuitPK(), REQUEST_DELEGATE_CC, appendToCircuit);

			// routing circuit --
			final Entity defaultRouting = shkf.getEntity(DEFAULT_ROUTING);
			ESPK routingPK = method.getRoutingCircuitPK();

			// A method without its own routing policy is routed through the DEFAULT_ROUTING
			// template circuit.
			createCircuitDelegateFilter(circuit,
					EntityStore.ES_NULL_PK.equals(routingPK) ? defaultRouting.getPK() : routingPK, ROUTING_DELEGATE_CC,
					appendToCircuit);

			// response circuit
			createCircuitDelegateFilter(circuit, method.getResponseCircuitPK(), RESPONSE_DELEGATE_CC,
					appendToCircuit);

			return methodEntity.getPK();

		} catch (EntityStoreException t) {
			Trace.error("problem adding method ", t);

			// attempt to clean up
			try {
				// Cleanup removes the circuit located by API name and method name. Any failure
				// here is ignored, so the original error is what the caller sees.
				prune(getAPIMethodSHK(EntityStoreDelegate.getEntity(store, parentPK), method.getName()));
			} catch (Exception e) {
				// nothing more I can do
			}

			throw new EntityStoreException("Failed to create REST API Method for REST API '" + api.getName() + "'", t);
		}
	}

	/**
	 * Update method given by key.
	 * 
	 * @param key ESPK
	 * @param newMethod RESTAPIMethod
	 * 
	 * @exception EntityStoreException
	 */
	public void updateMethod(ESPK key, RESTAPIMethod newMethod) throws EntityStoreException {
		try {
			// Store errors are rethrown as RuntimeException, so callers receive them unchecked
			// despite the declared exception.
			Entity methodEntity = store.getEntity(key);
			RESTAPIMethod currMethod = getMethod(methodEntity);
			// Update mode requires a routing circuit key; a create falls back to DEFAULT_ROUTING
			// instead.
			validateRESTAPIMethod(methodEntity.getParentPK(), newMethod, currMethod);

			// On rename, the method entity is saved first, then the circuit is found under the old
			// name and renamed, and finally the reference is resolved again under the new name.
			boolean hasChanged = !currMethod.getName().equals(newMethod.getName());
			if (hasChanged) {

				// name changed. Update method name and ref fields to circuits
				methodEntity.setStringField("name", newMethod.getName());
				store.updateEntity(methodEntity);

				// Need to update methods since we are referencing the circuit named by shk path
				Entity parent = store.getEntity(methodEntity.getParentPK());
				// If the circuit is missing, only the method's name changes and "filterCircuit"
				// keeps its old reference.
				Entity circuit = shkf.getEntity(getAPIMethodSHK(parent, currMethod.getName()));
				if (circuit != null) {
					circuit.setStringField("name", newMethod.getName());
					store.updateEntity(circuit);

					Entity renamedCircuit = shkf.getEntity(getAPIMethodSHK(parent, newMethod.getName()));
					methodEntity.setReferenceField("filterCircuit", renamedCircuit.getPK().equals(EntityStore.ES_NULL_PK) ?
							EntityStore.ES_NULL_PK : PortableESPK.toPortableKey(store, renamedCircuit.getPK()));
					store.updateEntity(methodEntity);
				}
			}

			// Scalar fields and the content type filter are updated by comparison. Parameters,
			// destination parameters, error responses and tags are deleted and recreated
			// wholesale, so their keys change.
			updateAPIMethod(methodEntity, currMethod, newMethod);

			// content types
			updateContentType(methodEntity, currMethod, newMethod);

			// input params
			updateInputParams(methodEntity, newMethod.getInputParams());

			// destination params
			updateDestinationParams(methodEntity, newMethod.getDestinationParams());

			// error responses
			updateErrorResponses(methodEntity, newMethod.getErrorResponses());

			// tags
			updateTags(methodEntity, currMethod.getTags(), newMethod.getTags());

			// Read after any rename, so this points at the renamed circuit.
			ESPK circuitPK = methodEntity.getReferenceValue("filterCircuit");

			if (circuitPK != EntityStore.ES_NULL_PK) {
				 // Turns the portable reference into a store key that getNamedChild and key
				 // lookups accept.
				 circuitPK = store.getEntity(circuitPK).getPK();

		        // routing
		        updateRouting(circuitPK, currMethod, newMethod);

		        // monitoring
		        updateMonitoring(circuitPK, currMethod, newMethod);

				// request processing
				updateRequestProcessing(circuitPK, currMethod, newMethod);

				// response processing
				updateResponseProcessing(circuitPK, currMethod, newMethod);
			}
		} catch (EntityStoreException exe) {
			throw new RuntimeException(exe);
		}
	}

	/**
	 * Delete the given method.
	 * 
	 * @param parentPK ESPK
	 * @param method RESTAPIMethod
	 * @exception EntityStoreException
	 */
	public void removeMethod(ESPK parentPK, RESTAPIMethod method) throws EntityStoreException {
		// policy
		prune(getAPIMethodSHK(EntityStoreDelegate.getEntity(store, parentPK), method.getName()));

		// The circuit is pruned even when the method has no key; the method entity is removed only
		// when its key is set and not ES_NULL_PK.
		if (null != method.getPK() && !EntityStore.ES_NULL_PK.equals(method.getPK())) {
			new BranchPruner(store).prune(method.getPK());
		}
	}

	/**
	 * Validates the RESTAPIMethod object.
	 * 
	 * @param parentPK
	 * @param newMethod
	 * @param oldMethod - null for create operation, valid for update operation
	 *
	 * @exception EntityStoreException if any validation fails
	 */
	public void validateRESTAPIMethod(ESPK parentPK, RESTAPIMethod newMethod, RESTAPIMethod oldMethod)
			throws EntityStoreException {
		boolean isUpdate = (null != oldMethod);
		final String name = newMethod.getName();
		// The parent broker is loaded up front; its name scopes the method-name duplicate check.
		Entity parent = store.getEntity(parentPK);

		if (null == name || name.equals("")) {
			throw new EntityStoreException("Name must be specified.");
		}

		if (!RESTAPIMethodValidator.isValidName(name)) {
			throw new EntityStoreException("Name '" + name + "' is invalid.");
		}

		// Path syntax and path parameter characters are checked before the null or empty test at
		// the end of this method.
		if (RESTAPIMethodValidator.isInvalidPath(newMethod.getSourcePath())) {
			throw new EntityStoreException("Specified source path is invalid: '" + newMethod.getSourcePath() + "'");
		}

		if (!RESTAPIMethodValidator.isValidPathParameters(newMethod.getSourcePath())) {
			throw new EntityStoreException("Invalid path parameter. Invalid character specified.");
		}

		if (isUpdate) {
			if (!newMethod.getName().equals(oldMethod.getName())
					&& RESTAPIMethodValidator.isDuplicateMethodName(this, name, parent.getStringValue("name"))) {
				throw new EntityStoreException("Name '" + name + "' already exists. Please specify a unique name.");
			}

			// Duplicates are rechecked only when the path or verb changed. isDuplicatePath tests
			// an exact path and verb under the parent, while isDuplicatePathWithParams tests
			// whether expanding path parameters collides with existing paths.
			if (!newMethod.getSourcePath().equals(oldMethod.getSourcePath())
					|| !newMethod.getSourceHTTPMethod().equals(oldMethod.getSourceHTTPMethod())) {
				if (RESTAPIValidator.isDuplicatePath(store, newMethod.getSourcePath(), newMethod.getSourceHTTPMethod(), parentPK)) {
					throw new EntityStoreException("Path '" + newMethod.getSourceHTTPMethod() + " "
							+ newMethod.getSourcePath() + "' already exists. Please specify a unique path.");
				}

				if (RESTAPIMethodValidator.isDuplicatePathWithParams(store, newMethod, parentPK)) {
					throw new EntityStoreException("Expansion of path '" + newMethod.getSourceHTTPMethod() + " "
							+ newMethod.getSourcePath()
							+ "' matches one or more existing paths. Please specify a unique path.");
				}
			}
		} else {
			if (RESTAPIMethodValidator.isDuplicateMethodName(this, name, parent.getStringValue("name"))) {
				throw new EntityStoreException("Name '" + name + "' already exists. Please specify a unique name.");
			}

			if (RESTAPIValidator.isDuplicatePath(store, newMethod.getSourcePath(), newMethod.getSourceHTTPMethod(), parentPK)) {
				throw new EntityStoreException("Path '" + newMethod.getSourceHTTPMethod() + " "
						+ newMethod.getSourcePath() + "' already exists. Please specify a unique path.");
			}

			if (RESTAPIMethodValidator.isDuplicatePathWithParams(store, newMethod, parentPK)) {
				throw new EntityStoreException("Expansion of path '" + newMethod.getSourceHTTPMethod() + " "
						+ newMethod.getSourcePath()
						+ "' matches one or more existing paths. Please specify a unique path.");
			}
		}

		// Same CORS rule as for APIs: only URIHANDLER usage requires a profile.
		if (null != newMethod.getCORSUsage() && newMethod.getCORSUsage().equals(CORS_USAGE.URIHANDLER.name())) {
			if (EntityStore.ES_NULL_PK.equals(newMethod.getCORSProfile())) {
				throw new EntityStoreException("Please select a CORS Profile");
			}
		}

		// Only updates demand a routing circuit; on create, createMethod substitutes
		// DEFAULT_ROUTING.
		if (isUpdate) {
			if (null == newMethod.getRoutingCircuitPK()
					|| EntityStore.ES_NULL_PK.equals(newMethod.getRoutingCircuitPK())) {
				throw new EntityStoreException(
						"Custom routing is required for methods of this API. Specify a Routing Policy.");
			}
		}

		if (null == newMethod.getSourcePath() || newMethod.getSourcePath().equals("")) {
			throw new EntityStoreException("Please specify the source path.");
		}
	}

	// ********************* Security Profiles *********************************

	/**
	 * Creates a security profile with the given name and description. This is an
	 * empty profile and the profile must be edited to specify devices.
	 * 
	 * @param RESTAPISecurityProfile profile
	 * 
	 * @exception EntityStoreException
	 * @return ESPK of profile
	 */
	public ESPK createSecurityProfile(RESTAPISecurityProfile profile) throws EntityStoreException {

		// A null profile is rejected; otherwise the profile is written under the fixed "REST API
		// Security Profiles" group with only a name and description, and no devices.
		if (null == profile)
			throw new EntityStoreException("Unable to create security profile. Invalid parameter.");

		final Entity securityProfileContainer = shkf
				.getEntity("/[APISecurityProfileGroup]name=REST API Security Profiles");

		final Entity e = EntityStoreDelegate.create(store, securityProfileContainer.getPK(), "APISecurityProfile",
				new Object[][] { { "name", profile.getName() }, { "description", profile.getDescription() } });

		return e.getPK();
	}

	public void updateSecurityProfile(ESPK key, RESTAPISecurityProfile newProfile) throws EntityStoreException {
		// Writes the entity once, and only if the name or description differs.
		final Entity profileEntity = store.getEntity(key);
		final RESTAPISecurityProfile currProfile = getProfile(profileEntity);

		boolean hasChanged = false;
		if (!currProfile.getName().equals(newProfile.getName())) {
			profileEntity.setStringField("name", newProfile.getName());
			hasChanged = true;
		}

		if (!currProfile.getDescription().equals(newProfile.getDescription())) {
			profileEntity.setStringField("description", newProfile.getDescription());
			hasChanged = true;
		}

		if (hasChanged)
			store.updateEntity(profileEntity);
	}

	/**
	 * Determines if the given security profile is referenced by any API or method.
	 * 
	 * @param profilePk ESPK of profile
	 * 
	 * @return true if the profile is referenced. false otherwise.
	 * @throws EntityStoreException
	 */
	public boolean isSecurityProfileUsed(ESPK profilePk) throws EntityStoreException {
		// Checks each API's profile, then each of its methods' profiles; result turns true on a
		// match and never resets. Each API's methods are loaded through listMethods, so a failed
		// conversion throws.
		boolean result = false;
		for (final RESTAPI each : listAPIs()) {
			if (profilePk.equals(each.getSecurityProfile())) {
				result = true;
				break;
			}
			for (final RESTAPIMethod eachMethod : listMethods(each.getPk())) {
				if (profilePk.equals(eachMethod.getSecurityProfile())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Retrieves the given security profile.
	 * 
	 * @param name Name of profile
	 * 
	 * @return RESTAPISecurityProfile
	 * 
	 * @throws EntityStoreException
	 */
	public RESTAPISecurityProfile getSecurityProfile(String name) throws EntityStoreException {
		// An invalid name throws, while a valid name with no matching profile returns null.
		if (null == name || "".equals(name))
			throw new EntityStoreException("Unable to find security profile. Invalid name.");

		Entity profileEntity = shkf.getEntity("/[APISecurityProfileGroup]name=REST API Security Profiles"
				+ "/[APISecurityProfile]name=" + ShorthandKeyFinder.escapeFieldValue(name));

		if (null == profileEntity)
			return null;

		RESTAPISecurityProfile profile = getProfile(profileEntity);

		List<RESTAPISecurityDevice> devices = new LinkedList<>();
		// Every child of the profile, of any type, becomes a device described by its type name and
		// a map of its key field values rendered as strings.
		final Collection<ESPK> devicePKs = store.listChildren(profileEntity.getPK(), null);
		for (final ESPK pk : devicePKs) {
			final Entity e = store.getEntity(pk);
			final Map<String, String> parameters = new HashMap<>(e.getAllFields().length);
			for (final String eachKey : e.getKeyValues().keySet()) {
				parameters.put(eachKey, e.getStringValue(eachKey));
			}
			devices.add(new RESTAPISecurityDevice(e.getType().getName(), parameters));
		}

		profile.setDevices(devices);

		return profile;
	}
	
	/**
	 * Creates a pass-through security device. The caller is required to save it to
	 * the profile.
	 * 
	 * @param parentPK
	 * @return the created device
	 * @throws EntityStoreException
	 */
	public ESPK createPassThroughSecurityDevice(ESPK parentPK) throws EntityStoreException  {
		
		// A null or ES_NULL_PK parent creates nothing and returns null. The device is written
		// under the parent with order 0.
		if (null == parentPK || EntityStore.ES_NULL_PK.equals(parentPK))
			return null;          

		final Entity e = EntityStoreDelegate.create(store, parentPK, "AnonymousAccessSecurityDevice",
				new Object[][] { { "id", PASS_THRU_PREFIX + " Device" }, 
							   { "order", 0}, 
					           { "removeCredentialsOnSuccess", Boolean.toString(true) }, 
					           { "subjectIdFieldName", PASS_THRU_PREFIX }} );

		return e.getPK();		
	}

	@Override
	public Collection<? extends RESTAPIMethodParameter> listMethodParameters(ESPK methodKey) {
		// Store errors are logged and null is returned instead of an exception.
		try {
			Collection<Entity> paramEntities = shkf.getEntities(methodKey, "[" + TYPE_QUERY_PARAM + "]");

			Collection<RESTAPIMethodParameter> params = new ArrayList<>();
			for (Entity e : paramEntities) {
				params.add(getParameter(e));
			}
			return params;

		} catch (EntityStoreException e) {
			Trace.error(e);
		}
		return null;
	}

	public RESTAPIMethodParameter getMethodParameter(ESPK key) throws EntityStoreException {
		Entity e = store.getEntity(key);
		// Returns null for keys that point to any other entity type.
		if (!e.getType().getName().equals(TYPE_QUERY_PARAM)) {
			return null;
		}
		return getParameter(e);
	}

	public RESTAPIMethodParameter getMethodParameter(ESPK methodKey, String name) throws EntityStoreException {
		// A null or empty name returns null; a missing child also gives null, through
		// getParameter's null check.
		if (null == name || "".equals(name))
			return null;
		Entity e = shkf.getEntity(methodKey,
				"[" + TYPE_QUERY_PARAM + "]name=" + ShorthandKeyFinder.escapeFieldValue(name));
		return getParameter(e);
	}

	public ESPK addMethodParameter(ESPK container, RESTAPIMethodParameter param) throws EntityStoreException {
		Entity method = store.getEntity(container);
		// The container must be a CoreAPIMethod; otherwise nothing is created and null is
		// returned. Booleans are stored as the strings "true" or "false".
		if (!method.getType().getName().equals(TYPE_API_METHOD)) {
			return null;
		}

		Entity e = EntityStoreDelegate.create(store, method.getPK(), TYPE_QUERY_PARAM,
				new Object[][] { { "name", param.name }, 
						         { "description", param.description }, 
								 { "dataType", param.dataType },
						         { "paramType", param.paramType }, 
						         { "required", Boolean.toString(param.required) }, 
						         { "allowMultiple", Boolean.toString(param.allowMultiple) } });
		return e.getPK();
	}

	public void deleteMethodParameter(ESPK key) throws EntityStoreException {
		// Pruning removes the entity at key together with any children it has.
		new BranchPruner(store).prune(key);
	}

	public Collection<? extends RESTAPIDestinationParameter> listDestinationParameters(ESPK methodKey) {
		try {
			// Same pattern as listMethodParameters: errors are logged and null is returned.
			Collection<Entity> paramEntities = shkf.getEntities(methodKey, "[" + TYPE_DEST_PARAM + "]");

			Collection<RESTAPIDestinationParameter> params = new ArrayList<>();
			for (Entity e : paramEntities) {
				params.add(getDestinationParameter(e));
			}
			return params;

		} catch (EntityStoreException e) {
			Trace.error(e);
		}
		return null;
	}

	public ESPK addDestinationParameter(ESPK container, RESTAPIDestinationParameter param)
			throws EntityStoreException {
		Entity method = store.getEntity(container);
		// Writes nothing and returns null unless the container is a method entity.
		if (!method.getType().getName().equals(TYPE_API_METHOD)) {
			return null;
		}

		Entity e = EntityStoreDelegate.create(store, method.getPK(), TYPE_DEST_PARAM,
				new Object[][] { { "name", param.name }, 
						         { "value", param.value }, 
						         { "type", param.type } });
		return e.getPK();
	}

	public void deleteDestinationParameter(ESPK key) throws EntityStoreException {
		new BranchPruner(store).prune(key);
	}

	public Collection<? extends RESTAPIErrorResponse> listErrorResponses(ESPK methodKey) {
		try {
			// Errors are logged and null is returned instead of a partial list.
			Collection<Entity> errorEntities = shkf.getEntities(methodKey, "[" + TYPE_METHOD_ERR + "]");

			Collection<RESTAPIErrorResponse> errors = new ArrayList<>();
			for (Entity e : errorEntities) {
				errors.add(getErrorResponse(e));
			}
			return errors;

		} catch (EntityStoreException e) {
			Trace.error(e);
		}
		return null;
	}

	public RESTAPIErrorResponse getErrorResponse(ESPK key) throws EntityStoreException {
		Entity e = store.getEntity(key);
		// Returns null when the key holds a different entity type.
		if (!e.getType().getName().equals(TYPE_METHOD_ERR)) {
			return null;
		}
		return getErrorResponse(e);
	}

	public ESPK addErrorResponse(ESPK container, RESTAPIErrorResponse response) throws EntityStoreException {
		Entity method = store.getEntity(container);
		// The same method-type guard applies as for parameters.
		if (!method.getType().getName().equals(TYPE_API_METHOD)) {
			return null;
		}

		Entity e = EntityStoreDelegate.create(store, method.getPK(), TYPE_METHOD_ERR,
				new Object[][] { { "responsecode", response.code }, { "reason", response.reason } });
		return e.getPK();
	}

	public void deleteErrorResponse(ESPK key) throws EntityStoreException {
		new BranchPruner(store).prune(key);
	}

	// ********************* Tags *********************************

	public void createTag(ESPK parentPK, RESTAPITag tag) throws EntityStoreException {
		// This public path validates before writing. Tags created through createTags during API or
		// method creation skip validation.
		validateTag(parentPK, tag);
		createTag(store.getEntity(parentPK), tag);
	}

	public Map<String, RESTAPITag> getTags(Entity e) {
		// MVProperty children are keyed by their "name"; if two share a name, the later one
		// overwrites the earlier. Errors are logged and whatever was collected is returned.
		final Map<String, RESTAPITag> tags = new HashMap<>();
		try {
			for (final Entity prop : shkf.getEntities(e.getPK(), "[MVProperty]")) {
				final String name = prop.getStringValue("name");
				tags.put(name, new RESTAPITag(prop.getPK(), name, new ArrayList(prop.getStringValues("value"))));
			}
		} catch (EntityStoreException ese) {
			Trace.error(ese);
		}

		return tags;
	}

	public RESTAPITag getTag(ESPK parentPK, String tagName) throws EntityStoreException {
		// Returns null when no tag of that name exists under the parent.
		Entity e = shkf.getEntity(parentPK, "[MVProperty]name=" + ShorthandKeyFinder.escapeFieldValue(tagName));
		return (null != e) ? new RESTAPITag(e.getPK(), tagName, new ArrayList(e.getStringValues("value"))) : null;
	}

	public void deleteTag(ESPK key) throws EntityStoreException {
		new BranchPruner(store).prune(key);
	}

	public void validateTag(ESPK parentPK, RESTAPITag tag) throws EntityStoreException {
		final String name = tag.getName();

		// Checks run in order: name present, characters valid, then uniqueness under parentPK.
		if (null == name || name.equals("")) {
			throw new EntityStoreException("Tag Name must be specified.");
		}

		if (!RESTAPIValidator.isValidTag(tag))
			throw new EntityStoreException(
					"Invalid tag. Tag Name and Tag Value(s) may contain invalid characters.");

		if (RESTAPIValidator.isDuplicateTag(this, parentPK, name)) {
			throw new EntityStoreException("Tag Name '" + name + "' already exists.");
		}
	}

	// ********************* Helpers ********************************

	private RESTAPIErrorResponse getErrorResponse(Entity e) {
		return new RESTAPIErrorResponse(e.getPK(), e.getIntegerValue("responsecode"), e.getStringValue("reason"));
	}

	private RESTAPISecurityProfile getProfile(Entity e) {
		return new RESTAPISecurityProfile(e.getPK(), e.getStringValue("name"), e.getStringValue("description"));
	}

	private RESTAPIMethodParameter getParameter(Entity e) {
		if (null == e) {
			return null;
		}

		RESTAPIMethodParameter param = new RESTAPIMethodParameter();
		param.pk = e.getPK();
		param.name = e.getStringValue("name");
		param.description = e.getStringValue("description");
		param.paramType = e.getStringValue("paramType");
		param.dataType = e.getStringValue("dataType");
		param.required = e.getBooleanValue("required");
		param.allowMultiple = e.getBooleanValue("allowMultiple");
		return param;
	}

	private RESTAPIDestinationParameter getDestinationParameter(Entity e) {
		return new RESTAPIDestinationParameter(e.getPK(), e.getStringValue("name"), e.getStringValue("value"),
				e.getStringValue("type"));
	}

	/**
	 * The transport is recorded as the broker's parent key, which can be an HTTP transport or a
	 * VirtualHost. Fields that older entities may lack are read only when containsKey finds them.
	 */
	private RESTAPI getRESTAPI(Entity e) {
		RESTAPI api = new RESTAPI(e.getPK(), e.getStringValue("id"), 
				             e.getStringValue("name"), e.getStringValue("description") );

		api.setSummary(e.getStringValue("summary"));
		api.setVersion(e.getStringValue("apiVersion"));
		api.setPath(e.getStringValue("uriprefix"));
		api.setDestination(e.getStringValue("destination"));
		api.setTransport(e.getParentPK());
		api.setRoutingType(e.getStringValue("routingType"));
		api.setTags(getTags(e));
		api.setCORSUsage(e.getStringValue("corsUsage"));
		api.setCORSProfile(e.getReferenceValue("corsProfile"));
		if (e.containsKey("securityProfile")) {
			api.setSecurityProfile(e.getReferenceValue("securityProfile"));
		}
		if (e.containsKey("markdownFile")) {
			api.setMarkdownFile(e.getStringValue("markdownFile"));
		}

		if (e.containsKey("descriptionLocation")) {
			api.setDescriptionLocation(e.getStringValue("descriptionLocation"));
		} else {
			// Backward compatible: markdown file stored in the description
			String description = api.getDescription();
			final String MD_PREFIX = "markdown:///";
			boolean isMarkdown = (null != description && description.startsWith(MD_PREFIX));
			api.setDescriptionLocation(
					isMarkdown ? RESTAPIESDAO.DESCRIPTION_LOCATION.MARKDOWN_FILE.name() : RESTAPIESDAO.DESCRIPTION_LOCATION.INTERNAL.name());
			api.setMarkdownFile(isMarkdown ? description.substring(MD_PREFIX.length()) : "");
			api.setDescription(isMarkdown ? "" : description);
		}

		return api;
	}

	/**
	 * Compares each field and sets only the differences, then saves the entity once. Fields
	 * guarded by a null check can be absent on older brokers; the other comparisons assume
	 * currAPI's value is non-null.
	 */
	private void updateAPI(Entity api, RESTAPI currAPI, RESTAPI newAPI) throws EntityStoreException {
		boolean changed = false;

		if (!currAPI.getDescription().equals(newAPI.getDescription())) {
			api.setStringField("description", newAPI.getDescription());
			changed = true;
		}

		// The fields below might not have been set in older versions
		if (null == currAPI.getMarkdownFile() || !currAPI.getMarkdownFile().equals(newAPI.getMarkdownFile())) {
			api.setStringField("markdownFile", newAPI.getMarkdownFile());
			changed = true;
		}

		if (null == currAPI.getDescriptionLocation()
				|| !currAPI.getDescriptionLocation().equals(newAPI.getDescriptionLocation())) {
			api.setStringField("descriptionLocation", newAPI.getDescriptionLocation());
			changed = true;
		}

		if (!currAPI.getSummary().equals(newAPI.getSummary())) {
			api.setStringField("summary", newAPI.getSummary());
			changed = true;
		}

		if (null == currAPI.getVersion() || !currAPI.getVersion().equals(newAPI.getVersion())) {
			api.setStringField("apiVersion", newAPI.getVersion());
			changed = true;
		}

		if (!currAPI.getPath().equals(newAPI.getPath())) {
			api.setStringField("uriprefix", newAPI.getPath());
			changed = true;
		}

		if (null == currAPI.getDestination() || !currAPI.getDestination().equals(newAPI.getDestination())) {
			api.setStringField("destination", newAPI.getDestination());
			changed = true;
		}

		if (!currAPI.getRoutingType().equals(newAPI.getRoutingType())) {
			api.setStringField("routingType", newAPI.getRoutingType());
			changed = true;
		}

		// Profile references are stored as portable keys, except ES_NULL_PK, which is stored as
		// is.
		if (!currAPI.getSecurityProfile().equals(newAPI.getSecurityProfile())) {
			api.setReferenceField("securityProfile", newAPI.getSecurityProfile().equals(EntityStore.ES_NULL_PK) ?
					EntityStore.ES_NULL_PK : PortableESPK.toPortableKey(store, newAPI.getSecurityProfile()));
			changed = true;
		}

		if (null == currAPI.getCORSUsage() || !currAPI.getCORSUsage().equals(newAPI.getCORSUsage())) {
			api.setStringField("corsUsage", newAPI.getCORSUsage());
			changed = true;
		}

		if (!currAPI.getCORSProfile().equals(newAPI.getCORSProfile())) {
			api.setReferenceField("corsProfile", newAPI.getCORSProfile().equals(EntityStore.ES_NULL_PK) ?
					EntityStore.ES_NULL_PK : PortableESPK.toPortableKey(store, newAPI.getCORSProfile()));
			changed = true;
		}

		if (changed)
			store.updateEntity(api);
	}

	/**
	 * An unchanged transport returns the same entity. Otherwise the whole broker branch is grafted
	 * under the new transport and the original is pruned, so the returned broker has a new key.
	 */
	private Entity updateTransport(Entity api, RESTAPI currAPI, RESTAPI newAPI) throws EntityStoreException {
		final boolean hasChanged = !currAPI.getTransport().equals(newAPI.getTransport());
		if (!hasChanged)
			return api;

		final Entity transport = EntityStoreDelegate.getEntity(store, newAPI.getTransport());

		final EntityBranch b = new TransactionalEntityBranch(store, api.getPK());
		final Entity newBroker = store.getEntity(b.graftTo(store, transport.getPK(), new HashSet<ESPK>(), null));
		new BranchPruner(store).prune(api.getPK());

		return newBroker;
	}

	/**
	 * A null entity or any type other than CoreAPIMethod throws. A non-null circuit reference is
	 * resolved from its portable form to a store key.
	 */
	private RESTAPIMethod getMethod(Entity method) throws EntityStoreException {
		if (null != method && method.getType().getName().equals(TYPE_API_METHOD)) {
			ESPK circuitPK = method.getReferenceValue("filterCircuit");
			if (circuitPK != EntityStore.ES_NULL_PK) {
				circuitPK = store.getEntity(circuitPK).getPK();
			}

			final RESTAPIMethod m = new RESTAPIMethod(method.getStringValue("id"));
			m.setPK(method.getPK());
			m.setName(method.getStringValue("name"));
			m.setSummary(method.getStringValue("description"));
			m.setNotes(method.getStringValue("notes"));
			if (method.containsKey("markdownFile")) {
				m.setMarkdownFile(method.getStringValue("markdownFile"));
			}

			if (method.containsKey("descriptionLocation")) {
				m.setDescriptionLocation(method.getStringValue("descriptionLocation"));
			} else {
				// Backward compatible: markdown file stored in the notes
				String description = m.getNotes();
				final String MD_PREFIX = "markdown:///";
				boolean isMarkdown = (null != description && description.startsWith(MD_PREFIX));
				m.setDescriptionLocation(
						isMarkdown ? RESTAPIESDAO.DESCRIPTION_LOCATION.MARKDOWN_FILE.name() : RESTAPIESDAO.DESCRIPTION_LOCATION.INTERNAL.name());
				m.setMarkdownFile(isMarkdown ? description.substring(MD_PREFIX.length()) : "");
				m.setNotes(isMarkdown ? "" : description);
			}

			m.setSourceHTTPMethod(method.getStringValue("httpMethod"));
			m.setDestHTTPMethod(method.getStringValue("destinationHttpVerb"));
			m.setDestPath(method.getStringValue("destinationPath"));
			m.setCircuitPK(circuitPK);
			m.setSourcePath(method.getStringValue("uriprefix"));
			m.setPathMatching(method.getStringValue("pathMatching"));
			m.setBlockUnspecifiedParams(method.getBooleanValue("blockUnspecifiedParams"));
			m.setQueryParamCopy(method.getBooleanValue("copyQueryParams"));
			m.setInputParams(getInboundParams(method));
			m.setResponseSchema(method.getReferenceValue("responseSchema"));
			m.setErrorResponses(getErrorResponses(method));
			m.setTags(getTags(method));
			m.setCORSUsage(method.getStringValue("corsUsage"));
			m.setCORSProfile(method.getReferenceValue("corsProfile"));

			if (method.containsKey("securityProfile")) {
			    m.setSecurityProfile(method.getReferenceValue("securityProfile"));
			}

			// content types positive path filter
			m.setCheckSourceContentTypes(method.getBooleanValue("checkSourceContentType"));
			// Content types are read only when the method has a "Content Type Processing" filter.
			final Entity mimeTypeFilter = getContentTypeFilter(method);
			if (null != mimeTypeFilter) {
				m.setAllowContentTypes(mimeTypeFilter.getBooleanValue("allowAttachments"));
				m.setContentTypes(getContentTypes(mimeTypeFilter));
			}
			m.setCopyContentType(method.getStringValue("copyContentType"));
			m.setDestinationContentType(method.getStringValue("destinationContentType"));

			// Circuit filters are read only when the method has a circuit. Otherwise the request,
			// routing, response and destination settings keep their RESTAPIMethod defaults.
			if (circuitPK != EntityStore.ES_NULL_PK) {
				final Entity requestIP = shkf.getEntity(circuitPK,
						"[" + "CircuitDelegateFilter" + "]name=" + REQUEST_DELEGATE_CC);
				final Entity routingIP = shkf.getEntity(circuitPK,
						"[" + "CircuitDelegateFilter" + "]name=" + ROUTING_DELEGATE_CC);
				final Entity responseIP = shkf.getEntity(circuitPK,
						"[" + "CircuitDelegateFilter" + "]name=" + RESPONSE_DELEGATE_CC);

				final Entity monitoring = shkf.getEntity(circuitPK,
						"[ServiceContextFilter]name=Set service context");
				// Bit 0 of the mask drives monitorService. For example, mask 3 gives true and mask
				// 2 gives false; a missing filter counts as 0.
				final int monitoringMask = (null != monitoring) ? monitoring.getIntegerValue("metricsMask") : 0;
				
				m.setDestinationParams(getDestinationParams(method));
				m.setRequestCircuitPK((null == requestIP) ? EntityStore.ES_NULL_PK
						: requestIP.getReferenceValue("circuitPK"));
				m.setRoutingCircuitPK((null == routingIP) ? EntityStore.ES_NULL_PK
						: routingIP.getReferenceValue("circuitPK"));
				m.setResponseCircuitPK((null == responseIP) ? EntityStore.ES_NULL_PK
						: responseIP.getReferenceValue("circuitPK"));
				m.setMonitorService(monitoring != null && (monitoringMask & 1) != 0);
				m.setClientMessageAttr((null != monitoring) ? monitoring.getStringValue("clientAttributeName") : "");

				try {
					// Reflection failures are wrapped with the method's name so the caller can
					// tell which method failed.
					setReflectedProperties(store, m, method.getPK());
				} catch (Exception e) {
					throw new EntityStoreException(
							"Failed to set reflected properties for REST API method '" + method.getStringValue("name") + "'",
							e);
				}
			}

			return m;
		} else {
			throw new EntityStoreException("Entity is not of type " + TYPE_API_METHOD);
		}
	}

	/**
	 * Same compare-then-save pattern as updateAPI: each differing field is set, and the entity is
	 * written once at the end.
	 */
	private void updateAPIMethod(Entity method, RESTAPIMethod currMethod, RESTAPIMethod newMethod)
			throws EntityStoreException {

		boolean changed = false;

		if (!currMethod.getSourcePath().equals(newMethod.getSourcePath())) {
			method.setStringField("uriprefix", newMethod.getSourcePath());
			changed = true;
		}

		if (!currMethod.getPathMatching().equals(newMethod.getPathMatching())) {
			method.setStringField("pathMatching", newMethod.getPathMatching());
			changed = true;
		}

		if (!currMethod.getSourceHTTPMethod().equals(newMethod.getSourceHTTPMethod())) {
			method.setStringField("httpMethod", newMethod.getSourceHTTPMethod());
			changed = true;
		}

		// The fields below might not have been set in older versions
		if (null == currMethod.getSummary() || !currMethod.getSummary().equals(newMethod.getSummary())) {
			method.setStringField("description", newMethod.getSummary());
			changed = true;
		}

		if (null == currMethod.getMarkdownFile() || !currMethod.getMarkdownFile().equals(newMethod.getMarkdownFile())) {
			method.setStringField("markdownFile", newMethod.getMarkdownFile());
			changed = true;
		}

		if (null == currMethod.getDescriptionLocation()
				|| !currMethod.getDescriptionLocation().equals(newMethod.getDescriptionLocation())) {
			method.setStringField("descriptionLocation", newMethod.getDescriptionLocation());
			changed = true;
		}

		if (null == currMethod.getNotes() || !currMethod.getNotes().equals(newMethod.getNotes())) {
			method.setStringField("notes", newMethod.getNotes());
			changed = true;
		}

		if (null == currMethod.getDestHTTPMethod()
				|| !currMethod.getDestHTTPMethod().equals(newMethod.getDestHTTPMethod())) {
			method.setStringField("destinationHttpVerb", newMethod.getDestHTTPMethod());
			changed = true;
		}

		if (null == currMethod.getDestPath() || !currMethod.getDestPath().equals(newMethod.getDestPath())) {
			method.setStringField("destinationPath", newMethod.getDestPath());
			changed = true;
		}

		if (currMethod.isQueryParamCopy() != newMethod.isQueryParamCopy()) {
			method.setBooleanField("copyQueryParams", newMethod.isQueryParamCopy());
			changed = true;
		}

		if (currMethod.isBlockUnspecifiedParams() != newMethod.isBlockUnspecifiedParams()) {
			method.setBooleanField("blockUnspecifiedParams", newMethod.isBlockUnspecifiedParams());
			changed = true;
		}

		if (!currMethod.getResponseSchema().equals(newMethod.getResponseSchema())) {
			// An ES_NULL_PK schema is stored as is; any other key is stored in portable form.
			method.setReferenceField("responseSchema", newMethod.getResponseSchema().equals(EntityStore.ES_NULL_PK) ?
					EntityStore.ES_NULL_PK : PortableESPK.toPortableKey(store, newMethod.getResponseSchema()));
			changed = true;
		}

		if (!currMethod.getSecurityProfile().equals(newMethod.getSecurityProfile())) {
		    method.setReferenceField("securityProfile", newMethod.getSecurityProfile().equals(EntityStore.ES_NULL_PK) ?
		            EntityStore.ES_NULL_PK : PortableESPK.toPortableKey(store, newMethod.getSecurityProfile()));
		    changed = true;
		}

		if (currMethod.isCheckSourceContentTypes() != newMethod.isCheckSourceContentTypes()) {
			method.setBooleanField("checkSourceContentType", newMethod.isCheckSourceContentTypes());
			changed = true;
		}

		if (null == currMethod.getCopyContentType()
				|| !currMethod.getCopyContentType().equals(newMethod.getCopyContentType())) {
			method.setStringField("copyContentType", newMethod.getCopyContentType());
			changed = true;
		}

		if (null == currMethod.getDestinationContentType()
				|| !currMethod.getDestinationContentType().equals(newMethod.getDestinationContentType())) {
			method.setStringField("destinationContentType", newMethod.getDestinationContentType());
			changed = true;
		}

		if (null == currMethod.getCORSUsage() || !currMethod.getCORSUsage().equals(newMethod.getCORSUsage())) {
			method.setStringField("corsUsage", newMethod.getCORSUsage());
			changed = true;
		}

		if (!currMethod.getCORSProfile().equals(newMethod.getCORSProfile())) {
			method.setReferenceField("corsProfile", newMethod.getCORSProfile().equals(EntityStore.ES_NULL_PK) ?
					EntityStore.ES_NULL_PK : PortableESPK.toPortableKey(store, newMethod.getCORSProfile()));
			changed = true;
		}

		if (changed) {
			store.updateEntity(method);
		}
	}

	private void updateInputParams(Entity method, List<RESTAPIMethodParameter> params) throws EntityStoreException {
		// Every existing parameter is deleted before the new list is added, so a null list leaves
		// the method with none.
		Collection<? extends RESTAPIMethodParameter> exisitingParams = listMethodParameters(method.getPK());
		for (RESTAPIMethodParameter p : exisitingParams) {
			deleteMethodParameter(p.pk);
		}

		if (null != params) {
			for (RESTAPIMethodParameter param : params) {
				addMethodParameter(method.getPK(), param);
			}
		}
	}

	private void updateErrorResponses(Entity method, List<RESTAPIErrorResponse> responses)
			throws EntityStoreException {

		// Replaces all error responses the same way: delete everything, then add the new list.
		Collection<? extends RESTAPIErrorResponse> exisitingResponses = listErrorResponses(method.getPK());
		for (RESTAPIErrorResponse e : exisitingResponses) {
			deleteErrorResponse(e.pk);
		}

		if (null != responses) {
			for (RESTAPIErrorResponse response : responses) {
				addErrorResponse(method.getPK(), response);
			}
		}
	}

	private void updateDestinationParams(Entity method, List<RESTAPIDestinationParameter> params)
			throws EntityStoreException {

		// Destination parameters are replaced wholesale as well.
		Collection<? extends RESTAPIDestinationParameter> exisitingParams = listDestinationParameters(method.getPK());

		for (RESTAPIDestinationParameter p : exisitingParams) {
			deleteDestinationParameter(p.pk);
		}

		if (null != params) {
			for (RESTAPIDestinationParameter param : params) {
				addDestinationParameter(method.getPK(), param);
			}
		}
	}

	private void updateContentType(Entity method, RESTAPIMethod currMethod, RESTAPIMethod newMethod)
			throws EntityStoreException {

		// Without an existing filter, createContentTypeFilter adds one only if the new method
		// checks content types.
		final Entity contentTypeFilter = getContentTypeFilter(method);

		if (null == contentTypeFilter) {
			// add new filter
			createContentTypeFilter(method, newMethod);
		} else {
			if (null != contentTypeFilter) {
				if (currMethod.isAllowContentTypes() != newMethod.isAllowContentTypes()) {
					contentTypeFilter.setBooleanField("allowAttachments", newMethod.isAllowContentTypes());
					store.updateEntity(contentTypeFilter);
				}

				final List<RESTAPIContentType> currContentTypes = currMethod.getContentTypes();
				final List<RESTAPIContentType> newContentTypes = newMethod.getContentTypes();

				// Content types are rewritten when exactly one of the two lists is null, or when
				// their sizes or elements differ. All MimeType children are deleted and then
				// recreated from newMethod.
				if (null != currContentTypes && null == newContentTypes
						|| null == currContentTypes && null != newContentTypes
						|| null != currContentTypes && null != newContentTypes
								&& (currContentTypes.size() != newContentTypes.size()
										|| !currContentTypes.equals(newContentTypes))) {

					// delete all content types
					for (final ESPK pk : store.listChildren(contentTypeFilter.getPK(),
							store.getTypeForName("MimeType"))) {
						store.deleteEntity(pk);
					}
					// create new content types
					if (null != newContentTypes) {
						addContentTypes(contentTypeFilter.getPK(), newMethod);
					}
				}
			}
		}
	}

	private void updateRequestProcessing(ESPK key, RESTAPIMethod currMethod, RESTAPIMethod newMethod)
			throws EntityStoreException {
		// Handles three cases. With no request filter, it creates one and splices it after the
		// service context filter. With a filter and a new ES_NULL_PK, it removes the filter and
		// relinks its predecessor to the routing filter. Otherwise it re-points the existing
		// filter.
		final boolean hasChanged = !currMethod.getRequestCircuitPK().equals(newMethod.getRequestCircuitPK());
		if (!hasChanged)
			return;

		final Entity circuit = store.getEntity(key);
		Entity requestIP = getNamedChild(key, etCircuitDelegateFilter, "name", REQUEST_DELEGATE_CC);
		if (null == requestIP) {
			// from null to valid policy
			requestIP = createCircuitDelegateFilter(circuit, newMethod.getRequestCircuitPK(), REQUEST_DELEGATE_CC,
					false);

			// The circuit is passed in, so the key is built from the circuit's container name (the
			// API name) and the circuit's own name.
			Entity hookFilter = getSetServiceContextFilter(circuit);
			// insert after Set Service Context
			insertFilter(requestIP, hookFilter);
		} else {
			// from valid policy to null or another valid policy
			if (EntityStore.ES_NULL_PK.equals(newMethod.getRequestCircuitPK())) {
				// do not append filter; next is routing IP
				removeFilter(requestIP, getNamedChild(key, etCircuitDelegateFilter, "name", ROUTING_DELEGATE_CC));
			} else {
				requestIP.setReferenceField("circuitPK",
						PortableESPK.toPortableKey(store, newMethod.getRequestCircuitPK()));
				store.updateEntity(requestIP);
			}
		}
	}

	private void updateRouting(ESPK key, RESTAPIMethod currMethod, RESTAPIMethod newMethod)
			throws EntityStoreException {

		// has routing changed?
		final boolean hasChanged = !currMethod.getRoutingCircuitPK().equals(newMethod.getRoutingCircuitPK());
		if (!hasChanged)
			return;

		final Entity routingIP = shkf.getEntity(key, "[CircuitDelegateFilter]name=" + ROUTING_DELEGATE_CC);
		if (null == routingIP)
			throw new EntityStoreException("Unable to update Routing policy. The required policy does not exist.");

		routingIP.setReferenceField("circuitPK",
				PortableESPK.toPortableKey(store, newMethod.getRoutingCircuitPK()));
		store.updateEntity(routingIP);
	}

	private void updateResponseProcessing(ESPK key, RESTAPIMethod currMethod, RESTAPIMethod newMethod)
			throws EntityStoreException {

		// has response policy changed?
		final boolean hasChanged = !currMethod.getResponseCircuitPK().equals(newMethod.getResponseCircuitPK());
		if (!hasChanged)
			return;

		final Entity circuit = store.getEntity(key);
		Entity responseIP = getNamedChild(key, etCircuitDelegateFilter, "name", RESPONSE_DELEGATE_CC);
		if (null == responseIP) {
			// from null to valid policy. Append to end.
			responseIP = createCircuitDelegateFilter(circuit, newMethod.getResponseCircuitPK(), RESPONSE_DELEGATE_CC,
					true);
		} else {
			// from valid policy to null or another valid policy
			if (EntityStore.ES_NULL_PK.equals(newMethod.getResponseCircuitPK())) {
				removeFilter(responseIP, null);
			} else {
				responseIP.setReferenceField("circuitPK",
						PortableESPK.toPortableKey(store, newMethod.getResponseCircuitPK()));
				store.updateEntity(responseIP);
			}
		}
	}

	/**
	 * Every current tag entity is deleted and every new tag is created again, so even unchanged
	 * tags get new keys.
	 */
	private void updateTags(Entity api, Map<String, RESTAPITag> currTags, Map<String, RESTAPITag> newTags)
			throws EntityStoreException {

		// remove all
		for (Map.Entry<String, RESTAPITag> entry : currTags.entrySet()) {
			store.deleteEntity(entry.getValue().getPK());
		}

		// add remaining
		createTags(api, newTags);
	}

	private void updateMonitoring(ESPK key, RESTAPIMethod currMethod, RESTAPIMethod newMethod)
			throws EntityStoreException {
		// A change in either the monitoring flag or the client attribute rewrites the service
		// context filter.
		boolean hasChanged = (currMethod.isMonitorService() != newMethod.isMonitorService()) || 
				             !currMethod.getClientMessageAttr().equals(newMethod.getClientMessageAttr());
		if (!hasChanged)
			return;

		final Entity monitoring = getNamedChild(key, etServiceContextFilter, "name", "Set service context");

		if (!currMethod.getClientMessageAttr().equals(newMethod.getClientMessageAttr())) {
			monitoring.setStringField("clientAttributeName", newMethod.getClientMessageAttr());
		}

		// The whole mask is overwritten with 1 or 0. For example, a stored mask of 3 becomes 1
		// when monitoring stays on.
		monitoring.setIntegerField("metricsMask", newMethod.isMonitorService() ? 1 : 0);
		store.updateEntity(monitoring);

	}

	private List<RESTAPIErrorResponse> getErrorResponses(Entity method) {
		// Errors are logged and the responses read so far are returned; a null method gives an
		// empty list.
		List<RESTAPIErrorResponse> params = new ArrayList<>();

		if (method != null) {
			try {

				final Collection<ESPK> keys = store.listChildren(method.getPK(),
						store.getTypeForName(TYPE_METHOD_ERR));
				for (ESPK key : keys) {
					Entity e = store.getEntity(key);
					params.add(new RESTAPIErrorResponse(e.getPK(), e.getIntegerValue("responsecode"),
							e.getStringValue("reason")));
				}
			} catch (EntityStoreException ese) {
				Trace.error(ese);
			}
		}
		return params;
	}

	private List<RESTAPIMethodParameter> getInboundParams(Entity method) {
		// Reads inbound parameters directly from the store, with the same error handling as
		// getErrorResponses.
		List<RESTAPIMethodParameter> params = new ArrayList<>();

		if (method != null) {
			try {

				final Collection<ESPK> keys = store.listChildren(method.getPK(),
						store.getTypeForName(TYPE_QUERY_PARAM));
				for (ESPK key : keys) {
					Entity e = store.getEntity(key);
					params.add(new RESTAPIMethodParameter(e.getPK(), e.getStringValue("name"),
							e.getStringValue("description"), e.getStringValue("paramType"),
							e.getStringValue("dataType"), e.getBooleanValue("required"),
							e.getBooleanValue("allowMultiple")));
				}
			} catch (EntityStoreException ese) {
				Trace.error(ese);
			}
		}
		return params;
	}

	private List<RESTAPIDestinationParameter> getDestinationParams(Entity method) {
		// Destination parameters are read with the same logging and partial-result behaviour.
		List<RESTAPIDestinationParameter> params = new ArrayList<>();

		if (method != null) {
			try {

				final Collection<ESPK> keys = store.listChildren(method.getPK(),
						store.getTypeForName(TYPE_DEST_PARAM));
				for (ESPK key : keys) {
					Entity e = store.getEntity(key);
					params.add(new RESTAPIDestinationParameter(e.getPK(), e.getStringValue("name"),
							e.getStringValue("value"), e.getStringValue("type")));
				}
			} catch (EntityStoreException ese) {
				Trace.error(ese);
			}
		}
		return params;
	}

	private Entity getContentTypeFilter(final Entity method) throws EntityStoreException {
		// Null when the method has no content type filter.
		return shkf.getEntity(method.getPK(), "[MimeTypeFilter]name=Content Type Processing");
	}

	private List<RESTAPIContentType> getContentTypes(Entity mimeTypeFilter) {
		if (mimeTypeFilter == null)
			return null;

		// A Content-Type that fails to parse becomes an EntityStoreException, which is caught and
		// logged, so the whole list is discarded and null is returned.
		try {
			final List<RESTAPIContentType> contentTypes = new ArrayList<>();

			for (final ESPK pk : store.listChildren(mimeTypeFilter.getPK(), store.getTypeForName("MimeType"))) {
				try {
					contentTypes.add(new RESTAPIContentType(store.getEntity(pk)));
				} catch (ParseException e) {
					throw new EntityStoreException("Failed to parse Content-Type of entity: " + pk, e);
				}
			}
			return contentTypes;
		} catch (EntityStoreException ese) {
			Trace.error(ese);
		}

		return null;
	}

	/**
	 * Builds an entity from a key fragment such as "[FilterCircuit]name=x", adds it under parent
	 * and reloads it so the returned entity carries its key.
	 */
	private Entity makeEntity(ESPK parent, String shk) throws EntityStoreException {
		Entity e = EntityStoreDelegate.create(store, shk);
		return store.getEntity(store.addEntity(parent, e));
	}

	/**
	 * Each broker gets a fresh random UUID as its id and "*" as its HTTP method. The security
	 * profile is stored in portable form unless it is ES_NULL_PK.
	 */
	private Entity createAPIBroker(RESTAPI api) throws EntityStoreException {
		final Entity transport = EntityStoreDelegate.getEntity(store, api.getTransport());
		return EntityStoreDelegate.create(store, transport.getPK(), "CoreAPIBroker",
				new Object[][] { { "id", UUID.randomUUID().toString() }, 
						         { "uriprefix", api.getPath() },
						         { "httpMethod", "*" }, 
						         { "name", api.getName() },
						         { "summary", api.getSummary() }, 
						         { "apiVersion", api.getVersion() },
						         { "description", api.getDescription() }, 
						         { "markdownFile", api.getMarkdownFile() }, 
						         { "descriptionLocation", api.getDescriptionLocation() }, 
						         { "destination", api.getDestination() },
						         { "routingType", api.getRoutingType() },
						         { "corsUsage", api.getCORSUsage() }, 
						         { "corsProfile", api.getCORSProfile() },
						         { "securityProfile", api.getSecurityProfile().equals(EntityStore.ES_NULL_PK) ?
						        		 EntityStore.ES_NULL_PK : PortableESPK.toPortableKey(store, api.getSecurityProfile()) }, } );
	}

	/**
	 * Creates a remote host entry from the broker's stored destination.
	 */
	private void createRemoteHost(Entity api) throws EntityStoreException, MalformedURLException {
		final List<String> urls = new ArrayList<>();
		urls.add(api.getStringValue("destination"));
		WSFilterGenerator.createRemoteHostsFromStrings(shkf, urls);
	}

	private void createTags(Entity parent, Map<String, RESTAPITag> tags) throws EntityStoreException {
		if (null == tags)
			return;

		for (final Map.Entry<String, RESTAPITag> entry : tags.entrySet()) {
			createTag(parent, entry.getValue());
		}
	}

	/**
	 * Values are wrapped one by one into a multi-value field. The entity is added under parent
	 * only if it has no key yet.
	 */
	private void createTag(Entity parent, RESTAPITag tag) throws EntityStoreException {
		final Entity te = EntityStoreDelegate.createDefaultedEntity(store, "MVProperty");
		te.setStringField("name", tag.getName());
		final List<Value> vals = new ArrayList<>();
		for (final String val : tag.getValues()) {
			vals.add(new Value(val));
		}
		te.setField("value", vals.toArray(new Value[vals.size()]));
		if (te.getPK() == null) {
			store.addEntity(parent.getPK(), te);
		}
	}

	/**
	 * A null or ES_NULL_PK response schema is stored as ES_NULL_PK; any other schema is stored as
	 * a portable key.
	 */
	private Entity createAPIMethod(ESPK parentPK, ESPK circuitPK, RESTAPIMethod method) throws EntityStoreException {
		ESPK responseSchemaPK = EntityStore.ES_NULL_PK;
		if (null != method.getResponseSchema() && !EntityStore.ES_NULL_PK.equals(method.getResponseSchema())) {
			responseSchemaPK = PortableESPK.toPortableKey(store, method.getResponseSchema());
		}
		return EntityStoreDelegate.create(store, parentPK, TYPE_API_METHOD,
				new Object[][] { { "id", UUID.randomUUID().toString() }, 
						         { "name", method.getName() },
						         { "description", method.getSummary() }, 
						         { "markdownFile", method.getMarkdownFile() }, 
						         { "descriptionLocation", method.getDescriptionLocation() },
						         { "notes", method.getNotes() }, 
						         { "filterCircuit", circuitPK },
						         { "uriprefix", method.getSourcePath() }, 
						         { "pathMatching", method.getPathMatching() },
						         { "httpMethod", method.getSourceHTTPMethod() }, 
						         { "destinationPath", method.getDestPath() },
						         { "blockUnspecifiedParams", Boolean.toString(method.isBlockUnspecifiedParams()) },
						         { "copyQueryParams", Boolean.toString(method.isQueryParamCopy()) },
						         { "destinationHttpVerb", method.getDestHTTPMethod() },
						         { "responseSchema", responseSchemaPK },
						         { "checkSourceContentType", Boolean.toString(method.isCheckSourceContentTypes()) },
						         { "copyContentType", method.getCopyContentType() },
						         { "destinationContentType", method.getDestinationContentType() },
						         { "corsUsage", method.getCORSUsage() }, 
						         { "corsProfile", method.getCORSProfile() }, 
						         { "securityProfile", method.getSecurityProfile().equals(EntityStore.ES_NULL_PK) ?
						        		 EntityStore.ES_NULL_PK : PortableESPK.toPortableKey(store, method.getSecurityProfile()) },
							    } );
	}

	/**
	 * The filter is stored first and then filled and saved again. getMethod and updateMonitoring
	 * later find it by the name "Set service context".
	 */
	private Entity createServiceContextFilter(Entity circuit, RESTAPIServiceContext ctx,
			boolean appendToCircuit) throws EntityStoreException {
		final Entity filter = makeEntity(circuit.getPK(), "[ServiceContextFilter]name=" + ctx.getFilterName());
		filter.setStringField("serviceName", ctx.getServiceNameSelector());
		filter.setIntegerField("metricsMask", ctx.getMetricsMask());
		filter.setStringField("clientAttributeName", ctx.getClientAttributeName());
		filter.setBooleanField("compositeContext", ctx.isCompositeService());
		store.updateEntity(filter);
		if (appendToCircuit)
			appendFilter(circuit, filter);
		return filter;
	}

	public RESTAPIServiceContext getServiceContext(RESTAPIMethod m) {
		return new RESTAPIServiceContext(m);
	}

	private void createContentTypeFilter(Entity methodEntity, RESTAPIMethod method) throws EntityStoreException {
		// Nothing is created unless the method checks source content types.
		if (method.isCheckSourceContentTypes()) {
			final Entity e = EntityStoreDelegate.createDefaultedEntity(store, "MimeTypeFilter");
			e.setStringField("name", "Content Type Processing");
			e.setBooleanField("allowAttachments", method.isAllowContentTypes());

			final ESPK filterPK = store.addEntity(methodEntity.getPK(), e);
			addContentTypes(filterPK, method);
		}
	}

	private void addContentTypes(ESPK contentTypeFilterPK, RESTAPIMethod method) throws EntityStoreException {
		// Each content type becomes a MimeType child holding its MIME type and extension.
		for (final RESTAPIContentType ct : method.getContentTypes()) {
			final Entity e = EntityStoreDelegate.createDefaultedEntity(store, "MimeType");
			e.setStringField("mimeType", ct.getMimeType());
			e.setStringField("extension", ct.getExtension());
			store.addEntity(contentTypeFilterPK, e);
		}
	}

	private void createInboundParams(Entity method, List<RESTAPIMethodParameter> params) throws EntityStoreException {
		if (null == params)
			return;

		for (RESTAPIMethodParameter param : params) {
			addMethodParameter(method.getPK(), param);
		}
	}

	private void createDestinationParams(Entity method, List<RESTAPIDestinationParameter> params)
			throws EntityStoreException {
		if (null == params)
			return;

		for (RESTAPIDestinationParameter param : params) {
			addDestinationParameter(method.getPK(), param);
		}
	}

	private void createErrorResponses(Entity method, List<RESTAPIErrorResponse> responses)
			throws EntityStoreException {

		if (null == responses)
			return;

		for (RESTAPIErrorResponse r : responses) {
			addErrorResponse(method.getPK(), r);
		}
	}

	private Entity createCircuitDelegateFilter(Entity circuit, ESPK requestPolicyPK, String filterName,
			boolean appendToCircuit) throws EntityStoreException {
		// ES_NULL_PK means no policy, so no filter is created and null is returned.
		if (EntityStore.ES_NULL_PK.equals(requestPolicyPK))
			return null;

		final Entity filter = makeEntity(circuit.getPK(), "[CircuitDelegateFilter]name=" + filterName);
		PortableESPK ppk = PortableESPK.toPortableKey(store, requestPolicyPK);
		filter.setReferenceField("circuitPK", ppk);
		store.updateEntity(filter);
		if (appendToCircuit)
			appendFilter(circuit, filter);
		return filter;
	}

	/**
	 * An empty circuit gets the filter as its "start". Otherwise the "successNode" chain is walked
	 * to the last filter, whose link is set to the new one; for example, A->B with C appended
	 * becomes A->B->C.
	 */
	private Entity appendFilter(Entity circuit, Entity newFilter) throws EntityStoreException {
		// hook it up to the filter circuit
		ESPK nextPK = circuit.getReferenceValue("start");
		if (EntityStore.ES_NULL_PK.equals(nextPK)) {
			circuit.setReferenceField("start", newFilter.getPK());
			store.updateEntity(circuit);
		} else {
			// get to the end of the chain
			Entity filter = null;
			while (!EntityStore.ES_NULL_PK.equals(nextPK)) {
				filter = store.getEntity(nextPK);
				nextPK = filter.getReferenceValue("successNode");
			}

			if (filter != null) {
				filter.setReferenceField("successNode", newFilter.getPK());
				store.updateEntity(filter);
			}
		}
		return newFilter;
	}

	/**
	 * Splices newFilter in directly after hookFilter. For example, S->R becomes S->Q->R, and both
	 * changed filters are saved.
	 */
	private void insertFilter(Entity newFilter, Entity hookFilter) throws EntityStoreException {
		final ESPK successPK = hookFilter.getReferenceValue("successNode");
		hookFilter.setReferenceField("successNode", newFilter.getPK());
		newFilter.setReferenceField("successNode", successPK);

		store.updateEntity(hookFilter);
		store.updateEntity(newFilter);
	}

	/**
	 * Takes the first entity that refers to the filter as its predecessor. It links that
	 * predecessor to hookFilter, or to ES_NULL_PK when hookFilter is null, then prunes the filter;
	 * for example, S->Q->R with hook R becomes S->R.
	 */
	private void removeFilter(Entity filter, Entity hookFilter) throws EntityStoreException {

		// get the filter that references this filter
		final ESPK refFilterPK = store.findReferringEntities(filter.getPK()).iterator().next();
		final Entity refFilter = EntityStoreDelegate.getEntity(store, refFilterPK);

		// if there exists a filter to be chained to it
		refFilter.setReferenceField("successNode", (null != hookFilter) ? hookFilter.getPK() : EntityStore.ES_NULL_PK);
		store.updateEntity(refFilter);

		// remove this filter
		new BranchPruner(store).prune(filter.getPK());
	}

	/**
	 * Does nothing when the location does not resolve.
	 */
	private void prune(String location) throws EntityStoreException {
		final Entity svcce = shkf.getEntity(location);
		if (svcce != null) {
			new BranchPruner(store).prune(svcce.getPK());
		}
	}

	/**
	 * Builds the circuit key from the API name, escaped, and the method name; a null parent yields
	 * an empty string.
	 */
	private String getAPIMethodSHK(Entity parent, String methodName) {
		if (null != parent) {
			return GEN_ROOT + "/[CircuitContainer]name=" + ShorthandKeyFinder.escape(parent.getStringValue("name"))
					+ "/[FilterCircuit]name=" + methodName;
		} else {
			return "";
		}
	}

	/**
	 * Expects a circuit whose parent is the API container, so the key resolves to that circuit's
	 * "Set service context" filter.
	 */
	private Entity getSetServiceContextFilter(Entity method) throws EntityStoreException {
		final Entity api = store.getEntity(method.getParentPK());
		final String shk = GEN_ROOT + "/[CircuitContainer]name=" + ShorthandKeyFinder.escape(api.getStringValue("name"))
				+ "/[FilterCircuit]name=" + ShorthandKeyFinder.escape(method.getStringValue("name"))
				+ "/[Filter]name=Set service context";
		return shkf.getEntity(shk);
	}

	/**
	 * Walks from the store root through "Generated Policies" to "REST API's". A miss leaves root
	 * null, so the next call tries again.
	 */
	public ESPK getRoot() throws EntityStoreException {
		if (root == null) {
			ESPK generated = findNamedChild(store.getRootPK(), etCircuitContainer, "name", "Generated Policies");
			root = (generated == null ? null : findNamedChild(generated, etCircuitContainer, "name", "REST API's"));
		}
		return root;
	}

	// Returns the first child of the given type whose field has the given value
	private ESPK findNamedChild(ESPK container, EntityType type, String field, String value) {
		// A null container, no match, or a store error (which is logged) all give null.
		if (container == null) {
			return null;
		}
		try {
			final FieldType ft = type.getFieldType(field);
			final Field f = new Field(ft, field);
			final Value[] v = { new Value(value) };
			f.setValues(v);
			for (final Iterator<ESPK> iterator = store
					.findChildren(container, new Field[] { f }, type).iterator(); iterator.hasNext();) {
				return iterator.next();
			}

		} catch (EntityStoreException ese) {
			Trace.error(ese);
		}
		return null;
	}

	private Entity getNamedChild(ESPK container, EntityType type, String field, String value)
			throws EntityStoreException {
		final ESPK pk = findNamedChild(container, type, field, value);
		return (pk != null ? store.getEntity(pk) : null);
	}

	/**
	 * Capitalises the first letter and adds the modifier; for example, ("set", "foo") gives
	 * "setFoo". An empty field makes substring throw.
	 */
	private static String camelName(String modifier, String field) {
		return modifier + field.substring(0, 1).toUpperCase() + field.substring(1);
	}

	<Type> Type setReflectedProperties(EntityStore store, Type o, ESPK container) throws EntityStoreException,
			IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// For each Property named with the prefix, a public field of that name is set: a boolean
		// field is parsed, and any other field gets the raw String. If that fails, a String setter
		// is invoked, and errors from looking up or invoking the setter propagate. For example,
		// ".RESTAPI.enabled" = "true" sets a public boolean field enabled to true.
		for (ESPK kProperty : store.listChildren(container, etProperty)) {
			final Entity eProperty = store.getEntity(kProperty);
			final String name = eProperty.getStringValue("name");
			if (name.startsWith(mvpprefix)) {
				final String restName = name.substring(mvpprefix.length());
				final String value = eProperty.getStringValue("value");
				try {
					final java.lang.reflect.Field f = o.getClass().getField(restName);
					if (f.getType() == boolean.class) {
						f.setBoolean(o, Boolean.parseBoolean(value));
					} else {
						f.set(o, value);
					}
				} catch (Throwable nsfe) {
					// no such public field: fall back to a String setter
					final Method method = o.getClass().getMethod(camelName("set", restName), String.class);
					method.invoke(o, value);
				}
			}
		}
		return o;
	}

	@Override
	public CorsProtocol getCorsProtocol(RESTAPI api, RESTAPIMethod method) throws EntityStoreException {
		// Chooses the CORS source in order: the method's profile when its usage is not "HTTP",
		// then the API's profile on the same rule, then the transport's "corsProfile". A null
		// usage counts as "HTTP".
		CorsProtocol result;

		// method can override HTTP
		if (null != method.getCORSUsage() && !"HTTP".equals(method.getCORSUsage())) {
			// only URI handler as alternative currently
			result = new CorsProtocol(shkf, method.getSourceHTTPMethod(),
					shkf.getEntityStore().getEntity(method.getCORSProfile()));
		} else {
			// fall back to API as next alternative
			if (null != api.getCORSUsage() && !"HTTP".equals(api.getCORSUsage())) {
				result = new CorsProtocol(shkf, method.getSourceHTTPMethod(),
						shkf.getEntityStore().getEntity(api.getCORSProfile()));
			} else {
				// HTTP entity referenced by cors
				Entity http = store.getEntity(store.getEntity(api.getPk()).getParentPK());
				// if VirtualHost presentation, get NetHttp
				if ("VirtualHost".equals(http.getType().getName())) {
					// A broker under a VirtualHost takes its CORS profile from the VirtualHost's
					// parent transport.
					http = store.getEntity(http.getParentPK());
				}

				final ESPK corsPk = http.getReferenceValue("corsProfile");
				// The result is null when no level supplies a profile.
				if (null != corsPk && !EntityStore.ES_NULL_PK.equals(corsPk)) {
					result = new CorsProtocol(shkf, method.getSourceHTTPMethod(), store.getEntity(corsPk));
				} else {
					result = null;
				}
			}
		}

		return result;
	}

	@Override
	public String getDestinationUrl(RESTAPI self, RESTAPIMethod from) {
		// Every method uses the API's destination; the method argument is not consulted.
		return self.getDestination();
	}
}
