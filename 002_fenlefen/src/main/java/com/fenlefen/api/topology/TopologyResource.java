package com.fenlefen.api.topology;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.HTTPExample;
import com.fenlefen.api.annotations.md.Parameter;
import com.fenlefen.api.annotations.md.Parameters;
import com.fenlefen.api.annotations.md.ResponseCode;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.annotations.md.Returns;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.api.configuration.EmtDisabled;
import com.fenlefen.api.configuration.EmtEnabled;
import com.fenlefen.api.domain.controller.DomainStatusController;
import com.fenlefen.api.domain.controller.FipsController;
import com.fenlefen.api.domain.controller.TopologyController;
import com.fenlefen.api.domain.model.DomainStatus;
import com.fenlefen.api.domain.model.FipsStatus;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.emt.EmtTopology;
import com.fenlefen.api.topology.emt.GatewayDetails;
import com.fenlefen.api.topology.model.CreateCSRRequestBody;
import com.fenlefen.api.topology.model.CreateServiceRequestBody;
import com.fenlefen.api.topology.model.CreateServiceWithCertRequestBody;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.SignCSRRequestBody;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.Topology.EntityType;
import com.fenlefen.api.topology.model.Topology.ServiceType;
import com.fenlefen.api.topology.model.TopologyVersion;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.dwe.Service;
import com.fenlefen.security.password.Assertions;
import com.fenlefen.security.password.PasswordPolicy;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * APIs to query and update the current topology. The sub methods in this class provide APIs
 * to create, delete and update Hosts, Groups and Services directly and affect the domain.
 * These methods should only be called when a domain topology change is required as they take 
 * care of the group and disk files associated with a topology change.
*/
@Path("/topology")
@Singleton
@Produces(MediaType.APPLICATION_JSON)
@ApiOperation("topology")
@API(value = "Topology API")
@Description(value = "The Topology REST API is available in the Node Manager. It provides the ability to manage hosts, groups and services in the topology.")
public class TopologyResource extends GroupService {

    private static TopologyResource onlyInstance = null;
    /** The Emt topology instance handling externally managed gateways and hosts */
    protected static EmtTopology emtTopology;

    /* Passphrase policy service data - loaded at startup */
    private static PassphrasePolicy passphrasePolicy;

    /**
     * @return the single instance of this class
     */
    public static synchronized TopologyResource getInstance() {
        // Lazy creation is guarded by the method lock. An instance built by the injector is not
        // stored in onlyInstance. Every construction reassigns the static emtTopology and
        // passphrasePolicy fields.
        if (onlyInstance == null)
            onlyInstance = new TopologyResource();

        return onlyInstance;
    }

    /** Constructor to be called by the injector */
    @Inject
    private TopologyResource() {
        // These are static and are set from whichever instance was constructed most recently.
        // Every instance shares them.
        emtTopology = EmtTopology.getInstance();
        passphrasePolicy = (PassphrasePolicy)CoreServiceRegistry.getInstance().getService(PassphrasePolicy.class);
    }

    /**
     * GET the topology, optionally filtered by serviceType 
     * 
     * @param serviceTypes the service type to filter on. If null, topology is unfiltered.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON) 
    public ApiResponse<Topology> getTopology(@QueryParam("serviceType") List<Topology.ServiceType> serviceTypes) {
        
        // Both branches read the topology while holding its monitor, so a concurrent writer cannot
        // change it halfway through a read. An empty filter list is treated the same as no filter.
        synchronized (topology) {
            // Unfiltered
            if (serviceTypes == null || serviceTypes.size() == 0)
                return new ApiResponse<>(getTopology());
            
            // Filtered
            return new ApiResponse<>(topology.filteredTopology(serviceTypes));
        }
    }
    
    /** Ensures the api is not executed when running as an Emt node */
    @EmtDisabled
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    public Response updateTopology(Topology newTopology, 
            @DefaultValue(value="true") @QueryParam("detectConflict") boolean detectConflict,
            @DefaultValue(value="false") @QueryParam("commit") boolean commit,
            @DefaultValue(value="true") @QueryParam("propagateTopology") boolean propagateTopology,
            @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
        return super.nmInternalUpdateTopology(newTopology, detectConflict, commit, propagateTopology, uriInfo, receivedHeaders);
    }
    
    /**
     * Adds a host with a client-supplied or generated ID and propagates the new topology. Only an
     * Admin Node Manager may do this, and names must be unique.
     */
    @Path("/hosts")
    @POST
    @EmtDisabled  
    @Summary(value = "Add a host.")
    @Description(value = "Add a host to the topology")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    public Response createHost(Host host, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
        // The admin check and input validation happen before the write lock is taken. Rejected
        // requests therefore never wait on the lock.
        assertThisIsAdminNodeManager();
        
        if (!host.valid())
        	throwValidationError("Invalid Host data", Host.class);

        // The lock is taken before the try block, so the finally releases only a lock that was
        // actually acquired. Every return and throw inside the try passes through that release.
        lockAPIForWriting();
        debugSectionStart("Creating Host '" + host.getName() + "' [" + host.getId() + "] in Topology {");
        try {
            Topology copyTopology = this.getTopology();
            
            if (copyTopology.getHostByName(host.getName()) != null)
                throwValidationError("Host '" + host.getName() + "' already exists", Host.class);
            
            if ((host.getName().equals("localhost") || host.getName().equals("127.0.0.1")) &&
                copyTopology.getHosts().size() > 0)
                throwValidationError("Cannot add a host as '" + host.getName() + "' in a multi-host domain.", Host.class);
     
            // If adding a new host, and there is an existing host as localhost and 127.0.0.1, then this existing 
            // host should have been renamed by the user before adding the new host.
            if ((copyTopology.getHostByName("localhost") != null || copyTopology.getHostByName("127.0.0.1") != null) &&
                copyTopology.getHosts().size() > 0)
                throwValidationError("A host named 'localhost' or '127.0.0.1' exists in the topology, it must be renamed before another host can be added.", Host.class);
            
            // Host ID may be specified if coming from an API client (managedomain)
            // CSR (Certificate Sign Requests) are initiated from the API client, so it needs to know the ID of 
            // the instances that it wants to create on a Host before it creates the CSR.
            if (host.getId() != null) {
                // A client-supplied ID must not already be in use. Once accepted, it is reserved,
                // whereas an omitted ID is generated instead.
                if (copyTopology.getHost(host.getId()) != null)
                    throwIdAlreadyUsedException(host.getId(), EntityType.Host);
                
                // Add an entry into the member variable to indicate that this ID is reserved so it
                // will not be generated by other operations
                copyTopology.reserveId(EntityType.Host, host.getId());
            }
            else {
                // Create a unique ID for this host
                host.setId(copyTopology.generateID(EntityType.Host));
            }

            copyTopology.addHost(host);
            
            propagateTopologyChange(copyTopology, receivedHeaders);

            auditHostCreated(receivedHeaders, host);
            
            // The Location header is the request path with the new host ID appended. For example,
            // .../topology/hosts becomes .../topology/hosts/<id>.
            return Response.created(uriInfo.getAbsolutePathBuilder().path(host.getId()).build())
                    .entity(new ApiResponse(host))
                    .build();               

        } finally {
            // The host's ID here is the one generated above when the client did not send one. On a
            // validation failure before that point, it may still be null.
            debugSectionEnd("} completed creating Host '" + host.getName() + "' [" + host.getId() + "] in Topology");  
            unlockAPIForWriting();
        }
    }

    @Path("/hosts")
    @GET
    @Summary(value = "Get all hosts")
    @Description(value = "Get all hosts in the topology")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="read")
    public ApiResponse<Collection<Host>> getHosts() {
        synchronized (topology) {
            // The clone is taken while the monitor is held, so the returned host list comes from
            // one consistent state.
            return new ApiResponse<>(((Topology)topology.clone()).getHosts());
        }
    }
     
    @Path("/hosts/{hostID}")
    @GET
    @Summary(value = "Get the host specified by hostID from the topology.")
    @Description(value = "Get a host with id of hostID from the topology."
                 + "If the hostID is set to localhost then the host that running the"
                 + " Node Manager that this API is running on is returned.")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="read")
    public ApiResponse<Host> getHost(@PathParam("hostID") String hostID) {
 
        synchronized (topology) {
            Host host = null;
            
            // "localhost" is resolved through this Node Manager's own service entry to the host it
            // runs on. The match is case-sensitive, and a host whose ID is literally "localhost"
            // is never looked up by this path.
            if (hostID.equals("localhost")) {
                String localNodeManagerId = Service.getInstance().getID();
                com.fenlefen.api.topology.model.Service localNodeManager =
                        topology.getService(localNodeManagerId);
                host = topology.getHost(localNodeManager.getHostID());
            }
            else {
                host = topology.getHost(hostID);
            }
            
            if (host == null)
                this.throwHostDoesNotExistException(hostID);
            
            // A clone is returned rather than the instance held in topology, so the response never
            // exposes the shared object.
            return new ApiResponse<>((Host)host.clone());
        }
    }
    
    /**
     * Replaces a host entry that has the same ID. The ID must already exist, and it is never
     * changed.
     */
    @Path("/hosts")
    @PUT
    @EmtDisabled
    @Summary(value = "Update the name of a host.")
    @Description(value = "Update the name of a host."
                 + "The id cannot be updated.")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    public Response updateHost(Host host, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders)
                    throws WebApplicationException {
        assertThisIsAdminNodeManager();
        
        if (!host.valid())
        	throwValidationError("Invalid Host data", Host.class);
        
        lockAPIForWriting();
        
        debugSectionStart("Updating Host '" + host.getId() + "' in Topology {");
        
        try {
            Topology copyTopology = this.getTopology();
            Host existingHost = copyTopology.getHost(host.getId());
            
            if (existingHost == null)
                this.throwHostDoesNotExistException(host.getId());
            
            // We don't allow the Host ID to change
            copyTopology.removeHost(existingHost);
            copyTopology.addHost(host);
            
            propagateTopologyChange(copyTopology, receivedHeaders);
            
            auditHostUpdated(receivedHeaders, host);
            
            return Response.ok(uriInfo.getAbsolutePathBuilder().path(host.getId()).build())
                    .entity(new ApiResponse(host))
                    .build();
        } catch (Throwable t) {
            throw wrapThrowable(t);
        } finally {
            debugSectionEnd("} completed updating Host '" + host.getId() + "' in Topology");  
            unlockAPIForWriting();
        }
    } 

    /**
     * Removes a host after detaching its gateways and Node Managers from their groups. The host's
     * disk group files are removed along the way.
     */
    @Path("/hosts/{hostID}")
    @DELETE
    @EmtDisabled
    @Summary(value = "Delete the host specified by hostID from the topology")
    @Description(value = "Delete a host from the topology.") 
    @ApiOperation(value="modify")
    public Response deleteHost(@PathParam("hostID") String hostID, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
    	assertThisIsAdminNodeManager();

        lockAPIForWriting();
        
        debugSectionStart("Removing Host [" + hostID + "] from Topology {");
        
        try {
            Topology copyTopology = this.getTopology();            
            Host host = copyTopology.getHost(hostID);
            
            if (host == null)
                this.throwHostDoesNotExistException(hostID);
            
            // Check to see if a Node Manager from this Host is being used to manage the domain
            com.fenlefen.api.topology.model.Service localNodeManager = copyTopology.getService(Service.getInstance().getID());
            
            // The comparison ignores case. A manager cannot delete the host it runs on, so a
            // client must direct this call to another Admin Node Manager.
            if (hostID.equalsIgnoreCase(localNodeManager.getHostID()))
                this.throwValidationError("Cannot use an Admin Node Manager to delete its own host. Point client application at a different Admin Node Manager in order to delete this host.", Host.class);            
            
            // First check if the gateways on the host can be removed
            Collection<com.fenlefen.api.topology.model.Service> servicesToDelete =
                    copyTopology.getServicesOnHost(hostID, ServiceType.gateway);

            // Every gateway on the host is checked before any group is changed. If one check
            // throws, the host, its groups and their disk files are left as they were.
            for (com.fenlefen.api.topology.model.Service s : servicesToDelete) {
                this.assertServiceRemovable(s, receivedHeaders);
            }
            
            // Delete gateways on host from their groups
            for (Group group : copyTopology.getGroups(ServiceType.gateway)) {
                
                // Copy group to avoid concurrent modification exception
                Collection<com.fenlefen.api.topology.model.Service> groupServices = new ArrayList<>(group.getServices());
                
                // deleteRemoteDiskGroup runs once for each matching service, so a group with two
                // services on this host is handled twice. A WebApplicationException from either
                // call is only traced, and the loop continues. By that point the service has
                // already been taken out of the group.
                for (com.fenlefen.api.topology.model.Service service : groupServices) {
                    if (service.getHostID().equals(hostID)) {
                        try {
                            group.removeService(service.getId());
                            this.deleteRemoteDiskGroup(host, group, copyTopology, receivedHeaders);                                                      
                            
                            if (Trace.isDebugEnabled())
                                Trace.debug("removed group '" + group.getName() + "' [" + group.getId() + "] with services on host '" + host.getName() + "'");
                        }
                        catch(WebApplicationException e) {
                            if (Trace.isDebugEnabled())
                                Trace.debug("cannot remove group '" + group.getName() + "' [" + group.getId() + "] with services on host '" + host.getName() + "'", e);
                        }                        
                    }
                }           
            }
            
            // Next remove the Node Managers on the host from their groups
            servicesToDelete = copyTopology.getServicesOnHost(hostID, ServiceType.nodemanager);
            
            // Node Managers on the host are detached from their groups only after the gateways.
            // The host itself is removed last, after nothing in any group refers to it any more.
            for (com.fenlefen.api.topology.model.Service service : servicesToDelete) {
                Group group = copyTopology.getGroupForService(service.getId());
                group.removeService(service.getId());
            }
            
            copyTopology.removeHost(hostID);            
            propagateTopologyChange(copyTopology, receivedHeaders);
                        
            auditHostDeleted(receivedHeaders, host);
            
            return ApiUtil.createNoContentResponse();
        } finally {
            debugSectionEnd("} completed removing Host id '" + hostID + "' from Topology");  
            unlockAPIForWriting();
        }
    } 
    
    /**
     * Asserts that the received service passed in is valid internally
     * @param service the Service to check
     */
    private void assertServiceIsValid(com.fenlefen.api.topology.model.Service service) {
        if (!service.valid())
            throwValidationError("Invalid Service data", com.fenlefen.api.topology.model.Service.class);
    }
    
    /**
     * Asserts that the service name passed validates
     * @param service the service to check
     */
    private void assertServiceNameIsValid(com.fenlefen.api.topology.model.Service service) {
        if (!this.isEntityNameValid(service.getName()))
            throwValidationError("Invalid chars contained in service name '" + service.getName() + "'", 
                                 com.fenlefen.api.topology.model.Service.class);        
    }  
    
   
    /**
     * Exposes an API to return the current PasswordPolicy.
     * @return The current passphrase policy as a JSON object.
     */
    @Path("/passphrasepolicy")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="read")
    @Summary(value = "Returns the current passphrase policy for node managers or groups.")
    @Description(value = "Returns the current passphrase policy for node managers or groups.")
    @ResponseCodes({ @ResponseCode( Response.Status.OK ), @ResponseCode( Response.Status.BAD_REQUEST ), @ResponseCode( Response.Status.INTERNAL_SERVER_ERROR ) })
    @Returns( value = PasswordPolicy.class, isArray = true)
    @HTTPExample(value=Response.Status.OK, responseJSONFile="passphrasepolicy.json")
    public Response getPassphrasePolicy() {
        // The policy service was looked up from the registry when this class was constructed, and
        // the same service handles every request.
        return passphrasePolicy.getPasswordPolicy();
    }
   

    /**
     * Exposes an API to update the passphrase policy on disk.
     * 
     * @param passwordPolicyStore the PasswordPolicyStore object to update to
     * @param propagateStore whether to propagate the policy to other Node Managers in the domain
     * @return The stored configuration as a JSON object
     */
    @Path("/passphrasepolicy")
    @PUT
    @EmtDisabled
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="passwordpolicy_modify")
    @Summary(value = "Save passphrase policy for node managers or groups on disk")
    @Description(value = "Save passphrase policy for node managers or groups on disk")
    @ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(Response.Status.BAD_REQUEST), @ResponseCode(Response.Status.FORBIDDEN), @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) })
    @Parameters(value = @Parameter(value = "PassphrasePolicy", description = "The Passphrase Policy parameters to store", type = Parameter.Type.body, required=true, dataType = "PasswordPolicy"))
    @Returns(value=Assertions.class)
    @HTTPExample(value=Response.Status.OK, responseJSONFile="passphrasepolicy.json")
    public Response updatePassphrasePolicy(
            PasswordPolicy passwordPolicyStore, 
            @DefaultValue(value = "true") @QueryParam("propagateStore") boolean propagateStore,
            @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
        // A new TopologyController is created for every update.
        return passphrasePolicy.updatePasswordPolicy(passwordPolicyStore, propagateStore, uriInfo, receivedHeaders, new TopologyController());
    }
    
    
    /**
     * This method should be called on an Admin Node Manager when a new gateway is being
     * added. It generates a private key and a CSR. Checks are made to ensure that the service 
     * being assigned a CSR resides in the group specified and is free of conflicts (ports, etc). 
     * 
     * This method is called by managedomain when a new host and service are being added to a group
     * - e.g. in the wizard. 
     *
     * @param groupID the group for the service
     * @param servicesPort the port on which the InstanceConfiguration will run
     * @param signAlg the algorithm used to sign the CSR
     * @param requestBody the new service being added to the topology and its key passphrase
     * @return the CSR as a string, and the ID assigned to the new service instance for the CSR
     */
    @Path("/services/{groupID}/csr")
    @POST 
    @EmtDisabled
    @Summary(value = "Create a private key and CSR for SSL communications for an API Gateway")
    @Description(value = "Generate a private key and CSR (Certificate Sign Request) for an instance." 
            + "The CSR may be taken offline so that an external CA can create the signed certificate, or the CSR "
            + "may be sent back to the Admin Node Manager where the domain private key resides in order to "
            + "create the signed certificate."
            + "This method is called by a client application (e.g. managedomain), on an Admin Node Manager "
            + "when a new instance is being created.")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    public ApiResponse<String[]> createCSR(@PathParam("groupID") String groupID, @DefaultValue("8080") @QueryParam("servicesPort") int servicesPort,
                                 @DefaultValue("sha256") @QueryParam("signAlg") String signAlg,                                     
                                 CreateCSRRequestBody requestBody,
                                 @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) 
                                         throws WebApplicationException {

        assertThisIsAdminNodeManager();
        return createCSRInternal(groupID, servicesPort, signAlg, requestBody.keyPassphrase, requestBody.service, uriInfo, receivedHeaders, ApiUtil.getUsername(receivedHeaders));
    }
    
    private ApiResponse<String[]> createCSRInternal(String groupID, int servicesPort,                                     
            String signAlg, String keyPassphrase,
            com.fenlefen.api.topology.model.Service service,
            UriInfo uriInfo, HttpHeaders receivedHeaders, String username) 
                    throws WebApplicationException {
  
        // The service is validated before the lock is taken. A malformed request therefore fails
        // without blocking other writers.
        this.assertServiceIsValid(service);
        this.assertServiceNameIsValid(service);
        
        this.lockAPIForWriting();
        
        debugSectionStart("Creating CSR for Service '" + service.getName() + "' in Group [" + groupID + "] in Topology {");
        
        try {
            Topology copyTopology = this.getTopology();
            // Ensure host is valid
            Host host = copyTopology.getHost(service.getHostID());
            
            if (host == null)
                this.throwHostDoesNotExistException(service.getHostID());

            Group group = copyTopology.getGroup(groupID);

            // Ensure group exists
            if (group == null)
                this.throwGroupDoesNotExistException(groupID);

            this.validateNewServiceRequest(service, group, host, servicesPort, copyTopology);
            
            // The type check comes after the port and group validation. A request with both
            // problems is therefore reported with the validation error first.
            if (service.getType() != ServiceType.gateway)
                throwValidationError("CSRs can only be generated in a Node Manager for a gateway", com.fenlefen.api.topology.model.Service.class);
            
            // Service ID may be specified if coming from an API client (managedomain). CSR (Certificate Sign Requests) are 
            // initiated from the API client, so it needs to know the ID of the instances that it wants to create on a
            // Host before it creates the CSR.
            if (service.getId() != null) {
                // Same rule as for hosts: a supplied gateway ID must be unused, and it is then
                // reserved so that no generated ID can take it.
                if (copyTopology.getService(service.getId()) != null)
                    throwIdAlreadyUsedException(service.getId(), EntityType.Gateway);
                
                // Add an entry into the member variable to indicate that this ID is reserved so it
                // will not be generated by other operations
                copyTopology.reserveId(EntityType.Gateway, service.getId());
            }
            else {
                service.setId(copyTopology.generateID(EntityType.Gateway));
            }
            
            List<String> subjectAlternativeNames = new ArrayList<>();
            // There is a single subject alternative name, written in "name = value" form from the
            // host name. For example, a host named gw1 gives "DNS.1 = gw1".
            subjectAlternativeNames.add("DNS.1 = " + host.getName());
                        
            String csr = null;
            // The host decides where the private key and CSR are made. For a remote host, that
            // host's Node Manager creates them. Otherwise this Node Manager creates them itself.
            boolean serviceIsForRemoteHost = TopologyUtil.isRemoteHost(host, copyTopology);

            if (serviceIsForRemoteHost) {
                csr = createRemoteCSR(host, service, group, 
                        subjectAlternativeNames, signAlg, keyPassphrase, copyTopology, 
                        receivedHeaders).getResult();
            } else {
                csr = this.nmInternalCreateCSR(service, 
                                               groupID, 
                                               group.getName(), 
                                               host.getId(),
                                               subjectAlternativeNames,
                                               signAlg,
                                               keyPassphrase);
            }

            // The service itself is not added to the topology here. What gets propagated is the ID
            // reservation or generation, which keeps later operations from generating the same ID.
            propagateTopologyChange(copyTopology, receivedHeaders);

            if (Trace.isDebugEnabled())
                Trace.debug("Created CSR for service '" + service.getName() + "' [" + service.getId() + 
                            "] in Group '" + group.getName() + "' [" + group.getId() + "] on Host '" + 
                            host.getName() + "' [" + host.getId() + "] to Topology");
            
            // The order of this array is part of the contract. Index 0 holds the CSR text and
            // index 1 holds the service ID that was reserved or generated. createService reads
            // both by position.
            String[] apiResponse = new String[2];
            apiResponse[0] = csr;
            apiResponse[1] = service.getId();
            
            return new ApiResponse<String[]>(apiResponse);
            
        } catch (Throwable t) {
            // Validation errors raised inside the lock pass through with their own status.
            // Anything else becomes a 500.
            throw wrapThrowable(t);
        } finally {
            debugSectionEnd("} completed creating CSR for '" + service.getName() + "' in Topology");  
            unlockAPIForWriting();
        }
    }
    
    /**
     * Asks the Node Manager on a remote host to create the private key and CSR for the
     * instance, and returns the CSR.
     * @return the CSR
     * @throws WebApplicationException 
     */
    private ApiResponse<String> createRemoteCSR(Host host, 
                                  com.fenlefen.api.topology.model.Service instance, 
                                  Group group, 
                                  List<String> subjectAlternativeNames,
                                  String signAlg,
                                  String keyPassphrase,
                                  Topology copyTopology,
                                  HttpHeaders receivedHeaders)
                                          throws WebApplicationException {
        com.fenlefen.api.topology.model.Service nodeManager = getRemoteNodeManagerForHost(host, copyTopology);

        Trace.info("Ask remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId() + "' " + "to create private key and CSR for '" + instance.getName() + "' '" + instance.getId() + "'");

        String nodeManagerServiceID = nodeManager.getId();
        String path = "api/topology/diskinstance/instance/csr";                        

        // The parameters are built in a fixed order, and each value goes through encodeParam. With
        // one alternative name the result looks like
        // groupID=<id>&groupName=<name>&hostID=<id>&subjAltName=<san>&signAlg=<alg>. Each
        // additional name adds another subjAltName pair.
        String queryParams = 
            "groupID" + "=" + encodeParam(group.getId());
        queryParams += "&" + "groupName" + "=" + encodeParam(group.getName());
        queryParams += "&" + "hostID" + "=" + encodeParam(host.getId());
        
        for (String name : subjectAlternativeNames)
          queryParams += "&" + "subjAltName" + "=" + encodeParam(name);
        
        queryParams += "&" + "signAlg" + "=" + encodeParam(signAlg);

        Response response = RouterService.getInstance().processServicePut(nodeManagerServiceID, 
                 path, 
                 queryParams, 
                 new ApiData(new CreateCSRRequestBody(instance, keyPassphrase)), 
                 ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));

         // Only an exact 200 is accepted. Any other status, including other 2xx codes, is reported
         // as a failure to get the CSR, together with the remote error details.
         if (response.getStatus() != 200)
             ApiUtil.throwWebApplicationException(response, "Failed to get CSR for '" + instance.getName() + "' '" + instance.getId() + 
                     "' from remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId() +  "'. "
                     + "Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus()
                     + ". Remote Node Manager error details: ");

         try {
             // A 200 response whose body cannot be parsed into an ApiResponse of String still
             // fails. The error is logged and the caller gets a 500.
             String result = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<String>>() {}, String.class);
            return new ApiResponse<String>(result);

         } catch (Exception e) {
             // Check result and throw exception if there is a problem
             Trace.error(e);
             ServerError error = new ServerError("Failed to read CSR returned from remote node manager. Error: " + e.getMessage());
             Trace.error(error.getMessage());
             throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());                 
         }
    }

    /**
     * Validates the new service request 
     * @param service the new service to use when running tests
     * @param group the group on which running tests
     * @param host the host on which running tests
     * @param servicesPort the port used by EVERY API Gateway instance
     * @throws WebApplicationException
     */
    private void validateNewServiceRequest(com.fenlefen.api.topology.model.Service service, Group group, Host host, int servicesPort,
                                                       Topology copyTopology) throws WebApplicationException {

        // A group holds services of a single type. For example, a gateway cannot join a group that
        // already contains a Node Manager.
        if (group.getServicesOfOtherType(service.getType()).size() > 0)
            throwValidationError("Cannot add a service of type '" + service.getType() + 
                          "' to Group '" + group.getName() + "' [" + group.getId() + "]", com.fenlefen.api.topology.model.Service.class);

        // First, ensure service does not conflict with any other attributes
        if (group.getServiceByName(service.getName()) != null)
            throwValidationError("Service '" + service.getName() + "' already exists in Group '" + 
                          group.getName() + "' [" + group.getId() + "]", com.fenlefen.api.topology.model.Service.class);

        // Both ports must be free on the target host and must differ from each other. For example,
        // management port 8085 with the default services port 8080 passes only if neither port is
        // already taken on that host.
        if (copyTopology.portUsedBy(service.getHostID(), service.getManagementPort()) != null)
            throwValidationError("Port '" + service.getManagementPort() + "' is already in use on Host '" + host.getName() + "'", com.fenlefen.api.topology.model.Service.class);

        if (copyTopology.portUsedBy(service.getHostID(), servicesPort) != null)
            throwValidationError("Port '" + servicesPort + "' is already in use on Host '" + host.getName() + "'", com.fenlefen.api.topology.model.Service.class);

        // Checking the two ports against each other catches the case the lookups above cannot see:
        // both ports are free, but they are the same number.
        if (servicesPort == service.getManagementPort())
            throwValidationError("Management and services ports cannot be the same", com.fenlefen.api.topology.model.Service.class);
    }
    

    
    /**
     * This method is used to to create a signed certificate for an API Gateway server instance or Node Manager.
     * It uses the CSR request data generated in the {@link#createCSR} method, and signs it using the domain private 
     * key which resides in an Admin Node Manager. If this Admin Node Manager does not sign certificates, the other
     * tagged Admin Node Managers are asked to sign it.
     * 
     * @param csr Certificate Sign Request
     * @param signAlg SHA algorithm used to sign request
     * @return The signed certificates.
     * @throws WebApplicationException 
     */
    @Path("/services/sign")
    @POST 
    @EmtDisabled
    @Summary(value = "Create a signed certificate for SSL communications")
    @Description(value = "Create a signed certificate for SSL communications")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    public ApiResponse<String[]> signCSR(@QueryParam("csr") String csr,     
            @DefaultValue("sha256") @QueryParam("signAlg") String signAlg,
            @DefaultValue("true") @QueryParam("tryRemoteANMs") boolean tryRemoteANMs,
            SignCSRRequestBody requestBody,             
            @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) 
                    throws WebApplicationException {
        assertThisIsAdminNodeManager();
        
        Topology copyTopology = this.getTopology();
        
        if (isThisNodeManagerSigningCertificates()) {
            // Local signing is attempted only when this manager signs certificates. An exception
            // from it is not caught here, so a failure in local signing does not fall back to the
            // remote managers.
            String[] certificates = signCertificate(csr, signAlg, requestBody.domainPassphrase);
            return new ApiResponse<String[]>(certificates);
        }        
        
        // Ask the other Admin Node Managers to sign the CSR
        if (tryRemoteANMs) {
        	List<com.fenlefen.api.topology.model.Service> otherAdminNodeManagers = nonLocalTaggedAdminNodeManagers(copyTopology);
        	for (com.fenlefen.api.topology.model.Service adminNodeManager : otherAdminNodeManagers) {
        		ApiResponse<String[]> certResponse = signCSRRemotely(adminNodeManager, csr, signAlg, requestBody.domainPassphrase, receivedHeaders);
        		
        		// A null result means this manager answered with a non-200 status or with a body
        		// that could not be read. The loop then moves on to the next manager, and the
        		// first readable result is returned without contacting the rest.
        		if ( certResponse != null ) {
        			return certResponse;
        		}
        	}
        }
        
        // This is reached when local signing does not apply and either tryRemoteANMs is false,
        // there are no other tagged managers, or every one of them failed. All of these cases
        // produce the same 500 response.
        ApiError error = new ServerError("Failed to sign CSR for service. None of the available Admin Node Managers have the domain private key, or were able to unlock it with provided passphrase.");
        Trace.error(error.getMessage());
        throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());        
    }
    
    /**
     * Method to retrieve all non local tagged Admin Node Managers from the topology.
     * @param topology the topology to search
     * @return A list containing all tagged Admin Node Managers, excluding the current nodemanager.
     */
    public List<com.fenlefen.api.topology.model.Service> nonLocalTaggedAdminNodeManagers(Topology topology) {
    	List<com.fenlefen.api.topology.model.Service> adminNodeManagers = topology.taggedAdminNodeManagers();
        
    	com.fenlefen.api.topology.model.Service localNodeManager = topology.getService(Service.getInstance().getID());
    	// The local Node Manager is removed by equality. When it has no entry in the topology, the
    	// list is returned without any removal.
    	adminNodeManagers.remove(localNodeManager);
        
        return adminNodeManagers;
    }
    
    /**
     * Generate the signed certificate remotely
     */
    private ApiResponse<String[]> signCSRRemotely(com.fenlefen.api.topology.model.Service adminNodeManager,                                          
                                       String csr,                                          
                                       String signAlg,
                                       String domainPassphrase,
                                       HttpHeaders receivedHeaders)
                                         throws WebApplicationException {

        String adminNodeManagerId = adminNodeManager.getId();

        String path = "api/topology/services/sign";                        

        // The CSR travels as a query parameter, while the domain passphrase goes in the request
        // body.
        String queryParams = "csr" + "=" + encodeParam(csr);
        queryParams += "&" + "signAlg" + "=" + encodeParam(signAlg);
        // The forwarded request always carries tryRemoteANMs=false, so the receiving Admin Node
        // Manager signs only with its own key and never forwards the CSR again. Without this, a
        // manager that cannot sign would ask the others in turn, and the requests could go on
        // bouncing between managers.
        queryParams += "&" + "tryRemoteANMs=false"; 

        
        Trace.info("Calling remote Admin Node Manager '" + adminNodeManager.getName() + "' '" + adminNodeManager.getId() +  "' to sign the CSR");
        
        Response response = RouterService.getInstance().processServicePost( 
    			adminNodeManagerId, 
    			path, 
    			queryParams, 
    			new ApiData(new SignCSRRequestBody(domainPassphrase)),
    			ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));

        // A failure here does not throw. Returning null lets signCSR go on to the next manager.
        if (response.getStatus() != 200) {
            Trace.info("Remote Node Manager '" + adminNodeManager.getName() + "' '" + adminNodeManagerId + "' failed to sign CSR.");
            return null;
        }

        try {
        	String[] result = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<String[]>>() {}, String[].class);
            return new ApiResponse<String[]>(result);

        } catch (Exception e) {
            Trace.info("Failed to read certificate returned from remote node manager.");
            Trace.info(e);
            return null;
        }        
    }
    
    /**
     * Generate and return a unique ID for the specified entity. The topology is also 
     * saved and the new ID will be included in the update, this is to avoid
     * concurrent access where the same ID is generated twice.
     * @param type the entity type
     * @return the unique id
     */
    @Path("/id")
    @GET
    @EmtDisabled
    @Summary(value = "Get the next topology id of a certain type")
    @Description(value = "Get the next host, group, gateway, or node manager id in the topology and return it. This results in a topology update."
                 + "This is used before the CSR (Certificate Sign Request) is generated in managedomain, when Node Managers "
                 + "are being added to a domain.")
    @ApiOperation(value="modify")
    public ApiResponse<String> getNextTopologyId(@QueryParam("type") EntityType type, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
        assertThisIsAdminNodeManager();

        this.lockAPIForWriting();
        
        
        try {
            // The new ID is propagated straight away through the topology field itself, so a later
            // request cannot be given the same ID. The write lock is held for both steps.
            String nextId = generateTopologyEntityID(type);
            propagateTopologyChange(topology, receivedHeaders);
            return new ApiResponse<>(nextId);
        } finally {
            unlockAPIForWriting();
        }
    }

    /**
     * This method is called by a client application (e.g. managedomain), on an Admin Node Manager when a new 
     * instance is being created. A CSR is created and signed, and the new service is then added to the Topology
     * with the signed certificates.
     * 
     * @param groupID the groupID with which to register service
     * @param servicesPort the port on which the InstanceConfiguration will run
     * @param signAlg the algorithm used to sign the CSR
     * @param requestBody the Service being added and its passphrases
     * @return the new CREATED service
     * @throws WebApplicationException 
     */
    @Path("/services/{groupID}")
    @POST 
    @EmtDisabled
    @Summary(value = "Adds a service (e.g. API Server instance) to the Topology")
    @Description(value = "This method adds a service to the Topology. A service is an API Server instance, or Node Manager."
             + "When a new API Server instance is added, new files will be created on disk for the new instance."
             )
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    public Response createService(@PathParam("groupID") String groupID, 
            @DefaultValue("8080") @QueryParam("servicesPort") int servicesPort,
            @DefaultValue("sha256") @QueryParam("signAlg") String signAlg,                                  
            CreateServiceRequestBody requestBody,
            @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) 
                    throws WebApplicationException {
        
        // This runs three steps in sequence: create the CSR, sign it (trying remote managers),
        // then add the service together with the certificates. Each step takes and releases the
        // write lock inside its own call. An exception in any step ends the request, and the
        // earlier steps are not rolled back.
        String[] createCSRResponse = createCSR(groupID, servicesPort, signAlg, new CreateCSRRequestBody(requestBody.service, requestBody.keyPassphrase), uriInfo, receivedHeaders).getResult();
        String csr =  createCSRResponse[0];
        
        // Get the service ID as it will be assigned when persisting
        String serviceID = createCSRResponse[1];
        
        // The ID comes from the CSR step, where it was reserved or generated and then propagated.
        // Setting it here makes the service persisted below use the same ID as the one named in
        // the CSR.
        requestBody.service.setId(serviceID);
        
        String[] certificates = signCSR(csr, signAlg, true, new SignCSRRequestBody(requestBody.domainPassphrase), uriInfo, receivedHeaders).getResult();

        return createService(groupID, servicesPort, Arrays.asList(certificates), 
        		new CreateServiceWithCertRequestBody(requestBody.service, requestBody.passphrase, requestBody.keyPassphrase, requestBody.initFirstGatewayWithYaml), 
        		uriInfo, receivedHeaders);
    }
    
    /**
     * This method is called by a client application (e.g. managedomain), on an Admin Node Manager when a new 
     * instance is being created. This method adds the new service to the Topology and ensures that the 
     * required remote disk files are created.
     * 
     * @param groupID the groupID with which to register service
     * @param servicesPort the port on which the InstanceConfiguration will run
     * @param certificates the certificates used to run the service
     * @param requestBody the Service being added and its passphrases
     * @return the new CREATED service
     * @throws WebApplicationException 
     */
    @Path("/services/{groupID}/withcert")
    @POST 
    @EmtDisabled     
    @Summary(value = "Adds a service (e.g. API Server instance) to the Topology")
    @Description(value = "This method adds a service to the Topology. A service is an API Server instance, or Node Manager. "
                 + "When a new API Server instance is added, new files will be created on disk for the new instance."
                 + "The certificates for the new instance or Node Manager are passed to this method. The certificate has "
                 + "been signed either by 1) an Admin Node Manager with the domain private key, or, 2) managedomain "
                 + "using a user-provided domain private key, or 3) an external CA that was sent the CSR (Certificate Sign "
                 + "Request) generated in a previous API call.") 
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    public Response createService(
    		@PathParam("groupID") String groupID, 
            @DefaultValue("8080") @QueryParam("servicesPort") int servicesPort,
            @QueryParam("certificate") List<String> certificates,                             
    		CreateServiceWithCertRequestBody requestBody,
    	    @Context UriInfo uriInfo, @Context HttpHeaders headers) 
    				throws WebApplicationException {
        
    	this.assertThisIsAdminNodeManager();
        
        this.assertServiceIsValid(requestBody.service);
        this.assertServiceNameIsValid(requestBody.service);
        // Ownership of the group lock is checked before the API write lock is taken. A caller who
        // does not hold the group lock is rejected without blocking other writers.
        this.assertRequestorOwnsGroupLock(groupID, headers);
        
        this.lockAPIForWriting();

        debugSectionStart("Adding Service '" + requestBody.service.getName() + "' in Group [" + groupID + "] to Topology {");

        try {
            String username = ApiUtil.getUsername(headers);
            // The returned service replaces the request's copy. The audit entry, Location header
            // and response body all describe the service as it was persisted.
            requestBody.service = this.validateAndPersistNewService(groupID, servicesPort, requestBody.service, certificates, 
            		requestBody.passphrase, requestBody.keyPassphrase, headers, username, requestBody.initFirstGatewayWithYaml);

            Group group = this.getGroupForID(groupID);
            
            this.auditServiceCreated(headers, group, requestBody.service);
            
            return Response.created(uriInfo.getAbsolutePathBuilder().path(requestBody.service.getId()).build())
                    .entity(new ApiResponse(requestBody.service))
                    .build();
            
        } catch (Throwable t) {
        	throw wrapThrowable(t);
        } finally {
            debugSectionEnd("} completed adding Service '" + requestBody.service.getName() + "' to Topology");  
            unlockAPIForWriting();
        }
    }
   
    
    @Path("/services/{groupID}")
    @GET
    @Summary(value = "Get all services in a group")
    @Description(value = "Get all services in the group specified by groupID.")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="read")
    public ApiResponse<Collection<com.fenlefen.api.topology.model.Service>> getServices(@PathParam("groupID") String groupID) {
        return new ApiResponse<>(this.getGroup(groupID).getResult().getServices());
    }
    
    @Path("/services/{groupID}/{serviceID}")
    @GET
    @Summary(value = "Get the service specified by serviceID from the group specified by groupID.")
    @Description(value = "Get a service with an id of serviceID in group with id of groupID from the topology.")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="read")
    public ApiResponse<com.fenlefen.api.topology.model.Service> getService(@PathParam("groupID") String groupID, 
                                                              @PathParam("serviceID") String serviceID) {                                                              
        Group copyGroup = this.getGroup(groupID).getResult();
        com.fenlefen.api.topology.model.Service service = copyGroup.getService(serviceID);
        
        if (service == null)
            this.throwServiceDoesNotExistException(groupID, serviceID);
            
        return new ApiResponse<>(service);
    }

    /**
     * Updates a service's name, tags, port or scheme. The instance files on disk are changed only
     * when the name or management port changes.
     */
    @Path("/services/{groupID}")
    @PUT
    @EmtDisabled
    @Summary(value = "Update a service name, tags, management port, etc")
    @Description(value = "This method may be used to update a service's name, tags, management port, or scheme."
                 + "A service is an API Server instance, or Node Manager."
                 + "The id or type cannot be updated.")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    public Response updateService(@PathParam("groupID") String groupID, com.fenlefen.api.topology.model.Service service, 
                                  @Context UriInfo uriInfo, @Context HttpHeaders headers) 
                                         throws WebApplicationException {
        this.assertThisIsAdminNodeManager();
        this.assertServiceIsValid(service);
        this.assertServiceNameIsValid(service);
        this.assertRequestorOwnsGroupLock(groupID, headers);
        
        this.lockAPIForWriting();
        
        debugSectionStart("Updating Service [" + service.getId() + "] in Group [" + groupID + "] in Topology {");
        
        try {
            Topology copyTopology = this.getTopology();
            Group group = copyTopology.getGroup(groupID);
            
            if (group == null)
                this.throwGroupDoesNotExistException(groupID);
            
            com.fenlefen.api.topology.model.Service existingService = group.getService(service.getId());
            
            if (existingService == null)
                this.throwServiceDoesNotExistException(groupID, service.getId());
           
            Host host = copyTopology.getHost(existingService.getHostID());
            
            if (host == null)
                this.throwHostDoesNotExistException(existingService.getHostID());
            
            if (Trace.isDebugEnabled())
                Trace.debug("processing service '" + existingService.getName() + "' [" + service.getId() + 
                            "] in Group '" + group.getName() + "' [" + group.getId() + "] on Host '" + 
                            host.getName() + "' [" + host.getId() + "]");
            
            // The host and type of an existing service are fixed. Moving a service to another
            // host, or changing its type, goes through delete and create instead.
            if (!existingService.getHostID().equals(service.getHostID()))
                throwValidationError("Cannot update Host from '" + existingService.getHostID() + "' to '" + 
                                              service.getHostID() + "' for Service '" + service.getName() + 
                                              "' in group '" + groupID + "'", com.fenlefen.api.topology.model.Service.class);
            
            if (!existingService.getType().equals(service.getType()))
                throwValidationError("Cannot update Type from '" + existingService.getType() + "' to '" + 
                                              service.getType() + "' for Service '" + service.getName() + 
                                              "' in group '" + groupID + "'", com.fenlefen.api.topology.model.Service.class);
            
            com.fenlefen.api.topology.model.Service otherService = copyTopology.portUsedBy(service.getHostID(), service.getManagementPort());
            
            // The port may be held by this same service, so resubmitting the current management
            // port is accepted. Any other holder of the port on the host is rejected.
            if (otherService != null && !otherService.equals(service))
                throwValidationError("Port '" + service.getManagementPort() + 
                                              "' is already in use on Host '" + service.getHostID() + 
                                              "' by Service '"+ otherService.getId() + "'", com.fenlefen.api.topology.model.Service.class);

            // If the name or management port has changed, the instance files on disk need to be updated
            if (!service.getName().equals(existingService.getName()) || 
                service.getManagementPort() != existingService.getManagementPort()) {
                
                boolean serviceIsOnRemoteHost = TopologyUtil.isRemoteHost(host, copyTopology);
                                
                if (serviceIsOnRemoteHost) {
                    // The remote Node Manager updates the instance files on its host. For a local
                    // instance, this Node Manager updates them, and receives the previous entry so
                    // it can compare old and new.
                    this.updateRemoteDiskInstance(host, service, -1, group, copyTopology, headers);
                }                    
                else {
                    this.nmInternalUpdateDiskInstance(existingService, service, -1, groupID, group.getName(), copyTopology, headers);
                }            
            }            
            
            // The stored entry is replaced by the submitted object. Fields not checked above, such
            // as tags and scheme, are taken from the request.
            group.removeService(service.getId());
            group.addService(service);

            this.propagateTopologyChange(copyTopology, headers);
            this.auditServiceUpdated(headers, group, service);
            
            return Response.ok(uriInfo.getAbsolutePathBuilder().path(service.getId()).build())
                    .entity(new ApiResponse(service))
                    .build();
            
        } catch (Throwable t) {
            throw wrapThrowable(t);
        } finally {
            debugSectionEnd("} completed updating Service '" + service.getName() + "' [" + service.getId() + "] in Topology");  
            unlockAPIForWriting();
        }
    }

    /**
     * Removes a service from its group. For gateways, the instance files can also be deleted
     * locally or on the remote host.
     */
    @Path("/services/{groupID}/{serviceID}")
    @DELETE
    @EmtDisabled
    @Summary(value = "Delete a service from the topology.")
    @Description(value = "Delete a service from the topology.") 
    @ApiOperation(value="modify")
    public Response deleteService(@PathParam("groupID") String groupID, @PathParam("serviceID") String serviceID, 
    		@DefaultValue("true") @QueryParam("deleteDiskInstance") boolean deleteDiskInstance,
    		@DefaultValue("true") @QueryParam("propagateTopology") boolean propagateTopology,
    		@Context UriInfo uriInfo,
		       @Context HttpHeaders headers) throws WebApplicationException {
        assertThisIsAdminNodeManager();
        assertRequestorOwnsGroupLock(groupID, headers);
        
        
        lockAPIForWriting();
        
        debugSectionStart("Removing Service [" + serviceID + "] in Group [" + groupID + "] from Topology {");
        
        try {
            Topology copyTopology = this.getTopology();
            
            Group group = copyTopology.getGroup(groupID);
            
            if (group == null)
                this.throwGroupDoesNotExistException(groupID);
            
            // The service is looked up within the group found by groupID above. The removal
            // below is made on that group.
            com.fenlefen.api.topology.model.Service service = group.getService(serviceID);
            
            if (service == null)
                this.throwServiceDoesNotExistException(groupID, serviceID);
            
            if (Trace.isDebugEnabled())
                Trace.debug("processing Service '" + service.getName() + "' [" + serviceID + 
                            "] in Group '" + group.getName() + "' [" + groupID + "]");
            
            // Check whether this service can be removed
            this.assertServiceRemovable(service, headers);
            
            String localNodeManagerId = Service.getInstance().getID();
            Host host = copyTopology.getHost(service.getHostID());
            
            // Remove directories for servers which resides on remote hosts
            if (service.getType() != ServiceType.nodemanager) {
            	if (deleteDiskInstance) {
	                // The count includes the service being deleted. A result of 1 therefore means
	                // it is the last gateway of this group on this host. For example, two gateways
	                // of the group on the host give false, so the group's archives on that host
	                // are kept for the remaining one.
	                boolean deleteLocalGroupArchives = copyTopology.getServicesOnHostInGroup(host.getId(), groupID, ServiceType.gateway).size() == 1;
	
	                if (TopologyUtil.isRemoteHost(host, copyTopology))
		                deleteRemoteDiskInstance(host, service, group, deleteLocalGroupArchives, copyTopology, headers);
	                else
		                // Remove directories for servers which resides on the local host
		                nmInternalDeleteDiskInstance(serviceID, service.getName(), groupID, group.getName(), deleteLocalGroupArchives, headers);
            	}
            }
            else {
                // A Node Manager can be removed only after every gateway on its host is gone. This
                // Node Manager can never remove its own entry.
                if (copyTopology.getServicesOnHost(service.getHostID(), ServiceType.gateway).size() > 0)
                    throwValidationError("Cannot delete Node Manager '" + service.getName() + 
                                         "' [" + serviceID + "] as Gateways are running on the host", Host.class);
                
                if (serviceID.equals(localNodeManagerId))
                    throwValidationError("Cannot delete Node Manager '" + service.getName() + 
                            "' [" + serviceID + "] as it is this Node Manager's topology entry", Host.class);
            }
            
	        // Remove from Group
	        group.removeService(serviceID);
	        
            // When propagateTopology is false, this call does not propagate the removal. The audit
            // entry below is written in either case.
            if (propagateTopology)
            	// Propagate topology change and persist to disk on this and all NMs in domain
             	this.propagateTopologyChange(copyTopology, headers);
            
            // Audit successful operation  
            this.auditServiceDeleted(headers, group, service);
            
            return ApiUtil.createNoContentResponse();
        } catch (Throwable t) {
            throw wrapThrowable(t);
        } finally {
            debugSectionEnd("} completed removing Service '" + serviceID + "' in Group '" + groupID + "' from Topology");  
            unlockAPIForWriting();
        }
    }
    
    @Path("/hosts/id")
    @GET
    @Summary(value = "Get a host id.")
    @Description(value = "Get a host id.")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="read")
    public ApiResponse<String> getHostID(@QueryParam("hostName") String hostName) {
        synchronized (topology) {
            Host host = null;
            
            // Unlike getHost, this match ignores case, and it resolves to this Node Manager's host
            // through getLocalhostID. Other names are looked up by host name, not by ID.
            if (hostName.equalsIgnoreCase("localhost"))
                host = topology.getHost(this.getLocalhostID());
            else
                host = topology.getHostByName(hostName);

            if (host == null)
                this.throwHostDoesNotExistException(hostName);
            
            return new ApiResponse<>(host.getId());
        }
    }

    /**
     * Resolves a service name to its ID within one group, while holding the topology monitor.
     */
    @Path("/services/id/{groupID}")
    @GET
    @Summary(value = "Get a service id.")
    @Description(value = "Get a service id.")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="read")
    public ApiResponse<String> getServiceID(@PathParam("groupID") String groupID, @QueryParam("serviceName") String serviceName) {
        synchronized (topology) {
            Group group = topology.getGroup(groupID);

            if (group == null)
                this.throwGroupDoesNotExistException(groupID);
            
            com.fenlefen.api.topology.model.Service service = group.getServiceByName(serviceName);
            
            if (service == null)
                this.throwServiceDoesNotExistException(groupID, serviceName);
            
            return new ApiResponse<>(service.getId());
        }
    }
    
    /**
     * Reports whether a gateway is running by asking it for its monitoring summary.
     */
    @Path("/services/status/{groupID}/{serviceID}")
    @GET
    @Summary(value = "Get the status of the specified service.")
    @Description(value = "Get the status of the specified service.")
    @ApiOperation(value="read")
    public Response getGatewayStatus(@PathParam("groupID") String groupID, @PathParam("serviceID") String serviceID,
                                     @Context HttpHeaders receivedHeaders) throws WebApplicationException {
        try {
            Topology copyTopology = this.getTopology();            
            Group group = copyTopology.getGroup(groupID);
            
            if (group == null)
                this.throwGroupDoesNotExistException(groupID);
            
            com.fenlefen.api.topology.model.Service service = group.getService(serviceID);
            
            if (service == null)
                this.throwServiceDoesNotExistException(groupID, serviceID);
            
            // The host must still exist in the topology before the gateway is contacted. The
            // request is routed by service ID, not by host.
            Host host = copyTopology.getHost(service.getHostID());
            if (host == null) {
                this.throwHostDoesNotExistException(service.getHostID());
            }
            
            // Request the monitoring summary from the gateway to check it is running
            String path = "api/monitoring/summary";                        
            Response response=RouterService.getInstance().processServiceGet(
                        service.getId(), 
                        path, 
                        null, 
                        ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));

            // Only an exact 200 from the gateway's monitoring summary counts as running. A running
            // gateway answers 204 with no body. Any other status gives a bare 500.
            if (response.getStatus() == 200){
                Trace.info("Gateway '" + service.getName() + "' [" + service.getId() + "] is running");
                return ApiUtil.createNoContentResponse();
            }
            else{
                Trace.info("Gateway '" + service.getName() + "' [" + service.getId() + "] is NOT running");
                return Response.serverError().build();
            }
        } catch (Throwable t) {
            throw wrapThrowable(t);
        }        
    }
    
    /**
     * Returns the Topology version (contains a version, and some data related to the timestamp and the topology being last changed).
     * @return  the Topology version (the version and timestamp fields )
     */    
    @Path("/version")
    @GET    
    @Summary(value = "Get the Topology version.")
    @Description(value = "Returns the the topology version (version and timestamp) as the result on a successful operation")
    @Produces(MediaType.APPLICATION_JSON)
    @ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
    @Returns( value = TopologyVersion.class)
    @ApiOperation(value="read")
    public ApiResponse<TopologyVersion> getVersion() {
    	
    	Topology copyTopology;
    	// Only the clone is taken under the lock. The version is then read from the clone, outside
    	// the lock.
    	synchronized(this.topology) {
        	copyTopology = (Topology)this.topology.clone();
    	}
        return new ApiResponse<TopologyVersion>(copyTopology.getTopologyVersion());
    }
    
   
    
    public void throwServiceDoesNotExistException(String groupID, String serviceID) 
                                                                     throws WebApplicationException {
        // A missing service is answered with 404, and the body names both the group ID and the
        // service ID.
        ApiError error = new ValidationError("Service '" + serviceID + "' in Group '" + groupID + "' does not exist");
        Trace.error(error.getMessage());
        throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build()); 
    }
    
    
    @Path("/merge")
    @POST 
    @EmtDisabled
    @Summary(value = "Merges a snippet of a Topology into the main Domain Topology")
    @Description(value = "Used to merge a snippet of a Topology or a Host specific topology into the Domain Topology. "
                + "The main use is to re-add a Host which may have temporarily removed from the Topology (either due to "
                + "Host or Network failure). Note that it is assumed that Topology snippet being merged refereces "
                + "Hosts, Groups and Instances which have allready been configured and established previously. No disk "
                + "changes are made when loading this change.")
    @ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR), @ResponseCode(Response.Status.CONFLICT)})
    @Returns( value = Topology.class)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    public ApiResponse<Topology> addTopologyGraft(Topology hostTopology, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {
  
    	// The graft is merged into a new topology by a fresh controller. The merged result is then
    	// applied with the two calls below.
    	TopologyController tc = new TopologyController();

        Topology newTopology = tc.addTopologyGraft(hostTopology);
    	
       	// Both calls receive the same merged topology and differ only in the third argument, false
       	// first and then true. The response returns newTopology as merged, not a topology read
       	// back after the calls.
       	this.setTopology(newTopology, true, false, true);
       	
       	this.setTopology(newTopology, true, true, true);

    	return new ApiResponse<Topology>(newTopology);
    }

    
    
    
    // DOMAIN STATUS APIS

    /**
     * This method returns the state of the Node Managers in the domain (Status of the last update). If the refresh flag
     * is asserted, force a refresh of all Node Managers instead of loading the last update.
     */    
    @Path("/domainStatus")
    @GET 
    @EmtDisabled

    @Summary(value = "Returns the Status of All NodeManagers in the domain.")
    @Description(value = "Returns the state of the Node Managers in the domain, giving their installed topology version and admin user store version (if applicable)."
      + " Shows overall status of the domain, i.e. if all Node Managers can be contacted and are up to date.")
    @Parameters(value = {@Parameter(value = "refresh", type = Parameter.Type.query,
        required = false, description = "Set the refresh parameter to true will contact each NM for update. Otherwise the latest DomainStatus is returned. Default is true.")})
    @Produces(MediaType.APPLICATION_JSON)
    @ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
    @Returns( value = DomainStatus.class)
    @ApiOperation(value="read")
    public ApiResponse<DomainStatus> getDomainStatus(@DefaultValue(value = "true") @QueryParam("refresh") boolean refresh) {    	
    	    	
    	DomainStatusController c = new DomainStatusController();
       	
       	// Load previously stored status
       	DomainStatus status = c.loadFromDisk();
       	
       	// With refresh false, the status last stored on disk is returned as it is. The default is
       	// true, which refreshes that stored status before returning it.
       	if (refresh) {
           	status = c.refreshDomainStatus(status);	        	
       	}
       	    	
    	return new ApiResponse<DomainStatus>(status);
    }

    /**
     * Shows the FIPS mode status for the domain
     */    
    @Path("/fips")
    @GET 
    @Summary(value = "Returns the FIPS mode status for the instance")
    @Description(value = "Returns the status of the FIPS mode for the Domain, the setting for the Instance, and the current running mode")
    @Produces(MediaType.APPLICATION_JSON)
    @ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
    @ApiOperation(value="fips_read")
    public ApiResponse<FipsStatus> getFipsStatus() {
    	FipsController c = new FipsController();
       	FipsStatus status = new FipsStatus();
       	
       	try {
			c.updateStatus(status);
		} catch (IOException e) {
			// A failure to read the FIPS state is answered with a 500 that carries the I/O error's
			// message.
			ApiUtil.throwWebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).build(), e.getMessage());
		}
       	    	
    	return new ApiResponse<FipsStatus>(status);
    } 
    
    /* Overrides for groups to set annotations only. 
     * These just forward to GroupService by overriding the method 
     */
    
    
    /**
     * Adds a group to the topology.
     * 
     * @param group the Group to add
     * @param uriInfo provides access to application and request URI information
     * @param headers Access to received HTTP headers and associated metadata.
     * 
     * @return the new Group name and id created.
     * 
     * @throws WebApplicationException
     */
    @Override
    @Path("/groups")
    @POST
    @EmtDisabled
    @Summary(value = "Adds an empty group to the Topology.")
    @Description(value = "This method adds an empty group to the topology."
                 + "No group-related files are written to the disk of any host in the domain "
                 + "until a new API Server instance is added to the group")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    public Response createGroup(Group group, @Context UriInfo uriInfo,@Context HttpHeaders headers) throws WebApplicationException {
        return super.createGroup(group, uriInfo, headers);
    }

    @Override
    @Path("/groups")
    @GET
    @Summary(value = "Get all groups in the Topology.")
    @Description(value = "Get all groups in the topology The group of Node Managers is also returned.")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="read")
    public ApiResponse<Collection<Group>> getGroups() {
        return super.getGroups();
    }

    @Override
    @Path("/groups/{groupID}")
    @GET
    @Summary(value = "Get the group specified by groupID")
    @Description(value = "Get the group specified by groupID from the topology.")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="read")
    public ApiResponse<Group> getGroup(@PathParam("groupID") String groupID) throws WebApplicationException {
        return super.getGroup(groupID);
    }

    /**
     * Updates a Group in the topology.
     * Note: a group may hold services, but if these are passed into this API they will be ignored. They may be 
     * added or deleted using POST and DELETE methods
     * 
     * @param group the updated Group. The services property passed is ignored.
     * @param uriInfo provides access to application and request URI information
     * @param headers Access to received HTTP headers and associated metadata.
     * 
     * @return The Response object containing any/no content to be carried along in the response back to the client, and any metadata.
     * @throws WebApplicationException
     */
    @Override
    @Path("/groups")
    @PUT
    @EmtDisabled
    @Summary(value = "Update a group's tags or name.")
    @Description(value = "This method may be used to update a group's tags, or name only."
                 + "If a new set of services is passed they will be ignored and the original services kept. A group's "
                 + "set of services is updated via POST /api/topology/services/{groupID} and DELETE /api/topology/groups/{groupID}."
                 + "The id cannot be updated.")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    public Response updateGroup(Group group, @Context UriInfo uriInfo,@Context HttpHeaders headers) throws WebApplicationException 
    {
        return super.updateGroup(group, uriInfo,  headers);
    }

    /**
     * Deletes a group from the topology.
     * 
     * @param groupID the ID of the group
     * @param deleteDiskGroup whether to delete file on disk
     * @param headers Access to received HTTP headers and associated metadata.
     *
     * @return The Response object for success or failure
     * 
     * @throws WebApplicationException
     */
    @Override
    @Path("/groups/{groupID}")
    @DELETE
    @EmtDisabled
    @Summary(value = "Delete the group specified by groupID")
    @Description(value = "Delete the group specified by groupID from the topology.") 
    @ApiOperation(value="modify")
    public Response deleteGroup(@PathParam("groupID") String groupID, 
    							@DefaultValue("true") @QueryParam(value = "deleteDiskGroup") boolean deleteDiskGroup,
                            @Context HttpHeaders headers) throws WebApplicationException {
        return super.deleteGroup(groupID, deleteDiskGroup, headers);
    }
    
    /**
     * Exclusively lock a group for editing from the API Server. Once a lock
     * is obtained, the user that obtained the lock is the only one who can edit the Group using 
     * the API Server. Only the same user who locked it, or an administrator who unlocks the Group to 
     * override the lock can do this through the API.
     *  
     * @param groupID the ID of the group
     * @param uriInfo provides access to application and request URI information
     * @param headers Access to received HTTP headers and associated metadata.
     * 
     * @return the lock information
     * @throws WebApplicationException
     */
    @Override
    @Path("/groups/{groupID}/lock")
    @POST
    @EmtDisabled
    @Summary(value = "Lock a Group for exclusive access.")
    @Description(value = "Lock a Group for exclusive access by a user. Once locked, only the "
                             + "locking user can deploy configuration to the Group or Server instances under the Group. Equally, only the "
                             + "locking user can modify the Group. Only the original locker can unlock the Group, or another user with "
                             + "sufficient privileges to force an unlock of the Group, usually a user with an Administrator role in their "
                             + "user privileges."
                             + "The lock which gets generated has the username and timestamp of when it was created and is a sub-object "
                             + "of the Group.")	
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="create_user_lock")
    public Response lock(@PathParam("groupID") String groupID,
    						  @Context UriInfo uriInfo, @Context HttpHeaders headers) throws WebApplicationException {
        return super.lock(groupID, uriInfo, headers);
    }
        
    
    /**
     * Unlocks a group locked for editing by the specified user. 
     * 
     * @param groupID the ID of the group
     * @param userID the user who locked the group for their own edits.
     * @param headers Access to received HTTP headers and associated metadata.
     * 
     * @return the lock information
     * @throws WebApplicationException
     */
    @Path("/groups/{groupID}/lock/{userID}")
    @DELETE
    @EmtDisabled
    @Summary(value = "Unlock a Group for exclusive access.")
    @Description(value = "Unlock a Group for exclusive access by a user. Only the original locker can unlock the Group, or another user with "
                       + "sufficient privileges to force an unlock of the Group, usually a user with an Administrator role in their " 
                       + "user privileges."
                       + "The userID specified should match the original locker ID and also must be the requesting user's authentication identity."
                       + " This means that a user cannot request an unlocking for another user.") 
    @ApiOperation(value="delete_user_lock")
    public Response unlockGroupForUser(@PathParam("groupID") String groupID,
    						 @PathParam("userID") String userID,
    						 @Context HttpHeaders headers) throws WebApplicationException {
    	// The userID must match the original locker. Passing null instead of a user ID, as unlock
    	// does, takes the forced-unlock path.
    	return super.unlockGroup(headers, groupID,userID);
    }
    
    /**
     * Forces the unlocking of a group irrespective of the original locker.
     * 
     * @param groupID the group to release a lock
     * @param headers Access to received HTTP headers and associated metadata.
     * 
     * @return the lock information
     * @throws WebApplicationException
     */
    @Override
    @Path("/groups/{groupID}/lock")
    @DELETE
    @EmtDisabled
    @Summary(value = "Force the unlocking of a Group irrespective of the original locker.")
    @Description(value = "Force the unlocking of a Group for exclusive access, irrespective of the original locker."
                       + " Typically only users with administrative access can call this, as defined in the RBAC configuration.") 
    @ApiOperation(value="delete_lock")
    public Response unlock(@PathParam("groupID") String groupID,
                                 @Context HttpHeaders headers) throws WebApplicationException {
    	return super.unlockGroup(headers, groupID, null);
    }
    
    
    /**
     * Get a group ID from its name.
     * 
     * @param groupName the name to search for
     * @return the ID for the group
     */
    @Override
    @Path("/groups/id")
    @GET
    @Summary(value = "Get a group id.")
    @Description(value = "Get a group id.")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="read")
    public ApiResponse<String> getGroupID(@QueryParam("groupName") String groupName) {
       return super.getGroupID(groupName);
    }
    
    
    /*
     *  EMT operations
     */

    /**
     * Registers an Externally Managed Gateway (E-Gateway) in the Topology. If the E-Gateway is already
     * registered, the registration is treated as a ping.
     * 
     * @param gatewayDetails
     * @param uriInfo
     * @param receivedHeaders
     * @return
     * @throws WebApplicationException
     */
    @Path("/emt/registergateway")
    @POST
    @EmtEnabled
    @Summary(value = "Register E-Gateway in the topology.")
    @Description(value = "Add E-Gateway to topology if it does not exist. A host and group are created as required."
    			+ " If already exists then this is an indication that the E-Gateway is still running.") 
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    public Response registerGateway(GatewayDetails gatewayDetails, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
    	Trace.debug("Register E-Gateway: " + gatewayDetails);
    	// Validation runs before the try block. Its WebApplicationException reaches the client
    	// unchanged and is never wrapped.
    	verifyRegistration(gatewayDetails);
    	try {
        	Response response;
	    		// A registration for a known instance ID is treated as a ping and answered with
	    		// 200 OK. A new instance is registered and answered with 201 Created, with a
	    		// Location header built from its service ID.
	    		if (!emtTopology.isGatewayRegistered(gatewayDetails.getInstanceID())) {    			
	        		com.fenlefen.api.topology.model.Service service = emtTopology.registerGateway(gatewayDetails, receivedHeaders);
	                
	                // Send back the E-Gateway object
	                response = Response.created(uriInfo.getAbsolutePathBuilder().path(service.getId()).build())
	                                    .entity(new ApiResponse(service))
	                                    .build();
	    		} 
	    		else {
	                // A gateway re-register is actually a repeated ping 
	    			emtTopology.gatewayPing(gatewayDetails);
	    			response = ApiUtil.createOKResponse();
	    		}
	        
	    		return response;
    	} catch (Throwable t) {
            throw wrapThrowableEmt(t);
        }
    }

    private void verifyRegistration(GatewayDetails gatewayDetails) {
    	// A registration needs the instance ID, group name, host address, image and product
    	// version. Deregistration needs only the instance ID.
    	if (gatewayDetails == null || 
    		gatewayDetails.getInstanceID() == null ||
    		gatewayDetails.getGroupName() == null ||
    		gatewayDetails.getHostAddress() == null ||
    		gatewayDetails.getImage() == null ||
    		gatewayDetails.getProductVersion() == null) {
    		throwInvalidDataException(gatewayDetails);
    	}
	}

	/**
     * De-registers an Externally Managed Gateway (E-Gateway) in the Topology.
     * 
     * @param gatewayDetails
     * @param uriInfo
     * @param headers
     * @return
     * @throws WebApplicationException
     */
    @Path("/emt/deregistergateway")
    @POST
    @EmtEnabled
    @Summary(value = "Delete a service from the topology.")
    @Description(value = "Delete a service from the topology. Host and Group are deleted if now empty") 
    @ApiOperation(value="modify")
  	public Response deregisterGateway(GatewayDetails gatewayDetails, @Context UriInfo uriInfo,
		       @Context HttpHeaders headers) throws WebApplicationException {
    	try {
            Trace.debug("Deregister E-Gateway: " + gatewayDetails);
            verifyDeregistration(gatewayDetails);
            
            emtTopology.deregisterGateway(gatewayDetails, ApiUtil.getUsername(headers));

        	Trace.debug("deregistergateway end: ");
        	
        	return ApiUtil.createOKResponse();
    	} catch (Throwable t) {
            throw wrapThrowableEmt(t);
        } 
  	}
  	
    private void verifyDeregistration(GatewayDetails gatewayDetails) {
    	if (gatewayDetails == null || gatewayDetails.getInstanceID() == null) {
    		throwInvalidDataException(gatewayDetails);
    	}
	}
    
    /**
     * Helper function to throw an exception when an API is not supported
     * with an Externally Managed Topology.
     */
    protected void throwApiNotSupportedException() {
        ApiError error = new ValidationError("Externally Managed Topology not supported");
        Trace.error(error.getMessage());
        // Answers with 405 Method Not Allowed and a validation error body.
        throw new WebApplicationException(Response.status(Response.Status.METHOD_NOT_ALLOWED).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());      
    }

    /**
     * Helper function to throw exception. 
     */
    protected void throwInvalidDataException(GatewayDetails gatewayDetails) {
        // Missing data is answered with a 500 that says only "Invalid data". The details that were
        // received are written only to the trace.
        ApiError error = new ValidationError("Invalid data");
        Trace.error("Cannot use received parameters: " + gatewayDetails);
        throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());            
    }

    /**
     * Wrap throwable if this is not a WebApplicationException.
     * @param t - throwable
     */    
    @Override
    protected WebApplicationException wrapThrowable(Throwable t) {
        if (t instanceof WebApplicationException)
            return (WebApplicationException)t;  // No need to do anything
        
        // The exception class and message are copied into the response body. Any
        // WebApplicationException is returned unchanged, keeping its status and entity.
        ServerError error = new ServerError("Unexpected exception: " + t.getClass().getName() + " : " + t.getMessage());
        Trace.error(error.getMessage(), t);
        return new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());            
    }

    /**
     * Wrap throwable if this is not a WebApplicationException for e-gateway deployment.
     * @param t - throwable
     */    
    protected WebApplicationException wrapThrowableEmt(Throwable t) {
        if (t instanceof WebApplicationException)
            return (WebApplicationException)t;  // No need to do anything
        
        // For E-Gateway calls, the response carries only a generic message. The exception message
        // and stack go only to the trace.
        ServerError error = new ServerError("Unexpected exception.");
        Trace.error(t.getMessage(), t);
        return new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());            
    }
}
