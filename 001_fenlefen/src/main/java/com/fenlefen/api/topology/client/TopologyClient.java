package com.fenlefen.api.topology.client;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;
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
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Client for the Node Manager topology endpoints. Each call checks for one expected status (201
 * for most creates, 200 for reads, updates and some POSTs, 204 for deletes and locks) and passes
 * any other status to handleError. The by-name methods first resolve names to IDs with a separate
 * GET, so each costs at least one extra round trip.
 */
public class TopologyClient extends NodeManagerClient {
	
	
	public TopologyClient(ConnectionContext cc) throws NodeManagerAPIException {
		super(cc);
	}
	
	/**
	 * Returns the root Resource of the Topology API
	 * @return
	 */
	private WebResource root(){
		// Every endpoint in this class sits under the "topology" segment of the base resource from
		// NodeManagerClient. getTopologyVersion is the exception: it builds the same prefix
		// itself.
		return super.path("topology");
	}	
	
	
	/***
	 * Checks to see if the Topology Server is available
	 * Specifically it will return FALSE if a connection cant be made
	 * Throw an exception if returned with an error
	 * 
	 * @return true for Available, false for not available
	 * @throws NodeManagerAPIException for an unexpected error
	 */
	public boolean isServerAvailable() throws NodeManagerAPIException{
	  // Only a failure to reach the host gives false, and only when the cause is ConnectException,
	  // NoRouteToHostException or UnknownHostException. A server that answers with anything but
	  // 200 throws NodeManagerAPIException instead, so a caller can tell nothing listening apart
	  // from a wrong server or bad credentials. 401 and 403 get their own message, and 404 adds a
	  // note that the topology API is not on this URL.
	  try	{
		ClientResponse response = root()
										.accept( MediaType.APPLICATION_JSON )
										.get( ClientResponse.class );
		 
		 //if we dont get a 200 back then it shows we have connected to a web site that 
		 //isnt the API
		 if( response.getStatus() != 200){
			 
			 //401 = unauthorised,403=forbidden
			 if(response.getStatus() == 401 || response.getStatus() == 403 )
				 throw new NodeManagerAPIException("Unauthorized.Please check that the credentials provided are correct for the Node Manager.");
			 else

				 throw new NodeManagerAPIException("The server on '" + getUrl() + 
						 "\' returned a HTTP status of " + 
						 response.getStatus() + 
						 ". " +
						 (response.getStatus() == 404 ? "The topology API is not available on this url. " : "") +
						 "Please check that the host " +
						 "and port is correct for the Node Manager.");
		 }
		 response.close();
		 return true; 
	    }catch( ClientHandlerException e ){
		
		//debug is already defined on the base class, so just checking for it
		if (debug)
			e.printStackTrace();
				
		//Need to check if I am getting a connection exception as this tells me that
		//the Node Manager isn't running
		if(e.getCause() instanceof java.net.ConnectException                               		//Connection Error, bad host address/Node Manager not running
			|| e.getCause() instanceof java.net.NoRouteToHostException  						   //no host route
		    || e.getCause() instanceof java.net.UnknownHostException)  							   //no valid host 
				return false; //just return false to signify no active server
		
		//Throw whatever I get 
		throw e; 
	}
 }
	
	/**
	 * Retrieves the current topology in the Node Manager
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Topology getTopology() throws NodeManagerAPIException{
		// Deserialises straight into ApiResponse with no status check and no handleError. With a
		// typed get, Jersey throws UniformInterfaceException itself for a status of 300 or above.
		ApiResponse<Topology> apiResponse = root().accept( MediaType.APPLICATION_JSON )
											    	.get( new GenericType<ApiResponse<Topology>>() {} );
		
		Topology topology = apiResponse.getResult();
		return topology;
	}
	
	/**
	 * 
	 * Updates the current topology in the Node Manager Cache
	 * Parameters : detectConflict - Set to true to enable Topology version conflict detection.
	 *              commit - If true the new topology will be saved and transferred to the Node Manager. 
	 * 
	 * @param topologyToUpdate - This is the new Topology that I will upload
	 * @param detectConflict   - Set to True to enable Topology version conflict detection
	 * @param commit           - If True the new topology will be saved and transferred to the Node Manager
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Topology updateTopology(Topology topologyToUpdate , boolean detectConflict, boolean commit) throws NodeManagerAPIException {
		// As with getTopology, a failing status throws from Jersey rather than reaching
		// handleError. The booleans go as "true"/"false" query strings. This overload leaves
		// propagateTopology out of the query entirely.
		ApiResponse<Topology> apiResponse = root()
													.queryParam( "detectConflict", new Boolean(detectConflict).toString())
													.queryParam( "commit", new Boolean(commit).toString())
													.type( MediaType.APPLICATION_JSON )
											    	.accept( MediaType.APPLICATION_JSON )
											    	.put( new GenericType<ApiResponse<Topology>>() {},  topologyToUpdate);
		
		return apiResponse.getResult();
	}
	
	/**
	 * 
	 * Updates the current topology in the Node Manager Cache
	 * Parameters : detectConflict - Set to true to enable Topology version conflict detection.
	 *              commit - If true the new topology will be saved and transferred to the Node Manager. 
	 *              propagateTopology - If true the topology will be propagate as needed when the new topology is committed.
	 * 
	 * @param topologyToUpdate - This is the new Topology that I will upload
	 * @param detectConflict   - Set to True to enable Topology version conflict detection
	 * @param commit           - If True the new topology will be saved and transferred to the Node Manager
	 * @param propagateTopology - If true the topology will be propagate as needed when the new topology is committed.
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Topology updateTopology(Topology topologyToUpdate , boolean detectConflict, boolean commit, boolean propagateTopology) throws NodeManagerAPIException {
		// Same PUT as the three-argument overload, plus propagateTopology in the query.
		ApiResponse<Topology> apiResponse = root()
													.queryParam( "detectConflict", new Boolean(detectConflict).toString())
													.queryParam( "commit", new Boolean(commit).toString())
													.queryParam( "propagateTopology", Boolean.toString(propagateTopology))
													.type( MediaType.APPLICATION_JSON )
											    	.accept( MediaType.APPLICATION_JSON )
											    	.put( new GenericType<ApiResponse<Topology>>() {},  topologyToUpdate);
		
		return apiResponse.getResult();
	}	
	
	/**
	 * Returns a Host Model that contains the Newly created Host Property
	 * 
	 * @param host
	 * @return 
	 * @throws NodeManagerAPIException
	 */
	public Host createHost( Host host ) throws NodeManagerAPIException {
		
		//Send the Host creation request to the Node Manager
		ClientResponse response = root()
							            	  .path( "hosts" )
							            	  .type( MediaType.APPLICATION_JSON )
							            	  .accept( MediaType.APPLICATION_JSON )
							            	  .post( ClientResponse.class, host );
		
		//I should expect a Status of 201
		if( response.getStatus() != 201){
			handleError( response );
		}	

		//Now I should have a new host object that is fully populated and I can return it for 'others'
		ApiResponse<Host> apiResponse = response.getEntity( new GenericType<ApiResponse<Host>>() {} );
		Host hostResponse = apiResponse.getResult();
		logDebug( "Created new Host '" + hostResponse.getName() + "' ID '" + hostResponse.getId() + "'.");
		return hostResponse;

	}
	

	/**
	 * Returns an existing Collection of Registered Hosts 
	 * 
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Collection<Host> getHosts() throws NodeManagerAPIException {
		ApiResponse<Collection<Host>> apiResponse = root()
														   .path("hosts")
														   .accept( MediaType.APPLICATION_JSON )
														   .get( new GenericType<ApiResponse<Collection<Host>>>() {} );
		return apiResponse.getResult();
	}
	

	/**
	 * Returns an Existing Host Model Object.
	 * 
	 * @param hostName
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Host getHostByName(String hostName) throws NodeManagerAPIException {
		// Two requests: one resolves the name to an ID and one fetches the host.
		String hostID = getHostID(hostName);
		if(hostID == null)
			throw new NodeManagerAPIException("The Host '" + hostName + "' does not exist."); 
		return getHost(hostID);
	}
	
	/**
	 * Returns an Existing Host Model Object.
	 * 
	 * @param hostID - The Internal Topology ID
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Host getHost(String hostID) throws NodeManagerAPIException {
		ClientResponse response = root()
						                 .path( "hosts" )
						                 .path( hostID )
						                 .accept( MediaType.APPLICATION_JSON )
						                 .get( ClientResponse.class );
		
		if(response.getStatus() != 200){
			handleError(response);
		}

		ApiResponse<Host> apiResponse = response.getEntity( new GenericType<ApiResponse<Host>>() {} );
		Host host = apiResponse.getResult();
		// Closing after getEntity releases the connection. The entity has already been read, so
		// the returned Host is unaffected.
		response.close();
		return host;
	}
	
	/**
	 * Updates an existing Host from the Host Model Object.
	 * 
	 * @param hostToUpdate
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Host updateHost( Host hostToUpdate ) throws NodeManagerAPIException {		
		// The PUT goes to the hosts collection with no ID in the path, so the host to update is
		// identified only by the body. updateGroup and updateService follow the same pattern.
		ClientResponse response = root()
									      .path( "hosts" )
									      .type( MediaType.APPLICATION_JSON )
									      .accept( MediaType.APPLICATION_JSON )
									      .put( ClientResponse.class, hostToUpdate );
		
		//Get back a status of 200 to ensure OK for the Update

		if( response.getStatus() != 200){
			handleError( response );
		}	

		ApiResponse<Host> apiResponse = response.getEntity( new GenericType<ApiResponse<Host>>() {} );
		// The parameter is rebound to the server's copy. The returned Host is the one to keep,
		// because the caller's object stays as it was sent.
		hostToUpdate = apiResponse.getResult();
		response.close();
		return hostToUpdate;
	}	
	

	/**
	 * Deletes an Existing Host based on the Host Name
	 * 
	 * @param hostName
	 * @throws NodeManagerAPIException
	 */
	public void deleteHostByName(String hostName) throws NodeManagerAPIException{
		String hostID = getHostID(hostName);
		if(hostID == null)
			throw new NodeManagerAPIException("The Host '" + hostName + "' does not exist."); 
		deleteHost(hostID);
	}
	
	/**
	 * Deletes an Existing Host Instance.
	 * 
	 * @param hostID
	 * @throws NodeManagerAPIException
	 */
	public void deleteHost( String hostID ) throws NodeManagerAPIException {
		ClientResponse response = root()
								 .path("hosts" )
								 .path(hostID)
								 .accept(MediaType.APPLICATION_JSON)
								 .delete(ClientResponse.class);
		
		// Success is 204 No Content, so there is no body to read.
		if( response.getStatus() != 204){
			handleError( response );
		}	
	}
		
	
	/***
	 * Creates a New Group.
	 * 
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Group createGroup(Group newGroup) throws NodeManagerAPIException {
		
		ClientResponse response = root()
								      .path( "groups" )
								      .type( MediaType.APPLICATION_JSON )
								      .accept( MediaType.APPLICATION_JSON )
								      .post( ClientResponse.class, newGroup );
		
		//expect a status of 201
		if( response.getStatus() != 201 )
			handleError( response );
		
		ApiResponse<Group> apiResponse = response.getEntity( new GenericType<ApiResponse<Group>>() {} );
		Group group = apiResponse.getResult();
		// The name is logged from the request object and the ID from the server's reply.
		logDebug( "Create new Group [" + newGroup.getName() + "] with ID [" + group.getId() + "]." );
		response.close();
		return group;
	}
	
	/**
	 * Creates a new Default Group with the Specified Name
	 * 
	 * @param groupName
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Group createGroupByName(String groupName) throws NodeManagerAPIException {
		// Only the name is set; every other field keeps Group's defaults.
		Group newGroup = new Group();
		newGroup.setName(groupName);
		
		return createGroup(newGroup);
	}
	
	/**
	 * Returns a Collection of existing Group Model Objects
	 * 
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Collection<Group> getGroups() throws NodeManagerAPIException {
		ApiResponse<Collection<Group>> apiResponse = root()
										    			.path( "groups" )
										    			.accept( MediaType.APPLICATION_JSON )
										    			.get( new GenericType<ApiResponse<Collection<Group>>>() {} );
		
		return apiResponse.getResult();		
	}
	
	
	/**
	 * Returns an existing Group Model Object based on the Group Name
	 * @param groupName
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Group getGroupByName( String groupName ) throws NodeManagerAPIException {
		String groupID = getGroupID(groupName);
		
		//Throw exception if we don't get a group back
		if(groupID == null)
			throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
		
		return getGroup(groupID);	
	}	
	
	/**
	 * Returns an existing Group Model Object based on the Internal
	 * Group Identifier
	 * 
	 * @param groupID
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Group getGroup( String groupID ) throws NodeManagerAPIException{
		ClientResponse response = root()
							             .path( "groups" )
							             .path( groupID )
							             .accept( MediaType.APPLICATION_JSON )
							             .get( ClientResponse.class );
		
		if(response.getStatus() != 200){
			handleError(response);
		}

		ApiResponse<Group> apiResponse = response.getEntity( new GenericType<ApiResponse<Group>>() {} );
		Group group = apiResponse.getResult();
		response.close();
		return group;
	}	
	
	/**
	 * Updates an existing Group Properties
	 * 
	 * @param groupToUpdate
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Group updateGroup(Group groupToUpdate) throws NodeManagerAPIException{
		ClientResponse response = root()
							             .path( "groups" )
							             .type( MediaType.APPLICATION_JSON )
							             .accept( MediaType.APPLICATION_JSON )
							             .put( ClientResponse.class, groupToUpdate );
		
		//Expect a status of 200
		if(response.getStatus() != 200){
			handleError(response);
		}
		
		ApiResponse<Group> apiResponse = response.getEntity( new GenericType<ApiResponse<Group>>() {} );
		groupToUpdate = apiResponse.getResult();
		response.close();
		return groupToUpdate;
	}
	
	/**
	 * Locks an existing Topology Group
	 * 
	 * @param groupID
	 * @throws NodeManagerAPIException
	 */
	public void lockGroup(String groupID) throws NodeManagerAPIException{
		// A POST without a body, and success is 204.
		ClientResponse response = root()
							             .path( "groups" )
							             .path( groupID )
							             .path( "lock" )
							             .accept( MediaType.APPLICATION_JSON )
							             .post( ClientResponse.class );
		
		//Expect a status of 204
		if(response.getStatus() != 204)
			handleError(response);
		
	}
	

	/**
	 * Unlocks a currently locked Topology Group
	 * 
	 * @param groupID
	 * @param username
	 * @throws NodeManagerAPIException
	 */
	public void unlockGroup(String groupID, String username) throws NodeManagerAPIException{
		// Unlock names the lock holder as an extra path segment. forceUnlockGroup sends the same
		// DELETE without it.
		ClientResponse response = root()
							             .path( "groups" )
							             .path( groupID )
							             .path( "lock" )
							             .path( username )
							             .accept( MediaType.APPLICATION_JSON )
							             .delete( ClientResponse.class );
		
		//Expect a status of 204
		if(response.getStatus() != 204)
			handleError(response);	
	}
	
	/**
	 * Unlocks a currently locked Topology Group regardless who or what locked it
	 * 
	 * @param groupID The ID of the group to Unlock
	 * @throws NodeManagerAPIException
	 */
	public void forceUnlockGroup(String groupID) throws NodeManagerAPIException {
		// Same DELETE as unlockGroup but with no username segment.
		ClientResponse response = root()
							             .path( "groups" )
							             .path( groupID )
							             .path( "lock" )
							             .accept( MediaType.APPLICATION_JSON )
							             .delete( ClientResponse.class );
		
		//Expect a status of 204
		if(response.getStatus() != 204)
			handleError(response);	
	}
	
	/**
	 * Deletes an existing Topology Group, delete the Disk Group if specified. 
	 * 
	 * @param groupName
	 * @param deleteDiskGroup
	 * @throws NodeManagerAPIException
	 */
	public void deleteGroupByName(String groupName, boolean deleteDiskGroup) throws NodeManagerAPIException {
		String groupID = getGroupID(groupName);
		
		//Throw exception if we don't get a group back
		if(groupID == null)
			throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
		
		deleteGroup(groupID,deleteDiskGroup);		
	}
	
	
	/**
	 * Deletes an existing Topology Group, delete the Disk Group if specified. 
	 * 
	 * @param groupID
	 * @param deleteDiskGroup
	 * @throws NodeManagerAPIException
	 */
	public void deleteGroup(String groupID, boolean deleteDiskGroup) throws NodeManagerAPIException{
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		// Sent as "true" or "false" in ?deleteDiskGroup=.
		queryParams.putSingle( "deleteDiskGroup", new Boolean(deleteDiskGroup).toString() );
		
		ClientResponse response = root()
							             .path( "groups" )
							             .path( groupID )
							             .queryParams( queryParams )
							             .accept( MediaType.APPLICATION_JSON )
							             .delete( ClientResponse.class );
		
		//Expect a status of 204
		if(response.getStatus() != 204)
			handleError(response);	
	}
	

	/**
	 * Creates a New Service Instance, with the Port, Host and Service specified, along with the Service Group (creating it if it doesn't exist)
	 * 
	 * @param hostName
	 * @param groupName
	 * @param servicesPort
	 * @param serviceToCreate
	 * @param signingAlgo
	 * @param apiPassphrase
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Service createServiceByName(String hostName, String groupName, int servicesPort, Service serviceToCreate, String signingAlgo, String apiPassphrase) throws NodeManagerAPIException {
		//First set the HostID in the Service being, passed in, it may also throw an exception if the hostname doesn't exist
		setHostIDOnService(serviceToCreate, hostName);
		
		//get the GroupID or create the group if it doesn't exist
		String groupID = getGroupIDOrCreateGroup(groupName);
		
		//Call the main create method with the ID's now rather than the names
		return createService(groupID, servicesPort, serviceToCreate, signingAlgo, apiPassphrase);
	}
	
	/**
	 * Creates a New Service Instance, with the Port, Host and Service specified, along with the Service Group (creating it if it doesn't exist)
	 * 
	 * @param hostName
	 * @param groupName
	 * @param servicesPort
	 * @param serviceToCreate
	 * @param certificates
	 * @param apiPassphrase
	 * @param domainPassphrase
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Service createServiceByName(String hostName, String groupName, int servicesPort, Service serviceToCreate, String[] certificates , String apiPassphrase, String domainPassphrase) throws NodeManagerAPIException {
		//First set the HostID in the Service being, passed in, it may also throw an exception if the hostname doesn't exist
		setHostIDOnService(serviceToCreate, hostName);
		
		//get the GroupID or create the group if it doesn't exist
		String groupID = getGroupIDOrCreateGroup(groupName);
		
		//Call the main create method with the ID's now rather than the names
		return createService(groupID, servicesPort, serviceToCreate, certificates, apiPassphrase, domainPassphrase);
	}
	
	/**
	 * Returns the existing ID, or creates a group holding only the name and returns its new ID. A
	 * lookup that fails for any reason, not only absence, leads to a create attempt.
	 * createServiceByName calls this only after setHostIDOnService, so an unknown host throws
	 * before any group is made.
	 */
	private String getGroupIDOrCreateGroup(String groupName) throws NodeManagerAPIException {
		String groupID = getGroupID(groupName);
		
		//If we don't have a group then create it and capture the ID
		if(groupID == null){
			Group group = createGroupByName(groupName);
			groupID = group.getId();
		}
		
		return groupID;	
	}
	
	/**
	 * Creates a New Service Instance, with the Port, Host and Service specified, in the given Service Group
	 * 
	 * @param hostName
	 * @param group
	 * @param servicesPort
	 * @param serviceToCreate
	 * @param certificates
	 * @param apiPassphrase
	 * @param domainPassphrase
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Service createServiceWithGroup(String hostName, Group group, int servicesPort, Service serviceToCreate, String[] certificates , String apiPassphrase, String domainPassphrase) throws NodeManagerAPIException {
		//First set the HostID in the Service being, passed in, it may also throw an exception if the hostname doesn't exist
		setHostIDOnService(serviceToCreate, hostName);
		
		//Call the main create method with the new group
		return createService(group.getId(), servicesPort, serviceToCreate, certificates, apiPassphrase, domainPassphrase);
	}
	
	
	/**
	 * Creates a New Service Instance, with the Port and Service specified, in the Service Group
	 * 
	 * @param groupID
	 * @param servicesPort
	 * @param serviceToCreate
	 * @param signingAlgo
	 * @param apiPassphrase
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Service createService( String groupID, int servicesPort, Service serviceToCreate, String signingAlgo, String apiPassphrase ) throws NodeManagerAPIException {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		// The port is sent as decimal text, so 8085 becomes "8085". No range check happens on the
		// client.
		queryParams.putSingle( "servicesPort", new Integer(servicesPort).toString() );
		queryParams.putSingle( "signAlg", signingAlgo );
		
		ClientResponse response = root()
						             .path( "services" )
						             .path( groupID )
						             .queryParams( queryParams )
						             .type( MediaType.APPLICATION_JSON )
						             .accept( MediaType.APPLICATION_JSON )
						             .post( ClientResponse.class, new CreateServiceRequestBody( serviceToCreate, null, apiPassphrase, "" ) );
		
		//Expect an Status 201
		if(response.getStatus() != 201)
			handleError(response);	
		
		ApiResponse<Service> apiResponse = response.getEntity( new GenericType<ApiResponse<Service>>() {} );
		Service serviceResponse = apiResponse.getResult();
		return serviceResponse;
	}
	
	/**
	 * Creates a New Service Instance using the supplied certificates
	 * 
	 * @param groupID
	 * @param servicesPort
	 * @param serviceToCreate
	 * @param certificates
	 * @param apiPassphrase
	 * @param domainPassphrase
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Service createService( String groupID, int servicesPort, Service serviceToCreate, String[] certificates, String apiPassphrase, String domainPassphrase ) throws NodeManagerAPIException {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.putSingle( "servicesPort", new Integer(servicesPort).toString() );
		// One certificate query parameter is sent per array element, in array order: {"a","b"}
		// becomes certificate=a&certificate=b. An empty array sends none. A null array makes
		// Arrays.asList throw NullPointerException before any request.
		queryParams.put( "certificate", Arrays.asList(certificates) );
		
		ClientResponse response = root()
						             .path( "services" )
						             .path( groupID )
						             .path( "withcert" )
						             .queryParams( queryParams )
						             .type( MediaType.APPLICATION_JSON )
						             .accept( MediaType.APPLICATION_JSON )
						             .post( ClientResponse.class, new CreateServiceWithCertRequestBody( serviceToCreate, apiPassphrase, domainPassphrase ) );
		
		//Expect an Status 201
		if(response.getStatus() != 201)
			handleError(response);
		
		ApiResponse<Service> apiResponse = response.getEntity( new GenericType<ApiResponse<Service>>() {} );
		Service serviceResponse = apiResponse.getResult();
		return serviceResponse;
	}
	
	
	/**
	 * Resolves the host name and writes the ID into the caller's Service, so the object passed in
	 * is changed before any service request is sent. When the name is unknown, it fetches every
	 * registered host only to list them in the exception.
	 */
	private void setHostIDOnService(Service serviceToCreate, String hostName) throws NodeManagerAPIException {
		String hostID = getHostID(hostName);
		if(hostID == null){
			//generate a text block to show an outlet of the possible hostnames
			Collection<Host> hosts = getHosts();
			// Example: hosts "h1" and "h2" build "h1, h2, ". Trim gives "h1, h2," and dropping the
			// last character gives "h1, h2". With no hosts the size check skips the cut, so the
			// message shows empty brackets.
			String hostnames = new String();
			for (Host host : hosts) {
				hostnames += host.getName() + ", ";
			}
			//Remove last comma if any hosts exist
			if(hosts.size() > 0 ){
				hostnames = hostnames.trim();
				hostnames = hostnames.substring(0,hostnames.length() - 1);
			}
			
			throw new NodeManagerAPIException("The Host [" + hostName + "] specified for the new Service does not exist. " +
					"Please register it by running 'managedomain -i', or select one of the following registered Hosts: ["+hostnames+"]");
		}
		
		serviceToCreate.setHostID( hostID );
	}
	

	/**
	 * Returns a Collection of Service Objects based on the Service Group Name
	 * 
	 * @param groupName
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Collection<Service> getServicesByName(String groupName) throws NodeManagerAPIException {
		String groupID = getGroupID(groupName);
		
		//Throw exception if we don't get a group back
		if(groupID == null)
			throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
		
		return getServices(groupID);
	}

	
	/**
	 * Returns an Existing Collection of Services Model Object based on the Internal
	 * Group Identifier
	 * 
	 * @param groupID
	 * @return
	 * @throws NodeManagerAPIException
	 */
	@SuppressWarnings( "unchecked" )
	public Collection<Service> getServices(String groupID) throws NodeManagerAPIException {
		ClientResponse response = root()
								 .path( "services" )
								 .path( groupID )
								 .accept( MediaType.APPLICATION_JSON )
								 .get( ClientResponse.class );
		 
		if(response.getStatus() != 200)
			handleError(response);
		
		ApiResponse<Collection<Service>> apiResponse = response.getEntity( new GenericType<ApiResponse<Collection<Service>>>() {} );
		Collection<Service> services = apiResponse.getResult();
		response.close();
		return services;
	}
	
	/**
	 * Opposite function to Update, returns an existing Service Model Object
	 * 
	 * @param groupName
	 * @param serviceName
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Service getServiceByName( String groupName, String serviceName ) throws NodeManagerAPIException {
		String groupID = getGroupID(groupName);
		
		//Throw exception if we don't get a group back
		if(groupID == null)
			throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
		
		// The service ID lookup is scoped to the group ID found above.
		String serviceID = getServiceID(groupID, serviceName);
		
		if(serviceID == null)
			throw new NodeManagerAPIException("The Service '" + serviceName + "' does not exist in group '" + groupName + "'."); 
		
		return getService(groupID, serviceID);	
	}
	
	
	/**
	 * Opposite function to Update, returns an existing Service Model Object Based on Internal ID's
	 * @param groupID
	 * @param serviceID
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Service getService(String groupID, String serviceID) throws NodeManagerAPIException {
		ClientResponse response = root()
						                  .path( "services" )
						                  .path( groupID )
						                  .path( serviceID )
						                  .accept( MediaType.APPLICATION_JSON )
						                  .get( ClientResponse.class );
		 
		if(response.getStatus() != 200)
			 handleError(response);
		
		ApiResponse<Service> apiResponse = response.getEntity( new GenericType<ApiResponse<Service>>() {} );
		Service service = apiResponse.getResult();
		response.close();
		return service;

		}
	
	/**
	 * Update the Properties of the Service, based on the Service Model Object passed in
	 * @param groupName
	 * @param serviceToUpdate
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Service updateServiceByName( String groupName, Service serviceToUpdate ) throws NodeManagerAPIException {
		// Unlike getServiceByName and deleteServiceByName, a missing group is created here rather
		// than reported, and the update is then sent to that new group.
		String groupID = getGroupID(groupName);
		if(groupID == null){
			//If we don't have a group then create it and capture the ID
			Group group = createGroupByName(groupName);
			groupID = group.getId();
		}
		
		return updateService(groupID, serviceToUpdate);
	}
	
	/**
	 * Update the Properties of Service, based on the Resolved Model Object
	 * 
	 * @param groupID
	 * @param serviceToUpdate
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public Service updateService(String groupID, Service serviceToUpdate) throws NodeManagerAPIException {
		ClientResponse response = root()
						             .path( "services" )
						             .path( groupID )
						             .type( MediaType.APPLICATION_JSON )
									 .accept( MediaType.APPLICATION_JSON )
									 .put( ClientResponse.class, serviceToUpdate );

		if(response.getStatus()!=200)
			handleError(response);
		
		ApiResponse<Service> apiResponse = response.getEntity( new GenericType<ApiResponse<Service>>() {} );
		serviceToUpdate = apiResponse.getResult();
		response.close();
		return serviceToUpdate;
	}


	/**
	 * Deletes the Service based on the Name of the Service and the Name of the Service Group
	 * @param groupName
	 * @param serviceName
	 * @param deleteDiskInstance
	 * @throws NodeManagerAPIException
	 */
	public void deleteServiceByName(String groupName, String serviceName, boolean deleteDiskInstance ) throws NodeManagerAPIException {
		String groupID = getGroupID(groupName);
		
		//Throw exception if we don't get a group back
		if(groupID == null)
			throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");

		String serviceID = getServiceID(groupID, serviceName);
		
		if(serviceID == null)
			throw new NodeManagerAPIException("The Service '" + serviceName + "' does not exist in group '" + groupName + "'."); 
		
		deleteService(groupID, serviceID, deleteDiskInstance);	
	}

	/**
	 * Deletes a Service Instance, based on the Service Group ID and the Local Service ID
	 * 
	 * @param groupID
	 * @param serviceID
	 * @param deleteDiskInstance
	 * @throws NodeManagerAPIException
	 */
	public void deleteService(String groupID, String serviceID, boolean deleteDiskInstance ) throws NodeManagerAPIException {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.putSingle( "deleteDiskInstance", new Boolean(deleteDiskInstance).toString() );
		
		ClientResponse response = root()
							             .path( "services" )
							             .path( groupID )
							             .path( serviceID )
							             .queryParams( queryParams )
							             .accept( MediaType.APPLICATION_JSON )
							             .delete( ClientResponse.class );
		 
		if(response.getStatus() != 204)
			handleError(response);		
	}
	
	
	/**
	 * Returns the Internal Host Identifier Globally Unique ID in the Node Manager
	 * @param hostName
	 * @return
	 */
	public String getHostID( String hostName ){
		 return getID(hostName,"hosts", "hostName", "Host");		
	}

	
	/**
	 * Returns the Internal Topology ID for the Group based on the Group Name	
	 * @param groupName
	 * @return
	 */
	public String getGroupID(String groupName){		
		return getID(groupName,"groups", "groupName", "Group");	
	}
	
	/**
	 * Returns the Internal Topology ID for the Service based on the Service Name
	 * @param groupName
	 * @param serviceName
	 * @return
	 */
	public String getServiceID(String groupName , String serviceName){
		// Same lookup as getID, but the first argument becomes a path segment:
		// topology/services/id/{groupName}?serviceName=... Every caller in this class passes a
		// group ID here despite the parameter name. Any non-200 status returns null.
		ClientResponse response = root()
				  .path("services")
				  .path("id")
				  .path(groupName)
				  .queryParam("serviceName", serviceName)
				  .accept(MediaType.APPLICATION_JSON)
				  .get(ClientResponse.class);
		
		if(response.getStatus() != 200){
			logDebug( "Failed to Retrieve ID for Service '" + serviceName + "'." );
			response.close();
			return null;
			}

		ApiResponse<String> apiResponse = response.getEntity( new GenericType<ApiResponse<String>>() {} );
		String id = apiResponse.getResult();
		logDebug( "Retrieved ID '" + id + "' for Service '" + serviceName + "'." );
		response.close();
		return id;
	}
	
	/**
	 * Returns the ID of any element type from the Topology based on the Name proeprty.
	 * @param name
	 * @param uri
	 * @param queryParam
	 * @param type
	 * @return
	 */
	private String getID( String name, String uri, String queryParam, String type){
		// Shared by getHostID and getGroupID. For example, getHostID("h1") sends GET
		// topology/hosts/id?hostName=h1. Any status other than 200 yields null rather than an
		// exception. The "does not exist" messages in the by-name methods therefore also cover
		// lookups that failed for other reasons.
		ClientResponse response = root()
									  .path( uri )
									  .path( "id" )
									  .queryParam( queryParam, name )
									  .accept( MediaType.APPLICATION_JSON )
									  .get( ClientResponse.class );
		
		if(response.getStatus() != 200){
			logDebug( "Failed to retrieve ID for "+type+" '" + name + "'." );
			response.close();
			return null;
			}
		
		ApiResponse<String> apiResponse = response.getEntity( new GenericType<ApiResponse<String>>() {} );
		String id = apiResponse.getResult();
		logDebug( "Retrieved ID '" + id + "' for "+type+" '" + name + "'." );	
		response.close();
		return id;
	}	
	
	/**
	 * Returns the Status of the Service on the Service Host
	 * @param groupName
	 * @param serviceName
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public boolean getServiceStatusByName(String groupName, String serviceName) throws NodeManagerAPIException {
		//Find the ID's based on the names, or fail
		String groupID = getGroupID(groupName);
		// Both IDs must resolve before the status request is sent. Either lookup returning null
		// ends in an exception rather than false.
		if(groupID == null)
			throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
		
		String serviceID = getServiceID(groupID,serviceName);
		if(serviceID == null)
			throw new NodeManagerAPIException("The Service '" + serviceName + "' does not exist in group '" + groupName + "'.");
		
		//Call this method with the resolved ID's if all is well
		return getServiceStatus(groupID,serviceID);
	}
	
	/**
	 * Returns the Status of the Service on the Service Host, if we can't get a 204 back = not running
	 * 
	 * @param groupID
	 * @param serviceID
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public boolean getServiceStatus(String groupID,String serviceID) throws NodeManagerAPIException{
		// No Accept header is set and no body is read, so only the status decides. 204 means
		// running, and any other status, including errors, gives false. A failure to connect still
		// surfaces as Jersey's ClientHandlerException rather than false.
		ClientResponse response = root()
	             .path( "services" )
	             .path("status")
	             .path( groupID )
	             .path( serviceID )
	             .get( ClientResponse.class );
		
		if(response.getStatus() != 204){
			response.close();
			return false;
		}	
		response.close();
		return true;
	}
	
	
	/**
	 * Creates a CSR for the inputted Service, creating the Group if it doesn't exist
	 * @param hostName
	 * @param groupName
	 * @param servicesPort
	 * @param signingAlgo
	 * @param apiPassphrase
	 * @param serviceToCreate
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public String[] createCSRByName(String hostName, String groupName, int servicesPort, String signingAlgo, String apiPassphrase,Service serviceToCreate) throws NodeManagerAPIException{
		//First set the HostID in the Service being, passed in, it may also throw an exception if the hostname doesn't exist
		setHostIDOnService(serviceToCreate, hostName);
		
		//get the GroupID or create the group if it doesn't exist
		String groupID = getGroupID(groupName);
		// The host is resolved above before the group is looked up, so an unknown host name throws
		// before a new group can be created.
		if(groupID == null){
			//we have no group create one
			Group group = createGroupByName(groupName);
			groupID = group.getId();
		}
		
		//Call the main create method with the ID's now rather than the names
		return createCSR(groupID, servicesPort, signingAlgo, apiPassphrase, serviceToCreate);
	}
	
	/**
	 * Creates a CSR for the inputted Service. The Group must exist
	 * @param groupID
	 * @param servicesPort
	 * @param signingAlgo
	 * @param apiPassphrase
	 * @param serviceToCreate
	 * @return Returns an Array of CSR,AliasName
	 * @throws NodeManagerAPIException
	 */
	public String[] createCSR(String groupID, int servicesPort, String signingAlgo, String apiPassphrase, Service serviceToCreate) throws NodeManagerAPIException{
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.putSingle( "servicesPort", new Integer(servicesPort).toString() );
		queryParams.putSingle( "signAlg", signingAlgo );
		
		ClientResponse response = root()
							             .path( "services" )
							             .path( groupID )
							             .path("csr")
							             .queryParams( queryParams )
							             .type( MediaType.APPLICATION_JSON )
							             .accept( MediaType.APPLICATION_JSON )
							             .post( ClientResponse.class, new CreateCSRRequestBody( serviceToCreate , apiPassphrase) );
		
		// This POST counts 200 as success, not the 201 that createService expects.
		if( response.getStatus() != 200 )
			handleError( response );
		
		
		ApiResponse<String[]> apiResponse = response.getEntity( new GenericType<ApiResponse<String[]>>() {} );
		// The array is returned as received, with no check of its length or content.
		String[] csrAndId = apiResponse.getResult();
		
		return csrAndId;
	}
	
	/**
	 * Signs a CSR with the specified signing Algorithm and domain passphrase
	 * 
	 * @param csr
	 * @param signCertAlg
	 * @param domainPassphrase
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public String[] signCSR( String csr, String signCertAlg, String domainPassphrase ) throws NodeManagerAPIException {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		// The CSR text travels in the query string, URL-encoded by Jersey, while the domain
		// passphrase goes in the request body.
		queryParams.putSingle( "csr", csr );
		queryParams.putSingle("signAlg", signCertAlg );
		
		ClientResponse response = root()
			             .path( "services" )
			             .path( "sign" )
			             .queryParams( queryParams )
			             .type( MediaType.APPLICATION_JSON )
			             .accept( MediaType.APPLICATION_JSON )
			             .post( ClientResponse.class, new SignCSRRequestBody(domainPassphrase) );
		
		if( response.getStatus() != 200 )
			handleError( response );
	
		
		ApiResponse<String[]> apiResponse = response.getEntity( new GenericType<ApiResponse<String[]>>() {} );
		String[] certificate = apiResponse.getResult();

		return certificate;
	}
	
	/**
	 * Returns the next ID in the series for a requested Topology Type
	 * 
	 * @param type
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public String getNextTopologyId( Topology.EntityType type ) throws NodeManagerAPIException {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		// The enum constant's toString() is the value sent as the type.
		queryParams.putSingle( "type", type.toString() );
		
		ClientResponse response = root()
				             .path( "id" )
				             .queryParams( queryParams )
				             .type( MediaType.APPLICATION_JSON )
				             .accept( MediaType.APPLICATION_JSON )
				             .get( ClientResponse.class );
			
			if( response.getStatus() != 200 )
				handleError( response );
	
			
			ApiResponse<String> apiResponse = response.getEntity( new GenericType<ApiResponse<String>>() {} );
			String id = apiResponse.getResult();

			return id;
	}

	
	/**
	 * Retrieves the current Topology Version of the Node Manager
	 * 
	 * @return
	 * @throws NodeManagerAPIException
	 */
	public TopologyVersion getTopologyVersion() throws NodeManagerAPIException{
		// Builds "topology/version" in one path call instead of going through root(). The typed
		// get means a failing status throws from Jersey rather than reaching handleError.
		ApiResponse<TopologyVersion> apiResponse = path("topology/version")
							   .accept( MediaType.APPLICATION_JSON )
							   .get( new GenericType<ApiResponse<TopologyVersion>>() {} );
		
		TopologyVersion topologyVersion = apiResponse.getResult();
		return topologyVersion;
	}
	
	/**
	 * Merges Remotely Registered Topology from an API Client with an API Server 
	 * @param hostTopology
	 * @return
	 */
	public Topology mergeTopology(Topology hostTopology) throws NodeManagerAPIException {
		ClientResponse response = root()
								             .path( "merge" )
								             .type( MediaType.APPLICATION_JSON )
								             .accept( MediaType.APPLICATION_JSON )
								             .post( ClientResponse.class, hostTopology );
		
		// Merge also treats 200 as success.
		if( response.getStatus() != 200)
			handleError(response);
		
		
		ApiResponse<Topology> apiResponse = response.getEntity( new GenericType<ApiResponse<Topology>>() {} );
		Topology updatedTopology = apiResponse.getResult();
		return updatedTopology;
	}
}
