package com.fenlefen.api.topology.client;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.connection.CertificateHandler;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.trace.Trace;

import java.net.ConnectException;
import java.util.Collection;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Client for the Node Manager topology REST API, covering hosts, groups and services under the
 * "topology" path. Name-based methods resolve names to IDs with extra requests first, so each
 * costs at least one more round trip than its ID-based counterpart.
 */
public class TopologyClient extends NodeManagerClient {

    /**
     * Initialize the client for the given Node Manager
     * 
     * @param url
     *            The URL of the Node Manager
     * @param username
     *            The API username
     * @param password
     *            The API password
     * @param trustStoreFilename
     *            The trust store filename
     * @param trustStorePassword
     *            The trust store password
     * @param debug
     *            a flag indicating if debug level logging should be enabled or
     *            not
     * @throws NodeManagerAPIException
     */
    public TopologyClient(String url, String username, String password, String trustStoreFilename, String trustStorePassword, boolean debug) throws NodeManagerAPIException {
        super(url, username, password, trustStoreFilename, trustStorePassword, debug);
    }

    public TopologyClient(String url, String username, String password, boolean debug) throws NodeManagerAPIException {
        super(url, username, password, debug);
    }

    /**
     * Check to see if a server responds on the topology API
     * 
     * @return boolean representing if the server is available
     */
    public boolean isServerAvailable() throws NodeManagerAPIException {
        try {

            // A non-200 answer throws rather than returning false, so false means only that
            // nothing accepted the connection. A 404 adds a hint that the URL reaches a server
            // without the topology API.
            ClientResponse response = rootWebResource.path("topology")
                    .accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
            response.close();

            if (response.getStatus() != 200) {
                throw new NodeManagerAPIException("The server on '" + getUrl() + "' returned a HTTP status of " + response.getStatus() + ". " + (response.getStatus() == 404 ? "The topology API is not available on this url. " : "") + "Please check that the host and port is correct for the Node Manager.");
            }
            return true;
        } catch (ClientHandlerException e) {
            if (debug)
                e.printStackTrace();
            // A refused connection is the one transport failure reported as "not available". Any
            // other ClientHandlerException, such as a timeout or an SSL failure, is unchecked and
            // propagates to the caller.
            if (e.getCause() instanceof ConnectException) {
                return false;
            } else {
                throw e;
            }
        }
    }

    /**
     * Retrieve the topology of the domain and its contents
     * 
     * @return the topology as a domain object model
     */
    public Topology getTopology() throws NodeManagerAPIException {
        // There is no explicit status check here. Jersey's typed get throws
        // UniformInterfaceException for an error status before getResult is reached.
        ApiResponse<Topology> apiResponse = rootWebResource.path("topology")
                .accept(MediaType.APPLICATION_JSON)
                .get(new GenericType<ApiResponse<Topology>>() {
                });

        Topology topology = apiResponse.getResult();
        return topology;
    }

    public PersonalInfo getDomainCertificateInfo(String passphrase) throws NodeManagerAPIException {
        // A null passphrase is sent as an empty query value. CertificateHandler below still
        // receives the original argument, which may be null.
        ApiResponse<byte[]> apiResponse = rootWebResource.path("topology").path("domaincert")
                .queryParam("passphrase", (passphrase != null ? passphrase : ""))
                .accept(MediaType.APPLICATION_JSON)
                .get(new GenericType<ApiResponse<byte[]>>() {
                });
        byte[] encodedP12 = apiResponse.getResult();
        // Any failure to decode the returned PKCS#12 bytes is logged and turned into a null result
        // instead of an exception, so callers must check for null.
        try {
            return new CertificateHandler(encodedP12, passphrase).getCertInfo();
        } catch (Exception e) {
            Trace.fatal("Cannot process domain certificate data.", e);
            return null;
        }
    }

    /**
     * Update the Domain Topology
     * 
     * @param topology
     *            the topology to update
     * @param detectConflict
     *            whether to detect conflicts with existing resources
     * @param commit
     *            whether to write changes into the db, pass this to false to
     *            just test the update of a topology
     * @return the resulting Topology
     */
    public Topology updateTopology(Topology topology, boolean detectConflict, boolean commit) throws NodeManagerAPIException {
        // The booleans travel as the query strings "true"/"false". With commit false the server is
        // asked to validate the topology without storing it.
        ApiResponse<Topology> apiResponse = rootWebResource.path("topology")
                .queryParam("detectConflict", new Boolean(detectConflict).toString())
                .queryParam("commit", new Boolean(commit).toString())
                .type(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON)
                .put(new GenericType<ApiResponse<Topology>>() {
                }, topology);

        return apiResponse.getResult();
    }

    /**
     * Create a Host on the domain and return the model of the new Host
     * including the newly assigned ID
     * 
     * @param host
     *            the host to create
     * @return the newly created Host, including the assigned ID
     */
    public Host createHost(Host host) throws NodeManagerAPIException {
        ClientResponse response = rootWebResource.path("topology").path("hosts")
                .type(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON)
                .post(ClientResponse.class, host);

        // Creation succeeds only on 201 Created. A 200 is also handed to handleError.
        if (response.getStatus() != 201) {
            handleError(response);
        }

        ApiResponse<Host> apiResponse = response.getEntity(new GenericType<ApiResponse<Host>>() {
        });
        Host createdHost = apiResponse.getResult();
        logDebug("Created new Host '" + createdHost.getName() + "' ID '" + createdHost.getId() + "'.");
        return createdHost;
    }

    /**
     * Return all the hosts
     * 
     * @return a collection of Hosts
     */
    public Collection<Host> getHosts() throws NodeManagerAPIException {
        // Like getTopology, this relies on Jersey's typed get to fail on an error status.
        ApiResponse<Collection<Host>> apiResponse = rootWebResource.path("topology").path("hosts")
                .accept(MediaType.APPLICATION_JSON)
                .get(new GenericType<ApiResponse<Collection<Host>>>() {
                });
        return apiResponse.getResult();
    }

    /**
     * Return a Host by it's name
     * 
     * @param hostName
     *            the name of the host to retrieve
     * @return a Host
     */
    public Host getHostByName(String hostName) throws NodeManagerAPIException {
        // A missing name turns into an exception here, because the ID lookup itself returns null
        // instead of throwing.
        String hostID = getHostID(hostName);
        if (hostID == null) {
            throw new NodeManagerAPIException("The Host '" + hostName + "' does not exist.");
        }
        return getHost(hostID);
    }

    /**
     * Return a Host by it's ID
     * 
     * @param hostID
     *            the id of the Host to retrieve
     * @return a Host
     */
    public Host getHost(String hostID) throws NodeManagerAPIException {
        ClientResponse response = rootWebResource.path("topology").path("hosts").path(hostID)
                .accept(MediaType.APPLICATION_JSON)
                .get(ClientResponse.class);

        if (response.getStatus() != 200) {
            handleError(response);
        }
        // The entity is read before close, because close releases the stream the entity is parsed
        // from.
        Host host = response.getEntity(new GenericType<ApiResponse<Host>>() {
        }).getResult();

        response.close();

        return host;
    }

    /**
     * Update an existing Host
     * 
     * @param host
     *            the Host to update
     * @return the updated Host
     */
    public Host updateHost(Host host) throws NodeManagerAPIException {
        // The host is sent to the collection path, not to hosts/{id}, so the ID carried inside the
        // Host is what selects the record to update.
        ClientResponse response = rootWebResource.path("topology").path("hosts")
                .type(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON)
                .put(ClientResponse.class, host);

        if (response.getStatus() != 200) {
            handleError(response);
        }
        host = response.getEntity(new GenericType<ApiResponse<Host>>() {
        }).getResult();

        response.close();

        return host;
    }

    /**
     * Delete a Host by it's host name
     * 
     * @param hostName
     *            the name of the host to delete
     */
    public void deleteHostByName(String hostName) throws NodeManagerAPIException {
        String hostID = getHostID(hostName);
        if (hostID == null) {
            throw new NodeManagerAPIException("The Host '" + hostName + "' does not exist.");
        }
        deleteHost(hostID);
    }

    /**
     * Delete a Host by it's ID
     * 
     * @param hostID
     *            the ID of the host to delete
     */
    public void deleteHost(String hostID) throws NodeManagerAPIException {
        ClientResponse response = rootWebResource.path("topology").path("hosts").path(hostID)
                .accept(MediaType.APPLICATION_JSON)
                .delete(ClientResponse.class);

        // Deletion succeeds only on 204 No Content. A 200 with a body is also handed to
        // handleError.
        if (response.getStatus() != 204) {
            handleError(response);
        }
    }

    /**
     * Create a Group and return the model of the new Group including the newly
     * assigned ID
     * 
     * @param group
     *            the group to create
     * @return the newly created Group, including the assigned ID
     */
    public Group createGroup(Group group) throws NodeManagerAPIException {
        ClientResponse response = rootWebResource.path("topology").path("groups")
                .type(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON)
                .post(ClientResponse.class, group);

        if (response.getStatus() != 201) {
            handleError(response);
        }

        Group createdGroup = response.getEntity(new GenericType<ApiResponse<Group>>() {
        }).getResult();

        // The name is taken from the argument and the ID from the server's reply, because the
        // argument never receives the new ID.
        logDebug("Create new Group [" + group.getName() + "] with ID [" + createdGroup.getId() + "].");

        response.close();

        return createdGroup;
    }

    /**
     * Create a Group and return the model of the new Group including the newly
     * assigned ID
     * 
     * @param groupName
     *            the name of the group to create
     * @return the newly created Group, including the assigned ID
     */
    public Group createGroupByName(String groupName) throws NodeManagerAPIException {

        Group group = new Group();
        group.setName(groupName);

        return createGroup(group);
    }

    /**
     * Return all the Groups
     * 
     * @return a collection of Groups
     */
    public Collection<Group> getGroups() throws NodeManagerAPIException {
        ApiResponse<Collection<Group>> apiResponse = rootWebResource.path("topology").path("groups")
                .accept(MediaType.APPLICATION_JSON)
                .get(new GenericType<ApiResponse<Collection<Group>>>() {
                });
        return apiResponse.getResult();
    }

    /**
     * Return a Group by it's group name
     * 
     * @param groupName
     *            the name of the group to retrieve
     * @return a Group
     */
    public Group getGroupByName(String groupName) throws NodeManagerAPIException {
        String groupID = getGroupID(groupName);
        if (groupID == null) {
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        }
        return getGroup(groupID);
    }

    /**
     * Return a Group by it's ID
     * 
     * @param groupID
     *            the ID of the Group to retrieve
     * @return a Group
     */
    public Group getGroup(String groupID) throws NodeManagerAPIException {
        ClientResponse response = rootWebResource.path("topology").path("groups").path(groupID)
                .accept(MediaType.APPLICATION_JSON)
                .get(ClientResponse.class);

        if (response.getStatus() != 200) {
            handleError(response);
        }
        Group group = response.getEntity(new GenericType<ApiResponse<Group>>() {
        }).getResult();

        response.close();

        return group;
    }

    /**
     * Update an existing Groups
     * 
     * @param group
     *            the Group to update
     * @return the updated Group
     */
    public Group updateGroup(Group group) throws NodeManagerAPIException {
        // As with updateHost, the target group is identified by the ID inside the body.
        ClientResponse response = rootWebResource.path("topology").path("groups")
                .type(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON)
                .put(ClientResponse.class, group);

        if (response.getStatus() != 200) {
            handleError(response);
        }
        group = response.getEntity(new GenericType<ApiResponse<Group>>() {
        }).getResult();

        response.close();

        return group;
    }

    /**
     * Delete a Group by it's Group name
     * 
     * @param groupName
     *            the name of the group to delete
     */
    public void deleteGroupByName(String groupName, boolean deleteDiskGroup) throws NodeManagerAPIException {
        String groupID = getGroupID(groupName);
        if (groupID == null) {
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        }
        deleteGroup(groupID, deleteDiskGroup);
    }

    /**
     * Delete a Group by it's ID
     * 
     * @param groupID
     *            the ID of the group to delete
     */
    public void deleteGroup(String groupID, boolean deleteDiskGroup) throws NodeManagerAPIException {
        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        // Sent as the query value "true" or "false".
        queryParams.putSingle("deleteDiskGroup", new Boolean(deleteDiskGroup).toString());

        ClientResponse response = rootWebResource.path("topology").path("groups").path(groupID)
                .queryParams(queryParams)
                .accept(MediaType.APPLICATION_JSON)
                .delete(ClientResponse.class);

        if (response.getStatus() != 204) {
            handleError(response);
        }
    }

    /**
     * Create a new Service instance and add it to a given services port and
     * return the new Service including its created ID
     * 
     * 
     * @param hostName
     *            the name of the host that this service is installed on. The
     *            host must already be registered.
     * @param groupName
     *            the name of the group that this service is to be added to. If
     *            a group does not exist with this name, one will be created.
     * @param servicesPort
     *            the port to attach the new Service to, it may already exist
     *            and contain other Services
     * @param service
     *            the Service to add to the Services Port
     * @return the newly added service, along with an assigned ID
     */
    public Service createServiceByName(String hostName, String groupName, int servicesPort, Service service) throws NodeManagerAPIException {
        // The host is resolved before the group is looked up or created. A missing host therefore
        // throws before a new group can be left behind. The service argument is modified in place
        // with the host ID.
        setHostIDOnService(service, hostName);
        String groupID = getGroupID(groupName);
        // A missing group is created on demand rather than reported, unlike the getters and
        // deleters by name.
        if (groupID == null) {
            Group newGroup = createGroupByName(groupName);
            groupID = newGroup.getId();
        }

        return createService(groupID, servicesPort, service);
    }

    /**
     * Create a new Service instance and add it to a given services port and
     * return the new Service including its created ID
     * 
     * @param hostName
     *            the name of the host that this service is installed on. The
     *            host must already be registered.
     * @param group
     *            the group that this service is to be added to.
     * @param servicesPort
     *            the port to attach the new Service to, it may already exist
     *            and contain other Services
     * @param service
     *            the Service to add to the Services Port
     * @return the newly added service, along with an assigned ID
     */
    public Service createServiceWithGroup(String hostName, Group group, int servicesPort, Service service) throws NodeManagerAPIException {
        setHostIDOnService(service, hostName);
        // The group must already carry its server-assigned ID, as returned by createGroup or
        // getGroup. The ID becomes a path segment.
        return createService(group.getId(), servicesPort, service);
    }

    /**
     * Create a new Service instance and add it to a given services port and
     * return the new Service including its created ID
     * 
     * 
     * @param groupID
     *            the ID of the group that this service is to be added to
     * @param servicesPort
     *            the port to attach the new Service to, it may already exist
     *            and contain other Services
     * @param service
     *            the Service to add to the Services Port
     * @return the newly added service, along with an assigned ID
     */
    public Service createService(String groupID, int servicesPort, Service service) throws NodeManagerAPIException {
        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        // The port is passed as a decimal query value, e.g. 8085 becomes servicesPort=8085. The
        // group ID selects the path.
        queryParams.putSingle("servicesPort", new Integer(servicesPort).toString());

        ClientResponse response = rootWebResource.path("topology").path("services").path(groupID)
                .queryParams(queryParams)
                .type(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON)
                .post(ClientResponse.class, service);

        if (response.getStatus() != 201) {
            handleError(response);
        }

        ApiResponse<Service> apiResponse = response.getEntity(new GenericType<ApiResponse<Service>>() {
        });
        Service createdService = apiResponse.getResult();

        return createdService;
    }

    /**
     * Sets the resolved host ID on the service, or throws with a list of the registered host names
     * to choose from.
     */
    private void setHostIDOnService(Service service, String hostName) throws NodeManagerAPIException {
        String hostID;
        hostID = getHostID(hostName);
        if (hostID == null) {
            Collection<Host> hosts = getHosts();
            String hostnames = new String();
            for (Host host : hosts) {
                // Every name gets a trailing ", ". For hosts "h1" and "h2" this gives "h1, h2, ".
                hostnames += host.getName() + ", ";
            }
            // The guard matters for an empty host list. Trimming "" and taking substring(0, -1)
            // would throw StringIndexOutOfBoundsException. With no hosts the message shows an
            // empty list.
            if (hosts.size() > 0) {
                // Chop off the comma
                hostnames = hostnames.trim();
                // After trim, "h1, h2," loses its last character and becomes "h1, h2".
                hostnames = hostnames.substring(0, hostnames.length() - 1);
            }

            throw new NodeManagerAPIException("The Host [" + hostName + "] specified for the new Service does not exist. Please register it by running 'managedomain -i', or select one of the following registered Hosts: [" + hostnames + "]");
        }
        service.setHostID(hostID);
    }

    /**
     * Return all the services under a given group
     * 
     * @param groupName
     *            the name of the Group containing the services
     * @return a collection of Services
     */
    public Collection<Service> getServicesByName(String groupName) throws NodeManagerAPIException {
        // Group name lookup failures raise an exception here. getServices itself hands any non-200
        // to handleError.
        String groupID = getGroupID(groupName);
        if (groupID == null) {
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        }
        return getServices(groupID);
    }

    /**
     * Return all the services under a given group
     * 
     * @param groupID
     *            the ID of the group containing the services
     * @return a collection of Services
     */
    public Collection<Service> getServices(String groupID) throws NodeManagerAPIException {
        ClientResponse response = rootWebResource.path("topology").path("services").path(groupID)
                .accept(MediaType.APPLICATION_JSON)
                .get(ClientResponse.class);

        if (response.getStatus() != 200) {
            handleError(response);
        }
        Collection<Service> services = response.getEntity(new GenericType<ApiResponse<Collection<Service>>>() {
        }).getResult();

        response.close();

        return services;
    }

    /**
     * Return a single Service by the containing groups name
     * 
     * @param groupName
     *            the name of the Group under which to find the Service to
     *            retrieve
     * @param serviceName
     *            the name of the Service to retrieve
     * @return a Service
     */
    public Service getServiceByName(String groupName, String serviceName) throws NodeManagerAPIException {
        String groupID = getGroupID(groupName);
        if (groupID == null) {
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        }
        // The service ID is looked up within the resolved group, so the same service name may
        // exist in other groups.
        String serviceID = getServiceID(groupID, serviceName);
        if (serviceID == null) {
            throw new NodeManagerAPIException("The Service '" + serviceName + "' does not exist in group '" + groupName + "'.");
        }
        return getService(groupID, serviceID);
    }

    /**
     * Return a single Service by the containing groups ID
     * 
     * @param groupID
     *            the ID of the Group under which to find the Service to
     *            retrieve
     * @param serviceID
     *            the ID of the Service to retrieve
     * @return a Service
     */
    public Service getService(String groupID, String serviceID) throws NodeManagerAPIException {
        ClientResponse response = rootWebResource.path("topology").path("services").path(groupID).path(serviceID)
                .accept(MediaType.APPLICATION_JSON)
                .get(ClientResponse.class);

        if (response.getStatus() != 200) {
            handleError(response);
        }
        Service service = response.getEntity(new GenericType<ApiResponse<Service>>() {
        }).getResult();

        response.close();

        return service;
    }

    /**
     * Update an existing Service
     * 
     * @param groupName
     *            the name of the group that this service belongs to, if a group
     *            does not exist with this name it will be created.
     * @param service
     *            the Service to update
     * 
     * @return the updated Service
     */
    public Service updateServiceByName(String groupName, Service service) throws NodeManagerAPIException {
        String groupID = getGroupID(groupName);
        // A missing group is created here too, so updating can silently create an empty group
        // before the update call fails.
        if (groupID == null) {
            Group newGroup = createGroupByName(groupName);
            groupID = newGroup.getId();
        }
        return updateService(groupID, service);
    }

    /**
     * Update an existing Service
     * 
     * @param groupID
     *            the ID of the group that this service belongs to
     * @param service
     *            the Service to update
     * 
     * @return the updated Service
     */
    public Service updateService(String groupID, Service service) throws NodeManagerAPIException {
        // The service is PUT to the group path, and the ID inside the Service selects which one is
        // updated.
        ClientResponse response = rootWebResource.path("topology").path("services").path(groupID)
                .type(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON)
                .put(ClientResponse.class, service);

        if (response.getStatus() != 200) {
            handleError(response);
        }
        service = response.getEntity(new GenericType<ApiResponse<Service>>() {
        }).getResult();

        response.close();

        return service;
    }

    /**
     * Delete an existing Service by its containing groups name
     * 
     * @param groupName
     *            the name of the Group containing the Service
     * @param serviceName
     *            the name of the Service to delete
     * @param deleteDiskInstance
     *            if true the disk instance will also be deleted
     */
    public void deleteServiceByName(String groupName, String serviceName, boolean deleteDiskInstance) throws NodeManagerAPIException {
        String groupID = getGroupID(groupName);
        if (groupID == null) {
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        }
        // Both lookups must succeed before anything is deleted. A missing group or service throws
        // and no DELETE is sent.
        String serviceID = getServiceID(groupID, serviceName);
        if (serviceID == null) {
            throw new NodeManagerAPIException("The Service '" + serviceName + "' does not exist in group '" + groupName + "'.");
        }
        deleteService(groupID, serviceID, deleteDiskInstance);
    }

    /**
     * Delete an existing Service by its containing groups ID
     * 
     * @param groupID
     *            the ID of the Group containing the Service
     * @param serviceID
     *            the ID of the Service to delete
     * @param deleteDiskInstance
     *            if true the disk instance will also be deleted
     */
    public void deleteService(String groupID, String serviceID, boolean deleteDiskInstance) throws NodeManagerAPIException {
        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        // Sent as the query value "true" or "false".
        queryParams.putSingle("deleteDiskInstance", new Boolean(deleteDiskInstance).toString());

        ClientResponse response = rootWebResource.path("topology").path("services").path(groupID).path(serviceID)
                .queryParams(queryParams)
                .accept(MediaType.APPLICATION_JSON)
                .delete(ClientResponse.class);

        if (response.getStatus() != 204) {
            handleError(response);
        }
    }

    /**
     * Returns null, never throws, when the server answers with anything but 200, e.g. for an
     * unknown name.
     */
    public String getHostID(String hostName) {
        return getID(hostName, "hosts", "hostName", "Host");
    }

    public String getGroupID(String groupName) {
        return getID(groupName, "groups", "groupName", "Group");
    }

    /**
     * Callers pass a group ID as the first argument. It is used as the path segment in
     * topology/services/id/{group}?serviceName=...
     */
    public String getServiceID(String groupName, String serviceName) {
        ClientResponse response = rootWebResource.path("topology").path("services").path("id").path(groupName)
                .queryParam("serviceName", serviceName)
                .accept(MediaType.APPLICATION_JSON)
                .get(ClientResponse.class);

        // Any non-200 is treated as "not found" and reported as null. The response is closed on
        // both branches because no entity is consumed on this one.
        if (response.getStatus() != 200) {
            logDebug("Failed to Retrieve ID for Service '" + serviceName + "'.");
            response.close();
            return null;
        } else {
            String id = response.getEntity(new GenericType<ApiResponse<String>>() {
            }).getResult();
            logDebug("Retrieved ID '" + id + "' for Service '" + serviceName + "'.");
            response.close();
            return id;
        }
    }

    /**
     * Shared name-to-ID lookup. uri picks the collection, queryParam names the query key, and type
     * is used only in log text. For example, getHostID("h1") issues GET
     * topology/hosts/id?hostName=h1.
     */
    public String getID(String name, String uri, String queryParam, String type) {
        ClientResponse response = rootWebResource.path("topology").path(uri).path("id")
                .queryParam(queryParam, name)
                .accept(MediaType.APPLICATION_JSON)
                .get(ClientResponse.class);

        if (response.getStatus() != 200) {
            logDebug("Failed to retrieve ID for " + type + " '" + name + "'.");
            response.close();
            return null;
        } else {
            // The entity is read before close so the stream is still open.
            String id = response.getEntity(new GenericType<ApiResponse<String>>() {
            }).getResult();
            logDebug("Retrieved ID '" + id + "' for " + type + " '" + name + "'.");
            response.close();
            return id;
        }
    }

    public boolean getServiceStatusByName(String groupName, String serviceName) throws NodeManagerAPIException {
        // Unknown group or service names throw. Once resolved, the status call itself never throws
        // for an HTTP status.
        String groupID = getGroupID(groupName);
        if (groupID == null) {
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        }
        String serviceID = getServiceID(groupID, serviceName);
        if (serviceID == null) {
            throw new NodeManagerAPIException("The Service '" + serviceName + "' does not exist in group '" + groupName + "'.");
        }
        return getServiceStatus(groupID, serviceID);
    }

    public boolean getServiceStatus(String groupID, String serviceID) throws NodeManagerAPIException {
        // No Accept type is set, because only the status code is examined.
        ClientResponse response = rootWebResource.path("topology").path("services").path("status").path(groupID).path(serviceID)
                .get(ClientResponse.class);
        response.close();
        // Only 204 counts as true. Every other status, including 200 and error codes, reads as
        // false rather than raising an error.
        if (response.getStatus() != 204) {
            return false;
        }
        return true;
    }

}
