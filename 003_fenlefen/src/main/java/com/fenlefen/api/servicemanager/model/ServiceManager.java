/*
 * A static facade that maps service-manager requests onto a user's Workspace. getRoot,
 * createWorkspace, deleteWorkspace and getServiceTags call Workspace.get directly, and most other
 * user operations go through getWorkspace, which fails unless a working configuration exists, so
 * createWorkspace has to run before them. Operations on a service, tag, template, step or
 * instruction first look the target up in the workspace's Services or ServiceTemplates and throw
 * when it is missing, then hand the change to Workspace. Transport types come from a static map
 * filled once in the class's static initializer.
 */
package com.fenlefen.api.servicemanager.model;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.configuration.model.DeploymentResult;
import com.fenlefen.api.servicemanager.exceptions.MethodFailedException;
import com.fenlefen.api.servicemanager.exceptions.ServiceManagerException;
import com.fenlefen.api.servicemanager.model.confio.ConfSourceList;
import com.fenlefen.api.servicemanager.model.confio.GatewayDest;
import com.fenlefen.api.servicemanager.model.confio.GatewaySrc;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class ServiceManager {

	public static enum SERVICE_TYPE { DEFAULT, REST, WEB_SERVICE };
	public static enum INSTANCE_TYPE { 
		ALL, 
		ENABLED, 
		DISABLED, 
		STATUS_NORMAL, 
		STATUS_INCIDENTAL,
		STATUS_SERIOUS, 
		STATUS_CRITICAL };

	/**
	 * Accepted values for IsValidCategory, which upper-cases its input before comparing, so these
	 * must stay upper case; two of them contain a space, not an underscore.
	 */
	public static String CIRCUIT_CATEGORY_ALL = "ALL";
	public static String CIRCUIT_CATEGORY_AUTHORIZATION = "AUTHORIZATION";
	public static String CIRCUIT_CATEGORY_AUTHENTICATION = "AUTHENTICATION";
	public static String CIRCUIT_CATEGORY_MANAGEMENT = "MANAGEMENT";
	public static String CIRCUIT_CATEGORY_REQUEST_VALIDATION = "REQUEST VALIDATION";
	public static String CIRCUIT_CATEGORY_REQUEST_TRANSFORMATION = "REQUEST TRANSFORMATION";
	public static String CIRCUIT_CATEGORY_ROUTING = "ROUTING";
	public static String CIRCUIT_CATEGORY_RESPONSE_VALIDATION = "RESPONSE VALIDATION";
	public static String CIRCUIT_CATEGORY_RESPONSE_TRANSFORMATION = "RESPONSE TRANSFORMATION";
	
	/**
	 * HTTP method names attached to ServiceManagerURI entries and quoted in the error messages
	 * built below.
	 */
	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String PUT = "PUT";
	public static final String DELETE = "DELETE";
	
	/**
	 * Returns one of two shapes, depending on whether the user's workspace already holds a
	 * configuration.
	 */
	public static Object getRoot(String user) throws Throwable {
		Workspace w = Workspace.get(user);

		if (!w.hasConf()) {
			//we don't have a working configuration, so return the list of
			//configuration sources from the topology
			return genConfList(false);
		}
		//else return list of REST end points

		EditURLList list = new EditURLList();
		// Each entry pairs a name with a resource path and the HTTP method the client should use
		// on it.
		list.addEditURI(new ServiceManagerURI("workspace-delete", "/workspace",
				ServiceManager.DELETE));
		list.addEditURI(new ServiceManagerURI("services-get", "/services",
				ServiceManager.GET));
		list.addEditURI(new ServiceManagerURI("servicesTags-get", "/services/tags",
				ServiceManager.GET));
		list.addEditURI(new ServiceManagerURI("services-create", "/services",
				ServiceManager.POST));
		list.addEditURI(new ServiceManagerURI("transportTypes-get", "/transporttypes",
				ServiceManager.GET));
		list.addEditURI(new ServiceManagerURI("serviceTemplates-create", "/servicetemplates",
				ServiceManager.POST));
		list.addEditURI(new ServiceManagerURI("serviceTemplates-get", "/servicetemplates",
				ServiceManager.GET));
		list.addEditURI(new ServiceManagerURI("policyPackages-get", "/policypackages",
				ServiceManager.GET));
		// The same topology gateways are appended here, wrapped as GatewayDest instead of the
		// GatewaySrc entries returned when no configuration exists.
		list.addConfSourceList(genConfList(true));
		return list;
	}

	/**
	 * Walks every group in the current topology and converts it into a confio Group carrying the
	 * same id and name. Each gateway-type service in the group becomes a GatewayDest when deploy
	 * is true and a GatewaySrc otherwise. A group with no gateways is still added, with no gateway
	 * entries.
	 */
	private static ConfSourceList genConfList(boolean deploy) throws Throwable {
		ConfSourceList list = new ConfSourceList();
		Topology top = TopologyResource.getTopology();
		Collection<Group> groups = top.getGroups();
		for (Group g : groups) {
			// Fully qualified because this class already sees both a topology Group and a confio
			// Group, and a topology Service and a model Service.
			com.fenlefen.api.servicemanager.model.confio.Group group = new com.fenlefen.api.servicemanager.model.confio.Group(
					g.getId(), g.getName());
			Collection<com.fenlefen.api.topology.model.Service> services = g
					.getServicesByType(Topology.ServiceType.gateway);
			for (com.fenlefen.api.topology.model.Service s : services) {
				group.addGateway(deploy ? new GatewayDest(s.getId(),
						s.getName(), g.getId(), g.getName()) : new GatewaySrc(
						s.getId(), s.getName(), g.getId(), g.getName()));
			}
			list.addGroup(group);
		}

		return list;
	}

	public static void createWorkspace(String gid, String gwid, String user,
			String passphrase, HttpHeaders headers)
			throws WebApplicationException, Throwable {
		Workspace w = Workspace.get(user);

		// A workspace can be populated only once; later calls fall through to the conflict
		// response.
		if (!w.hasConf()) {
			w.createConf(gid, gwid, passphrase, headers);
			return;
		}

		// Answers 409 CONFLICT with a JSON ApiResponse carrying error code 103.
		throw new WebApplicationException(
				Response.status(Response.Status.CONFLICT)
						.entity(new ApiResponse<Object>(new ApiError(103,
								"Workspace has already been populated")))
						.type("application/json").build());

	}

	public static void deleteWorkspace(String user) throws Throwable {
		Workspace w = Workspace.get(user);

		// Does nothing when there is no workspace or no configuration, so a repeated delete
		// succeeds quietly.
		if (w != null && w.hasConf()){
			w.purge();
		}
	}

	public static DeploymentResult deployWorkspace(String gid, String gwid,
			String comment, String user, HttpHeaders headers)
			throws WebApplicationException, Throwable {
		// getWorkspace throws FORBIDDEN when there is no configuration, so deployment needs a
		// populated workspace.
		Workspace ws = getWorkspace( user );
	        
		return ws.deployConf(gid, gwid, comment, headers);
	}

	public static Collection<Service> getServices(String user) throws ServiceManagerException, Throwable {
		// Services.getServices builds a new list, so callers can change the result without
		// touching the workspace's map.
		return getWorkspace(user).getServices().getServices();
	}

	public static Collection<String> getServiceTags(String user) throws ServiceManagerException, Throwable {
		// Goes through Workspace.get, not getWorkspace, so this call skips the configuration
		// check.
		return Workspace.get(user).getAllServiceTags();
	}
	
	public static Service getService(String user, String id) throws ServiceManagerException, Throwable {
		// Returns null for an unknown id, because the lookup is a plain map get.
		return getWorkspace(user).getServices().getServiceByID(id);
	}
	
	/**
	 * Gate for most operations: returns the workspace only if it has a configuration, otherwise
	 * throws a ServiceManagerException with FORBIDDEN and code 100.
	 */
	private static Workspace getWorkspace(String user) throws ServiceManagerException, Throwable {
		Workspace w = Workspace.get(user);

		if (w.hasConf())
			return w;

		throw new ServiceManagerException(Response.Status.FORBIDDEN, "Workspace must have a working configuration", 100);
	}

	public static Collection<Service> createWSDLServices(String user, String wsdlLoc) throws MethodFailedException {
		try {
			Workspace ws = getWorkspace( user );
			return (ws.generateWSDL(wsdlLoc));
		}
		catch (Throwable t) {
			String path = "/services";
			Trace.error("Resource '"+path+"' failed. Method: "+POST+". Reason: ", t);
			throw new MethodFailedException(path, POST, "Couldn't create webservice from WSDL. " + t.getMessage());
		}
	}

	public static Service createRESTService(String user, String name, String destinationURL) throws MethodFailedException 
	{
        try {
				Workspace ws = getWorkspace( user );
			return (ws.generateREST(name, destinationURL));
		}
		catch (Throwable t) {
			String path = "/services";
			Trace.error("Resource '"+path+"' failed. Method: "+POST+". Reason: ", t);
			throw new MethodFailedException(path, POST, "Failed to create REST service. " + t.getMessage());
		}
	}

	/**
	 * Copies an existing service under a new name. getServiceByName ignores case, so cloning to
	 * "orders" fails when a service named "Orders" exists. The copy is made with the Service copy
	 * constructor, renamed, then stored through addService, which keys by the copy's id.
	 */
	public static Service cloneService(String user, String id, String clone) throws ServiceManagerException, Throwable {
		Services services = getWorkspace(user).getServices();
		Service s = services.getServiceByID(id);

		if (null != s) {
			if ( null == services.getServiceByName(clone)) {
				Service newService = new Service(s);
				newService.setName(clone);
				services.addService(newService);
				return newService;
			}
			else
				throw new Exception("API Service '" + clone + "' already exists.");
		} 
		else {
			throw new Exception("API Service '" + id + "' does not exist.");
		}
	}

	public static Service updateService(String user, String id,
			String name, String enabled, String destURL) throws ServiceManagerException, Throwable {
		Workspace ws = getWorkspace(user);
		// The same workspace is fetched a second time here; both calls resolve through
		// Workspace.get for the same user.
		Services services = getWorkspace(user).getServices();
		Service s = services.getServiceByID(id);
		if (null != s) {
			// The flags arrive as raw strings and are interpreted by Workspace.updateService; the
			// returned object is the same instance after the update.
			ws.updateService(s, name, enabled, destURL);
			return s;
		} 
		else {
			throw new Exception("API Service '" + id + "' does not exist.");
		}
	}

	public static void deleteService(String user, String id) throws ServiceManagerException, Throwable {
		Workspace ws = getWorkspace(user);
		Services services = ws.getServices();

		// Existence is checked here so an unknown id gives a named error before
		// Workspace.deleteService is reached.
		if (services.getServiceByID(id) == null) {
			throw new Exception("API Service '" + id + "' does not exist.");
		}
		else
			ws.deleteService(id);
	}
	public static void updateServiceListener(String user, String serviceID, Listener l) throws ServiceManagerException, Throwable {
		Workspace ws = getWorkspace(user);
		Services svcs = ws.getServices();
		// Listener changes go through the workspace, not straight onto the Service object.
		Service service = svcs.getServiceByID( serviceID );
		if (service != null)
			ws.updateListener(service, l);
		else
			throw new Exception("API Service '" + serviceID + "' does not exist.");
	}

	public static void touchServiceTag(String user, String serviceID, Tag tag) throws ServiceManagerException, Throwable {
		Workspace ws = getWorkspace(user);
		Service s = ws.getServices().getServiceByID(serviceID);
		// The tag is passed whole to Workspace.touchTag.
		if (s != null)
			ws.touchTag(s, tag);
		else
			throw new Exception("API Service '" + serviceID + "' does not exist.");
	}
	
	public static void deleteTag(String user, String serviceID, String tagName) throws Throwable {
		Workspace ws = getWorkspace(user);
		Service s = ws.getServices().getServiceByID(serviceID);
		if (s != null)
			ws.deleteTag(s, tagName);
		else
			throw new RuntimeException("API Service '" + serviceID + "' does not exist.");
	}

	public static void updateTag(String user, String serviceID, String tagName, List<String> values) throws ServiceManagerException, Throwable {
		Workspace ws = getWorkspace(user);
		Service s = ws.getServices().getServiceByID(serviceID);
		if (s != null)
			ws.updateTag(s, tagName, values);
		else
			throw new RuntimeException("API Service '" + serviceID + "' does not exist.");
	}

	public static Collection<TransportType> getTransportTypes() throws Throwable {
		// Returns a fresh list over the static map; the static initializer registers only HTTP.
		return new ArrayList<TransportType>(transportTypes.values());
	}

	public static Collection<Transport> getTransports(String user, String type) throws ServiceManagerException, Throwable {
		Workspace ws = getWorkspace(user);
		// The type is matched against the map keys exactly and by case, so "http" finds no entry
		// and null is passed to the workspace.
		return ws.getTransports(transportTypes.get(type));
	}

	public static ServiceTemplate createServiceTemplate(String user,String name, String description) throws WebApplicationException, Throwable {
		Workspace ws = getWorkspace( user );
			
		return ws.generateTemplate(name, description);
	}

	public static Collection<ServiceTemplate> getServiceTemplates(String user) throws WebApplicationException, Throwable {
		return getWorkspace(user).getTemplates().getServiceTemplates();
	}

	public static ServiceTemplate getServiceTemplate(String user, String id) throws WebApplicationException, Throwable {
		return getWorkspace(user).getTemplates().getTemplate(id);
	}
		
	public static void deleteServiceTemplate(String user,String id) throws WebApplicationException, Throwable {
		Workspace ws = getWorkspace(user);
		ServiceTemplates templates = ws.getTemplates();

		ServiceTemplate st = templates.getTemplate(id);
		if (st == null) {
			throw new Exception("API Service Template '" + id + "' does not exist.");
		}
		// Deletion is refused while any service names this template id, so a template in use must
		// be detached from every service first.
		for (Service s : ws.getServices().getServices()) {
			if (s.getServiceTemplate().equals(id)) {
				throw new Exception("API Service Template ["
						+ st.getName() + "] is in use by Service '"+ s.getName() + "'");
			}
		}

		ws.deleteTemplate(id);
	}

	public static List<PolicyPackage> getPolicyPackages(String user) throws WebApplicationException, Throwable {
		Workspace ws = getWorkspace( user );
		return ws.getPolicyPackages(); 
	}
	
	public static StepInstruction createInstruction(String user, String templateID,	String stepID, StepInstruction si) throws WebApplicationException, Throwable {
		Workspace ws = getWorkspace(user);
		// Only the template is checked here; the step lookup result goes to
		// Workspace.createInstruction unchecked.
		ServiceTemplate st = ws.getTemplates().getTemplate(templateID);
		if (st == null) {
			throw new Exception("API Service Template '" + templateID
					+ "' does not exist.");
		}
		Step step = st.getStep(stepID);
		return ws.createInstruction(st, step,si);
	}

	public static StepInstruction updateInstruction(String user, String templateID,	String stepID, StepInstruction si) throws WebApplicationException, Throwable {
		Workspace ws = getWorkspace(user);
		ServiceTemplate st = ws.getTemplates().getTemplate(templateID);
		if (st == null) {
			throw new Exception("API Service Template '" + templateID
					+ "' does not exist.");
		}
		Step step = st.getStep(stepID);
		if (step == null) {
			throw new Exception("Step '" + stepID	+ "' does not exist.");
		}
		// The existing instruction is found through the id carried by the incoming object, and
		// Workspace receives both the old and the new instance.
		StepInstruction sti = step.getInstruction(si.getId());
		if (sti == null) {
			throw new Exception("Instruction '" + si.getId() + "' does not exist.");
		}
		return ws.updateInstruction(sti, si);
	}
	
	/**
	 * Compares case-insensitively by upper-casing the input: "routing" and "Request Validation"
	 * pass, while "request_validation" fails because the constants use spaces. A null argument
	 * throws NullPointerException at toUpperCase.
	 */
	public static boolean IsValidCategory(String category) {
		String cat = category.toUpperCase();
		
		if (cat.equals(CIRCUIT_CATEGORY_ALL)) 
			return true;
		if (cat.equals(CIRCUIT_CATEGORY_AUTHENTICATION))	
			return true;
		if (cat.equals(CIRCUIT_CATEGORY_AUTHORIZATION))
			return true;
		if (cat.equals(CIRCUIT_CATEGORY_MANAGEMENT))
			return true;
		if (cat.equals(CIRCUIT_CATEGORY_REQUEST_TRANSFORMATION))
			return true;
		if (cat.equals(CIRCUIT_CATEGORY_REQUEST_VALIDATION))
			return true;
		if (cat.equals(CIRCUIT_CATEGORY_RESPONSE_TRANSFORMATION))
			return true;
		if (cat.equals(CIRCUIT_CATEGORY_RESPONSE_VALIDATION))
			return true;
		if (cat.equals(CIRCUIT_CATEGORY_ROUTING))
			return true;
		return false;
	}
	/**
	 * Resolves template, step and instruction in turn, failing with a named message at the first
	 * missing level, and only then asks the workspace to delete.
	 */
	public static void deleteInstruction(String user,String templateID,
			String stepID, String instructionID) throws WebApplicationException,
			Throwable {
		Workspace ws = getWorkspace(user);
		ServiceTemplates templates = ws.getTemplates();

		ServiceTemplate st = templates.getTemplate(templateID);
		if (st == null) {
			throw new Exception("API Service Template '" + templateID
					+ "' does not exist.");
		}
		Step step = st.getStep(stepID);
		if (step == null) {
			throw new Exception("Step '" + stepID	+ "' does not exist.");
		}
		StepInstruction sti = step.getInstruction(instructionID);
		if (sti == null) {
			throw new Exception("Instruction '" + instructionID + "' does not exist.");
		}

		ws.deleteInstruction( sti );
	}
	
	public static void updateMonitoring(String user, String serviceID, Monitoring monitorOpts) throws Throwable
	{
		Workspace ws = getWorkspace(user);
		Services services = getWorkspace(user).getServices();
		// Monitoring options are applied through the workspace once the service id resolves.
		Service s = services.getServiceByID(serviceID);
		if (null != s) 
			ws.updateMonitoring(s,monitorOpts);
		else 
			throw new Exception( "API Service '" + serviceID + "' does not exist." );
	}

	/**
	 * Transport types keyed by type name; getTransports looks the request parameter up here.
	 */
	private static Map<String, TransportType> transportTypes = new HashMap<String, TransportType>();

	static {
		// The HTTP entry carries a URI that points clients at the transports list filtered to this
		// type.
		transportTypes.put("HTTP", new TransportType("HTTP",
				"HTTP/S Listener", new ServiceManagerURI("getUri",
						"/transports?type=HTTP", ServiceManager.GET)));
	}

}
