/*
 * Manages the domain topology on a Node Manager and the on-disk files of its groups and service
 * instances, and exposes JAX-RS endpoints that peer Node Managers call for both. The live topology
 * sits in a static field loaded from topology.json when the class is initialised; readers get
 * clones, and a change is applied to a clone and then propagated. Propagation runs from the admin
 * Node Manager in two phases: each remote Node Manager first receives the topology as pending
 * through setTopology, and a second call commits it. Disk work goes through one shared
 * Jython-backed manager that is configured with setters and then told to act. Work for a remote
 * host is routed through RouterService to the same endpoints on that host's Node Manager.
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
import com.fenlefen.archive.fed.DeploymentArchive;
import com.fenlefen.common.Config;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.nm.NodeManager;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.io.FileUtils;
import org.python.core.PyException;

public class InternalTopologyService extends LoggableService {
	/**
	 * Relative path of the topology endpoint on a remote Node Manager.
	 * propagateTopologyToRemoteNodeManager PUTs the topology to it with the detectConflict, commit
	 * and propagateTopology flags in the query string.
	 */
	public static String TOPOLOGY_API_URI = "api/topology";

	/**
	 * Guards topology updates. nmInternalUpdateTopology takes the write side for its whole call
	 * and releases it in a finally block through unlockAPIForWriting, so updates that arrive at
	 * the same time on one instance run one after another.
	 */
	private final ApiRWLock lock = new ApiRWLock();

	/**
	 * One manager shared by every method here. Each operation first sets only the fields it needs
	 * and then calls the action, such as createInstance, renameGroup or deleteInstance, so the
	 * setters must run before the action. This class never clears values that an earlier operation
	 * set.
	 */
	private static DiskInstanceManagerType diskInstanceManager;

	// Creates the Jython-backed manager that writes instances and groups to disk.
	public static DiskInstanceManagerType createJythonDiskInstanceManager() {
		// This is called from the static block below, so if the factory or the cast throws, the
		// exception escapes class initialisation and the class cannot be used.
		return (DiskInstanceManagerType) new JythonObjectFactory(DiskInstanceManagerType.class, "diskinstancemanager", "DiskInstanceManager").createObject();
	}

	/**
	 * Request body of the diskinstance/instance PUT. createRemoteDiskInstance and
	 * updateRemoteDiskInstance build it on the sending side, and
	 * nmInternalCreateUpdateDiskInstance reads it on the receiving side. propOrder fixes the XML
	 * element order of the four fields.
	 */
	@XmlRootElement
	@XmlType(propOrder = { "instance", "archive", "passphrase", "keyPassphrase" })
	private static class InstanceInfo {
		@XmlElement public Service instance;
		@XmlElement public DeploymentArchive archive;
		@XmlElement
		public String passphrase;
		@XmlElement
		public String keyPassphrase;

		// JAXB needs a no-argument constructor to build the object when it unmarshals a request
		// body.
		public InstanceInfo() {
			super();
		}
		public InstanceInfo(Service instance, DeploymentArchive archive, String passphrase, String keyPassphrase) {
			this.instance = instance;
			this.archive = archive;
			this.passphrase = passphrase;
			this.keyPassphrase = keyPassphrase;
		}
	}

	/**
	 * Live topology shared by every instance of this class. Static initialisers run in textual
	 * order, so this load finishes before the static block below creates the disk manager. The
	 * field is null when no topology.json could be read. Commits, propagation and saveNewTopology
	 * replace the whole reference rather than editing the object in place.
	 */
	protected static Topology topology = loadTopology();
	static {
		diskInstanceManager  = createJythonDiskInstanceManager();
	}
	/**
	 * True from the moment a pending topology is accepted until it is committed or its timer
	 * expires. While it is set, setTopology rejects any further pending topology and
	 * lockAPIForWriting rejects callers.
	 */
	private AtomicBoolean commitPending = new AtomicBoolean(false);
	/**
	 * The topology accepted by the last non-commit setTopology call. A commit promotes this
	 * object, not the commit request's body. The field is not cleared after a commit, so the
	 * response of nmInternalUpdateTopology still returns it.
	 */
	private Topology pendingTopology;
	/**
	 * Timer of the current pending update. It is kept so that a commit can cancel it before it
	 * fires.
	 */
	private Timer pendingCommitTimer;

	/**
	 * Checks for <VDISTDIR>/groups/certs/private/domainkey.pem. The File objects only build the
	 * path and nothing is read from the key.
	 */
	protected boolean isThisNodeManagerSigningCertificates() {
		File keyFile = new File(Config.getVDir("VDISTDIR"), "groups");
		keyFile = new File(keyFile, "certs");
		keyFile = new File(keyFile, "private");
		keyFile = new File(keyFile, "domainkey.pem");

		// Only the Node Manager holding the Domain CA key signs certificates.
		return keyFile.exists();
	}

	/**
	 * Passes the CSR text, the signing algorithm and the domain passphrase to the shared manager
	 * and returns its String array unchanged. A PyException from the Jython side is traced and
	 * turned into a 500 JSON ApiResponse. Any other exception propagates unchanged.
	 */
	protected String[] signCertificate(String csr, String signAlg, String domainPassphrase) throws WebApplicationException {
		String[] signingResult = null;
		try {
			Trace.info("Signing certificate locally after receiving CSR");
			signingResult = diskInstanceManager.signCSR(csr, signAlg, domainPassphrase);
		} catch (PyException e) {
			Trace.error(e);
			ServerError error = new ServerError("Fail to sign certificate. Check Domain CA Passphrase provided. Refer to server trace for more information.");
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build());
		}

		return signingResult;
	}

	/**
	 * Receiving end of propagation; remote Node Managers are called here once per phase.
	 * setTopology always gets resetOnTimeout true here, so a pending topology that nobody commits
	 * expires. Only a commit on the admin Node Manager with propagateTopology set pushes the
	 * change on. Peers are always called with propagateTopology=false, which stops the push from
	 * bouncing back.
	 */
	public Response nmInternalUpdateTopology(Topology newTopology, boolean detectConflict, boolean commit, boolean propagateTopology, UriInfo uriInfo, HttpHeaders receivedHeaders) throws WebApplicationException {
		lock.writeLock();
		debugSectionStart("Updating Node Manager with new Topology {");
		try {
			setTopology(newTopology, detectConflict, commit, true);
			if (commit && isLocalNodeManagerAdmin() && propagateTopology) {
				// The live topology object is passed here, so the version increment inside the
				// propagation mutates the committed object itself before it is sent to the other
				// Node Managers and saved again.
				propagateTopologyChange(topology, receivedHeaders);
			}
			return Response.ok(uriInfo.getAbsolutePath()).entity(new ApiResponse<>(pendingTopology)).build();
		} finally {
			debugSectionEnd("} completed updating Node Manager with new Topology");
			unlockAPIForWriting();
		}
	}

	/**
	 * Runs in one of two modes. Without commit, the new topology is checked and stored as pending,
	 * with an optional expiry. With commit, the stored pending topology becomes the live one.
	 * Example with a local version of 7: a pending version 8 is accepted, then a commit carrying 8
	 * makes the live topology version 8, and saveTopology receives 7 as fromVersion.
	 */
	protected void setTopology(Topology newTopology, boolean detectConflict, boolean commit, boolean resetOnTimeout) throws WebApplicationException {
		TopologyController tc = new TopologyController();
		// This runs before any other check, so a second pending update is refused even when its
		// body is invalid. A commit skips this check.
		if ((!commit) && commitPending.get()) {
			// i.e. received a new pending topology but already have one waiting to be committed.
			throwCommitPendingError();
		}
		if ((newTopology.getHosts() == null) || (newTopology.getGroups() == null)) {
			ApiError error = new ValidationError("Cannot set Hosts or Groups to null");
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<>(error)).type("application/json").build());
		}

		if (commit) {
			if (!commitPending.get()) {
				// Nothing pending to commit, e.g. the pending commit timed out.
				ApiError error = new ConflictError("A commit has been received for a topology update, but no commit is pending. A timeout may have occurred. Please retry.");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.CONFLICT).entity(new ApiResponse<>(error)).type("application/json").build());
			}
			// Only the versions are compared, and they must be equal. A pending 8 committed with 9
			// gives 409, and the pending state is left as it was for its timer to expire.
			if (pendingTopology.getVersion() != newTopology.getVersion()) {
				ApiError error = new ConflictError("The commit topology does not match the pending topology.");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.CONFLICT).entity(new ApiResponse<>(error)).type("application/json").build());
			}
			// The lock is taken on the outgoing topology object while the reference is swapped.
			// The old version is captured before the swap so that saveTopology can name and purge
			// the history files.
			synchronized(topology) {
				Trace.info("Commit overwriting topology version '" + topology.getVersion() + "' dated '" + new Date(topology.getTimestamp()) + "' with newer topology version '" + newTopology.getVersion() + "' dated '" + new Date(newTopology.getTimestamp()) + "'");
				int fromVersion = topology.getVersion();
				topology = pendingTopology;
				saveTopology(topology, fromVersion);
				tc.writeLocalHostTopology();
			}
			// Cancelling the timer means its task never runs for a topology that was already
			// committed, and clearing the field lets the next pending update install its own
			// timer.
			commitPending.set(false);
			if (pendingCommitTimer != null) {
				pendingCommitTimer.cancel();
				pendingCommitTimer = null;
			}
		} else {
			// Don't allow old and conflicting releases of new topologies.
			if (detectConflict) {
				synchronized(topology) {
					// Only versions at or below the local one are rejected. With a local version
					// of 7, new versions 7 or 5 give 409 while 8 is accepted, and so is a jump to
					// 10.
					if (newTopology.getVersion() <= topology.getVersion()) {
						ApiError error = new ConflictError("Cannot update the Topology to new version '" + newTopology.getVersion() + "' as the local topology is on version '" + topology.getVersion() + "'. The local topology should be one version behind the new one i.e. version '" + (newTopology.getVersion() - 1) + "'. If it is not, a failure must have occurred on a previous update. A manual resynch of the topologies is required.");
						Trace.error(error.getMessage());
						throw new WebApplicationException(Response.status(Response.Status.CONFLICT).entity(new ApiResponse<>(error)).type("application/json").build());
					}
				}
			}
			// The flag is set before pendingTopology is assigned below. The timer task checks both
			// of them, so it acts only while this update's topology is still the pending one.
			commitPending.set(true);
			// Clear the pending commit if it is not committed in time.
			if (resetOnTimeout) {
				// Each pending update starts its own Timer. The timeout is in seconds and is
				// converted to milliseconds, e.g. 30 becomes 30000. The flag is cleared only while
				// this update is still the pending one, so a timer that fires after its commit does
				// nothing, even when a later update is pending.
				Timer commitExpiryTimer = new Timer();
				commitExpiryTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						commitExpiryTimer.cancel();
						if (pendingTopology == newTopology && commitPending.compareAndSet(true, false)) {
							Trace.error("Timeout occurred while waiting for pending topology version '" + (pendingTopology != null ? Integer.valueOf(pendingTopology.getVersion()) : "?") + "' to be committed. Check for errors in controlling Node Manager.");
						}
					}}, NodeManager.getInstance().getTopologyCommitPendingTimeoutSecs() * 1000);
				pendingCommitTimer = commitExpiryTimer;
			}
			Trace.info("Set pending topology to version '" + newTopology.getVersion() + "' dated '" + new Date(newTopology.getTimestamp()) + "'");
			// Assigned last, so a validation failure above never replaces the previous pending
			// topology.
			pendingTopology = newTopology;
		}
	}

	/**
	 * Uses the default exclusion list built by the full overload, and a remote failure is skipped
	 * rather than thrown.
	 */
	protected void propagateTopologyChange(Topology newTopology, HttpHeaders receivedHeaders) throws WebApplicationException {
		propagateTopologyChange(newTopology, receivedHeaders, null, false);
	}

	/**
	 * Only the admin Node Manager may propagate; any other gets a 400. When ignoredNMs is null the
	 * local Node Manager is excluded. When no local Service instance exists, every Node Manager is
	 * excluded, so only the version bump and the local save happen. With mustHave true, the first
	 * remote failure is rethrown before the local save.
	 */
	protected void propagateTopologyChange(Topology newTopology, HttpHeaders receivedHeaders, Collection<Service> ignoredNMs, boolean mustHave) throws WebApplicationException {
		assertThisIsAdminNodeManager();

		debug("propagating updated Topology...");
		if (ignoredNMs == null) {
			ignoredNMs = new ArrayList<Service>();
			// Without a local Service instance, skip all Node Managers.
			if(com.fenlefen.dwe.Service.getInstance() == null) {
				ignoredNMs.addAll(newTopology.getServices(Topology.ServiceType.nodemanager));
			} else {
				Service localNodeManager = newTopology.getService(com.fenlefen.dwe.Service.getInstance().getID());
				ignoredNMs.add(localNodeManager);
			}
		}
		propagateTopologyWithVersionIncrease(newTopology, receivedHeaders, ignoredNMs, mustHave);
		debug("finished propagating updated Topology");
	}

	/**
	 * Increments the version by one and stamps the current time, for example version 7 becomes 8.
	 * The topology is sent to the remote Node Managers first and stored locally afterwards. So
	 * when mustHave makes a remote failure throw, the static reference is not replaced, although
	 * the passed object already carries the new version.
	 */
	private void propagateTopologyWithVersionIncrease(Topology newTopology, HttpHeaders receivedHeaders, Collection<Service> doNotPropagateTo, boolean mustHave) throws WebApplicationException {
		newTopology.setVersion(newTopology.getVersion() + 1);
		newTopology.setTimestamp(System.currentTimeMillis());

		propagateTopologyChangeToRemoteNodeManagers(newTopology, receivedHeaders, doNotPropagateTo, mustHave);

		// Always save in memory then out to disk locally.
		synchronized(topology) {
			int fromVersion = topology.getVersion();
			topology = newTopology;
			saveTopology(topology, fromVersion);
		}
	}

	/**
	 * Phase one sends the topology as pending. Phase two sends the commit only to the Node
	 * Managers that accepted phase one, and both phases use detectConflict. A Node Manager dropped
	 * in phase one never gets the commit, so its pending state is cleared by its own timer.
	 */
	private void propagateTopologyChangeToRemoteNodeManagers(Topology newTopology, HttpHeaders receivedHeaders, Collection<Service> doNotPropagateTo, boolean mustHave) throws WebApplicationException {
		Trace.debug("propagating Topology version: " + newTopology.getVersion());
		Trace.verbose("propagating Topology:\n" + newTopology);
		ApiData<Topology> topologyData = new ApiData<>(newTopology);
		// Traverse the topology to find the Node Managers.
		Collection<Service> allNodeManagers = newTopology.getServices(Topology.ServiceType.nodemanager);
		// Excluded Node Managers are removed from the collection returned by getServices before
		// anything is sent.
		allNodeManagers.removeAll(doNotPropagateTo);
		Trace.verbose("attempt to propagate Topology to Node Managers: " + allNodeManagers);
		// Send the topology to the Node Managers but don't commit yet.
		Collection<Service> waitingForCommit = propagateTopologyToRemoteNodeManagers(allNodeManagers, topologyData, true, false, receivedHeaders, mustHave);
		Trace.verbose("commit Topology to Node Managers: " + waitingForCommit);
		// Commit on the Node Managers that accepted the pending topology.
		propagateTopologyToRemoteNodeManagers(waitingForCommit, topologyData, true, true, receivedHeaders, mustHave);
	}

	/**
	 * Iterates the given collection but removes failures from a copy, so removing during the loop
	 * is allowed. For [A, B, C] where B fails and mustHave is false, the result is [A, C]. An
	 * entry for the local Node Manager is skipped but stays in the result. Each call to the local
	 * Node Manager is skipped so that it does not call itself.
	 */
	private Collection<Service> propagateTopologyToRemoteNodeManagers(Collection<Service> nodeManagers, ApiData<Topology> topologyData, boolean detectConflict, boolean commit, HttpHeaders receivedHeaders, boolean mustHave) throws WebApplicationException {
		Collection<Service> nms = new ArrayList<Service>(nodeManagers);
		for (Service nodeManager : nodeManagers) {
			// Don't do recursive callback on local admin Node Manager.
			if (nodeManager.getId().equals(com.fenlefen.dwe.Service.getInstance().getID())) {
				continue;
			}
			try {
				propagateTopologyToRemoteNodeManager(nodeManager, topologyData, detectConflict, commit, receivedHeaders);
			}
			catch (WebApplicationException e) {
				if (mustHave) {
					// re-raise if remote operation is required to succeed
					throw e;
				} else {
					// otherwise drop this Node Manager from the result and continue
					nms.remove(nodeManager);
					Trace.debug("failed to propogate topology to node manager '" + nodeManager.getName() + "'", e);
				}
			}
		}
		return nms;
	}

	/**
	 * Routes a PUT to the Node Manager's service ID with the detectConflict, commit and
	 * propagateTopology=false flags in the query string and the end user's authorisation in the
	 * headers. Only a 200 counts as success. Any other status goes to
	 * ApiUtil.throwWebApplicationException with a message naming the phase, the Node Manager and
	 * the status.
	 */
	private void propagateTopologyToRemoteNodeManager(Service nodeManager, ApiData<Topology> topologyData, boolean detectConflict, boolean commit, HttpHeaders receivedHeaders) throws WebApplicationException {
		Response response = RouterService.getInstance().processServicePut(nodeManager.getId(), TOPOLOGY_API_URI, "detectConflict=" + detectConflict + "&commit=" + commit + "&propagateTopology=false", topologyData, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			ApiUtil.throwWebApplicationException(response, "Failed to " + (commit ? "commit" : "propagate") + " topology updates to remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId() + "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". Remote Node Manager error details: ");
		}
	}

	/**
	 * Create a certificate signing request for a service and return its content.
	 */
	@Path("/diskinstance/instance/csr")
	@PUT
	@EmtDisabled
	@Produces("application/json")
	@ApiOperation("modify")
	public ApiResponse<String> nmInternalCreateCSR(@QueryParam("groupID") String groupID,
												   @QueryParam("groupName") String groupName,
												   @QueryParam("hostID")  String hostID,
												   @QueryParam("subjAltName") List<String> subjectAlternativeNames,
												   @QueryParam("signAlg") @DefaultValue("sha256") String signAlg,
												   CreateCSRRequestBody requestBody,
												   @Context HttpHeaders headers) throws WebApplicationException {

		// The service is checked before debugSectionStart because the section message reads the
		// service's name and ID.
		if (requestBody.service == null || !requestBody.service.valid() ) {
			ValidationError error = new ValidationError("invalid service");
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build());
		}
		debugSectionStart("Create CSR for Service '" + requestBody.service.getName() + "' [" + requestBody.service.getId() + "] in Group '" + groupName + "' [" + groupID + "] {");
		try {
			// The group name, the group ID and the service name are each checked with
			// isEntityNameValid before anything reaches the disk manager. hostID and the subject
			// alternative names are passed through without checks.
			if (!isEntityNameValid(groupName)) {
				ValidationError error = new ValidationError("invalid group name '" + groupName + "'");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build());
			}

			if (!isEntityNameValid(groupID)) {
				ValidationError error = new ValidationError("invalid group id '" + groupID + "'");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build());
			}

			if (!isEntityNameValid(requestBody.service.getName())) {
				ValidationError error = new ValidationError("invalid service name '" + requestBody.service.getName() + "'");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build());
			}

			String csr = nmInternalCreateCSR(requestBody.service, groupID, groupName, hostID, subjectAlternativeNames, signAlg, requestBody.keyPassphrase);

			return new ApiResponse<>(csr);
		} finally {
			// Runs even when a check above throws, so every debug section that was opened is
			// closed.
			debugSectionEnd("} completed configuring Service '" + requestBody.service.getName() + "' [" + requestBody.service.getId() + "]");
		}

	}

	/**
	 * Sets four fields on the shared manager, and createCSR then returns the name of the file it
	 * wrote. The file is read with FileUtils.readFileToString, which uses the platform default
	 * charset. An IOException or PyException becomes a 500 whose message names the service and
	 * group.
	 */
	protected String nmInternalCreateCSR(Service service, String groupID, String groupName, String hostId,
										 List<String> subjectAlternativeNames, String signAlg, String keyPassphrase)
			throws WebApplicationException {
		try {
			diskInstanceManager.setServiceID(service.getId());
			diskInstanceManager.setServiceName(service.getName());
			diskInstanceManager.setGroupID(groupID);
			diskInstanceManager.setGroupName(groupName);

			String csrFilename  = diskInstanceManager.createCSR(hostId, subjectAlternativeNames, signAlg, keyPassphrase);
			String csr = FileUtils.readFileToString(new File(csrFilename));
			return csr;

		} catch (IOException | PyException e) {
			ServerError error = new ServerError("Fail to create CSR service '" + service.getName() + "' [" + service.getId() + "] in group '" + groupName + "' [" + groupID + "]. Details: \n" + e.toString());
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build());
		}
	}

	/**
	 * Create/Update configuration files on disk for an instance (service).
	 * When create is false the existing instance is renamed and/or its management port changed.
	 */
	@Path("/diskinstance/instance")
	@PUT
	@EmtDisabled
	@Produces("application/json")
 	@ApiOperation("modify")
	public Response nmInternalCreateUpdateDiskInstance(@QueryParam("certificate") List<String> certificates,
													   @QueryParam("servicePort") int servicePort,
													   @QueryParam("domainID") String domainID,
													   @QueryParam("groupID") String groupID,
													   @QueryParam("groupName") String groupName,
													   @QueryParam("create") @DefaultValue("false") boolean create,
													   InstanceInfo instanceInfo,
													   @Context HttpHeaders headers) throws WebApplicationException
	{
		// Unlike the CSR endpoint, this endpoint returns its validation failures as a Response
		// instead of throwing them. The service check again runs before the debug section opens.
		Service service = instanceInfo.instance;
		if (service == null || !service.valid()) {
			String errMsg = "invalid service";
			Trace.error(errMsg);
			ValidationError error = new ValidationError(errMsg);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
		}
		
		debugSectionStart("Configuring " + (create ? "new" : "existing") + " Service '" + service.getName() + "' [" + service.getId() + "] in Group '" + groupName + "' [" + groupID + "] {");
		try {
			if (!isEntityNameValid(groupName)) {
				String errMsg = "invalid group name '" + groupName + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
			}

			if (!isEntityNameValid(groupID)) {
				String errMsg = "invalid group id '" + groupID + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
			}

			if (!isEntityNameValid(service.getName())) {
				String errMsg = "invalid service name '" + service.getName() + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
			}
			// A create uses the passphrases and archive from the body. An update ignores them and
			// compares the request with the service of the same ID in a clone of the live
			// topology.
			if (create) {
				return nmInternalCreateDiskInstance(service, certificates, servicePort, domainID, groupID, groupName, instanceInfo.passphrase, instanceInfo.keyPassphrase, ApiUtil.getUsername(headers), instanceInfo.archive, headers);
			} else {
				Topology copyTopology = getTopology();
				Service old = copyTopology.getService(service.getId());
				return nmInternalUpdateDiskInstance(old, service, servicePort, groupID, groupName, copyTopology, headers);
			}
		} finally {
			debugSectionEnd("} completed configuring Service '" + service.getName() + "' [" + service.getId() + "]");
		}
	}

	/**
	 * Picks the deployment archive for a new local instance, creates the instance on disk, and
	 * then records the archives and the service deployment in LocalDeployments. The return value
	 * is the result: 204 on success, and a 500 response for IOException or PyException. A
	 * WebApplicationException from createLocalDiskInstance is not caught and propagates.
	 */
	protected Response nmInternalCreateDiskInstance(Service instance, List<String> certificates, int servicePort, String domainID, String groupID, String groupName, String passphrase, String keyPassphrase, String username, DeploymentArchive archive, HttpHeaders receivedHeaders) throws WebApplicationException {
		try {
			Collection<DeploymentArchive> deploymentArchives = new ArrayList<DeploymentArchive>();
			String instanceArchiveID = null;
			if (null != archive) {
				// we're supplied with an archive, that's the most recent deployed.
				deploymentArchives.add(archive);
				instanceArchiveID = archive.getId();
			} else {
				// otherwise use the most recent archive deployed locally for the group, if any
				Map<String, Map<String, LocalDeploymentArchiveDetails>> deploymentFromGroupMap = LocalDeployments.getInstance().getDeploymentArchives();
				Map<String, LocalDeploymentArchiveDetails> groupDeployments = deploymentFromGroupMap.get(groupID);
				if (null != groupDeployments && !groupDeployments.isEmpty()) {
					// The first value seeds the search and a later one wins only with a strictly
					// greater timestamp. For timestamps 100, 250 and 180 the archive at 250 is
					// chosen, and a tie keeps the earlier entry in iteration order.
					LocalDeploymentArchiveDetails mostRecentDeploymentDetails = groupDeployments.values().iterator().next();
					for (LocalDeploymentArchiveDetails deploymentDetails : groupDeployments.values()) {

						if (deploymentDetails.getTimestamp() > mostRecentDeploymentDetails.getTimestamp()) {
							mostRecentDeploymentDetails = deploymentDetails;
						}
					}
					// When the group has no local deployments, instanceArchiveID stays null and
					// the manager decides which archive the instance gets.
					instanceArchiveID = (String) mostRecentDeploymentDetails.getRootProperties().get("Id");
				}
			}

			String assignedInstanceArchiveID = createLocalDiskInstance(instance, servicePort, domainID, groupID, groupName, deploymentArchives, instanceArchiveID, null, certificates, passphrase, keyPassphrase);
			// The manager may assign a different archive than the one requested, including when
			// none was requested at all. In that case the directory
			// <VDISTDIR>/groups/<groupID>/conf/<assignedID> is wrapped as an archive so that it is
			// registered as well.
			if (!assignedInstanceArchiveID.equals(instanceArchiveID)) {
				// register the archive the instance was actually assigned
				File archiveDir = new File(Config.getVDir("VDISTDIR"), "groups");
				archiveDir = new File(archiveDir, groupID);
				archiveDir = new File(archiveDir, "conf");
				archiveDir = new File(archiveDir, assignedInstanceArchiveID);
				deploymentArchives.add(new DeploymentArchive(archiveDir));
			}

			// Registers the supplied archive and any assigned archive under the group. Then the
			// service deployment is recorded as Loaded for the given user with the assigned
			// archive ID.
			for (DeploymentArchive deploymentArchive : deploymentArchives) {
				LocalDeployments.getInstance().addDeploymentArchive(deploymentArchive, groupID);
			}
			LocalDeployments.getInstance().addServiceDeployment(instance.getId(), username, assignedInstanceArchiveID, ServiceDeploymentDetails.Status.Loaded );

		} catch (IOException e) {
			Trace.error(e);
			ServerError error = new ServerError(e.toString());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
		} catch (PyException e) {
			Trace.error(e);
			ServerError error = new ServerError(e.toString());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
		}

		return Response.noContent().build();

	}

	/**
	 * Node Manager services get no disk instance and the method returns null for them. Any other
	 * type is configured with every field createInstance reads, and the method returns the archive
	 * ID the manager assigned, which can differ from instanceArchiveID. A PyException becomes a
	 * thrown 500 that names the service and group.
	 */
	private String createLocalDiskInstance(Service service, int servicePort, String domainID, String groupID, String groupName, Collection<DeploymentArchive> deploymentArchives, String instanceArchiveID, String groupXmlContent, List<String> certificates, String passphrase, String keyPassphrase)  throws WebApplicationException {
		// Node Manager instances are not created on disk here.
		if (service.getType() != Topology.ServiceType.nodemanager) {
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
				diskInstanceManager.setGroupXmlContent(groupXmlContent);
				// The list is copied into a String array for the manager.
				diskInstanceManager.setGatewayCertificates(certificates.toArray(new String[certificates.size()]));
				diskInstanceManager.setPassphrase(passphrase);
				diskInstanceManager.setKeyPassphrase(keyPassphrase);
				// Reads the live topology, not the caller's copy. In validateAndPersistNewService
				// the new service is added to the copy only after this runs, so it never counts
				// itself.
				diskInstanceManager.setIsFirstGatewayInGroup(isFirstGatewayInGroup(service.getHostID(), groupID));

				diskInstanceManager.createInstance();
				return diskInstanceManager.getInstanceArchiveID();
			} catch (PyException e) {
				ServerError error = new ServerError("Fail to create instance files on disk for service '" + service.getName() + "' [" + service.getId() + "] in group '" + groupName + "' [" + groupID + "]. Details: \n" + e.toString());
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build());
			}
		}

		return null;
	}

	/**
	 * Applies the rename and port change on disk first, and the response does not wait for the
	 * notification. When the name changed, a separate thread tells the running process, so a slow
	 * or stopped service does not delay the reply. Errors in that thread are only traced. A
	 * PyException from the disk step becomes a 500 response.
	 */
	protected Response nmInternalUpdateDiskInstance(Service oldInstance, Service newInstance, int servicePort, String groupID, String groupName, Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {
		try {
			updateLocalDiskInstance(oldInstance, newInstance, servicePort, groupID, groupName);

			// Inform the renamed service of its new name on a separate thread.
			if (!oldInstance.getName().equals(newInstance.getName())) {
				// need final reference so the anonymous classes can access them.
				Topology topologyCopy = copyTopology;
				Service localService = newInstance;
				Thread callOutThread = new Thread() {
					@Override
					public void run()
					{
						try {
							// A renamed Node Manager is this process, so its in-process Service
							// singleton is renamed directly. Any other type is told through its
							// management API.
							if (oldInstance.getType() != Topology.ServiceType.nodemanager) {
								updateName(localService, localService.getName(), "servicename", topologyCopy, receivedHeaders);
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
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
		}
	}

	/**
	 * Sends a PUT to api/management/<pathDetails> with an empty body and the encoded name as the
	 * query. For example, pathDetails "groupname" and the name "East Group" give the query
	 * name=East+Group. A non-200 status is turned into an exception that is caught and traced at
	 * debug level only, so the method returns normally.
	 */
	private void updateName(Service service, String newName, String pathDetails, Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {
		String path = "api/management/" + pathDetails;
		String encName;
		try {
			encName = URLEncoder.encode(newName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Trace.error("utf-8 encoding failed for service name '" + newName + "'");
			encName = newName;
		}
		Response response = RouterService.getInstance().processServicePut(service.getId(), path, "name=" + encName, "", ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			try {
				ApiUtil.throwWebApplicationException(response, "Failed to inform Gateway process '" + service.getName() + "' '" + service.getId() + "' of its name change. It may not currently be running in which case it will pickup its name change on reboot. HTTP status: " + response.getStatus() + ". Error details: ");
			} catch (WebApplicationException e) {
				// The service picks up the name on restart, so only log the failure.
				Trace.debug(e);
			}
		}
	}

	/**
	 * IDs are compared ignoring case. The IllegalArgumentException is not a PyException, so it
	 * reaches the caller as it is. The manager is configured with the old name, port and scheme
	 * because the files on disk still carry them. A rename is skipped when the new name is null,
	 * empty or unchanged, and the port change is skipped when the port is equal.
	 */
	private void updateLocalDiskInstance(Service oldService, Service newService, int newServicePort, String groupID, String groupName) throws WebApplicationException {
		try {
			// Passed to both the rename and the port change so that the manager can handle
			// gateways differently.
			boolean isGateway = (oldService.getType() == Topology.ServiceType.gateway);

			if (!oldService.getId().equalsIgnoreCase(newService.getId())) {
				throw new IllegalArgumentException("Cannot update service with new settings. New and old service Ids do not match.");
			}

			diskInstanceManager.setGroupID(groupID);
			diskInstanceManager.setServiceID(oldService.getId());
			diskInstanceManager.setGroupName(groupName);
			diskInstanceManager.setServiceName(oldService.getName());
			diskInstanceManager.setManagementPort(oldService.getManagementPort());
			diskInstanceManager.setServiceScheme(oldService.getScheme());

			// Rename first, then change the port.
			String newServiceName = newService.getName();
			if ((newServiceName != null) && !newServiceName.equals("") && !newServiceName.equals(oldService.getName())) {
				diskInstanceManager.renameInstance(newServiceName, groupName, isGateway);
			}

			// Only the management port is changed here.
			if (newService.getManagementPort() != oldService.getManagementPort()) {
				diskInstanceManager.changeManagementPort(newService.getManagementPort(), isGateway);
			}

		} catch (PyException e) {
			Trace.error("Fail to update service files on disk for service '" + oldService.getName() + "' [" + oldService.getId() + "] in group '" + groupName + "' [" + groupID + "]");
			Trace.error(e);
			ServerError error = new ServerError(e.toString());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build());
		}
	}

	/**
	 * Create/Update configuration files on disk for the group. When create is false the group is renamed.
	 */
	@Path("/diskinstance/group/{groupID}")
	@PUT
	@EmtDisabled
	@Produces("application/json")
	@ApiOperation("modify")
	public Response nmInternalCreateUpdateDiskGroup(@PathParam("groupID") String groupID,
													@QueryParam("name") String name,
													@QueryParam("create") @DefaultValue("false") boolean create,
													@Context HttpHeaders headers) throws WebApplicationException
	{
		// Only the name and the group ID are checked. create=true builds the group directories,
		// and create=false renames the existing group to name.
		debugSectionStart("Configuring " + ( create ? "new" : "existing") + " Group [" + groupID + "] {");
		try {
			if (!isEntityNameValid(name)) {
				String errMsg = "invalid group name '" + name + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
			}

			if (!isEntityNameValid(groupID)) {
				String errMsg = "invalid group id '" + groupID + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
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
	 * Needs only the group ID and name. A PyException is returned as a 500 response, so callers
	 * must check the status; createLocalAndRemoteDiskGroup expects 204.
	 */
	private Response nmInternalCreateDiskGroup(String groupID, String name) throws WebApplicationException {
		try {
			diskInstanceManager.setGroupID(groupID);
			diskInstanceManager.setGroupName(name);

			diskInstanceManager.createGroup();
		} catch (PyException e) {
			Trace.error(e);
			ServerError error = new ServerError(e.toString());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
		}

		return Response.noContent().build();
	}

	/**
	 * The current name is taken from the live topology and handed to the manager as the group
	 * name, and renameGroup then moves it to the requested name. If the ID is not in the topology,
	 * getGroupForID throws a 404. After the group rename, each gateway of the group on this host
	 * is renamed into the new group on disk and told of its new group name on its own thread.
	 */
	private Response nmInternalUpdateDiskGroup(String groupID, String name, Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {
		try {
			Group copyGroup = getGroupForID(groupID);

			diskInstanceManager.setGroupID(groupID);
			diskInstanceManager.setGroupName(copyGroup.getName());

			diskInstanceManager.renameGroup(name);

			String localhostID = getLocalhostID();
			Collection<Service> localServicesInGroup = copyGroup.getServicesOnHost(localhostID, Topology.ServiceType.gateway);
			for (Service service : localServicesInGroup) {
				diskInstanceManager.setServiceID(service.getId());
				diskInstanceManager.setServiceName(service.getName());
				// The service keeps its own name; only the group part changes, and it is marked as
				// a gateway.
				diskInstanceManager.renameInstance(service.getName(), name, true);

				// Final reference required in anonymous class.
				Topology topologyCopy = copyTopology;
				String newGroupName = name;
				Thread callOutThread = new Thread() {
					@Override
					public void run()
					{
						// Inform the service of its new group name.
						try {
							updateName(service, newGroupName, "groupname", topologyCopy, receivedHeaders);
						} catch (Exception e) {
							Trace.error(e);
						}
					}
				};
				callOutThread.start();

			}
		} catch (PyException e) {
			Trace.error(e);
			ServerError error = new ServerError(e.toString());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
		}

		return Response.noContent().build();
	}

	/**
	 * Returns the live Group object, not a copy, so callers must not modify it. A missing ID ends
	 * in a thrown 404.
	 */
	protected Group getGroupForID(String groupID) throws WebApplicationException {
		Group g = null;
		synchronized(topology) {
			g = topology.getGroup(groupID);
		}
		if (g == null) {
			throwGroupDoesNotExistException(groupID);
		}
		return g;
	}

	/**
	 * Always throws, so nothing after a call to it runs.
	 */
	protected void throwGroupDoesNotExistException(String groupID) {
		ApiError error = new ValidationError("Group '" + groupID + "' does not exist");
		error(error.getMessage());
		throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(new ApiResponse<>(error)).type("application/json").build());
	}

	// Returns the host ID of the local Node Manager.
	public static String getLocalhostID() {
		String localNodeManagerId;
		if(com.fenlefen.dwe.Service.getInstance() == null) {
			localNodeManagerId = topology.getServices(Topology.ServiceType.nodemanager).iterator().next().getId();
		} else {
			localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
		}
		Service localNodeManager = topology.getService(localNodeManagerId);
		return localNodeManager.getHostID();
	}

	/**
	 * Delete configuration files on disk for the group and its named services.
	 */
	@Path("/diskinstance/group/{groupID}")
	@DELETE
	@EmtDisabled
	@Produces("application/json")
	@ApiOperation("modify")
	public Response nmInternalDeleteDiskGroup(@PathParam("groupID") String groupID,
											  @QueryParam("name") String name,
											  @QueryParam("serviceName") List<String> serviceNames)  throws WebApplicationException {
		// Checks the group name, the group ID and every service name first, and returns at the
		// first invalid one. Deployment records are then pruned before the disk delete, so a
		// PyException from deleteGroup returns a 500 after the records are already gone.
		debugSectionStart("Removing Group [" + groupID + "] {");
		try {
			if (!isEntityNameValid(name)) {
				String errMsg = "invalid group name '" + name + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
			}

			if (!isEntityNameValid(groupID)) {
				String errMsg = "invalid group id '" + groupID + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
			}

			for (String serviceName : serviceNames) {
				if (!isEntityNameValid(serviceName)) {
					String errMsg = "invalid service name '" + serviceName + "'";
					Trace.error(errMsg);
					ValidationError error = new ValidationError(errMsg);
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
				}
			}

			Topology copyTopology = getTopology();
			// Given a clone, so pruning cannot change the live topology.
			LocalDeployments.getInstance().removeUnusedServiceDeployments(copyTopology);
			LocalDeployments.getInstance().removeUnusedGroupArchives(groupID);

			diskInstanceManager.setGroupID(groupID);
			diskInstanceManager.setGroupName(name);
			// The service names tell the manager which instance directories to remove together
			// with the group.
			diskInstanceManager.setServiceNames(serviceNames);

			diskInstanceManager.deleteGroup();
		} catch (PyException e) {
			Trace.error(e);
			ServerError error = new ServerError(e.toString());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
		} finally {
			debugSectionEnd("} completed removing Group '" + name + "' [" + groupID + "]");
		}

		return Response.noContent().build();
	}

	/**
	 * Delete configuration files on disk for an instance (service).
	 */
	@Path("/diskinstance/instance")
	@DELETE
	@EmtDisabled
	@Produces("application/json")
	@ApiOperation("modify")
	public Response nmInternalDeleteDiskInstance(@QueryParam("serviceID") String serviceID,
												 @QueryParam("serviceName") String serviceName,
												 @QueryParam("groupID") String groupID,
												 @QueryParam("groupName") String groupName,
												 @QueryParam("deleteGroupArchives") boolean deleteGroupArchives,
												 @Context HttpHeaders headers) throws WebApplicationException {
		// Checks all four identifiers before touching anything. The disk delete runs first and
		// throws on failure, so the deployment records below are removed only after the files are
		// gone.
		debugSectionStart("Removing Service '" + serviceName + "' [" + serviceID + "] in Group '" + groupName + "' [" + groupID + "] {");
		try {
			if (!isEntityNameValid(serviceName)) {
				String errMsg = "invalid service name '" + serviceName + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
			}

			if (!isEntityNameValid(groupName)) {
				String errMsg = "invalid group name '" + groupName + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
			}

			if (!isEntityNameValid(groupID)) {
				String errMsg = "invalid group id '" + groupID + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
			}

			if (!isEntityNameValid(serviceID)) {
				String errMsg = "invalid service id '" + serviceID + "'";
				Trace.error(errMsg);
				ValidationError error = new ValidationError(errMsg);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build();
			}

			deleteLocalDiskInstance(serviceID, serviceName, groupID, groupName);
			LocalDeployments.getInstance().removeServiceDeployment(serviceID);
			// Unused archives of the group are pruned only when the caller asks for it, as
			// deleteLocalAndRemoteDiskGroup callers and deleteRemoteDiskInstance do through the
			// query flag.
			if (deleteGroupArchives) {
				LocalDeployments.getInstance().removeUnusedGroupArchives(groupID);
			}
			return Response.noContent().build();
		} finally {
			debugSectionEnd("} completed removing Service '" + serviceName + "' [" + serviceID + "]");
		}
	}

	/**
	 * Sets the four identifiers and deletes the instance files. Unlike the group operations, a
	 * PyException is thrown as a 500 that hints the gateway may still be running.
	 */
	private void deleteLocalDiskInstance(String serviceID, String serviceName, String groupID, String groupName) throws WebApplicationException {
		try {
			diskInstanceManager.setGroupID(groupID);
			diskInstanceManager.setGroupName(groupName);
			diskInstanceManager.setServiceID(serviceID);
			diskInstanceManager.setServiceName(serviceName);

			diskInstanceManager.deleteInstance();
		} catch (PyException e) {
			ServerError error = new ServerError("Fail to delete service files on disk for service '" + serviceName + "' [" + serviceID + "] in group '" + groupName + "' [" + groupID + "]. The gateway may be running. Details: \n" + e.toString());
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build());
		}
	}

	/**
	 * Applies form URL encoding, so "East Group" becomes "East+Group" and "a&b" becomes "a%26b".
	 * If encoding fails, the raw value is used.
	 */
	protected String encodeParam(String unencoded) {
		String encParam;
		try {
			encParam = URLEncoder.encode(unencoded, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Trace.error("utf-8 encoding failed for '" + unencoded + "'");
			encParam = unencoded;
		}
		return encParam;
	}

	private static File getTopologyDir() {
		return ApiUtil.getGroupsDir();
	}

	/**
	 * Reads topology.json from the groups directory. Any Throwable during the read, whether a
	 * missing file or bad JSON, is swallowed and gives null, so a failure shows only as the "No
	 * local topology found." trace.
	 */
	private static Topology loadTopology() {
		JSONOnDisk<Topology> reader = new JSONOnDisk<Topology>();
		Topology local = null;
		try {
			local = (Topology)reader.read(getTopologyDir(), "topology.json", Topology.class);
		} catch (Throwable e) {
			// Swallow
		}

		if (local != null) {
			Trace.info("Local topology is loaded.");
		} else {
			Trace.error("No local topology found.");
		}

		return local;
	}

	/**
	 * Replaces the live topology and writes it out under the lock of the outgoing object. The
	 * caller supplies the version being replaced, which is used for the history naming and purge.
	 */
	public static void saveNewTopology(Topology newTopology, int fromVersion) {
		synchronized(topology) {
			topology = newTopology;
			saveTopology(topology, fromVersion);
		}
	}

	/**
	 * Writes topology.json with the previous version and the "topology_" prefix, and then deletes
	 * one history file that has fallen out of the kept window. The purge is skipped when no
	 * NodeManager instance exists.
	 */
	protected static void saveTopology(Topology topology, int fromVersion) {
		Trace.debug("serializing topology to JSON file");
		JSONOnDisk<Topology> writer = new JSONOnDisk<Topology>();
		writer.write(topology, getTopologyDir(), "topology.json", fromVersion, "topology_");

		// purge topology history files
		if (NodeManager.getInstance() != null) {
			// With N history files kept, the file deleted is topology_<fromVersion - N>.json, and
			// only once fromVersion exceeds N - 1. For N = 5, fromVersion 7 deletes
			// topology_2.json, while fromVersion 4 purges nothing. A missing file is ignored and a
			// failed delete is only traced.
			if (fromVersion > NodeManager.getInstance().getNumTopologyHistoryFiles()-1) {
				File groupsDir = new File(Config.getVDir("VDISTDIR"), "groups");
				File topologyFile = new File(groupsDir, "topology_" + (fromVersion-NodeManager.getInstance().getNumTopologyHistoryFiles()) + ".json");
				if (topologyFile.exists()) {
					if (!topologyFile.delete()) {
						Trace.error("Topology history purge failed to delete '" + topologyFile.toString() + "'");
					}
					else {
						Trace.info("Purged topology history file '" + topologyFile.toString() + "'");
					}
				}
			}
		}
	}

	/**
	 * Null and empty names fail here. Every Java platform must support UTF-8, so the encode step
	 * passes for any string and the result rests on isFilenameValid. "gw1" passes, while "a/b",
	 * "x:y" and ".." fail.
	 */
	public static boolean isEntityNameValid(String name) {
		if (name == null || name.isEmpty())
			return false;

		// The name must be URL-encodable and a valid file name.
		try {
			URLEncoder.encode(name, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return false;
		}

		return isFilenameValid(name);
	}
	
	/**
	 * Rejects a name containing any of the 11 listed characters, or one that is exactly "." or
	 * "..". "a.b" and "..." pass, and so does an empty string, which isEntityNameValid rejects
	 * before this point.
	 */
	public static boolean isFilenameValid(String name) {
		char[] ILLEGAL_CHARACTERS = { '/', '`', '?', '*', '\\', '<', '>', '|', '\"', ':', '$' };
		for (char c : ILLEGAL_CHARACTERS) {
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
	 * The pending check runs before the lock is requested, so a rejected caller never holds the
	 * lock. Each successful call must be paired with unlockAPIForWriting.
	 */
	protected void lockAPIForWriting() throws WebApplicationException {
		// Reject writes while a topology commit is pending.
		checkCommitPending();
		// acquire Topology lock for writing
		lock.writeLock();
	}

	protected void unlockAPIForWriting() {
		lock.writeUnlock();
	}

	private void checkCommitPending() throws WebApplicationException {
		if (commitPending.get()) {
			throwCommitPendingError();
		}
	}

	/**
	 * Always throws a 409 ConflictError. It is used both to refuse a new pending topology and to
	 * block writers.
	 */
	private void throwCommitPendingError() throws WebApplicationException {
		ApiError error = new ConflictError("Cannot accept a topology update while a commit is pending. Please retry later.");
		throw new WebApplicationException(Response.status(Response.Status.CONFLICT).entity(new ApiResponse<>(error)).type("application/json").build());
	}

	/**
	 * The answer comes from the topology certificate of the NodeManager instance.
	 */
	public boolean isLocalNodeManagerAdmin() {
		// Without a NodeManager instance this is treated as the admin Node Manager.
		if (NodeManager.getInstance() == null) {
			return true;
		}
		return NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager();
	}

	/**
	 * A 400 is raised on a Node Manager that is not the admin one, before any propagation work
	 * starts.
	 */
	protected void assertThisIsAdminNodeManager() throws WebApplicationException {
		if (!isLocalNodeManagerAdmin()) {
			ApiError error = new ValidationError("Must be Admin Node Manager");
			error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<>(error)).type("application/json").build());
		}
	}

	/**
	 * Returns a clone made under the lock, so callers can change the result and later hand it to
	 * propagateTopologyChange without touching the live topology. Returns null if no topology was
	 * ever loaded.
	 */
	public static Topology getTopology() {
		if (topology == null) {
			Trace.error("The topology is not initialized.");
			return null;
		}
		Topology topology;
		synchronized(InternalTopologyService.topology) {
			// return a copy rather than the shared topology reference
			topology = (Topology)InternalTopologyService.topology.clone();
		}
		return topology;
	}

	/**
	 * Reads the version under the lock of the current topology object.
	 */
	public static int getTopologyVersion() {
		int version;
		synchronized(topology) {
			version = topology.getVersion();
		}
		return version;
	}

	/**
	 * Takes the first Node Manager registered on the host. A host without one gives a 500 asking
	 * for one to be registered.
	 */
	protected Service getRemoteNodeManagerForHost(Host host, Topology copyTopology) {
		// On a remote host, must have a remote Node Manager.
		Collection<Service> nodeManagersOnRemoteHost = copyTopology.getServicesOnHost(host.getId(), Topology.ServiceType.nodemanager);
		if (nodeManagersOnRemoteHost.size() == 0) {
			ServerError error = new ServerError("Failed to find Node Manager for remote host '" + host.getName() + "' '" + host.getId() + "'. Register a Node Manager on this host into the topology.");
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build());
		}
		return nodeManagersOnRemoteHost.iterator().next();
	}

	/**
	 * Sends a create request to the remote Node Manager's diskinstance/instance endpoint, where
	 * nmInternalCreateUpdateDiskInstance handles it. The query reads, for example,
	 * create=true&servicePort=8080&domainID=...&groupID=...&groupName=East+Group followed by
	 * certificate parameters.
	 */
	protected void createRemoteDiskInstance(Host host, Service instance, List<String> certificates, int servicePort, Group group, String passphrase, String keyPassphrase, DeploymentArchive archive, Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {
		Service nodeManager = getRemoteNodeManagerForHost(host, copyTopology);
		String nodeManagerServiceID = nodeManager.getId();
		String path = "api/topology/diskinstance/instance";	
		String queryParams = "create=true&servicePort=" + servicePort;
		String encParam;
		
		try { encParam = URLEncoder.encode(copyTopology.getId(), "utf-8"); } catch (UnsupportedEncodingException e) {
			Trace.error("utf-8 encoding failed for domain id '" + copyTopology.getId() + "'"); 
			encParam = copyTopology.getId();
		}
		queryParams +="&domainID=" + encParam;
		
		try { encParam = URLEncoder.encode(group.getId(), "utf-8"); } catch (UnsupportedEncodingException e) {
			Trace.error("utf-8 encoding failed for group id '" + group.getId() + "'"); 
			encParam = group.getId();
		}
		queryParams +="&groupID=" + encParam;
		
		try { encParam = URLEncoder.encode(group.getName(), "utf-8"); } catch (UnsupportedEncodingException e) {
			Trace.error("utf-8 encoding failed for group name '" + group.getName() + "'"); 
			encParam = group.getName();
		}
		queryParams +="&groupName=" + encParam;

		// Each certificate becomes its own certificate parameter, and the receiving endpoint
		// collects them into its List<String>.
		for (String certificate : certificates) {
			queryParams += "&certificate=" + encodeParam(certificate);
		}
		
		// The passphrases and archive travel in the body rather than in the query string.
		InstanceInfo instanceInfo = new InstanceInfo(instance, archive, passphrase, keyPassphrase);

		Response response = RouterService.getInstance().processServicePut(nodeManagerServiceID, path, queryParams, new ApiData<InstanceInfo>(instanceInfo), ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
		// The receiving endpoint answers 204 on success, so any other status, including 200, is
		// treated as a failure.
		if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
			ApiUtil.throwWebApplicationException(response, "Failed to create instance on disk of remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId() + "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". Remote Node Manager error details: ");	
		}
	}

	/**
	 * Sends create=false, so the remote endpoint takes the update path, which reads neither the
	 * archive nor the passphrases. That is why they are null and empty here.
	 */
	protected void updateRemoteDiskInstance(Host host, Service instance, int servicePort, Group group, Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {
		Service nodeManager = getRemoteNodeManagerForHost(host, copyTopology);
		String nodeManagerServiceID = nodeManager.getId();
		String path = "api/topology/diskinstance/instance";
		String queryParams = "create=false&servicePort=" + servicePort;
		String encParam;
		
		try { encParam = URLEncoder.encode(copyTopology.getId(), "utf-8"); } catch (UnsupportedEncodingException e) {
			Trace.error("utf-8 encoding failed for domain id '" + copyTopology.getId() + "'"); 
			encParam = copyTopology.getId();
		}
		queryParams += "&domainID=" + encParam;

		try { encParam = URLEncoder.encode(group.getId(), "utf-8"); } catch (UnsupportedEncodingException e) {
			Trace.error("utf-8 encoding failed for group id '" + group.getId() + "'"); 
			encParam = group.getId();
		}
		queryParams +="&groupID=" + encParam;
		
		try { encParam = URLEncoder.encode(group.getName(), "utf-8"); } catch (UnsupportedEncodingException e) {
			Trace.error("utf-8 encoding failed for group name '" + group.getName() + "'"); 
			encParam = group.getName();
		}
		queryParams +="&groupName=" + encParam;

		InstanceInfo instanceInfo = new InstanceInfo(instance, null, "", "");
		Response response = RouterService.getInstance().processServicePut(nodeManagerServiceID, path, queryParams, new ApiData<InstanceInfo>(instanceInfo), ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
		if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
			ApiUtil.throwWebApplicationException(response, "Failed to update service on disk of remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId() + "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". Remote Node Manager error details: ");
		}
	}

	/**
	 * Sends a DELETE whose query carries deleteGroupArchives and the encoded service ID, service
	 * name, group ID and group name, for example
	 * deleteGroupArchives=true&serviceID=...&serviceName=gw1&groupID=...&groupName=East+Group.
	 * Only a 204 counts as success.
	 */
	protected void deleteRemoteDiskInstance(Host host, Service instance, Group group, boolean deleteGroupArchives, Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {
		Service nodeManager = getRemoteNodeManagerForHost(host, copyTopology);
		String nodeManagerServiceID = nodeManager.getId();
		String path = "api/topology/diskinstance/instance";
		String queryParams = "deleteGroupArchives=" + deleteGroupArchives;
		String encParam;
		
		try { encParam = URLEncoder.encode(instance.getId(), "utf-8"); } catch (UnsupportedEncodingException e) {
			Trace.error("utf-8 encoding failed for service id '" + instance.getId() + "'"); 
			encParam = instance.getId();
		}
		queryParams +="&serviceID=" + encParam;
		
		try { encParam = URLEncoder.encode(instance.getName(), "utf-8"); } catch (UnsupportedEncodingException e) {
			Trace.error("utf-8 encoding failed for service name '" + instance.getName() + "'"); 
			encParam = instance.getName();
		}
		queryParams +="&serviceName=" + encParam;
		
		try { encParam = URLEncoder.encode(group.getId(), "utf-8"); } catch (UnsupportedEncodingException e) {
			Trace.error("utf-8 encoding failed for group id '" + group.getId() + "'"); 
			encParam = group.getId();
		}
		queryParams +="&groupID=" + encParam;
		
		try { encParam = URLEncoder.encode(group.getName(), "utf-8"); } catch (UnsupportedEncodingException e) {
			Trace.error("utf-8 encoding failed for group name '" + group.getName() + "'"); 
			encParam = group.getName();
		}
		queryParams +="&groupName=" + encParam;

		Response response = RouterService.getInstance().processServiceDelete(nodeManagerServiceID, path, queryParams, null, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
		if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
			ApiUtil.throwWebApplicationException(response, "Failed to delete instance on disk of remote Node Manager '" 
					+ nodeManager.getName() + "' '" + nodeManager.getId() + "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " 
					+ response.getStatus() + ". Remote Node Manager error details: ");	
		}
	}

	/**
	 * Visits every host in the copy. For a host judged not remote, the group is created directly
	 * and a failure throws. For a remote host, the request goes to its Node Manager, and a non-204
	 * answer is only traced, so the loop carries on to the remaining hosts.
	 */
	protected void createLocalAndRemoteDiskGroup(HttpHeaders receivedHeaders, Group group, Topology copyTopology) throws WebApplicationException {
		Response response = null;
		Collection<Host> hosts = copyTopology.getHosts();
		for (Host host : hosts) {
			if (!TopologyUtil.isRemoteHost(host, copyTopology)) {
				response = nmInternalCreateDiskGroup(group.getId(), group.getName());
				if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
					ApiUtil.throwWebApplicationException(response, "Failed to update group directories on localhost. Node Manager error details: ");
				}				
			} else {
				Service nodeManager = getRemoteNodeManagerForHost(host, copyTopology);
				String nodeManagerServiceID = nodeManager.getId();
				String path = "api/topology/diskinstance/group/" + group.getId();
				String encName;
				try { encName = URLEncoder.encode(group.getName(), "utf-8"); } catch (UnsupportedEncodingException e) {
					Trace.error("utf-8 encoding failed for group name '" + group.getName() + "'");
					encName = group.getName();
				}
				// create=true makes the remote endpoint build the group rather than rename it.
				response = RouterService.getInstance().processServicePut(nodeManagerServiceID, path, "create=true&name=" + encName, "", ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
				if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
					Trace.error("Failed to update group on disk of remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId() + "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". Remote Node Manager error details: ");	
				}
			}	
		}
	}

	/**
	 * Same pattern as the create: a local failure throws and a remote one is only traced. Omitting
	 * create makes the remote side treat the call as a rename to the given name.
	 */
	protected void updateLocalAndRemoteDiskGroup(Group group, Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {
		Response response = null;
		Collection<Host> hosts = copyTopology.getHosts();
		for (Host host : hosts) {
			if (!TopologyUtil.isRemoteHost(host, copyTopology)) {
				response = nmInternalUpdateDiskGroup(group.getId(), group.getName(), copyTopology, receivedHeaders);
				if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
					ApiUtil.throwWebApplicationException(response, "Failed to update group directories on localhost. Node Manager error details: ");
				}				
			} else {
				Service nodeManager = getRemoteNodeManagerForHost(host, copyTopology);
				String nodeManagerServiceID = nodeManager.getId();
				String path = "api/topology/diskinstance/group/" + group.getId();
				String encName;
				try { encName = URLEncoder.encode(group.getName(), "utf-8"); } catch (UnsupportedEncodingException e) {
					Trace.error("utf-8 encoding failed for group name '" + group.getName() + "'");
					encName = group.getName();
				}
				response = RouterService.getInstance().processServicePut(nodeManagerServiceID, path, "name=" + encName,"", ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
				if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
					Trace.error("Failed to update group on disk of remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId() + "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". Remote Node Manager error details: ");	
				}
			}	
		}
	}

	/**
	 * For the local host, the names of the group's services placed on that host go with the delete
	 * so that their instance directories are removed too. A local failure throws, while remote
	 * hosts are handled by deleteRemoteDiskGroup, which only traces failures.
	 */
	protected void deleteLocalAndRemoteDiskGroup(Group group, Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {
		Response response = null;
		Collection<Host> hosts = copyTopology.getHosts();
		for (Host host : hosts) {
			if (TopologyUtil.isRemoteHost(host, copyTopology)) {
				deleteRemoteDiskGroup(host, group, copyTopology, receivedHeaders);
			} else {
				List<String> serviceNames = new ArrayList<String>();
				for (Service service : group.getServices()) {
					if (service.getHostID().equals(host.getId())) {
						serviceNames.add(service.getName());
					}
				}
				response = nmInternalDeleteDiskGroup(group.getId(), group.getName(), serviceNames);
				if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
					ApiUtil.throwWebApplicationException(response, "Failed to delete group directory off localhost. Please ensure gateways are stopped. Node Manager error details: ");
				}
			}
		}
	}

	/**
	 * Collects the names of the group's services on this host and sends a DELETE, for example
	 * name=East+Group&serviceName=gw1&serviceName=gw2. A non-204 answer is traced, not thrown.
	 */
	protected void deleteRemoteDiskGroup(Host host, Group group, Topology copyTopology, HttpHeaders receivedHeaders) throws WebApplicationException {
		List<String> serviceNames = new ArrayList<String>();
		for (Service service : group.getServices()) {
			if (service.getHostID().equals(host.getId())) {
				serviceNames.add(service.getName());
			}
		}

		Service nodeManager = getRemoteNodeManagerForHost(host, copyTopology);
		String nodeManagerServiceID = nodeManager.getId();
		String path = "api/topology/diskinstance/group/" + group.getId();
		String encName = encodeParam(group.getName());
		String queryString = "name=" + encName;
		for (String name : serviceNames ) {
			queryString += "&serviceName=" + encodeParam(name);
		}

		Response response = RouterService.getInstance().processServiceDelete(nodeManagerServiceID, path, queryString, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
		if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
			Trace.error("Failed to delete group off disk of remote Node Manager '" + nodeManager.getName() + "' [" + nodeManager.getId() + "]. Please ensure Node Manager is running and gateways are stopped. Remote Node Manager returned HTTP status: " + response.getStatus() + ". Remote Node Manager error details: ");	
		}
	}

	/**
	 * Works on a clone of the live topology. It rejects a duplicate name or a group that already
	 * has services, then reserves the given ID or generates one, creates the group directories,
	 * adds the group and propagates the result. Because the disk step comes before addGroup, a
	 * local disk failure leaves the topology unchanged.
	 */
	public Group validateAndPersistNewGroup(HttpHeaders headers, Group group) {
		Topology copyTopology = getTopology();
		if (copyTopology.getGroupByName(group.getName()) != null) {
			throwValidationError("Group '" + group.getName() + "' already exists", Group.class);
		}

		if (group.getServices().size() > 0) {
			throwValidationError("A Group must be created with no services", Group.class);
		}

		if (group.getId() != null) {
			if (copyTopology.getGroup(group.getId()) != null) {
				throwIdAlreadyUsedException(group.getId(), Topology.EntityType.Group);
			}
			// A caller-supplied ID is refused when a group already uses it and is otherwise
			// reserved in the copy, so a generated ID cannot collide with it.
			copyTopology.reserveId(Topology.EntityType.Group, group.getId());
		} else {
			group.setId(copyTopology.generateID(Topology.EntityType.Group));
		}
		Trace.debug("allocated new Group id '" + group.getId() + "'");
		
		// try to create on disk group on local or remote host.
		// Throws error and doesn't proceed if can't create disk instance. 
		createLocalAndRemoteDiskGroup(headers, group, copyTopology);
		
		copyTopology.addGroup(group);

		// Propagation increments the copy's version, sends it to the other Node Managers and saves
		// it as the live topology.
		propagateTopologyChange(copyTopology, headers);

		return group;
	}

	/**
	 * Works on a clone. It checks that the host and group exist, that the service type matches the
	 * group, that the name is unique and that both ports are free and differ. It then reserves the
	 * ID, creates the disk instance locally or remotely, adds the service and propagates with
	 * mustHave false. A new Node Manager gets no disk instance.
	 */
	public Service validateAndPersistNewService(String groupID, int servicesPort, Service service, List<String> certificates, String passphrase, String keyPassphrase, HttpHeaders headers, String username) {
		Topology copyTopology = getTopology();
		Host host = copyTopology.getHost(service.getHostID());
		if (host == null) {
			throwHostDoesNotExistException(service.getHostID());
		}
 
		Group group = copyTopology.getGroup(groupID);
		
		if (group == null) {
			throwGroupDoesNotExistException(groupID);
		}
		// A group can't mix services of different types.
		if (group.getServicesOfOtherType(service.getType()).size() > 0) {
			throwValidationError("Cannot add a service of type '" + service.getType() + "' to Group '" + group.getName() + "' [" + group.getId() + "]", Service.class);
		}
		
		// Service names must be unique within a group.
		Service namedService = group.getServiceByName(service.getName());
		if (namedService != null) {
			throwValidationError("Service '" + service.getName() + "' already exists in Group '" + group.getName() + "' [" + group.getId() + "]", Service.class);
		}
	
		if (copyTopology.portUsedBy(service.getHostID(), service.getManagementPort()) != null) {
			throwValidationError("Port '" + service.getManagementPort() + "' is already in use on Host '" + host.getName() + "'", Service.class);
		}

		if (copyTopology.portUsedBy(service.getHostID(), servicesPort) != null) {
			throwValidationError("Port '" + servicesPort + "' is already in use on Host '" + host.getName() + "'", Service.class);
		}
		
		// For example, management port 8090 with servicesPort 8090 is refused even when both ports
		// are free on the host.
		if (servicesPort == service.getManagementPort()) {
			throwValidationError("Management and services ports cannot be the same", Service.class);
		}

		if (service.getId() == null) {
			// User has not set the service id
			throwValidationError("Service id must set", Service.class);
		}

		// IDs are reserved only for gateways and Node Managers; other types reserve nothing.
		if (service.getType() == Topology.ServiceType.gateway) {
			copyTopology.reserveId(Topology.EntityType.Gateway, service.getId());
		} else if (service.getType() == Topology.ServiceType.nodemanager) {
			copyTopology.reserveId(Topology.EntityType.NodeManager, service.getId());
		}
		
		Collection<Service> ignoredNMs = null;
		Service localNodeManager = null;
		// With no Service instance, the first Node Manager in the copy stands for the local one,
		// the same rule as getLocalhostID.
		if(com.fenlefen.dwe.Service.getInstance() == null) {
			localNodeManager = copyTopology.getServices(Topology.ServiceType.nodemanager).iterator().next();

		} else {
			localNodeManager = copyTopology.getService(com.fenlefen.dwe.Service.getInstance().getID());
		}
		if (service.getType() != Topology.ServiceType.nodemanager) {
			
			boolean serviceIsForRemoteHost = TopologyUtil.isRemoteHost(host, copyTopology);
			// Can be null, in which case nmInternalCreateDiskInstance or the remote endpoint picks
			// the archive itself.
			DeploymentArchive archive = getMostRecentDeploymentIfNotAvaialble(copyTopology, host, group, localNodeManager, headers);
			if (serviceIsForRemoteHost) {
				createRemoteDiskInstance(host, service, certificates, servicesPort, group, passphrase, keyPassphrase, archive, copyTopology, headers);
			} else {
				Response response = nmInternalCreateDiskInstance(service, certificates, servicesPort, copyTopology.getId(), groupID, group.getName(), passphrase, keyPassphrase, username, archive, headers);
				if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
					ApiUtil.throwWebApplicationException(response, "Failed to create instance on disk of localhost. Node Manager error details: ");
				}
			}
		} else {		//nodemanager
			// don't propagate the topology to the local or the new Node Manager
			ignoredNMs = new ArrayList<Service>();
			ignoredNMs.add(localNodeManager);
			ignoredNMs.add(service);
		}
		
		group.addService(service);

		propagateTopologyChange(copyTopology, headers, ignoredNMs, false);

		debug("added Service '" + service.getName() + "' [" + service.getId() + "] in Group '" + group.getName() + "' [" + group.getId() + "] on Host '" + host.getName() + "' [" + host.getId() + "] to Topology");

		return service;
	}

	/**
	 * Returns an archive only when the target host lacks the domain-wide newest deployment of the
	 * group. Otherwise it returns null: when there are no headers or no deployments, when the host
	 * already has it, or when the archive is neither local nor fetchable because this is not the
	 * admin Node Manager. Deployments of services missing from the topology are ignored.
	 */
	private DeploymentArchive getMostRecentDeploymentIfNotAvaialble(Topology topology, Host host, Group group, Service localNodeManager, HttpHeaders receivedHeaders) throws WebApplicationException {

		ServiceDeploymentArchiveDetails mostRecentDeploymentDetails = null;
		ServiceDeploymentArchiveDetails mostRecentDeploymentDetailsOnHost = null;

		Map<String, Set<String>> hostsFromArchiveId = new HashMap<String, Set<String>>();

		if (null != receivedHeaders) {
			ApiResponse<Map<String, Map<String, ServiceDeploymentArchiveDetails>>> apiResponse = DeploymentService.getInstance().getDomainDeployments(receivedHeaders, isLocalNodeManagerAdmin());
			Map<String, Map<String, ServiceDeploymentArchiveDetails>> deploymentFromGroupMap = apiResponse.getResult();
			Map<String, ServiceDeploymentArchiveDetails> deploymentFromServiceID = deploymentFromGroupMap.get(group.getId());
			if (null != deploymentFromServiceID && !deploymentFromServiceID.isEmpty()) {

				// This starts from the first entry whose service is in the topology, and a later one
				// replaces it only with a strictly newer timestamp. Ties keep the earlier entry in map
				// iteration order.
				for (String serviceID : deploymentFromServiceID.keySet()) {
					Service service = topology.getService(serviceID);
					if (service == null) {
						continue;
					}
					ServiceDeploymentArchiveDetails deploymentDetails = deploymentFromServiceID.get(serviceID);
					if (null == mostRecentDeploymentDetails || deploymentDetails.getDeploymentTimestamp() > mostRecentDeploymentDetails.getDeploymentTimestamp()) {
						mostRecentDeploymentDetails = deploymentDetails;
					}
					// Host IDs are compared ignoring case, and a separate newest deployment is
					// kept for the target host.
					if (host.getId().equalsIgnoreCase(service.getHostID())) {
						if (null == mostRecentDeploymentDetailsOnHost) {
							mostRecentDeploymentDetailsOnHost = deploymentDetails; //it is the most recent so far for this host
						} else if (deploymentDetails.getDeploymentTimestamp() > mostRecentDeploymentDetailsOnHost.getDeploymentTimestamp()) {
							mostRecentDeploymentDetailsOnHost = deploymentDetails;
						}
					}

					// Maps each archive ID to the hosts that deployed it, so that the newest
					// archive can later be fetched from a host that has it.
					String archiveId = (String) deploymentDetails.getRootProperties().get("Id");
					Set<String> hosts = hostsFromArchiveId.get(archiveId);
					if (hosts == null) {
						hosts = new HashSet<String>();
						hostsFromArchiveId.put(archiveId, hosts);
					}
					hosts.add(service.getHostID());

				}
			}
		}

		// Example: service A on host h1 deployed archive X at 200, and service B on h2 deployed Y
		// at 300. For a new service on h1 the newest is Y and h1's newest is X, so Y is fetched.
		// For a new service on h2 both are Y and null is returned.
		String instanceArchiveID = (null != mostRecentDeploymentDetails) ? (String) mostRecentDeploymentDetails.getRootProperties().get("Id") : null;
		if (instanceArchiveID != null) {
			if (mostRecentDeploymentDetailsOnHost == null || !((String) mostRecentDeploymentDetailsOnHost.getRootProperties().get("Id")).equals(instanceArchiveID)) {
				// The host lacks the most recent archive, so fetch it.
				Host localhost = topology.getHost(localNodeManager.getHostID()); //get localhost
				Set<String> hosts = hostsFromArchiveId.get(instanceArchiveID);
				// hosts is never null here, because the newest archive's ID was added to the map
				// in the same loop that chose it.
				if (hosts.contains(localhost.getId())) {

					// the archive exists on the local machine so get the local archive
					return (DeploymentArchive) DeploymentService.getLocalArchiveForGroup(group.getId(), instanceArchiveID, DeploymentArchive.class).getResult();

				} else if (isLocalNodeManagerAdmin()) {
					// get the archive from a remote Node Manager that has it

					return (DeploymentArchive) DeploymentService.getRemoteArchiveForGroup(group.getId(), instanceArchiveID, hosts, topology, receivedHeaders, new TypeReference<ApiResponse<DeploymentArchive>>() {
					}, DeploymentArchive.class, "deployment/archive/" + group.getId() + "/" + instanceArchiveID).getResult();

				}

			}

			Trace.debug("Deployment archive '" + instanceArchiveID + "' for new instance exists on host '" + host.getName() + "' [" + host.getId() + "]");

		} else {

			// No deployment found, so the factory archive is used.
			Trace.info("Using factory deployment archive for new instance on host '" + host.getName() + "' [" + host.getId() + "]");

		}

		// A null result lets the disk instance step choose the archive.
		return null;
	}

	/**
	 * Generates the ID from the live topology, not from a clone.
	 */
	protected String generateTopologyEntityID(Topology.EntityType topoEntityType) {
		return topology.generateID(topoEntityType);
	}

	/**
	 * Always throws, with a default status of 400.
	 */
	protected <T> void throwValidationError(String msg, Class<T> type) {
		throwValidationError(msg, type, Response.Status.BAD_REQUEST);
	}

	/**
	 * Always throws a ValidationError response with the given status.
	 */
	protected <T> void throwValidationError(String msg, Class<T> type, Response.Status status) {
		error(msg);
		ApiError error = new ValidationError(msg);
		throw new WebApplicationException(Response.status(status).entity(new ApiResponse<>(error)).type("application/json").build());
	}

	protected void throwIdAlreadyUsedException(String id, Topology.EntityType type) {
		throwValidationError("Id '" + id + "' for type '" + type.toString() + "' is already used.", Host.class);
	}

	public void throwHostDoesNotExistException(String hostID) {
		throwValidationError("Host '" + hostID + "' does not exist", Host.class, Response.Status.NOT_FOUND);
	}

	/**
	 * Returns the exception rather than throwing it, so the caller must throw the result. Any
	 * non-WebApplicationException is traced with its class and message and wrapped as a 500.
	 */
	protected WebApplicationException wrapThrowable(Throwable t) {
		// Thrown by caller.
		if (t instanceof WebApplicationException)
		{
			return ((WebApplicationException) t);
		}
		ServerError error = new ServerError("Unexpected exception: " + t.getClass().getName() + " : " + t.getMessage());
		Trace.error(error.getMessage(), t);
		return new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type("application/json").build());
	}
	
	/**
	 * A 200 from the service's monitoring summary means it is running, so deletion is refused with
	 * a 400. Any other status, including a routing failure, lets the deletion go ahead.
	 */
	protected void assertServiceRemovable(Service service, HttpHeaders receivedHeaders) throws WebApplicationException {
		// Check that the instance is not running. If it is, throw exception.
		Response response = RouterService.getInstance().processServiceGet(service.getId(), "api/monitoring/summary", null, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
		if (response.getStatus() == Response.Status.OK.getStatusCode()) {
			throwValidationError(
					"Cannot delete '" + service.getName() + "' [" + service.getId() + "] as it is running", Host.class);
		}
	}

	/**
	 * Counts the gateways already on the host in the group within the live topology. Zero gives
	 * true and one or more gives false.
	 */
	private boolean isFirstGatewayInGroup(String hostID, String groupID) {
		// true if the host has no gateway in the group yet
		Collection<Service> services = topology.getServicesOnHostInGroup(hostID, groupID, Topology.ServiceType.gateway);
		boolean firstGateway = true;
		if(services.size() >= 1) {
			firstGateway = false;
		}
		return firstGateway;
	}
}
