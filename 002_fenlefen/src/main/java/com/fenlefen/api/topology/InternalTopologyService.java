/*
 * Serves a Node Manager's internal topology API. It holds the domain topology in a static field
 * loaded from topology.json when the class loads. It applies topology updates in two phases, first
 * a pending update and then a commit of the same version, and a timer can expire a pending update.
 * When this is the admin Node Manager, it raises the version of the topology and pushes it through
 * the router to the other Node Managers. It also creates, renames and deletes group and instance
 * directories on disk through one shared Jython-backed disk instance manager, either locally or by
 * forwarding PUT/DELETE requests to the Node Manager on the target host. State shared across calls
 * is the static topology (updated while synchronizing on the current topology object),
 * pendingTopology, commitPending, pendingCommitTimer and the API write lock.
 */
package com.fenlefen.api.topology;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ConflictError;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.common.ApiRWLock;
import com.fenlefen.api.configuration.EmtDisabled;
import com.fenlefen.api.deployment.DeploymentService;
import com.fenlefen.api.deployment.model.LocalDeploymentArchiveDetails;
import com.fenlefen.api.deployment.model.LocalDeployments;
import com.fenlefen.api.deployment.model.ServiceDeploymentArchiveDetails;
import com.fenlefen.api.deployment.model.ServiceDeploymentDetails;
import com.fenlefen.api.domain.controller.TopologyController;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.model.CreateCSRRequestBody;
import com.fenlefen.api.topology.model.DiskInstanceManagerType;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.JythonObjectFactory;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.Topology.EntityType;
import com.fenlefen.api.topology.model.Topology.ServiceType;
import com.fenlefen.archive.fed.DeploymentArchive;
import com.fenlefen.common.Config;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.groupsettings.GroupSettingsService;
import com.fenlefen.nm.NodeManager;
import com.fenlefen.trace.Trace;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.FileUtils;
import org.python.core.PyException;

/**
 * debug, error, debugSectionStart and debugSectionEnd are called unqualified and are not declared
 * here, so they come from LoggableService.
 */
public class InternalTopologyService extends LoggableService {
	
	/**
	 * Relative path that prefixes every request sent through the router to another Node Manager.
	 * For example, it becomes "api/topology/diskinstance/group/<groupID>" for group operations.
	 */
	public static final String TOPOLOGY_API_URI = "api/topology";

	/**
	 * Write lock taken by nmInternalUpdateTopology and lockAPIForWriting, and released by
	 * unlockAPIForWriting.
	 */
	private final ApiRWLock lock = new ApiRWLock();
	/**
	 * Static, so every instance of this class uses the same manager. Each disk operation sets
	 * fields on it and then calls an action. A field a method does not set keeps the value left by
	 * an earlier call. For example, deleteLocalDiskInstance sets only the group and service
	 * identity.
	 */
	private static DiskInstanceManagerType diskInstanceManager;
	/**
	 * True from the moment a pending topology is accepted until it is committed or its timer
	 * expires. While it is true, non-commit updates and lockAPIForWriting fail with 409.
	 */
	private AtomicBoolean commitPending = new AtomicBoolean(false);
	// for the instance contained xml with instance and archive
	@XmlRootElement
	@XmlType(propOrder = {"instance", "archive", "passphrase", "keyPassphrase"})
	private static class InstanceInfo {
		// Request body of the diskinstance/instance PUT. It carries the service to create or
		// update, an optional archive to base a new instance on, and the passphrases handed to the
		// disk instance manager.
		@XmlElement public Service   instance;
		@XmlElement public DeploymentArchive archive;
		@XmlElement public String    passphrase;
		@XmlElement public String    keyPassphrase;

		// No-argument constructor, which JAXB needs to unmarshal the request body.
		InstanceInfo() {}
		// Used by createRemoteDiskInstance and updateRemoteDiskInstance. The update path passes a
		// null archive and empty passphrases.
		InstanceInfo(Service instanceIn, DeploymentArchive archiveIn, String passphraseIn, String keyPassphraseIn) {
			instance = instanceIn;
			archive = archiveIn;
			passphrase = passphraseIn;
			keyPassphrase = keyPassphraseIn;
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Constructor and init ...
	//////////////////////////////////////////////////////////////////////

	// creates the Jython backed disk instance manager
	public static DiskInstanceManagerType createJythonDiskInstanceManager() {
		// Public and static, so the manager can also be obtained outside this class. Within this
		// class, only the static block below calls it, and it stores the result in the shared
		// field.
		return new JythonObjectFactory< DiskInstanceManagerType>(DiskInstanceManagerType.class,
				"diskinstancemanager", "DiskInstanceManager").createObject();
	}

	// initialise the shared disk instance manager
	static {
		// Runs once when the class loads. Static initializers run in textual order, so this
		// happens before the topology field further down is loaded.
		diskInstanceManager = createJythonDiskInstanceManager();
	}

	/**
	 * loadTopology returns null when topology.json cannot be read. getTopology checks for null,
	 * but the methods that synchronize on topology need it to be set.
	 */
	protected static Topology topology = loadTopology();
	
	/**
	 * Topology accepted in the first phase. A matching commit installs this object as the current
	 * topology, not the commit request body. It is also returned in the update response.
	 */
	private Topology pendingTopology;
	/**
	 * Timer armed by the latest pending update. A commit cancels it and clears this reference.
	 */
	private Timer pendingCommitTimer;

	/**
	 * Looked up once, when the object is built. It is used only to delete passphrase histories
	 * after a commit.
	 */
	private GroupSettingsService groupCredentialsService = (GroupSettingsService)
			CoreServiceRegistry.getInstance().getService(GroupSettingsService.class);
	
	//////////////////////////////////////////////////////////////////
	// External Certificate check
	//////////////////////////////////////////////////////////////////
	
	//
	// In case of external certificate, the NodeManager does not need to have the CA key pair 
	// as it will never sign a certificate. By default its groups folder will not contain the key pair.
	// So check if the file "domainkey.pem" for this NodeManager exists
	protected boolean isThisNodeManagerSigningCertificates() {
		// Builds the path <VDISTDIR>/groups/certs/private/domainkey.pem one segment at a time.
		// Only the file's existence is checked, not its content.
		File domainP12 = new File(Config.getVDir("VDISTDIR"), "groups");
		domainP12 = new File(domainP12, "certs");
		domainP12 = new File(domainP12, "private");
		domainP12 = new File(domainP12, "domainkey.pem");
		return domainP12.exists();
	}

	//
	// Sign locally a certificate created from a CSR
	//
	protected String[] signCertificate(String csr, String signAlg, String domainPassphrase) throws WebApplicationException {
		// Delegates to the Jython manager's signCSR and returns the chain it gives. Any Jython
		// failure becomes a 500 whose message points to the Domain CA passphrase.
		try {
			Trace.info("Signing certificate locally after receiving CSR");
			String[] chain = diskInstanceManager.signCSR(csr, signAlg, domainPassphrase);
			return chain;
		} catch ( PyException e ) {
			Trace.error(e);
			ServerError error = new ServerError("Fail to sign certificate. Check Domain CA Passphrase provided. Refer to server trace for more information.");
			throw new WebApplicationException(
					Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(new ApiResponse<Error>(error))
					.type("application/json")
					.build());
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// Topology APIs ...
	//////////////////////////////////////////////////////////////////////

	public Response nmInternalUpdateTopology(Topology newTopology, boolean detectConflict, boolean commit, boolean propagateTopology, 
			UriInfo uriInfo, HttpHeaders receivedHeaders) throws WebApplicationException {
		
		// Takes the lock directly rather than through lockAPIForWriting, because a commit must
		// still get through while commitPending is true. setTopology performs the pending checks
		// instead.
		lock.writeLock();
		
		debugSectionStart("Updating Node Manager with new Topology {");

		try {
			// resetOnTimeout is true here, so a non-commit request arms the expiry timer.
			setTopology(newTopology, detectConflict, commit, true);
			// Only the admin Node Manager forwards a committed topology, and only when asked to.
			// Requests sent to other Node Managers carry propagateTopology=false, so they never
			// forward again.
			if (commit && isLocalNodeManagerAdmin() && propagateTopology) {
				// Passes the just-installed topology object itself. Propagation increments that
				// object's version and timestamp in place before sending and saving it.
				propagateTopologyChange(topology, receivedHeaders);
			}

			if (commit) {
				// delete passphrase histories that are no longer used
				List<String> groupIDs = topology.getGroupIds();
				List<String> nodemanagerIDs = topology.getServiceIds(ServiceType.nodemanager);
				groupCredentialsService.deleteUnusedPassphraseHistories(groupIDs, nodemanagerIDs);
			}

			// After a commit, pendingTopology is the same object as topology, so the response
			// reflects any version increment that propagation made.
			return Response.ok(uriInfo.getAbsolutePath())
					.entity(new ApiResponse<Topology>(pendingTopology)).build();
		} finally {
			debugSectionEnd("} completed updating Node Manager with new Topology");
			// Runs even when setTopology or propagation throws, so a failed update never leaves
			// the write lock held.
			unlockAPIForWriting();
		}
	}

	/**
	 * Two-phase update. Example: the local topology is at version 5. A non-commit call with
	 * version 6 and detectConflict passes, because 6 > 5; it sets commitPending and stores version
	 * 6 as pending. A later commit call carrying version 6 installs the stored object and saves it
	 * with fromVersion 5. A commit carrying version 7 gets a 409.
	 */
	protected void setTopology(Topology newTopology, boolean detectConflict, boolean commit, boolean resetOnTimeout) 
			throws WebApplicationException {

		TopologyController tc = new TopologyController();

		// While a commit is outstanding, a second first-phase update is refused with 409, so only
		// one pending topology exists at a time.
		if (!commit && commitPending.get()) {
			throwCommitPendingError();
		}
		
		// Checked for commits as well, and before any state changes, so a null hosts or groups
		// list gives 400 and leaves pending and current state untouched.
		if (newTopology.getHosts() == null || newTopology.getGroups() == null) {
			ApiError error = new ValidationError("Cannot set Hosts or Groups to null");
			Trace.error(error.getMessage());
			throw new WebApplicationException(
					Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<Error>(error))
							.type("application/json").build());
		}
		
		if (commit) {
			if (commitPending.get()) {
				// Only the version numbers are compared. Apart from its version, the commit
				// request body is not used; the stored pending object is what gets installed.
				if (pendingTopology.getVersion() == newTopology.getVersion()) {
					// Synchronizes on the topology object that is about to be replaced, so readers
					// that synchronize on it wait for the swap and save.
					synchronized (topology) {
						Trace.info("Commit overwriting topology version '" + topology.getVersion() + "' dated '" 
								+ new Date(topology.getTimestamp()) + "' with newer topology version '" 
								+ newTopology.getVersion() + "' dated '" + new Date(newTopology.getTimestamp()) + "'");
						int fromVersion = topology.getVersion();
						topology = pendingTopology;
						// The replaced version is passed as fromVersion. saveTopology uses it to
						// name and purge topology history files.
						saveTopology(topology, fromVersion);
						tc.writeLocalHostTopology();
					}
					// Clearing the flag lets the next first-phase update through.
					commitPending.set(false);
					// Cancelling keeps the old timer from firing later. Even if it did fire, its
					// compareAndSet would fail once the flag is already false.
					if (pendingCommitTimer != null) {
						pendingCommitTimer.cancel();
						pendingCommitTimer = null;
					}
				} else {
					ApiError error = new ConflictError("The commit topology does not match the pending topology.");
					Trace.error(error.getMessage());
					throw new WebApplicationException(
							Response.status(Response.Status.CONFLICT).entity(new ApiResponse<Error>(error))
									.type("application/json").build());
				}
			} else {
				// Reached when a commit arrives with nothing pending, for example after the timer
				// has already expired. The caller must resend the first phase.
				ApiError error = new ConflictError("A commit has been received for a topology update, but no commit is pending. A timeout may have occurred. Please retry.");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.CONFLICT).entity(new ApiResponse<Error>(error))
						.type("application/json").build());
			}
		} else {
			// Only requires a strictly higher version. For example, 7 over a local 5 is accepted,
			// while 5 over 5 gives 409.
			if (detectConflict) {
				synchronized (topology) {
					if (newTopology.getVersion() <= topology.getVersion()) {
						ApiError error = new ConflictError("Cannot update the Topology to new version '" + newTopology.getVersion() 
							+ "' as the local topology is on version '" + topology.getVersion() 
							+ "'. The local topology should be one version behind the new one i.e. version '" 
							+ (newTopology.getVersion() - 1) + "'. If it is not, a failure must have "
									+ "occurred on a previous update. A manual resynch of the topologies is required.");
						Trace.error(error.getMessage());
						throw new WebApplicationException(
								Response.status(Response.Status.CONFLICT).entity(new ApiResponse<Error>(error))
										.type("application/json").build());
					}
				}
			}
			// Set before the timer is armed, so a timer that fires can see the flag as true.
			commitPending.set(true);

			if (resetOnTimeout) {
				// A new Timer is created for each pending update. Its task cancels the timer when
				// it runs, which ends the timer's thread after a single run.
				Timer commitExpiryTimer = new Timer();
				// The delay is the Node Manager's timeout in seconds converted to milliseconds,
				// for example 30 becomes 30000. The timeout clears the flag only if this update is
				// still the pending object and the flag is still true. compareAndSet keeps it from
				// reporting a flag that a commit has already cleared.
				commitExpiryTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						commitExpiryTimer.cancel();
						// if the pending is set to true then timeout else don't timeout as there is no pending commit
						if (pendingTopology == newTopology && commitPending.compareAndSet(true, false)) {
							Trace.error("Timeout occurred while waiting for pending topology version '" 
									+ (pendingTopology != null?pendingTopology.getVersion():"?") 
									+ "' to be committed. Check for errors in controlling Node Manager.");
						}
					}
				}, TimeUnit.SECONDS.toMillis(NodeManager.getInstance().getTopologyCommitPendingTimeoutSecs()));
				// A new first phase is only reached when the flag is false. The previous timer has
				// then either fired or been cancelled by a commit, so overwriting this reference
				// drops nothing that is still running.
				pendingCommitTimer = commitExpiryTimer;
			}

			Trace.info("Set pending topology to version '" + newTopology.getVersion() + "' dated '" 
					+ new Date(newTopology.getTimestamp()) + "'");
			// Assigned last, after every check has passed and the timer is armed.
			pendingTopology = newTopology;
		}
	}
	
	/**
	 * Convenience overload. A null ignore list selects the default exclusions, and mustHave false
	 * means a Node Manager that fails is skipped rather than failing the call.
	 */
	@SuppressWarnings("unchecked")
	protected void propagateTopologyChange(Topology newTopology, HttpHeaders receivedHeaders) 
			throws WebApplicationException {

		propagateTopologyChange(newTopology, receivedHeaders, null, false);
	}

	protected void propagateTopologyChange(Topology newTopology, HttpHeaders receivedHeaders, 
			Collection<Service> ignoredNMs, boolean mustHave) throws WebApplicationException {

		// Only the admin Node Manager may push topology changes. Anywhere else this gives 400
		// before anything is changed.
		assertThisIsAdminNodeManager();

		debug("propagating updated Topology...");

		// Default exclusion is the local Node Manager, which already holds the topology. When
		// there is no local service instance, every Node Manager is excluded, so nothing is sent.
		if (ignoredNMs == null) {
			ignoredNMs = new ArrayList<Service>();
			if (com.fenlefen.dwe.Service.getInstance() == null) {
				// no local service instance, so skip all Node Managers
				ignoredNMs.addAll(newTopology.getServices(ServiceType.nodemanager));
			} else {
				Service localNodeManager = newTopology.getService(com.fenlefen.dwe.Service.getInstance().getID());
				ignoredNMs.add(localNodeManager);
			}
		}

		propagateTopologyWithVersionIncrease(newTopology, receivedHeaders, ignoredNMs, mustHave);

		debug("finished propagating updated Topology");
	}

	/**
	 * The version is raised on the passed object before sending. Example: the admin is at version
	 * 5, so it sends version 6, which remote Node Managers at version 5 accept with
	 * detectConflict. If a mustHave failure throws, the local topology field and file stay
	 * unchanged, but the passed object keeps its raised version.
	 */
	private void propagateTopologyWithVersionIncrease(Topology newTopology, HttpHeaders receivedHeaders,
			Collection<Service> doNotPropagateTo, boolean mustHave) throws WebApplicationException {
		
		// the version must be incremented with each change. Do it here.
		newTopology.setVersion(newTopology.getVersion() + 1);
		// Wall-clock milliseconds. Receivers log this value as a date when they set and commit the
		// topology.
		newTopology.setTimestamp(System.currentTimeMillis());
		propagateTopologyChangeToRemoteNodeManagers(newTopology, receivedHeaders, doNotPropagateTo, mustHave);
		// NM will only be in synch if remote propagation has been successful
		synchronized (topology) {
			int fromVersion = topology.getVersion();
			topology = newTopology;
			saveTopology(topology, fromVersion);
		}
	}

	// Only propagate Topology changes to remote Node Managers. 
	// When remote Node Managers are updated, they receive a NM request to update their Topology.
	private void propagateTopologyChangeToRemoteNodeManagers(Topology newTopology, HttpHeaders receivedHeaders,
			Collection<Service> doNotPropagateTo, boolean mustHave) throws WebApplicationException {

		Trace.debug("propagating Topology version: " + newTopology.getVersion());
		Trace.verbose("propagating Topology:\n" + newTopology);

		@SuppressWarnings("unchecked")
		ApiData<Topology> topologyData = new ApiData<Topology>(newTopology);
		
		// The targets are every Node Manager in the new topology minus the exclusions. removeAll
		// matches the exclusions by Service equality.
		Collection<Service> allNodeManagers = newTopology.getServices(ServiceType.nodemanager);
		allNodeManagers.removeAll(doNotPropagateTo);
		Trace.verbose("attempt to propagate Topology to Node Managers: " + allNodeManagers);

		// Phase one sends commit=false with conflict detection. It returns the Node Managers that
		// accepted; when mustHave is set, any failure throws instead.
		Collection<Service> waitingForCommit = propagateTopologyToRemoteNodeManagers(allNodeManagers, topologyData, true, false, receivedHeaders, mustHave);

		Trace.verbose("commit Topology to Node Managers: " + waitingForCommit);
		// Phase two commits only to the Node Managers that accepted phase one. Its result is not
		// used, so a failure here is only traced when mustHave is false.
		propagateTopologyToRemoteNodeManagers(waitingForCommit, topologyData, true, true, receivedHeaders, mustHave);
	}

	private Collection<Service> propagateTopologyToRemoteNodeManagers(Collection<Service> nodeManagers,
			ApiData<Topology> topologyData, boolean detectConflict, boolean commit, HttpHeaders receivedHeaders,
			boolean mustHave) throws WebApplicationException {

		// The result list is a copy, so failed Node Managers can be removed from it while the loop
		// iterates the original. The skipped local Node Manager stays in the result and is skipped
		// again in the commit phase.
		Collection<Service> nms = new ArrayList<Service>(nodeManagers);
		for (Service nodeManager : nodeManagers) {
			if (nodeManager.getId().equals(com.fenlefen.dwe.Service.getInstance().getID())) {
				// No need to propagate to local NM
				continue;
			}
			try {
				// A WebApplicationException from one Node Manager either aborts the whole loop
				// (mustHave) or just removes that Node Manager from the returned list.
				propagateTopologyToRemoteNodeManager(nodeManager, topologyData, detectConflict, commit, receivedHeaders);
			} catch (WebApplicationException e) {
				if (mustHave) {
					throw e;
				} else {
					nms.remove(nodeManager);
					Trace.debug("failed to propogate topology to node manager '" + nodeManager.getName() + "'", e);
				}
			}
		}
		return nms;
	}

	private void propagateTopologyToRemoteNodeManager(Service nodeManager,
			ApiData<Topology> topologyData, boolean detectConflict, boolean commit, HttpHeaders receivedHeaders) 
					throws WebApplicationException {

		// PUT to api/topology with a query such as
		// "detectConflict=true&commit=false&propagateTopology=false". The body is the topology,
		// and the auth headers are built from the caller's headers. Any status other than 200
		// counts as a failure.
		Response response = RouterService.getInstance().processServicePut(nodeManager.getId(), TOPOLOGY_API_URI, "detectConflict=" + detectConflict + "&commit=" + commit
				+ "&propagateTopology=false", topologyData, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			// The message says which phase failed (commit or propagate) and names the remote Node
			// Manager, its status code and its reason phrase.
			ApiUtil.throwWebApplicationException(response,
					"Failed to " + (commit?"commit":"propagate") + " topology updates to remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId()
							+ "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus()
							+ ". Remote Node Manager error details: " + response.getStatusInfo().getReasonPhrase());
		}
	}

	/**
	 * Validation failures here are thrown as 500 responses with a ValidationError body. The
	 * service check runs before debugSectionStart, so no debug section is opened for an invalid
	 * service.
	 */
	@PUT
	@EmtDisabled
	@Path("/diskinstance/instance/csr")
	@ApiOperation("modify")
	@Produces("application/json")
	public ApiResponse<String> nmInternalCreateCSR(@QueryParam("groupID") String groupID,
			@QueryParam("groupName") String groupName,
			@QueryParam("hostID") String hostID,
			@QueryParam("subjAltName") List<String> subjectAlternativeNames,
			@QueryParam("signAlg") @DefaultValue("sha256") String signAlg,
			CreateCSRRequestBody requestBody,
			@Context HttpHeaders headers) throws WebApplicationException 
	{
		if (requestBody.service == null ||  !requestBody.service.valid()) {
			ValidationError error = new ValidationError("invalid service");
			Trace.error(error.getMessage());
			throw new WebApplicationException(
					Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(new ApiResponse<Error>(error))
					.type("application/json")
					.build());
		}

		debugSectionStart("Create CSR for Service '" + requestBody.service.getName() + "' [" + requestBody.service.getId() + "] in Group '" + groupName + "' [" + groupID + "] {");

		try {
			// Group and service names are checked with isEntityNameValid before being handed to
			// the disk manager.
			if (!isEntityNameValid(groupName)) {
				ValidationError error = new ValidationError("invalid group name '" + groupName + "'");
				Trace.error(error.getMessage());
				throw new WebApplicationException(
						Response.status(Response.Status.INTERNAL_SERVER_ERROR)
						.entity(new ApiResponse<Error>(error))
						.type("application/json")
						.build());
			}

			if ( !isEntityNameValid(requestBody.service.getName()) ) {
				ValidationError error = new ValidationError("invalid service name '" + requestBody.service.getName() + "'");
				Trace.error(error.getMessage());
				throw new WebApplicationException(
						Response.status(Response.Status.INTERNAL_SERVER_ERROR)
						.entity(new ApiResponse<Error>(error))
						.type("application/json")
						.build());
			}

			// The debugSectionEnd in finally runs whether this call returns or throws.
			String csr = nmInternalCreateCSR(requestBody.service, groupID, groupName, hostID, subjectAlternativeNames, signAlg, requestBody.keyPassphrase);
			return new ApiResponse<String>(csr);
		} finally {		
			debugSectionEnd("} completed configuring Service '" + requestBody.service.getName() + "' [" + requestBody.service.getId() + "]");
		}
	}

	/**
	 * Sets the four identity fields on the shared manager, then calls createCSR. createCSR returns
	 * a file name, and the CSR text is read from that file. Both an IOException while reading and
	 * a Jython failure become a 500 naming the service and group.
	 */
	protected String nmInternalCreateCSR(Service service, String groupID, String groupName, String hostId, List<String> subjectAlternativeNames,
			String signAlg, String keyPassphrase) throws WebApplicationException {
		try {
			diskInstanceManager.setServiceID(service.getId());
			diskInstanceManager.setServiceName(service.getName());
			diskInstanceManager.setGroupID(groupID);
			diskInstanceManager.setGroupName(groupName);

			String csrFilename = diskInstanceManager.createCSR(hostId, subjectAlternativeNames, signAlg, keyPassphrase);
			// Read with the platform default charset, not a fixed one.
			String csr = FileUtils.readFileToString(new File(csrFilename), Charset.defaultCharset());

			return csr;

		} catch (IOException | PyException e) {
			ServerError error = new ServerError("Fail to create CSR service '" + service.getName() + "' [" + service.getId() + "] in group '" + groupName + "' [" + groupID + "]. Details: \n"
					+ e.toString());
			Trace.error(error.getMessage());
			throw new WebApplicationException(
					Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(new ApiResponse<Error>(error))
					.type("application/json")
					.build());
		}
	}


	/**
	 * With create=true, builds a new instance from the body. Otherwise, finds the service's
	 * current entry in a copy of the local topology by ID and applies the differences. Invalid
	 * input is returned as a 500 Response rather than thrown.
	 */
	@PUT
	@EmtDisabled
	@Path("/diskinstance/instance")
	@ApiOperation("modify")
	@Produces("application/json")
	public Response nmInternalCreateUpdateDiskInstance(@QueryParam("certificate") List<String> certificates,
			@QueryParam("servicePort") int servicePort,
			@QueryParam("domainID") String domainID,
			@QueryParam("groupID") String groupID,
			@QueryParam("groupName") String groupName,
			@QueryParam("initFirstGatewayWithYaml") @DefaultValue("false") boolean initFirstGatewayWithYaml,
			@QueryParam("create") @DefaultValue("false") boolean create,
			InstanceInfo instanceInfo,
			@Context HttpHeaders headers) throws WebApplicationException 
	{
		Service service = instanceInfo.instance;
		
		if (service == null || !service.valid()) {
			String errMsg = "invalid service";
			Trace.error(errMsg);
			ValidationError error = new ValidationError(errMsg);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<Error>(error)).type("application/json")
					.build();
		}

		debugSectionStart("Configuring " + (create?"new":"existing") + " Service '" + service.getName() + "' [" + service.getId() + "] in Group '" + groupName + "' [" + groupID + "] {");

		try {
			if (!isEntityNameValid(groupName)) {
				String errMsg = "invalid group name '" + groupName + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<Error>(error)).type("application/json")
						.build();
			}

			if ( !isEntityNameValid(service.getName()) ) {
				String errMsg = "invalid service name '" + service.getName() + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<Error>(error)).type("application/json")
						.build();
			}

			if (create) {
				return nmInternalCreateDiskInstance(service, certificates, servicePort, domainID, groupID, groupName, instanceInfo.passphrase, instanceInfo.keyPassphrase,
						ApiUtil.getUsername(headers), instanceInfo.archive, headers, initFirstGatewayWithYaml);
			} else {
				// The previous settings come from a copy of the local topology, looked up by the
				// incoming service's ID. They are compared against the incoming service.
				Topology copyTopology = getTopology();
				Service old = copyTopology.getService(service.getId());
				return nmInternalUpdateDiskInstance(old, service, servicePort, groupID, groupName, copyTopology, headers);
			}
		} finally {
			debugSectionEnd("} completed configuring Service '" + service.getName() + "' [" + service.getId() + "]");
		}
	}


	/**
	 * Chooses the archive a new instance is based on. An archive sent in the request wins.
	 * Otherwise, the group's most recent local deployment is used, and if there is none the ID
	 * stays null. Example: with no archive sent and local deployments A (timestamp 100) and B
	 * (timestamp 200), the instance is based on B's "Id".
	 */
	protected Response nmInternalCreateDiskInstance(Service instance, List<String> certificates, int servicePort, String domainID, String groupID,
			String groupName, String passphrase, String keyPassphrase, String username, DeploymentArchive archive, HttpHeaders receivedHeaders, boolean initFirstGatewayWithYaml) throws WebApplicationException {
		try {
			Collection<DeploymentArchive> deploymentArchives = new ArrayList<DeploymentArchive>();  // collection of archives to persist to disk
			String instanceArchiveID = null; // archive to base new instance on
			
			// Did the deployment archive get sent to Node Manager?
			if ( archive != null ) {
				deploymentArchives.add(archive);
				instanceArchiveID = archive.getId();
			} else {
				// No, so base the instance on the group's most recent local deployment
				Map<String, Map<String, LocalDeploymentArchiveDetails>> deploymentFromGroupMap = LocalDeployments.getInstance().getDeploymentArchives();

				Map<String, LocalDeploymentArchiveDetails> groupDeployments = deploymentFromGroupMap.get(groupID);

				if (groupDeployments != null && !groupDeployments.isEmpty()) {

					// Find latest deployment archive applied
					LocalDeploymentArchiveDetails mostRecentDeploymentDetails = groupDeployments.values().iterator().next();

					for (LocalDeploymentArchiveDetails deploymentDetails : groupDeployments.values()) {
						if (deploymentDetails.getTimestamp() > mostRecentDeploymentDetails.getTimestamp()) {
							mostRecentDeploymentDetails = deploymentDetails;
						}
					}

					// The archive ID is read from the "Id" root property of the chosen deployment.
					instanceArchiveID = mostRecentDeploymentDetails.getRootProperties().get("Id");
				}				
			}

			String assignedInstanceArchiveID = createLocalDiskInstance(instance, servicePort, domainID, groupID,
					groupName, deploymentArchives, instanceArchiveID, null, certificates, passphrase, keyPassphrase, initFirstGatewayWithYaml);

			// When the manager settled on an archive other than the one requested, for example
			// because none was requested, the archive is loaded from
			// groups/<groupID>/conf/<assignedID> under VDISTDIR and added to the list to register.
			if ( !assignedInstanceArchiveID.equals(instanceArchiveID) ) {
				// flush the instance archive that new instance is based on to disk if it is new
				File archiveDir = new File(Config.getVDir("VDISTDIR"), "groups");
				archiveDir = new File(archiveDir, groupID);
				archiveDir = new File(archiveDir, "conf");
				archiveDir = new File(archiveDir, assignedInstanceArchiveID);
				deploymentArchives.add(new DeploymentArchive(archiveDir));
			}

			// flush the deployment archives to disk of the instance if they are new
			for(DeploymentArchive deploymentArchive : deploymentArchives) {
				LocalDeployments.getInstance().addDeploymentArchive(deploymentArchive, groupID);
			}

			// record the archive that the new instance is based on
			LocalDeployments.getInstance().addServiceDeployment(instance.getId(), username, assignedInstanceArchiveID,  ServiceDeploymentDetails.Status.Loaded);

			return Response.noContent().build();
		} catch (IOException e) {
			Trace.error(e);
			ServerError error = new ServerError(e.toString());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<Error>(error)).type("application/json")
					.build();
		} catch (PyException e) {
			Trace.error(e);
			ServerError error = new ServerError(e.toString());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<Error>(error)).type("application/json")
					.build();
		}
	}

	/**
	 * Does disk work only for services that are not Node Managers. For a Node Manager it returns
	 * null without touching the disk. Every manager field is set before createInstance because the
	 * manager is shared. The result is the archive ID the manager settled on, which may differ
	 * from the one requested.
	 */
	private String createLocalDiskInstance(Service service, int servicePort, String domainID, String groupID,
			String groupName, Collection<DeploymentArchive> deploymentArchives, String instanceArchiveID, String groupXmlContent,
			List<String> certificates, String passphrase, String keyPassphrase, boolean initFirstGatewayWithYaml) throws WebApplicationException {

		if (service.getType() != ServiceType.nodemanager) {
			try {
				diskInstanceManager.setServiceID(service.getId());
				diskInstanceManager.setServiceName(service.getName());
				diskInstanceManager.setManagementPort(service.getManagementPort());
				diskInstanceManager.setServicesPort(servicePort);
				diskInstanceManager.setServiceScheme(service.getScheme());
				diskInstanceManager.setDomainID(domainID);
				diskInstanceManager.setGroupID(groupID);
				diskInstanceManager.setGroupName(groupName);
				diskInstanceManager.setDeploymentArchives(deploymentArchives);
				diskInstanceManager.setInstanceArchiveID(instanceArchiveID);
				// The only caller shown passes null here.
				diskInstanceManager.setGroupXmlContent(groupXmlContent);
				diskInstanceManager.setGatewayCertificates(certificates.toArray(new String[certificates.size()]));
				diskInstanceManager.setPassphrase(passphrase);
				diskInstanceManager.setKeyPassphrase(keyPassphrase);
				// Asks the current static topology. The new service is added only to a copy later,
				// so it never counts itself.
				diskInstanceManager.setIsFirstGatewayInGroup(isFirstGatewayInGroup(service.getHostID(), groupID));
				diskInstanceManager.setInitFirstGatewayWithYaml(initFirstGatewayWithYaml);
				diskInstanceManager.createInstance();
				return diskInstanceManager.getInstanceArchiveID();
			} catch ( PyException e ) {
				ServerError error = new ServerError("Fail to create instance files on disk for service '" + service.getName() + "' [" + service.getId() + "] in group '" + groupName + "' [" + groupID + "]. Details: \n"
						+ e.toString());
				Trace.error(error.getMessage());
				throw new WebApplicationException(
						Response.status(Response.Status.INTERNAL_SERVER_ERROR)
						.entity(new ApiResponse<Error>(error))
						.type("application/json")
						.build());
			}
		}
		return null;
	}

	/**
	 * The disk rename or port change happens first. If the name changed, a background thread then
	 * tells the running process. Gateways are told through their management API; for a Node
	 * Manager, the name is set on the local service instance. The 204 is returned without waiting
	 * for the thread.
	 */
	protected Response nmInternalUpdateDiskInstance(Service oldInstance, Service newInstance, 
			int servicePort, String groupID, String groupName, final Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {
		try {

			updateLocalDiskInstance(oldInstance, newInstance, servicePort, groupID, groupName);

			if (!oldInstance.getName().equals(newInstance.getName())) {
				final Service localService = newInstance;
				final Topology topologyT = copyTopology; // disallow reassign, although would still work

				// The thread is not joined, and any exception in it is only traced, so a
				// notification failure never reaches the HTTP caller.
				Thread callOutThread = new Thread() {
					@Override
					public void run() {
						try {
							if (oldInstance.getType() != ServiceType.nodemanager) {
								updateName(localService, localService.getName(), "servicename", topologyT, receivedHeaders);
							} else {
								com.fenlefen.dwe.Service nm = com.fenlefen.dwe.Service.getInstance();
								nm.setName(localService.getName());
							}
						} catch (Exception e) {
							Trace.error(e);
						}
					}
				};
				callOutThread.start();
			}
			return Response.noContent().build();
		} catch (PyException e) {
			Trace.error(e);
			ServerError error = new ServerError(e.toString());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<Error>(error)).type("application/json")
					.build();
		}
	}

	/**
	 * PUT to api/management/<pathDetails> with the new name form-encoded in UTF-8; for example,
	 * "gw 1" becomes "name=gw+1". A status other than 200 is logged at debug level and swallowed,
	 * so this method does not pass that failure on.
	 */
	private void updateName(Service service, String newName, String pathDetails, final Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {
		String path = "api/management/"+ pathDetails;
		String encName = URLEncoder.encode(newName, StandardCharsets.UTF_8);

		// notify the service of its new name
		Response response = RouterService.getInstance().processServicePut(service.getId(),
				path, "name=" + encName, "", ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));

		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			try {
				ApiUtil.throwWebApplicationException(response,
						"Failed to inform Gateway process '" + service.getName() + "' '" + service.getId()
								+ "' of its name change. It may not currently be running in which case it will pickup its name change on reboot. HTTP status: "
								+ response.getStatus() + ". Error details: " + response.getStatusInfo().getReasonPhrase());
			} catch (WebApplicationException e) {
				Trace.debug(e);
				// ok to continue as might not be running
			}
		}
	}

	/**
	 * Points the manager at the existing files using the old name, port and scheme, then renames
	 * or changes the port. IDs are compared case-insensitively. An ID mismatch throws
	 * IllegalArgumentException, which the PyException handler does not catch.
	 */
	private void updateLocalDiskInstance(Service oldService, Service newService, int newServicePort, String groupID, String groupName) throws WebApplicationException {
		try {

			boolean isGateway = oldService.getType() == ServiceType.gateway;

			if (!oldService.getId().equalsIgnoreCase(newService.getId())) {
				throw new IllegalArgumentException("Cannot update service with new settings. New and old service Ids do not match.");
			}

			diskInstanceManager.setGroupID(groupID);
			diskInstanceManager.setServiceID(oldService.getId());
			diskInstanceManager.setGroupName(groupName);
			diskInstanceManager.setServiceName(oldService.getName());
			diskInstanceManager.setManagementPort(oldService.getManagementPort());
			diskInstanceManager.setServiceScheme(oldService.getScheme());

			String newServiceName = newService.getName();
			// The rename is skipped when the new name is null, empty or unchanged.
			if (newServiceName != null && !newServiceName.equals("") && !newServiceName.equals(oldService.getName())) {
				diskInstanceManager.renameInstance(newServiceName, groupName, isGateway);
			}

			// The port is changed only when the management ports differ. isGateway tells the
			// manager whether the service is a gateway.
			if (newService.getManagementPort() != oldService.getManagementPort()) {
				diskInstanceManager.changeManagementPort(newService.getManagementPort(), isGateway);
			}
		} catch (PyException e) {
			Trace.error("Fail to update service files on disk for service '" + oldService.getName() + "' [" + oldService.getId() + "] in group '" + groupName + "' [" + groupID + "]");
			Trace.error(e);
			ServerError error = new ServerError(e.toString());

			throw new WebApplicationException(
					Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(new ApiResponse<Error>(error))
					.type("application/json")
					.build());
		}
	}

	// delete instance files on this Node Manager's host
	@DELETE
	@EmtDisabled
	@Path("/diskinstance/instance")
	@ApiOperation("modify")
	@Produces("application/json")
	public Response nmInternalDeleteDiskInstance(@QueryParam("serviceID") String serviceID, @QueryParam("serviceName") String serviceName, @QueryParam("groupID") String groupID,
			@QueryParam("groupName") String groupName, @QueryParam("deleteGroupArchives") boolean deleteGroupArchives, @Context HttpHeaders headers) throws WebApplicationException {

		// Only the names are validated, not the IDs. Files are deleted first; the deployment
		// record is removed only if that did not throw, and group archives are pruned only when
		// asked.
		debugSectionStart("Removing Service '" + serviceName + "' [" + serviceID + "] in Group '" + groupName + "' [" + groupID + "] {");

		try {
			// first validate service name as cannot sanitise it as is used to find files on disk
			if (!isEntityNameValid(serviceName)) {
				String errMsg = "invalid service name '" + serviceName + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<Error>(error)).type("application/json")
						.build();
			}

			// first validate group name as cannot sanitise it as is used to find files on disk
			if (!isEntityNameValid(groupName)) {
				String errMsg = "invalid group name '" + groupName + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<Error>(error)).type("application/json").build();
			}

			deleteLocalDiskInstance(serviceID, serviceName, groupID, groupName);
			LocalDeployments.getInstance().removeServiceDeployment(serviceID);

			// need to test as NM needs deployments of other Gateways that are not on this host
			if (deleteGroupArchives) {
				LocalDeployments.getInstance().removeUnusedGroupArchives(groupID);
			}

			return Response.noContent().build();
		} finally {
			debugSectionEnd("} completed removing Service '" + serviceName + "' [" + serviceID + "]");
		}

	}

	/**
	 * Sets only the group and service identity, so other manager fields keep earlier values. A
	 * Jython failure becomes a 500 that mentions the gateway may be running.
	 */
	private void deleteLocalDiskInstance(String serviceID, String serviceName, String groupID, String groupName) throws WebApplicationException {
		try {
			diskInstanceManager.setGroupID(groupID);
			diskInstanceManager.setGroupName(groupName);
			diskInstanceManager.setServiceID(serviceID);
			diskInstanceManager.setServiceName(serviceName);
			diskInstanceManager.deleteInstance();

		} catch (PyException e) {
			ServerError error = new ServerError("Fail to delete service files on disk for service '" + serviceName + "' [" + serviceID + "] in group '" + groupName + "' ["
					+ groupID + "]. The gateway may be running. Details: \n" + e.toString());
			Trace.error(error.getMessage());
			throw new WebApplicationException(
					Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(new ApiResponse<Error>(error))
					.type("application/json")
					.build());
		}

	}

	/**
	 * With create=true, makes the group's directories. Otherwise, it renames them to the new name.
	 * The name is validated before either path runs.
	 */
	@PUT
	@EmtDisabled
	@Path("/diskinstance/group/{groupID}")
	@ApiOperation("modify")
	@Produces("application/json")
	public Response nmInternalCreateUpdateDiskGroup(@PathParam("groupID") final String groupID,
			@QueryParam("name") String name,
			@QueryParam("create") @DefaultValue("false") boolean create,
			@Context HttpHeaders headers) throws WebApplicationException 
	{
		debugSectionStart("Configuring " + (create?"new":"existing") + " Group [" + groupID + "] {");

		try {
			if ( !isEntityNameValid(name)) {
				String errMsg = "invalid group name '" + name + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<Error>(error)).type("application/json")
						.build();
			}

			if (create) {
				return nmInternalCreateDiskGroup(groupID, name);
			} else {
				Topology copyTopology = getTopology();
				return nmInternalUpdateDiskGroup(groupID, name, copyTopology, headers);
			}
		} finally {
			debugSectionEnd("} completed configuring Group '" + name + "' [" + groupID + "]");
		}
	}

	/**
	 * A Jython failure comes back as a 500 Response rather than being thrown, so callers must
	 * check for status 204.
	 */
	private Response nmInternalCreateDiskGroup(String groupID, String name) throws WebApplicationException {
		try {

			diskInstanceManager.setGroupID(groupID);
			diskInstanceManager.setGroupName(name);
			diskInstanceManager.createGroup();

			return Response.noContent().build();
		} catch (PyException e) {
			Trace.error(e);
			ServerError error = new ServerError(e.toString());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<Error>(error)).type("application/json")
					.build();
		}
	}

	/**
	 * The current name comes from the group in the static topology, which gives 404 if the group
	 * is missing, so the manager can find the old directory before renameGroup. Example: renaming
	 * group "A" to "B" with two local gateways gives one renameGroup call, two renameInstance
	 * calls and two notification threads.
	 */
	private Response nmInternalUpdateDiskGroup(String groupID, String name, final Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {
		try {

			Group copyGroup = getGroupForID(groupID);

			diskInstanceManager.setGroupID(groupID);
			diskInstanceManager.setGroupName(copyGroup.getName());
			diskInstanceManager.renameGroup(name);

			// notify services on this host that their group name changed
			String localhostID = getLocalhostID();

			// Only gateways on this host are renamed here. Other Node Managers handle their own
			// hosts.
			Collection<Service> localServicesInGroup = copyGroup.getServicesOnHost(localhostID, ServiceType.gateway);
			for (Service service : localServicesInGroup) {

				diskInstanceManager.setServiceID(service.getId());
				diskInstanceManager.setServiceName(service.getName());
				// The service keeps its name. Passing the new group name with isGateway true makes
				// the manager move the gateway's files under the renamed group.
				diskInstanceManager.renameInstance(service.getName(), name, true);

				final Service localService = service;
				final Topology topologyT = copyTopology;
				final String nameT = name;

				Thread callOutThread = new Thread() {
					@Override
					public void run() {
						try {
							updateName(localService, nameT, "groupname", topologyT, receivedHeaders);
						} catch (Exception e) {
							Trace.error(e);
						}
					}
				};
				callOutThread.start();
			}

			return Response.noContent().build();
		} catch (PyException e) {
			Trace.error(e);
			ServerError error = new ServerError(e.toString());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<Error>(error)).type("application/json")
					.build();
		}
	}

	protected Group getGroupForID(String groupID) throws WebApplicationException {
		// read the group while holding the topology lock
		Group g = null;
		// The read is done while holding the topology object's monitor. A missing group gives 404
		// rather than null.
		synchronized(topology) {
			g = topology.getGroup(groupID);
		}
		if (g == null) {
			throwGroupDoesNotExistException(groupID);
		}
		return g;
	}

	protected void throwGroupDoesNotExistException(String groupID) {
		ApiError error = new ValidationError("Group '" + groupID + "' does not exist");
		error(error.getMessage());
		throw new WebApplicationException(
				Response.status(Response.Status.NOT_FOUND).entity(new ApiResponse<Error>(error)).type("application/json")
				.build());
	}

	/**
	 * Returns the host of the local Node Manager. With no local service instance, it uses the
	 * first Node Manager in the topology's iteration order. That case needs at least one Node
	 * Manager, because next() on an empty iterator throws NoSuchElementException.
	 */
	public static String getLocalhostID() {
		String localNodeManagerId;
		if (com.fenlefen.dwe.Service.getInstance() == null) {
			// pick the first NM and get the hostID for its node
			localNodeManagerId = topology.getServices(ServiceType.nodemanager).iterator().next().getId();
		} else {
			localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
		}
		Service localNodeManager = topology.getService(localNodeManagerId);
		return localNodeManager.getHostID();
	}

	/**
	 * Validates the group name and each service name first, then prunes deployment records using a
	 * copy of the topology and the group's unused archives. After that, it deletes the group
	 * directory together with the named instances. A Jython failure returns a 500 Response.
	 */
	@DELETE
	@EmtDisabled
	@Path("/diskinstance/group/{groupID}")
	@ApiOperation("modify")
	@Produces("application/json")
	public Response nmInternalDeleteDiskGroup(@PathParam("groupID") String groupID, @QueryParam("name") String name, @QueryParam("serviceName") List<String> serviceNames)
			throws WebApplicationException {
		debugSectionStart("Removing Group [" + groupID + "] {");

		try {
			if ( !isEntityNameValid(name)) {
				String errMsg = "invalid group name '" + name + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<Error>(error)).type("application/json").build();
			}

			for (String serviceName : serviceNames) {
				// first validate service name as cannot sanitise it as is used to find files on disk
				if (!isEntityNameValid(serviceName)) {
					String errMsg = "invalid service name '" + serviceName + "'";
					Trace.error(errMsg);
					ValidationError error = new ValidationError(errMsg);
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<Error>(error)).type("application/json").build();
				}
			}

			Topology copyTopology = getTopology();
			LocalDeployments.getInstance().removeUnusedServiceDeployments(copyTopology);
			LocalDeployments.getInstance().removeUnusedGroupArchives(groupID);

			diskInstanceManager.setGroupID(groupID);
			diskInstanceManager.setGroupName(name);
			// The manager receives the names of the instances to remove along with the group.
			diskInstanceManager.setServiceNames(serviceNames);
			diskInstanceManager.deleteGroup();

			return Response.noContent().build();
		} catch (PyException e) {
			Trace.error(e);
			ServerError error = new ServerError(e.toString());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(new ApiResponse<Error>(error))
					.type("application/json")
					.build();
		} finally {
			debugSectionEnd("} completed removing Group '" + name + "' [" + groupID + "]");
		}
	}

	/**
	 * UTF-8 form encoding, for example "a&b" becomes "a%26b", so values can sit safely in a query
	 * string.
	 */
	protected String encodeParam(String unencoded) {
		return URLEncoder.encode(unencoded, StandardCharsets.UTF_8);
	}

	private static File getTopologyDir() {
		return ApiUtil.getGroupsDir();
	}

	/**
	 * Any Throwable while reading topology.json is swallowed and treated the same as a missing
	 * file. The result is logged and may be null.
	 */
	private static Topology loadTopology() {
		JSONOnDisk<Topology> reader = new JSONOnDisk<Topology>();
		Topology local = null;
		try {
			local = reader.read(getTopologyDir(), "topology.json", Topology.class);
		} catch (Throwable t) {
		}
		if (local != null) {
			Trace.info("Local topology is loaded.");
		} else {
			Trace.error("No local topology found.");
		}
		return local;
	}

	/**
	 * Swaps in the new topology and saves it while holding the monitor of the topology being
	 * replaced.
	 */
	public static void saveNewTopology(Topology newTopology, int fromVersion) {
		synchronized (topology) {
			topology = newTopology;
			saveTopology(topology, fromVersion);
		}
	}

	/**
	 * Writes topology.json, then purges one old history file. Example: with 10 history files
	 * configured, fromVersion 12 deletes topology_2.json, while fromVersion 9 deletes nothing
	 * because 9 > 9 is false. With no NodeManager instance, no purge happens.
	 */
	protected static void saveTopology(Topology topologyIn, int fromVersion) {
		Trace.debug("serializing topology to JSON file");
		JSONOnDisk<Topology> writer = new JSONOnDisk<Topology>();
		writer.write(topologyIn, getTopologyDir(), "topology.json", fromVersion, "topology_");

		// Cleanup the topology history file that is too old
		if (NodeManager.getInstance() != null && fromVersion > NodeManager.getInstance().getNumTopologyHistoryFiles() - 1) {
			File groupsDir = new File(Config.getVDir("VDISTDIR"), "groups");
			File topologyFile = new File(groupsDir, "topology_" + (fromVersion - NodeManager.getInstance().getNumTopologyHistoryFiles()) + ".json");
			if (topologyFile.exists()) {
				if (!topologyFile.delete()) {
					Trace.error("Topology history purge failed to delete '" + topologyFile.toString() + "'");
				} else {
					Trace.info("Purged topology history file '" + topologyFile.toString() + "'");
				}
			}
		}
	}

	// entity names cannot be sanitised so as to be legitimate file names also
	public static boolean isEntityNameValid(String name) {
		if (name == null || name.isEmpty()) {
			return false;
		}

		return isFilenameValid(name);
	}

	/**
	 * Rejects a name that contains any of the 11 characters listed, or that is exactly "." or
	 * "..". For example, "grp:1" fails, while "my group" and "..a" pass. It does not check for
	 * null; isEntityNameValid does that first.
	 */
	public static boolean isFilenameValid(String name) {
		// can be used in file-system path must not contain
		char[] illegalCharacters = {
				'/',
				'`',
				'?',
				'*',
				'\\',
				'<',
				'>',
				'|',
				'"',
				':',
				'$'
		};

		for (char c : illegalCharacters) {
			if (name.indexOf(c) != -1) {
				return false;
			}
		}
		if (name.equals("..") || name.equals(".")) {
			return false;
		}
		return true;
	}

	/**
	 * The pending check comes before the lock, so a pending commit fails at once with 409 instead
	 * of waiting for the lock. The check itself is not done under the lock.
	 */
	protected void lockAPIForWriting() throws WebApplicationException {
		checkCommitPending();
		lock.writeLock();
	}

	/**
	 * Must pair with lockAPIForWriting or a direct lock.writeLock().
	 */
	protected void unlockAPIForWriting() {
		lock.writeUnlock();
	}

	private void checkCommitPending() throws WebApplicationException {
		if (commitPending.get()) {
			throwCommitPendingError();
		}
	}

	private void throwCommitPendingError() throws WebApplicationException {
		ApiError error = new ConflictError("Cannot accept a topology update while a commit is pending. Please retry later.");
		throw new WebApplicationException(Response.status(Response.Status.CONFLICT).entity(new ApiResponse<Error>(error)).type("application/json")
				.build());
	}

	/**
	 * With no NodeManager instance, this Node Manager counts as the admin. Otherwise, the topology
	 * certificate decides.
	 */
	public boolean isLocalNodeManagerAdmin() {
		if (NodeManager.getInstance() == null) {
			return true;
		}
		return NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager();
	}

	protected void assertThisIsAdminNodeManager() throws WebApplicationException {
		if (!isLocalNodeManagerAdmin()) {
			ApiError error = new ValidationError("Must be Admin Node Manager");
			error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<Error>(error)).type("application/json")
					.build());
		}
	}

	/**
	 * Returns a clone taken under the monitor, so callers can change the result and later
	 * propagate it without touching the live topology. It returns null and logs an error when no
	 * topology was loaded.
	 */
	public static Topology getTopology() {
		// return a copy taken while holding the topology lock
		if (topology == null) {
			Trace.error("The topology is not initialized.");
			return null;
		}
		synchronized (topology) {
			return (Topology)topology.clone();
		}
	}

	public static int getTopologyVersion() {
		synchronized (topology) {
			return topology.getVersion();
		}
	}

	/**
	 * Picks the first Node Manager registered on the host in iteration order. It gives a 500 when
	 * the host has none.
	 */
	protected Service getRemoteNodeManagerForHost(Host host, Topology copyTopology) {
		Collection<Service> nodeManagersOnRemoteHost = copyTopology.getServicesOnHost(host.getId(), ServiceType.nodemanager);
		if (nodeManagersOnRemoteHost.size() == 0) {
			ServerError error = new ServerError("Failed to find Node Manager for remote host '" + host.getName() + "' '" + host.getId()
					+ "'. Register a Node Manager on this host into the topology.");
			Trace.error(error.getMessage());
			throw new WebApplicationException(
					Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(new ApiResponse<Error>(error))
					.type("application/json")
					.build());
		}
		return nodeManagersOnRemoteHost.iterator().next();
	}
	
	/**
	 * Builds a query such as
	 * "create=true&servicePort=8080&initFirstGatewayWithYaml=false&domainID=..&groupID=..&groupName=..",
	 * with IDs and names form-encoded. The instance, archive and passphrases travel in the body.
	 * Success is 204, which the remote endpoint returns; its validation errors come back as 500
	 * and are reported as failures.
	 */
	protected void createRemoteDiskInstance(Host host, Service instance, List<String> certificates, int servicePort, Group group,
			String passphrase, String keyPassphrase, DeploymentArchive archive, final Topology copyTopology, 
			HttpHeaders receivedHeaders, boolean initFirstGatewayWithYaml)
					throws WebApplicationException {

		Service nodeManager = getRemoteNodeManagerForHost(host, copyTopology);
		String nodeManagerServiceID = nodeManager.getId();
		String path = TOPOLOGY_API_URI + "/diskinstance/instance";

		// The following parameters may contain special characters so need to be encoded
		String queryParams = "create=true&servicePort=" + servicePort;
		queryParams += "&initFirstGatewayWithYaml=" + initFirstGatewayWithYaml;
		String encParam = URLEncoder.encode(copyTopology.getId(), StandardCharsets.UTF_8);
		queryParams += "&domainID=" + encParam;
		encParam = URLEncoder.encode(group.getId(), StandardCharsets.UTF_8);
		queryParams += "&groupID=" + encParam;
		encParam = URLEncoder.encode(group.getName(), StandardCharsets.UTF_8);
		queryParams += "&groupName=" + encParam;

		// One certificate parameter per entry. The remote endpoint binds them back into its
		// certificate list.
		for (String certificate : certificates) {
			queryParams += "&certificate=" + encodeParam(certificate);
		}

		InstanceInfo instanceInfo = new InstanceInfo(instance, archive, passphrase, keyPassphrase);

		// send the configuration to remote Node Manager which is running on remote host
		@SuppressWarnings("unchecked")
		Response response = RouterService.getInstance().processServicePut(nodeManagerServiceID,
				path, queryParams, new ApiData<InstanceInfo>(instanceInfo), ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));

		if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
			ApiUtil.throwWebApplicationException(response,
					"Failed to create instance on disk of remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId()
							+ "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus()
							+ ". Remote Node Manager error details: " + response.getStatusInfo().getReasonPhrase());
		}
		
	}

	/**
	 * Sends create=false with no archive and empty passphrases. domainID is sent, but only the
	 * create branch of the remote endpoint uses it.
	 */
	protected void updateRemoteDiskInstance(Host host, Service instance, int servicePort, Group group, 
			final Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {

		Service nodeManager = getRemoteNodeManagerForHost(host, copyTopology);
		String nodeManagerServiceID = nodeManager.getId();
		String path = TOPOLOGY_API_URI + "/diskinstance/instance";

		// The following parameters may contain special characters so need to be encoded
		String queryParams = "create=false&servicePort=" + servicePort;
		String encParam = URLEncoder.encode(copyTopology.getId(), StandardCharsets.UTF_8);
		queryParams += "&domainID=" + encParam;
		encParam = URLEncoder.encode(group.getId(), StandardCharsets.UTF_8);
		queryParams += "&groupID=" + encParam;
		encParam = URLEncoder.encode(group.getName(), StandardCharsets.UTF_8);
		queryParams += "&groupName=" + encParam;

		InstanceInfo instanceInfo = new InstanceInfo(instance, null, "", "");

		// send the configuration to remote Node Manager which is running on remote host
		@SuppressWarnings("unchecked")
		Response response = RouterService.getInstance().processServicePut(nodeManagerServiceID,
				path, queryParams, new ApiData<InstanceInfo>(instanceInfo), ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));

		if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
			ApiUtil.throwWebApplicationException(response,
					"Failed to update service on disk of remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId()
							+ "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus()
							+ ". Remote Node Manager error details: " + response.getStatusInfo().getReasonPhrase());
		}
		
	}

	/**
	 * DELETE with the service ID and name and the group ID and name, all form-encoded.
	 * deleteGroupArchives tells the remote side whether to prune the group's unused archives.
	 * Success is 204.
	 */
	protected void deleteRemoteDiskInstance(Host host, Service instance, Group group, boolean deleteGroupArchives, final Topology copyTopology, HttpHeaders receivedHeaders)
			throws WebApplicationException {

		Service nodeManager = getRemoteNodeManagerForHost(host, copyTopology);
		String nodeManagerServiceID = nodeManager.getId();
		String path = TOPOLOGY_API_URI + "/diskinstance/instance";
		
		// The following parameters may contain special characters so need to be encoded
		String queryParams = "deleteGroupArchives=" + deleteGroupArchives;
		String encParam = URLEncoder.encode(instance.getId(), StandardCharsets.UTF_8);
		queryParams += "&serviceID=" + encParam;
		encParam = URLEncoder.encode(instance.getName(), StandardCharsets.UTF_8);
		queryParams += "&serviceName=" + encParam;
		encParam = URLEncoder.encode(group.getId(), StandardCharsets.UTF_8);
		queryParams += "&groupID=" + encParam;
		encParam = URLEncoder.encode(group.getName(), StandardCharsets.UTF_8);
		queryParams += "&groupName=" + encParam;

		// send the delete request to remote Node Manager which is running on remote host
		Response response = RouterService.getInstance().processServiceDelete(nodeManagerServiceID,
				path, queryParams, null, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));

		if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
			ApiUtil.throwWebApplicationException(response,
					"Failed to delete instance on disk of remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId()
							+ "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus()
							+ ". Remote Node Manager error details: " + response.getStatusInfo().getReasonPhrase());
		}
		
	}

	/**
	 * Visits every host in the copy. A failure on this host is raised, while a failure on a remote
	 * host is only traced and the loop continues to the next host.
	 */
	protected void createLocalAndRemoteDiskGroup(HttpHeaders receivedHeaders, Group group, final Topology copyTopology) throws WebApplicationException {
		Collection<Host> hosts = copyTopology.getHosts();
		for (Host host : hosts) {
			if ( !TopologyUtil.isRemoteHost(host, copyTopology)) { 
				// Creating group on its own host
				Response response = nmInternalCreateDiskGroup(group.getId(), group.getName());
				if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
					ApiUtil.throwWebApplicationException(response,
							"Failed to update group directories on localhost. Node Manager error details: ");
				}
			} else {
				Service nodeManager = getRemoteNodeManagerForHost(host, copyTopology);
				String nodeManagerServiceID = nodeManager.getId();
				String path = TOPOLOGY_API_URI + "/diskinstance/group/" + group.getId();

				String encName = URLEncoder.encode(group.getName(), StandardCharsets.UTF_8);

				// send the configuration to remote Node Manager which is running on remote host
				Response response = RouterService.getInstance().processServicePut(nodeManagerServiceID,
						path, "create=true&name=" + encName, "", ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));

				if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
					Trace.error("Failed to update group on disk of remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId()
							+ "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus()
							+ ". Remote Node Manager error details: " + response.getStatusInfo().getReasonPhrase());
				}
			}
		}
	}

	/**
	 * Same pattern as group creation, but renames. A failure on this host is raised; a failure on
	 * a remote host is traced.
	 */
	protected void updateLocalAndRemoteDiskGroup(Group group, final Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {
		Collection<Host> hosts = copyTopology.getHosts();
		for (Host host : hosts) {
			if ( !TopologyUtil.isRemoteHost(host, copyTopology)) { 
				// Update group directory on its own host
				Response response = nmInternalUpdateDiskGroup(group.getId(), group.getName(), copyTopology, receivedHeaders);
				if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
					ApiUtil.throwWebApplicationException(response,
							"Failed to update group directories on localhost. Node Manager error details: ");
				}
			} else {
				Service nodeManager = getRemoteNodeManagerForHost(host, copyTopology);
				String nodeManagerServiceID = nodeManager.getId();
				String path = TOPOLOGY_API_URI + "/diskinstance/group/" + group.getId();

				String encName = URLEncoder.encode(group.getName(), StandardCharsets.UTF_8);

				// send the configuration to remote Node Manager which is running on remote host
				Response response = RouterService.getInstance().processServicePut(nodeManagerServiceID,
						path, "name=" + encName, "", ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));

				if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
					Trace.error("Failed to update group on disk of remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId()
							+ "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus()
							+ ". Remote Node Manager error details: " + response.getStatusInfo().getReasonPhrase());
				}
			}
		}
	}

	/**
	 * Remote hosts are handled by deleteRemoteDiskGroup, which only traces failures. This host is
	 * handled directly, with the names of the group's services on it, and a failure there is
	 * raised.
	 */
	protected void deleteLocalAndRemoteDiskGroup(Group group, final Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {
		Collection<Host> hosts = copyTopology.getHosts();
		for (Host host : hosts) {
			if (TopologyUtil.isRemoteHost(host, copyTopology)) {
				deleteRemoteDiskGroup(host, group, copyTopology, receivedHeaders);
			} else {
				// Service host IDs are compared here with case-sensitive equals.
				List<String> serviceNames = new ArrayList<String>();
				for (Service service : group.getServices()) {
					if (service.getHostID().equals(host.getId())) {
						serviceNames.add(service.getName());
					}
				}

				// Delete group directory on its own host
				Response response = nmInternalDeleteDiskGroup(group.getId(), group.getName(), serviceNames);

				if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
					ApiUtil.throwWebApplicationException(response,
							"Failed to delete group directory off localhost. Please ensure gateways are stopped. Node Manager error details: "
									+ response.getStatusInfo().getReasonPhrase());
				}
			}
		}
	}

	protected void deleteRemoteDiskGroup(Host host, Group group, final Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {

		List<String> serviceNames = new ArrayList<String>();
		for (Service service : group.getServices()) {
			if (service.getHostID().equals(host.getId())) {
				serviceNames.add(service.getName());
			}
		}
		Service nodeManager = getRemoteNodeManagerForHost(host, copyTopology);
		String nodeManagerServiceID = nodeManager.getId();
		String path = TOPOLOGY_API_URI + "/diskinstance/group/" + group.getId();

		// Builds, for example, "name=G1&serviceName=gw1&serviceName=gw2" so the remote endpoint
		// receives the service names as a list.
		String encName = encodeParam(group.getName());
		String queryString = "name=" + encName;
		for (String name : serviceNames) {
			queryString += "&serviceName=" + encodeParam(name);
		}

		// send the delete request to remote Node Manager which is running on remote host
		Response response = RouterService.getInstance().processServiceDelete(nodeManagerServiceID,
				path, queryString, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));

		if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
			Trace.error("Failed to delete group off disk of remote Node Manager '" + nodeManager.getName() + "' ["
					+ nodeManager.getId() + "]. Please ensure Node Manager is running and gateways are stopped. Remote Node Manager returned HTTP status: " + response.getStatus()
					+ ". Remote Node Manager error details: " + response.getStatusInfo().getReasonPhrase());
		}
	}

	/**
	 * All checks and changes are made on a copy of the topology. The group name must be unused and
	 * the group must have no services. A supplied ID is reserved, or else one is generated. Disk
	 * directories are created on the hosts before the group is added to the copy and the topology
	 * is propagated.
	 */
	public Group validateAndPersistNewGroup(HttpHeaders headers, Group group) {
		Topology copyTopology = getTopology();
		
		// unique check
		if (copyTopology.getGroupByName(group.getName()) != null) {
			throwValidationError("Group '" + group.getName() + "' already exists", Group.class);
		}
		// if the create group has services
		if (group.getServices().size() > 0) {
			throwValidationError("A Group must be created with no services", Group.class);
		}
		if (group.getId() != null) {
			if (copyTopology.getGroup(group.getId()) != null) {
				throwIdAlreadyUsedException(group.getId(), EntityType.Group);
			}
			copyTopology.reserveId(EntityType.Group, group.getId());
		} else {
			group.setId(copyTopology.generateID(EntityType.Group));
		}
		Trace.debug("allocated new Group id '" + group.getId() + "'");

		// persist and distribute
		createLocalAndRemoteDiskGroup(headers, group, copyTopology);
		copyTopology.addGroup(group);
		propagateTopologyChange(copyTopology, headers);
		
		return group;
	}

	/**
	 * Same as the full overload, with initFirstGatewayWithYaml set to false.
	 */
	public Service validateAndPersistNewService(String groupID, int servicesPort, Service service, List<String> certificates, 
			String passphrase, String keyPassphrase, HttpHeaders headers, String username) {

		return validateAndPersistNewService(groupID, servicesPort, service, certificates, passphrase, keyPassphrase, 
				headers, username, false);
	}

	/**
	 * Checks run in this order: host exists (404), group exists (404), group holds only this
	 * service type, name unique in the group, management port free on the host, services port
	 * free, the two ports differ, and an ID is supplied; the later failures give 400. Example:
	 * management port 8090 with services port 8090 can pass both port-in-use checks, yet fails the
	 * equality check.
	 */
	public Service validateAndPersistNewService(String groupID, int servicesPort, Service service, List<String> certificates, 
			String passphrase, String keyPassphrase, HttpHeaders headers, String username, boolean initFirstGatewayWithYaml) {

		Topology copyTopology = getTopology();

		// the host must exist
		Host host = copyTopology.getHost(service.getHostID());
		if (host == null) {
			throwHostDoesNotExistException(service.getHostID());
		}

		Group group = copyTopology.getGroup(groupID);
		if (group == null) {
			throwGroupDoesNotExistException(groupID);
		}

		// a group may only hold services of one type
		if (group.getServicesOfOtherType(service.getType()).size() > 0) {
			throwValidationError("Cannot add a service of type '" + service.getType() + "' to Group '" + group.getName() + "' [" + group.getId() + "]", Service.class);
		}

		// service names must be unique within the group
		if (group.getServiceByName(service.getName()) != null) {
			throwValidationError("Service '" + service.getName() + "' already exists in Group '" + group.getName() + "' [" + group.getId() + "]", Service.class);
		}

		// make sure the port is not used by someone else
		if (copyTopology.portUsedBy(service.getHostID(), service.getManagementPort()) != null) {
			throwValidationError("Port '" + service.getManagementPort() + "' is already in use on Host '" + host.getName() + "'", Service.class);
		}
		// make sure the port is not used by someone else
		if (copyTopology.portUsedBy(service.getHostID(), servicesPort) != null) {
			throwValidationError("Port '" + servicesPort + "' is already in use on Host '" + host.getName() + "'", Service.class);
		}

		// service and management ports cannot be the same
		if (servicesPort == service.getManagementPort()) {
			throwValidationError("Management and services ports cannot be the same", Service.class);
		}

		// Port only needs to be unique on a host so there is no global unique port check

		if ( service.getId() == null ) {
			// The caller must supply the service ID; none is generated here. Gateway and Node
			// Manager IDs are reserved in the copy.
			throwValidationError("Service id must set", Service.class);
		} else {
			if (service.getType() == ServiceType.gateway) {
				copyTopology.reserveId(EntityType.Gateway, service.getId());
			} else if (service.getType() == ServiceType.nodemanager) {
				copyTopology.reserveId(EntityType.NodeManager, service.getId());
			}
		}

		Collection<Service> ignoredNMs = null;
		Service localNodeManager = null;

		// Chooses the local Node Manager the same way getLocalhostID does.
		if (com.fenlefen.dwe.Service.getInstance() == null) {
			localNodeManager = copyTopology.getServices(ServiceType.nodemanager).iterator().next();
		} else {
			localNodeManager = copyTopology.getService(com.fenlefen.dwe.Service.getInstance().getID());
		}

		// For a gateway-type service, a needed archive is fetched and the instance is created on
		// disk before the topology changes. A new Node Manager gets no disk instance, and both it
		// and the local Node Manager are left out of propagation.
		if (service.getType() != ServiceType.nodemanager) {

			boolean serviceIsForRemoteHost = TopologyUtil.isRemoteHost(host, copyTopology);

			DeploymentArchive archive = getMostRecentDeploymentIfNotAvaialble(copyTopology, host, group, localNodeManager, headers);
			if (serviceIsForRemoteHost) {
				createRemoteDiskInstance(host, service, certificates, servicesPort, group, passphrase, keyPassphrase, archive, copyTopology, headers, initFirstGatewayWithYaml);
			} else {
				Response response = nmInternalCreateDiskInstance(service, certificates, servicesPort,  
						copyTopology.getId(), groupID, group.getName(), passphrase, keyPassphrase, username, archive, headers, 
						initFirstGatewayWithYaml);
				// The local create returns a 500 Response rather than throwing, so a status other
				// than 204 is turned into a failure here.
				if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
					ApiUtil.throwWebApplicationException(response,
							"Failed to create instance on disk of localhost. Node Manager error details: ");
				}
			}
		} else {
			// no disk instance for a Node Manager; do not propagate the topology
			// to the local Node Manager or to the new one
			ignoredNMs = new ArrayList<Service>();
			ignoredNMs.add(localNodeManager);
			ignoredNMs.add(service);
		}

		// The service joins the group only after disk creation succeeded. Propagation uses
		// mustHave false, so an unreachable Node Manager does not fail the request.
		group.addService(service);
		propagateTopologyChange(copyTopology, headers, ignoredNMs, false);

		debug("added Service '" + service.getName() + "' [" + service.getId() + "] in Group '" + group.getName() + "' [" + group.getId() 
				+ "] on Host '" + host.getName() + "' [" + host.getId() + "] to Topology");

		return service;
	}

	/**
	 * Returns an archive to send only when the newest deployment in the group is not already the
	 * newest on the target host. Example: gwA on H1 was deployed X (time 100) and gwB on H2 was
	 * deployed Y (time 200). A new instance on H1 needs Y, read locally if the local Node Manager
	 * is on H2, or fetched from H2 if this is the admin. A new instance on H2 needs nothing sent.
	 */
	private DeploymentArchive getMostRecentDeploymentIfNotAvaialble(Topology topologyIn, Host host, Group group, Service localNodeManager, HttpHeaders receivedHeaders) throws WebApplicationException {
		ServiceDeploymentArchiveDetails mostRecentDeploymentDetails = null;
		ServiceDeploymentArchiveDetails mostRecentDeploymentDetailsOnHost = null;
		Map<String, Set<String>> hostsFromArchiveId = new HashMap<String, Set<String>>();
		// need to look for any possible deployment at the domain level
		if (receivedHeaders != null) {
			ApiResponse<Map<String, Map<String, ServiceDeploymentArchiveDetails>>> apiResponse = DeploymentService.getInstance().getDomainDeployments(receivedHeaders, isLocalNodeManagerAdmin());
			Map<String, Map<String, ServiceDeploymentArchiveDetails>> deploymentFromGroupMap = apiResponse.getResult();
			Map<String, ServiceDeploymentArchiveDetails> deploymentFromServiceID = deploymentFromGroupMap.get(group.getId());

			if (deploymentFromServiceID != null && !deploymentFromServiceID.isEmpty()) {

				// Find latest deployment archive applied to a service that is in the topology
				for (String serviceID : deploymentFromServiceID.keySet()) {
					// Deployments of services no longer in the topology are ignored.
					Service service = topologyIn.getService(serviceID);
					if (service == null) {
						continue;
					}
					ServiceDeploymentArchiveDetails deploymentDetails = deploymentFromServiceID.get(serviceID);
					// The first service seeds the result, and only a strictly later deployment
					// timestamp replaces it.
					if (mostRecentDeploymentDetails == null || deploymentDetails.getDeploymentTimestamp() > mostRecentDeploymentDetails.getDeploymentTimestamp()) {
						mostRecentDeploymentDetails = deploymentDetails;
					}
					// also track the most recent deployment on the target host
					if (host.getId().equalsIgnoreCase(service.getHostID())) {
						if (mostRecentDeploymentDetailsOnHost == null) {
							mostRecentDeploymentDetailsOnHost = deploymentDetails;
						} else if (deploymentDetails.getDeploymentTimestamp() > mostRecentDeploymentDetailsOnHost.getDeploymentTimestamp()) {
							mostRecentDeploymentDetailsOnHost = deploymentDetails;
						}
					}
					// Records which hosts hold each archive ID, so the archive can be fetched from
					// a host that has it.
					String archiveId = deploymentDetails.getRootProperties().get("Id");
					Set<String> hosts = hostsFromArchiveId.get(archiveId);
					if (hosts == null) {
						hosts = new HashSet<String>();
						hostsFromArchiveId.put(archiveId, hosts);
					}
					hosts.add(service.getHostID());
				}		
			}
		}

		String instanceArchiveID = mostRecentDeploymentDetails != null?
				mostRecentDeploymentDetails.getRootProperties().get("Id"):null;

		// if there is no existing deployemnt then can use the factory defaults archive on the disk of the remote node manager 
		// so it is only when there is an archive deployment that archive needs to be transferred
		// if instance is on the same host then it can use the existing disk deployed archive at conf/groupID/archiveID
		// otherwise the archive needs to be reconstructed from deployments on other hosts and it gets sent to the instance disk
		// location when its domain API is called to create the instance. So when there are deployments, a copy of the archive 
		// needs to be passed to the node manager of the new instance domain
		if ( instanceArchiveID != null ) {
			// If the deployment on the same host is not the most recent then need to send the archive to the node manager of the instance domain
			if ( mostRecentDeploymentDetailsOnHost == null || !mostRecentDeploymentDetailsOnHost.getRootProperties().get("Id").equals(instanceArchiveID) 
					) {
				// need to send archive to node manager to be put in the conf/archiveID folder
				Host localhost = topologyIn.getHost(localNodeManager.getHostID());

				// Cannot be null: instanceArchiveID comes from a deployment whose ID was put into
				// this map in the loop above.
				Set<String> hosts = hostsFromArchiveId.get(instanceArchiveID);

				// first checks if it can find the archive locally then it goes remote
				if (hosts.contains(localhost.getId())) {
					return (DeploymentArchive)DeploymentService.getLocalArchiveForGroup(group.getId(), instanceArchiveID, DeploymentArchive.class).getResult();
				} else if (isLocalNodeManagerAdmin()) {
					return (DeploymentArchive)DeploymentService.getRemoteArchiveForGroup(group.getId(), instanceArchiveID, hosts, topologyIn, receivedHeaders,
							new TypeReference<ApiResponse<DeploymentArchive>>(){}, DeploymentArchive.class, "deployment/archive/" + group.getId() + "/" + instanceArchiveID).getResult();
				}
			}
			Trace.debug("Deployment archive '" + instanceArchiveID + "' for new instance exists on host '" + host.getName() + "' [" + host.getId() + "]");
		} else {
			// The factory default archive will be used
			Trace.info("Using factory deployment archive for new instance on host '" + host.getName() + "' [" + host.getId() + "]");
		}

		
		// no transfer of archive required
		return null;
	}

	/**
	 * Generates from the live static topology, not from a copy.
	 */
	protected String generateTopologyEntityID(EntityType topoEntityType) {
		return topology.generateID(topoEntityType);
	}

	/**
	 * Gives 400. The overload below lets callers choose another status, such as 404 for a missing
	 * host.
	 */
	protected <T> void throwValidationError(String msg, Class<T> type) {
		throwValidationError(msg, type, Response.Status.BAD_REQUEST);
	}

	protected <T> void throwValidationError(String msg, Class<T> type, Status status) {
		error(msg);
		ApiError error = new ValidationError(msg);
		throw new WebApplicationException(Response.status(status).entity(new ApiResponse<Error>(error)).type("application/json").build());
	}

	protected void throwIdAlreadyUsedException(String id, EntityType type) {
		throwValidationError("Id '" + id + "' for type '" + type.toString() + "' is already used.", Host.class);
	}

	public void throwHostDoesNotExistException(String hostID) {
		throwValidationError("Host '" + hostID + "' does not exist", Host.class, Response.Status.NOT_FOUND);
	}

	/**
	 * Returns rather than throws, leaving the throw to the caller. A WebApplicationException
	 * passes through unchanged so its status is kept; anything else becomes a 500 and is traced
	 * with its stack.
	 */
	protected WebApplicationException wrapThrowable(Throwable t) {
		if (t instanceof WebApplicationException) {
			return (WebApplicationException) t;
		}
		ServerError error = new ServerError("Unexpected exception: " + t.getClass().getName() + " : " + t.getMessage());
		Trace.error(error.getMessage(), t);
		return new WebApplicationException(
				Response.status(Response.Status.INTERNAL_SERVER_ERROR)
				.entity(new ApiResponse<Error>(error))
				.type("application/json")
				.build());
	}

	/**
	 * A 200 from the service's monitoring summary means it is running, which gives 400. Any other
	 * status, including an unreachable process, is treated as stopped.
	 */
	protected void assertServiceRemovable(Service service, HttpHeaders receivedHeaders) throws WebApplicationException {
		// make sure the service is stopped
		Response response = RouterService.getInstance().processServiceGet(service.getId(), "api/monitoring/summary", null, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
		if ( response.getStatus() == Response.Status.OK.getStatusCode() ) {
			throwValidationError("Cannot delete '" + service.getName() + "' [" + service.getId() + "] as it is running", Host.class);
		}
	}
	
	/**
	 * True when the current topology has no gateway of this group on this host. For example, a
	 * group whose gateways are all on H2 still counts as "first" for a new gateway on H1.
	 */
	private boolean isFirstGatewayInGroup(String hostID, String groupID) {
		// For yaml initialization decisions, ensure if any gateway exists
		// on the target host in this group that it is not the first in the group.
		Collection<Service> services = topology.getServicesOnHostInGroup(hostID, groupID, ServiceType.gateway);
		boolean firstGateway = true;
		if (services.size() >= 1) {
			firstGateway = false;
		}
		
		return firstGateway;
	}
}
