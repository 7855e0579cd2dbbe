/*
 * Serves the domain topology of hosts, groups and services over REST, keeping one static Topology
 * loaded from topology.json and answering reads with clones. Each edit takes the commitPending
 * flag, changes a clone, and hands it to propagateTopologyChange. That method bumps version and
 * timestamp, PUTs the clone to every remote node manager first with commit=false and then with
 * commit=true, and only then swaps it in and saves it. updateTopology is the receiving end of
 * those PUTs: it stages a pending topology, which a matching commit installs or a timer abandons.
 * Gateway files on disk go through a shared Jython-built instance manager under this object's
 * lock.
 */
package com.fenlefen.api.topology;

import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ConflictError;
import com.fenlefen.api.JSONOnDisk;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.connection.CertificateHandler;
import com.fenlefen.api.connection.NodeManagerConnectionProvider;
import com.fenlefen.api.deployment.DeploymentService;
import com.fenlefen.api.deployment.model.DeploymentBundle;
import com.fenlefen.api.deployment.model.LocalDeployments;
import com.fenlefen.api.deployment.model.ServiceDeploymentBundleDetails;
import com.fenlefen.api.deployment.model.ServiceDeploymentDetails;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.model.DiskInstanceManagerType;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.JythonObjectFactory;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.Topology.EntityType;
import com.fenlefen.api.topology.model.Topology.ServiceType;
import com.fenlefen.common.Config;
import com.fenlefen.nm.NodeManager;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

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
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.python.core.PyException;

@Singleton
@Path( "/topology" )
@ApiOperation( "topology" )
@Produces( MediaType.APPLICATION_JSON )
public class TopologyResource
{
  /**
   * Name of the live topology file inside the directory returned by getTopologyDir(); saveTopology
   * writes the same name and passes "topology_" as the prefix for history copies.
   */
  final private static String TOPOLOGY_FILENAME = "topology.json";

	/**
	 * The authoritative in-memory topology. Readers and the swap code synchronize on the object
	 * this field refers to. A new version replaces the reference rather than mutating the old
	 * object, and every outside caller receives a clone.
	 */
	private static Topology topology;

  /**
   * Set by the constructor; getInstance() returns null until Jersey has built the resource.
   */
  private static TopologyResource onlyInstance = null;

  /**
   * Plain ArrayList with no locking of its own. notifyTopologyListeners walks it after each
   * successful local edit.
   */
  private final ArrayList<TopologyListener> listeners = new ArrayList<TopologyListener>();

  /**
   * One factory per class load. It builds the single diskInstanceManager below, whose setters hold
   * per-call state, so every method that configures and invokes it is declared synchronized on
   * this resource.
   */
  private static JythonObjectFactory diskInstanceManagerFactory = new JythonObjectFactory(
    DiskInstanceManagerType.class, "diskinstancemanager", "DiskInstanceManager");
  /**
   * Shared and stateful: each disk operation first sets group, service and port fields, then calls
   * an action such as createInstance or deleteGroup. Two threads interleaving setters would mix
   * parameters, which the synchronized methods prevent.
   */
  private static DiskInstanceManagerType diskInstanceManager =
      (DiskInstanceManagerType) diskInstanceManagerFactory.createObject();

  /**
   * True while this node manager is either running a local edit or holding a staged topology from
   * another node manager that has not yet been committed. commitPending() claims it with a
   * compare-and-set, so only one of those can be in progress at a time.
   */
  private AtomicBoolean commitPending = new AtomicBoolean(false);

  /**
   * Topology received through PUT / with commit=false. A later commit=true call with the same
   * version installs this object, not the body of the commit request.
   */
  private Topology pendingTopology = null;

  /**
   * Expiry timer of the current pending topology; cancelled when that topology is committed.
   */
  private volatile Timer commitExpiryTimer = null;

  /**
   * Returns the instance recorded by the constructor, or null if Jersey has not created one yet.
   */
  public static TopologyResource getInstance() {
    return onlyInstance;
  }

	/**
	 * Runs once at class initialisation, so the topology is read from disk before any request
	 * reaches the resource.
	 */
	static
	{
    topology = loadTopology();
	}

  /**
   * Constructor
   */
  public TopologyResource() {
    // Recording the instance here lets static-style callers reach the Jersey-managed object
    // through getInstance().
    onlyInstance = this;
  }

  /**
   * Add a TopologyListener
   * @param listener
   */
  public void addTopologyListener( TopologyListener listener )
  {
    // The list is not synchronized, so listeners are expected to be registered outside the request
    // paths that iterate it.
    if( Trace.isDebugEnabled() ) Trace.debug( "Added Topology listener" );
    listeners.add( listener );
  }

  /**
   * Remove a TopologyListener
   * @param listener
   */
  public void removeTopologyListener( TopologyListener listener ) {
    if( Trace.isDebugEnabled() ) Trace.debug("Removed Topology listener");
    listeners.remove( listener );
  }

  /**
   * Call the TopologyUpdated function on all registered listeners
   */
  private void notifyTopologyListeners() {
    // Get a copy so we don't update on an older version
    Topology copyNewTopology = getTopology();
    // One clone, taken after the swap, is handed to every listener in turn. All listeners
    // therefore see the same committed version and never touch the live object.
    if( Trace.isDebugEnabled() ) Trace.debug( "Notifying " + listeners.size() + " Topology listeners" );
    for( TopologyListener l : listeners ) {
      l.topologyUpdated( copyNewTopology );
    }
  }

  /**
   * Increments topology version and timestamp, propagate the topology change to the relevant
   * remote Node Managers and finally saves the new topology to disk
   * @param newTopology
   * @param receivedHeaders
   * @throws WebApplicationException
   */
  private void propagateTopologyChange( Topology newTopology, HttpHeaders receivedHeaders ) {
    // Delegates with an empty exclusion list, so every remote node manager in the new topology
    // receives the change.
    propagateTopologyChange( newTopology, receivedHeaders, new ArrayList<Service>() );
  }

  /**
   * Increments topology version and timestamp, propagate the topology change to the relevant
   * remote Node Managers and finally saves the new topology to disk
   * @param newTopology
   * @param receivedHeaders
   * @throws WebApplicationException
   */
  private void propagateTopologyChange( Topology newTopology, HttpHeaders receivedHeaders,
    List<Service> doNotPropagateTo ) {

    // Increment version and update timestamp
    newTopology.setVersion( newTopology.getVersion() + 1 );
    // The version is bumped on the caller's clone before sending. For example, with a local
    // version of 7 the clone is sent as 8, which is exactly what a remote updateTopology with
    // detectConflict expects (its own version plus one). Both remote rounds happen before the
    // local swap: the first stages the topology on each remote, the second commits it.
    newTopology.setTimestamp( System.currentTimeMillis() );

    // Propagate changes to remote Node Managers
    try {
      // Propagate topology only to remote NMs
      propagateTopologyToRemoteNodeManagers( newTopology, false, doNotPropagateTo, receivedHeaders );

      // Then commit it on the remote NMs
      propagateTopologyToRemoteNodeManagers( newTopology, true, doNotPropagateTo, receivedHeaders );
    } catch( URISyntaxException e ) {
      // URISyntaxException from routing is logged with its stack and converted to a 500 JSON
      // error. Throwing here skips the local swap below, so the local topology stays on the old
      // version.
      Trace.error( e );
      ServerError error = new ServerError(
        "Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage() );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    } catch( IOException e ) {
      // Serialisation or transport IOExceptions get the same 500 handling and likewise leave the
      // local topology untouched.
      Trace.error( e );
      ServerError error = new ServerError(
        "Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage() );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    }

    // Update the local cache and topology file of local Node Manager
    synchronized( topology ) {
      // fromVersion is read before the swap so saveTopology can name and purge history files from
      // the version being replaced, e.g. 7 when installing 8.
      int fromVersion = topology.getVersion();
      // Reassigns the shared reference while holding the old object's monitor. Later readers lock
      // on the new object, and clones taken earlier remain unaffected.
      topology = newTopology;
      saveTopology( topology, fromVersion );
    }
  }

  /**
   * Propagate the topology to all relevant remote Node Managers
   * @param topology
   * @param commit
   * @param doNotPropagateTo
   * @param receivedHeaders
   * @throws URISyntaxException
   * @throws IOException
   */
  private void propagateTopologyToRemoteNodeManagers( Topology topology, boolean commit,
    List<Service> doNotPropagateTo, HttpHeaders receivedHeaders ) throws URISyntaxException, IOException {
    // This parameter shadows the static field: node managers are read from the new topology. That
    // includes one just added by createService, unless it is listed in doNotPropagateTo.
    Collection<Service> nodeManagers = topology.getServices( ServiceType.nodemanager );
    for( Service nodeManager : nodeManagers ) {
      // Exclusion uses List.contains, so a match follows Service.equals. Only node managers whose
      // host TopologyUtil reports as remote are called; the local one is updated by the swap in
      // propagateTopologyChange.
      if( ( !doNotPropagateTo.contains( nodeManager ) ) && isRemoteNodeManager( nodeManager, topology ) ) {
        // NM is remote
        propagateTopologyToRemoteNodeManager( nodeManager, topology, commit, receivedHeaders );
      }
    }
  }

  /**
   * Call API on Remote Node Manager to propagate topology change
   * @param nodeManager
   * @param newTopology
   * @param commit
   * @param receivedHeaders
   * @throws URISyntaxException
   * @throws IOException
   * @throws WebApplicationException
   */
  private void propagateTopologyToRemoteNodeManager( Service nodeManager, Topology newTopology,
    boolean commit, HttpHeaders receivedHeaders )
    throws URISyntaxException, IOException, WebApplicationException {

    // params
    String path = "api/topology";
    // The topology is serialised to JSON once per node manager per round, so with three remotes it
    // is written six times across the staging and commit rounds.
    ObjectMapper mapper = new ObjectMapper();
    String topologyContent = mapper.writeValueAsString( newTopology );

    // Call Remote Node Manager
    Response response = RouterService.getInstance().processServicePut( nodeManager.getId(), path, "commit=" + commit, 
      topologyContent, ApiUtil.createHeadersWithAuthZFromEndUser( receivedHeaders ) );

    // The remote side is this same PUT /topology endpoint. Any status other than 200 goes to
    // ApiUtil.handleApiErrorResponse with a prefix naming the round ("propagate" for commit=false,
    // "commit" for commit=true) and the node manager's name and id.
    if( response.getStatus() != 200 ) {
      ApiUtil.handleApiErrorResponse( response, "Failed to " +
        ( commit ? "commit" : "propagate" ) + " topology updates to remote Node Manager '" +
        nodeManager.getName() + "' '" + nodeManager.getId() + "'. " +
        "Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " +
        response.getStatus() + ". Remote Node Manager error details: " );
    }
  }

  /**
   * Get local instance of Topology, protected by synchronization
   * @return
   */
  public static Topology getTopology() {
    // Callers receive null when the static load produced no topology. Callers here dereference the
    // result directly, so they assume it is present.
    Topology topology;
    if( TopologyResource.topology == null ) {
      Trace.error( "The topology is not initialized." );
      return null;
    } else {
      // Cloning under the monitor keeps the copy consistent with a concurrent swap. Edits to the
      // clone only reach the shared field through propagateTopologyChange or a commit.
      synchronized( TopologyResource.topology ) {
        topology = (Topology) TopologyResource.topology.clone(); // return a clone so we don't allow direct updates
      }
    }
    return topology;
  }

  /**
   * Get topology version
   * @return
   */
  public static int getTopologyVersion() {
    // Reads the version under the same monitor that guards the swap, so it never observes a
    // half-installed topology.
    int version;
    synchronized( topology ) {
      version = topology.getVersion();
    }
    return version;
  }

  /**
   * GET /topology. With no serviceType query values, the full clone from getTopology() is returned
   * (re-entering the already-held monitor). Otherwise filteredTopology builds the view for those
   * types, e.g. ?serviceType=gateway.
   */
  @Path( "/" )
  @GET
  @Produces( MediaType.APPLICATION_JSON )
  public ApiResponse<Topology> getTopology( @QueryParam( "serviceType" ) List<ServiceType> serviceTypes )
  {
    synchronized( topology )
    {
      if( serviceTypes == null || serviceTypes.size() == 0 ) return new ApiResponse<>( getTopology() );
      return new ApiResponse<>( topology.filteredTopology( serviceTypes ) );
    }
  }

  /**
   * GET /topology/domaincert. Exports the domain certificate obtained from
   * NodeManagerConnectionProvider as PKCS#12 bytes protected with the passphrase query value.
   */
  @Path( "/domaincert" )
  @GET
  @ApiOperation( "domaincert" )
  @Produces( MediaType.APPLICATION_JSON )
  public ApiResponse<byte[]> getDomainCertificateInfo( 
    @QueryParam("passphrase") @DefaultValue("") String passphrase )
  {
  	// The in-memory stream receives the whole export, and its bytes become the response result
  	// once the export completes.
  	final ByteArrayOutputStream p12Output = new ByteArrayOutputStream();
  	try
  	{
  		final PersonalInfo info = NodeManagerConnectionProvider.getInstance().getDomainCertificateInfo();
  		final CertificateHandler certHandler = new CertificateHandler( info );
  		certHandler.exportP12( p12Output, passphrase );
  	}
  	catch( Exception e )
  	{
  		// Every failure (lookup, handler construction or export) becomes the same 500 message. The
  		// cause is logged at fatal level, not returned to the client.
  		ApiError error = new ServerError("Cannot access domain certificate");
  		Trace.fatal( error.getMessage(), e );
  		throw new WebApplicationException(
  			Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
  			entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
  	}
    return new ApiResponse<>( p12Output.toByteArray() );
  }

  /**
   * PUT /topology is the receiving side of propagateTopologyChange. With commit=false it stages
   * newTopology as pending, takes the commit flag and starts an expiry timer. With commit=true it
   * installs the staged topology if the versions match. detectConflict=false skips the
   * version-continuity check when staging.
   */
  @Path( "/" )
  @PUT
  @ApiOperation( "modify" )
  @Consumes( MediaType.APPLICATION_JSON )
  @Produces( MediaType.APPLICATION_JSON )
  public Response updateTopology( Topology newTopology, @DefaultValue( "true" ) @QueryParam( "detectConflict" ) boolean detectConflict, @DefaultValue( "false" ) @QueryParam( "commit" ) boolean commit, @Context UriInfo uriInfo )
  {
    // A staging call is refused at once while any commit or local edit holds the flag. The
    // commitPending() call further down repeats this check atomically.
    if( !commit ) {
      // If this is not a commit, and a commit is pending, that is an error
      if( commitPending.get() ) {
        throwCommitPendingError();
      }
    }

    // Rejected before any state changes, so a bad body leaves the flag and pending topology as
    // they were.
    if( newTopology.getHosts() == null || newTopology.getGroups() == null ) {
      ApiError error = new ValidationError( "Cannot set Hosts or Groups to null" );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.BAD_REQUEST ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    }

    if( commit ) {
      // A commit with no pending stage means the timer already released the flag, or the staging
      // call never arrived. The update is refused with 409 so the caller can retry the whole
      // exchange.
      if( !commitPending.get() ) {
        // We were not expecting a commit so log and return an error and do not allow the update
        ApiError error = new ConflictError(
          "A commit has been received for a topology update, but no commit is pending. A timeout may have occurred. Please retry." );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.CONFLICT ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      } else {
        // We need to commit a pending Topology
        
        if( pendingTopology.getVersion() != newTopology.getVersion() ) {
          // Only version numbers are compared. With a staged version of 8, a commit carrying 8
          // installs the staged object, while a commit carrying 9 gets 409 and the stage stays
          // pending until the timer fires.
          ApiError error = new ConflictError( "The commit topology does not match the pending topology." );
          Trace.error( error.getMessage() );
          throw new WebApplicationException(
            Response.status( Response.Status.CONFLICT ).
            entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
        }
        // We are overwriting with a newer version so tell the user we are
        synchronized( topology ) {
          Trace.info( "Commit overwriting topology version '" + topology.getVersion() + "' dated '" +
                      new Date( topology.getTimestamp() ) + "' with newer topology version '" +
                      newTopology.getVersion() + "' dated '" + new Date( newTopology.getTimestamp() ) + "'" );
          int fromVersion = topology.getVersion();
          // The staged object, not the commit request body, becomes the live topology. The
          // topology saved to disk is therefore exactly what was staged.
          topology = pendingTopology;
          saveTopology( topology, fromVersion );
        }
        // Cancelling the expiry timer before clearing the flag keeps it from clearing a later flag.
        if( commitExpiryTimer != null ) commitExpiryTimer.cancel();
        commitPending.set( false );
      }
    } else {
      // With detectConflict the incoming version must be exactly local + 1. For example, local 7
      // accepts 8; an incoming 9 gets 409 and a message saying local should be 8.
      if( detectConflict ) {
        synchronized( topology ) {
          if( newTopology.getVersion() != topology.getVersion() + 1 ) {
            ApiError error = new ConflictError(
              "Cannot update the Topology to new version '" + newTopology.getVersion() +
              "' as the local topology is on version '" + topology.getVersion() + "'. " +
              "The local topology should be one version behind the new one i.e. version '" +
              ( newTopology.getVersion() - 1 ) + "'. " +
              "If it is not, a failure must have occurred on a previous update. " +
              "A manual resynch of the topologies is required." );
            Trace.error( error.getMessage() );
            throw new WebApplicationException(
              Response.status( Response.Status.CONFLICT ).
              entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
          }
        }
      }

      // Set this before our async call out to prevent a window where another update might slip through
      commitPending();

      // Start timer to put a maximum time of how long we expect the controlling Node Manager to take before it calls
      // back and commits the Topology
      commitExpiryTimer = new Timer();
      // The delay is the configured seconds times 1000, e.g. 30 becomes 30000 ms. A fresh Timer is
      // created for each stage, and commitExpiryTimer keeps only the latest so the commit path can
      // cancel it.
      commitExpiryTimer.schedule( new TimerTask()
      {
        @Override
        public void run()
        {
          // Compare-and-set releases the flag only if it is still held, and the error is logged
          // only when this task actually released it.
          if( commitPending.compareAndSet( true, false ) ) {
            Trace.error( "Timeout occurred while waiting for pending topology version '" +
              ( pendingTopology != null ? pendingTopology.getVersion() : "?" ) +
              "' to be committed. Check for errors in controlling Node Manager." );
          }
        }
      }, NodeManager.getInstance().getTopologyCommitPendingTimeoutSecs() * 1000 );
      Trace.info( "Set pending topology to version '" + newTopology.getVersion() + "' dated '" + new Date( newTopology.getTimestamp() ) + "'" );
      // Stored after the timer is scheduled. The timer's log message guards against seeing null
      // here.
      pendingTopology = newTopology;
    }

    // In both branches the body is pendingTopology: the topology just staged, or after a commit
    // the one just installed.
    return Response.ok( uriInfo.getAbsolutePath() ).entity( new ApiResponse<>( pendingTopology ) ).build();
  }

  /**
   * Shared 409 response for "flag already held". Unlike most error paths here, it does not log.
   */
  private void throwCommitPendingError() throws WebApplicationException 
  {
    ApiError error = new ConflictError( 
      "Cannot accept a topology update while a commit is pending. Please retry later." );
    throw new WebApplicationException(
      Response.status( Response.Status.CONFLICT ).
      entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
  }

  /**
   * POST /topology/hosts. commitPending() is called before the try, so a refused caller never
   * reaches the finally that would clear a flag owned by another edit.
   */
  @Path( "/hosts" )
  @POST
  @ApiOperation( "modify" )
  @Consumes( MediaType.APPLICATION_JSON )
  @Produces( MediaType.APPLICATION_JSON )
  public Response createHost( Host host, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders ) {
    boolean topologyUpdated = false;
    commitPending();
    try {
      // Host.valid() decides what host data is acceptable. Invalid data gets 400 before the
      // topology is copied.
      if( !host.valid() ) {
        ApiError error = new ValidationError( "Invalid Host data" );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      // Get a copy so we don't update on an older version
      Topology copyTopology = getTopology();

      // Host names must be unique within the topology; a second host with an existing name gets
      // 400.
      if( copyTopology.getHostByName( host.getName() ) != null ) {
        ApiError error = new ValidationError( "Host '" + host.getName() + "' already exists" );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      // Can't add a host called 'localhost' or 127.0.0.1' to a multi-host domain
      if( ( host.getName().equals( "localhost" ) || host.getName().equals( "127.0.0.1" ) ) &&
        copyTopology.getHosts().size() > 0 ) {
        ApiError error = new ValidationError( "Cannot add a host as '" + host.getName() +
          "' in a multi-host domain." );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      // Can't add a host if there is a host already called 'localhost' or 127.0.0.1'
      if( ( copyTopology.getHostByName( "localhost" ) != null ||
        copyTopology.getHostByName( "127.0.0.1" ) != null ) && copyTopology.getHosts().size() > 0 ) {
        ApiError error = new ValidationError( "A host named 'localhost' or '127.0.0.1' exists in the topology, it must be renamed before another host can be added." );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      // The id comes from the clone's generateID, so it is chosen against the same snapshot that
      // will be propagated.
      host.setId( copyTopology.generateID( EntityType.Host ) );
      if( Trace.isDebugEnabled() ) Trace.debug( "Add Host '" + host.getName() + "' [" + host.getId() + "] to Topology" );
      copyTopology.addHost( host );

      // If propagation throws, topologyUpdated stays false and listeners are not notified. The
      // finally block still releases the flag.
      propagateTopologyChange( copyTopology, receivedHeaders );

      topologyUpdated = true;

      // Responds 201 with a Location of the request path plus the new host id.
      return Response.created( uriInfo.getAbsolutePathBuilder().path( host.getId() ).build() ).entity( new ApiResponse<>( host ) ).build();
    } finally {
      // Released on every exit path. Listeners run only after a successful propagate-and-swap, and
      // after the flag is free.
      commitPending.set( false );
      if( topologyUpdated ) notifyTopologyListeners();
    }
  }

  @Path( "/hosts" )
  @GET
  @ApiOperation( "read" )
  @Produces( MediaType.APPLICATION_JSON )
  public ApiResponse<Collection<Host>> getHosts()
  {
    // Cloning the whole topology and returning its host collection means clients can never reach
    // the live Host objects.
    synchronized( topology ) {
      return new ApiResponse<>( ( (Topology) topology.clone() ).getHosts() ); // Return a clone so we don't allow direct updates
    }
  }

  @Path( "/hosts/{hostID}" )
  @GET
  @ApiOperation( "read" )
  @Produces( MediaType.APPLICATION_JSON )
  public ApiResponse<Host> getHost( @PathParam( "hostID" ) String hostID ) {
    // The literal id "localhost" resolves to the host of the node manager this process runs as.
    // The lookup goes from this process's service id to its topology service, then to that
    // service's host id.
    ApiResponse response;
    synchronized( topology ) {
      // 'localhost' refers to the host that runs the local node manager
      Host host = null;
      if( hostID.equals( "localhost" ) ) {
        String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
        Service localNodeManager = topology.getService( localNodeManagerId );
        host = topology.getHost( localNodeManager.getHostID() );
      } else {
        host = topology.getHost( hostID );
      }
      if( host == null ) {
        // throwHostDoesNotExistException always throws a 404, so the clone below only runs when a
        // host was found.
        throwHostDoesNotExistException( hostID );
      }
      response = new ApiResponse<>( (Host) host.clone() ); // Return a clone so we don't allow direct updates
    }
    return response;
  }

  @Path( "/hosts" )
  @PUT
  @ApiOperation( "modify" )
  @Consumes( MediaType.APPLICATION_JSON )
  @Produces( MediaType.APPLICATION_JSON )
  public Response updateHost( Host host, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders ) {
    // Flag taken before the try, as in createHost, so a refused caller cannot clear another edit's
    // flag.
    commitPending();
    boolean topologyUpdated = false;
    try {
      if (!host.valid()) {
        ApiError error = new ValidationError("Invalid Host data");
        Trace.error(error.getMessage());
        throw new WebApplicationException(
          Response.status(Response.Status.BAD_REQUEST).
            entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build() );
      }

      // Get a copy so we don't update on an older version
      Topology copyTopology = getTopology();

      // The host is matched by id, so its name can change through this call; the stored object is
      // replaced wholesale by the submitted one.
      Host existingHost = copyTopology.getHost(host.getId());
      if (existingHost == null) {
        throwHostDoesNotExistException(host.getId());
      }

      if (Trace.isDebugEnabled()) Trace.debug("Update Host '" + host.getId() + "' in Topology");
      // Remove-then-add swaps the stored object for the submitted one without mutating the clone's
      // existing Host.
      copyTopology.removeHost(existingHost);
      copyTopology.addHost(host);

      propagateTopologyChange(copyTopology, receivedHeaders);

      topologyUpdated = true;
      return Response.ok( uriInfo.getAbsolutePathBuilder().path( host.getId() ).build() ).entity( new ApiResponse<>( host ) ).build();
    } catch( WebApplicationException e ) {
      throw e; // rethrow it, but first ensure we don't go to the generic handler which changes the status code to 500
    } catch( Exception e ) {
      Trace.error( e );
      ServerError error = new ServerError( "Unexpected exception: " + e.getClass().getName() + " : " +
        e.getMessage() );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    } finally {
      commitPending.set( false );
      if( topologyUpdated ) notifyTopologyListeners();
    }
  }

  @Path( "/hosts/{hostID}" )
  @DELETE
  @ApiOperation( "modify" )
  public Response deleteHost( @PathParam( "hostID" ) String hostID, @Context HttpHeaders receivedHeaders ) {
    // Same flag discipline as the other edits: taken before the try, released in finally.
    commitPending();
    boolean topologyUpdated = false;
    try {
      // Get a copy so we don't update on an older version
      Topology copyTopology = getTopology();

      Host host = copyTopology.getHost( hostID );

      if( host == null ) {
        throwHostDoesNotExistException( hostID );
      }

      // A host cannot be removed while any service in the topology still lists it as its host; the
      // caller gets 400.
      if( copyTopology.doesServiceRunOnHost( hostID ) ) {
        ApiError error = new ValidationError( "Cannot delete host '" + host.getName() + "' [" + hostID + "] as Services are running on it" );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      if( Trace.isDebugEnabled() ) Trace.debug( "Delete Host '" + host.getName() + "' [" + hostID + "] from Topology" );
      // Removal by id; the Host object fetched above is used only for the log and error messages.
      copyTopology.removeHost( hostID );

      propagateTopologyChange( copyTopology, receivedHeaders );
      topologyUpdated = true;
    } finally {
      commitPending.set( false );
      if( topologyUpdated ) notifyTopologyListeners();
    }
    return Response.ok().build();
  }

  @Path( "/groups" )
  @POST
  @ApiOperation( "modify" )
  @Consumes( MediaType.APPLICATION_JSON )
  @Produces( MediaType.APPLICATION_JSON )
  public Response createGroup( Group group, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders ) {
    // POST /topology/groups creates an empty group. Services are added later through POST
    // /topology/services/{groupID}.
    boolean topologyUpdated = false;
    commitPending();
    try {
      if( !group.valid() ) {
        ApiError error = new ValidationError( "Invalid Group data" );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      // Group names later become arguments to the disk instance manager and the diskinstance
      // endpoints, which apply the same character check through checkDiskName.
      if (!isFilenameValid(group.getName())) {
        ApiError error = new ValidationError( "Invalid chars contained in group name '" + group.getName() + "'");
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }
      
      // Get a copy so we don't update on an older version
      Topology copyTopology = getTopology();

      // Group names must be unique within the topology; a duplicate gets 400.
      if( copyTopology.getGroupByName( group.getName() ) != null ) {
        ApiError error = new ValidationError( "Group '" + group.getName() + "' already exists" );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      // A new group must carry an empty service list, so services only enter a group through
      // createService and its port and type checks.
      if( group.getServices().size() > 0 ) {
        ApiError error = new ValidationError( "A Group must be created with no services" );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      if( Trace.isDebugEnabled() ) Trace.debug( "Add Group '" + group.getName() + "' to Topology" );
      // The id is generated on the clone before the group is added to it, so generateID sees the
      // snapshot being propagated.
      group.setId( copyTopology.generateID( EntityType.Group ) );
      copyTopology.addGroup( group );

      propagateTopologyChange( copyTopology, receivedHeaders );

      topologyUpdated = true;
      return Response.created( uriInfo.getAbsolutePathBuilder().path( group.getId() ).build() ).entity( new ApiResponse<>( group ) ).build();
    } finally {
      commitPending.set( false );
      if( topologyUpdated ) notifyTopologyListeners();
    }
  }

  @Path( "/groups" )
  @GET
  @ApiOperation( "read" )
  @Produces( MediaType.APPLICATION_JSON )
  public ApiResponse<Collection<Group>> getGroups()
  {
    // Returns the group collection of a fresh clone, so callers cannot alter live groups.
    synchronized( topology ) {
      return new ApiResponse<>( ( (Topology) topology.clone() ).getGroups() ); // return a clone so we don't allow direct updates
    }
  }

  @Path( "/groups/{groupID}" )
  @GET
  @ApiOperation( "read" )
  @Produces( MediaType.APPLICATION_JSON )
  public ApiResponse<Group> getGroup( @PathParam( "groupID" ) String groupID ) {
    ApiResponse response;
    synchronized( topology ) {
      // Unknown ids get 404 inside the lock; found groups are cloned before the lock is released.
      Group group = topology.getGroup( groupID );
      if( group == null ) {
        throwGroupDoesNotExistException( groupID );
      }

      response = new ApiResponse<>( (Group) group.clone() ); // Return a clone so we don't allow direct updates
    }
    return response;
  }

  @Path( "/groups" )
  @PUT
  @ApiOperation( "modify" )
  @Consumes( MediaType.APPLICATION_JSON )
  @Produces( MediaType.APPLICATION_JSON )
  public Response updateGroup( Group group, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders ) {
    // PUT /topology/groups. Only the name is effectively changeable: services are always taken
    // from the stored group, and groups holding node managers are refused.
    commitPending();
    boolean topologyUpdated = false;
    try {
      // valid(false) is a different check from the valid() used by createGroup; the Group class
      // defines what the flag changes.
      if( !group.valid( false ) ) {
        ApiError error = new ValidationError( "Invalid Group data" );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      if (!isFilenameValid(group.getName())) {
        ApiError error = new ValidationError( "Invalid chars contained in group name '" + group.getName() + "'");
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }
      
      // Get a copy so we don't update on an older version
      Topology copyTopology = getTopology();

      Group existingGroup = copyTopology.getGroup( group.getId() );
      if( existingGroup == null ) {
        throwGroupDoesNotExistException( group.getId() );
      }

      // Cannot update a group of Node Managers
      if( existingGroup.getServicesByType( ServiceType.nodemanager ).size() > 0 ) {
        // Groups holding node managers cannot be updated; the caller gets 400.
        ApiError error = new ValidationError( "Cannot update a group of Node Managers" );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      // The submitted services list is overwritten next with the stored group's services, so the
      // body's services are never used.
      if( Trace.isDebugEnabled() ) Trace.debug( "Update Group '" + group.getId() + "' in Topology" );

      // Supplied group may not have services, always update with the local data
      group.setServices( existingGroup.getServices() );

      // A rename changes disk directories on every host of the group before the topology is
      // changed. If that step throws, no propagation happens and the topology keeps the old name.
      if( !existingGroup.getName().equals( group.getName() ) ) {
        // name has changed - update on disk first
        updateLocalAndRemoteDiskGroup( receivedHeaders, group, copyTopology );

        // Final copies let the anonymous thread capture the clone and the renamed group.
        final Topology topologyT = copyTopology;
        final Group groupT = group;
        Thread callOutThread = new Thread() {
          @Override
          public void run() {
            // Runs after the response may already have been sent. Each gateway is told its new
            // group name through api/management/groupname, and a failure for one gateway is only
            // logged and does not stop the rest.
            for( Service service : groupT.getServices() ) {
              Host host = topologyT.getHost( service.getHostID() );
              try {
                updateName( host, service, groupT.getName(), "groupname", topologyT, receivedHeaders );
              } catch( Exception e ) {
                Trace.error( e );
              }
            }
          }
        };
        // The request does not wait for this thread, so gateway notification can finish after the
        // topology change has been propagated.
        callOutThread.start();
      }

      // Remove-then-add swaps the stored group for the renamed one, which already carries the
      // stored services.
      copyTopology.removeGroup( existingGroup );
      copyTopology.addGroup( group );

      propagateTopologyChange( copyTopology, receivedHeaders );
      topologyUpdated = true;
      return Response.ok( uriInfo.getAbsolutePathBuilder().path( group.getId() ).build() ).entity( new ApiResponse<>( group ) ).build();
    } catch( WebApplicationException e ) {
      throw e; // rethrow it, but first ensure we don't go to the generic handler which changes the status code to 500
    } catch( Exception e ) {
      Trace.error( e );
      ServerError error = new ServerError( "Unexpected exception: " + e.getClass().getName() + " : " +
          e.getMessage() );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    } finally {
      commitPending.set( false );
      if( topologyUpdated ) notifyTopologyListeners();
    }
  }

  @Path( "/groups/{groupID}" )
  @DELETE
  @ApiOperation( "modify" )
  public Response deleteGroup( @PathParam( "groupID" ) String groupID, @DefaultValue( "true" ) @QueryParam( "deleteDiskGroup" ) boolean deleteDiskGroup, @Context HttpHeaders receivedHeaders ) {
    // DELETE /topology/groups/{groupID}. The query flag deleteDiskGroup=false removes the group
    // from the topology but leaves its files and bundles on disk.
    commitPending();
    boolean topologyUpdated = false;
    try {
      // Get a copy so we don't update on an older version
      Topology copyTopology = getTopology();

      Group group = copyTopology.getGroup( groupID );

      if( group == null ) {
        throwGroupDoesNotExistException( groupID );
      }

      // Groups containing node managers can never be deleted here; the caller gets 400.
      if( group.getServicesByType( ServiceType.nodemanager ).size() > 0 ) {
        ApiError error = new ValidationError( "Cannot delete the a group containing Node Managers" );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      // Ensure group is not running
      for( Service service : group.getServices() ) {
        // Each service is probed, and any one answering its monitoring summary with 200 aborts the
        // deletion with 400 before the topology changes.
        canDeletService( service, receivedHeaders );
      }

      if( Trace.isDebugEnabled() ) Trace.debug( "Delete Group '" + group.getName() + "' [" + groupID + "] from Topology" );
      copyTopology.removeGroup( group );

      propagateTopologyChange( copyTopology, receivedHeaders );
      topologyUpdated = true;

      // Disk cleanup runs only after the topology change has been propagated. If cleanup then
      // fails, the removal stays in effect, the client gets an error, and listeners are still
      // notified from finally.
      if( deleteDiskGroup ) {
        // Remove unused group archives from disk on the local Node Manager
        LocalDeployments.getInstance().removeUnusedGroupBundles( groupID );

        // Works from the removed group object and the updated clone; the group's host ids still
        // resolve because hosts are unaffected.
        deleteLocalAndRemoteDiskGroup( receivedHeaders, group, copyTopology );
      }
    } catch( WebApplicationException e ) {
      throw e; // rethrow it, but first ensure we don't go to the generic handler which changes the status code to 500
    } catch( Exception e ) {
      Trace.error( e );
      ServerError error = new ServerError( "Unexpected exception: " + e.getClass().getName() + " : " +
          e.getMessage() );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    } finally {
      commitPending.set( false );
      if( topologyUpdated ) notifyTopologyListeners();
    }
    return Response.ok().build();
  }

    /**
     * Deletes the group's directories on each host that ran one of its services. Service names are
     * sent rather than ids, so the disk manager can find the instance directories by name. The
     * local host is handled by a direct call; remote hosts get a routed DELETE.
     */
    private void deleteLocalAndRemoteDiskGroup( HttpHeaders receivedHeaders, Group group, Topology copyTopology )
        throws URISyntaxException, UnsupportedEncodingException
    {
        List<String> serviceNames = new ArrayList<String>();
        for( Service service : group.getServices() )
        {
            serviceNames.add( service.getName() );
        }

        // Only hosts that ran a service of this group are visited; a group with no services
        // touches no disk.
        Collection<String> hostIDs = group.getHostIds();
        for( String hostID : hostIDs )
        {
            Host host = copyTopology.getHost( hostID );

            if( !TopologyUtil.isRemoteHost( host, copyTopology ) )
            {
                // Remove from disk on local Node Manager (pass service names instead of IDs)
                Response response = deleteDiskGroup( group.getId(), group.getName(), serviceNames );
                // The local call is this class's own deleteDiskGroup endpoint method, which
                // answers 200 on success or a 500 Response when the disk manager raises.
                if( response.getStatus() != 200 )
                {
                    ApiUtil.handleApiErrorResponse( response, "Failed to delete group directory off localhost." +
                            " Please ensure gateways are stopped. Node Manager error details: " );
                }
            }
            else
            {
                // Remove from disk on remote Node Manager (pass service names instead of IDs)
                Service nodeManager = getRemoteNodeManagerForHost( host, copyTopology );
                String nodeManagerServiceID = nodeManager.getId();
                String path = "api/topology/diskinstance/" + group.getId();
                // Query encoding example: group "G 1" with services a and b becomes
                // groupName=G+1&serviceName=a&serviceName=b, which the remote deleteDiskGroup
                // reads as one name plus a list.
                String queryString = "groupName=" + URLEncoder.encode( group.getName(), "UTF-8" );
                for( String name : serviceNames )
                {
                    queryString += "&serviceName=" + URLEncoder.encode( name, "UTF-8" );
                }
                Response response = RouterService.getInstance().processServiceDelete( nodeManagerServiceID, path,
                        queryString, ApiUtil.createHeadersWithAuthZFromEndUser( receivedHeaders ) );
                // Unlike the local branch, the routed DELETE must answer 204 to count as success;
                // any other status goes to handleApiErrorResponse with the node manager's name and
                // id.
                if( response.getStatus() != 204 )
                {
                    ApiUtil.handleApiErrorResponse( response, "Failed to delete group off disk of remote" +
                            " Node Manager '" + nodeManager.getName() + "' [" + nodeManager.getId() + "]. " +	
                            "Please ensure Node Manager is running and gateways are stopped. Remote Node " + 
                            "Manager returned HTTP status: " + response.getStatus() + ". Remote " +
                            "Node Manager error details: " );
                }
            }
        }
    }

  /**
   * POST /topology/services/{groupID}. servicesPort defaults to 8080 and is only passed to the
   * disk manager, not stored on the Service. Gateways for remote hosts are forwarded to that
   * host's node manager. Otherwise the service is validated, its instance files are created
   * locally, and then the topology is propagated.
   */
  @Path( "/services/{groupID}" )
  @POST
  @ApiOperation( "modify" )
  @Consumes( MediaType.APPLICATION_JSON )
  @Produces( MediaType.APPLICATION_JSON )
  public Response createService( @PathParam( "groupID" ) String groupID, @DefaultValue( "8080" ) @QueryParam( "servicesPort" ) int servicesPort, @DefaultValue( "true" ) @QueryParam( "createDiskInstance" ) boolean createDiskInstance, Service service, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders ) {
    boolean topologyUpdated = false;
    commitPending();
    try {
      // Service.valid() decides what service data is acceptable. Invalid data gets 400 before any
      // lookup.
      if( !service.valid() ) {
        ApiError error = new ValidationError( "Invalid Service data" );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      // Service names become instance directory names on disk, so the same character rules as
      // groups apply.
      if (!isFilenameValid(service.getName())) {
        ApiError error = new ValidationError( "Invalid chars contained in service name '" + service.getName() + "'");
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }
      
      // Get a copy so we don't update on an older version
      Topology copyTopology = getTopology();
      // The host must already exist; 404 otherwise. A node manager can be registered for a remote
      // host, but its gateways are created there.
      Host host = copyTopology.getHost( service.getHostID() );
      if( host == null ) {
        throwHostDoesNotExistException( service.getHostID() );
      }

      // Gateways on a remote host are created by the Node Manager of that host
      if( service.getType() != ServiceType.nodemanager &&
        TopologyUtil.isRemoteHost( host, copyTopology ) ) {
        // The flag is released before forwarding. The remote node manager will run this same
        // endpoint, and its propagation PUTs the new topology back here with commit=false, which
        // updateTopology refuses while the flag is held.
        commitPending.set( false );
        return callRemoteNodeManager( host, uriInfo, receivedHeaders, new ApiData<>( service ), "POST", copyTopology );
      } else {
        // Group checks only run for local creation; for forwarded gateways the remote node manager
        // performs them.
        Group group = copyTopology.getGroup( groupID );

        if( group == null ) {
          throwGroupDoesNotExistException( groupID );
        }

        // Cannot add different service type
        if( group.getServicesOfOtherType( service.getType() ).size() > 0 ) {
          // A group holds services of a single type. For example, adding a nodemanager service to
          // a group that already has gateways gets 400.
          ValidationError error = new ValidationError( "Cannot add a service of type '" + service.getType() + "' to Group '" + group.getName() + "' [" + group.getId() + "]" );
          Trace.error( error.getMessage() );
          throw new WebApplicationException(
            Response.status( Response.Status.BAD_REQUEST ).
            entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
        }

        // Check for clashes
        if( group.getServiceByName( service.getName() ) != null ) {
          // Service names are unique within their group, not across the topology.
          ValidationError error = new ValidationError( "Service '" + service.getName() + "' already exists in Group '" + group.getName() + "' [" + group.getId() + "]" );
          Trace.error( error.getMessage() );
          throw new WebApplicationException(
            Response.status( Response.Status.BAD_REQUEST ).
            entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
        }

        // portUsedBy reports a service already using the port on that host; the management port
        // must be free.
        if( copyTopology.portUsedBy( service.getHostID(), service.getManagementPort() ) != null ) {
          ValidationError error = new ValidationError( "Port '" + service.getManagementPort() + "' is already in use on Host '" + host.getName() + "'" );
          Trace.error( error.getMessage() );
          throw new WebApplicationException(
            Response.status( Response.Status.BAD_REQUEST ).
            entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
        }
        // The services port is checked against the same host-wide port usage as the management
        // port.
        if( copyTopology.portUsedBy( service.getHostID(), servicesPort ) != null ) {
          ValidationError error = new ValidationError( "Port '" + servicesPort + "' is already in use on Host '" + host.getName() + "'" );
          Trace.error( error.getMessage() );
          throw new WebApplicationException(
            Response.status( Response.Status.BAD_REQUEST ).
            entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
        }
        // With the defaults, a management port of 8080 clashes with servicesPort 8080 and is
        // rejected.
        if (servicesPort==service.getManagementPort()){
		  ValidationError error = new ValidationError( "Management and services ports cannot be the same" );
          Trace.error( error.getMessage() );
          throw new WebApplicationException(
            Response.status( Response.Status.BAD_REQUEST ).
            entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
		}

        // The id kind follows the service type, so node managers and gateways draw ids from
        // separate generateID categories.
        service.setId( copyTopology.generateID( service.getType() == ServiceType.nodemanager ? EntityType.NodeManager : EntityType.Gateway ) );

        // Build list of archives
        Collection<DeploymentBundle> deploymentBundles = new ArrayList<>();
        // Latest deployment of the group
        String instanceBundleID = null;
        // ID of the archive to use as the new gateway's instance archive
        String assignedInstanceArchiveID = null;

        // Don't create disk instance if requested not to or it is a Node Manager
        if( createDiskInstance && service.getType() != ServiceType.nodemanager )
        {
            // 1. get the latest deployment bundle of the group
            instanceBundleID = getNewInstanceDeploymentBundleID( groupID, copyTopology, receivedHeaders );

            // 2. Copy instance archive if not already on disk
            if( instanceBundleID != null )
            {
                // Lists which bundle ids of this group are already stored locally, so an existing
                // bundle is not fetched again.
                Collection<String> localInstances =
                        LocalDeployments.getInstance().getAllGroupDeploymentBundleIDs( groupID );
                // The bundle is fetched only when it is missing locally; the fetched bundle is
                // both stored and passed to the disk manager.
                if( !localInstances.contains( instanceBundleID ) )
                {
                    // only fetch the bundle if we need to
                    try
                    {
                        // The false argument and the headers are passed through to
                        // DeploymentService; getResult() is cast because the call is untyped here.
                        DeploymentBundle archive = (DeploymentBundle)DeploymentService.getInstance()
                                .getDeploymentBundle( groupID, instanceBundleID, false, receivedHeaders ).getResult();
                        deploymentBundles.add( archive );

                        // now save on disk
                        LocalDeployments.getInstance().addDeploymentBundle( archive, groupID );
                    }
                    catch( WebApplicationException e )
                    {
                        // A failed fetch does not stop creation: instanceBundleID is cleared, so
                        // the disk manager is given no instance bundle and the log records that
                        // default configuration will be used.
                        Trace.info( "Failed to get DeploymentArchive '" + instanceBundleID +
                                "' for new instance, will use default configuration instead" );
                        instanceBundleID = null;
                        Trace.error( e );
                    }
                }
                else
                {
                    // The bundle is already on this host, so deploymentBundles stays empty and the
                    // disk manager uses the local copy by id.
                    Trace.info( "DeploymentArchive '" + instanceBundleID + "' for new instance already exists on this host" );
                }
            }

            // 3. copy the archives to newly created instance directories
            String groupXmlContent = getGroupXmlToCopy( group, copyTopology, receivedHeaders );
            // Returns the bundle id the disk manager actually assigned to the instance, which can
            // differ from instanceBundleID, e.g. when that was null or the fetch fell back.
            assignedInstanceArchiveID = createLocalDiskInstance( host, service, group, copyTopology.getId(),
                    servicesPort, deploymentBundles, instanceBundleID, groupXmlContent, ApiUtil.getUsername( receivedHeaders ) );
        }

        // 4. update topology
        group.addService( service );

        // Do not propagate the topology to a Node Manager that is being added
        List<Service> doNotPropagateTo = new ArrayList<>();
        // A node manager being registered is added to the topology, but it is excluded from
        // propagation, so it receives no staging or commit PUT for its own registration.
        if( service.getType() == ServiceType.nodemanager ) {
          doNotPropagateTo.add( service );
        }
        // If propagation throws, the instance files created above stay on disk and topologyUpdated
        // remains false.
        propagateTopologyChange( copyTopology, receivedHeaders, doNotPropagateTo );

        topologyUpdated = true;

        if( Trace.isDebugEnabled() ) Trace.debug(
          "Add Service '" + service.getName() + "' [" + service.getId() + "] in Group '" +
          group.getName() + "' [" + group.getId() + "] on Host '" + host.getName() +
          "' [" + host.getId() + "] to Topology" );

        // Deployment bookkeeping runs only after the topology change has succeeded, and only for
        // the same case that created disk files.
        if( createDiskInstance && service.getType() != ServiceType.nodemanager )
        {
            // As the assignedInstanceArchiveID may be different to instanceBundleID we need to
            // add the one that was assigned when the instance was created if different
            if( !assignedInstanceArchiveID.equals( instanceBundleID ) )
            {
                // When the assigned id differs from the chosen one, the bundle directory is
                // rebuilt as VDISTDIR/groups/<groupID>/conf/<assignedId>, e.g. groups/g1/conf/b2,
                // and registered as a group bundle.
                File archiveDir = new File( Config.getVDir( "VDISTDIR" ), "groups" );
                archiveDir = new File( archiveDir, groupID );
                archiveDir = new File( archiveDir, "conf" );
                archiveDir = new File( archiveDir, assignedInstanceArchiveID );
                LocalDeployments.getInstance().addDeploymentBundle( new DeploymentBundle( archiveDir ), groupID );
            }

            // Track deployment details
            for( DeploymentBundle deploymentBundle : deploymentBundles )
            {
                // Registers every bundle that was passed to the disk manager for this creation.
                LocalDeployments.getInstance().addDeploymentBundle( deploymentBundle, groupID );
            }
            // Records the new service as Loaded with the archive id it was actually created from,
            // attributed to the requesting user.
            LocalDeployments.getInstance().addServiceDeployment( service.getId(),
                    ApiUtil.getUsername( receivedHeaders ), assignedInstanceArchiveID, ServiceDeploymentDetails.Status.Loaded );
        }
      }
      // Responds 201 with a Location of the request path plus the new service id.
      return Response.created( uriInfo.getAbsolutePathBuilder().path( service.getId() ).build() ).entity( new ApiResponse<>( service ) ).build();
    } catch( WebApplicationException e ) {
      throw e; // rethrow it, but first ensure we don't go to the generic handler which changes the status code to 500
    } catch( Exception e ) {
      Trace.error( e );
      ServerError error = new ServerError( "Unexpected exception: " + e.getClass().getName() + " : " +
          e.getMessage() );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    } finally {
      // Clearing here is harmless after a forwarded call, because the flag was already released
      // before forwarding.
      commitPending.set( false );
      if( topologyUpdated ) notifyTopologyListeners();
    }
  }

    /**
     * Ask the group Node Managers for its group.xml. Only call remote Node Managers if
     * there are no gateways running in that group on the host this NM is running on.
     * If there are no gateways running in the group on other Node Managers, use the default
     * configuration so pass null
     * @param group
     * @param copyTopology
     * @param receivedHeaders
     * @return
     * @throws WebApplicationException
     */
    private String getGroupXmlToCopy( Group group, Topology copyTopology, HttpHeaders receivedHeaders )
            throws WebApplicationException
    {
        // Null means the disk manager should not receive a copied group.xml.
        String groupXMLContent = null;
        String groupID = group.getId();
        Set<String> hostIDs = group.getHostIds();

        // Resolves this process's host id through the getHostID endpoint method, which throws 404
        // if it cannot be found.
        String localhostID = (String) getHostID( "localhost" ).getResult();
        // Three cases: the group already has services on this host, so null is returned; the group
        // has no services anywhere, so null is returned; or it has services only elsewhere, in
        // which case group.xml is fetched from one of those hosts.
        if( !hostIDs.contains( localhostID ) && hostIDs.size() > 0 )
        {
            // No gateways running on localhost but there is some on other hosts - copy from the first one
            Trace.info( "Creating first gateway instance for group '" + group.getName() +
                    "' '" + group.getId() + "' on this host" );
            // Takes the first host id from the set and the first node manager on that host. If
            // that host has no node manager, iterator().next() throws NoSuchElementException,
            // which createService turns into a 500.
            Service remoteNodeManager =
                    copyTopology.getServicesOnHost( hostIDs.iterator().next(), ServiceType.nodemanager ).iterator().next();

            // Asks the remote node manager's deployment API for this group's group.xml using the
            // end user's authorization; only a 200 is read as content.
            Response response = RouterService.getInstance().processServiceGet( remoteNodeManager.getId(),
                    "api/deployment/group/conf/" + groupID + "/group.xml",
                    null, ApiUtil.createHeadersWithAuthZFromEndUser( receivedHeaders ) );
            if( response.getStatus() != 200 )
            {
                ApiUtil.handleApiErrorResponse( response, "Failed to get group.xml for group '" +
                        group.getName() + "' '" + groupID + "' from" + " remote Node Manager '" +
                        remoteNodeManager.getName() + "' '" + remoteNodeManager.getId() + "'. " +
                        "Please ensure Node Manager is running. Remote " +
                        "Node Manager returned HTTP status: " +
                        response.getStatus() + ". Remote Node Manager error details: " );
            }
            // The body is unwrapped from an ApiResponse<String>. A parse failure becomes a 500
            // through readRemoteFileContents.
            groupXMLContent = readRemoteFileContents( response );
        }
        // else there are local gateways running or no others
        return groupXMLContent;
    }

    /**
     * Get the default deployment bundle ID for use in a new instance
     * @param groupID
     * @param copyTopology
     * @param receivedHeaders
     * @return
     */
    private String getNewInstanceDeploymentBundleID( String groupID, Topology copyTopology,
        HttpHeaders receivedHeaders )
    {
        // Choose the most recently deployed bundle of the group
        ApiResponse<Map<String, Map<String, ServiceDeploymentBundleDetails>>> apiResponse =
                DeploymentService.getInstance().getDomainDeployments( receivedHeaders );

        // The result maps group id to per-service deployment details; only this group's entry is
        // used.
        Map<String, Map<String, ServiceDeploymentBundleDetails>> domainDeployments = apiResponse.getResult();
        Map<String, ServiceDeploymentBundleDetails> groupDeployments = domainDeployments.get( groupID );

        String newInstanceDeploymentBundleID = null;
        ServiceDeploymentBundleDetails latestDeploymentDetails = null;
        // A group with no recorded deployments yields null, so a new instance starts without an
        // instance bundle.
        if( groupDeployments != null && groupDeployments.values().size() > 0 )
        {
            for( ServiceDeploymentBundleDetails deploymentDetails : groupDeployments.values() )
            {
                // Keeps the largest deployment timestamp with a strict comparison. For example,
                // timestamps 100, 250 and 250 pick the first 250 seen, in the map's iteration
                // order.
                if( latestDeploymentDetails == null ||
                        deploymentDetails.getDeploymentTimestamp() > latestDeploymentDetails.getDeploymentTimestamp() )
                {
                    latestDeploymentDetails = deploymentDetails;
                }
            }
            // The bundle id is read from the "Id" property of the winning details and cast to
            // String.
            newInstanceDeploymentBundleID = (String) latestDeploymentDetails.getProperties().get( "Id" );
        }
        return newInstanceDeploymentBundleID;
    }

  /**
   * Unwraps an ApiResponse<Collection<DeploymentBundle>> from a routed response; any parse problem
   * is logged and reported as 500.
   */
  private Collection<DeploymentBundle> readRemoteDeploymentBundles( Response response ) {
    try 
    {
    	Collection<DeploymentBundle> bundles = ApiUtil.getApiResponseResult( response, 
         new TypeReference<ApiResponse<Collection<DeploymentBundle>>>() {}, Collection.class );
      return bundles;
    } 
    catch( Exception e ) 
    {
      Trace.error( e );
      ServerError error = new ServerError( "Failed to read deployment bundles returned from remote node manager." +
          " Error: " + e.getMessage() );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    }
  }

  /**
   * Unwraps an ApiResponse<String>, used for group.xml content; parse problems are logged and
   * reported as 500 with the parser message.
   */
  private String readRemoteFileContents( Response response ) {
    try 
    {
    	String fileContents = ApiUtil.getApiResponseResult( response, 
         new TypeReference<ApiResponse<String>>() {}, String.class );
      return fileContents;
    } 
    catch( Exception e ) 
    {
      Trace.error( e );
      ServerError error = new ServerError( "Failed to read file contents returned from remote node manager." +
          " Error: " + e.getMessage() );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    }
  }

  /**
   * Replays the current request on the node manager of the given host. The path is "api/" plus the
   * request's relative path, e.g. topology/services/g1 becomes api/topology/services/g1, and the
   * query string is rebuilt from the request's parameters.
   */
  private Response callRemoteNodeManager( Host host, UriInfo uriInfo, HttpHeaders receivedHeaders,
    ApiData<?> data, String verb, Topology copyTopology ) throws WebApplicationException,
    URISyntaxException, UnsupportedEncodingException {

    // Find a Node Manager running on this host
    Service nodeManager = getRemoteNodeManagerForHost( host, copyTopology );
    String nodeManagerServiceID = nodeManager.getId();
    String path = "api/" + uriInfo.getPath();

    // Add query params
    StringBuffer queryStr = new StringBuffer( "" );
    // Only the first value of each query parameter is forwarded, URL-encoded. For example,
    // createDiskInstance=false&servicesPort=9090 is rebuilt in the map's key order.
    MultivaluedMap<String, String> queryMap = uriInfo.getQueryParameters();
    // The separator is added before every parameter except the first, so no leading or trailing &
    // appears.
    boolean appendAmp = false;
    for( String name : queryMap.keySet() ) {
      if( appendAmp ) queryStr.append( "&" );
      queryStr.append( name );
      queryStr.append( "=" );
      queryStr.append( URLEncoder.encode( queryMap.getFirst( name ), "UTF-8" ) );
      appendAmp = true;
    }

    // Call Remote Node Manager
    Response response = null;
    MultivaluedMap<String, String> headers = ApiUtil.createHeadersWithAuthZFromEndUser( receivedHeaders );
    // POST and any verb other than DELETE are sent with a JSON content type and the data body.
    // DELETE carries no content type.
    if( verb.equals( "POST" ) ) {
      headers.putSingle( HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON );
      response = RouterService.getInstance().processServicePost( nodeManagerServiceID, path, queryStr.toString(), data, headers );
    } else if( verb.equals( "DELETE" ) ) {
      response = RouterService.getInstance().processServiceDelete( nodeManagerServiceID, path, queryStr.toString(), data, headers );
    } else {
      headers.putSingle( HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON );
      response = RouterService.getInstance().processServicePut( nodeManagerServiceID, path, queryStr.toString(), data, headers );
    }

    // Only 503 is turned into this resource's own error. Every other status, including failures,
    // is returned unchanged for the caller to send back to the client.
    if( response.getStatus() == 503 ) {
      ServerError error = new ServerError( "Failed to connect to remote node manager '" + nodeManager.getName() + "'" );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.SERVICE_UNAVAILABLE ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    }
    return response;
  }

  /**
   * Picks the first node manager registered on the host. A host without one gets 500 asking for a
   * node manager to be registered there.
   */
  private Service getRemoteNodeManagerForHost( Host host, Topology copyTopology ) {
    Collection<Service> nodeManagersOnRemoteHost = copyTopology.getServicesOnHost( host.getId(), ServiceType.nodemanager );

    if ( nodeManagersOnRemoteHost.size()==0 )
    {
      ServerError error = new ServerError( "Failed to find Node Manager for remote host '" + host.getName() + 
    		  "' '" + host.getId() + "'. Register a Node Manager on this host into the topology." );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    }
    return nodeManagersOnRemoteHost.iterator().next();
  }

  /**
   * Synchronized because the disk manager's fields are shared. Node managers get no instance files
   * and the method returns null. All fields, including the optional group.xml content and bundle
   * id, are set before createInstance.
   */
  private synchronized String createLocalDiskInstance( Host host, Service service, Group group, String domainID,
                                        int servicesPort, Collection<DeploymentBundle> deploymentBundles,
                                        String instanceBundleID, String groupXmlContent, String username )
      throws URISyntaxException, UnsupportedEncodingException, WebApplicationException {

    if( service.getType() != ServiceType.nodemanager )
    {
      try
      {
        diskInstanceManager.setGroupID( group.getId() );
        diskInstanceManager.setServiceID( service.getId() );
        diskInstanceManager.setGroupName( group.getName() );
        diskInstanceManager.setServiceName( service.getName() );
        diskInstanceManager.setDomainID( domainID );
        diskInstanceManager.setManagementPort( service.getManagementPort() );
        diskInstanceManager.setServicesPort( servicesPort );
        diskInstanceManager.setServiceScheme( service.getScheme() );
        diskInstanceManager.setDeploymentBundles( deploymentBundles );
        diskInstanceManager.setInstanceBundleID( instanceBundleID );
        diskInstanceManager.setUsername( username );
        diskInstanceManager.setGroupXmlContent( groupXmlContent );
        diskInstanceManager.createInstance();
        // The id is read back after createInstance because the manager may assign a different
        // instance bundle than the one it was given.
        return diskInstanceManager.getInstanceBundleID();
      }
      catch( PyException e )
      {
        // Jython errors become a 500 that names the service and group and includes the Python
        // exception text.
        ServerError error = new ServerError( "Fail to create instance files on disk for service '" +
            service.getName() + "' [" + service.getId() + "] in group '" + group.getName() + "' [" +
            group.getId() + "]. Details: \n" + e.toString() );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }
    }
    return null;
  }

  /**
   * Called during a group rename, with the group already carrying its new name. Each host of the
   * group is updated locally through updateDiskGroup (expects 200) or remotely through a routed
   * PUT to the diskinstance endpoint (expects 204).
   */
  private void updateLocalAndRemoteDiskGroup( HttpHeaders receivedHeaders, Group group, 
      Topology copyTopology ) throws URISyntaxException, UnsupportedEncodingException, 
      WebApplicationException {
    Collection<String> hostIDs = group.getHostIds();
    for( String hostID : hostIDs ) {
      Host host = copyTopology.getHost( hostID );

      // The local branch calls the endpoint method directly, so it runs under this object's lock
      // like any incoming diskinstance request.
      if( !TopologyUtil.isRemoteHost( host, copyTopology ) ) {
        // Rename on disk of local Node Manager
        Response response = updateDiskGroup( group.getId(), group.getName() );
        if( response.getStatus() != 200 ) {
          ApiUtil.handleApiErrorResponse( response, "Failed to update group directories on localhost." +
            " Node Manager error details: " );
        }
      } else {
        // Rename on disk of remote Node Manager
        Service nodeManager = getRemoteNodeManagerForHost( host, copyTopology );
        String nodeManagerServiceID = nodeManager.getId();
        String path = "api/topology/diskinstance/" + group.getId();

        // The new name is sent URL-encoded as groupName with an empty body. The remote
        // updateDiskGroup still holds the old name in its topology, so it can locate the old
        // directories.
        Response response = RouterService.getInstance().processServicePut( nodeManagerServiceID, path,
            "groupName=" + URLEncoder.encode( group.getName(), "UTF-8" ), "", 
                    ApiUtil.createHeadersWithAuthZFromEndUser( receivedHeaders ) );
        if (response.getStatus()!=204) { 

          ApiUtil.handleApiErrorResponse( response, "Failed to update group on disk of remote Node Manager '" + nodeManager.getName() + "' '" +
                    nodeManager.getId() + "'. " + "Please ensure Node Manager is running. Remote " + "Node Manager returned HTTP status: " +
                    response.getStatus() + ". Remote Node Manager error details: " );


        }

      }
    }
  }

  @Path( "/services/{groupID}" )
  @GET
  @ApiOperation( "read" )
  @Produces( MediaType.APPLICATION_JSON )
  public ApiResponse<Collection<Service>> getServices( @PathParam("groupID") String groupID ) {
    // Goes through getGroup, so a missing group gives 404 and the returned services belong to a
    // clone.
    return new ApiResponse<>( getGroup( groupID ).getResult().getServices() );
  }

  @Path( "/services/{groupID}/{serviceID}" )
  @GET
  @ApiOperation( "read" )
  @Produces( MediaType.APPLICATION_JSON )
  public ApiResponse<Service> getService( @PathParam( "groupID" ) String groupID, @PathParam( "serviceID" ) String serviceID ) {
    // Get a copy so we don't update on an older version
    Group copyGroup = getGroup(groupID).getResult();
    // The service is looked up in a cloned group, so the returned object is detached from the live
    // topology.
    Service service = copyGroup.getService( serviceID );
    if( service == null ) {
      throwServiceDoesNotExistException( groupID, serviceID );
    }
    return new ApiResponse<>( service );
  }

  @Path( "/services/{groupID}" )
  @PUT
  @ApiOperation( "modify" )
  @Consumes( MediaType.APPLICATION_JSON )
  @Produces( MediaType.APPLICATION_JSON )
  public Response updateService( @PathParam( "groupID" ) String groupID, Service service, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders ) {
    boolean topologyUpdated = false;
    // Taken before the try so a refused request does not release another edit's flag.
    commitPending();
    try {
      if( !service.valid() ) {
        ApiError error = new ValidationError( "Invalid Service data" );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      if (!isFilenameValid(service.getName())) {
        ApiError error = new ValidationError( "Invalid chars contained in service name '" + service.getName() + "'");
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }
      
      // Get a copy so we don't update on an older version
      Topology copyTopology = getTopology();

      Group group = copyTopology.getGroup( groupID );
      if( group == null ) {
        throwGroupDoesNotExistException( groupID );
      }

      // The service is matched by id within the named group; moving it to another group is not
      // possible through this call.
      Service existingService = group.getService( service.getId() );
      if( existingService == null ) {
        throwServiceDoesNotExistException( groupID, service.getId() );
      }

      // The host of the stored service decides local or remote handling, not the host in the
      // request body.
      Host host = copyTopology.getHost( existingService.getHostID() );
      if( host == null ) {
        throwHostDoesNotExistException( existingService.getHostID() );
      }

      // Services on a remote host are updated by the Node Manager of that host
      if( TopologyUtil.isRemoteHost( host, copyTopology ) ) {
        // Released before forwarding for the same reason as createService: the remote node
        // manager's propagation will PUT back here and needs the flag free.
        commitPending.set( false );
        return callRemoteNodeManager( host, uriInfo, receivedHeaders, new ApiData<>( service ), "PUT", copyTopology );
      }

      // A service cannot change host through an update; the caller gets 400.
      if( !existingService.getHostID().equals( service.getHostID() ) ) {
        ApiError error = new ValidationError( "Cannot update Host from '" + existingService.getHostID() + "' to '" + service.getHostID() + "' for Service '" + service.getName() + "' in group '" + groupID + "'" );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      // A service cannot change type; the caller gets 400.
      if( !existingService.getType().equals( service.getType() ) ) {
        ApiError error = new ValidationError( "Cannot update Type from '" + existingService.getType() + "' to '" + service.getType() + "' for Service '" + service.getName() + "' in group '" + groupID + "'" );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      // The port may already be used by the service itself, which Service.equals recognises. Any
      // other service on the host using it gets 400.
      Service otherService = copyTopology.portUsedBy( service.getHostID(), service.getManagementPort() );
      if( otherService != null && !otherService.equals( service ) ) {
        ApiError error = new ValidationError( "Port '" + service.getManagementPort() + "' is already in use on Host '" + service.getHostID() + "' by Service '" + otherService.getId() + "'" );
        Trace.error( error.getMessage() );
        throw new WebApplicationException(
          Response.status( Response.Status.BAD_REQUEST ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
      }

      // Disk changes for the instance are applied before propagation, so a later propagation
      // failure does not undo them.
      if( Trace.isDebugEnabled() ) Trace.debug("Update Service '" + service.getId() + "' in Group '" + group.getId() + "' in Topology");

      // Update instance configuration accordingly
      updateLocalDiskInstance( existingService, group, service );

      // The running service is told its new name only when just the name changed. For example, a
      // rename from a to b with port 8090 and scheme https unchanged starts the call-out, while a
      // rename together with a port change does not.
      if (existingService.getManagementPort()==service.getManagementPort() &&
          existingService.getScheme().equalsIgnoreCase(service.getScheme()) &&
          !existingService.getName().equals(service.getName())) {
        final Topology topologyT = copyTopology;
        final Service serviceT = service;
        final Host hostT = host;
        Thread callOutThread = new Thread() {
          public void run() {
            try {
              // Sends the new name to the service through api/management/servicename on a
              // background thread; failures are logged only.
              updateName(hostT, serviceT, serviceT.getName(), "servicename", topologyT, receivedHeaders);
            } catch(Exception e) {
              Trace.error(e);
            }
          }
        };
        callOutThread.start();
      }

      // Remove-then-add replaces the stored service with the submitted one inside the cloned
      // group.
      group.removeService( service.getId() );
      group.addService( service );

      propagateTopologyChange( copyTopology, receivedHeaders );
      topologyUpdated = true;
      return Response.ok( uriInfo.getAbsolutePathBuilder().path( service.getId() ).build() ).entity( new ApiResponse<>( service ) ).build();
    } catch( WebApplicationException e ) {
      throw e; // rethrow it, but first ensure we don't go to the generic handler which changes the status code to 500
    } catch( Exception e ) {
      Trace.error( e );
      ServerError error = new ServerError( "Unexpected exception: " + e.getClass().getName() + " : " +
          e.getMessage() );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    } finally {
      commitPending.set( false );
      if( topologyUpdated ) notifyTopologyListeners();
    }
  }

  /**
   * Synchronized because the disk manager's state is shared. The manager is first pointed at the
   * existing instance using the current name, port and scheme, then each change (name, port,
   * scheme) is applied in that order, and only if it differs.
   */
  private synchronized void updateLocalDiskInstance( Service currentService, Group group, Service newService ) {
    try
    {
      boolean isGateway = currentService.getType() == ServiceType.gateway;
      // Ids are compared ignoring case. A mismatch throws IllegalArgumentException, which is not
      // caught here; updateService reports it as a 500.
      if ( !currentService.getId().equalsIgnoreCase(newService.getId()) ) {
        throw new IllegalArgumentException("Cannot update service with new settings. New and old service Ids do not match.");
      }
      diskInstanceManager.setGroupID( group.getId() );
      diskInstanceManager.setServiceID( currentService.getId() );
      diskInstanceManager.setGroupName( group.getName() );
      diskInstanceManager.setServiceName( currentService.getName() );
      diskInstanceManager.setManagementPort( currentService.getManagementPort() );
      diskInstanceManager.setServiceScheme( currentService.getScheme() );

      // Determine whether service name has been changed, rename the instance on disk if needed.
      String newServiceName = newService.getName();
      // A null or empty new name leaves the instance name unchanged, and so does an identical one.
      if ( newServiceName != null &&
           !newServiceName.equals( "" ) &&
           !newServiceName.equals( currentService.getName() ) ) {
        diskInstanceManager.renameInstance( newServiceName, group.getName(), isGateway );
      }

      // Determine whether service port has been changed, update the instance on disk if needed.
      if ( newService.getManagementPort() != currentService.getManagementPort() ) {
        // The isGateway flag is passed so the manager can treat gateway instances differently from
        // node manager ones.
        diskInstanceManager.changeManagementPort( newService.getManagementPort(), isGateway );
      }

      // Determine whether service scheme has been changed, update the instance on disk if needed.
      if ( !newService.getScheme().equalsIgnoreCase( currentService.getScheme() ) ) {
        // Scheme comparison ignores case, so http to HTTP changes nothing. Whether the new service
        // is an admin node manager is passed along to the manager.
        diskInstanceManager.changeServiceScheme( newService.getScheme(), isGateway, Topology.isAdminNodeManager( newService ) );
      }
    }
    catch( PyException e )
    {
        Trace.error( "Fail to update instance files on disk for service '" +
                currentService.getName() + "' [" + currentService.getId() + "] in group '" +
                group.getName() + "' [" + group.getId() + "]" );
        Trace.error( e );
        ServerError error = new ServerError( e.toString() );
        throw new WebApplicationException(
          Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
          entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    }
  }

  /**
   * Tells a running service its new name through a routed PUT to
   * api/management/<pathDetails>?name=<encoded>. pathDetails is "groupname" or "servicename" in
   * the callers here.
   */
  private void updateName( Host host, Service service, String newName, String pathDetails, Topology copyTopology,
      HttpHeaders receivedHeaders ) throws URISyntaxException, UnsupportedEncodingException {
    // Connect to the remote gateway
    String path = "api/management/" + pathDetails;

    // Call Remote Gateway
    Response response = 
      RouterService.getInstance().processServicePut( service.getId(), path, 
        "name=" + URLEncoder.encode( newName, "UTF-8" ), "", 
          ApiUtil.createHeadersWithAuthZFromEndUser( receivedHeaders ) );
    if( response.getStatus() != 200 ) {
        // we may get a failure here on a stopped gateway
      try {
        // A non-200 response is still passed to handleApiErrorResponse for its message, but a
        // resulting WebApplicationException is only logged at info, so a stopped service never
        // fails the rename.
        ApiUtil.handleApiErrorResponse( response, "Failed to inform Gateway process '" + 
          service.getName() + "' '" + service.getId() + "' of its name change. " + "It may not " +
          "currently be running in which case it " + "will pickup its name change on reboot. " +
          "HTTP status: " + response.getStatus() + ". Error details: " );
      } catch (WebApplicationException e) {
        Trace.info(e);
      }
    }
  }

  @Path( "/services/{groupID}/{serviceID}" )
  @DELETE
  @ApiOperation( "modify" )
  public Response deleteService( @PathParam("groupID") String groupID, @PathParam("serviceID") String serviceID, @DefaultValue( "true" ) @QueryParam( "deleteDiskInstance" ) boolean deleteDiskInstance, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders ) {
    boolean topologyUpdated = false;
    commitPending();
    try {
      // Get a copy so we don't update on an older version
      Topology copyTopology = getTopology();

      // The service is looked up within the named group, whose removal is made below.
      Group group = copyTopology.getGroup( groupID );
      // A missing group and a missing service both produce the same 404, naming the group and
      // service ids.
      Service service = group == null ? null : group.getService( serviceID );
      if( service == null ) {
        throwServiceDoesNotExistException( groupID, serviceID );
      }

      Host host = copyTopology.getHost( service.getHostID() );

      // Gateways on a remote host are deleted by the Node Manager of that host
      if( service.getType() == ServiceType.nodemanager ||
        !TopologyUtil.isRemoteHost( host, copyTopology ) ) {
        // A service that answers its monitoring summary with 200 is treated as running and cannot
        // be removed.
        canDeletService( service, receivedHeaders );

        String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();

        if( service.getType() == ServiceType.nodemanager ) {
          // A node manager cannot be removed while its host still has gateways; the caller gets
          // 400.
          if( copyTopology.getServicesOnHost( service.getHostID(), ServiceType.gateway ).size() > 0 ) {
            ApiError error = new ValidationError( "Cannot delete Node Manager '" + service.getName() + "' [" + serviceID + "] as Gateways are running on the host" );
            Trace.error( error.getMessage() );
            throw new WebApplicationException(
              Response.status( Response.Status.BAD_REQUEST ).
              entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
          }

          // This process's own node manager entry can never be deleted through its own API.
          if( serviceID.equals( localNodeManagerId ) ) {
            ApiError error = new ValidationError( "Cannot delete Node Manager '" + service.getName() + "' [" + serviceID + "] as it is this Node Manager's topology entry" );
            Trace.error( error.getMessage() );
            throw new WebApplicationException(
              Response.status( Response.Status.BAD_REQUEST ).
              entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
          }
        }

        if( Trace.isDebugEnabled() ) Trace.debug("Removing Service '" + serviceID + "' from Group '" + group.getId() + "]");
        // The service is removed from the cloned group first, so the later disk cleanup sees only
        // the services that remain.
        group.removeService( serviceID );

        // Emptying a group removes it too. For example, deleting the only gateway of g1 also
        // deletes g1 from the topology.
        if( group.getServices().size() == 0 ) {
          // if we just removed the last service from a group, remove the group
          copyTopology.removeGroup( group );
        }

        // Propagation happens before any local deployment or disk cleanup, so those steps only run
        // once the topology change has succeeded.
        propagateTopologyChange( copyTopology, receivedHeaders );
        topologyUpdated = true;

    	// Remove service deployment from local Node Manager
        LocalDeployments.getInstance().removeServiceDeployment( serviceID );

        // Host of the local Node Manager
        String localhostID = copyTopology.getService( localNodeManagerId ).getHostID();
        // if no services in this group are running in this host, remove empty group archive
        Collection<Service> localServicesInGroup =
                copyTopology.getServicesOnHostInGroup( localhostID, groupID, ServiceType.gateway );
        // No remaining gateways of this group on this host means its local group bundles are no
        // longer needed.
        if( localServicesInGroup.size() == 0 )
        {
            // remove empty group from disk
            LocalDeployments.getInstance().removeUnusedGroupBundles( groupID );
        }

        // Disk removal is last. If it fails, the topology change has already been made and the
        // client receives the error.
        if( deleteDiskInstance ) {
            // Remove instance from this host's disk
            deleteLocalDiskInstance( host, service, group );
        }
      } else {
        // Released before forwarding so the remote node manager's propagation back to this host is
        // accepted.
        commitPending.set( false );
        return callRemoteNodeManager( host, uriInfo, receivedHeaders, null, "DELETE", copyTopology );
      }
    } catch( WebApplicationException e ) {
      throw e; // rethrow it, but first ensure we don't go to the generic handler which changes the status code to 500
    } catch( Exception e ) {
      Trace.error( e );
      ServerError error = new ServerError( "Unexpected exception: " + e.getClass().getName() + " : " +
          e.getMessage() );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    } finally {
      commitPending.set( false );
      if( topologyUpdated ) notifyTopologyListeners();
    }
    // Reached only by the local path; the remote path returns the forwarded response from inside
    // the try.
    return Response.ok().build();
  }

  /**
   * Treats a 200 from the service's monitoring summary as "running" and refuses deletion with 400.
   * Any other status, including an unreachable service, lets the deletion proceed.
   */
  private void canDeletService( Service service, HttpHeaders receivedHeaders ) {
    // Can not delete if service is running
    Response response = RouterService.getInstance().processServiceGet( service.getId(), "api/monitoring/summary",
            null, ApiUtil.createHeadersWithAuthZFromEndUser( receivedHeaders ) );
    if( response.getStatus() == 200 ) {
      ApiError error = new ValidationError( "Cannot delete '" + service.getName() + "' [" + service.getId() + "] as it is running" );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.BAD_REQUEST ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    }
  }

  /**
   * Synchronized for the shared disk manager. Node managers have no instance files and are
   * skipped. For gateways the instance is deleted, and the group files are deleted too once no
   * gateway of the group remains on this host.
   */
  private synchronized void deleteLocalDiskInstance( Host host, Service service, Group group )
  {
    try
    {
      // If it is a gateway (not node manager)
      if( service.getType() != ServiceType.nodemanager )
      {
        diskInstanceManager.setGroupID( group.getId() );
        diskInstanceManager.setServiceID( service.getId() );
        diskInstanceManager.setGroupName( group.getName() );
        diskInstanceManager.setServiceName( service.getName() );

        diskInstanceManager.deleteInstance();

        // The group passed in has already had the service removed, so a count of 0 here means the
        // deleted gateway was the last one on this host.
        Collection<Service> gateways = group.getServicesOnHost( host.getId(), ServiceType.gateway );

        if( gateways.size() == 0 )
        {
          // no gateways of this group left on this host - delete the group files
          diskInstanceManager.deleteGroup();
        }
      }
    }
    catch( PyException e )
    {
      ServerError error = new ServerError( "Fail to delete instance files on disk for service '" +
          service.getName() + "' [" + service.getId() + "] in group '" + group.getName() + "' [" +
          group.getId() + "]. The gateway may be running. Details: \n" + e.toString() );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    }
  }

  /**
   * PUT /topology/diskinstance/{groupID}?groupName=<new>. The group is read from this host's
   * topology, which still carries the old name because updateGroup renames disks before
   * propagating. The old directories are therefore located by old name and moved to the new one.
   */
  @Path( "/diskinstance/{groupID}" )
  @PUT
  @ApiOperation( "modify" )
  @Produces( MediaType.APPLICATION_JSON )
  public synchronized Response updateDiskGroup( @PathParam("groupID") String groupID,
      @QueryParam("groupName") String name) {
    try {
      // A missing or empty groupName is a no-op that still answers 200.
      if ((name==null) || name.equals("")) return Response.ok().build();

      checkDiskName( name );

      // Get a copy so we don't update on an older version
      Group copyGroup = getGroup(groupID).getResult();
      boolean groupUpdated = false;

      // Update id and group name
      String localhostID = (String) getHostID("localhost").getResult();
      Collection<Service> localServicesInGroup = 
        copyGroup.getServicesOnHost( localhostID, ServiceType.gateway );
      // The group directory is renamed once, on the first local gateway, and every local instance
      // is then renamed into it. With no local gateways, nothing on disk changes.
      for( Service service : localServicesInGroup) {
        diskInstanceManager.setGroupID(groupID);
        diskInstanceManager.setServiceID( service.getId() );
        diskInstanceManager.setGroupName( copyGroup.getName() );
        diskInstanceManager.setServiceName( service.getName() );
        diskInstanceManager.setGroupName( copyGroup.getName() );
        if (!groupUpdated) {
          diskInstanceManager.renameGroup(name);
          groupUpdated = true;
        }
        diskInstanceManager.renameInstance(service.getName(), name, true);
      }
    } catch( WebApplicationException e ) {
      throw e;
    } catch( PyException e ) {
      // Jython failures are returned as a 500 Response rather than thrown, so callers such as
      // updateLocalAndRemoteDiskGroup see the status and handle the error.
      Trace.error( e );
      ServerError error = new ServerError( e.toString() );
      return Response.status( Response.Status.INTERNAL_SERVER_ERROR ).entity(new ApiResponse<>(error)).
        type( MediaType.APPLICATION_JSON ).build();
    }
    return Response.ok().build();
  }

  /**
   * DELETE /topology/diskinstance/{groupID}. It expects the group to be already gone from this
   * host's topology, so deployment records can be pruned against it before the group directory and
   * the named instances are deleted.
   */
  @Path( "/diskinstance/{groupID}" )
  @DELETE
  @ApiOperation( "modify" )
  @Produces( MediaType.APPLICATION_JSON )
  public synchronized Response deleteDiskGroup( @PathParam("groupID") String groupID,
      @QueryParam("groupName") String groupName, @QueryParam("serviceName") List<String> serviceNames ) {
    try {
      // Every name is checked before use, since each becomes part of a directory path; a null
      // groupName or a null list passes the check.
      checkDiskName( groupName );
      if( serviceNames != null ) {
        for( String serviceName : serviceNames ) {
          checkDiskName( serviceName );
        }
      }

      // Get a copy so we don't update on an older version
      Topology copyTopology = getTopology();

      // Remove all unused service deployment details from local Node Manager
      LocalDeployments.getInstance().removeUnusedServiceDeployments( copyTopology );

      // Remove group archives that no services use
      LocalDeployments.getInstance().removeUnusedGroupBundles( groupID );

      // pass in service names instead of IDs
      diskInstanceManager.setGroupID( groupID );
      diskInstanceManager.setGroupName( groupName );
      diskInstanceManager.setServiceNames( serviceNames );
      diskInstanceManager.deleteGroup();
    } catch( WebApplicationException e ) {
      throw e; // rethrow it, but first ensure we don't go to the generic handler which changes the status code to 500
    } catch( PyException e ) {
      Trace.error( e );
      ServerError error = new ServerError( e.toString() );
      return Response.status( Response.Status.INTERNAL_SERVER_ERROR ).entity(new ApiResponse<>(error)).
        type( MediaType.APPLICATION_JSON ).build();
    }
    return Response.ok().build();
  }

  /**
   * GET /topology/hosts/id?hostName=. Here "localhost" is matched ignoring case, so LOCALHOST also
   * resolves to this process's host; any other name is looked up by exact host name.
   */
  @Path( "/hosts/id" )
  @GET
  @ApiOperation( "read" )
  @Produces( MediaType.APPLICATION_JSON )
  public ApiResponse<String> getHostID( @QueryParam( "hostName" ) String hostName ) {
    ApiResponse response;
    synchronized( topology ) {
      Host host = null;
      // 'localhost' refers to the host that runs the local node manager
      if( hostName.equalsIgnoreCase( "localhost" ) ) {
        String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
        Service localNodeManager = topology.getService( localNodeManagerId );
        host = topology.getHost( localNodeManager.getHostID() );
      } else {
        host = topology.getHostByName( hostName );
      }
      if( host == null ) {
        // The 404 message reports the name that was asked for, since no id was found.
        throwHostDoesNotExistException( hostName );
      }
      response = new ApiResponse<>( host.getId() );
    }
    return response;
  }

  @Path( "/groups/id" )
  @GET
  @ApiOperation( "read" )
  @Produces( MediaType.APPLICATION_JSON )
  public ApiResponse<String> getGroupID( @QueryParam( "groupName" ) String groupName ) {
    ApiResponse response;
    synchronized( topology ) {
      Group group = topology.getGroupByName( groupName );
      if( group == null ) {
        // A missing group still gets 404 but is logged only at debug level, since looking up a
        // name that may not exist is an expected use.
        throwGroupDoesNotExistException( groupName, false );
      }
      response = new ApiResponse<String>( group.getId() );
    }
    return response;
  }

  @Path( "/services/id/{groupID}" )
  @GET
  @ApiOperation( "read" )
  @Produces( MediaType.APPLICATION_JSON )
  public ApiResponse<String> getServiceID( @PathParam("groupID") String groupID,
      @QueryParam("serviceName") String serviceName) {
    ApiResponse response;
    synchronized( topology ) {
      Group group = topology.getGroup( groupID );
      if( group == null ) {
        throwGroupDoesNotExistException( groupID );
      }
      // The service is found by name within the group; a miss reports the name in the 404 message.
      Service service = group.getServiceByName( serviceName );
      if( service == null ) {
        throwServiceDoesNotExistException( groupID, serviceName );
      }
      response = new ApiResponse<String>( service.getId() );
    }
    return response;
  }

  /**
   * GET /topology/services/status/{groupID}/{serviceID} answers 200 with no body if the service's
   * monitoring summary returns 200, and 500 with no body otherwise. The group, service and host
   * are checked first so unknown ids get 404.
   */
  @Path( "/services/status/{groupID}/{serviceID}" )
  @GET
  @ApiOperation( "read" )
  public Response getGatewayStatus( @PathParam( "groupID" ) String groupID, @PathParam( "serviceID" ) String serviceID, @Context HttpHeaders receivedHeaders ) {
    try {
      // Get a copy so we don't update on an older version
      Topology copyTopology = getTopology();

      Group group = copyTopology.getGroup( groupID );
      if( group == null ) {
        throwGroupDoesNotExistException( groupID );
      }

      Service service = group.getService( serviceID );
      if( service == null ) {
        throwServiceDoesNotExistException( groupID, serviceID );
      }

      Host host = copyTopology.getHost( service.getHostID() );
      if( host == null ) {
        throwHostDoesNotExistException( service.getHostID() );
      }

      String path = "api/monitoring/summary";
      Response response = RouterService.getInstance().processServiceGet( service.getId(), path, null, ApiUtil.createHeadersWithAuthZFromEndUser( receivedHeaders ) );
      if( response.getStatus() != 200 ) {
        Trace.info( "Gateway '" + service.getName() + "' [" + service.getId() + "] is NOT running" );
        return Response.serverError().build();
      } else {
        Trace.info( "Gateway '" + service.getName() + "' [" + service.getId() + "] is running" );
        return Response.ok().build();
      }
    } catch( WebApplicationException e ) {
      throw e; // rethrow it, but first ensure we don't go to the generic handler which changes the status code to 500
    } catch( Exception e ) {
      Trace.error( e );
      ServerError error = new ServerError( "Unexpected exception: " + e.getClass().getName() + " : " +
          e.getMessage() );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.INTERNAL_SERVER_ERROR ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    }
  }

  private static File getTopologyDir() {
    // The topology lives in the groups directory that ApiUtil provides.
    return ApiUtil.getGroupsDir();
  }

  private static Topology loadTopology() {
    JSONOnDisk<Topology> reader = new JSONOnDisk<>();
    // Reads and parses topology.json into a Topology using JSONOnDisk.
    return reader.read( getTopologyDir(), TOPOLOGY_FILENAME, Topology.class );
  }

  private static void saveTopology(Topology topology) {
    // Uses -1 as fromVersion, which never triggers the history purge below.
    saveTopology(topology,-1);
  }

  private static void saveTopology(Topology topology, int fromVersion) {
    JSONOnDisk<Topology> writer = new JSONOnDisk<>();
    // Writes the current file with the previous version and the history prefix. The purge below
    // keeps only the configured number of topology_<n>.json files.
    writer.write( topology, getTopologyDir(), TOPOLOGY_FILENAME, fromVersion, "topology_" );
    // we only keep the last n history files - purge the one that has dropped out
    if( fromVersion > NodeManager.getInstance().getNumTopologyHistoryFiles() - 1) {
      File groupsDir = new File( Config.getVDir( "VDISTDIR" ), "groups" );
      File topologyFile =
          new File( groupsDir, "topology_" + (fromVersion - NodeManager.getInstance().getNumTopologyHistoryFiles()) + ".json" );
      if ( topologyFile.exists() ) {
        if ( !topologyFile.delete() ) {
          // A failed delete is only logged, so the save itself still counts as done.
          Trace.error("Topology history purge failed to delete '" + topologyFile.toString() + "'");
        } else {
          Trace.info("Purged topology history file '" + topologyFile.toString() + "'");
        }
      }
    }
  }

  private boolean isRemoteNodeManager( Service nodeManager, Topology topology ) {
    // Looks the host up in the given topology, so a node manager on a newly added host is judged
    // against the new state.
    Host host = topology.getHost( nodeManager.getHostID() );
    return TopologyUtil.isRemoteHost( host, topology );
  }
  
  private void commitPending() throws WebApplicationException {
    // Atomically claims the flag, or rejects with 409 if it is held by another edit or a staged
    // topology. Callers make this call before their try block, so the flag is never released by a
    // request that did not take it.
    if( !commitPending.compareAndSet( false, true ) ) {
      throwCommitPendingError();
    }
  }

  private void checkDiskName( String name ) throws WebApplicationException {
    // A null name is allowed through; only non-null names must pass isFilenameValid.
    if( name != null && !isFilenameValid( name ) ) {
      ApiError error = new ValidationError( "Invalid chars contained in name '" + name + "'" );
      Trace.error( error.getMessage() );
      throw new WebApplicationException(
        Response.status( Response.Status.BAD_REQUEST ).
        entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
    }
  }


  // Exceptions

  public void throwHostDoesNotExistException( String hostID ) {
    // Always throws a 404 with a JSON ApiError body, so code after a call to it in the same branch
    // is never reached.
    ApiError error = new ValidationError( "Host '" + hostID + "' does not exist" );
    Trace.error( error.getMessage() );
    throw new WebApplicationException(
      Response.status( Response.Status.NOT_FOUND ).
      entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
  }

  public void throwGroupDoesNotExistException( String groupID ) {
    // Lookups by id are logged as errors; name lookups use the two-argument form with isError
    // false.
    throwGroupDoesNotExistException( groupID, true );
  }


  /**
   * Both forms answer 404; isError only chooses error or debug logging.
   */
  public void throwGroupDoesNotExistException( String groupID, boolean isError ) {
    ApiError error = new ValidationError( "Group '" + groupID + "' does not exist" );
    if (isError) Trace.error( error.getMessage() );
    else Trace.debug(error.getMessage());
    throw new WebApplicationException(
      Response.status( Response.Status.NOT_FOUND ).
      entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
  }

  public void throwServiceDoesNotExistException( String groupID, String serviceID ) {
    // The message names both the group and the service; callers pass either a service id or a
    // service name.
    ApiError error = new ValidationError( "Service '" + serviceID + "' in Group '" + groupID + "' does not exist" );
    Trace.error( error.getMessage() );
    throw new WebApplicationException(
      Response.status( Response.Status.NOT_FOUND ).
      entity( new ApiResponse<>( error ) ).type( MediaType.APPLICATION_JSON ).build() );
  }
  
  /**
   * Rejects names containing any of ten path or shell characters, and the exact names "." and
   * "..". For example, "gw:1" and ".." fail, while "..gw" passes. A null name throws
   * NullPointerException, which is why checkDiskName tests for null first.
   */
  public static boolean isFilenameValid(final String name)
  {
	  final char[] ILLEGAL_CHARACTERS = { '/', '`', '?', '*', '\\', '<', '>', '|', '"', ':' };

	  for(char c : ILLEGAL_CHARACTERS)
	  {
	      if(name.indexOf(c) != -1) return false;
	  }
	  
	  if (name.equals("..") || name.equals(".")) return false;

	  return true;
  }

  public boolean isLocalNodeManagerAdmin() {
    // Works on a clone and looks up this process's own node manager entry;
    // Topology.isAdminNodeManager decides the answer.
    Topology copyTopology = getTopology();
    Service localNodeManager = copyTopology.getService( com.fenlefen.dwe.Service.getInstance().getID() );
    if( Topology.isAdminNodeManager( localNodeManager  ) ) return true;
    return false;
  }
}
