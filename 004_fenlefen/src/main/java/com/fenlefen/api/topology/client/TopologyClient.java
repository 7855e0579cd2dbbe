package com.fenlefen.api.topology.client;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.api.topology.model.CreateCSRRequestBody;
import com.fenlefen.api.topology.model.CreateServiceRequestBody;
import com.fenlefen.api.topology.model.CreateServiceWithCertRequestBody;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.SignCSRRequestBody;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.TopologyVersion;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Collection;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * JAX-RS client library for interacting with the NodeManager topology API.
 */
public class TopologyClient extends NodeManagerClient {

	public TopologyClient(ConnectionContext cc) throws NodeManagerAPIException {
		super(cc);
	}
	
	/**
	 * Every endpoint in this class lives under the "topology" path, except getTopologyVersion,
	 * which builds its own path.
	 */
	private WebTarget root() {
		return super.path("topology");
	}

	/**
	 * Check if the Node Manager REST API is available. Returns false only if a ConnectException,
	 * NoRouteToHostException or UnknownHostException is caught.
	 * @return true if connection to server is successful
	 * @throws NodeManagerAPIException if the server returns any HTTP status other than 200,
	 *             including invalid authentication details (HTTP 401 or 403)
	 */
	public boolean isServerAvailable() throws NodeManagerAPIException {
		try {	
			// Requesting a Response means JAX-RS does not throw on error statuses, so every status
			// is examined below. Any status other than 200, including redirects, ends in a
			// NodeManagerAPIException.
			final Response response = root().request().accept(MediaType.APPLICATION_JSON).get(Response.class);
			if (response.getStatus() != 200) {
				if (response.getStatus() == 401 || response.getStatus() == 403) {
					final String authFailure = response.getHeaderString("X-AuthFailure");
					if (authFailure != null) {
						throw new NodeManagerAPIException("Unauthorized: "+authFailure);
					} else {
						throw new NodeManagerAPIException("Unauthorized. Please check that the credentials provided are correct for the Node Manager.");
					}
				} else {
					throw new NodeManagerAPIException("The server on '" + getUrl() + "' returned a HTTP status of " + response.getStatus() + ". "
							+ (response.getStatus() == 404 ? "The topology API is not available on this url. " : "")
							+ "Please check that the host and port is correct for the Node Manager.");
				}
			}
			response.close();
		} catch (ProcessingException | WebApplicationException e) {
			if (debug) {
				e.printStackTrace();
			}
			// Only the direct cause is inspected, so a connection failure wrapped one level deeper
			// is rethrown instead of being reported as unavailable. Only connection refused, no
			// route and unknown host count as "not available"; timeouts, TLS errors and the like
			// propagate.
			if (e.getCause() instanceof ConnectException 
					|| e.getCause() instanceof NoRouteToHostException
					|| e.getCause() instanceof UnknownHostException) {
				return false;
			} else {
				throw e;
			}
		}
		return true;
	}

	/**
	 * Fetch the current topology from the Node Manager.
	 * @return  Topology instance
	 */
	public Topology getTopology() throws NodeManagerAPIException {

		// Unlike the Response-based calls, a typed get makes JAX-RS throw an unchecked
		// WebApplicationException on any non-2xx status. Errors here therefore bypass handleError
		// and the NodeManagerAPIException wrapping.
		final ApiResponse<Topology> apiResponse = root()
					.request()
					.accept(MediaType.APPLICATION_JSON)
					.get(new GenericType<ApiResponse<Topology>>(){});

		return apiResponse.getResult();
	}
	
	/**
	 * Updates the Node Manager topology.
	 * 
	 * @param topology
	 *            The updated Topology to be applied to the NM.
	 * @param detectConflict
	 *            Passed to the server as the "detectConflict" query parameter.
	 * @param commit
	 *            Passed to the server as the "commit" query parameter.
	 * @return The Topology returned by the server.
	 */
	public Topology updateTopology(Topology topology, boolean detectConflict, boolean commit) throws NodeManagerAPIException {

		// Boolean flags are sent as the literal strings "true" or "false".
		final ApiResponse<Topology> apiResponse = root()
				.queryParam("detectConflict", new Boolean(detectConflict).toString())
				.queryParam("commit", new Boolean(commit).toString())
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.put(Entity.json(topology), new GenericType<ApiResponse<Topology>>(){});

		return apiResponse.getResult();
	}
	
	/**
	 * Same as the three-argument form plus "propagateTopology". This overload also declares a JSON
	 * request media type.
	 */
	public Topology updateTopology(Topology topology, 
			boolean detectConflict,
			boolean commit,
			boolean propagateTopology) throws NodeManagerAPIException {

		// The flags are sent as the literal strings "true" or "false", alongside the
		// propagateTopology parameter.
		final ApiResponse<Topology> apiResponse = root()
				.queryParam("detectConflict", new Boolean(detectConflict).toString())
				.queryParam("commit", new Boolean(commit).toString())
				.queryParam("propagateTopology", Boolean.toString(propagateTopology))
				.request(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.put(Entity.json(topology), new GenericType<ApiResponse<Topology>>(){});

		return apiResponse.getResult();
	}
	
	/**
	 * Creates a new Host object in the Node Manager.
	 * @param host
	 * @return the created Host
	 */
	public Host createHost(Host host) throws NodeManagerAPIException {
		final Response response = root()
					.path("hosts")
					.request(MediaType.APPLICATION_JSON)
					.accept(MediaType.APPLICATION_JSON)
					.post(Entity.json(host), Response.class);
		
		// Creation succeeds only on 201; any other status goes to handleError before the body is
		// read.
		if (response.getStatus() != 201) {
			handleError(response);
		}
		
		final ApiResponse<Host> apiResponse = response.readEntity(new GenericType<ApiResponse<Host>>() {});
		final Host createdHost = apiResponse.getResult();
		logDebug("Created new Host '" + createdHost.getName() + "' ID '" + createdHost.getId() + "'.");
		return createdHost;
	}
	
	public Collection<Host> getHosts() throws NodeManagerAPIException {
		final ApiResponse<Collection<Host>> apiResponse = root()
					.path("hosts")
					.request()
					.accept(MediaType.APPLICATION_JSON)
					.get(new GenericType<ApiResponse<Collection<Host>>>(){});
		return apiResponse.getResult();
	}
	
	public Host getHostByName(final String hostName) throws NodeManagerAPIException {
		final String hostID = getHostID(hostName);
		if (hostID == null) {
			throw new NodeManagerAPIException("The Host '" + hostName + "' does not exist.");
		} else {
			return getHost(hostID);
		}
	}
	
	public Host getHost(final String hostID) throws NodeManagerAPIException {
		final Response response = root()
					.path("hosts")
					.path(hostID)
					.request()
					.accept(MediaType.APPLICATION_JSON)
					.get(Response.class);
		if (response.getStatus() != 200) {
			handleError(response);
		}
		final ApiResponse<Host> apiResponse = response.readEntity(new GenericType<ApiResponse<Host>>() {});
		final Host host = apiResponse.getResult();
		response.close();
		return host;
	}
	
	public Host updateHost(Host host) throws NodeManagerAPIException {
		
		final Response response = root()
				.path("hosts")
				.request(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.put(Entity.json(host), Response.class);
		if (response.getStatus() != 200) {
			handleError(response);
		}
		final ApiResponse<Host> apiResponse = response.readEntity(new GenericType<ApiResponse<Host>>() {});
		// Returns the server's copy; the caller's Host instance is not updated with any changes
		// the server made. The request path carries no host ID, only the body identifies the host.
		host = apiResponse.getResult();
		response.close();
		return host;
	}
	
	public void deleteHostByName(final String hostName) throws NodeManagerAPIException {
		// A failed ID lookup for any reason is reported as "does not exist". Deleting by name
		// costs two requests, the lookup and then the delete.
		final String hostID = getHostID(hostName);
		if (hostID == null) {
			throw new NodeManagerAPIException("The Host '" + hostName + "' does not exist.");
		} else {
			deleteHost(hostID);
		}
	}

	public void deleteHost(final String hostID) throws NodeManagerAPIException {

		final Response response = root()
				.path("hosts")
				.path(hostID)
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.delete(Response.class);
		// Deletion succeeds only on 204, since no body is expected.
		if (response.getStatus() != 204) {
			handleError(response);
		}
	}
	
	/**
	 * Creates a new group.
	 * @param group
	 * @return the created Group
	 */
	public Group createGroup(Group group) throws NodeManagerAPIException {
		
		final Response response = root()
					.path("groups")
					.request(MediaType.APPLICATION_JSON)
					.accept(MediaType.APPLICATION_JSON)
					.post(Entity.json(group), Response.class);
		if (response.getStatus() != 201) {
			handleError(response);
		}
		// The debug message takes the name from the argument but the ID from the created group
		// returned by the server.
		Group createdGroup = response.readEntity(new GenericType<ApiResponse<Group>>(){}).getResult();		
		logDebug("Create new Group [" + group.getName() + "] with ID [" + createdGroup.getId() + "].");
		response.close();
		return createdGroup;
	}
	
	/**
	 * Create a Group with the given name.
	 */
	public Group createGroupByName(final String groupName) throws NodeManagerAPIException {
		final Group group = new Group();
		group.setName(groupName);
		return createGroup(group);
	}

	public Collection<Group> getGroups() throws NodeManagerAPIException {
		final ApiResponse<Collection<Group>> apiResponse = root()
				.path("groups")
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.get(new GenericType<ApiResponse<Collection<Group>>>(){});
		return apiResponse.getResult();
	}
	
	public Group getGroupByName(final String groupName) throws NodeManagerAPIException {
		final String groupID = getGroupID(groupName);
		if (groupID == null) {
			throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
		} else {
			return getGroup(groupID);
		}
	}
	
	public Group getGroup(final String groupID) throws NodeManagerAPIException {
		final Response response = root()
					.path("groups")
					.path(groupID)
					.request()
					.accept(MediaType.APPLICATION_JSON)
					.get(Response.class);
		if (response.getStatus() != 200) {
			handleError(response);
		}
		final ApiResponse<Group> apiResponse = response.readEntity(new GenericType<ApiResponse<Group>>() {});
		final Group group = apiResponse.getResult();
		response.close();
		return group;
	}
	
	public Group updateGroup(Group group) throws NodeManagerAPIException {
		
		final Response response = root()
				.path("groups")
				.request(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.put(Entity.json(group), Response.class);
		if (response.getStatus() != 200) {
			handleError(response);
		}
		final ApiResponse<Group> apiResponse = response.readEntity(new GenericType<ApiResponse<Group>>() {});
		// Returns the server's copy; the caller's Group instance is left unchanged.
		group = apiResponse.getResult();
		response.close();
		return group;
	}
	
	/**
	 * Lock this group.
	 * @param groupID   Id of the group to be locked
	 */
	public void lockGroup(final String groupID) throws NodeManagerAPIException {

		// The lock is taken with an empty JSON body, and success is signalled only by 204.
		final Response response = root()
					.path("groups")
					.path(groupID)
					.path("lock")
					.request()
					.accept(MediaType.APPLICATION_JSON)
					.post(Entity.json(null), Response.class);
		if (response.getStatus() != 204) {
			handleError(response);
		}
	}
	
	/**
	 * Unlocks the lock on this group.
	 * @param groupID       Id of the group to be unlocked
	 * @param username      Username that the group is to be unlocked with
	 */
	public void unlockGroup(final String groupID, final String username) throws NodeManagerAPIException {

		// Unlocks on behalf of the given username, which is sent as the last path segment.
		// forceUnlockGroup omits that segment.
		final Response response = root()
					.path("groups")
					.path(groupID)
					.path("lock")
					.path(username)
					.request()
					.accept(MediaType.APPLICATION_JSON)
					.delete(Response.class);
		if (response.getStatus() != 204) {
			handleError(response);
		}
	}
	
	/**
	 * Force the unlock of a group without giving a username.
	 * @param groupID - id of the group to be unlocked
	 */
	public void forceUnlockGroup(final String groupID ) throws NodeManagerAPIException {

		// Same DELETE as unlockGroup but without a username segment.
		final Response response = root()
					.path("groups")
					.path(groupID)
					.path("lock")
					.request()
					.accept(MediaType.APPLICATION_JSON)
					.delete(Response.class);
		if (response.getStatus() != 204) {
			handleError(response);
		}
	}
	
	public void deleteGroupByName(final String groupName, final boolean deleteDiskGroup) throws NodeManagerAPIException {
		final String groupID = getGroupID(groupName);
		if (groupID == null) {
			throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
		} else {
			deleteGroup(groupID, deleteDiskGroup);
		}
	}

	public void deleteGroup(final String groupID, final boolean deleteDiskGroup) throws NodeManagerAPIException {

		// deleteDiskGroup is sent as "true" or "false".
		final Response response = root()
				.path("groups")
				.path(groupID)
				.queryParam("deleteDiskGroup", new Boolean(deleteDiskGroup).toString())
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.delete(Response.class);
		if (response.getStatus() != 204) {
			handleError(response);
		}
	}
	
	/**
	 *  Creates a Service on the named host and in the named group; the group is created if it does not exist.
	 *  
	 * @param service - Service to be created.
	 * @param servicesPort - management plane port of the host on which the service is created
	 * @param signAlg - algorithm used for signing the new service instance
	 * @param domainPassphrase - domain passphrase
	 * 
	 * @returns newService - returns the new Service Object
	 */
	public Service createServiceByName(final String hostName, final String groupName, final int servicesPort, final Service service, final String signAlg, final String domainPassphrase) throws NodeManagerAPIException {
		// The host is resolved before the group, so an unknown host fails before any group is
		// created. This call also writes the host ID into the caller's Service instance.
		setHostIDOnService(service, hostName);
		final String groupID = getGroupIDOrCreateGroup(groupName);
		return createService(groupID, servicesPort, service, signAlg, domainPassphrase);
	}
	
	/**
	 *  Creates a Service with the given certificates on the named host and in the named group;
	 *  the group is created if it does not exist.
	 *  
	 * @param service - Service to be created.
	 * @param servicesPort - management plane port of the host on which the service is created
	 * @param certificates - certificates for the new service
	 * @param passphrase - passphrase
	 * @param keyPassphrase - key passphrase
	 * 
	 * @returns newService - returns the new Service Object
	 */
	public Service createServiceByName(final String hostName, final String groupName, final int servicesPort, final Service service, final String[] certificates, final String passphrase, final String keyPassphrase) throws NodeManagerAPIException {
		setHostIDOnService(service, hostName);
		final String groupID = getGroupIDOrCreateGroup(groupName);
		return createService(groupID, servicesPort, service, certificates, passphrase, keyPassphrase);
	}
	
	/**
	 * getGroupID returns null for any non-200 status, not only a missing group. A lookup failure
	 * therefore also leads to a create attempt, which fails in handleError if the group already
	 * exists.
	 */
	private String getGroupIDOrCreateGroup(final String groupName) throws NodeManagerAPIException {
		String groupID = getGroupID(groupName);
		if (groupID == null) {
			final Group newGroup = createGroupByName(groupName);
			groupID = newGroup.getId();
		}
		return groupID;
	}

	/**
	 *  Creates a Service with the given certificates in the given Group
	 *  
	 * @param service - Service to be created.
	 * @param servicesPort - management plane port of the host on which the service is created
	 * @param certificates - certificates for the new service
	 * @param passphrase - passphrase
	 * @param keyPassphrase - key passphrase
	 * 
	 * @returns newService - returns the new Service Object
	 */
	public Service createServiceWithGroup(String hostName, Group group, int servicesPort, Service service, String certificates[], String passphrase, String keyPassphrase) throws NodeManagerAPIException {
		// Uses the ID of the given Group directly, so no group lookup or creation takes place; the
		// host is still resolved by name.
		setHostIDOnService(service, hostName);
		return createService(group.getId(), servicesPort, service, certificates, passphrase, keyPassphrase);
	}
	
	/**
	 * Create Service in Topology in the given group
	 * @param service
	 * @return the created Service
	 */
	public Service createService(String groupID, int servicesPort, Service service, String signAlg, String domainPassphrase) throws NodeManagerAPIException {

		// servicesPort is sent as a decimal string, e.g. 8085 becomes "8085". Creation succeeds
		// only on 201; any other status goes to handleError before the body is read.
		final Response response = root()
					.path("services")
					.path(groupID)
					.queryParam("servicesPort", new Integer(servicesPort).toString())
					.queryParam("signAlg", signAlg)
					.request(MediaType.APPLICATION_JSON)
					.accept(MediaType.APPLICATION_JSON)
					.post(Entity.json(new CreateServiceRequestBody(service,null, domainPassphrase, "")), Response.class);
		
		if (response.getStatus() != 201) {
			handleError(response);
		}
		
		final ApiResponse<Service> apiResponse = response.readEntity(new GenericType<ApiResponse<Service>>() {});
		final Service createdService= apiResponse.getResult();
		return createdService;
	}
	
	/**
	 * Creates a service with the given certificates
	 * 
	 * @param service
	 * @param certificates - each one is sent as a "certificate" query parameter
	 * @param passphrase
	 * @param keyPassphrase
	 * @return the created Service
	 * @throws NodeManagerAPIException
	 */
	public Service createService(String groupID, int servicesPort, Service service, String certificates[], String passphrase, String keyPassphrase) throws NodeManagerAPIException {
		
		WebTarget target = root().path("services").path(groupID).path("withcert");
		// Each certificate becomes a separate repeated "certificate" query parameter, in array
		// order. An empty array sends none, and a null array throws a NullPointerException in the
		// loop, so the certificates travel in the URL rather than the body.
		for (String cert : certificates) {
			target = target.queryParam("certificate", cert);
		}
		// servicesPort is appended after the certificate parameters; the order of parameters does
		// not change the request.
		final Response response = target
					.queryParam("servicesPort", new Integer(servicesPort).toString())
					.request(MediaType.APPLICATION_JSON)
					.accept(MediaType.APPLICATION_JSON)
					.post(Entity.json(new CreateServiceWithCertRequestBody(service, passphrase, keyPassphrase)), Response.class);
		
		if (response.getStatus() != 201) {
			handleError(response);
		}
		ApiResponse<Service> apiResponse = response.readEntity(new GenericType<ApiResponse<Service>>() {});
		final Service createdService= apiResponse.getResult();
		return createdService;
	}
	
	/**
	 * Mutates the given Service by setting its host ID. An unknown host is reported with the list
	 * of registered host names, which costs one extra request.
	 */
	private void setHostIDOnService(Service service, String hostName) throws NodeManagerAPIException {
		final String hostID = getHostID(hostName);
		if (hostID == null) {
			final Collection<Host> hosts = this.getHosts();
			String hostnames = new String();
			for (Host host : hosts) {
				hostnames = hostnames + host.getName() + ", ";
			}
			// Example: hosts "a" and "b" build "a, b, ", trim gives "a, b," and dropping the last
			// character gives "a, b". The size guard is needed because on an empty list the
			// substring end would be -1 and throw.
			if (hosts.size() > 0) {
				hostnames = hostnames.trim();
				hostnames = hostnames.substring(0, hostnames.length()-1);
			}
			throw new NodeManagerAPIException("The Host ["+hostName+"] specified for the new Service does not exist. Please register it by running 'managedomain -i', or select one of the following registered Hosts: ["+hostnames+"]");
		} else {
			service.setHostID(hostID);
		}
	}

	/**
	 * Get all services in the given group
	 * @param groupName
	 * @return the services in the group
	 */
	public Collection<Service> getServicesByName(final String groupName) throws NodeManagerAPIException {
		final String groupID = getGroupID(groupName);
		if (groupID == null) {
			throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
		} else {
			return getServices(groupID);
		}
	}
	
	public Collection<Service> getServices(final String groupID) throws NodeManagerAPIException {
		final Response response = root()
					.path("services")
					.path(groupID)
					.request()
					.accept(MediaType.APPLICATION_JSON)
					.get(Response.class);
		if (response.getStatus() != 200) {
			handleError(response);
		}
		final ApiResponse<Collection<Service>> apiResponse = response.readEntity(new GenericType<ApiResponse<Collection<Service>>>() {});
		final Collection<Service> services = apiResponse.getResult();
		response.close();
		return services;
	}

	/**
	 * Get the service with the given group name and service name from the topology
	 * @param groupName
	 * @param serviceName
	 * @return the Service
	 */
	public Service getServiceByName(final String groupName, final String serviceName) throws NodeManagerAPIException {
		final String groupID = getGroupID(groupName);
		if (groupID == null) {
			throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
		} else {
			// Resolving a service by name costs three requests: group ID, service ID and then the
			// service itself.
			final String serviceID = getServiceID(groupID, serviceName);
			if (serviceID == null) {
				throw new NodeManagerAPIException("The Service '" + serviceName +"' does not exist in group '" + groupName + "'.");
			} else {
				return getService(groupID, serviceID);
			}
		}
	}
	
	public Service getService(final String groupID, final String serviceID) throws NodeManagerAPIException {
		final Response response = root()
					.path("services")
					.path(groupID)
					.path(serviceID)
					.request()
					.accept(MediaType.APPLICATION_JSON)
					.get(Response.class);
		if (response.getStatus() != 200) {
			handleError(response);
		}
		final ApiResponse<Service> apiResponse = response.readEntity(new GenericType<ApiResponse<Service>>() {});
		final Service service = apiResponse.getResult();
		response.close();
		return service;
	}

	/**
	 * Update the service in the given group. If the group does not exist, it is created.
	 * @param groupName
	 * @param service
	 * @return the updated Service
	 */
	public Service updateServiceByName(final String groupName, final Service service) throws NodeManagerAPIException {
		// A group that does not exist is created first, so this call can leave a new empty group
		// behind if the update then fails.
		String groupID = getGroupID(groupName);
		if (groupID == null) {
			final Group newGroup = createGroupByName(groupName);
			groupID = newGroup.getId();
		}
		return updateService(groupID, service);
	}
	
	public Service updateService(final String groupID, Service service) throws NodeManagerAPIException {
		
		final Response response = root()
				.path("services")
				.path(groupID)
				.request(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.put(Entity.json(service), Response.class);
		if (response.getStatus() != 200) {
			handleError(response);
		}
		final ApiResponse<Service> apiResponse = response.readEntity(new GenericType<ApiResponse<Service>>() {});
		// Returns the server's copy; the caller's Service instance is left unchanged.
		service = apiResponse.getResult();
		response.close();
		return service;
	}

	/**
	 * Delete the service from the server topology
	 * @param groupName
	 * @param serviceName
	 * @param deleteDiskInstance
	 */
	public void deleteServiceByName(final String groupName, final String serviceName, final boolean deleteDiskInstance) throws NodeManagerAPIException {
		final String groupID = getGroupID(groupName);
		if (groupID == null) {
			throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
		} else {
			final String serviceID = getServiceID(groupID, serviceName);
			if (serviceID == null) {
				throw new NodeManagerAPIException("The Service '" + serviceName + "' does not exist in group '" + groupName + "'.");
			} else {
				deleteService(groupID, serviceID, deleteDiskInstance);
			}
		}
	}
	
	public void deleteService(final String groupID, final String serviceID, final boolean deleteDiskInstance) throws NodeManagerAPIException {

		// deleteDiskInstance is sent as "true" or "false"; success is signalled only by 204.
		final Response response = root()
				.path("services")
				.path(groupID)
				.path(serviceID)
				.queryParam("deleteDiskInstance", new Boolean(deleteDiskInstance).toString())
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.delete(Response.class);

		if (response.getStatus() != 204) {
			handleError(response);
		}
	}

	/**
	 * Get the ID of a Host based on the name.
	 * @param hostName
	 * @return ID for host. Returns null if a matching host is not found.
	 */
	public String getHostID(final String hostName) { 
		return getID(hostName, "hosts", "hostName","Host");
	}	
	
	/**
	 * Get the ID of a Group based on the name.
	 * @param groupName
	 * @return ID for group. Returns null if a matching group is not found.
	 */
	public String getGroupID(final String groupName) {
		return getID(groupName, "groups", "groupName","Group");
	}
	
	/**
	 * Get the ID of a Service based on the name and the Group ID
	 * @param groupName - ID of the group
	 * @param serviceName
	 * @return ID for service. Returns null if a matching service is not found.
	 */
	public String getServiceID(final String groupName, final String serviceName) {
		final Response response = root()
					.path("services")
					.path("id")
					.path(groupName)
					.queryParam("serviceName", serviceName)
					.request()
					.accept(MediaType.APPLICATION_JSON)
					.get(Response.class);
		if (response.getStatus() != 200) {
			logDebug("Failed to Retrieve ID for Service '" + serviceName + "'.");
			response.close();
			return null;
		}
		final  ApiResponse<String> apiResponse = response.readEntity(new GenericType<ApiResponse<String>>() {});
		String id =  apiResponse.getResult();
		logDebug("Retrieved ID '" + id + "' for Service '" + serviceName + "'.");
		response.close();
		return id;
	}
	
	/**
	 * Shared ID lookup for hosts and groups, as GET {uri}/id?{queryParam}={name}; type only feeds
	 * the log text. Returns null on any non-200 status, so callers cannot tell "not found" from a
	 * server error.
	 */
	private String getID(final String name, final String uri, final String queryParam, final String type) {
		final Response response = root()
					.path(uri)
					.path("id")
					.queryParam(queryParam, name)
					.request()
					.accept(MediaType.APPLICATION_JSON)
					.get(Response.class);
		if (response.getStatus() != 200) {
			logDebug("Failed to retrieve ID for " + type + " '" + name + "'.");
			response.close();
			return null;
		}
		final ApiResponse<String> apiResponse = response.readEntity(new GenericType<ApiResponse<String>>() {});
		String id =  apiResponse.getResult();
		logDebug("Retrieved ID '" + id + "' for " + type + " '" + name + "'.");
		response.close();
		return id;
	}

	public boolean getServiceStatusByName(final String groupName, final String serviceName) throws NodeManagerAPIException {
		final String groupID = getGroupID(groupName);
		if (groupID == null) {
			throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
		} else {
			// Same three-step resolution as getServiceByName, ending in a status call that returns
			// false rather than throwing.
			final String serviceID = getServiceID(groupID, serviceName);
			if (serviceID == null) {
				throw new NodeManagerAPIException("The Service '" + serviceName + "' does not exist in group '" + groupName + "'.");
			} else {
				return getServiceStatus(groupID, serviceID);
			}
		}
	}
	
	/**
	 * Returns true only for HTTP 204; any other status, including 200 and 404, yields false rather
	 * than an exception. No Accept header is set because no body is read.
	 */
	public boolean getServiceStatus(final String groupID, final String serviceID) throws NodeManagerAPIException {

		final Response response = root()
					.path("services")
					.path("status")
					.path(groupID)
					.path(serviceID)
					.request()
					.get(Response.class);
		
		// Connection-level failures are not caught here and still propagate as unchecked
		// ProcessingException.
		response.close();
		if (response.getStatus() != 204) {
			return false;
		}
		return true;
	}
	
	/**
	 * Creates a Certificate Signing Request for a service on the named host and in the named group;
	 * the group is created if it does not exist.
	 * 
	 * @param hostName
	 * @param groupName
	 * @param servicesPort
	 * @param signAlg
	 * @param keyPassphrase
	 * @param service
	 * @return the CSR and ID returned by the server
	 * @throws NodeManagerAPIException
	 */
	public String[] createCSRByName(final String hostName, final String groupName, final int servicesPort, final String signAlg, final String keyPassphrase, Service service) throws NodeManagerAPIException {
		// As in createServiceByName, the host is resolved first, so an unknown host fails before a
		// group is created. The caller's Service gets its host ID set as a side effect.
		setHostIDOnService(service, hostName);
		String groupID = getGroupID(groupName);
		if (groupID == null) {
			final Group newGroup = createGroupByName(groupName);
			groupID = newGroup.getId();
		}
		return createCSR(groupID, servicesPort, signAlg, keyPassphrase, service);
	}
	
	/**
	 *  Creates a Certificate Signing Request for a service in the group specified.
	 *  
	 * @param servicesPort  - management plane port of the host on which the service is created
	 * @param signAlg - name of an algorithm to generate a CSR with
	 * @param keyPassphrase - passphrase to protect the generated key
	 * @param service - Service to be created.
	 * 
	 * @returns csrAndId - the CSR and ID returned by the server
	 */
	public String[] createCSR(final String groupID, final int servicesPort, final String signAlg, final String keyPassphrase, final Service service) throws NodeManagerAPIException {

		final Response response = root()
					.path("services")
					.path(groupID)
					.path("csr")
					.queryParam("servicesPort", new Integer(servicesPort).toString())
					.queryParam("signAlg", signAlg)
					.request(MediaType.APPLICATION_JSON)
					.accept(MediaType.APPLICATION_JSON)
					.post(Entity.json(new CreateCSRRequestBody(service, keyPassphrase)), Response.class);
		
		// Unlike service creation, CSR creation expects 200 rather than 201. The returned array is
		// passed through exactly as the server sent it.
		if (response.getStatus() != 200) {
			handleError(response);
		}
		ApiResponse<String[]> apiResponse = response.readEntity(new GenericType<ApiResponse<String[]>>() {});
		final String[] csrAndId = apiResponse.getResult();
		return csrAndId;
	}

	/**
	 *  Sign a Certificate Signing Request.
	 *  
	 * @param csr  - certificate signing request
	 * @param signCertAlg - name of an algorithm to sign the certificate with
	 * @param domainPassphrase - passphrase for signing the certificate
	 * 
	 * @returns certificate - the result returned by the server
	 */
	public String[] signCSR(String csr, String signCertAlg, String domainPassphrase) throws NodeManagerAPIException {

		// The CSR itself is sent as a query parameter; only the domain passphrase goes in the JSON
		// body.
		final Response response = root()
					.path("services")
					.path("sign")
					.queryParam("csr", csr)
					.queryParam("signAlg", signCertAlg)
					.request(MediaType.APPLICATION_JSON)
					.accept(MediaType.APPLICATION_JSON)
					.post(Entity.json(new SignCSRRequestBody(domainPassphrase)), Response.class);
		
		if (response.getStatus() != 200) {
			handleError(response);
		}
		ApiResponse<String[]> apiResponse = response.readEntity(new GenericType<ApiResponse<String[]>>() {});
		final String[] certificate = apiResponse.getResult();
		return certificate;
	}

	/**
	 * @param type
	 *            - EntityType
	 * @return next ID
	 */
	public String getNextTopologyId(final Topology.EntityType type) throws NodeManagerAPIException {
		// The entity type's toString() value is the query value, so the server must recognise that
		// exact text.
		Response response = root()
				.path("id")
				.queryParam("type", type.toString())
				.request(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.get(Response.class);
		if (response.getStatus() != 200) {
			handleError(response);
		}
		ApiResponse<String> apiResponse = response.readEntity(new GenericType<ApiResponse<String>>() {});
		final String id = apiResponse.getResult();
		return id;
	}
	
	/**
	 * @return TopologyVersion object
	 */
	public TopologyVersion getTopologyVersion() throws NodeManagerAPIException {
		// This builds the full "topology/version" path itself rather than going through root(). As
		// with getTopology, a non-2xx status surfaces as an unchecked WebApplicationException.
		ApiResponse<TopologyVersion> apiResponse = path("topology/version")
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.get(new GenericType<ApiResponse<TopologyVersion>>(){});
		return apiResponse.getResult();
	}
	
	/**
	 * Merge one topology with the existing topology on the Node Manager.
	 * 
	 * @param hostTopology which is to be merged into the existing topology
	 * @return topology with the merged topology
	 */
	public Topology mergeTopology(final Topology hostTopology) throws NodeManagerAPIException {
		
		// Merge reports success with 200 and returns the resulting topology, not the topology that
		// was passed in.
		final Response response = root()
				.path("merge")
				.request(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.post(Entity.json(hostTopology), Response.class);
		if (response.getStatus() != 200) {
			handleError(response);
		}
		ApiResponse<Topology> apiResponse = response.readEntity(new GenericType<ApiResponse<Topology>>() {});
		final Topology updatedTopology = apiResponse.getResult();
		return updatedTopology;		
	}
}
