package com.fenlefen.api.deployment;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataParam;
import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.configuration.model.DeploymentResult;
import com.fenlefen.api.deployment.model.LocalDeploymentArchiveDetails;
import com.fenlefen.api.deployment.model.LocalDeployments;
import com.fenlefen.api.deployment.model.ServiceDeploymentArchiveDetails;
import com.fenlefen.api.deployment.model.ServiceDeploymentDetails;
import com.fenlefen.api.deployment.model.UpdatePassphraseRequestBody;
import com.fenlefen.api.deployment.transaction.TransactionOperations;
import com.fenlefen.api.deployment.transaction.TransactionPurgeTask;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.router.RoutingCallback;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.TopologyUtil;
import com.fenlefen.api.topology.model.DiskInstanceManagerType;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.JythonObjectFactory;
import com.fenlefen.api.topology.model.Lock;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.Topology.ServiceType;
import com.fenlefen.archive.fed.Archive;
import com.fenlefen.archive.fed.DeploymentArchive;
import com.fenlefen.archive.fed.EnvironmentArchive;
import com.fenlefen.archive.fed.PolicyArchive;
import com.fenlefen.audit.Audit;
import com.fenlefen.common.Config;
import com.fenlefen.common.util.FileUtil;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.env.EnvironmentSettings;
import com.fenlefen.env.EnvironmentalizedEntities;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.mime.Body;
import com.fenlefen.nm.NodeManager;
import com.fenlefen.store.util.ChangeEncryptedFields;
import com.fenlefen.store.util.PassphraseTest;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.jar.Manifest;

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

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.python.core.PyException;

/**
 * API to deploy to gateways on hosts in the domain.
 * A routing callback on PUT api/configuration checks that the group is not
 * locked by another user and records the deployments.
 *
 * API to get list of deployed archives for each gateway
 * API to purge unused deployments on hosts
 * - Purge is driven by Admin Node Manager
 * - Admin Node Manager purges for self
 * - Admin Node Manager calls API on the other Node Managers in the domain to purge
 *
 * APIs to replicate a configuration in a group
 * - files are replicated to all hosts with a gateway in the group
 *
 * APIs to create deployment archives from policy and environment archives
 *
 * API to get group config files
 */
@Singleton
@Path("/deployment")
@Produces(MediaType.APPLICATION_JSON)
@ApiOperation("deployment")
public class DeploymentService {

	/*
	 * Request PUT /configuration must include the archiveId in the query string.
	 * Get this archiveId and record the deployment occurred
	 * Get the response and record it if status is successful
	 */
	private static class DeploymentCallback implements RoutingCallback {
		/**
		 * Maps service ID to the archiveId seen in its last PUT, so onResponse, which receives
		 * only the service ID, can name the archive; it is synchronized because routed calls can
		 * arrive on several threads. A second PUT to the same service before the first reply
		 * arrives replaces the stored value, and onResponse removes the entry whatever the
		 * outcome.
		 */
		private final Map<String, String> archiveIds = Collections.synchronizedMap(new HashMap<String, String>());

		/**
		 * Together with getPath this tells RouterService which routed call triggers the callback:
		 * only a PUT whose path is api/configuration.
		 */
		@Override
		public String getVerb() {
			return "PUT";
		}

		@Override
		public String getPath() {
			return "api/configuration";
		}

		/**
		 * Runs before the PUT is forwarded to the gateway. The lock check comes first, so a call
		 * from a user who does not hold the group lock throws a 401 WebApplicationException and
		 * nothing is audited or recorded.
		 */
		@Override
		public void onRequest(String serviceID, String username, MultivaluedMap<String, String> headers, String args, Body request) {
			// The group is derived from the gateway's service ID through the refreshed per-thread
			// topology, not taken from the request.
			Group group = (topology.get()).getGroupForService(serviceID);
			assertDeploymentPermission(group,username);

			String archiveId = null;
			// Reads the raw query string pair by pair; for args 'force=true&archiveId=a1' the loop
			// skips force, splits 'archiveId=a1' on '=' and stops with archiveId 'a1'. The value
			// is used as it appears, without URL decoding, and only the first archiveId pair
			// counts.
			Scanner scanner = new Scanner(args);
			 try {
				 	scanner.useDelimiter("&");
			        while (scanner.hasNext()) {
				        String pair = scanner.next();
			            String[] nameValue = pair.split("=");
			            if (nameValue[0].equals("archiveId")) {
			            	archiveId = nameValue[1];
			            	break;
			            }
				 }
		     } finally {  scanner.close();}
			// A missing archiveId is only logged: the deployment is still audited and recorded,
			// with a null archive ID.
			if (archiveId == null)
				Trace.error("No archive Id found in request by deployment routing callback");

			// Messages fall back to the service ID when the topology has no such service.
			Service gateway = topology.get().getService(serviceID);
			String serviceName = gateway != null ? gateway.getName() : serviceID;
			HashMap<String, String> auditMeta = new HashMap<String, String>();
			auditMeta.put("userID", username);
	    	auditMeta.put("serviceID", serviceID);
	    	String infoMsg = "Started deployment to gateway '" + serviceName + "' for archiveId="+ archiveId;
	    	Audit.write(infoMsg,1003,auditMeta);
	    	Trace.info(infoMsg);
	    	// The deployment is recorded as Pending before the gateway has answered; onResponse
	    	// adds a Loaded entry on success, and checkPendingArchives later asks the gateway
	    	// directly about any service still showing a Pending entry.
	    	LocalDeployments.getInstance().addServiceDeployment(serviceID, username, archiveId, ServiceDeploymentDetails.Status.Pending);
	    	// Remembered for onResponse, which is called with the same service ID once the gateway
	    	// replies.
	    	archiveIds.put(serviceID, archiveId);
		}

		/**
		 * Runs when the gateway answers the forwarded PUT. It reads the DeploymentResult from the
		 * ApiResponse body and takes one of three paths: no result, where the remote errors are
		 * audited as a failure; a true status, audited and recorded as Loaded; or a false status,
		 * where the failure reason is audited. A failed deployment leaves the Pending record from
		 * onRequest in place. Any exception while parsing is only traced, so the response itself
		 * still goes back to the caller.
		 */
		@Override
		public void onResponse(String serviceID, String username, Response response) {
			// Removed before the null check so a null response does not leave a stale entry behind
			// for the next deployment to this service.
			String archiveId = archiveIds.remove(serviceID);
			if (response == null) {
				Trace.error("Null response in deployment routing callback");
				return;
			}

			HashMap<String, String> auditMeta = new HashMap<String, String>();
			auditMeta.put("userID", username);
	    	auditMeta.put("serviceID", serviceID);
	    			try {
				// Unwraps the ApiResponse envelope; a null result means the gateway sent errors
				// instead of a DeploymentResult.
				DeploymentResult deploymentResult = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<DeploymentResult>>() {}, DeploymentResult.class);
				if (deploymentResult == null) {
					String errors = ApiUtil.getRemoteErrors(response);
					String infoMsg = "Failed to deploy to gateway '" + serviceID + "' archiveId="+archiveId+". Gateway did not respond. Error: " + errors;
					Trace.error(infoMsg);
					auditMeta.put("archiveID", archiveId);
					Audit.write(infoMsg,1005,auditMeta);
				} else if (deploymentResult.getStatus()) {
					// On success the archive ID comes from the gateway's result rather than from
					// the request, so the Loaded record names what the gateway says it loaded.
					Service gateway = topology.get().getService(serviceID);
					String serviceName = gateway != null ? gateway.getName() : serviceID;
					String infoMsg = "Completed deployment to gateway '"+ serviceName + "'" + " status="+deploymentResult.getStatus()+ " archiveId=" + deploymentResult.getArchiveId();
					Trace.info(infoMsg);
					auditMeta.put("status", "true");
					auditMeta.put("archiveID", deploymentResult.getArchiveId());
					Audit.write(infoMsg, 1004, auditMeta);
					// Adds a Loaded entry for this archive; getDomainDeployments reports the first
					// Loaded entry in a gateway's list as its current deployment.
					LocalDeployments.getInstance().addServiceDeployment(serviceID, username, deploymentResult.getArchiveId(), ServiceDeploymentDetails.Status.Loaded);
				} else {
					// The gateway answered but refused the archive; nothing is written to
					// LocalDeployments, so the Pending entry from onRequest stays until
					// checkPendingArchives resolves it.
					String infoMsg = "Failed to deploy to gateway '" + serviceID + "' archiveId="+deploymentResult.getArchiveId() + " error=" + deploymentResult.getFailureReason();
					Trace.error(infoMsg + ". Check the gateway trace.");
					auditMeta.put("error", deploymentResult.getFailureReason());
					Audit.write(infoMsg, 1005, auditMeta);
				}
			}
			catch(Exception e){ Trace.error(e);}
		}
	}

	/**
	 * Archive ID given to placeholder entries for gateways whose deployment could not be learned;
	 * PurgeTask refuses to purge a group while any of its gateways carries this ID.
	 */
	public static String UNKNOWN_DEPLOYMENT = "unknown";

	/**
	 * Timer task that deletes unused deployment archives of one group across the domain. It learns
	 * which archives the group's gateways use, purges the rest on this host through
	 * nmInternalPurgeUnusedConfigurations and on remote hosts through the DELETE endpoint of the
	 * same path, and reschedules itself after the purge age if it could not finish. The Timer it
	 * runs on is kept in outstandingPurgeTimers under timerKey.
	 */
	private static class PurgeTask extends TimerTask {
		private final Service localNodeManager;
		private final String groupID;
		private final String timerKey;
		/**
		 * Headers of the replication request that scheduled the task; they supply the audited user
		 * name and are forwarded on the remote DELETE calls.
		 */
		private final HttpHeaders headers;

		public PurgeTask(String timerKey, Service localNodeManager, String groupID, HttpHeaders headers) {
			this.timerKey = timerKey;
			this.localNodeManager = localNodeManager;
			this.groupID = groupID;
			this.headers = headers;
		}

		public void run() {
			// Opens a per-thread Disposer scope that the finally block pops and disposes, since
			// timer threads run outside any request.
			Disposer.pushForThread();
			// Stays true on every early return and on any thrown error, so the finally block
			// reschedules; only a run that gets through the whole purge loop clears it. Remote
			// Node Manager failures inside the loop are caught there, so they do not cause a
			// reschedule.
			boolean rescheduleTask = true;
			try {
		    	Trace.debug("Starting '" + timerKey + "' timer task {");
		    	if (Trace.isDebugEnabled()) { Trace.indentEnter(); }
				// purgeLock is static, so only one purge runs at a time across all groups and two
				// groups' tasks never scan and delete at once.
				synchronized(purgeLock) {
					Topology topology = DeploymentService.topology.get();
					// Asks for the deployments with cleanupPending true, so gateways with Pending
					// records are first asked which archive they now run, and with remote fetch
					// on, so gateways on other hosts are reported by their own Node Managers.
					ApiResponse<Map<String, Map<String, List<ServiceDeploymentArchiveDetails>>>> apiResponse = (getInstance()).getDomainDeploymentsWithPending(true, headers, true);
					Map<String, Map<String, List<ServiceDeploymentArchiveDetails>>> domainDeployments = apiResponse.getResult();
					// Either missing deployments or any reported error aborts the run;
					// rescheduleTask is still true, so the finally block tries again after the
					// purge age.
					if (domainDeployments == null || apiResponse.getErrors() != null) {
						Trace.debug("failed to get deployments for the group '" +groupID+"', errors: "+apiResponse.getErrors());
						return;
					}
					// If the group is absent from the map the loop below throws; the catch logs it
					// and the finally reschedules.
					Map<String, List<ServiceDeploymentArchiveDetails>> groupDeployments = domainDeployments.get(groupID);
					HashMap<String,String> auditMeta = new HashMap<String,String>();
					auditMeta.put("userID", ApiUtil.getUsername(headers));
					auditMeta.put("groupID",groupID);
					// usedArchives collects every archive ID still listed for any gateway in the
					// group, Pending ones included, and queryBuff carries the same IDs as repeated
					// usedArchiveID parameters, URL-encoded, each followed by '&'.
					Set<String> usedArchives = new HashSet<String>();
					StringBuffer queryBuff = new StringBuffer();
					for (String serviceID : groupDeployments.keySet()) {
						List<ServiceDeploymentArchiveDetails> detailsList = groupDeployments.get(serviceID);
						for (ServiceDeploymentArchiveDetails details : detailsList) {
							String archiveID = details.getRootProperties().get("Id");
							// The return keeps rescheduleTask true, so the whole purge is retried
							// after another purge age; until every gateway of the group reports
							// its archive, nothing of the group is purged on any host.
							if (archiveID.equals(UNKNOWN_DEPLOYMENT)) {
								// A gateway did not return archive details.
								// Therefore we cannot remove any archives.
								String errorMsg = "Cannot complete deployment archive purge as deployment unknown for '" + serviceID +"'";
								Trace.error(errorMsg);
								auditMeta.put("serviceID", serviceID);
								Audit.write(errorMsg, 1006, auditMeta);
								return;
							} else {
								usedArchives.add(archiveID);
								// For used IDs 'a 1' and 'b' the buffer becomes
								// 'usedArchiveID=a+1&usedArchiveID=b&'; the trailing '&' is cut
								// off when the query is sent.
								queryBuff.append("usedArchiveID=" + URLEncoder.encode(archiveID, "UTF-8") + "&");
							}
						}
					}
					// Every Node Manager in the domain is contacted, not only those on the group's
					// hosts. One whose host never received the group answers 400 for the missing
					// conf directory, which is audited as a failed purge but does not stop the
					// loop.
					Collection<Service> nms = topology.getServices(ServiceType.nodemanager);
					// Purge locally first, then on each remote Node Manager
					if (nms.contains(localNodeManager)) {
						// Removing the local Node Manager keeps the remote loop below from sending
						// it a DELETE as well.
						nms.remove(localNodeManager);
						Trace.debug("purge on localhost '"+localNodeManager.getHostID() +"'");
						(getInstance()).nmInternalPurgeUnusedConfigurations(groupID, new ArrayList<String>(usedArchives),headers);
					}
					for (Service nodeManager : nms) {
						String hostID = nodeManager.getHostID();
						Trace.debug("purge on remote host '"+hostID+"'");
						// The query drops the final '&' from queryBuff, so 'usedArchiveID=a1&'
						// becomes 'usedArchiveID=a1'; with no used archives it is null and the
						// remote side gets no usedArchiveID values. Content headers are stripped
						// because the DELETE carries no body.
						Response response = RouterService.getInstance().processServiceDelete(nodeManager.getId(),
								"api/deployment/group/configuration/"+ groupID,
								(usedArchives.size()> 0) ? queryBuff.toString().substring(0,queryBuff.toString().length() -1): null,
										null,
										DeploymentService.getRequestHeaders(headers.getRequestHeaders(), null));
						// The remote endpoint answers 204 on success; any other status is audited
						// and then turned into an exception that is caught straight away, so the
						// remaining Node Managers are still purged.
						if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
							try {
								String infoMsg = "Failed to purge configuration from remote Node Manager '" + nodeManager.getName() +
										"' '" + nodeManager.getId() + "'. " +
										"Please ensure Node Manager is running. " +
										"Remote Node Manager returned HTTP status: " + response.getStatus();
								auditMeta.put("remote_nodemanager_name", nodeManager.getName());
								auditMeta.put("remote_nodemanager", nodeManager.getId());
								Audit.write(infoMsg, 1006, auditMeta);
								ApiUtil.throwWebApplicationException(response,infoMsg + ". Remote Node Manager error details: ");
							} catch (WebApplicationException e) {
								Trace.error(e);
							}
						}
					}
					// Reached only when every gateway's archive was known; failures on individual
					// remote hosts do not count against it.
					rescheduleTask = false;
				}
			} catch (Throwable e) {
				Trace.error(e);
			} finally {
				if (rescheduleTask) {
					// had a purge failure or could not get the deployments, so reschedule
					synchronized(outstandingPurgeTimers) {
						// attempt a reschedule
						(outstandingPurgeTimers.get(timerKey)).cancel();
						// A fresh Timer is needed because a cancelled Timer cannot schedule
						// further tasks. It replaces the old one under the same key, so a later
						// replication's purge call finds and cancels this one. Unlike the Timer
						// created in purge, this one is unnamed.
						Timer timer = new Timer();
						timer.schedule(new PurgeTask(timerKey, localNodeManager, groupID, headers), NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs()*1000);
						Trace.debug("'" + timerKey + "' timer task is re-scheduled to run in " + (NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs()*1000) + " ms");
						outstandingPurgeTimers.put(timerKey, timer);
					}
				}
				if (Trace.isDebugEnabled()) { Trace.indentLeave(); }
				Trace.debug("} '" + timerKey + "' timer task completed.");
				// Closes the Disposer scope opened at the start of run, disposing what was
				// registered on this thread during the purge.
				Disposer.popForThread().disposeAll();
			}
		}
	}

	/**
	 * Timer task that deletes the stored policy archive <policyArchiveID>.pol from the group's
	 * conf/policy-archives directory once the purge age has passed, for uploads no environment
	 * upload ever consumed. It runs once: its finally block removes and cancels its own Timer
	 * while holding outstandingPurgeTimers.
	 */
	private static class PurgePolicyTask extends TimerTask {
		private final String groupID;
		private final String policyArchiveID;
		private final String timerKey;

		public PurgePolicyTask(String timerKey, String groupID, String policyArchiveID) {
			this.timerKey = timerKey;
			this.groupID = groupID;
			this.policyArchiveID = policyArchiveID;
		}

		public void run() {
			Disposer.pushForThread();
			try {
				if (Trace.isDebugEnabled()) {
					Trace.debug("'" + timerKey + "' timer task {");
					Trace.indentEnter(); }
				// Builds VDISTDIR/groups/<groupID>/conf/policy-archives/<policyArchiveID>.pol, the
				// same location replicatePolicyAndEnvironmentArchives reads from.
				File policyArchiveFile = new File(Config.getVDir("VDISTDIR"), "groups");
				policyArchiveFile = new File(policyArchiveFile, groupID);
				policyArchiveFile = new File(policyArchiveFile, "conf");
				policyArchiveFile = new File(policyArchiveFile, "policy-archives");
				policyArchiveFile = new File(policyArchiveFile, policyArchiveID+".pol");
				// Absent when replicatePolicyAndEnvironmentArchives has already read and deleted
				// it, which happens whenever the environment upload arrives before the timer
				// fires.
				if (policyArchiveFile.exists()) {
					Trace.info("Purge unused extracted policy archive '" + policyArchiveFile + "'");
					policyArchiveFile.delete();
				} else {
					Trace.debug("Nothing to purge, no policy archive '" + policyArchiveFile + "' found");
				}
			} catch (Throwable e) {
				Trace.error(e);
			} finally {
				if (Trace.isDebugEnabled()) {
					Trace.indentLeave();
					Trace.debug("} '" + timerKey + "' timer task complete.");
				}
				// Removing the key lets purgePolicyArchive schedule a new timer for the same group
				// and policy ID later; cancel ends the Timer's thread now that its only task is
				// done.
				synchronized(outstandingPurgeTimers) {
					Timer timer = outstandingPurgeTimers.remove(timerKey);
					if (timer != null) timer.cancel();
				}
				Disposer.popForThread().disposeAll();
			}
		}

	}

	// Singleton class
	public DeploymentService() {
		// Jersey creates the resource once because of @Singleton, and that instance becomes the
		// one getInstance returns to the timer tasks and static helpers; until it exists,
		// getInstance returns null.
		DeploymentService.onlyInstance = this;
	}

	public static DeploymentService getInstance() {
		return DeploymentService.onlyInstance;
	}

	/**
	 * Handle to the Jersey-created instance, read by PurgeTask and getDomainDeploymentsForGroup,
	 * which have no request context of their own.
	 */
	private static DeploymentService onlyInstance;

	/**
	 * Holds each outstanding timer, keyed 'PurgeTimer-<groupID>' for group purges and
	 * 'PurgeTimerPolicy-<groupID>:<policyArchiveID>' for policy-archive purges, and is also handed
	 * to TransactionPurgeTask. Every read or change of it in this class happens while holding the
	 * map's own monitor.
	 */
	private static Map<String,Timer> outstandingPurgeTimers = new HashMap<String,Timer>();
	/**
	 * Monitor that PurgeTask.run holds for its whole purge.
	 */
	private static Object purgeLock = new Object();

	/**
	 * Builds one DiskInstanceManagerType through Jython when the class initialises. The object is
	 * static and shared by all requests; the group passphrase path sets its group and service IDs
	 * and then calls it, all while holding its monitor.
	 */
	private static JythonObjectFactory diskInstanceManagerFactory = new JythonObjectFactory(
			DiskInstanceManagerType.class, "diskinstancemanager", "DiskInstanceManager");
	private static DiskInstanceManagerType diskInstanceManager = (DiskInstanceManagerType) diskInstanceManagerFactory.createObject();

	 // Hold a per thread copy of the topology,
	 // refreshed when the topology version changes.
	  private static ThreadLocal<Topology> topology = new ThreadLocal<Topology>() {
        protected Topology initialValue() { return TopologyResource.getTopology();}
 	    // Overrides get so each thread compares its cached copy with TopologyResource's current
 	    // version on every read; when they differ it fetches a fresh topology and stores it, so a
 	    // thread never keeps using a topology older than the last version change. initialValue
 	    // supplies the first copy.
 	    public Topology get() {
 		  Topology topology = super.get();
		  if (topology.getVersion() != TopologyResource.getTopologyVersion()) {
			topology = TopologyResource.getTopology();
			Trace.debug("Update the topology in deployment service");
			set(topology);
		  }
	    return topology;
 	  }
 	  };

	// Register a route callback on PUT to api/configuration
	 static {
		// Registers the deployment callback once, when the class is initialised, so it is in place
		// before any deployment request is routed through this class.
		RoutingCallback callback = new DeploymentCallback();
		RouterService.getInstance().addCallback(callback);
	 }

	/*
	 * Removes the content headers and sets the given content type, if any
	 */
	private static MultivaluedMap<String,String> getRequestHeaders(MultivaluedMap<String,String> headers, String contentType) {
		// Edits and returns the same header map it was given. The content headers are removed
		// because the forwarded request carries a different body than the one received, so the
		// original length and type would not describe it; the given type, such as application/json
		// for a POST of ApiData, is put back when one is passed.
		headers.remove(HttpHeaders.CONTENT_TYPE);
		headers.remove(HttpHeaders.CONTENT_LENGTH);
		if (contentType != null) {
			headers.add(HttpHeaders.CONTENT_TYPE,contentType);
		}
		return headers;
	}

	/**
	 * Check that the username is allowed to deploy to the group, if the group is locked.
	 *
	 * @param group the group of interest
	 * @param userID username of the deployer of configuration
	 */
	private static void assertDeploymentPermission(Group group, String userID) {
		// A group with no lock is open to every user, and the user holding the lock passes; anyone
		// else gets a 401 whose ApiResponse names the locker.
		Lock userLock = group.getLock();
		if ((userLock != null) && !userLock.getLocker().equals(userID)) {
			String errString =  String.format("Group '%s' is locked for deployment by '%s', user '%s' cannot deploy to it.", group.getName(), userLock.getLocker(), userID);
			ServerError err = new ServerError(errString);
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).
							entity(new ApiResponse<Object>(err)).
							type(MediaType.APPLICATION_JSON).
							build());
		}
	}


	/**
	 * Replicate a configuration to the hosts of the group.
	 *
	 *  - If service ids are given, only the hosts of those services in the group are used,
	 *    otherwise all hosts in the group.
	 *  - The archive is saved locally and uploaded to the Node Managers of the remote hosts.
	 *
	 * @param serviceIDs ids of services that need to access the archive/gateway
	 */
	@Path("/group/configuration/{groupID}")
	@ApiOperation("modify")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response replicateConfiguration(@PathParam("groupID") String groupID,
    		                               @QueryParam("serviceID") List<String> serviceIDs,
                                           DeploymentArchive archive,
    		                               @Context HttpHeaders receivedHeaders) throws WebApplicationException {
		// Runs on the Node Manager that received the upload. It checks the group and its lock,
		// audits the archive's policy and environment properties, works out which hosts get the
		// archive, writes it on this host and POSTs it to the other Node Managers, then arms the
		// group's purge timer. The first remote failure aborts the rest, and every failure leaves
		// as a WebApplicationException.
		Trace.info("Headers in /group/configuration/{groupID} request: " + receivedHeaders);
    	// Rejects an unknown group with 400 before anything is written; this also keeps groupID to
    	// values the topology knows, since it later becomes a directory name.
    	checkGroupIDValid(groupID);
		String userID = ApiUtil.getUsername(receivedHeaders);
    	HashMap<String,String> auditMeta = new HashMap<String,String>();
	    auditMeta.put("userID",userID);
    	auditMeta.put("groupID",groupID);
    	auditMeta.put("archiveID",archive.getId());
	    String infoMsg = "Replicating configuration '" + archive.getId() + "', num bytes="+archive.getData().length+" for group '";
		try {
			// One topology copy is taken and used throughout, so host and service lookups stay
			// consistent within this request.
			Topology copyTopology = topology.get();
			Group group = copyTopology.getGroup(groupID);
			// This host's Node Manager must be in the topology because both the local write and
			// the purge scheduling depend on it; without it the IllegalArgumentException is
			// wrapped by the catch below.
			Service localNodeManager = copyTopology.getService(com.fenlefen.dwe.Service.getInstance().getID());
			if (localNodeManager == null)
				throw new IllegalArgumentException("Cannot replicate configuration, no '"+com.fenlefen.dwe.Service.getInstance().getID()+"' Node Manager found in topology.");
			// Applies the same group-lock rule as the routing callback, before any file is
			// written.
			assertDeploymentPermission(group,userID);
            infoMsg += group.getName() + "' Policy Props: [";
            Map<String,String> pprops = archive.getPolicyProperties();
            // Lists each policy property except Manifest-Version; properties {Manifest-Version: x,
            // Name: p} add only 'Name: p, '. The environment properties below are listed the same
            // way.
            for (String key : pprops.keySet())
                if (!key.equals("Manifest-Version"))
            	    infoMsg += key + ": " + pprops.get(key) + ", ";
            infoMsg += "] Environment Props: [";
            Map<String,String> eprops = archive.getEnvironmentProperties();
            for (String key : eprops.keySet())
                if (!key.equals("Manifest-Version"))
            	    infoMsg += key + ": " + eprops.get(key) + ", ";
            infoMsg += "]";
	    	Trace.info(infoMsg);
	    	Audit.write(infoMsg,1003,auditMeta);

	    	// Target hosts are every host of the group when no serviceID is given, otherwise only
	    	// the hosts of listed services that lie in the group.
	    	Set<String> hostIDs = new HashSet<String>();
			Set<String> groupHostIDs = group.getHostIds();
			if ((serviceIDs == null) || (serviceIDs.size() == 0)) {
				hostIDs.addAll(groupHostIDs);
			} else {
				// Unknown services and services on hosts outside the group are skipped silently;
				// gw1 on hostA in the group and gw9 on hostZ outside it give {hostA}. If nothing
				// matches, no host receives the archive, yet the purge is still scheduled and 200
				// is returned.
				for (String serviceID : serviceIDs) {
					Service service = copyTopology.getService(serviceID);
					if ((service != null) && groupHostIDs.contains(service.getHostID()))
						hostIDs.add(service.getHostID());
				}
			}
			Collection<Service> nms = copyTopology.getServices(ServiceType.nodemanager);
			String localHostID = localNodeManager.getHostID();

			// The local write comes first and goes direct, without the router; removing the local
			// host from the set keeps the remote loop from sending to it.
			if (hostIDs.contains(localHostID)) {
				// Copy to localhost
				Trace.info("Replicating Deployment Archive on localhost '"+copyTopology.getHost(localHostID).getName() +"' ["+localHostID+"]");
				nmInternalSaveConfiguration(groupID,archive);
				hostIDs.remove(localHostID);
			}
			// Only Node Managers on hosts in hostIDs are contacted below; each receives the
			// archive at api/deployment/local/configuration/<groupID>, which is
			// nmInternalSaveConfiguration on that host.
			nms.remove(localNodeManager);
			// Copy to remote hosts
			for (Service nodeManager : nms) {
				String hostID = nodeManager.getHostID();
				if (!hostIDs.contains(hostID))
					continue;
				String remoteMsg = "Replicating Deployment Archive to remote host '"+copyTopology.getHost(hostID).getName() +"' ["+hostID+"]";
				Trace.info(remoteMsg);
				Audit.write(remoteMsg,1003,auditMeta);
				// The archive travels as an ApiData body, with Content-Type reset to
				// application/json by getRequestHeaders.
				Response response = RouterService.getInstance().processServicePost(nodeManager.getId(),
						                                                "api/deployment/local/configuration/"+groupID,
						                                                null,
						                                                new ApiData(archive),
						                                                getRequestHeaders(receivedHeaders.getRequestHeaders(), MediaType.APPLICATION_JSON));
				// The remote save answers 204; anything else is audited and raised, which ends the
				// loop, so hosts already written keep the new archive, later ones do not get it
				// and no purge is scheduled.
				if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
					infoMsg = "Failed to upload configuration to remote Node Manager '" + nodeManager.getName() + "' '"  + nodeManager.getId() + "'. " +
							"Please ensure Node Manager is running. "+
							"Remote Node Manager returned HTTP status: " + response.getStatus();
					HashMap<String,String> additionalMeta = new HashMap<String,String>();
					additionalMeta.put("remote_nodemanager_name",nodeManager.getName());
					additionalMeta.put("remote_nodemanager",nodeManager.getId());
					Audit.write(infoMsg,1005,auditMeta,additionalMeta);
					ApiUtil.throwWebApplicationException(response,infoMsg + ". Remote Node Manager error details: ");
				}
			}

			// Scheduled only after every target host accepted the archive; on the Admin Node
			// Manager this restarts the group's purge countdown.
			purge(groupID, copyTopology, receivedHeaders);
        	infoMsg = "Replication of configuration '" + archive.getId() +  "' for group '" + group.getName() + "' complete";
    		Trace.info(infoMsg);
    		Audit.write(infoMsg,1002,auditMeta);
		} catch (Throwable e) {
			// One thrown by a remote or local step is rethrown with its own response, after its
			// ApiResponse error messages, joined by newlines, are appended to the logged and
			// audited text. Any other Throwable is wrapped with its message into a new one from
			// ApiUtil.
			infoMsg = "Failed to upload a new configuration deployment archive. ";
			WebApplicationException wae = null;
			if (e instanceof WebApplicationException) {
				wae = (WebApplicationException) e;
				// Reads the entity as an ApiResponse to collect its error messages.
				ApiResponse<?> r = (ApiResponse<?>) wae.getResponse().getEntity();
				Iterator<ApiError> i = r.getErrors().iterator();
				while (i.hasNext()) {
					infoMsg += i.next().getMessage();
					if (i.hasNext()) infoMsg += "\n";
				}
			} else {
				infoMsg += e.getMessage();
				wae = ApiUtil.createWebApplicationException(infoMsg);
			}
			Trace.error(infoMsg);
			Audit.write(infoMsg,1005,auditMeta);
			throw wae;
		}

	   return Response.ok().build();
    }

	/**
	 * Kick off purge on configuration directories for given group.
	 * Used by local implementation.
	 */
	private static void purge(String groupID, Topology copyTopology, HttpHeaders receivedHeaders) {
		// On replication schedule a purge for group after the deployment bundle purge age.
		// A new replication reschedules the purge.
		String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
		// Looked up here so the PurgeTask can purge this host with a direct call rather than
		// through the router.
		Service localNodeManager = copyTopology.getService(localNodeManagerId);
		// Only the Admin Node Manager arms purge timers; on other Node Managers a replication
		// schedules nothing, and their archives are purged by the Admin Node Manager's PurgeTask
		// calling them.
		if (NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
			// One key per group, so a later replication of the same group finds and replaces this
			// timer; with a purge age of 3600 s, replications at t=0 and t=600 s leave a single
			// purge at t=4200 s.
			String timerKey="PurgeTimer-" + groupID;
			synchronized(outstandingPurgeTimers) {
				if (outstandingPurgeTimers.containsKey(timerKey)) {
					(outstandingPurgeTimers.get(timerKey)).cancel();
					Trace.debug("Reschedule '" + timerKey + "' timer task.");
				}
				// A new named Timer for each schedule, since a cancelled Timer accepts no more
				// tasks; the delay is the purge age in seconds times 1000.
				Timer purgeTimer = new Timer(timerKey);
		    	TimerTask task = new PurgeTask(timerKey, localNodeManager, groupID, receivedHeaders);
				purgeTimer.schedule(task,  NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs()*1000);
		    	Trace.debug("'" + timerKey + "' timer task is scheduled to run in " + (NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs()*1000) + " ms");
				// Overwrites the earlier entry under the key, whose Timer was cancelled above.
				outstandingPurgeTimers.put(timerKey, purgeTimer);
			}
		}
	}
	
	/**
	 * Interface allowing other services to cancel 
	 * any purges that are outstanding.
	 */
	public void cancelPurge() {
		// Cancels every Timer in the map, group and policy purges alike, but leaves the entries in
		// place; cancelling a Timer a second time has no effect, so purge and PurgeTask can still
		// cancel and replace them later.
		synchronized(outstandingPurgeTimers) {
			for (String key : outstandingPurgeTimers.keySet()) {
				Trace.debug("cancelling/releasing '" + key + "' purge timer.");
				(outstandingPurgeTimers.get(key)).cancel();
			}
		}
	}

    /**
     * Purge unused deployments older than the deployment bundle purge age.
     *
     * @param groupID
     */
    @Path("/group/configuration/{groupID}")
    @ApiOperation("modify")
    @DELETE
    public Response nmInternalPurgeUnusedConfigurations(@PathParam("groupID") String groupID, @QueryParam("usedArchiveID") List<String> usedArchives, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
    	// Runs on each Node Manager, called directly by PurgeTask on the Admin host and over
    	// DELETE on the others. It deletes each archive directory of the group that is not in
    	// usedArchives and whose recorded timestamp is at least the purge age old, removing its
    	// LocalDeployments record as well. A missing conf directory gives 400; other failures give
    	// a 500 built by getError.
    	checkGroupIDValid(groupID);

    	HashMap<String,String> auditMeta = new HashMap<String,String>();
	    auditMeta.put("userID", ApiUtil.getUsername(receivedHeaders));
    	auditMeta.put("groupID",groupID);
    	String infoMsg = "Starting purge of unused deployments for group '" + groupID + "'";
		Audit.write(infoMsg,1008, auditMeta);
		Trace.info(infoMsg + "'...");

		try {
	     	// LocalDeployments supplies both the archive IDs known for the group and the
	     	// per-archive details whose timestamp decides age.
	     	Map<String, Map<String, LocalDeploymentArchiveDetails>>localArchives = LocalDeployments.getInstance().getDeploymentArchives();
			Collection<String> groupArchiveIDs = LocalDeployments.getInstance().getAllGroupDeploymentArchiveIDs(groupID);
			File confDir = new File(new File(new File(Config.getVDir("VDISTDIR"), "groups"),groupID),"conf");
			// A group never replicated to this host has no conf directory; this is reported as a
			// 400 rather than treated as nothing to purge.
			if (!confDir.exists()) {
				ApiError error = new ValidationError("Directory '" + confDir.toString() + "' does not exist");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).
									entity(new ApiResponse<Object>(error)).
									type(MediaType.APPLICATION_JSON).
									build());
			}
			// Remove archives in $VDISTDIR/groups/$(GROUPNAME)/conf that are unused and old enough
			for (String archiveID : groupArchiveIDs) {
				// With a purge age of 3600 s, an unused archive recorded two hours ago is deleted,
				// one recorded thirty minutes ago is kept until a later purge, and any ID in
				// usedArchives is kept whatever its age.
				if (!usedArchives.contains(archiveID) &&
                    (System.currentTimeMillis() - localArchives.get(groupID).get(archiveID).getTimestamp() >= NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs() * 1000)) {

					// The record goes before the directory, so if the delete below fails the
					// record is already gone and only the directory remains, logged and audited.
					LocalDeployments.getInstance().removeDeploymentArchive(archiveID,groupID);

					File archiveDir = new File(confDir,archiveID);
					if (archiveDir.exists()) {
						HashMap<String,String> additionalMeta = new HashMap<String,String>();
						additionalMeta.put("archiveID",archiveID);
						additionalMeta.put("archiveDir",archiveDir.toString());
						try {
							// Deletes the whole directory tree; an IOException is reported for
							// this archive only and the loop moves on to the next.
							FileUtils.deleteDirectory(archiveDir);
							infoMsg = "Purged deployment archive '" + archiveDir.toString()+ "' for group '"+ groupID +"'";
							Trace.info(infoMsg);
							Audit.write(infoMsg, 1007,auditMeta,additionalMeta);
						} catch (IOException e) {
							infoMsg = "Deployment archive purge failed to delete '"+archiveDir.toString()+"'";
							Trace.error(infoMsg);
							Audit.write(infoMsg,1006,auditMeta,additionalMeta);
							Trace.error(e);
						}
					}
			    }
			}
		} catch (WebApplicationException e) { throw e;
		} catch (Exception e) {
			// Anything but a WebApplicationException, which passes through unchanged, is audited
			// and turned into a 500 JSON response by getError.
			infoMsg = "Failed to purge unused deployments for group '" + groupID + "'.";
			Audit.write(infoMsg,1006,auditMeta);
			ServerError error = new ServerError(infoMsg + " Error=" + e.getClass().getName() + ":" + e.getMessage());
			Trace.error(error.getMessage());
			throw getError(new ApiResponse<Service>(error), null);
		}
    	// Audited as complete even when individual deletes failed above, since those were reported
    	// one by one.
    	infoMsg = "Completed purge of unused deployments for group '" + groupID + "'.";
    	Trace.info(infoMsg);
		Audit.write(infoMsg,1007,auditMeta);
		return Response.noContent().build();
    }


	/**
	 * Replicate a configuration uploaded as a streamed file to the hosts of the group.
	 *
	 * @param serviceIDs ids of services that need to access the archive/gateway
	 */
	@Path("/group/configuration/file/{groupID}")
	@ApiOperation("modify")
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response replicateFileConfiguration(@PathParam("groupID") String groupID,
    		                                   @QueryParam("serviceID") List<String> serviceIDs,
                                               @FormDataParam("file") InputStream file,
                                               @QueryParam("type") String type,
    		                                   @Context HttpHeaders receivedHeaders) throws WebApplicationException {
	   try{
		   // Turns the streamed multipart 'file' into a DeploymentArchive, hands it to
		   // replicateConfiguration and returns the new archive ID. WebApplicationExceptions from
		   // replication pass through as JSON errors; other failures, such as an unreadable
		   // stream, are audited and returned through getError, which wraps them in HTML when type
		   // is set.
		   checkGroupIDValid(groupID);
    	   DeploymentArchive archive = new DeploymentArchive(file);
		   replicateConfiguration(groupID, serviceIDs, archive, receivedHeaders);
		   // A non-null type makes getResponse wrap the JSON in an HTML textarea sent as
		   // text/html; with no type the plain JSON is returned.
		   return getResponse(new ApiResponse<String>(archive.getId()), type);
	    } catch (WebApplicationException e) { throw e;
	    } catch (Exception e) {
	    	HashMap<String,String> auditMeta = new HashMap<String,String>();
	    	auditMeta.put("groupID", groupID);
	    	String errMsg = "Fail to replicate deployment archive creating streamed file.";
	    	Audit.write(errMsg, 1011, auditMeta);
	    	Trace.error(e);
	    	ServerError error = new ServerError("Fail to replicate deployment archive creating streamed file. Error=" + e.getClass().getName() + ":" + e.getMessage());
			Trace.error(error.getMessage());
			throw getError(new ApiResponse<Service>(error), type);
	    }
    }


    /**
     * Save an uploaded policy archive for the group and schedule the purge of the extracted file.
     */
	@Path("/group/configuration/file/policy/{groupID}")
	@ApiOperation("modify")
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response savePolicyArchive(@PathParam("groupID") String groupID,
    		                          @FormDataParam("policyFile") InputStream policyFile,
                                      @QueryParam("type") String type,
    		                          @Context HttpHeaders receivedHeaders) throws WebApplicationException {
		   // First step of a two-part upload: the policy archive is stored under the group's
		   // conf/policy-archives directory on this host and its ID returned, for the caller to
		   // pass as relatedPolicyArchiveID to replicatePolicyAndEnvironmentArchives. A timer is
		   // armed to delete the stored file after the purge age.
		   checkGroupIDValid(groupID);
		   HashMap<String,String> auditMeta = new HashMap<String,String>();
	       auditMeta.put("userID", ApiUtil.getUsername(receivedHeaders));
	       auditMeta.put("groupID",groupID);
		   try{
			   PolicyArchive policyArchive = new PolicyArchive(policyFile);
			   File destinationDir = new File(Config.getVDir("VDISTDIR"), "groups");
			   destinationDir = new File(destinationDir, groupID);
			   destinationDir = new File(destinationDir, "conf");
			   destinationDir = new File(destinationDir, "policy-archives");
			   String infoMsg = "Writing policy archive '" + policyArchive.getId() + "' to '" + new File(destinationDir, policyArchive.getId()+policyArchive.getFileExtension()) + "', num bytes="+policyArchive.getData().length;
			   Trace.info(infoMsg);
			   auditMeta.put("policyArchiveID", policyArchive.getId());
			   Audit.write(infoMsg,1010,auditMeta);
			   // Written before the purge is armed, so the timer targets a file that exists when
			   // it is scheduled.
			   policyArchive.writeToArchiveFile(destinationDir);
			   // If a timer for this group and policy ID already exists it is left as it is, so
			   // uploading the same policy again does not extend the deadline.
			   purgePolicyArchive(groupID, policyArchive.getId());
			   return getResponse(new ApiResponse<String>(policyArchive.getId()), type);
		   }catch (WebApplicationException e) { throw e;
	       }catch (Exception e) {
	    	   Trace.error(e);
	    	   ServerError error = new ServerError("Fail to save policy archive created streamed file. Error=" + e.getClass().getName() + ":" + e.getMessage());
				Trace.error(error.getMessage());
				throw getError(new ApiResponse<Service>(error), type);
	       }
     }


     /**
      * Read policy archive previously written.
      * Read environment archive stream and
      * merge both of archives into deployment archive, then replicate
      */
 	@Path("/group/configuration/file/environment/{groupID}")
 	@ApiOperation("modify")
     @POST
     @Consumes(MediaType.MULTIPART_FORM_DATA)
     public Response replicatePolicyAndEnvironmentArchives(@PathParam("groupID") String groupID,
     		                          @QueryParam("relatedPolicyArchiveID") String relatedPolicyArchiveID,
     		                          @QueryParam("serviceID") List<String> serviceIDs,
                                       @QueryParam("type") String type,
     		                          @FormDataParam("environmentFile") InputStream environmentFile,
     		                          @Context HttpHeaders receivedHeaders) throws WebApplicationException {
 		 // Second step of the two-part upload: it reads the policy archive stored by
 		 // savePolicyArchive, merges it with the streamed environment archive into a
 		 // DeploymentArchive and replicates that as replicateConfiguration does. The stored policy
 		 // file must still exist, so this call has to come before the policy purge timer fires.
 		 checkGroupIDValid(groupID);
 		 HashMap<String,String> auditMeta = new HashMap<String,String>();
 	     auditMeta.put("userID", ApiUtil.getUsername(receivedHeaders));
 	     auditMeta.put("groupID",groupID);
 	     auditMeta.put("relatedPolicyArchiveID",relatedPolicyArchiveID);

 		 try{
        	// Read first, so a bad environment stream fails before the stored policy file is
        	// touched.
        	EnvironmentArchive environmentArchive = new EnvironmentArchive(environmentFile);
            Trace.info("Created environment archive '" + environmentArchive.getId() + "', num bytes="+environmentArchive.getData().length);

        	File policyArchiveFile = new File(Config.getVDir("VDISTDIR"), "groups");
 			policyArchiveFile = new File(policyArchiveFile, groupID);
 			policyArchiveFile = new File(policyArchiveFile, "conf");
 			policyArchiveFile = new File(policyArchiveFile, "policy-archives");
 			File policyArchiveDir = policyArchiveFile;
 			policyArchiveFile = new File(policyArchiveFile, relatedPolicyArchiveID+".pol");
 			// relatedPolicyArchiveID becomes part of a file path, so the canonical result must
 			// stay inside policy-archives; an ID such as '../../x' resolves outside it and is
 			// rejected as an IOException, which ends in a getError response.
 			if (!isWithinDir(policyArchiveDir, policyArchiveFile))
 				throw new IOException("Invalid policy archive ID : " + relatedPolicyArchiveID);
 		    PolicyArchive policyArchive = new PolicyArchive(policyArchiveFile);
 		    // The stored policy file is deleted as soon as it is read, before the merge and
 		    // replication, so a retry after a later failure needs the policy uploaded again; the
 		    // pending PurgePolicyTask then finds nothing to delete.
 		    policyArchiveFile.delete();
 		    // The merged deployment archive has its own ID, apart from the policy and environment
 		    // IDs, and that ID is what the caller receives.
 		    DeploymentArchive deploymentArchive = new DeploymentArchive(policyArchive,environmentArchive);

         	String infoMsg = "Created deployment archive '" + deploymentArchive.getId() + "', num bytes="+deploymentArchive.getData().length + " by merging policy archive '" + policyArchive.getId() + "' and environment archive '" + environmentArchive.getId() + "'";
         	Trace.info(infoMsg);
         	auditMeta.put("deploymentArchiveID",deploymentArchive.getId());
         	auditMeta.put("policyArchiveID",policyArchive.getId());
         	Audit.write(infoMsg,1012,auditMeta);

         	// Same path as a direct replication: lock check, local and remote writes, then the
         	// group's purge timer.
         	replicateConfiguration(groupID,serviceIDs,deploymentArchive,receivedHeaders);
         	return getResponse(new ApiResponse<String>(deploymentArchive.getId()), type);
 		 }catch (WebApplicationException e) { throw e;
 		 } catch (Exception e) {
 			Trace.error(e);
 			String errMsg = "Fail to replicate deployment archive created from policy and environment streamed files.";
 			ServerError error = new ServerError(errMsg + " Error=" + e.getClass().getName() + ":" + e.getMessage());
 			Trace.error(error.getMessage());
			Audit.write(errMsg,1013,auditMeta);
 			throw getError(new ApiResponse<Service>(error), type);
 		 }
    }

	 /** Start timer to purge the extracted policy archive, unless one is already scheduled.
	  *
	  * @param groupID
	  * @param policyArchiveID policy archive associated with gateway on host
	  */
	 private void purgePolicyArchive(String groupID, String policyArchiveID) {
		 // Only the Admin Node Manager keeps stored policy archives on a timer; on other hosts the
		 // file stays until replicatePolicyAndEnvironmentArchives consumes it.
		 if (TopologyResource.getInstance().isLocalNodeManagerAdmin()) {
			// The key includes the policy ID, so each uploaded policy has its own timer, for
			// instance 'PurgeTimerPolicy-g1:p7'.
			String timerKey="PurgeTimerPolicy-" + groupID + ":" + policyArchiveID;
			synchronized(outstandingPurgeTimers)
			{
				if (!outstandingPurgeTimers.containsKey(timerKey)) {
					Timer policyPurgeTimer = new Timer(timerKey);
					TimerTask task = new PurgePolicyTask(timerKey,groupID,policyArchiveID);
					policyPurgeTimer.schedule(task,  NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs()*1000);
					Trace.debug("'" + timerKey + "' timer task is scheduled to run in " + NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs()*1000 + " ms");
					outstandingPurgeTimers.put(timerKey, policyPurgeTimer);
				} else Trace.debug("'" + timerKey + "' timer task is already scheduled");
			}
		}
	 }

	/**
	 * Write a deployment archive to the group's conf directory on this host.
	 */
	@Path("/local/configuration/{groupID}")
	@ApiOperation("modify")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response nmInternalSaveConfiguration(@PathParam("groupID") String groupID,
                                           DeploymentArchive archive) throws WebApplicationException {
       	// Per-host write of a replicated archive, reached directly for this host and through the
       	// router at api/deployment/local/configuration/<groupID> for the others; its 204 is what
       	// replicateConfiguration checks for. An IOException gives a 500; other exceptions are not
       	// caught here.
       	checkGroupIDValid(groupID);
       	HashMap<String,String> auditMeta = new HashMap<String,String>();
    	auditMeta.put("groupID",groupID);
    	auditMeta.put("archiveID",archive.getId());
        try {
        	File destinationDir = new File(Config.getVDir("VDISTDIR"), "groups");
    		destinationDir = new File(destinationDir, groupID);
    		destinationDir = new File(destinationDir, "conf");

        	Trace.info("Writing configuration '" + archive.getId() + "' to '" + destinationDir.toString() + "', num bytes="+archive.getData().length);
    		// Extracts the archive into VDISTDIR/groups/<groupID>/conf, where loadLocalArchive and
    		// the purge look for a directory named by the archive ID.
    		archive.extractContentToDir(destinationDir);

    		// Registered only after extraction succeeds, so LocalDeployments lists archives whose
    		// content reached the disk; this record's timestamp is what
    		// nmInternalPurgeUnusedConfigurations later compares with the purge age.
    		LocalDeployments.getInstance().addDeploymentArchive(archive,groupID);

    		Audit.write("Writing configuration '" + archive.getId() + "' to '" + destinationDir.toString() + "', num bytes="+archive.getData().length,1014,auditMeta);
    	    return Response.noContent().build();
        }
        catch (IOException e) {
        	Trace.error(e);
        	ServerError error = new ServerError("Failed to save deployment archive '" + archive.getId()+ "' to disk. IO Error=" + e.getMessage());
			Trace.error(error.getMessage());
			Audit.write(error.getMessage(),1015,auditMeta);
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
					entity(new ApiResponse<Object>(error)).
					type(MediaType.APPLICATION_JSON).
					build());
        }
    }

	/**
	 * Get the loaded deployment for each gateway in each group.
	 */
	@Path("/domain/deployments")
	@ApiOperation("status_read")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Map<String,Map<String,ServiceDeploymentArchiveDetails>>>
    _getDomainDeployments(@Context HttpHeaders receivedHeaders) {
		// Fetches the remote Node Managers' deployments only when this host is the Admin Node
		// Manager; elsewhere only this host's records and placeholders are reported.
		return getDomainDeployments(receivedHeaders, TopologyResource.getInstance().isLocalNodeManagerAdmin());
	}

	/**
	 * Reduces the per-gateway lists from getDomainDeploymentsWithPending to one entry each, the
	 * first Loaded entry in list order. A gateway listed as [Pending a2, Loaded a1] maps to a1; a
	 * gateway with only Pending entries is left out of its group's map. Errors come back as an
	 * ApiResponse carrying just the first error.
	 */
	public ApiResponse<Map<String, Map<String, ServiceDeploymentArchiveDetails>>> getDomainDeployments(HttpHeaders receivedHeaders, boolean fetchRemoteDeployments) {
		ApiResponse<Map<String,Map<String,List<ServiceDeploymentArchiveDetails>>>> apiResponse = getDomainDeploymentsWithPending(false, receivedHeaders, fetchRemoteDeployments);
		Map<String,Map<String,List<ServiceDeploymentArchiveDetails>>> deploymentsWithPending = apiResponse.getResult();
		if (deploymentsWithPending == null) {
			return new ApiResponse<Map<String,Map<String,ServiceDeploymentArchiveDetails>>>(apiResponse.getErrors().iterator().next());
		}
		// use the first loaded deployment of each gateway as the deployment for that gateway
		Map<String, Map<String, ServiceDeploymentArchiveDetails>> toReturnDeployments = new HashMap<String, Map<String, ServiceDeploymentArchiveDetails>>();
		for (String groupID : deploymentsWithPending.keySet()) {
			Map<String,List<ServiceDeploymentArchiveDetails>> groupDeployments = deploymentsWithPending.get(groupID);
			Map<String, ServiceDeploymentArchiveDetails> toReturnGroupDeployments = new HashMap<String, ServiceDeploymentArchiveDetails>();
			for (String serviceID : groupDeployments.keySet()) {
				List<ServiceDeploymentArchiveDetails> detailsList = groupDeployments.get(serviceID);
				for (ServiceDeploymentArchiveDetails details : detailsList) {
					if (details.getStatus()==ServiceDeploymentDetails.Status.Loaded) {
						toReturnGroupDeployments.put(serviceID,details);
						break;
					}
				}
			}
			toReturnDeployments.put(groupID,toReturnGroupDeployments);
		}
		Audit.writeTimecheckedMessage("Deployment data read by user '" + ApiUtil.getUsername(receivedHeaders) + "'",
				1037);
		return new ApiResponse<Map<String,Map<String,ServiceDeploymentArchiveDetails>>>(toReturnDeployments);
	}

	/**
	 * Like /domain/deployments but keeps every entry, Pending ones included;
	 * nmInternalUpdateLocalGroupPassphrase reads it to find all archive IDs of a group.
	 */
	@Path("/domain/deployments/withpending")
	@ApiOperation("status_read")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Map<String,Map<String,List<ServiceDeploymentArchiveDetails>>>>
    nmInternalGetDomainDeploymentsWithPending(@Context HttpHeaders receivedHeaders) {
		return getDomainDeploymentsWithPending(false, receivedHeaders, TopologyResource.getInstance().isLocalNodeManagerAdmin());
	}

	/**
	 * Builds group ID to gateway ID to deployment list for each gateway group in the topology.
	 * Gateways without a local record get a placeholder with ID UNKNOWN_DEPLOYMENT, and, when
	 * fetchRemoteDeployments is set, each other Node Manager's report replaces the entries for its
	 * gateways. cleanupPending asks gateways with Pending entries which archive they now run, here
	 * and on the remote hosts. Failures outside the per-host fetch become an ApiResponse with one
	 * ServerError instead of an exception.
	 */
	private ApiResponse<Map<String,Map<String,List<ServiceDeploymentArchiveDetails>>>>
			getDomainDeploymentsWithPending(boolean cleanupPending, HttpHeaders receivedHeaders, boolean fetchRemoteDeployments) {
		// For each gateway work out which host it is on
		// Promote what ever is in the local directory as the truth.
		try {
			Topology copyTopology = topology.get();
			Map<String,Map<String,List<ServiceDeploymentArchiveDetails>>> domainDeployments = new HashMap<String,Map<String,List<ServiceDeploymentArchiveDetails>>>();

			Map<String,List<ServiceDeploymentArchiveDetails>> localServiceDeployments = LocalDeployments.getInstance().listServiceDeploymentArchiveDetails(copyTopology,null);
			// When at least one gateway's record changed, the list is read again so the new Loaded
			// entries are included.
			if (cleanupPending && checkPendingArchives(localServiceDeployments, receivedHeaders))
				localServiceDeployments = LocalDeployments.getInstance().listServiceDeploymentArchiveDetails(copyTopology,null);

			// Only gateway groups appear as keys, even those with no deployments, and the remote
			// merge below only fills these groups.
			Collection<Group> gatewayGroups = copyTopology.getGroups(ServiceType.gateway);
			for (Group gatewayGroup : gatewayGroups) {
				Map<String,List<ServiceDeploymentArchiveDetails>> groupDeployments = new HashMap<String,List<ServiceDeploymentArchiveDetails>>();
				domainDeployments.put(gatewayGroup.getId(),groupDeployments);
				Collection<Service> gateways = gatewayGroup.getServices();
				for (Service gateway : gateways) {
					if (localServiceDeployments.get(gateway.getId()) != null) {
						groupDeployments.put(gateway.getId(), localServiceDeployments.get(gateway.getId()) );
					} else {
						// This service has no deployment info on this host.
						Map<String,String> rootProperties = new HashMap<String, String>();
						// The placeholder has ID 'unknown', Timestamp '0', empty properties and
						// status Loaded, so getDomainDeployments reports it as the gateway's
						// deployment and PurgeTask recognises it and stops.
						rootProperties.put("Id", UNKNOWN_DEPLOYMENT);
						rootProperties.put("Timestamp", "0");
						List<ServiceDeploymentArchiveDetails> unknownList = new ArrayList<ServiceDeploymentArchiveDetails>();
						unknownList.add(new ServiceDeploymentArchiveDetails(rootProperties, Archive.getEmptyDefaultProperties(), Archive.getEmptyDefaultProperties(), "", 0L, ServiceDeploymentDetails.Status.Loaded));
						groupDeployments.put(gateway.getId(), unknownList);
					}
				}
			}

			if (fetchRemoteDeployments) {
				// Get the deployments from remote hosts if there are any
				Collection<Service> nms = copyTopology.getServices(ServiceType.nodemanager);
				// The local Node Manager is removed because its gateways were already filled in
				// from LocalDeployments.
				Service localNodeManager = copyTopology.getService(com.fenlefen.dwe.Service.getInstance().getID());
				nms.remove(localNodeManager);
				for (Service nodeManager : nms) {
					// Passes cleanupPending on, as 'cleanupPending=true' or
					// 'cleanupPending=false', so each remote Node Manager resolves its own Pending
					// entries in nmInternalGetLocalDeployments.
					Response response = RouterService.getInstance().processServiceGet(nodeManager.getId(),
							"api/deployment/local/deployments",
							"cleanupPending=" + cleanupPending,
							receivedHeaders != null ? getRequestHeaders(receivedHeaders.getRequestHeaders(), null) : null);
					// A Node Manager that does not answer 200 is skipped without a log entry, and
					// its gateways keep whatever entries were set above.
					if (response.getStatus() == Response.Status.OK.getStatusCode()) {
						try{
							// A parse failure or an error body raises inside this try, so a bad
							// reply from one Node Manager is only logged and the others are still
							// merged.
							Map<String,List<ServiceDeploymentArchiveDetails>> remoteDeployments = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<Map<String, List<ServiceDeploymentArchiveDetails>>>>() {}, Map.class);
							if (remoteDeployments == null)
								throw new RuntimeException(ApiUtil.getRemoteErrors(response));
							// Remote entries replace whatever was set for the gateway above;
							// gateways the topology places in no group are dropped.
							for (String gatewayId : remoteDeployments.keySet()) {
								Group group = copyTopology.getGroupForService(gatewayId);
								if (group != null) {
									String groupID = group.getId();
									Map<String,List<ServiceDeploymentArchiveDetails>> groupDeployments = domainDeployments.get(groupID);
									groupDeployments.put(gatewayId, remoteDeployments.get(gatewayId) );
								}
							}
						} catch (Exception e) {
							Trace.error("Fail to get deployments from remote Node Manager '" + nodeManager.getName() + "'",e);
						}
					}
				}
			}
			return new ApiResponse<Map<String,Map<String,List<ServiceDeploymentArchiveDetails>>>>(domainDeployments);
		} catch(Exception e) {
			ServerError error = new ServerError("Failed to get deployments. " + e.getMessage());
			Trace.error(error.getMessage(), e);
			return new ApiResponse<Map<String,Map<String,List<ServiceDeploymentArchiveDetails>>>>(error);
		}

	}


	/**
	 * Remote counterpart that getDomainDeploymentsWithPending calls on other Node Managers: it
	 * returns this host's records for each gateway, after resolving Pending entries first when
	 * cleanupPending is true. Failures come back as an ApiResponse error rather than an exception.
	 */
	@Path("/local/deployments")
	@ApiOperation("modify")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Map<String,List<ServiceDeploymentArchiveDetails>>>
    nmInternalGetLocalDeployments(@QueryParam("cleanupPending") @DefaultValue("false") boolean cleanupPending,
	                              @Context HttpHeaders receivedHeaders){
		try {
			Topology copyTopology = topology.get();
			Map<String,List<ServiceDeploymentArchiveDetails>> localServiceDeployments =
					LocalDeployments.getInstance().listServiceDeploymentArchiveDetails(copyTopology, null);
			if (cleanupPending && checkPendingArchives(localServiceDeployments, receivedHeaders))
				localServiceDeployments = LocalDeployments.getInstance().listServiceDeploymentArchiveDetails(copyTopology,null);

			Audit.writeTimecheckedMessage("Local deployment data read by user '" + ApiUtil.getUsername(receivedHeaders) + "'",1042);
			return new ApiResponse<Map<String,List<ServiceDeploymentArchiveDetails>>>(localServiceDeployments);

		} catch(Exception e) {
			ServerError error = new ServerError("Failed to get local deployments. " + e.getMessage());
			Trace.error(error.getMessage(), e);
			return new ApiResponse<Map<String,List<ServiceDeploymentArchiveDetails>>>(error);
		}
	}

	/**
	 * Check the archives that are in a 'pending' state.
	 * Check with the service on the archive it now has loaded.
	 * @param localDeployments
	 * @param receivedHeaders
	 * @return true if the local deployments were updated
	 */
	private boolean checkPendingArchives(
			Map<String, List<ServiceDeploymentArchiveDetails>> localDeployments,
			HttpHeaders receivedHeaders) {
		// Resolves Pending records by asking each affected gateway which archive it is running; a
		// gateway that does not answer 200 keeps its Pending entry, and a parse failure is only
		// logged.
		boolean updatedLocalDeployments = false;
		for (String serviceID : localDeployments.keySet()) {
			List<ServiceDeploymentArchiveDetails> detailsList = localDeployments.get(serviceID);
			boolean hasPending=false;
			for (ServiceDeploymentArchiveDetails details : detailsList) {
				// One Pending entry is enough for the gateway to be queried; services with only
				// Loaded entries are not contacted.
				if (details.getStatus() == ServiceDeploymentDetails.Status.Pending) {
					hasPending = true;
					break;
				}
			}
			if (hasPending) {
				// Relative path routed to the gateway itself, which answers with an ApiResponse
				// holding the active archive ID as a string.
				String path = "api/configuration/archiveId";
				Response response = RouterService.getInstance().processServiceGet(serviceID,path,null,
						receivedHeaders != null ? getRequestHeaders(receivedHeaders.getRequestHeaders(), null) : null);
				if (response.getStatus() == Response.Status.OK.getStatusCode()) {
					try {
						String activeArchiveID = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<String>>() {}, String.class);
						Trace.info("Service ["+serviceID+"] had Pending archives, it now has archive '"+activeArchiveID+"' loaded");
						// The answer is recorded as Loaded. With no request headers, as when
						// called from a timer, the user is recorded as 'bootstrap'.
						LocalDeployments.getInstance().addServiceDeployment(serviceID, receivedHeaders != null ? ApiUtil.getUsername(receivedHeaders) : "bootstrap", activeArchiveID, ServiceDeploymentDetails.Status.Loaded);
						updatedLocalDeployments=true;
					} catch (IOException e) {Trace.error(e);}
				} else {
					Trace.info("Service ["+serviceID+"] has Pending archives, failed to get currently deployed archiveID");
				}
			}
		}
		// True if at least one gateway's record was rewritten, which tells the caller to read the
		// list again.
		return updatedLocalDeployments;
	}


	/**
	 * Send the archive stored on the machine with nodemanager belonging to a group.
	 *
	 * @param groupID The group where the archive is to be found
	 * @param archiveID The archive to get
	 * @param receivedHeaders
	 * @return the deployment archive
	 */
	@Path("/archive/{groupID}/{archiveID}")
	@ApiOperation("config_read")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<Archive> getDeploymentArchive(@PathParam("groupID") String groupID,
		                                 @PathParam("archiveID") String archiveID,
		                                 @QueryParam("local") @DefaultValue("false") boolean local,
			                             @Context HttpHeaders receivedHeaders,
			                             @Context UriInfo uriInfo) throws WebApplicationException {
		// The read is audited before anything is looked up, so a read that then fails is audited
		// too; getArchive decides between this host's disk and the remote Node Managers.
		checkGroupIDValid(groupID);
		Audit.write("Deployment Archive '" + archiveID + "' for Group '" + groupID + "' read by '" + ApiUtil.getUsername(receivedHeaders),
				1040);
		// uriInfo's relative path is forwarded as it is, so a remote Node Manager receives the
		// same endpoint, with local=true added by getRemoteArchiveForGroup.
		return getArchive(groupID, archiveID, local, receivedHeaders,
				new TypeReference<ApiResponse<DeploymentArchive>>() {},
				DeploymentArchive.class, uriInfo.getPath());
	}

	/**
	 * Send the policy archive stored on the machine with nodemanager belonging to a group.
	 *
	 * @param groupID
	 * @param receivedHeaders
	 * @return the policy archive
	 */
	@Path("/archive/policy/{groupID}/{archiveID}")
	@ApiOperation("config_read")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<Archive> getPolicyArchive(@PathParam("groupID") String groupID,
		                                 @PathParam("archiveID") String archiveID,
		                                 @QueryParam("local") @DefaultValue("false") boolean local,
			                             @Context HttpHeaders receivedHeaders,
			                             @Context UriInfo uriInfo) throws WebApplicationException {
		// Same flow as getDeploymentArchive, with the result read as a PolicyArchive.
		checkGroupIDValid(groupID);
		Audit.write("Policy Archive with ID '" + archiveID + "' on Group '" + groupID + "' read by '" + ApiUtil.getUsername(receivedHeaders),
				1038);
		return getArchive(groupID, archiveID, local, receivedHeaders,
				new TypeReference<ApiResponse<PolicyArchive>>() {},
				PolicyArchive.class, uriInfo.getPath());
	}

	/**
	 * Send the environment archive stored on the machine with nodemanager belonging to a group.
	 *
	 * @param groupID
	 * @param receivedHeaders
	 * @return the environment archive
	 */
	@Path("/archive/environment/{groupID}/{archiveID}")
	@ApiOperation("config_read")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<Archive> getEnvironmentArchive(@PathParam("groupID") String groupID,
		                                 @PathParam("archiveID") String archiveID,
		                                 @QueryParam("local") @DefaultValue("false") boolean local,
			                             @Context HttpHeaders receivedHeaders,
			                             @Context UriInfo uriInfo) throws WebApplicationException {
		// Same flow as getDeploymentArchive, with the result read as an EnvironmentArchive.
		checkGroupIDValid(groupID);
		Audit.write("Environment Archive with ID '" + archiveID + "' on Group '" + groupID + "' read by '" + ApiUtil.getUsername(receivedHeaders),
				1039);
		return getArchive(groupID, archiveID, local, receivedHeaders,
				new TypeReference<ApiResponse<EnvironmentArchive>>() {},
				EnvironmentArchive.class, uriInfo.getPath());
	}

	/**
	 * Get the requested archive from one of the nodemanagers, returning
	 * it upon first success. The archive is loaded locally if local is true
	 * or this host has it, otherwise the Admin Node Manager asks the remote hosts.
	 * @param copyTopology The topology to search for the archive
	 * @param groupID The group containing the archive
	 * @param archiveID The name of the archive/bundle
	 * @param local If true only try locally
	 * @param receivedHeaders Headers passed in which were passed in the original request
	 * @param typeRef TypeReference containing the type to expect in the response data
	 * @param archiveTypeClass Class to use when creating the object to respond with
	 * @param path Path to call, must be a relative path to this application
	 * @return The requested archive
	 * @throws WebApplicationException
	 */
	public static ApiResponse<Archive>
		    getArchive(Topology copyTopology,
			           String groupID,
		               String archiveID,
		               boolean local,
		               HttpHeaders receivedHeaders,
		               TypeReference<?> typeRef,
		               Class<? extends Archive> archiveTypeClass,
		               String path) throws WebApplicationException {
		// Decides where to read the archive: from this host's disk when a gateway on this host has
		// it loaded or when local is true, otherwise, on the Admin Node Manager only, from the
		// hosts whose gateways have it loaded. When the group has no deployment data at all, or a
		// non-Admin Node Manager cannot serve it locally, the result is a 500.
		String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
		Service localNodeManager = copyTopology.getService(localNodeManagerId);
		// Find the hosts with the archive

		Collection<String> hostIDsWithArchiveForGroup = new ArrayList<String>();
		// Uses the one-entry-per-gateway view, so only archives currently Loaded by some gateway
		// of the group are found; an archive kept on disk but no longer loaded is reachable only
		// with local=true.
		Map<String,ServiceDeploymentArchiveDetails> groupDeployments = getDomainDeploymentsForGroup(groupID, receivedHeaders, NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager());
		if (groupDeployments !=null) {
			for (String serviceID : groupDeployments.keySet()) {
				ServiceDeploymentArchiveDetails archiveDetails = (ServiceDeploymentArchiveDetails) groupDeployments.get(serviceID);
				// Matches on the root 'Id' property; archiveID a1 with gw1 on hostA and gw2 on
				// hostB both running a1 gives [hostA, hostB], and a host appears twice when two of
				// its gateways run the archive.
				if (archiveDetails.getRootProperties().get("Id").equals(archiveID)) {
					String hostID = copyTopology.getService(serviceID).getHostID();
					hostIDsWithArchiveForGroup.add(hostID);
				}
			}

			Host localhost = copyTopology.getHost(localNodeManager.getHostID());
			// local=true skips the host check; it is what remote Node Managers receive from
			// getRemoteArchiveForGroup, so they read from their own disk instead of asking
			// further.
			if (hostIDsWithArchiveForGroup.contains(localhost.getId()) || local)
				return getLocalArchiveForGroup(groupID,archiveID,archiveTypeClass);
			else if (NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
				// Remote hosts are tried in the order found; an empty list goes straight to the
				// 400 from getRemoteArchiveForGroup.
				return getRemoteArchiveForGroup(groupID,archiveID,hostIDsWithArchiveForGroup,copyTopology,receivedHeaders,typeRef,archiveTypeClass,path);
			}
		}
		ServerError error = new ServerError("Node manager failed to load deployment archive '" + archiveID + "' for group '" + groupID + "' from disk.");
		Trace.error(error.getMessage());
		throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
				entity(new ApiResponse<Object>(error)).
				type(MediaType.APPLICATION_JSON).
				build());
	 }

	 /**
	  * Get the requested archive using the current topology.
	  * @param groupID The group containing the archive
	  * @param archiveID The name of the archive/bundle
	  * @return The requested archive
	  * @throws WebApplicationException
	  */
	public ApiResponse<Archive>
		    getArchive(String groupID,
		               String archiveID,
		               boolean local,
		               HttpHeaders receivedHeaders,
		               TypeReference<?> typeRef,
		               Class<? extends Archive> archiveTypeClass,
		               String path) throws WebApplicationException {
		// Same as the static form, using this thread's current topology.
		return getArchive(topology.get(), groupID, archiveID, local, receivedHeaders, typeRef,
		    		      archiveTypeClass, path );
	}


	/**
	 * Reads the archive from this host's conf directory; any failure, including an archive ID that
	 * resolves outside conf, becomes a 500 naming the archive and group.
	 */
	public static ApiResponse<Archive>
			getLocalArchiveForGroup(String groupID, String archiveID,
					                Class<? extends Archive> archiveTypeClass)
					 throws WebApplicationException {

		Trace.info("Get archive '"+archiveID +"' locally");
		try {
			return new ApiResponse<Archive>(loadLocalArchive(groupID, archiveID, archiveTypeClass));
		}catch (Exception e) {
			Trace.error(e);
			ServerError error = new ServerError("Node manager failed to load deployment archive '" + archiveID + "' for group '" + groupID + "' from disk.");
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
					entity(new ApiResponse<Object>(error)).
					type(MediaType.APPLICATION_JSON).
					build());
		}
	}

	/**
	 * Tries each host in turn and returns the first archive read successfully; a failing host is
	 * logged and the next one tried, and when none succeeds the caller gets a 400 saying no Node
	 * Manager has the archive.
	 */
	public static ApiResponse<Archive> getRemoteArchiveForGroup(String groupID, String archiveID,
														 Collection<String> hostsWithArchive, Topology copyTopology,
														 HttpHeaders receivedHeaders,TypeReference<?> typeRef,Class<? extends Archive> archiveTypeClass,
														 String apipath) throws WebApplicationException {
		for (String hostID : hostsWithArchive) {
			try {
				// Hosts without a Node Manager are skipped.
				Collection<Service> remoteNodeManagers = copyTopology.getServicesOnHost(hostID, ServiceType.nodemanager);
				if ((remoteNodeManagers == null) || (remoteNodeManagers.size() == 0))
					continue;
				// Uses the first Node Manager the topology returns for the host.
				Service remoteNodeManager = remoteNodeManagers.iterator().next(); // Get the first NM found
				Trace.info("Call remote Node Manager '" + remoteNodeManager.getName() + "' to get archive '" + archiveID + "'");
				// Sends GET 'api/' + apipath with query local=true, as in
				// api/deployment/archive/g1/a1?local=true, so the remote side serves the archive
				// from its own disk.
				Response response = RouterService.getInstance().processServiceGet(remoteNodeManager.getId(), "api/" + apipath, "local=true", receivedHeaders != null ? getRequestHeaders(receivedHeaders.getRequestHeaders(), null) : null);
				// A non-200 reply becomes a WebApplicationException that the catch below turns
				// into a move to the next host.
				if (response.getStatus() != Response.Status.OK.getStatusCode()) {
					ApiUtil.throwWebApplicationException(response,
							"Failed to get archive '" + archiveID + "' from remote Node Manager '" + remoteNodeManager.getName() + "' '" + remoteNodeManager.getId() + "'. " +
									"Please ensure Node Manager is running. " +
									"Remote Node Manager returned HTTP status: " + response.getStatus() +
									". Remote Node Manager error details: ");
				}
				// A reply that cannot be parsed makes readRemoteArchive throw a
				// WebApplicationException, which is also caught and leads to the next host.
				return readRemoteArchive(response, typeRef, archiveTypeClass);
			}
			catch (WebApplicationException e) {
				Trace.error(e);
				Trace.error("Fail to get DeploymentArchive from Node Manager on '" + hostID + "', try next Node Manager");
			}
		}
		ApiError error = new ValidationError("Cannot find a node manager with archive '" + archiveID + "' for group '" + groupID + "' in domain");
		Trace.error(error.getMessage());
		throw new WebApplicationException(
				Response.status(Response.Status.BAD_REQUEST).
						entity(new ApiResponse<Object>(error)).
						type(MediaType.APPLICATION_JSON).
						build());
	}

	/**
	 * Send the archive stored on the machine with nodemanager belonging to the group of the service.
	 *
	 * @param serviceID
	 * @return the deployment archive
	 */
	@Path("/archive/service/{serviceID}")
	@ApiOperation("config_read")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<Archive> getDeploymentArchiveForService(@PathParam("serviceID") String serviceID,
						@Context HttpHeaders receivedHeaders,
						@Context UriInfo uriInfo) throws WebApplicationException {
		// Looks the archive up through the gateway's own deployment record rather than a group and
		// archive ID; uriInfo's path is forwarded when the gateway runs on another host.
		return getArchiveForService(serviceID, receivedHeaders,
				new TypeReference<ApiResponse<DeploymentArchive>>() {},
				DeploymentArchive.class,
				uriInfo.getPath());
	}

	/**
	 * Send the archive stored on the machine with nodemanager belonging to the group of the service.
	 *
	 * @param serviceID
	 * @return the deployment archive
	 */
	public ApiResponse<Archive> getDeploymentArchiveForService(String serviceID,
						HttpHeaders receivedHeaders) throws WebApplicationException {
		// Form for in-process callers; the path is built to match this class's
		// /deployment/archive/service/{serviceID} endpoint, since there is no UriInfo to supply
		// it.
		return getArchiveForService(serviceID, receivedHeaders,
				new TypeReference<ApiResponse<DeploymentArchive>>() {},
				DeploymentArchive.class,
				"deployment/archive/service/" + serviceID);
	}


	/**
	 * Send the policy archive stored on the machine with nodemanager belonging to the group of the service.
	 *
	 * @param serviceID
	 * @param receivedHeaders
	 * @return the policy archive
	 */
	@Path("/archive/policy/service/{serviceID}")
	@ApiOperation("config_read")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<Archive> getPolicyArchiveForService(@PathParam("serviceID") String serviceID,
						@Context HttpHeaders receivedHeaders,
						@Context UriInfo uriInfo) throws WebApplicationException {
		// Same lookup as the deployment form, with the result read as a PolicyArchive.
		return getArchiveForService(serviceID, receivedHeaders,
				new TypeReference<ApiResponse<PolicyArchive>>() {},
				PolicyArchive.class,
				uriInfo.getPath());
	}

	/**
	 * Send the environment archive stored on the machine with nodemanager belonging to the group of the service.
	 *
	 * @param serviceID
	 * @param receivedHeaders
	 * @return the environment archive
	 */
	@Path("/archive/environment/service/{serviceID}")
	@ApiOperation("config_read")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<Archive> getEnvironmentArchiveForService(@PathParam("serviceID") String serviceID,
						@Context HttpHeaders receivedHeaders,
						@Context UriInfo uriInfo) throws WebApplicationException {
		// Same lookup as the deployment form, with the result read as an EnvironmentArchive.
		return getArchiveForService(serviceID, receivedHeaders,
				new TypeReference<ApiResponse<EnvironmentArchive>>() {},
				EnvironmentArchive.class,
				uriInfo.getPath());
	}

	/**
	 * Serves the archive of the deployment recorded for one gateway; an unknown service gives 404.
	 * For a gateway on this host, LocalDeployments names the archive and it is read from disk, and
	 * a gateway with no record gives 400. For a gateway on another host the same path is forwarded
	 * to the first Node Manager on that host and its reply parsed.
	 */
	private ApiResponse<Archive>  getArchiveForService(String serviceID, HttpHeaders receivedHeaders,
				TypeReference<?> typeRef,Class<? extends Archive> archiveTypeClass,String path)
				throws WebApplicationException {
		Topology copyTopology = topology.get();
		Service gateway = copyTopology.getService(serviceID);
		if (gateway == null) {
			ApiError error = new ValidationError("Service '" + serviceID + "' does not exist");
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).
					entity(new ApiResponse<Object>(error)).
					type(MediaType.APPLICATION_JSON).
					build());
		}

		HashMap<String,String> auditMeta = new HashMap<String,String>();
		auditMeta.put("serviceID",gateway.getId());
		Audit.write("Configuration details for Service '" + gateway.getName() + "' read by '" + ApiUtil.getUsername(receivedHeaders) + "'",
				1040,auditMeta);
		// The gateway's group from the topology locates the archive under groups/<groupID>/conf.
		String groupID = copyTopology.getGroupForService(serviceID).getId();

		if (!TopologyUtil.isRemoteHost(copyTopology.getHost(gateway.getHostID()), copyTopology)) {
			// local host
			String archiveID = LocalDeployments.getInstance().getDeploymentArchiveIDForService(serviceID);
			if (archiveID == null) {
				ApiError error = new ValidationError("No deployment details cached for gateway '" + gateway.getName() + "' '" + gateway.getId() + "' in domain");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).
						entity(new ApiResponse<Object>(error)).
						type(MediaType.APPLICATION_JSON).
						build());
			}
			try {
				// Disk read errors, including an archive ID that resolves outside conf, become a
				// 500 naming the gateway.
				return new ApiResponse<Archive>(loadLocalArchive(groupID, archiveID, archiveTypeClass));
			}
			catch (Exception e) {
				Trace.error(e);
				ServerError error = new ServerError("Failed to get archive for service '" + gateway.getName()+ "' '"+serviceID+"'. IO Error=" + e.getMessage());
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
						entity(new ApiResponse<Object>(error)).
						type(MediaType.APPLICATION_JSON).
						build());
			}
		}
		// Call remote Node Manager
		Service remoteNodeManager =  copyTopology.getServicesOnHost(gateway.getHostID(), ServiceType.nodemanager).iterator().next(); // Get the first NM found
		// Forwarded without a local=true query and to one Node Manager only: unlike the group
		// lookup there is no fallback, and a non-200 reply is raised at once.
		Response response = RouterService.getInstance().processServiceGet(remoteNodeManager.getId(),
																"api/"+path,
																null,
																getRequestHeaders(receivedHeaders.getRequestHeaders(), null) );
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			ApiUtil.throwWebApplicationException(response,
					"Failed to get archive for service '" + gateway.getName()+ "' '"+serviceID+"' from remote Node Manager '" + remoteNodeManager.getName() + "' '" + remoteNodeManager.getId() + "'. " +
							"Please ensure Node Manager is running. " +
							"Remote Node Manager returned HTTP status: " + response.getStatus() +
							". Remote Node Manager error details: ");
		}
		return readRemoteArchive(response, typeRef, archiveTypeClass);
	}


	/**
	 * Loads the deployment archive as getDeploymentArchive does and returns the environmentalized
	 * settings read from its entity store.
	 */
	@Path("/envsettings/{groupID}/{archiveID}")
	@ApiOperation("config_read")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<EnvironmentalizedEntities> getEnvSettings(@PathParam("groupID") String groupID,
						@PathParam("archiveID") String archiveID,
						@QueryParam("local") @DefaultValue("false") boolean local,
						@Context HttpHeaders receivedHeaders,
			            @Context UriInfo uriInfo) throws WebApplicationException {
		try {
			checkGroupIDValid(groupID);
			Archive archive = getArchive(groupID, archiveID,local, receivedHeaders,
							new TypeReference<ApiResponse<DeploymentArchive>>() {},
							DeploymentArchive.class,uriInfo.getPath()).getResult();
			// The settings come from the archive's entity store; any failure other than a
			// WebApplicationException becomes a 500 naming the group and archive.
			EntityStore store = archive.getEntityStore();
			EnvironmentSettings envSettings = new EnvironmentSettings(store);
			Audit.write("Enviroment settings for archive '" + archiveID + "' in Group '" + groupID + "' read by '" + ApiUtil.getUsername(receivedHeaders),1043);
			return new ApiResponse<EnvironmentalizedEntities>(envSettings.getEnvSettings());
		} catch (WebApplicationException e) { throw e;
		}catch (Exception e) {
			Trace.error(e);
			ServerError error = new ServerError("Failed to get env settings for groupID '" + groupID + "' archiveID '"+archiveID+"'. Error: " + e.getMessage());
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
					entity(new ApiResponse<Object>(error)).
					type(MediaType.APPLICATION_JSON).
					build());
		}
	}

	/**
	 * Same as getEnvSettings, except that the archive is the one recorded for the given gateway.
	 */
	@Path("/envsettings/service/{serviceID}")
	@ApiOperation("config_read")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<EnvironmentalizedEntities> getEnvSettingsForService(@PathParam("serviceID") String serviceID,
						@Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws WebApplicationException {
		try {
		    Archive archive = (Archive) getArchiveForService(serviceID, receivedHeaders,
				 							new TypeReference<ApiResponse<DeploymentArchive>>() {},
				                                     DeploymentArchive.class,uriInfo.getPath())
											.getResult();
			EntityStore store = archive.getEntityStore();
			EnvironmentSettings envSettings = new EnvironmentSettings(store);
			Audit.write("Enviroment settings for Service with ID '" + serviceID + "' read by '" + ApiUtil.getUsername(receivedHeaders),1043);
			return new ApiResponse<EnvironmentalizedEntities>(envSettings.getEnvSettings());
		} catch (WebApplicationException e) { throw e;
		}catch (Exception e) {
			Trace.error(e);
			ServerError error = new ServerError("Failed to get env settings for serviceID '" + serviceID + "'. Error: " + e.getMessage());
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
					entity(new ApiResponse<Object>(error)).
					type(MediaType.APPLICATION_JSON).
					build());
		}
	}

	/**
	 * Domain-wide group passphrase change, allowed only on the Admin Node Manager (400 elsewhere).
	 * Each other Node Manager gets the request at api/deployment/passphrase/local/group/<groupID>,
	 * and this host is updated last through the same local method. The first remote failure raises
	 * at once, so hosts already processed keep the new passphrase while this host and the rest
	 * keep the old one.
	 */
	@Path("/passphrase/group/{groupID}")
    @ApiOperation("modify")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	public Response updateGroupPassphrase(@PathParam("groupID") String groupID,
	    		                          UpdatePassphraseRequestBody requestBody,
	    		                          @Context HttpHeaders receivedHeaders) throws WebApplicationException {
	   	   checkGroupIDValid(groupID);
	   	   // Must be run on the Admin Node Manager
		   Topology copyTopology = topology.get();
		   String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
		   Service localNodeManager = copyTopology.getService(localNodeManagerId);
		   if (!NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
			    ApiError error = new ValidationError("Must be Admin Node Manager");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).
						entity(new ApiResponse<Object>(error)).
						type(MediaType.APPLICATION_JSON).
						build());
		   }
		   // For each other node manager in domain UpdateGroupPassphrase
		   Collection<Service> nodemanagers = copyTopology.getServices(ServiceType.nodemanager);
		   // Removing the local Node Manager leaves only remote ones for the loop; the local
		   // update runs after it.
		   nodemanagers.remove(localNodeManager);
		   HashMap<String,String> auditMeta = new HashMap<String,String>();
	       auditMeta.put("userID", ApiUtil.getUsername(receivedHeaders));
	       auditMeta.put("groupID",groupID);
	       Audit.write("User '" + auditMeta.get("userID") + "'"+ "updating group passphrase for '" + groupID + "'",1016,auditMeta);
		   Group group = copyTopology.getGroup(groupID);
		   for (Service nodeManager : nodemanagers) {
			    String hostID = nodeManager.getHostID();
				// The request headers are forwarded as received and the body is sent as ApiData;
				// only a 204 counts as success.
				Response response = RouterService.getInstance().processServicePut(nodeManager.getId(),
						                                               "api/deployment/passphrase/local/group/" + groupID,
						                                               "",
						                                               new ApiData(requestBody),
						                                               receivedHeaders.getRequestHeaders());
				if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
					HashMap<String,String> additionalMeta = new HashMap<String,String>();
					additionalMeta.put("hostID",hostID);
					Audit.write("Updating group passphrase for '" + hostID + "' failed", 1017, auditMeta, additionalMeta);
					ApiUtil.throwWebApplicationException(response,
							"Failed to update the passphrase on remote Node Manager '" + nodeManager.getName() +
							"' '" + nodeManager.getId() + "' for group '"+ group.getName() + "' [" + group.getId()+ "'. " +
							"Please ensure Node Manager is running. "+
							"Remote Node Manager returned HTTP status: " + response.getStatus() +
							". Remote Node Manager error details: ");					}
		   }
		   // Run the same logic locally
		   nmInternalUpdateLocalGroupPassphrase(groupID, requestBody, receivedHeaders);
		   return Response.noContent().build();
	    }

	/**
	* Update the passphrase for a given group.
	* Update deployment archive For each archive passphrase in group.
	* Update gateway configs for each gateway in group.
	* @param groupID
	* @param requestBody UpdatePassphraseRequest Map requestBody
	* @param receivedHeaders
	* @return
	* @throws WebApplicationException
	*/
	@Path("/passphrase/local/group/{groupID}")
    @ApiOperation("modify")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	public Response nmInternalUpdateLocalGroupPassphrase(@PathParam("groupID") String groupID,
			                                             UpdatePassphraseRequestBody requestBody,
	    		                                         @Context HttpHeaders receivedHeaders) throws WebApplicationException {
       // Per-host group passphrase change in three steps: re-encrypt each deployment archive of
       // the group found on this host, update the group passphrase on disk through
       // diskInstanceManager, then update each gateway of the group on this host and tell its
       // running process. A wrong old passphrase gives 400 from updatePassphrase; other failures
       // give 500, and steps already done are not undone.
       checkGroupIDValid(groupID);
       HashMap<String,String> auditMeta = new HashMap<String,String>();
       auditMeta.put("userID", ApiUtil.getUsername(receivedHeaders));
       auditMeta.put("groupID",groupID);
       try {
    	    // Pending entries are included, so archives not yet confirmed as loaded are
    	    // re-encrypted too; on the Admin Node Manager this also pulls the remote hosts' lists,
    	    // widening the set of IDs.
    	    ApiResponse<Map<String,Map<String,List<ServiceDeploymentArchiveDetails>>>> apiResponse = getInstance().nmInternalGetDomainDeploymentsWithPending(receivedHeaders);
    		Map<String,Map<String,List<ServiceDeploymentArchiveDetails>>> domainDeployments = apiResponse.getResult();
    		Map<String,List<ServiceDeploymentArchiveDetails>> groupDeployments = domainDeployments.get(groupID);
    		if (groupDeployments != null) {
    			// Only update each archive once
    			Set<String> archiveIDs = new HashSet<String>();
    			// A set, so an archive shared by several gateways is re-encrypted once;
    			// placeholder IDs end up here too, and updateDeploymentArchivePassphrase skips any
    			// ID with no configs.xml on this host.
    			for (List<ServiceDeploymentArchiveDetails> detailsList : groupDeployments.values()) {
    				for (ServiceDeploymentArchiveDetails details : detailsList)
    				    archiveIDs.add(details.getRootProperties().get("Id"));
    			}
    			HashMap<String,String> additionalMeta = new HashMap<String,String>();
    			for (String archiveID : archiveIDs) {
    				additionalMeta.put("archiveID",archiveID);
    				Audit.write("Deployment Archive passphrase update triggered for '" + archiveID + "'", 1018, auditMeta, additionalMeta);
    				// Arguments go new passphrase first, then old, as
    				// updateDeploymentArchivePassphrase declares them.
    				updateDeploymentArchivePassphrase(groupID,archiveID, requestBody.newPassphrase, requestBody.oldPassphrase);
    				Audit.write("Deployment Archive passphrase updated '" + archiveID + "'", 1019,auditMeta,additionalMeta);
    			}
 	    	}
            // Update the group passphrase on disk
		    synchronized (diskInstanceManager) {
		    // setGroupID and the update form one unit under the monitor, because the manager is
		    // shared and another request could change its group in between.
		    diskInstanceManager.setGroupID(groupID);
            diskInstanceManager.updateGroupPassphrase(requestBody.oldPassphrase, requestBody.newPassphrase);
		    }
            Audit.write("Group passphrase updated for '" + groupID + "'", 1016,auditMeta);
            // Update each gateway on this host and inform its process
            Topology copyTopology = topology.get();
            String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
 		    Service localNodeManager = copyTopology.getService(localNodeManagerId);
            Host localhost = copyTopology.getHost(localNodeManager.getHostID());
    		// Only gateways of this group on this host; each one's stored configuration is updated
    		// before its process is told.
    		Collection<Service> instances = copyTopology.getServicesOnHostInGroup(localhost.getId(), groupID,ServiceType.gateway);
            HashMap<String,String> additionalMeta = new HashMap<String,String>();
    		for (Service service : instances) {
    			try {
    			    additionalMeta.put("serviceID",service.getId());
    			    Audit.write("Deployment service passphrase update triggered for '" + service.getId() + "'", 1021, auditMeta, additionalMeta);
    			    // Group and service IDs are set and used under the same monitor, so a
    			    // concurrent update cannot slip another gateway's IDs into this call.
    			    synchronized (diskInstanceManager) {
    			    diskInstanceManager.setGroupID(groupID);
    			    diskInstanceManager.setServiceID(service.getId());
    	        	diskInstanceManager.updateServicePassphrase(requestBody.oldPassphrase,requestBody.newPassphrase);
    			    }
    	        	Audit.write("Service passphrase updated for '" + service.getId() + "'", 1022,auditMeta,additionalMeta);
    			} catch (PyException e) {
    				// A Jython failure for one gateway aborts the rest with a 500; gateways
    				// already updated keep the new passphrase.
    				ServerError error = new ServerError("Fail to update passphrase for XML for '" + service.getName() + "' [" + service.getId() +
    								"] in group "	+  " [" + groupID + "]. Details: \n"  + e.toString());
    				Trace.error(error.getMessage());
    				Audit.write(error.getMessage(), 1023,auditMeta,additionalMeta);
    				throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
    								entity(new ApiResponse<Object>(error)).type(MediaType.APPLICATION_JSON).build());
    			}
    	        // Tells the running gateway; failures there are only logged, so a stopped gateway
    	        // does not fail the request.
    	        updateServicePassphrase(localhost, service, requestBody.oldPassphrase, requestBody.newPassphrase, receivedHeaders);
    			Audit.write("Service passphrase updated for localhost and config refreshed", 1022,auditMeta);
    	    }

    	    return Response.noContent().build();
       } catch (WebApplicationException e) { throw e;
		} catch (Exception e) {
    		Trace.error(e);
    		ServerError error = new ServerError("Failed change passphrase locally for groupID '" + groupID +"'. Error: " + e.getMessage());
   			Trace.error(error.getMessage());
   			Audit.write(error.getMessage(), 1017,auditMeta);
   			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
   				       entity(new ApiResponse<Object>(error)).
   				       type(MediaType.APPLICATION_JSON).
   				       build());
		}
    }

	/**
	 * Changes the passphrase of one Node Manager named by service ID: 404 if the service is
	 * unknown, 400 if it is not a Node Manager. This host is updated in process; any other Node
	 * Manager gets the body at api/deployment/passphrase/local/nodemanager, where only 204 counts
	 * as success. The success audit is written in both cases and the endpoint answers 200.
	 */
	@Path("/passphrase/nodemanager/{serviceID}")
    @ApiOperation("modify")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	public Response updateNodeManagerPassphrase(@PathParam("serviceID") String serviceID,
	    		                          UpdatePassphraseRequestBody requestBody,
	    		                          @Context HttpHeaders receivedHeaders) throws WebApplicationException {
    	 HashMap<String,String> auditMeta = new HashMap<String,String>();
	     auditMeta.put("userID", ApiUtil.getUsername(receivedHeaders));
	     auditMeta.put("serviceID",serviceID);
    	 Audit.write("Update NodeManager passphrase for '" + serviceID + "' triggered",1024,auditMeta);
    	 try {
    		 Topology copyTopology = topology.get();
    		 Service nodeManager = copyTopology.getService(serviceID);
    		 if (nodeManager == null) {
  				ApiError error = new ValidationError("Node Manager '" + serviceID + "' does not exist");
  				Trace.error(error.getMessage());
  				Audit.write(error.getMessage(), 1026,auditMeta);
  				throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).
  										entity(new ApiResponse<Object>(error)).
  										type(MediaType.APPLICATION_JSON).
  										build());
  			 }
  			 if (nodeManager.getType() != ServiceType.nodemanager) {
  				ApiError error = new ValidationError("Service '" + serviceID + "' is not a Node Manager");
  				Trace.error(error.getMessage());
  				Audit.write(error.getMessage(), 1026,auditMeta);
  				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).
  										entity(new ApiResponse<Object>(error)).
  										type(MediaType.APPLICATION_JSON).
  										build());
  			 }
    		 String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
	         if (localNodeManagerId.equals(serviceID)) {
	        	   nmInternalUpdateLocalNodeManagerPassphrase(requestBody,receivedHeaders);
	         } else {
				   Response response = RouterService.getInstance().processServicePut(serviceID,
				                                               "api/deployment/passphrase/local/nodemanager",
				                                               "",
				                                               new ApiData(requestBody),
				                                               getRequestHeaders(receivedHeaders.getRequestHeaders(), MediaType.APPLICATION_JSON) );
				   if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
					   ApiUtil.throwWebApplicationException(response,
						                                    "Failed to update the Node Manager passphrase on remote Node Manager '" + nodeManager.getName() +
					                                        "' '" + nodeManager.getId() + ". Please ensure Node Manager is running. " +
					                                        "Remote Node Manager returned HTTP status: " + response.getStatus() +
					                                        ". Remote Node Manager error details: ");
				   }
	         }
	         Audit.write("Update of local Node Manager passphrase successful",1025, auditMeta);
	         return Response.ok().build();
    	 } catch (WebApplicationException e) { throw e;
    	 }catch (Exception e) {
	       Trace.error(e);
		   ServerError error = new ServerError("Failed change passphrase locally for  Node Manager '" + serviceID +"'. Error: " + e.getMessage());
		   Trace.error(error.getMessage());
		   Audit.write(error.getMessage(), 1026,auditMeta);
		   throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
  		               entity(new ApiResponse<Object>(error)).
  		               type(MediaType.APPLICATION_JSON).
  		               build());
       }
    }

	/**
	 * Update the passphrase of the local Node Manager configuration and instance.
	 *
	 * @param requestBody
	 * @param receivedHeaders
	 * @return
	 * @throws WebApplicationException
	 */
	@Path("/passphrase/local/nodemanager")
    @ApiOperation("modify")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	public Response nmInternalUpdateLocalNodeManagerPassphrase(UpdatePassphraseRequestBody requestBody,
	    		                                         @Context HttpHeaders receivedHeaders) throws WebApplicationException {
	   // Order matters: configs.xml is re-encrypted first, which also checks the old passphrase
	   // and stops with 400 if it is wrong, before the disk instance and then the running
	   // service's in-memory passphrase are changed. A failure in a later step leaves the earlier
	   // ones done.
	   try {
		  // Update node manager configuration
	      updateNodeManagerConfigurationPassphrase(requestBody.oldPassphrase, requestBody.newPassphrase);
		  diskInstanceManager.updateNodeManagerPassphrase(requestBody.newPassphrase);
		  // Update the instance in which the Node Manager is currently in
		  com.fenlefen.dwe.Service.getInstance().setPassphrase(requestBody.newPassphrase);
		  return Response.ok().build();
       }catch (WebApplicationException e) { throw e;
       }catch (Exception e) {
    	   Trace.error(e);
    	   ServerError error = new ServerError("Failed change passphrase locally for Node Manager. Error: " + e.getMessage());
   		   Trace.error(error.getMessage());
   		   throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
   				               entity(new ApiResponse<Object>(error)).
   				               type(MediaType.APPLICATION_JSON).
   				               build());
       }
    }

	/**
	 * Retrieve the contents of the file in returned data.
	 *
	 * @param groupID
	 * @param filename
	 * @param receivedHeaders
	 * @return
	 */
	@Path("/group/conf/{groupID}/{filename}")
	@ApiOperation("config_read")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<String> nmInternalGetGroupConfFile(@PathParam("groupID") String groupID,
    		                                              @PathParam("filename") String filename,
			                                              @Context HttpHeaders receivedHeaders) throws WebApplicationException {
		// Returns the text of one file under the group's conf directory. filename is resolved
		// against conf and must stay inside it after canonicalisation, so names such as '../x' get
		// a 400, as does a missing file; read failures give a 500.
		checkGroupIDValid(groupID);
        File file = new File(Config.getVDir("VDISTDIR"), "groups");
        file = new File(file, groupID);
        file = new File(file, "conf");
        File confDir = file;
        file = new File(file, filename);
        if (!isWithinDir(confDir, file)) {
        	ApiError error = new ValidationError("Access to file '" + file.toString() + "' is forbidden.");
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).
                                    entity(new ApiResponse<Object>(error)).
                                    type(MediaType.APPLICATION_JSON).
                                    build());
        }
        if (!file.exists()) {
			ApiError error = new ValidationError("File '" + file.toString() + "' does not exist");
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).
                                    entity(new ApiResponse<Object>(error)).
                                    type(MediaType.APPLICATION_JSON).
                                    build());
		}
        try {
        	// The whole file is loaded into one string and returned in the ApiResponse.
        	String fileContents = FileUtil.loadFileAsString(file);
        	Audit.write("Group file for '" +groupID + "' read by '" + ApiUtil.getUsername(receivedHeaders) + "'", 1044);
        	return new ApiResponse<String>(fileContents);
        } catch(Exception e) {
        	Trace.error(e);
			ServerError error = new ServerError("Failed to get file '" + filename+"' for groupID '"+groupID+"'. Error: " + e.getMessage());
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                                    entity(new ApiResponse<Object>(error)).
                                    type(MediaType.APPLICATION_JSON).
                                    build());
        }
     }

	/**
	 * Update properties for a configuration previously written to disk.
	 *
	 * @param   groupID
	 * @param   archiveID The name of the archive/bundle
	 * @param   type The type of properties to be updated
	 * @param   properties The properties to be updated
	 * @return  Response with the HTTP status code
	 * @throws  WebApplicationException
	 */
	@Path("/archive/{groupID}/{archiveID}/properties/{type}")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateDeploymentArchiveProperties(@PathParam("groupID") String groupID,
		                                              @PathParam("archiveID") String archiveID,
		                                              @PathParam("type") String type,
                                                      Map<String,String> properties,
	    		                                      @Context HttpHeaders receivedHeaders) throws WebApplicationException {
		// Applies a property update to the archive on every host of the group: this host directly,
		// each other host through its first Node Manager at
		// api/deployment/local/<groupID>/archive/<archiveID>/properties/<type>. A remote reply
		// other than 200 or 204 stops the loop with an error. Hosts that never received the
		// archive answer 200 without changes, so updated stays false only when the group has no
		// hosts.
		checkGroupIDValid(groupID);
		HashMap<String,String> auditMeta = new HashMap<String,String>();
	    auditMeta.put("userID", ApiUtil.getUsername(receivedHeaders));
	    auditMeta.put("groupID",groupID);
		auditMeta.put("archiveID",archiveID);
		Audit.write("Update deployment archive '" + archiveID + "' triggered for group '" + groupID + "'",1027,auditMeta);
		Topology copyTopology = topology.get();
		Set<String> hostIDsForGroup = copyTopology.getHostsForGroup(groupID);
		boolean updated = false;
		for (String hostID : hostIDsForGroup) {
			Collection<Service> nms = copyTopology.getServicesOnHost(hostID, ServiceType.nodemanager);
			// Takes the first Node Manager on each host.
			Service nodeManager = nms.iterator().next();
			if (!nodeManager.getId().equals(com.fenlefen.dwe.Service.getInstance().getID())) {
				Response response = RouterService.getInstance().processServicePost(nodeManager.getId(),
						                                               "api/deployment/local/"+groupID+"/archive/"+archiveID+"/properties/"+type,
						                                               null,
						                                               new ApiData(properties),
						                                               getRequestHeaders(receivedHeaders.getRequestHeaders(), MediaType.APPLICATION_JSON));
				// Both 204 and 200 count as success; the local endpoint itself answers 200.
				if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode() && response.getStatus() != Response.Status.OK.getStatusCode()) {
					Audit.write("Update deployment archive '" + archiveID + "' failed on remote Node Manager '" + nodeManager.getId() + "'", 1029,auditMeta);
					ApiUtil.throwWebApplicationException(response,
							"Failed to update configuration properties on remote Node Manager '" + nodeManager.getName() +
							"' '" + nodeManager.getId() + "'. " +
							"Please ensure Node Manager is running. "+
							"Remote Node Manager returned HTTP status: " + response.getStatus() +
							". Remote Node Manager error details: ");
				}
				updated = true;
			}
			else {
				nmInternalUpdateLocalDeploymentArchiveProperties(groupID, archiveID, type, properties, receivedHeaders);
				updated = true;
			}
		 }

		if (!updated) {
			ApiError error = new ValidationError("Failed to update properties for '" + archiveID + "' as it did not exist or is no longer actively deployed");
			Trace.error(error.getMessage());
			Audit.write(error.getMessage(),1029,auditMeta);
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).
				       entity(new ApiResponse<Object>(error)).
				       type(MediaType.APPLICATION_JSON).
				       build());
		}
		Trace.info("Property update complete for " + type + " properties '" + archiveID + "'");
		Audit.write("Property update complete for " + type + " properties '" + archiveID + "'",1028,auditMeta);
		return Response.ok().build();
	}

	/**
	 * Update properties for a configuration previously written to disk.
	 *
	 * @param   groupID
	 * @param   archiveID The name of the archive/bundle
	 * @param   type The type of properties to be updated
	 * @param   properties The properties to be updated
	 * @return  Response with the HTTP status code
	 * @throws  WebApplicationException
	 */
	@Path("/local/{groupID}/archive/{archiveID}/properties/{type}")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response nmInternalUpdateLocalDeploymentArchiveProperties(@PathParam("groupID") String groupID,
		                                                             @PathParam("archiveID") String archiveID,
		                                                             @PathParam("type") String type,
                                                                     Map<String,String> properties,
	    		                                                     @Context HttpHeaders receivedHeaders) throws WebApplicationException {
		// Rewrites one manifest of an archive stored on this host: meta-inf/manifest-policy.mf for
		// type 'policy', meta-inf/manifest-environment.mf for any other type. Read-only properties
		// keep their current values, the manifest is written anew from the merged map, and the
		// archive is read back and registered again with LocalDeployments. An archive ID resolving
		// outside conf, or any IO error, gives a 500.
		checkGroupIDValid(groupID);
		HashMap<String,String> auditMeta = new HashMap<String,String>();
	    auditMeta.put("userID", ApiUtil.getUsername(receivedHeaders));
	    auditMeta.put("groupID",groupID);
		auditMeta.put("archiveID",archiveID);
		Audit.write("Update local deployment archive '" + archiveID + "' triggered for group '" + groupID + "'",1027, auditMeta);
		try {
			File destinationDir = new File(Config.getVDir("VDISTDIR"), "groups");
			destinationDir = new File(destinationDir, groupID);
			destinationDir = new File(destinationDir, "conf");
			Trace.info("Updating " + type + " properties for configuration '" + archiveID + "' in dir '" + destinationDir.toString() + "'");
			File existingManifest = new File(destinationDir,archiveID);
			// The archive directory, not the manifest path, is checked against conf; an ID such as
			// '../other' is rejected here.
			if (!isWithinDir(destinationDir, existingManifest))
				throw new IOException("Invalid archive ID : " + archiveID);
			existingManifest = new File(existingManifest,"meta-inf");
			if (type.equals("policy"))
				existingManifest = new File(existingManifest,"manifest-policy.mf");
			else
			    existingManifest = new File(existingManifest,"manifest-environment.mf");
			Properties existingProperties = new Properties();
			// A host that never received this archive has no manifest and answers 200 without
			// changes, which the domain-wide caller counts as success.
			if (!existingManifest.exists()) {
			    Trace.info("Do not update the archive properties in '" + existingManifest + "' as it has not been deployed on this host");
			    return Response.ok().build();
			}
			FileInputStream fos = new FileInputStream(existingManifest);
			try {
				existingProperties.load(fos);
			} finally {
				fos.close();
			}
			// For each read-only property present in the file, the file's value overrides the
			// caller's: if R is read-only, the file holds R=v1 and the caller sends R=v2, then v1
			// is written. The caller's map is changed in place.
			Collection<String> readOnlies = Archive.getReadOnlyProperties();
			for (String readOnly : readOnlies) {
				if (existingProperties.get(readOnly) != null)
					properties.put(readOnly, existingProperties.get(readOnly).toString());
			}
			// The manifest is built from the merged map alone, so keys from the old file that are
			// neither read-only nor sent by the caller are not copied over by this code.
			Manifest manifest = Archive.createNewManifest(properties);
			FileOutputStream manifestOut = new FileOutputStream(existingManifest);
			try {
				manifest.write(manifestOut);
			} finally {
				manifestOut.close();
			}
			// Reads the archive back from disk and adds it again so the cached details reflect the
			// new manifest.
			DeploymentArchive archive = new DeploymentArchive(new File(destinationDir, archiveID));
			LocalDeployments.getInstance().addDeploymentArchive(archive,groupID);
			Audit.write("Update local deployment archive '" + archiveID + "' complete for group '" + groupID + "'",
					1028,auditMeta);
			return Response.ok().build();
		}
		catch (IOException e) {
			Trace.error(e);
			ServerError error = new ServerError("Fail to update configuration properties '" + archiveID + "' on disk. IO Error=" + e.getMessage());
			Trace.error(error.getMessage());
			Audit.write(error.getMessage(), 1029, auditMeta);
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
					entity(new ApiResponse<Object>(error)).
					type(MediaType.APPLICATION_JSON).
					build());
		}
   }


//	TRANSACTION OPERATIONS


	@Path("/create")
	@ApiOperation("modify")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public ApiResponse<String> createTransaction(@Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws WebApplicationException {
		HashMap<String,String> auditMeta = new HashMap<String,String>();
		try {
			// Scheduled on every creation, before the transaction exists, and given the same timer
			// map the purge timers use.
			new TransactionPurgeTask(outstandingPurgeTimers).schedule();

			String username = ApiUtil.getUsername(receivedHeaders);
			// Creates the transaction owned by the requesting user and returns its ID, which the
			// tag, upload and commit endpoints take as a path parameter; an IOException gives a
			// 500 through getError.
			String transactionId = TransactionOperations.createTransaction(username);
			auditMeta.put("transactionId", transactionId);
			auditMeta.put("userID",username);
			Audit.write(String.format("Created deployment transaction '%s' by %s",
					transactionId,
					ApiUtil.getUsername(receivedHeaders)),
					1100, auditMeta);
			return new ApiResponse<String>(transactionId);
		} catch (IOException e) {
			String infoMsg = "Failed to create deployment transaction";
			Audit.write(infoMsg, 1104);
			ServerError error = new ServerError(String.format("%s IO Error=%s:%s", infoMsg, e.getClass().getName(), e.getMessage()));
			Trace.error(e);
			throw getError(new ApiResponse<Service>(error), null);
		}
	}

	@Path("/accept")
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({MediaType.APPLICATION_JSON})
	public ApiResponse<String> acceptTransaction(@FormDataParam("manifest") InputStream manifestStream,
												  @FormDataParam("manifest") FormDataContentDisposition manifestDetail,
												  @FormDataParam("manifest") FormDataBodyPart manifestBody,
												  @FormDataParam("file") List<FormDataBodyPart> fileBodies,
												  @Context HttpHeaders receivedHeaders,
												  @Context UriInfo uriInfo) throws WebApplicationException {

		// Receives a whole transaction in one multipart request: a 'manifest' part plus any number
		// of 'file' parts. It writes the transaction, whose ID comes back from writeTransaction,
		// then accepts it against the current topology and answers 'ok'; any exception becomes a
		// 500 through getError.
		HashMap<String,String> auditMeta = new HashMap<String,String>();
		try {
			new TransactionPurgeTask(outstandingPurgeTimers).schedule();
			HashMap<String, InputStream> files = new HashMap<String, InputStream>();

			if (fileBodies != null) {
				for (FormDataBodyPart body : fileBodies) {
					FormDataContentDisposition detail = body.getFormDataContentDisposition();
					InputStream stream = body.getEntityAs(InputStream.class);
					String name = detail.getFileName();
					// Files are keyed by the file name in their Content-Disposition; two parts
					// with the same name leave only the later stream in the map.
					files.put(name, stream);
				}
			}

			String transactionId = TransactionOperations.writeTransaction(manifestStream,files);
			String message = String.format("Accepted deployment transaction '%s'", transactionId);
			Trace.debug(message);

			auditMeta.put("transactionId", transactionId);
			Audit.write(message, 1105, auditMeta);
			TransactionOperations.acceptTransaction(transactionId,topology.get());
			return new ApiResponse<String>("ok");
		} catch (Exception e) {
			String infoMsg = "Failed to accept deployment transaction";
			Audit.write(infoMsg, 1106);
			ServerError error = new ServerError(String.format("%s Error=%s:%s", infoMsg, e.getClass().getName(), e.getMessage()));
			Trace.error(e);
			throw getError(new ApiResponse<Service>(error), null);
		}
	}

	@Path("/{transactionId}/commit")
	@ApiOperation("modify")
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	public ApiResponse<String> commitTransaction(@PathParam("transactionId") String transactionId,
			                                     @Context HttpHeaders receivedHeaders,
			                                     @Context UriInfo uriInfo) throws WebApplicationException {
		// Marks the transaction committed and then executes it with this thread's topology and the
		// request headers minus the content headers. Failures are reported as in
		// replicateConfiguration: a WebApplicationException keeps its response and its error
		// messages are audited, anything else is wrapped with its class name and message.
		HashMap<String,String> auditMeta = new HashMap<String,String>();
		try {
			Trace.debug("Committing deployment transaction " + transactionId);
			Topology copyTopology = topology.get();
			// Committed before execution, so a transaction whose execution then fails stays marked
			// committed.
			TransactionOperations.markCommitted(transactionId);

			// now execute the transaction
			Trace.debug("Transaction committed, executing transaction " + transactionId);
			TransactionOperations.executeTransaction(transactionId, copyTopology,getRequestHeaders(receivedHeaders.getRequestHeaders(),null));
			String message = String.format("Transaction executed '%s'", transactionId);
			auditMeta.put("transactionId", transactionId);
			Audit.write(message,1107, auditMeta);
			return new ApiResponse<String>("ok");
		} catch (Throwable e) {
			Trace.error(e);
			String infoMsg = "Failed to execute deployment transaction. ";
			WebApplicationException wae = null;
			if (e instanceof WebApplicationException) {
				wae = (WebApplicationException) e;
				ApiResponse<?> r = (ApiResponse<?>) wae.getResponse().getEntity();
				Iterator<ApiError> i = r.getErrors().iterator();
				while (i.hasNext()) {
					infoMsg += i.next().getMessage();
					if (i.hasNext()) infoMsg += "\n";
				}
			} else {
				infoMsg += String.format("%s:%s", e.getClass().getName(), e.getMessage());
				wae = ApiUtil.createWebApplicationException(infoMsg);
			}
			Trace.error(infoMsg);
			Audit.write(infoMsg,1108,auditMeta);
			throw wae;
		}
	}

	/**
	 * The {value:.+} pattern lets the value span several path segments, so /t1/tag/dest/a/b gives
	 * name 'dest' and value 'a/b'.
	 */
	@Path("/{transactionId}/tag/{name}/{value:.+}")
	@ApiOperation("modify")
	@PUT
	@Produces({MediaType.APPLICATION_JSON})
	public ApiResponse<String> transactionTagFile(@PathParam("transactionId") String transactionId,
			                                      @PathParam("name") String name,
			                                      @PathParam("value") String value,
			                                      @Context HttpHeaders receivedHeaders,
			                                      @Context UriInfo uriInfo) throws WebApplicationException {
		try {
			Trace.debug(String.format("Adding tag '%s' '%s' to transaction %s",name,value,transactionId));
			// Only an IOException is turned into a 500 here; the tag is added to the stored
			// transaction as given.
			TransactionOperations.addTag(transactionId, name, value);
			return new ApiResponse<String>("ok");
		} catch (IOException e) {
			String infoMsg = "Failed to tag deployment transaction " + transactionId;
			ServerError error = new ServerError(String.format("%s Error=%s:%s", infoMsg, e.getClass().getName(), e.getMessage()));
			Trace.error(e);
			throw getError(new ApiResponse<Service>(error), null);
		}
	}

	/**
	 * Adds one streamed file to an open transaction under its Content-Disposition file name and
	 * media type, and returns what addFile yields as JSON, or wrapped in HTML when type is set.
	 * Errors always come back as JSON, since getError is given a null type.
	 */
	@Path("/{transactionId}/upload")
	@ApiOperation("modify")
	@POST
	@Consumes({MediaType.MULTIPART_FORM_DATA})
	@Produces({MediaType.APPLICATION_JSON})
	public Response transactionUploadFile(@PathParam("transactionId") String transactionId,
			                              @FormDataParam("file") InputStream file,
			                              @FormDataParam("file") FormDataContentDisposition fileDetail,
			                              @FormDataParam("file") FormDataBodyPart fileBody,
			                              @QueryParam("type") String type,
			                              @Context HttpHeaders receivedHeaders,
			                              @Context UriInfo uriInfo) throws WebApplicationException {
		try {
			Trace.debug(String.format("Uploading file for transaction %s", transactionId));
			return getResponse(new ApiResponse<String>(TransactionOperations.addFile(transactionId, file, fileDetail.getFileName(), fileBody.getMediaType())), type);
		} catch (Exception e) {
			String infoMsg = "Failed to upload file for transaction " + transactionId;
			ServerError error = new ServerError(String.format("%s Error=%s:%s", infoMsg, e.getClass().getName(), e.getMessage()));
			Trace.error(e);
			throw getError(new ApiResponse<Service>(error), null);
		}
	}


//	HELPER METHODS


	/**
	 * Update the passphrase for given configuration on disk
	 * @param groupID
	 * @param archiveID The name of the archive/bundle
	 * @param newPassphrase The new passphrase
	 * @param oldPassphrase The old passphrase
	 */
	private void updateDeploymentArchivePassphrase(String groupID, String archiveID, String newPassphrase, String oldPassphrase) throws WebApplicationException {
		// Re-encrypts configs.xml of one archive on this host through updatePassphrase; an archive
		// without configs.xml here is skipped silently. A wrong old passphrase arrives as a 400
		// and passes through; other errors are audited and become a 500.
		HashMap<String,String> auditMeta = new HashMap<String,String>();
		auditMeta.put("groupID",groupID);
		auditMeta.put("archiveID",archiveID);
		checkGroupIDValid(groupID);
		try {
			// Update passphrase in configs.xml
			Trace.info("Updating configuration passphrase for groupID '"+groupID + "' archiveID '"+archiveID+"'");
			File f = new File(Config.getVDir("VDISTDIR"),"groups");
			f = new File(f,groupID);
			f = new File(f,"conf");
			f = new File(f,archiveID);
			f = new File(f,"configs.xml");
			if (!f.exists()) {
				Trace.info("Do not update passphrase for '" + f + "' as it has not been deployed to this host");
				return;
			}
			// Entity store URL of the form 'federated:file:/.../groups/g1/conf/a1/configs.xml',
			// which EntityStoreFactory maps to a store.
			String url = "federated:" + f.toURI().toURL().toString();
			updatePassphrase(url,oldPassphrase,newPassphrase);
			return;
		}
		catch (WebApplicationException e) { throw e;
		}catch(Exception e) {
			Trace.error(e);
			ServerError error = new ServerError("Failed to change configuration passphrase for groupID '" + groupID +"' archiveID '"+archiveID+"'. Error: " + e.getMessage());
			Trace.error(error.getMessage());
			Audit.write(error.getMessage(),1020,auditMeta);
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
					    entity(new ApiResponse<Object>(error)).
						type(MediaType.APPLICATION_JSON).
						build());
		}
	}

	/**
	 * Local nodemanager passphrase update only
	 *
	 */
	private void updateNodeManagerConfigurationPassphrase(String oldPassphrase, String newPassphrase) throws WebApplicationException {
		try {
			Trace.info("Updating configuration passphrase for Node Manager");
			// The Node Manager's own store is VDISTDIR/conf/fed/configs.xml, handled like an
			// archive's store through updatePassphrase.
			File f = new File(Config.getVDir("VDISTDIR"),"conf");
			f = new File(f,"fed");
			f = new File(f,"configs.xml");
			String url = "federated:" + f.toURI().toURL().toString();
			updatePassphrase(url,oldPassphrase,newPassphrase);
			return;
		}
		catch (WebApplicationException e) { throw e;
		} catch (Exception e) {
			Trace.error(e);
			ServerError error = new ServerError("Failed change configuration Node Manager. Error: " + e.getMessage());
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
					    entity(new ApiResponse<Object>(error)).
						type(MediaType.APPLICATION_JSON).
						build());
		}
	}

	/**
	 * Opens the store, checks the old passphrase against it (400 if wrong), re-encrypts its
	 * encrypted fields from old to new, and disconnects in the finally so the store is closed on
	 * every path after connect.
	 */
	private void updatePassphrase(String url, String oldPassphrase, String newPassphrase) throws EntityStoreException, GeneralSecurityException, WebApplicationException {
		EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
		es.connect(url,new Properties());
		try {
		if (!PassphraseTest.validPassphrase(es, oldPassphrase)) {
			ApiError error = new ValidationError("Invalid Passphrase for: "+url);
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).
									entity(new ApiResponse<Object>(error)).
									type(MediaType.APPLICATION_JSON).
									build());
        }
        // Update encrypted entities and disconnect
        ChangeEncryptedFields changer = new ChangeEncryptedFields(es);
        // ChangeEncryptedFields takes the new passphrase first, then the old.
        changer.execute(newPassphrase, oldPassphrase);
		} finally {
        es.disconnect();
		}
	}

	/**
	 * Inform the process of a service that its passphrase has changed.
	 *
	 * @param host
	 * @param service
	 * @param oldPassphrase
	 * @param newPassphrase
	 */
	private void updateServicePassphrase(Host host, Service service, String oldPassphrase, String newPassphrase,  HttpHeaders receivedHeaders) throws URISyntaxException, UnsupportedEncodingException {
		// Tells the running gateway of the change with PUT api/configuration/passphrase carrying
		// both passphrases. Any status other than 200 is turned into an exception and caught at
		// once, logged at info level and audited, so an unreachable gateway does not fail the
		// caller; its stored configuration has already been updated by then.
		Response response = RouterService.getInstance().processServicePut(service.getId(), "api/configuration/passphrase", "", new ApiData(new UpdatePassphraseRequestBody(oldPassphrase,newPassphrase)), getRequestHeaders(receivedHeaders.getRequestHeaders(), MediaType.APPLICATION_JSON));
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			try {
				ApiUtil.throwWebApplicationException(response, "Failed to inform Gateway process '" + service.getName() + "' '"  + service.getId() + "' of its passphrase change. " +
						"It may not currently be running in which case it " +
						"will pickup its passphrase change on reboot. " +
						"HTTP status: " + response.getStatus() +
						". Error details: ");
			} catch (WebApplicationException e) {
				Trace.info(e);
				Audit.write("Could not contact current API Server process of password update. Password update will take effect on system restart",
						1023);
			}
		}
	}

	/**
	 * Reads an archive from VDISTDIR/groups/<groupID>/conf/<archiveID> after checking that the ID
	 * does not resolve outside conf. The class picks the reader, DeploymentArchive, PolicyArchive
	 * or EnvironmentArchive, and any other class gives null.
	 */
	private static Archive loadLocalArchive(String groupID, String archiveID, Class<? extends Archive> archiveType) throws IOException, EntityStoreException {
    	File archiveSourceDir = new File(Config.getVDir("VDISTDIR"), "groups");
		archiveSourceDir = new File(archiveSourceDir,groupID);
		archiveSourceDir = new File(archiveSourceDir,"conf");
		File confDir = archiveSourceDir;
		archiveSourceDir = new File(archiveSourceDir,archiveID);
		if (!isWithinDir(confDir, archiveSourceDir))
			throw new IOException("Invalid archive ID : " + archiveID);
		Archive archive = null;
		if (archiveType ==  DeploymentArchive.class)
			archive = new DeploymentArchive(archiveSourceDir);
		else if (archiveType ==  PolicyArchive.class)
			archive = new PolicyArchive(archiveSourceDir,true);
		else if (archiveType ==  EnvironmentArchive.class)
			archive = new EnvironmentArchive(archiveSourceDir,true);
		return archive;
	}

	/**
	 * Parses a remote Node Manager's ApiResponse into the requested archive class; any parse
	 * failure becomes a 500 WebApplicationException, which getRemoteArchiveForGroup treats as a
	 * reason to try the next host.
	 */
	private static ApiResponse<Archive> readRemoteArchive(Response response, TypeReference<?> typeRef,Class<? extends Archive> archiveType) throws WebApplicationException {
		try{
			Archive archive = ApiUtil.getApiResponseResult(response, typeRef, archiveType);
			return new ApiResponse<Archive>(archive);
		} catch (Exception e) {
			Trace.error(e);
			ServerError error = new ServerError("Failed to read archive returned from remote node manager. Error: " + e.getMessage());
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
					entity(new ApiResponse<Object>(error)).
					type(MediaType.APPLICATION_JSON).
					build());
		}
	}

	/**
	 * Returns one group's gateway-to-deployment map from getDomainDeployments, or null when the
	 * group is not a gateway group in the topology.
	 */
	private static Map<String,ServiceDeploymentArchiveDetails> getDomainDeploymentsForGroup(String groupID,
			                                                                                HttpHeaders receivedHeaders,
			                                                                                boolean fetchRemoteDeployments) {
		ApiResponse<Map<String,Map<String,ServiceDeploymentArchiveDetails>>> apiResponse = getInstance().getDomainDeployments(receivedHeaders, fetchRemoteDeployments);
		Map<String,Map<String,ServiceDeploymentArchiveDetails>> domainDeployments = apiResponse.getResult();
		Map<String,ServiceDeploymentArchiveDetails> groupDeployments = domainDeployments.get(groupID);
		return groupDeployments;
	}

	/**
	 * Serialises the ApiResponse to JSON with Jackson and answers 200; when type is non-null the
	 * JSON is placed inside an HTML textarea and sent as text/html.
	 */
	private Response getResponse(ApiResponse<String> response, String type) throws IOException {
		String media = MediaType.APPLICATION_JSON;
		ObjectMapper mapper = new ObjectMapper();
    	StringWriter sw = new StringWriter();
    	mapper.writeValue(sw, response);
    	String responseString = sw.toString();
		if (type != null) {
			responseString = "<html><body><textarea>" + responseString + "</textarea></body></html>";
			media = MediaType.TEXT_HTML;
		}
		return Response.status(Response.Status.OK).type(media).entity(responseString).build();
	}

	/**
	 * Builds the exception callers throw on failure: by default a 500 carrying the JSON
	 * ApiResponse. With a non-null type the HTML-escaped JSON goes inside a textarea as text/html
	 * and the status becomes 200, so the error travels in a successful response body that the
	 * client has to inspect. If serialisation fails, a bare 500 with no body is returned.
	 */
	private WebApplicationException getError(ApiResponse<Service> error, String type) {
		Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
		String media = MediaType.APPLICATION_JSON;
		ObjectMapper mapper = new ObjectMapper();
    	StringWriter sw = new StringWriter();
		try {
			mapper.writeValue(sw, error);
		} catch (Exception e) {
			e.printStackTrace();
			return new WebApplicationException(Response.status(status).build());
		}
    	String responseString = sw.toString();
		if (type != null) {
			responseString = "<html><body><textarea>" + StringEscapeUtils.escapeHtml(responseString) + "</textarea></body></html>";
			media = MediaType.TEXT_HTML;
			status = Response.Status.OK;
		}
		return new WebApplicationException(Response.status(status).
				entity(responseString).type(media).build());
	}

	/**
	 * Compares canonical paths, which resolve '..' and symbolic links, and requires the file to
	 * lie strictly below dir. For dir /v/groups/g/conf, the file conf/../../x resolves to
	 * /v/groups/g/x, which lacks the prefix '/v/groups/g/conf/' and gives false. An IOException
	 * while resolving also gives false.
	 */
	private static boolean isWithinDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator stops a sibling such as /v/conf2/a from matching /v/conf,
			// and makes dir itself, reached through a name such as '.', fail the test.
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Accepts only group IDs present in this thread's current topology and answers 400 for any
	 * other; callers run it before building file paths or remote paths from groupID.
	 */
	private static void checkGroupIDValid(String groupID) {
		Topology copyTopology = topology.get();
		if (copyTopology.getGroup(groupID) == null) {
			ApiError error = new ValidationError("Invalid group ID : " + groupID);
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).
					entity(new ApiResponse<Object>(error)).
					type(MediaType.APPLICATION_JSON).build());
        }
	}

}
