package com.fenlefen.api.deployment;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import com.fenlefen.api.configuration.model.DeploymentResult;
import com.fenlefen.api.deployment.model.LocalDeploymentArchiveDetails;
import com.fenlefen.api.deployment.model.LocalDeployments;
import com.fenlefen.api.deployment.model.ServiceDeploymentArchiveDetails;
import com.fenlefen.api.deployment.model.ServiceDeploymentDetails;
import com.fenlefen.api.deployment.model.UpdatePassphraseRequestBody;
import com.fenlefen.api.deployment.transaction.TransactionOperations;
import com.fenlefen.api.deployment.transaction.TransactionPurgeTask;
import com.fenlefen.api.domain.controller.TopologyController;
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
import com.fenlefen.api.validators.annotations.ValidArchiveId;
import com.fenlefen.archive.fed.Archive;
import com.fenlefen.archive.fed.DeploymentArchive;
import com.fenlefen.archive.fed.EnvironmentArchive;
import com.fenlefen.archive.fed.PolicyArchive;
import com.fenlefen.archive.manifest.ManifestCreator;
import com.fenlefen.audit.Audit;
import com.fenlefen.common.Config;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.util.FileUtil;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.env.EnvironmentSettings;
import com.fenlefen.env.EnvironmentalizedEntities;
import com.fenlefen.env.IEnvironmentSettings;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.groupsettings.GroupSettings;
import com.fenlefen.groupsettings.GroupSettingsService;
import com.fenlefen.groupsettings.GroupSettingsVersion;
import com.fenlefen.groupsettings.PassphrasePolicyValidator;
import com.fenlefen.mime.Body;
import com.fenlefen.nm.NodeManager;
import com.fenlefen.security.password.Assertions;
import com.fenlefen.store.util.ChangeEncryptedFields;
import com.fenlefen.store.util.PassphraseTest;
import com.fenlefen.trace.Trace;

import jakarta.mail.internet.MimeUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import java.util.stream.Collectors;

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
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.glassfish.jersey.internal.util.collection.StringKeyIgnoreCaseMultivaluedMap;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Static helpers, the routing callback and the timer tasks reach instance methods through
 * getInstance. The instance fields are only looked up from CoreServiceRegistry, and every piece of
 * mutable state is static. A call therefore works on the same timers, topology and disk manager
 * whichever instance receives it.
 */
@Singleton
@Path("/deployment")
@EmtDisabled
@Produces("application/json")
@ApiOperation("deployment")
@API("Deployment API")
@Summary("The Deployment API is exposed by the Node Manager to manage Deployment Archives for groups of API Servers.")
@Description("The Deployment REST API is available in the Node Manager. It provides the ability to manage Deployment Archives for API Gateways.")
public class DeploymentService {
   /**
    * Written as the Id root property of a gateway that has no local deployment record. PurgeTask
    * stops a whole purge when it meets this Id, so archives are not deleted while any service's
    * load state is unknown.
    */
   public static String UNKNOWN_DEPLOYMENT = "unknown";
   /**
    * Set once, by getInstance while it holds the class lock.
    */
   private static DeploymentService onlyInstance;
   /**
    * Holds purge timers keyed "PurgeTimer-<groupID>" for group purges and
    * "PurgeTimerPolicy-<groupID>:<policyArchiveID>" for leftover policy archives; the same map is
    * handed to TransactionPurgeTask. Every access in this class synchronizes on the map itself.
    * Each Timer keeps its own background thread alive until it is cancelled.
    */
   private static Map<String, Timer> outstandingPurgeTimers = new HashMap<>();
   /**
    * Held by PurgeTask.run for the whole phase in which it reads usage and deletes archives.
    * Purges for different groups therefore run one after another instead of interleaving their
    * remote calls and deletions.
    */
   private static Object purgeLock = new Object();
   /**
    * Built once when the class loads; the static block below uses it to create the single shared
    * disk instance manager.
    */
   private static JythonObjectFactory diskInstanceManagerFactory = new JythonObjectFactory(DiskInstanceManagerType.class, "diskinstancemanager", "DiskInstanceManager");
   /**
    * Holds state between calls: callers set the group ID, and sometimes the service ID, before an
    * update call. This is why those sequences synchronize on the object, so that another thread
    * cannot switch the group between the set and the update.
    */
   private static DiskInstanceManagerType diskInstanceManager;
   /**
    * Looked up once in the constructor; serves group settings reads and writes and records
    * passphrase history after a change.
    */
   private GroupSettingsService groupSettingsService;
   /**
    * Checks a new group passphrase against policy through validatePassphrasePolicy before any host
    * is changed.
    */
   private PassphrasePolicyValidator.GroupPassphrasePolicyValidator groupPassphrasePolicyValidator;
   /**
    * Checks a new Node Manager passphrase through the same validatePassphrasePolicy path, keyed by
    * the Node Manager's service ID.
    */
   private PassphrasePolicyValidator.NodeManagerPassphrasePolicyValidator nodeManagerPassphrasePolicyValidator;
   /**
    * Assigned in the second static block at the end of the class. get() returns the calling
    * thread's topology copy and re-reads it whenever the global version has moved. A method that
    * captures the result once keeps one consistent view of groups, hosts and services for the rest
    * of the call.
    */
   private static ThreadLocal<Topology> topology;

   static {
      // Runs before the second static block, so the disk instance manager exists before the
      // routing callback is registered and before any thread reads the topology.
      diskInstanceManager = (DiskInstanceManagerType)diskInstanceManagerFactory.createObject();
   }

   /**
    * Reached both through injection and through getInstance; each construction fetches the three
    * registry services once and keeps them for the object's lifetime.
    */
   @Inject
   private DeploymentService() {
      CoreServiceRegistry coreServiceRegistry = CoreServiceRegistry.getInstance();
      this.groupSettingsService = (GroupSettingsService)coreServiceRegistry.getService(GroupSettingsService.class);
      this.groupPassphrasePolicyValidator = (PassphrasePolicyValidator.GroupPassphrasePolicyValidator) coreServiceRegistry.getService(PassphrasePolicyValidator.GroupPassphrasePolicyValidator.class);
      this.nodeManagerPassphrasePolicyValidator = (PassphrasePolicyValidator.NodeManagerPassphrasePolicyValidator) coreServiceRegistry.getService(PassphrasePolicyValidator.NodeManagerPassphrasePolicyValidator.class);
   }

    /**
     * Synchronized on the class, so two threads making the first call cannot both create an
     * instance here.
     */
    public static synchronized DeploymentService getInstance() {
        if (onlyInstance == null) onlyInstance = new DeploymentService();
        return onlyInstance;
    }

   /**
    * Builds the headers for a routed call from the received ones. The case-insensitive copy lets
    * the removal of "Content-Type" also drop a lower-case "content-type". Content-Length is
    * dropped because the routed body is a new serialization with its own length. A null
    * contentType leaves no content type at all, which the GET and DELETE calls use. The removals
    * act on the copy and leave the received map alone.
    */
   private static MultivaluedMap<String, String> getRequestHeaders(MultivaluedMap<String, String> headers, String contentType) {
      MultivaluedMap<String, String> copyHeaders = new StringKeyIgnoreCaseMultivaluedMap();
      copyHeaders.putAll(headers);
      copyHeaders.remove("Content-Type");
      copyHeaders.remove("Content-Length");
      if (contentType != null) {
         copyHeaders.add("Content-Type", contentType);
      }

      return copyHeaders;
   }

   /**
    * Lets a deployment through when the group has no lock, or when the lock holder equals userID.
    * Otherwise it audits the refusal and throws 401 with an ApiResponse entity. Example: lock held
    * by "ops1", userID "dev2" gives 401; userID "ops1" passes. The group must be non-null, because
    * getLock is called on it directly.
    */
   private static void assertDeploymentPermission(Group group, String userID) {
      Lock userLock = group.getLock();
      if (userLock != null && !userLock.getLocker().equals(userID)) {
         String errString = String.format("Group '%s' is locked for deployment by '%s', user '%s' cannot deploy to it.", group.getName(), userLock.getLocker(), userID);
         ServerError err = new ServerError(errString);
         Audit.write(errString, 1005, userID, "failure", "");
         throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(new ApiResponse(err)).type("application/json").build());
      }
   }

   /**
    * Validates the group, captures a topology snapshot, requires this Node Manager to be present,
    * checks the group lock and audits the archive's properties. It then picks target hosts, saves
    * the archive locally first when this host is a target, and posts it to each remote Node
    * Manager on a target host. The first remote failure aborts the rest, and hosts already written
    * keep the archive. A purge timer is scheduled only after every target succeeded. Any failure
    * is audited and rethrown as a WebApplicationException whose message joins the underlying
    * errors.
    */
   @Path("/group/configuration/{groupID}")
   @ApiOperation("modify")
   @Summary("Upload a configuration (Deployment Archive) for a group of API Servers.")
   @Description("Called by the client application to upload a new configuration (Deployment Archive) to all hosts that run API Servers in the group that this configuration is destined for. This method must be called before the client can invoke the Configuration API in the API Servers (via Node Manager) to load the new configuration.")
   @POST
   @Consumes({"application/json"})
   @Produces({"application/json"})
   @ResponseCodes({@ResponseCode(Response.Status.NO_CONTENT), @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
   public Response replicateConfiguration(@PathParam("groupID") String groupID, @QueryParam("serviceID") List<String> serviceIDs, DeploymentArchive archive, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
      Trace.info("Headers in /group/configuration/{groupID} request: " + receivedHeaders);
      // Unknown groups get a 400 here, before any directory is built from the ID.
      checkGroupIDValid(groupID);
      String userID = ApiUtil.getUsername(receivedHeaders);
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("userID", userID);
      auditMeta.put("groupID", groupID);
      auditMeta.put("archiveID", archive.getId());
      // Grows through the method into one trace and audit line, for example "Replicating
      // configuration 'A', num bytes=2048 for group 'G1' Policy Props: [Name: p, ] Environment
      // Props: [...]". Manifest-Version keys are left out.
      String infoMsg = "Replicating configuration '" + archive.getId() + "', num bytes=" + archive.getData().length + " for group '";

      try {
         // Captured once, so every later lookup in this call uses the same topology version.
         Topology copyTopology = topology.get();
         Group group = copyTopology.getGroup(groupID);
         // Found by this process's own service ID. Its host ID later decides whether the archive
         // is written locally or only forwarded.
         Service localNodeManager = copyTopology.getService(com.fenlefen.dwe.Service.getInstance().getID());
         if (localNodeManager == null) {
            throw new IllegalArgumentException("Cannot replicate configuration, no '" + com.fenlefen.dwe.Service.getInstance().getID() + "' Node Manager found in topology.");
         }

         // Runs after the Node Manager check and before anything is written. A locked group fails
         // here with 401, which the catch below audits and rethrows unchanged.
         assertDeploymentPermission(group, userID);
         infoMsg = infoMsg + group.getName() + "' Policy Props: [";
         Map<String, String> pprops = archive.getPolicyProperties();

         for (String key : pprops.keySet()) {
            if (!key.equals("Manifest-Version")) {
               infoMsg = infoMsg + key + ": " + pprops.get(key) + ", ";
            }
         }

         infoMsg = infoMsg + "] Environment Props: [";
         Map<String, String> eprops = archive.getEnvironmentProperties();

         for (String key : eprops.keySet()) {
            if (!key.equals("Manifest-Version")) {
               infoMsg = infoMsg + key + ": " + eprops.get(key) + ", ";
            }
         }

         infoMsg = infoMsg + "]";
         Trace.info(infoMsg);
         Audit.write(infoMsg, 1003, userID, "success", "", auditMeta);
         // Selects target hosts. With serviceIDs [s1, s9], where s1 runs on h1 in the group and s9
         // on h5 outside it, hostIDs becomes {h1}. Unknown or out-of-group IDs are dropped
         // silently. If every ID is dropped, nothing is replicated, yet a purge is still scheduled
         // and 204 returned.
         Set<String> hostIDs = new HashSet<>();
         Set<String> groupHostIDs = group.getHostIds();
         if (serviceIDs != null && serviceIDs.size() != 0) {
            for (String serviceID : serviceIDs) {
               Service service = copyTopology.getService(serviceID);
               if (service != null && groupHostIDs.contains(service.getHostID())) {
                  hostIDs.add(service.getHostID());
               }
            }
         } else {
            // An absent or empty serviceID list targets every host of the group.
            hostIDs.addAll(groupHostIDs);
         }

         Collection<Service> nms = copyTopology.getServices(Topology.ServiceType.nodemanager);
         String localHostID = localNodeManager.getHostID();
         // The local write comes first, so a local failure stops the call before any remote host
         // receives the archive. Removing the local host from the set keeps the remote loop from
         // matching it.
         if (hostIDs.contains(localHostID)) {
            Trace.info("Replicating Deployment Archive on localhost '" + copyTopology.getHost(localHostID).getName() + "' [" + localHostID + "]");
            this.saveConfiguration(groupID, archive, userID);
            hostIDs.remove(localHostID);
         }

         // Leaves only remote Node Managers. The loop matches them to the remaining target hosts
         // by host ID, so each Node Manager on a target host gets its own POST.
         nms.remove(localNodeManager);

         for (Service nodeManager : nms) {
            String hostID = nodeManager.getHostID();
            if (hostIDs.contains(hostID)) {
               String remoteMsg = "Replicating Deployment Archive to remote host '" + copyTopology.getHost(hostID).getName() + "' [" + hostID + "]";
               Trace.info(remoteMsg);
               Audit.write(remoteMsg, 1003, userID, "success", "", auditMeta);
               // Posts to the route handled by nmInternalSaveConfiguration on the remote Node
               // Manager. ApiData carries the archive as the JSON body, and the caller's headers
               // are forwarded with a JSON content type.
               Response response = RouterService.getInstance().processServicePost(nodeManager.getId(), "api/deployment/local/configuration/" + groupID, null, new ApiData(archive), getRequestHeaders(receivedHeaders.getRequestHeaders(), "application/json"));
               // Only 204 counts as success; any other status, 200 included, is treated as a
               // failure for that host.
               if (response.getStatus() != 204) {
                  infoMsg = "Failed to upload configuration to remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId() + "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus();
                  HashMap<String, String> additionalMeta = new HashMap<>();
                  additionalMeta.put("remote_nodemanager_name", nodeManager.getName());
                  additionalMeta.put("remote_nodemanager", nodeManager.getId());
                  additionalMeta.putAll(auditMeta);
                  Audit.write(infoMsg, 1005, userID, "failure", "", additionalMeta);
                  // Throws, which skips the remaining hosts and the purge scheduling. Hosts
                  // written earlier in the loop keep the archive.
                  ApiUtil.throwWebApplicationException(response, infoMsg + ". Remote Node Manager error details: ");
               }
            }
         }

         // Reached only when every target host accepted the archive. purge acts only on an Admin
         // Node Manager.
         purge(groupID, copyTopology, receivedHeaders);
         infoMsg = "Replication of configuration '" + archive.getId() + "' for group '" + group.getName() + "' complete";
         Trace.info(infoMsg);
         Audit.write(infoMsg, 1002, userID, "success", "", auditMeta);
         return Response.noContent().build();
      } catch (Throwable e) {
         infoMsg = "Failed to upload a new configuration deployment archive. ";
         WebApplicationException wae;
         if (e instanceof WebApplicationException) {
            wae = (WebApplicationException)e;
            ApiResponse<?> r = (ApiResponse)wae.getResponse().getEntity();
            Iterator<ApiError> i = r.getErrors().iterator();

            while (i.hasNext()) {
               infoMsg = infoMsg + i.next().getMessage();
               if (i.hasNext()) {
                  infoMsg = infoMsg + "\n";
               }
            }
         } else {
            infoMsg = infoMsg + e.getMessage();
            wae = ApiUtil.createWebApplicationException(infoMsg);
         }

         Trace.error(infoMsg);
         Audit.write(infoMsg, 1005, userID, "failure", "", auditMeta);
         throw wae;
      }
   }

   /**
    * (Re)schedules the delayed purge for one group. It does nothing on a Node Manager that is not
    * the admin, because PurgeTask needs the whole domain's deployments to decide what is still
    * used.
    */
   private static void purge(String groupID, Topology copyTopology, HttpHeaders receivedHeaders) {
      Service localNodeManager = copyTopology.getService(com.fenlefen.dwe.Service.getInstance().getID());
      if (NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
         String timerKey = "PurgeTimer-" + groupID;
         // Cancelling the old timer restarts the countdown on each deployment. With a purge age of
         // 600 s, deployments at t=0 and t=300 s lead to a single purge run at about t=900 s.
         synchronized(outstandingPurgeTimers) {
            if (outstandingPurgeTimers.containsKey(timerKey)) {
               outstandingPurgeTimers.get(timerKey).cancel();
               Trace.debug("Reschedule '" + timerKey + "' timer task.");
            }

            // Each group timer is named by its key and owns one thread until cancelled.
            Timer purgeTimer = new Timer(timerKey);
            PurgeTask task = new PurgeTask(timerKey, localNodeManager, groupID, receivedHeaders);
            // Stored so that the task's run() can later tell whether the map still holds its own
            // timer or a newer one.
            task.timer = purgeTimer;
            // The delay is the purge age in seconds times 1000; an age of 600 gives 600000 ms.
            purgeTimer.schedule(task, NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs() * 1000);
            Trace.debug("'" + timerKey + "' timer task is scheduled to run in " + NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs() * 1000 + " ms");
            outstandingPurgeTimers.put(timerKey, purgeTimer);
         }
      }

   }

   /**
    * Cancels every timer in the map, whatever added it, so their threads end. The entries stay in
    * the map. A later purge() for a key cancels that old Timer again, which Timer allows, and
    * replaces the entry.
    */
   public void cancelPurge() {
      synchronized(outstandingPurgeTimers) {
         for (String key : outstandingPurgeTimers.keySet()) {
            Trace.debug("cancelling/releasing '" + key + "' purge timer.");
            outstandingPurgeTimers.get(key).cancel();
         }
      }

   }

   /**
    * DELETE target called by PurgeTask, directly on this host and routed to remote hosts. Each
    * Node Manager deletes on its own disk the group's archives that are not named in usedArchiveID
    * and are at least the purge age old. When no usedArchiveID is sent, JAX-RS injects an empty
    * list, so every archive old enough is removed.
    */
   @Path("/group/configuration/{groupID}")
   @ApiOperation("modify")
   @Summary("Delete a configuration")
   @Description("Delete a configuration (Deployment Archive) for a group of API Servers")
   @DELETE
   public Response nmInternalPurgeUnusedConfigurations(@PathParam("groupID") String groupID, @QueryParam("usedArchiveID") List<String> usedArchives, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("userID", userName);
      auditMeta.put("groupID", groupID);
      // The start entry is audited before validation, so even a rejected call leaves one.
      String infoMsg = "Starting purge of unused deployments for group '" + groupID + "'";
      Audit.write(infoMsg, 1008, userName, "success", "", auditMeta);
      Trace.info(infoMsg + "'...");

      try {
         // Inside the try, so an unknown group's 400 is audited by the WebApplicationException
         // handler below.
         checkGroupIDValid(groupID);
         // Maps groupID to archiveID to details; it supplies the timestamp used in the age test
         // below.
         Map<String, Map<String, LocalDeploymentArchiveDetails>> localArchives = LocalDeployments.getInstance().getDeploymentArchives();
         Collection<String> groupArchiveIDs = LocalDeployments.getInstance().getAllGroupDeploymentArchiveIDs(groupID);
         // The conf directory of the group on this host. A host that never received an archive for
         // the group answers 400 here, which PurgeTask only logs.
         File confDir = new File(Config.getVDir("VDISTDIR"), "groups");
         confDir = new File(confDir, groupID);
         confDir = new File(confDir, "conf");
         if (!confDir.exists()) {
            ApiError error = new ValidationError("Directory '" + confDir.toString() + "' does not exist");
            Trace.error(error.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type("application/json").build());
         }

         // Example with a purge age of 600 s: an unused archive stamped 700000 ms ago gives 700000
         // ≥ 600000 and is removed, while one stamped 500000 ms ago stays.
         for (String archiveID : groupArchiveIDs) {
            // Only archives that are no longer in use and older than the purge age are removed
            if (!usedArchives.contains(archiveID) && System.currentTimeMillis() - localArchives.get(groupID).get(archiveID).getTimestamp() >= NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs() * 1000) {
               // The record is dropped before the directory. If deletion then fails, the failure
               // is only traced and audited, the record is already gone, and the loop goes on to
               // the next archive.
               LocalDeployments.getInstance().removeDeploymentArchive(archiveID, groupID);
               File archiveDir = new File(confDir, archiveID);
               if (archiveDir.exists()) {
                  HashMap<String, String> additionalMeta = new HashMap<>();
                  additionalMeta.put("archiveID", archiveID);
                  additionalMeta.put("archiveDir", archiveDir.toString());
                  additionalMeta.putAll(auditMeta);

                  // Deletes the archive directory recursively through commons-io.
                  try {
                     FileUtils.deleteDirectory(archiveDir);
                     infoMsg = "Purged deployment archive '" + archiveDir.toString() + "' for group '" + groupID + "'";
                     Trace.info(infoMsg);
                     Audit.write(infoMsg, 1007, userName, "success", "", additionalMeta);
                  } catch (IOException e) {
                     infoMsg = "Deployment archive purge failed to delete '" + archiveDir.toString() + "'";
                     Trace.error(infoMsg);
                     Audit.write(infoMsg, 1006, userName, "failure", "", additionalMeta);
                     Trace.error(e);
                  }
               }
            }
         }
      } catch (WebApplicationException e) {
         Audit.write(infoMsg, 1006, userName, "failure", e.getMessage(), auditMeta);
         throw e;
      } catch (Exception e) {
         infoMsg = "Failed to purge unused deployments for group '" + groupID + "'.";
         Audit.write(infoMsg, 1006, userName, "failure", e.getMessage(), auditMeta);
         ServerError error = new ServerError(infoMsg + " Error=" + e.getClass().getName() + ":" + e.getMessage());
         Trace.error(error.getMessage());
         throw this.getError(new ApiResponse(error), null);
      }

      infoMsg = "Completed purge of unused deployments for group '" + groupID + "'.";
      Trace.info(infoMsg);
      Audit.write(infoMsg, 1009, userName, "success", "", auditMeta);
      return Response.noContent().build();
   }

   /**
    * Multipart variant of replicateConfiguration. It reads the "file" part into a
    * DeploymentArchive, replicates it through the same path, and returns the archive ID. Every
    * call writes a start and a completion audit entry, and a failure adds a third.
    */
   @Path("/group/configuration/file/{groupID}")
   @ApiOperation("modify")
   @Summary("Upload a configuration (Deployment Archive) file as multipart/form-data for a group of API Servers.")
   @Description("Called by the client application to upload a new configuration file (Deployment Archive) to all hosts that run API Servers in the group that this configuration is destined for. This method must be called before the client can invoke the Configuration API in the API Servers (via Node Manager) to load the new configuration.")
   @POST
   @Consumes({"multipart/form-data"})
   public Response replicateFileConfiguration(@PathParam("groupID") String groupID, @QueryParam("serviceID") List<String> serviceIDs, @QueryParam("CSRF-Token") @DefaultValue("") String csrfToken, @FormDataParam("file") InputStream file, @FormDataParam("file") FormDataContentDisposition fileDetail, @QueryParam("type") String type, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("groupID", groupID);
      String auditMsg = "Replicate deployment archive started";
      Audit.write(auditMsg, 1000, userName, "success", "", auditMeta);
      // Turned into "failure" by the catch, so the finally block audits the real outcome.
      String outcome = "success";

      try {
         checkGroupIDValid(groupID);
         // The upload's file name may be an RFC 2047 encoded word; decodeText returns plain text
         // unchanged.
         String fileName = fileDetail.getFileName();
         if (fileName != null) {
            fileName = MimeUtility.decodeText(fileName);
         }

         // Reads the whole stream; the archive ID reported back comes from the archive itself, not
         // from the file name.
         DeploymentArchive archive = new DeploymentArchive(file, fileName);
         this.replicateConfiguration(groupID, serviceIDs, archive, receivedHeaders);
         // Any non-null type switches the body to the HTML wrapper from getResponse; "?type=" with
         // an empty value counts as set.
         return getResponse(new ApiResponse(archive.getId()), type);
      } catch (Exception e) {
         String errMsg = "Fail to replicate deployment archive creating streamed file.";
         Audit.write(errMsg, 1011, userName, "failure", "", auditMeta);
         outcome = "failure";
         // Errors raised by replicateConfiguration pass through unchanged and keep their JSON
         // body, even when type is set.
         if (e instanceof WebApplicationException) {
            throw (WebApplicationException)e;
         }

         Trace.error(e);
         ServerError error = new ServerError(errMsg + " Error=" + e.getClass().getName() + ":" + e.getMessage());
         Trace.error(error.getMessage());
         throw this.getError(new ApiResponse(error), type);
      } finally {
         auditMsg = "Replicate deployment archive complete";
         Audit.write(auditMsg, 1002, userName, outcome, "", auditMeta);
      }
   }

   /**
    * Step 1 of a policy-plus-environment deployment. It writes the uploaded policy archive to
    * policy-archives/<id><extension> under the group's conf directory and returns its ID for use
    * as relatedPolicyArchiveID in step 2. A timer deletes the file after the purge age if step 2
    * never consumes it.
    */
   @Path("/group/configuration/file/policy/{groupID}")
   @ApiOperation("modify")
   @Summary("Upload a Policy Archive as multipart/form-data for a group of API Servers.")
   @Description("A client application may need to deploy a separate Policy Archive (.pol) and Environment Archive (.env) to a group of API Servers, e.g. a web-based application, as it cannot merge the .pol and .env to create a Deployment Archve (.fed) locally. For a .pol and .env deployment, the API method described here must be invoked as Step 1.The steps for deployment of a Policy Archive (.pol) and Environment Archive (.env) to a group of API Servers, (when the client application cannot merge the .pol and .env to create a .fed), are as follows:-Step 1: Upload the Policy Archive by invoking the method described here. The Node Manager copies the Policy Archive to its local disk. This method returns the id of the Policy Archive to the client application. The policy archive id must be passed in Step 2 of the .pol and .env deployment as the query string parameter relatedPolicyArchiveID.Step 2: Upload the Environment Archive, by invoking POST /api/deployment/group/configuration/file/environment/{groupID}. The Node Manager creates a merged Deployment Archive and replicates it to all hosts running API Servers in the group. This method returns the id of the Deployment Archive to the client application. The Deployment Archive id must be passed in Step 3 of the .pol and .env deployment.Step 3: Invoke the Configuration API method PUT /api/configuration?archiveId={archiveId} on each API Server in the group via the Routing API in the Node Manager to get the API Server to load the new configuration.")
   @POST
   @Consumes({"multipart/form-data"})
   public Response savePolicyArchive(@PathParam("groupID") String groupID, @FormDataParam("policyFile") InputStream policyFile, @QueryParam("CSRF-Token") @DefaultValue("") String csrfToken, @QueryParam("type") String type, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      String auditMsg = "Writing policy archive";
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("userID", userName);
      auditMeta.put("groupID", groupID);

      try {
         // The group is checked before its ID becomes part of the destination path.
         checkGroupIDValid(groupID);
         Audit.write(auditMsg, 1001, userName, "success", "", auditMeta);
         // Reads the whole upload; the ID returned to the client comes from this parsed archive.
         PolicyArchive policyArchive = new PolicyArchive(policyFile);
         File destinationDir = new File(Config.getVDir("VDISTDIR"), "groups");
         destinationDir = new File(destinationDir, groupID);
         destinationDir = new File(destinationDir, "conf");
         destinationDir = new File(destinationDir, "policy-archives");
         // The file is named from the archive's ID plus its own extension, which step 2 expects to
         // end in ".pol".
         String infoMsg = "Writing policy archive '" + policyArchive.getId() + "' to '" + new File(destinationDir, policyArchive.getId() + policyArchive.getFileExtension()) + "', num bytes=" + policyArchive.getData().length;
         Trace.info(infoMsg);
         auditMeta.put("policyArchiveID", policyArchive.getId());
         // Written before the purge timer is scheduled, so the timer always has a file to look
         // for.
         policyArchive.writeToArchiveFile(destinationDir);
         Audit.write(infoMsg, 1010, userName, "success", "", auditMeta);
         // Only an Admin Node Manager schedules this; the file stays until step 2 deletes it or
         // the timer fires.
         this.purgePolicyArchive(groupID, policyArchive.getId());
         ApiResponse<String> response = new ApiResponse(policyArchive.getId());
         // Serialized by getResponse; a non-null type wraps the JSON in HTML.
         return getResponse(response, type);
      } catch (WebApplicationException e) {
         Audit.write(auditMsg, 1001, userName, "failure", e.getMessage(), auditMeta);
         throw e;
      } catch (Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Fail to save policy archive created streamed file. Error=" + e.getClass().getName() + ":" + e.getMessage());
         Trace.error(error.getMessage());
         Audit.write(error.getMessage(), 1010, userName, "failure", "", auditMeta);
         throw this.getError(new ApiResponse(error), type);
      }
   }

   /**
    * Step 2 of the policy-plus-environment deployment. It reads the environment upload, loads the
    * policy archive saved in step 1 and deletes its file, then merges both with a passphrase into
    * a DeploymentArchive. The merged archive is replicated through replicateConfiguration, and its
    * ID, needed for step 3, is returned.
    */
   @Path("/group/configuration/file/environment/{groupID}")
   @ApiOperation("modify")
   @Summary("Upload an Environment Archive as multipart/form-data for a group of API Servers. This is merged with a related Policy Archive to create a Deployment Archive.")
   @Description("A client application may need to deploy a separate Policy Archive (.pol) and Environment Archive (.env) to a group of API Servers, e.g. a web-based application, as it cannot merge the .pol and .env to create a Deployment Archve (.fed) locally. For a .pol and .env deployment, the API method described here must be invoked as Step 2.The steps for deployment of a Policy Archive (.pol) and Environment Archive (.env) to a group of API Servers, (when the client application cannot merge the .pol and .env to create a .fed), are as follows:-Step 1: Upload the Policy Archive by invoking POST /api/deployment/group/configuration/file/policy/{groupID}. The Node Manager copies the Policy Archive to its local disk. This method returns the id of the Policy Archive to the client application. The policy archive id must be passed in Step 2 of the .pol and .env deployment as the query string parameter relatedPolicyArchiveID.Step 2: Upload the Environment Archive, by invoking the method described here. The Node Manager creates a merged Deployment Archive and replicates it to all hosts running API Servers in the group. This method returns the id of the Deployment Archive to the client application. The Deployment Archive id must be passed in Step 3 of the .pol and .env deployment.Step 3: Invoke the Configuration API method PUT /api/configuration?archiveId={archiveId} on each API Server in the group via the Routing API in the Node Manager to get the API Server to load the new configuration.")
   @POST
   @Consumes({"multipart/form-data"})
   public Response replicatePolicyAndEnvironmentArchives(@PathParam("groupID") String groupID, @QueryParam("relatedPolicyArchiveID") String relatedPolicyArchiveID, @QueryParam("serviceID") List<String> serviceIDs, @QueryParam("CSRF-Token") @DefaultValue("") String csrfToken, @QueryParam("type") String type, @FormDataParam("environmentFile") InputStream environmentFile, @FormDataParam("passphrase") @DefaultValue("") String passphrase, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("userID", userName);
      auditMeta.put("groupID", groupID);
      auditMeta.put("relatedPolicyArchiveID", relatedPolicyArchiveID);

      try {
         checkGroupIDValid(groupID);
         // The environment archive is read in full before the policy file is looked up.
         EnvironmentArchive environmentArchive = new EnvironmentArchive(environmentFile);
         Trace.info("Created environment archive '" + environmentArchive.getId() + "', num bytes=" + environmentArchive.getData().length);
         File policyArchiveFile = new File(Config.getVDir("VDISTDIR"), "groups");
         policyArchiveFile = new File(policyArchiveFile, groupID);
         policyArchiveFile = new File(policyArchiveFile, "conf");
         policyArchiveFile = new File(policyArchiveFile, "policy-archives");
         File policyArchivesDir = policyArchiveFile;
         // The ID becomes part of a file name, so the next check keeps it inside the
         // policy-archives directory. An ID like "../../x" resolves outside it and is rejected
         // with 400.
         policyArchiveFile = new File(policyArchiveFile, relatedPolicyArchiveID + ".pol");
         if (!isInsideDir(policyArchivesDir, policyArchiveFile)) {
            ApiError error = new ValidationError("Invalid policy archive ID : " + relatedPolicyArchiveID);
            Trace.error(error.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type("application/json").build());
         }

         // The file is deleted right after loading, before the merge and the replication. If a
         // later step fails, a retry with the same ID no longer finds the file. The delete's
         // boolean result is ignored.
         PolicyArchive policyArchive = new PolicyArchive(policyArchiveFile);
         policyArchiveFile.delete();
         // An empty form field, the default, selects the group's stored passphrase from the disk
         // instance manager; any other value is decoded with the base64 Decoder first.
         String fedPassphrase = passphrase.length() > 0 ? Decoder.decodeToString(passphrase) : diskInstanceManager.getGroupPassphrase(groupID);
         // The merged archive gets its own ID, which differs from both input IDs and is what step
         // 3 loads.
         DeploymentArchive deploymentArchive = new DeploymentArchive(policyArchive, environmentArchive, fedPassphrase);
         String infoMsg = "Created deployment archive '" + deploymentArchive.getId() + "', num bytes=" + deploymentArchive.getData().length + " by merging policy archive '" + policyArchive.getId() + "' and environment archive '" + environmentArchive.getId() + "'";
         Trace.info(infoMsg);
         auditMeta.put("deploymentArchiveID", deploymentArchive.getId());
         auditMeta.put("policyArchiveID", policyArchive.getId());
         // Replicates to the group's hosts, or to the hosts of the listed services, exactly as a
         // direct deployment upload does.
         this.replicateConfiguration(groupID, serviceIDs, deploymentArchive, receivedHeaders);
         Audit.write(infoMsg, 1012, userName, "success", "", auditMeta);
         ApiResponse<String> response = new ApiResponse(deploymentArchive.getId());
         return getResponse(response, type);
      } catch (WebApplicationException e) {
         Audit.write(e.getMessage(), 1013, userName, "failure", "", auditMeta);
         throw e;
      } catch (Exception e) {
         Trace.error(e);
         String errMsg = "Fail to replicate deployment archive created from policy and environment streamed files.";
         ServerError error = new ServerError(errMsg + " Error=" + e.getClass().getName() + ":" + e.getMessage());
         Trace.error(error.getMessage());
         Audit.write(errMsg, 1013, userName, "failure", "", auditMeta);
         throw this.getError(new ApiResponse(error), type);
      }
   }

   /**
    * Schedules a one-shot deletion of an uploaded policy archive, only on an Admin Node Manager.
    * Unlike purge(), an existing timer is left alone, so uploading the same policy archive ID
    * again does not delay its deletion. Each distinct ID gets its own key, timer and thread.
    */
   private void purgePolicyArchive(String groupID, String policyArchiveID) {
      if (TopologyResource.getInstance().isLocalNodeManagerAdmin()) {
         // Includes the policy archive ID, so timers for different uploads to the same group do
         // not replace each other.
         String timerKey = "PurgeTimerPolicy-" + groupID + ":" + policyArchiveID;
         synchronized(outstandingPurgeTimers) {
            if (!outstandingPurgeTimers.containsKey(timerKey)) {
               Timer policyPurgeTimer = new Timer(timerKey);
               TimerTask task = new PurgePolicyTask(timerKey, groupID, policyArchiveID);
               policyPurgeTimer.schedule(task, NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs() * 1000);
               Trace.debug("'" + timerKey + "' timer task is scheduled to run in " + NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs() * 1000 + " ms");
               outstandingPurgeTimers.put(timerKey, policyPurgeTimer);
               return;
            }

            Trace.debug("'" + timerKey + "' timer task is already scheduled");
            return;
         }
      }

   }

   /**
    * Route used by replicateConfiguration to deliver an archive to a remote Node Manager; it takes
    * the username from the forwarded headers and saves locally.
    */
   @Path("/local/configuration/{groupID}")
   @ApiOperation("modify")
   @Summary("Upload a new configuration (Deployment Archive) to all hosts that run API Servers in the group")
   @Description("Called by the client application to upload a new configuration (Deployment Archive) to all hosts that run API Servers in the group that this configuration is destined for. This method must be called before the client can invoke the Configuration API in the API Servers (via Node Manager) to load the new configuration.")
   @POST
   @Consumes({"application/json"})
   public Response nmInternalSaveConfiguration(@PathParam("groupID") String groupID, DeploymentArchive archive, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
      String username = ApiUtil.getUsername(receivedHeaders);
      return this.saveConfiguration(groupID, archive, username);
   }

   /**
    * Writes an archive to this host's disk and records it. It is reached directly for the local
    * host and through nmInternalSaveConfiguration for remote ones.
    */
   public Response saveConfiguration(String groupID, DeploymentArchive archive, String username) throws WebApplicationException {
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("groupID", groupID);
      auditMeta.put("archiveID", archive.getId());

      try {
         // The group ID is validated before it is used as a directory name.
         checkGroupIDValid(groupID);
         File destinationDir = new File(Config.getVDir("VDISTDIR"), "groups");
         destinationDir = new File(destinationDir, groupID);
         destinationDir = new File(destinationDir, "conf");
         Trace.info("Writing configuration '" + archive.getId() + "' to '" + destinationDir.toString() + "', num bytes=" + archive.getData().length);
         // Extraction comes before registration, so an IOException during extraction leaves no
         // LocalDeployments record behind and yields a 500.
         archive.extractContentToDir(destinationDir);
         // Recording the archive here gives the purge its timestamp for the age test.
         LocalDeployments.getInstance().addDeploymentArchive(archive, groupID);
         Audit.write("Writing configuration '" + archive.getId() + "' to '" + destinationDir.toString() + "', num bytes=" + archive.getData().length, 1014, username, "success", "", auditMeta);
         return Response.noContent().build();
      } catch (WebApplicationException e) {
         Audit.write(e.getMessage(), 1015, username, "failure", "", auditMeta);
         throw e;
      } catch (IOException e) {
         Trace.error(e);
         ServerError error = new ServerError("Failed to save deployment archive '" + archive.getId() + "' to disk. IO Error=" + e.getMessage());
         Trace.error(error.getMessage());
         Audit.write(error.getMessage(), 1015, username, "failure", "", auditMeta);
         throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
      }
   }

   /**
    * Fetches remote deployments only when this Node Manager is the admin; any other Node Manager
    * reports from its local records.
    */
   @Path("/domain/deployments")
   @ApiOperation("status_read")
   @Summary("Get the deployment information of all API Servers in the domain.")
   @Description("Get the deployment information of all API Servers in the domain.Note that the Deployment Archive id currently deployed to each instance is the Id value contained within the rootProperties for the instance, see example data below.")
   @GET
   @Produces({"application/json"})
   public ApiResponse<Map<String, Map<String, ServiceDeploymentArchiveDetails>>> _getDomainDeployments(@Context HttpHeaders receivedHeaders) {
      return this.getDomainDeployments(receivedHeaders, TopologyResource.getInstance().isLocalNodeManagerAdmin());
   }

   /**
    * Reduces each service's list to its first Loaded entry, for example [Pending B, Loaded A]
    * becomes A. A service with no Loaded entry is left out of its group's map, but the group
    * itself is kept, even when its map is empty.
    */
   public ApiResponse<Map<String, Map<String, ServiceDeploymentArchiveDetails>>> getDomainDeployments(HttpHeaders receivedHeaders, boolean fetchRemoteDeployments) {
      ApiResponse<Map<String, Map<String, List<ServiceDeploymentArchiveDetails>>>> apiResponse = this.getDomainDeploymentsWithPending(false, receivedHeaders, fetchRemoteDeployments);
      Map<String, Map<String, List<ServiceDeploymentArchiveDetails>>> deploymentsWithPending = (Map)apiResponse.getResult();
      // A null result means the helper caught an error; only the first error is passed on.
      if (deploymentsWithPending == null) {
         return new ApiResponse(apiResponse.getErrors().iterator().next());
      }
      Map<String, Map<String, ServiceDeploymentArchiveDetails>> toReturnDeployments = new HashMap<>();

      // Every group of the full listing appears in the reduced map, keyed the same way.
      for (String groupID : deploymentsWithPending.keySet()) {
         Map<String, List<ServiceDeploymentArchiveDetails>> groupDeployments = deploymentsWithPending.get(groupID);
         Map<String, ServiceDeploymentArchiveDetails> toReturnGroupDeployments = new HashMap<>();

         for (String serviceID : groupDeployments.keySet()) {
            List<ServiceDeploymentArchiveDetails> detailsList = groupDeployments.get(serviceID);

            // Only the loaded deployment of each service is reported
            for (ServiceDeploymentArchiveDetails details : detailsList) {
               if (details.getStatus() == ServiceDeploymentDetails.Status.Loaded) {
                  toReturnGroupDeployments.put(serviceID, details);
                  break;
               }
            }
         }

         toReturnDeployments.put(groupID, toReturnGroupDeployments);
      }

      // Audited only on success; the error path above returns before this line.
      String userName = ApiUtil.getUsername(receivedHeaders);
      Audit.write("Deployment data read by user '" + userName + "'", 1037, userName, "success", "");
      return new ApiResponse(toReturnDeployments);
   }

   /**
    * Read-only route that never resolves pending entries; it fetches remote deployments only when
    * this Node Manager is the admin.
    */
   @Path("/domain/deployments/withpending")
   @ApiOperation("status_read")
   @GET
   @Summary("Gets all details of all the deployed configurations in a domain")
   @Description("This method gets all details of all the deployed configurations in a domain including the configurations that are marked as pending, i.e. the deployment of the configuration is not yet complete. The actual configuration is not returned, only metadata relating to it.This method is called internally within the Node Manager, it is not actually invoked as a REST API call at all. (It may have been exposed as REST API for future proofing or is just no longer used!)While this is an internal type of method it would be OK for a customer to call, as it is only reading data.The swagger tool does not seems to show details of the object returned so I think its a bit useless in this case. This Map<String, Map<String, List ServiceDeploymentArchiveDetails seems to show up as an Object.")
   @Produces({"application/json"})
   public ApiResponse<Map<String, Map<String, List<ServiceDeploymentArchiveDetails>>>> nmInternalGetDomainDeploymentsWithPending(@Context HttpHeaders receivedHeaders) {
      return this.getDomainDeploymentsWithPending(false, receivedHeaders, TopologyResource.getInstance().isLocalNodeManagerAdmin());
   }

   /**
    * Builds groupID to serviceID to the list of deployment details. Local records come first, and
    * gateways without records get an "unknown" placeholder. When fetchRemoteDeployments is set,
    * each remote Node Manager's local view overwrites the entries for its gateways. Errors are
    * returned inside the ApiResponse, not thrown.
    */
   private ApiResponse<Map<String, Map<String, List<ServiceDeploymentArchiveDetails>>>> getDomainDeploymentsWithPending(boolean cleanupPending, HttpHeaders receivedHeaders, boolean fetchRemoteDeployments) {
      String outcome = "success";
      String additionalInfo = "";

      try {
         // One snapshot for the whole listing, so every group and service lookup below agrees.
         Topology copyTopology = topology.get();
         Map<String, Map<String, List<ServiceDeploymentArchiveDetails>>> domainDeployments = new HashMap<>();
         // Keyed by service ID; it holds every recorded deployment on this host, Pending ones
         // included.
         Map<String, List<ServiceDeploymentArchiveDetails>> localServiceDeployments = LocalDeployments.getInstance().listServiceDeploymentArchiveDetails(copyTopology, null);
         // Only PurgeTask passes cleanupPending=true. The list is re-read only when
         // checkPendingArchives reports a change.
         if (cleanupPending && this.checkPendingArchives(localServiceDeployments, receivedHeaders)) {
            localServiceDeployments = LocalDeployments.getInstance().listServiceDeploymentArchiveDetails(copyTopology, null);
         }

         // Only gateway groups get entries, and each gateway in them gets one, real or
         // placeholder.
         Collection<Group> gatewayGroups = copyTopology.getGroups(Topology.ServiceType.gateway);

         for (Group gatewayGroup : gatewayGroups) {
            Map<String, List<ServiceDeploymentArchiveDetails>> groupDeployments = new HashMap<>();
            domainDeployments.put(gatewayGroup.getId(), groupDeployments);
            Collection<Service> gateways = gatewayGroup.getServices();

            for (Service gateway : gateways) {
               if (localServiceDeployments.get(gateway.getId()) != null) {
                  groupDeployments.put(gateway.getId(), localServiceDeployments.get(gateway.getId()));
               } else {
                  // No local record for this gateway: report it as an unknown deployment
                  Map<String, String> rootProperties = new HashMap<>();
                  // A Timestamp of "0" and the Loaded status make getDomainDeployments report the
                  // placeholder, and they let PurgeTask see the unknown Id.
                  rootProperties.put("Id", UNKNOWN_DEPLOYMENT);
                  rootProperties.put("Timestamp", "0");
                  List<ServiceDeploymentArchiveDetails> unknownList = new ArrayList<>();
                  unknownList.add(new ServiceDeploymentArchiveDetails(rootProperties, Archive.getEmptyDefaultProperties(), Archive.getEmptyDefaultProperties(), "", 0L, ServiceDeploymentDetails.Status.Loaded));
                  groupDeployments.put(gateway.getId(), unknownList);
               }
            }
         }

         // On the admin, each remote Node Manager is asked for its own local view. A Node Manager
         // that fails or answers non-200 is skipped, so its gateways keep the placeholder.
         if (fetchRemoteDeployments) {
            Collection<Service> nms = copyTopology.getServices(Topology.ServiceType.nodemanager);
            Service localNodeManager = copyTopology.getService(com.fenlefen.dwe.Service.getInstance().getID());
            // Removing this Node Manager keeps the loop from asking itself over the router.
            nms.remove(localNodeManager);

            for (Service nodeManager : nms) {
               // cleanupPending is passed through, so a purge makes every remote Node Manager
               // resolve its own pending entries too. Null headers are forwarded as none.
               Response response = RouterService.getInstance().processServiceGet(nodeManager.getId(), "api/deployment/local/deployments", "cleanupPending=" + cleanupPending, receivedHeaders != null ? getRequestHeaders(receivedHeaders.getRequestHeaders(), null) : null);
               // A non-200 answer is skipped silently; the catch below only covers failures in
               // reading a 200 answer.
               if (response.getStatus() == 200) {
                  try {
                     Map<String, List<ServiceDeploymentArchiveDetails>> remoteDeployments = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<Map<String, List<ServiceDeploymentArchiveDetails>>>>() {
                     }, Map.class);
                     // A 200 answer without a result is turned into an exception carrying the
                     // remote errors, so that the catch below logs it.
                     if (remoteDeployments == null) {
                        throw new RuntimeException(ApiUtil.getRemoteErrors(response));
                     }

                     for (String gatewayId : remoteDeployments.keySet()) {
                        // Remote entries replace the local or placeholder entry for each gateway;
                        // gateways that belong to no group are ignored.
                        Group group = copyTopology.getGroupForService(gatewayId);
                        if (group != null) {
                           String groupID = group.getId();
                           Map<String, List<ServiceDeploymentArchiveDetails>> groupDeployments = domainDeployments.get(groupID);
                           groupDeployments.put(gatewayId, remoteDeployments.get(gatewayId));
                        }
                     }
                  } catch (Exception e) {
                     // One failing Node Manager does not fail the listing; its gateways keep
                     // whatever entry was built locally.
                     Trace.error("Fail to get deployments from remote Node Manager '" + nodeManager.getName() + "'", e);
                  }
               }
            }
         }

         return new ApiResponse(domainDeployments);
      } catch (Exception e) {
         outcome = "failure";
         additionalInfo = "Failed to get deployments. " + e.getMessage();
         ServerError error = new ServerError(additionalInfo);
         Trace.error(error.getMessage(), e);
         return new ApiResponse(error);
      } finally {
         String userName = ApiUtil.getUsername(receivedHeaders);
         Audit.write("Deployment data with pending read by user '" + userName + "'", 1041, userName, outcome, additionalInfo);
      }
   }

   /**
    * Route that an Admin Node Manager calls on each remote one while building the domain view. It
    * returns this host's records per service and, when asked, resolves pending entries first.
    */
   @Path("/local/deployments")
   @ApiOperation("modify")
   @GET
   @Summary("Returns all details of all the deployed configurations on that local host")
   @Description("This method is called by an Admin Node Manager on a remote Node Manager. It returns all details of all the deployed configurations on that local host. The actual configuration is not returned, only metadata relating to it.While this is an internal type of method it would be OK for a customer to call, as it is only reading data.The swagger tools does not seems to show details of the object returned so I think its a bit useless in this case. This Map<String, List ServiceDeploymentArchiveDetails seems to show up as an Object.")
   @Produces({"application/json"})
   public ApiResponse<Map<String, List<ServiceDeploymentArchiveDetails>>> nmInternalGetLocalDeployments(@QueryParam("cleanupPending") @DefaultValue("false") boolean cleanupPending, @Context HttpHeaders receivedHeaders) {
      String userName = ApiUtil.getUsername(receivedHeaders);

      try {
         Topology copyTopology = topology.get();
         Map<String, List<ServiceDeploymentArchiveDetails>> localServiceDeployments = LocalDeployments.getInstance().listServiceDeploymentArchiveDetails(copyTopology, null);
         // Does the same pending cleanup as the local part of getDomainDeploymentsWithPending,
         // triggered by the admin's cleanupPending=true query.
         if (cleanupPending && this.checkPendingArchives(localServiceDeployments, receivedHeaders)) {
            localServiceDeployments = LocalDeployments.getInstance().listServiceDeploymentArchiveDetails(copyTopology, null);
         }

         Audit.write("Local deployment data read by user '" + userName + "'", 1042, userName, "success", "");
         return new ApiResponse(localServiceDeployments);
      } catch (Exception e) {
         ServerError error = new ServerError("Failed to get local deployments. " + e.getMessage());
         Trace.error(error.getMessage(), e);
         Audit.write(error.getMessage(), 1042, userName, "failure", "");
         return new ApiResponse(error);
      }
   }

   /**
    * Resolves services that still have a Pending record. It asks each one's gateway, through a
    * routed GET to api/configuration/archiveId, which archive it has loaded and records that ID as
    * Loaded. It returns true if any record changed, so the caller can list again.
    */
   private boolean checkPendingArchives(Map<String, List<ServiceDeploymentArchiveDetails>> localDeployments, HttpHeaders receivedHeaders) {
      boolean updatedLocalDeployments = false;

      for (String serviceID : localDeployments.keySet()) {
         List<ServiceDeploymentArchiveDetails> detailsList = localDeployments.get(serviceID);
         // Services that have only Loaded entries never cause a gateway call.
         boolean hasPending = false;

         for (ServiceDeploymentArchiveDetails details : detailsList) {
            if (details.getStatus() == ServiceDeploymentDetails.Status.Pending) {
               hasPending = true;
               break;
            }
         }

         // One gateway query per service with at least one Pending entry.
         if (hasPending) {
            // Ask the gateway which archive it currently has loaded
            String path = "api/configuration/archiveId";
            // Routed to the gateway service itself; its configuration API reports the active
            // archive ID.
            Response response = RouterService.getInstance().processServiceGet(serviceID, path, null, receivedHeaders != null ? getRequestHeaders(receivedHeaders.getRequestHeaders(), null) : null);
            if (response.getStatus() == 200) {
               try {
                  String activeArchiveID = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<String>>() {
                  }, String.class);
                  Trace.info("Service [" + serviceID + "] had Pending archives, it now has archive '" + activeArchiveID + "' loaded");
                  // Records the ID the gateway reports, which may differ from the pending one. The
                  // username is "bootstrap" when no headers were supplied.
                  LocalDeployments.getInstance().addServiceDeployment(serviceID, receivedHeaders != null ? ApiUtil.getUsername(receivedHeaders) : "bootstrap", activeArchiveID, ServiceDeploymentDetails.Status.Loaded);
                  updatedLocalDeployments = true;
                  continue;
               } catch (IOException e) {
                  Trace.error(e);
                  // A failure to read the answer leaves the service Pending and skips the failure
                  // trace below.
                  continue;
               }
            }

            // Reached for non-200 answers; the service keeps its Pending record until a later
            // check.
            Trace.info("Service [" + serviceID + "] has Pending archives, failed to get currently deployed archiveID");
         }
      }

      return updatedLocalDeployments;
   }

   /**
    * Download endpoint for a full deployment archive. It audits the read and delegates to
    * getArchive with the DeploymentArchive type.
    */
   @Path("/archive/{groupID}/{archiveID}")
   @ApiOperation("config_read")
   @Summary("Download a Deployment Archive.")
   @Description("Get a deployment archive. The archive must be deployed to at least one API Server in the domain.")
   @GET
   @Produces({"application/json"})
   public ApiResponse<Archive> getDeploymentArchive(@PathParam("groupID") String groupID, @PathParam("archiveID") @ValidArchiveId String archiveID, @QueryParam("local") @DefaultValue("false") boolean local, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      String auditMsg = "Deployment Archive '" + archiveID + "' for Group '" + groupID + "' read by '" + userName;

      try {
         checkGroupIDValid(groupID);
         // The request's relative path is passed along so that a remote Node Manager can be asked
         // the same question with local=true.
         ApiResponse<Archive> response = this.getArchive(groupID, archiveID, local, receivedHeaders, new TypeReference<ApiResponse<DeploymentArchive>>() {
         }, DeploymentArchive.class, uriInfo.getPath());
         Audit.write(auditMsg, 1040, userName, "success", "");
         return response;
      } catch (WebApplicationException e) {
         Audit.write(auditMsg, 1040, userName, "failure", e.getMessage());
         throw e;
      }
   }

   /**
    * Same flow as getDeploymentArchive but returns only the policy part, read from the deployed
    * archive's directory, with its own audit code.
    */
   @Path("/archive/policy/{groupID}/{archiveID}")
   @ApiOperation("config_read")
   @Summary("Download a Policy Archive.")
   @Description("Get a Policy Archive from a deployed Deployment Archive. The Deployment Archive must be deployed to at least one API Server in the domain.")
   @GET
   @Produces({"application/json"})
   public ApiResponse<Archive> getPolicyArchive(@PathParam("groupID") String groupID, @PathParam("archiveID") @ValidArchiveId String archiveID, @QueryParam("local") @DefaultValue("false") boolean local, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      String auditMsg = "Policy Archive with ID '" + archiveID + "' on Group '" + groupID + "' read by '" + userName;

      try {
         checkGroupIDValid(groupID);
         ApiResponse<Archive> response = this.getArchive(groupID, archiveID, local, receivedHeaders, new TypeReference<ApiResponse<PolicyArchive>>() {
         }, PolicyArchive.class, uriInfo.getPath());
         Audit.write(auditMsg, 1038, userName, "success", "");
         return response;
      } catch (WebApplicationException e) {
         Audit.write(auditMsg, 1038, userName, "failure", e.getMessage());
         throw e;
      }
   }

   /**
    * Same flow as getDeploymentArchive but returns only the environment part of the deployed
    * archive.
    */
   @Path("/archive/environment/{groupID}/{archiveID}")
   @ApiOperation("config_read")
   @Summary("Download an Environment Archive.")
   @Description("Get an Environment Archive from a deployed Deployment Archive. The Deployment Archive must be deployed to at least one API Server in the domain")
   @GET
   @Produces({"application/json"})
   public ApiResponse<Archive> getEnvironmentArchive(@PathParam("groupID") String groupID, @PathParam("archiveID") @ValidArchiveId String archiveID, @QueryParam("local") @DefaultValue("false") boolean local, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      String auditMsg = "Environment Archive with ID '" + archiveID + "' on Group '" + groupID + "' read by '" + userName;

      try {
         checkGroupIDValid(groupID);
         ApiResponse<Archive> response = this.getArchive(groupID, archiveID, local, receivedHeaders, new TypeReference<ApiResponse<EnvironmentArchive>>() {
         }, EnvironmentArchive.class, uriInfo.getPath());
         Audit.write(auditMsg, 1039, userName, "success", "");
         return response;
      } catch (WebApplicationException e) {
         Audit.write(auditMsg, 1039, userName, "failure", e.getMessage());
         throw e;
      }
   }

   /**
    * Finds the hosts whose gateways have archiveID loaded in the group. It loads from this disk if
    * this host is one of them or local is set. Otherwise an Admin Node Manager fetches from a
    * remote host, and any other Node Manager fails with 500. Only Loaded entries count, so an
    * archive that is on disk but loaded nowhere is found only with local=true.
    */
   public static ApiResponse<Archive> getArchive(Topology copyTopology, String groupID, String archiveID, boolean local, HttpHeaders receivedHeaders, TypeReference<?> typeRef, Class<? extends Archive> archiveTypeClass, String path) throws WebApplicationException {
      String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
      Service localNodeManager = copyTopology.getService(localNodeManagerId);
      Collection<String> hostIDsWithArchiveForGroup = new ArrayList<>();
      // Remote deployments are included only on an Admin Node Manager, which is also the only kind
      // that may forward below.
      Map<String, ServiceDeploymentArchiveDetails> groupDeployments = getDomainDeploymentsForGroup(groupID, receivedHeaders, NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager());
      // A group missing from the listing skips straight to the 500 at the end.
      if (groupDeployments != null) {
         for (String serviceID : groupDeployments.keySet()) {
            ServiceDeploymentArchiveDetails archiveDetails = groupDeployments.get(serviceID);
            // Example: s1 on h1 loaded A and s2 on h2 loaded B; a request for A gives [h1]. A host
            // with several gateways that loaded A appears once per gateway.
            if (archiveDetails.getRootProperties().get("Id").equals(archiveID)) {
               String hostID = copyTopology.getService(serviceID).getHostID();
               hostIDsWithArchiveForGroup.add(hostID);
            }
         }

         // This host's ID, taken from the local Node Manager's host.
         Host localhost = copyTopology.getHost(localNodeManager.getHostID());
         // local=true loads from this disk without consulting the list. Remote Node Managers are
         // called with local=true, so they never forward again.
         if (hostIDsWithArchiveForGroup.contains(localhost.getId()) || local) {
            return getLocalArchiveForGroup(groupID, archiveID, archiveTypeClass);
         }

         // Forwarding is reserved to the admin; on other Node Managers the method falls through to
         // the 500.
         if (NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
            return getRemoteArchiveForGroup(groupID, archiveID, hostIDsWithArchiveForGroup, copyTopology, receivedHeaders, typeRef, archiveTypeClass, path);
         }
      }

      // Reached when the group has no deployments, or when no known host has the archive and this
      // Node Manager cannot forward.
      ServerError error = new ServerError("Node manager failed to load deployment archive '" + archiveID + "' for group '" + groupID + "' from disk.");
      Trace.error(error.getMessage());
      throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
   }

   /**
    * Uses the calling thread's current topology copy.
    */
   public ApiResponse<Archive> getArchive(String groupID, String archiveID, boolean local, HttpHeaders receivedHeaders, TypeReference<?> typeRef, Class<? extends Archive> archiveTypeClass, String path) throws WebApplicationException {
      return getArchive(topology.get(), groupID, archiveID, local, receivedHeaders, typeRef, archiveTypeClass, path);
   }

   /**
    * Wraps loadLocalArchive and turns any failure, IO or entity store, into a 500 that names the
    * archive and group.
    */
   public static ApiResponse<Archive> getLocalArchiveForGroup(String groupID, String archiveID, Class<? extends Archive> archiveTypeClass) throws WebApplicationException {
      Trace.info("Get archive '" + archiveID + "' locally");

      try {
         return new ApiResponse(loadLocalArchive(groupID, archiveID, archiveTypeClass));
      } catch (Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Node manager failed to load deployment archive '" + archiveID + "' for group '" + groupID + "' from disk.");
         Trace.error(error.getMessage());
         throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
      }
   }

   /**
    * Tries each candidate host in order and returns the first successful answer. For each host it
    * calls the first Node Manager found there with the same relative path and local=true. Failures
    * are logged and the next host is tried; when none succeeds, or the list is empty, it answers
    * 400.
    */
   public static ApiResponse<Archive> getRemoteArchiveForGroup(String groupID, String archiveID, Collection<String> hostsWithArchive, Topology copyTopology, HttpHeaders receivedHeaders, TypeReference<?> typeRef, Class<? extends Archive> archiveTypeClass, String apipath) throws WebApplicationException {
      for (String hostID : hostsWithArchive) {
         try {
            Collection<Service> remoteNodeManagers = copyTopology.getServicesOnHost(hostID, Topology.ServiceType.nodemanager);
            // Hosts without a Node Manager are skipped without a log line.
            if (remoteNodeManagers != null && remoteNodeManagers.size() != 0) {
               Service remoteNodeManager = remoteNodeManagers.iterator().next();
               Trace.info("Call remote Node Manager '" + remoteNodeManager.getName() + "' to get archive '" + archiveID + "'");
               // Replays the original relative path under "api/"; local=true replaces any original
               // query so the remote side reads from its own disk.
               Response response = RouterService.getInstance().processServiceGet(remoteNodeManager.getId(), "api/" + apipath, "local=true", receivedHeaders != null ? getRequestHeaders(receivedHeaders.getRequestHeaders(), null) : null);
               // Any non-200 becomes a WebApplicationException that carries the remote error
               // details, caught below.
               if (response.getStatus() != 200) {
                  ApiUtil.throwWebApplicationException(response, "Failed to get archive '" + archiveID + "' from remote Node Manager '" + remoteNodeManager.getName() + "' '" + remoteNodeManager.getId() + "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". Remote Node Manager error details: ");
               }

               // The first host that answers decides the result; the later hosts are not
               // contacted.
               return (ApiResponse<Archive>)readRemoteApiResponse(response, typeRef, archiveTypeClass);
            }
         } catch (WebApplicationException e) {
            Trace.error(e);
            Trace.error("Fail to get DeploymentArchive from Node Manager on '" + hostID + "', try next Node Manager");
         }
      }

      // 400 rather than 500, as no reachable Node Manager reported having the archive.
      ApiError error = new ValidationError("Cannot find a node manager with archive '" + archiveID + "' for group '" + groupID + "' in domain");
      Trace.error(error.getMessage());
      throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type("application/json").build());
   }

   /**
    * Returns the deployment archive currently recorded for one gateway, from this disk or from the
    * Node Manager on the gateway's host.
    */
   @Path("/archive/service/{serviceID}")
   @ApiOperation("config_read")
   @Summary("Download the Deployment Archive deployed to an API Server.")
   @Description("Get the Deployment Archive currently deployed to an API Server.")
   @GET
   @Produces({"application/json"})
   public ApiResponse<Archive> getDeploymentArchiveForService(@PathParam("serviceID") String serviceID, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws WebApplicationException {
      return this.getArchiveForService(serviceID, receivedHeaders, new TypeReference<ApiResponse<DeploymentArchive>>() {
      }, DeploymentArchive.class, uriInfo.getPath());
   }

   /**
    * Programmatic variant; the fixed path "deployment/archive/service/<id>" matches the JAX-RS
    * route above, so a remote Node Manager handles it with the same method.
    */
   public ApiResponse<Archive> getDeploymentArchiveForService(String serviceID, HttpHeaders receivedHeaders) throws WebApplicationException {
      return this.getArchiveForService(serviceID, receivedHeaders, new TypeReference<ApiResponse<DeploymentArchive>>() {
      }, DeploymentArchive.class, "deployment/archive/service/" + serviceID);
   }

   /**
    * Policy-part variant of the per-service download.
    */
   @Path("/archive/policy/service/{serviceID}")
   @ApiOperation("config_read")
   @Summary("Download the Policy Archive deployed to an API Server.")
   @Description("SGet the Policy Archive currently deployed to an API Server.")
   @GET
   @Produces({"application/json"})
   public ApiResponse<Archive> getPolicyArchiveForService(@PathParam("serviceID") String serviceID, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws WebApplicationException {
      return this.getArchiveForService(serviceID, receivedHeaders, new TypeReference<ApiResponse<PolicyArchive>>() {
      }, PolicyArchive.class, uriInfo.getPath());
   }

   /**
    * Environment-part variant of the per-service download.
    */
   @Path("/archive/environment/service/{serviceID}")
   @ApiOperation("config_read")
   @Summary("Download the Environment Archive deployed to an API Server.")
   @Description("Get the Environment Archive currently deployed to an API Server.")
   @GET
   @Produces({"application/json"})
   public ApiResponse<Archive> getEnvironmentArchiveForService(@PathParam("serviceID") String serviceID, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws WebApplicationException {
      return this.getArchiveForService(serviceID, receivedHeaders, new TypeReference<ApiResponse<EnvironmentArchive>>() {
      }, EnvironmentArchive.class, uriInfo.getPath());
   }

   /**
    * Unknown services get 404. Otherwise the read is audited, and a gateway on this host is served
    * from the archive ID in LocalDeployments. For a gateway on a remote host the same path is
    * forwarded to that host's Node Manager, which then takes the local branch.
    */
   private ApiResponse<Archive> getArchiveForService(String serviceID, HttpHeaders receivedHeaders, TypeReference<?> typeRef, Class<? extends Archive> archiveTypeClass, String path) throws WebApplicationException {
      Topology copyTopology = topology.get();
      Service gateway = copyTopology.getService(serviceID);
      // Checked first; the audit entry below is written only for services that exist.
      if (gateway == null) {
         ApiError error = new ValidationError("Service '" + serviceID + "' does not exist");
         Trace.error(error.getMessage());
         throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(new ApiResponse(error)).type("application/json").build());
      } else {
         HashMap<String, String> auditMeta = new HashMap<>();
         auditMeta.put("serviceID", gateway.getId());
         String username = ApiUtil.getUsername(receivedHeaders);
         Audit.write("Configuration details for Service '" + gateway.getName() + "' read by '" + username + "'", 1040, username, "success", "", auditMeta);
         // The group decides which group's conf directory holds the archive.
         String groupID = copyTopology.getGroupForService(serviceID).getId();
         // A gateway whose host counts as local is read from this disk; any other is forwarded.
         if (!TopologyUtil.isRemoteHost(copyTopology.getHost(gateway.getHostID()), copyTopology)) {
            // The recorded ID for this gateway; it may come from a Pending record, depending on
            // LocalDeployments.
            String archiveID = LocalDeployments.getInstance().getDeploymentArchiveIDForService(serviceID);
            // A gateway on this host with no record gives 400, not 404.
            if (archiveID == null) {
               ApiError error = new ValidationError("No deployment details cached for gateway '" + gateway.getName() + "' '" + gateway.getId() + "' in domain");
               Trace.error(error.getMessage());
               throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type("application/json").build());
            } else {
               try {
                  return new ApiResponse(loadLocalArchive(groupID, archiveID, archiveTypeClass));
               } catch (Exception e) {
                  Trace.error(e);
                  ServerError error = new ServerError("Failed to get archive for service '" + gateway.getName() + "' '" + serviceID + "'. IO Error=" + e.getMessage());
                  Trace.error(error.getMessage());
                  throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
               }
            }
         } else {
            // No catch here, so remote failures keep the status and message built by
            // getRemoteApiResponse.
            return (ApiResponse<Archive>)getRemoteApiResponse(copyTopology, gateway, receivedHeaders, path, typeRef, archiveTypeClass);
         }
      }
   }

   /**
    * Loads the deployment archive through getArchive, local or remote, opens its entity store and
    * returns the environmentalized entities found there. Failures other than
    * WebApplicationException become a 500.
    */
   @Path("/envsettings/{groupID}/{archiveID}")
   @ApiOperation("config_read")
   @Summary("Download an Environment Archive.")
   @Description("Get the environmentalized settings for a Deployment Archive.")
   @GET
   @Produces({"application/json"})
   public ApiResponse<EnvironmentalizedEntities> getEnvSettings(@PathParam("groupID") String groupID, @PathParam("archiveID") @ValidArchiveId String archiveID, @QueryParam("local") @DefaultValue("false") boolean local, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      String auditMsg = "Enviroment settings for archive '" + archiveID + "' in Group '" + groupID + "' read by '" + userName;

      try {
         checkGroupIDValid(groupID);
         // Only the archive result is used; getArchive throws instead of returning an error
         // response.
         Archive archive = this.getArchive(groupID, archiveID, local, receivedHeaders, new TypeReference<ApiResponse<DeploymentArchive>>() {
         }, DeploymentArchive.class, uriInfo.getPath()).getResult();
         // The entity store comes from the loaded archive; EnvironmentSettings reads the
         // environmentalized settings from it.
         EntityStore store = archive.getEntityStore();
         IEnvironmentSettings envSettings = new EnvironmentSettings(store);
         Audit.write(auditMsg, 1043, userName, "success", "");
         return new ApiResponse(envSettings.getEnvSettings());
      } catch (WebApplicationException e) {
         Audit.write(auditMsg, 1043, userName, "failure", e.getMessage());
         throw e;
      } catch (Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Failed to get env settings for groupID '" + groupID + "' archiveID '" + archiveID + "'. Error: " + e.getMessage());
         Trace.error(error.getMessage());
         Audit.write(auditMsg, 1043, userName, "failure", error.getMessage());
         throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
      }
   }

   /**
    * For a gateway on a remote host, the whole request is forwarded, so the remote Node Manager
    * computes the settings and only the result crosses the network. For a local gateway, the
    * archive is loaded here and the settings are computed from it.
    */
   @Path("/envsettings/service/{serviceID}")
   @ApiOperation("config_read")
   @Summary("Download the Deployment Archive deployed to an API Server.")
   @Description("Get the environmentalized settings for an API Server.")
   @GET
   @Produces({"application/json"})
   public ApiResponse<EnvironmentalizedEntities> getEnvSettingsForService(@PathParam("serviceID") String serviceID, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      String auditMsg = "Enviroment settings for Service with ID '" + serviceID + "' read by '" + userName;

      try {
         Topology copyTopology = topology.get();
         Service gateway = copyTopology.getService(serviceID);
         if (gateway == null) {
            ApiError error = new ValidationError("Service '" + serviceID + "' does not exist");
            Trace.error(error.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(new ApiResponse(error)).type("application/json").build());
         } else if (TopologyUtil.isRemoteHost(copyTopology.getHost(gateway.getHostID()), copyTopology)) {
            // The relative path of this request is replayed, so the remote side runs this same
            // method and takes the local branch.
            ApiResponse<EnvironmentalizedEntities> envSettings = (ApiResponse<EnvironmentalizedEntities>)getRemoteApiResponse(copyTopology, gateway, receivedHeaders, uriInfo.getPath(), new TypeReference<ApiResponse<EnvironmentalizedEntities>>() {
            }, EnvironmentalizedEntities.class);
            Audit.write(auditMsg, 1043, userName, "success", "");
            return envSettings;
         } else {
            // getArchiveForService audits the read with its own code, in addition to the entry
            // below.
            Archive archive = this.getArchiveForService(serviceID, receivedHeaders, new TypeReference<ApiResponse<DeploymentArchive>>() {
            }, DeploymentArchive.class, uriInfo.getPath()).getResult();
            EntityStore store = archive.getEntityStore();
            IEnvironmentSettings envSettings = new EnvironmentSettings(store);
            Audit.write(auditMsg, 1043, userName, "success", "");
            return new ApiResponse(envSettings.getEnvSettings());
         }
      } catch (WebApplicationException e) {
         Audit.write(auditMsg, 1043, userName, "failure", e.getMessage());
         throw e;
      } catch (Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Failed to get env settings for serviceID '" + serviceID + "'. Error: " + e.getMessage());
         Trace.error(error.getMessage());
         Audit.write(auditMsg, 1043, userName, "failure", error.getMessage());
         throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
      }
   }

   /**
    * Runs on the Admin Node Manager only. It validates the group, the admin role and the
    * passphrase policy, and refuses while any gateway of the group has a Pending deployment. It
    * then sends the change to every other Node Manager and applies it locally last. A remote
    * failure stops the loop, and Node Managers already updated keep the new passphrase.
    */
   @Path("/passphrase/group/{groupID}")
   @ApiOperation("modify")
   @Summary("Update the passphrase for a group's Deployment Archives.")
   @Description("This method updates the passphrase for a group's Deployment Archives.This method is called on the Admin Node Manager which ensures that the passphrase is updated for all archives for the group on all hosts. It ensures that the group.xml secret is updated on all hosts. It also ensures that the certs.xml is encrypted with the new passphrase for all API Server instances.")
   @PUT
   @Consumes({"application/json"})
   @Produces({"application/json"})
   public Response updateGroupPassphrase(@PathParam("groupID") String groupID, UpdatePassphraseRequestBody requestBody, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      String auditMsg = "User '" + userName + "' updating group passphrase for '" + groupID + "'";
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("userID", userName);
      auditMeta.put("groupID", groupID);

      // Validation failures are audited with the failure code before the exception leaves.
      try {
         checkGroupIDValid(groupID);
      } catch (WebApplicationException e) {
         Audit.write(auditMsg, 1017, userName, "failure", e.getMessage(), auditMeta);
         throw e;
      }

      Topology copyTopology = topology.get();
      Service localNodeManager = copyTopology.getService(com.fenlefen.dwe.Service.getInstance().getID());
      // Checked through the topology certificate; a non-admin caller gets 400.
      if (!NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
         ApiError error = new ValidationError("Must be Admin Node Manager");
         Trace.error(error.getMessage());
         Audit.write(auditMsg, 1017, userName, "failure", error.getMessage(), auditMeta);
         throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type("application/json").build());
      }

      // Policy checks run before any host is touched, so a rejected passphrase changes nothing
      // anywhere.
      try {
         validateGroupPassphrasePolicy(groupID, requestBody.oldPassphrase, requestBody.newPassphrase);
      } catch (GeneralSecurityException gse) {
         String errorMessage = String.format("Failed to validate passphrase against the passphrase policy for %s. Error: %s", groupID, gse.getMessage());
         ServerError error = new ServerError(errorMessage);
         Trace.error(error.getMessage());
         Audit.write(String.format("Passphrase update attempt for '%s' failed", groupID), 1017, userName, "failure", errorMessage, auditMeta);
         throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type("application/json").build());
      }

      // Listing without pending cleanup; on the admin it includes the remote Node Managers' views.
      Map<String, Map<String, List<ServiceDeploymentArchiveDetails>>> domainDeployments = (Map)getInstance().nmInternalGetDomainDeploymentsWithPending(receivedHeaders).getResult();
      Map<String, List<ServiceDeploymentArchiveDetails>> groupDeployments = domainDeployments.get(groupID);
      // Any Pending entry in any service blocks the change. Example: s1 [Loaded A] and s2 [Pending
      // B] gives 400.
      if (groupDeployments != null && !groupDeployments.values().stream().flatMap(Collection::stream).filter(sdad -> sdad.getStatus() == ServiceDeploymentDetails.Status.Pending).collect(Collectors.toList()).isEmpty()) {
         ApiError error = new ValidationError("Cannot change group passphrase while group has a Pending deployment");
         Trace.error(error.getMessage());
         Audit.write(auditMsg, 1017, userName, "failure", error.getMessage(), auditMeta);
         throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type("application/json").build());
      }

      // Every other Node Manager is called, including those on hosts without gateways of this
      // group.
      Collection<Service> nodemanagers = copyTopology.getServices(Topology.ServiceType.nodemanager);
      nodemanagers.remove(localNodeManager);
      Audit.write(auditMsg, 1016, userName, "success", "", auditMeta);
      Group group = copyTopology.getGroup(groupID);

      for (Service nodeManager : nodemanagers) {
         String hostID = nodeManager.getHostID();
         // Routed to nmInternalUpdateLocalGroupPassphrase on the remote side, with the old and new
         // passphrases in the body.
         Response response = RouterService.getInstance().processServicePut(nodeManager.getId(), "api/deployment/passphrase/local/group/" + groupID, "", new ApiData(requestBody), getRequestHeaders(receivedHeaders.getRequestHeaders(), "application/json"));
         String auditInfo = "Updating group passphrase for '" + hostID + "' failed";
         HashMap<String, String> additionalMeta = new HashMap<>();
         additionalMeta.put("hostID", hostID);
         additionalMeta.putAll(auditMeta);
         // Only 204 counts as success; any other status throws and skips the remaining Node
         // Managers and the local update.
         if (response.getStatus() != 204) {
            Audit.write(auditMsg, 1017, userName, "failure", auditInfo, additionalMeta);
            ApiUtil.throwWebApplicationException(response, "Failed to update the passphrase on remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId() + "' for group '" + group.getName() + "' [" + group.getId() + "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". Remote Node Manager error details: ");
            continue;
         }

         Audit.write(auditMsg, 1016, userName, "success", auditInfo, additionalMeta);
      }

      // Runs last, so this host changes only after every remote Node Manager has succeeded.
      this.nmInternalUpdateLocalGroupPassphrase(groupID, requestBody, receivedHeaders);
      return Response.noContent().build();
   }

   /**
    * Applies a group passphrase change on this host. It re-encrypts each of the group's archive
    * directories present here, updates the group passphrase and its history, then updates each
    * local gateway's stored passphrase and tells the running gateway. Any archive or service
    * failure stops the method; steps already done stay on the new passphrase.
    */
   @Path("/passphrase/local/group/{groupID}")
   @ApiOperation("modify")
   @Summary("Update the passphrase for a group's Deployment Archives.")
   @Description("This method updates the passphrase for a group's Deployment Archives.This method is called on the Admin Node Manager which ensures that the passphrase is updated for all archives for the group on all hosts. It ensures that the group.xml secret is updated on all hosts. It also ensures that the certs.xml is encrypted with the new passphrase for all API Server instances.")
   @PUT
   @Consumes({"application/json"})
   @Produces({"application/json"})
   public Response nmInternalUpdateLocalGroupPassphrase(@PathParam("groupID") String groupID, UpdatePassphraseRequestBody requestBody, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      String auditMsg = "Group passphrase updated for '" + groupID + "'";
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("userID", userName);
      auditMeta.put("groupID", groupID);

      try {
         // The group ID is checked before it is used in paths.
         checkGroupIDValid(groupID);
         // On the admin this listing covers all hosts; elsewhere it covers local records plus
         // "unknown" placeholders. An ID with no directory on this host is skipped by
         // updateDeploymentArchivePassphrase.
         ApiResponse<Map<String, Map<String, List<ServiceDeploymentArchiveDetails>>>> apiResponse = getInstance().nmInternalGetDomainDeploymentsWithPending(receivedHeaders);
         Map<String, Map<String, List<ServiceDeploymentArchiveDetails>>> domainDeployments = (Map)apiResponse.getResult();
         Map<String, List<ServiceDeploymentArchiveDetails>> groupDeployments = domainDeployments.get(groupID);
         // A group missing from the listing skips the archive step, and the group and service
         // passphrases are still updated.
         if (groupDeployments != null) {
            Set<String> archiveIDs = new HashSet<>();

            // Collects IDs from Pending and Loaded entries alike; the set keeps each ID once.
            for (List<ServiceDeploymentArchiveDetails> detailsList : groupDeployments.values()) {
               for (ServiceDeploymentArchiveDetails details : detailsList) {
                  archiveIDs.add(details.getRootProperties().get("Id"));
               }
            }

            // Reused across iterations; the archiveID entry is overwritten each time.
            HashMap<String, String> additionalMeta = new HashMap<>();

            // The first failing archive throws before the group passphrase changes; archives
            // already re-encrypted keep the new passphrase.
            for (String archiveID : archiveIDs) {
               additionalMeta.put("archiveID", archiveID);
               additionalMeta.putAll(auditMeta);
               Audit.write("Deployment Archive passphrase update triggered for '" + archiveID + "'", 1018, userName, "success", "", additionalMeta);
               String auditArc = "Deployment Archive passphrase updated '" + archiveID + "'";

               // Each archive is checked against the old passphrase and re-encrypted in turn.
               try {
                  updateDeploymentArchivePassphrase(userName, groupID, archiveID, requestBody.newPassphrase, requestBody.oldPassphrase);
                  Audit.write(auditArc, 1019, userName, "success", "", additionalMeta);
               } catch (WebApplicationException e) {
                  auditArc = "Deployment Archive passphrase update failed '" + archiveID + "'";
                  Audit.write(auditArc, 1020, userName, "failure", e.getMessage(), auditMeta);
                  throw e;
               }
            }
         }

         // Locked so no other thread can switch the group between setGroupID and the update.
         synchronized(diskInstanceManager) {
            diskInstanceManager.setGroupID(groupID);
            diskInstanceManager.updateGroupPassphrase(requestBody.oldPassphrase, requestBody.newPassphrase);
         }
         // Recorded only after the disk update returned.
         this.groupSettingsService.updateGroupPassphraseHistory(groupID, requestBody.newPassphrase);
         Audit.write(auditMsg, 1016, userName, "success", "", auditMeta);
         // A fresh read, since the topology may have changed during the archive updates.
         Topology copyTopology = topology.get();
         String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
         Service localNodeManager = copyTopology.getService(localNodeManagerId);
         Host localhost = copyTopology.getHost(localNodeManager.getHostID());
         // Only gateways of this group on this host are touched; other hosts handle their own.
         Collection<Service> instances = copyTopology.getServicesOnHostInGroup(localhost.getId(), groupID, Topology.ServiceType.gateway);
         HashMap<String, String> additionalMeta = new HashMap<>();
         additionalMeta.putAll(auditMeta);

         // The first failing gateway stops the loop; gateways handled earlier keep the new
         // passphrase.
         for (Service service : instances) {
            try {
               additionalMeta.put("serviceID", service.getId());
               Audit.write("Deployment service passphrase update triggered for '" + service.getId() + "'", 1021, userName, "success", "", additionalMeta);
               // Group and service are set under the lock together with the update that reads
               // them.
               synchronized(diskInstanceManager) {
                  diskInstanceManager.setGroupID(groupID);
                  diskInstanceManager.setServiceID(service.getId());
                  diskInstanceManager.updateServicePassphrase(requestBody.oldPassphrase, requestBody.newPassphrase);
               }
               Audit.write("Service passphrase updated for '" + service.getId() + "'", 1022, userName, "success", "", additionalMeta);
               // Tells the running gateway process; an unreachable gateway is tolerated inside
               // updateServicePassphrase.
               this.updateServicePassphrase(localhost, service, requestBody.oldPassphrase, requestBody.newPassphrase, receivedHeaders);
               Audit.write("Service passphrase updated for localhost and config refreshed", 1022, userName, "success", "", additionalMeta);
            } catch (Exception e) {
               ServerError error = new ServerError("Fail to update passphrase for XML for '" + service.getName() + "' [" + service.getId() + "] in group  [" + groupID + "]. Details: \n" + e.toString());
               Trace.error(error.getMessage());
               Audit.write(error.getMessage(), 1023, userName, "failure", "", additionalMeta);
               throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
            }
         }

         return Response.noContent().build();
      } catch (WebApplicationException e) {
         auditMsg = "Group passphrase update failed for '" + groupID + "'";
         Audit.write(auditMsg, 1017, userName, "failure", e.getMessage(), auditMeta);
         throw e;
      } catch (Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Failed change passphrase locally for groupID '" + groupID + "'. Error: " + e.getMessage());
         Trace.error(error.getMessage());
         Audit.write(error.getMessage(), 1017, userName, "failure", "", auditMeta);
         throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
      }
   }

   /**
    * Changes one Node Manager's passphrase. Unknown IDs give 404 and services of another type 400.
    * The local Node Manager is updated in this process; a remote one gets a routed PUT to its
    * local endpoint and must answer 204. Failures are audited with the messages collected from the
    * error response.
    */
   @Path("/passphrase/nodemanager/{serviceID}")
   @ApiOperation("modify")
   @Summary("Update the passphrase for a Node Manager's configuration.")
   @Description("Update the passphrase for a Node Manager's configuration.")
   @PUT
   @Consumes({"application/json"})
   @Produces({"application/json"})
   public Response updateNodeManagerPassphrase(@PathParam("serviceID") String serviceID, UpdatePassphraseRequestBody requestBody, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("userID", userName);
      auditMeta.put("serviceID", serviceID);
      Audit.write("Update NodeManager passphrase for '" + serviceID + "' triggered", 1024, userName, "success", "", auditMeta);

      try {
         Topology copyTopology = topology.get();
         // Looked up in the calling thread's topology copy.
         Service nodeManager = copyTopology.getService(serviceID);
         if (nodeManager == null) {
            ApiError error = new ValidationError("Node Manager '" + serviceID + "' does not exist");
            Trace.error(error.getMessage());
            Audit.write(error.getMessage(), 1026, userName, "failure", "", auditMeta);
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(new ApiResponse(error)).type("application/json").build());
         } else if (nodeManager.getType() != Topology.ServiceType.nodemanager) {
            ApiError error = new ValidationError("Service '" + serviceID + "' is not a Node Manager");
            Trace.error(error.getMessage());
            Audit.write(error.getMessage(), 1026, userName, "failure", "", auditMeta);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type("application/json").build());
         } else {
            String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
            // Compared with this process's own service ID to choose the in-process path over
            // routing.
            if (localNodeManagerId.equals(serviceID)) {
               this.nmInternalUpdateLocalNodeManagerPassphrase(requestBody, receivedHeaders);
            } else {
               // Routed to nmInternalUpdateLocalNodeManagerPassphrase on the target host.
               Response response = RouterService.getInstance().processServicePut(serviceID, "api/deployment/passphrase/local/nodemanager", "", new ApiData(requestBody), getRequestHeaders(receivedHeaders.getRequestHeaders(), "application/json"));
               if (response.getStatus() != 204) {
                  ApiUtil.throwWebApplicationException(response, "Failed to update the Node Manager passphrase on remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId() + ". Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". Remote Node Manager error details: ");
               }
            }

            Audit.write("Update of local Node Manager passphrase successful", 1025, userName, "success", "", auditMeta);
            return Response.noContent().build();
         }
      } catch (WebApplicationException wae) {
         // The entity is read as an ApiResponse to collect its error messages, joined with
         // newlines, for the audit entry.
         ApiResponse<?> r = (ApiResponse)wae.getResponse().getEntity();
         Iterator<ApiError> i = r.getErrors().iterator();
         String additionalInfo = "";

         while (i.hasNext()) {
            additionalInfo = additionalInfo + i.next().getMessage();
            if (i.hasNext()) {
               additionalInfo = additionalInfo + "\n";
            }
         }

         Audit.write("Update attempt for Node Manager passphrase failed", 1026, userName, "failure", additionalInfo, auditMeta);
         throw wae;
      } catch (Exception e) {
         // Unexpected failures are traced with their stack and returned as a 500.
         Trace.error(e);
         ServerError error = new ServerError("Failed change passphrase locally for  Node Manager '" + serviceID + "'. Error: " + e.getMessage());
         Trace.error(error.getMessage());
         Audit.write(error.getMessage(), 1026, userName, "failure", "", auditMeta);
         throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
      }
   }

   /**
    * Returns the group settings version held by the group settings service.
    */
   @Path("/groupsettings/version")
   @ApiOperation("config_read")
   @GET
   @Summary("Get the group settings version")
   @Description("This method is called by an Admin Node Manager on a remote Admin Node Manager to retrieve the group settings version.")
   @Consumes({"application/json"})
   @Produces({"application/json"})
   @ResponseCodes({@ResponseCode(Response.Status.OK), @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
   public Response nmInternalGetGroupSettingsVersion() throws WebApplicationException {
      GroupSettingsVersion groupSettingsVersion = this.groupSettingsService.getGroupSettingsVersion();
      return Response.ok().entity(new ApiResponse(groupSettingsVersion)).build();
   }

   /**
    * Returns the group settings from the group settings service, wrapped in an ApiResponse.
    */
   @Path("/groupsettings")
   @ApiOperation("config_read")
   @GET
   @Summary("Get the group settings")
   @Description("This method is called by an Admin Node Manager on a remote Node Manager to retrieve the group settings.")
   @Consumes({"application/json"})
   @Produces({"application/json"})
   @ResponseCodes({@ResponseCode(Response.Status.OK), @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
   public Response nmInternalGetGroupSettings() throws WebApplicationException {
      // The boolean argument is passed as given to the group settings service.
      GroupSettings groupSettings = this.groupSettingsService.getGroupSettings(true);
      return Response.ok().entity(new ApiResponse(groupSettings)).build();
   }

   /**
    * Saves group settings through the group settings service, which returns the stored result.
    * With propagateStore true, the default, only an Admin Node Manager may call it, and others get
    * 403. A call with propagateStore=false is accepted on any Node Manager.
    */
   @Path("/groupsettings")
   @PUT
   @EmtDisabled
   @Consumes({"application/json"})
   @Produces({"application/json"})
   @ApiOperation("modify")
   @Summary("Save group settings for groups on disk")
   @Description("Save group settings for groups on disk")
   @ResponseCodes({@ResponseCode(Response.Status.OK), @ResponseCode(Response.Status.BAD_REQUEST), @ResponseCode(Response.Status.FORBIDDEN), @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
   @Parameters({@Parameter(value = "GroupSettings", description = "The Group Settings parameters to store", type = Parameter.Type.body, dataType = "GroupSettings", required = true)})
   @Returns(Assertions.class)
   @HTTPExample(value = Response.Status.OK, responseJSONFile = "groupSettings.json")
   public Response nmInternalUpdateGroupSettings(GroupSettings groupSettingsStore, @DefaultValue("true") @QueryParam("propagateStore") boolean propagateStore, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
      // A non-admin caller must pass propagateStore=false.
      if (propagateStore && !NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
         ApiError error = new ValidationError("Propagate group settings can only be called on an Admin Node Manager");
         throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity(new ApiResponse(new ServerError(error.getMessage()))).type("application/json").build());
      } else {
         // A new TopologyController is passed on each call.
         GroupSettings updateGroupSettings = this.groupSettingsService.updateGroupSettings(groupSettingsStore, propagateStore, receivedHeaders, new TopologyController());
         return Response.ok(uriInfo.getAbsolutePath()).entity(new ApiResponse(updateGroupSettings)).build();
      }
   }

   /**
    * Changes this Node Manager's own passphrase. The order is: policy check, re-encryption of the
    * Node Manager's entity store, disk configuration, passphrase history, then the running
    * service. A failure after the re-encryption leaves the store on the new passphrase.
    */
   @Path("/passphrase/local/nodemanager")
   @ApiOperation("modify")
   @PUT
   @Summary("Update the entity store passphrase for that Node Manager")
   @Description("This method is called by an Admin Node Manager on a remote Node Manager to update the entity store passphrase for that Node Manager. When the entity store passphrase for the Node Manager is updated, the Node Managers entity store must be re-encrypted, and the secret in the nodemanager.xml must be updated.This method should not be called by client app. A client app should call the /passphrase/nodemanager/{serviceID} method to update the passphrase of any Node Manager in the domain.")
   @Consumes({"application/json"})
   @Produces({"application/json"})
   public Response nmInternalUpdateLocalNodeManagerPassphrase(UpdatePassphraseRequestBody requestBody, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
      // This Node Manager's ID; it keys both the policy check and the history entry.
      String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();

      try {
         // A policy rejection throws GeneralSecurityException, answered with 400 before anything
         // changes.
         validateNodeManagerPassphrasePolicy(localNodeManagerId, requestBody.oldPassphrase, requestBody.newPassphrase);
         // The old passphrase is tested against the entity store here; a wrong one gives 400
         // before the store is re-encrypted.
         updateNodeManagerConfigurationPassphrase(requestBody.oldPassphrase, requestBody.newPassphrase);
         // Runs after the store was re-encrypted, so the disk configuration follows the store.
         diskInstanceManager.updateNodeManagerPassphrase(requestBody.newPassphrase);
         // History is recorded once the store and disk configuration carry the new passphrase.
         groupSettingsService.updateNodeManagerPassphraseHistory(localNodeManagerId, requestBody.newPassphrase);
         // Updates the running process last, so it switches only after the disk changes succeeded.
         com.fenlefen.dwe.Service.getInstance().setPassphrase(requestBody.newPassphrase);
         return Response.noContent().build();
      } catch (WebApplicationException e) {
         throw e;
      } catch (GeneralSecurityException gse) {
         // Policy failures become 400; other failures fall to the 500 below.
         String errorMessage = String.format("Passphrase update attempt for Node Manager '%s' failed. Error: %s", localNodeManagerId, gse.getMessage());
         ServerError error = new ServerError(errorMessage);
         Trace.error(error.getMessage());
         throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type("application/json").build());
      } catch (Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Failed change passphrase locally for Node Manager. Error: " + e.getMessage());
         Trace.error(error.getMessage());
         throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
      }
   }

   /**
    * Returns one file from the group's conf directory as a string. The filename path parameter
    * must resolve inside that directory: a name like "../../x" is rejected with 400, and so is "."
    * because the directory itself is not inside itself. A missing file also gives 400.
    */
   @Path("/group/conf/{groupID}/{filename}")
   @ApiOperation("config_read")
   @GET
   @Summary("Gets a file from the group conf directory.")
   @Description("This method gets a file from the group conf directory.This method is used by managedomain when a new host is added to the domain to get group-related files for the new host. This is an internal method. It is read-only so not harmful, but does return sensitive data.")
   @Produces({"application/json"})
   public ApiResponse<String> nmInternalGetGroupConfFile(@PathParam("groupID") String groupID, @PathParam("filename") String filename, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      String auditMsg = "Group file for '" + groupID + "' read by '" + userName + "'";
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("userID", userName);
      auditMeta.put("groupID", groupID);

      try {
         checkGroupIDValid(groupID);
      } catch (WebApplicationException e) {
         Audit.write(auditMsg, 1044, userName, "failure", e.getMessage(), auditMeta);
         throw e;
      }

      // Same base path as the upload methods, so this reads what saveConfiguration and
      // savePolicyArchive wrote.
      File file = new File(Config.getVDir("VDISTDIR"), "groups");
      file = new File(file, groupID);
      file = new File(file, "conf");
      File confDir = file;
      // The name is joined without being cleaned; the next check compares canonical paths instead.
      file = new File(file, filename);
      // See isInsideDir for how prefixes like a sibling "conf2" are kept out.
      if (!isInsideDir(confDir, file)) {
         ApiError error = new ValidationError("Access to file '" + file.toString() + "' is forbidden.");
         Trace.error(error.getMessage());
         Audit.write(auditMsg, 1044, userName, "failure", error.getMessage(), auditMeta);
         throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type("application/json").build());
      } else if (!file.exists()) {
         ApiError error = new ValidationError("File '" + file.toString() + "' does not exist");
         Trace.error(error.getMessage());
         Audit.write(auditMsg, 1044, userName, "failure", error.getMessage(), auditMeta);
         throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type("application/json").build());
      } else {
         try {
            // The whole file is read into one string, so large files are held in memory.
            String fileContents = FileUtil.loadFileAsString(file);
            Audit.write(auditMsg, 1044, userName, "success", "", auditMeta);
            return new ApiResponse(fileContents);
         } catch (Exception e) {
            Trace.error(e);
            ServerError error = new ServerError("Failed to get file '" + filename + "' for groupID '" + groupID + "'. Error: " + e.getMessage());
            Trace.error(error.getMessage());
            Audit.write(auditMsg, 1044, userName, "failure", error.getMessage(), auditMeta);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
         }
      }
   }

   /**
    * Sends the new properties to the first Node Manager on each host of the group, handling this
    * host in-process and the others over the router. A remote failure throws and stops the loop;
    * hosts updated earlier keep their change.
    */
   @Path("/archive/{groupID}/{archiveID}/properties/{type}")
   @POST
   @Summary("Update Deployment Archive manifest properties.")
   @Description("Update Deployment Archive manifest properties. This method will ensure that the properties are updated on all hosts that have this Deployment Archive on disk for the group. Note that the existing properties are completely overwritten. Updates to read-only properties e.g. Id, Timestamp, are ignored.The configuration content is not updated. Configuration refresh requests are not sent to the API Servers.")
   @Consumes({"application/json"})
   @Produces({"application/json"})
   public Response updateDeploymentArchiveProperties(@PathParam("groupID") String groupID, @PathParam("archiveID") @ValidArchiveId String archiveID, @PathParam("type") String type, Map<String, String> properties, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("userID", userName);
      auditMeta.put("groupID", groupID);
      auditMeta.put("archiveID", archiveID);
      Audit.write("Update deployment archive '" + archiveID + "' triggered for group '" + groupID + "'", 1027, userName, "success", "", auditMeta);

      try {
         checkGroupIDValid(groupID);
      } catch (WebApplicationException e) {
         Audit.write("Update deployment archive '" + archiveID + "' for group '" + groupID + "'", 1029, userName, "failure", "", auditMeta);
         throw e;
      }

      Topology copyTopology = topology.get();
      // Every host that runs a service of the group, whether or not it holds this archive.
      Set<String> hostIDsForGroup = copyTopology.getHostsForGroup(groupID);
      // Set for every host reached, including hosts that do not hold the archive, so the error
      // below fires only when the group has no hosts.
      boolean updated = false;

      // The loop visits each host once, in the set's order.
      for (String hostID : hostIDsForGroup) {
         Collection<Service> nms = copyTopology.getServicesOnHost(hostID, Topology.ServiceType.nodemanager);
         // The first Node Manager found on the host answers for it.
         Service nodeManager = nms.iterator().next();
         // This host is handled in-process below instead of routing to itself.
         if (!nodeManager.getId().equals(com.fenlefen.dwe.Service.getInstance().getID())) {
            Response response = RouterService.getInstance().processServicePost(nodeManager.getId(), "api/deployment/local/" + groupID + "/archive/" + archiveID + "/properties/" + type, null, new ApiData(properties), getRequestHeaders(receivedHeaders.getRequestHeaders(), "application/json"));
            // 200 is accepted along with 204 because the local endpoint answers 200 both after
            // writing and when the archive is absent there.
            if (response.getStatus() != 204 && response.getStatus() != 200) {
               Audit.write("Update deployment archive '" + archiveID + "' failed on remote Node Manager '" + nodeManager.getId() + "'", 1029, userName, "failure", "", auditMeta);
               ApiUtil.throwWebApplicationException(response, "Failed to update configuration properties on remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId() + "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". Remote Node Manager error details: ");
            }

            updated = true;
            continue;
         }

         // Called directly; any exception from it leaves this method unaudited.
         this.nmInternalUpdateLocalDeploymentArchiveProperties(groupID, archiveID, type, properties, receivedHeaders);
         updated = true;
      }

      // Reached only when the group has no hosts at all.
      if (!updated) {
         ApiError error = new ValidationError("Failed to update properties for '" + archiveID + "' as it did not exist or is no longer actively deployed");
         Trace.error(error.getMessage());
         Audit.write(error.getMessage(), 1029, userName, "failure", "", auditMeta);
         throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type("application/json").build());
      }

      String auditMsg = "Property update complete for " + type + " properties '" + archiveID + "'";
      Trace.info(auditMsg);
      Audit.write(auditMsg, 1028, userName, "success", "", auditMeta);
      return Response.noContent().build();
   }

   /**
    * Rewrites one manifest of a deployed archive on this host. It skips with 200 when the archive
    * is absent, keeps read-only values from disk over the caller's, writes a new manifest over the
    * old one, and re-registers the archive so the stored properties change too.
    */
   @Path("/local/{groupID}/archive/{archiveID}/properties/{type}")
   @POST
   @Summary("Update metadata relating to a configuration for a group on the local host.")
   @Description("This method is called by an Admin Node Manager on a remote Node Manager.  This method is used to update metadata relating to a configuration for a group on the local host. Calling this method does *not* result in a redeployment of the configuration to the API Gateways in the group. The metadata that can be updated are the set of properties that are related to policy or the environment parts of the configuration.This method should not be called by client app. A client app should call /archive/{groupID}/{archiveID}/properties/{type} method to update configuration metadata.")
   @Consumes({"application/json"})
   @Produces({"application/json"})
   public Response nmInternalUpdateLocalDeploymentArchiveProperties(@PathParam("groupID") String groupID, @PathParam("archiveID") @ValidArchiveId String archiveID, @PathParam("type") String type, Map<String, String> properties, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      String auditMsg = "Update local deployment archive '" + archiveID + "' for group '" + groupID + "'";
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("userID", userName);
      auditMeta.put("groupID", groupID);
      auditMeta.put("archiveID", archiveID);
      Audit.write("Update local deployment archive '" + archiveID + "' triggered for group '" + groupID + "'", 1027, userName, "success", "", auditMeta);

      try {
         checkGroupIDValid(groupID);
         File destinationDir = new File(Config.getVDir("VDISTDIR"), "groups");
         destinationDir = new File(destinationDir, groupID);
         destinationDir = new File(destinationDir, "conf");
         Trace.info("Updating " + type + " properties for configuration '" + archiveID + "' in dir '" + destinationDir.toString() + "'");
         // The archive directory that saveConfiguration extracted.
         File existingManifest = new File(destinationDir, archiveID);
         existingManifest = new File(existingManifest, "META-INF");
         // Any type other than "policy" selects the environment manifest.
         if (type.equals("policy")) {
            existingManifest = new File(existingManifest, "MANIFEST-POLICY.MF");
         } else {
            existingManifest = new File(existingManifest, "MANIFEST-ENVIRONMENT.MF");
         }

         // Stays empty when the manifest is missing, but the method returns before it is used in
         // that case.
         Properties existingProperties = new Properties();
         // A host without the archive answers 200 and changes nothing, auditing this as a failure.
         if (!existingManifest.exists()) {
            String auditInfo = "Do not update the archive properties in '" + existingManifest + "' as it has not been deployed on this host";
            Trace.info(auditInfo);
            Audit.write(auditMsg, 1029, userName, "failure", auditInfo, auditMeta);
            return Response.ok().build();
         }

         // Properties.load parses manifest lines of the form "Name: value", since ':' is one of
         // its separators.
         try (FileInputStream fis = new FileInputStream(existingManifest)) {
            existingProperties.load(fis);
         }

         // Read-only properties keep the values already on disk
         Collection<String> readOnlies = Archive.getReadOnlyProperties();

         // Each read-only property that exists on disk overrides whatever the caller sent under
         // that key.
         for (String readOnly : readOnlies) {
            if (existingProperties.get(readOnly) != null) {
               // Changes the caller's map. The fan-out in updateDeploymentArchiveProperties passes
               // the same map on to later hosts, and each host again overrides these keys from its
               // own disk.
               properties.put(readOnly, existingProperties.get(readOnly).toString());
            }
         }

         // The new manifest has only the given properties; keys missing from the map are not
         // carried over.
         Manifest manifest = ManifestCreator.createNewManifest(properties);

         // Overwrites the file; a failure while writing becomes a 500 below.
         try (OutputStream fileOutputStream = new FileOutputStream(existingManifest)) {
            manifest.write(fileOutputStream);
         }

         // Read back from disk so the registered details carry the new properties.
         DeploymentArchive archive = new DeploymentArchive(new File(destinationDir, archiveID));
         // Re-registers the archive so that deployment listings report the updated properties.
         LocalDeployments.getInstance().addDeploymentArchive(archive, groupID);
         Audit.write("Update local deployment archive '" + archiveID + "' complete for group '" + groupID + "'", 1028, userName, "success", "", auditMeta);
         return Response.ok().build();
      } catch (WebApplicationException e) {
         Audit.write(auditMsg, 1029, userName, "failure", e.getMessage(), auditMeta);
         throw e;
      } catch (IOException e) {
         Trace.error(e);
         ServerError error = new ServerError("Fail to update configuration properties '" + archiveID + "' on disk. IO Error=" + e.getMessage());
         Trace.error(error.getMessage());
         Audit.write(error.getMessage(), 1029, userName, "failure", "", auditMeta);
         throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
      }
   }

   /**
    * Schedules a TransactionPurgeTask with the shared timer map, then asks TransactionOperations
    * for a new transaction ID for the caller. IO failures become a 500 with a JSON body.
    */
   @Path("/create")
   @ApiOperation("modify")
   @Summary("Creates new deployment transaction")
   @Description("Creates new deployment transaction")
   @POST
   @Produces({"application/json"})
   public ApiResponse<String> createTransaction(@Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws WebApplicationException {
      String username = ApiUtil.getUsername(receivedHeaders);
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("userID", username);

      try {
         (new TransactionPurgeTask(outstandingPurgeTimers)).schedule();
         // The ID comes back to the caller, which uses it in the tag, upload and commit routes.
         String transactionId = TransactionOperations.createTransaction(username);
         auditMeta.put("transactionID", transactionId);
         Audit.write(String.format("Created deployment transaction '%s' by %s", transactionId, username), 1100, username, "success", "", auditMeta);
         return new ApiResponse(transactionId);
      } catch (IOException e) {
         String infoMsg = "Failed to create deployment transaction";
         Audit.write(infoMsg, 1104, username, "failure", e.getMessage(), auditMeta);
         ServerError error = new ServerError(String.format("%s IO Error=%s:%s", infoMsg, e.getClass().getName(), e.getMessage()));
         Trace.error(e);
         throw this.getError(new ApiResponse(error), null);
      }
   }

   /**
    * Collects the uploaded file parts by file name, writes them with the manifest as one
    * transaction, then accepts that transaction against the current topology. Audit entries use
    * "N/A" as the user. Any failure becomes a 500.
    */
   @Path("/accept")
   @POST
   @Summary("Accepts deployment transaction")
   @Description("Accepts deployment transaction")
   @Consumes({"multipart/form-data"})
   @Produces({"application/json"})
   public ApiResponse<String> acceptTransaction(@FormDataParam("manifest") InputStream manifestStream, @FormDataParam("manifest") FormDataContentDisposition manifestDetail, @FormDataParam("manifest") FormDataBodyPart manifestBody, @FormDataParam("file") List<FormDataBodyPart> fileBodies, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws WebApplicationException {
      HashMap<String, String> auditMeta = new HashMap<>();

      try {
         (new TransactionPurgeTask(outstandingPurgeTimers)).schedule();
         // Maps file name to stream; when two parts share a name, the later part replaces the
         // earlier one.
         HashMap<String, InputStream> files = new HashMap<>();
         // No file parts leaves the map empty, and the manifest is written alone.
         if (fileBodies != null) {
            for (FormDataBodyPart body : fileBodies) {
               FormDataContentDisposition detail = body.getFormDataContentDisposition();
               InputStream stream = body.getEntityAs(InputStream.class);
               String name = detail.getFileName();
               files.put(name, stream);
            }
         }

         // Returns the ID under which the manifest and files were stored.
         String transactionId = TransactionOperations.writeTransaction(manifestStream, files);
         String message = String.format("Accepted deployment transaction '%s'", transactionId);
         Trace.debug(message);
         auditMeta.put("transactionID", transactionId);
         Audit.write(message, 1105, "N/A", "success", "", auditMeta);
         // Runs against the calling thread's topology copy, after the write has been audited.
         TransactionOperations.acceptTransaction(transactionId, topology.get());
         return new ApiResponse("ok");
      } catch (Exception e) {
         String infoMsg = "Failed to accept deployment transaction";
         Audit.write(infoMsg, 1106, "N/A", "failure", "", auditMeta);
         ServerError error = new ServerError(String.format("%s Error=%s:%s", infoMsg, e.getClass().getName(), e.getMessage()));
         Trace.error(e);
         throw this.getError(new ApiResponse(error), null);
      }
   }

   /**
    * Marks the transaction committed, then executes it with the caller's headers, minus content
    * headers. Errors are reported in the same way as replicateConfiguration's.
    */
   @Path("/{transactionId}/commit")
   @ApiOperation("modify")
   @POST
   @Summary("Commits deployment transaction identified by transactionId")
   @Description("Commits deployment transaction identified by transactionId")
   @Produces({"application/json"})
   public ApiResponse<String> commitTransaction(@PathParam("transactionId") String transactionId, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("transactionID", transactionId);

      try {
         Trace.debug("Committing deployment transaction " + transactionId);
         // Captured before marking, so the execution uses the topology seen at the start of the
         // commit.
         Topology copyTopology = topology.get();
         // Marking comes before execution, so an execution failure happens after the transaction
         // is already marked committed.
         TransactionOperations.markCommitted(transactionId);
         Trace.debug("Transaction committed, executing transaction " + transactionId);
         // The caller's headers are passed on with content headers stripped, for any routed calls
         // made during execution.
         TransactionOperations.executeTransaction(transactionId, copyTopology, getRequestHeaders(receivedHeaders.getRequestHeaders(), null));
         String message = String.format("Transaction executed '%s'", transactionId);
         Audit.write(message, 1107, userName, "success", "", auditMeta);
         message = String.format("Transaction committed '%s'", transactionId);
         Audit.write(message, 1103, userName, "success", "", auditMeta);
         return new ApiResponse("ok");
      } catch (Throwable e) {
         // Throwable is caught so that Errors are audited too; a WebApplicationException keeps its
         // response and contributes its messages.
         Trace.error(e);
         String infoMsg = "Failed to execute deployment transaction. ";
         WebApplicationException wae;
         if (e instanceof WebApplicationException) {
            wae = (WebApplicationException)e;
            ApiResponse<?> r = (ApiResponse)wae.getResponse().getEntity();
            Iterator<ApiError> i = r.getErrors().iterator();

            while (i.hasNext()) {
               infoMsg = infoMsg + i.next().getMessage();
               if (i.hasNext()) {
                  infoMsg = infoMsg + "\n";
               }
            }
         } else {
            infoMsg = infoMsg + String.format("%s:%s", e.getClass().getName(), e.getMessage());
            wae = ApiUtil.createWebApplicationException(infoMsg);
         }

         Trace.error(infoMsg);
         Audit.write(infoMsg, 1108, userName, "failure", "", auditMeta);
         throw wae;
      }
   }

   /**
    * The value segment uses the pattern ".+", so it may contain slashes. "/t1/tag/env/a/b" gives
    * name "env" and value "a/b".
    */
   @Path("/{transactionId}/tag/{name}/{value:.+}")
   @ApiOperation("modify")
   @PUT
   @Summary("Adds tag with name and value to a transaction identified by transactionId")
   @Description("Adds tag with name and value to a transaction identified by transactionId")
   @Produces({"application/json"})
   public ApiResponse<String> transactionTagFile(@PathParam("transactionId") String transactionId, @PathParam("name") String name, @PathParam("value") String value, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("transactionID", transactionId);

      try {
         Trace.debug(String.format("Adding tag '%s' '%s' to transaction %s", name, value, transactionId));
         // Only IO failures are caught here; they become a 500 with a JSON body.
         TransactionOperations.addTag(transactionId, name, value);
         String message = String.format("Transaction tag '%s: %s' added", name, value);
         Audit.write(message, 1102, userName, "success", "", auditMeta);
         return new ApiResponse("ok");
      } catch (IOException e) {
         String infoMsg = "Failed to tag deployment transaction " + transactionId;
         ServerError error = new ServerError(String.format("%s Error=%s:%s", infoMsg, e.getClass().getName(), e.getMessage()));
         Trace.error(e);
         throw this.getError(new ApiResponse(error), null);
      }
   }

   /**
    * Adds one uploaded file, with its decoded name and part media type, to a transaction. It
    * returns TransactionOperations' answer, wrapped in HTML when type is set.
    */
   @Path("/{transactionId}/upload")
   @ApiOperation("modify")
   @POST
   @Summary("Uploads a file to a transaction identified by transactionId")
   @Description("Uploads a file to a transaction identified by transactionId")
   @Consumes({"multipart/form-data"})
   @Produces({"application/json"})
   public Response transactionUploadFile(@PathParam("transactionId") String transactionId, @FormDataParam("file") InputStream file, @FormDataParam("file") FormDataContentDisposition fileDetail, @FormDataParam("file") FormDataBodyPart fileBody, @QueryParam("type") String type, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) throws WebApplicationException {
      String userName = ApiUtil.getUsername(receivedHeaders);
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("transactionID", transactionId);

      try {
         Trace.debug(String.format("Uploading file for transaction %s", transactionId));
         // The name may arrive RFC 2047 encoded, as in replicateFileConfiguration.
         String fileName = fileDetail.getFileName();
         if (fileName != null) {
            fileName = MimeUtility.decodeText(fileName);
         }

         // The media type of the part is passed along with the stream and name.
         String response = TransactionOperations.addFile(transactionId, file, fileName, fileBody.getMediaType());
         String message = String.format("Transaction file '%s' added", fileName);
         Audit.write(message, 1101, userName, "success", "", auditMeta);
         // A non-null type selects the HTML wrapper, as in the other upload routes.
         return getResponse(new ApiResponse(response), type);
      } catch (Exception e) {
         String infoMsg = "Failed to upload file for transaction " + transactionId;
         ServerError error = new ServerError(String.format("%s Error=%s:%s", infoMsg, e.getClass().getName(), e.getMessage()));
         Trace.error(e);
         throw this.getError(new ApiResponse(error), null);
      }
   }

   /**
    * Re-encrypts one archive directory of the group on this host. A missing directory is audited
    * and skipped without an error. Note the order of the parameters, new before old, against
    * updatePassphrase's old before new.
    */
   private void updateDeploymentArchivePassphrase(String userName, String groupID, String archiveID, String newPassphrase, String oldPassphrase) throws WebApplicationException {
      HashMap<String, String> auditMeta = new HashMap<>();
      auditMeta.put("groupID", groupID);
      auditMeta.put("archiveID", archiveID);

      try {
         checkGroupIDValid(groupID);
         Trace.info("Updating configuration passphrase for groupID '" + groupID + "' archiveID '" + archiveID + "'");
         File f = new File(Config.getVDir("VDISTDIR"), "groups");
         f = new File(f, groupID);
         f = new File(f, "conf");
         f = new File(f, archiveID);
         // Not having the archive is normal for hosts the archive never reached, so the method
         // returns normally.
         if (!f.exists()) {
            String auditMsg = "Do not update passphrase for '" + f + "' as it has not been deployed to this host";
            Trace.info(auditMsg);
            Audit.write(auditMsg, 1020, userName, "failure", "", auditMeta);
         } else {
            // The archive's configs.xml decides the store URL scheme; see getEntityStoreUrl.
            String url = getEntityStoreUrl(f);
            this.updatePassphrase(url, oldPassphrase, newPassphrase);
            Audit.write("Updated configuration passphrase for groupID '" + groupID + "' archiveID '" + archiveID + "'", 1019, userName, "success", "", auditMeta);
         }

      } catch (WebApplicationException e) {
         Audit.write(e.getMessage(), 1020, userName, "failure", "", auditMeta);
         throw e;
      } catch (Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Failed to change configuration passphrase for groupID '" + groupID + "' archiveID '" + archiveID + "'. Error: " + e.getMessage());
         Trace.error(error.getMessage());
         Audit.write(error.getMessage(), 1020, userName, "failure", "", auditMeta);
         throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
      }
   }

   /**
    * Chooses the entity store URL for a configuration directory. If it contains configs.xml, it
    * returns "federated:" plus that file's URL; otherwise "yaml:" plus the directory URL. Example:
    * an existing directory /x/conf/A without configs.xml gives "yaml:file:/x/conf/A/", since
    * File.toURI ends an existing directory's URI with a slash.
    */
   private String getEntityStoreUrl(File configDir) throws MalformedURLException {
      File fedConfigsFile = new File(configDir, "configs.xml");
      String url = null;
      if (fedConfigsFile.exists()) {
         url = "federated:" + fedConfigsFile.toURI().toURL().toString();
      } else {
         url = "yaml:" + configDir.toURI().toURL().toString();
      }

      return url;
   }

   /**
    * Re-encrypts the Node Manager's own store at VDISTDIR/conf/fed/configs.xml. A wrong old
    * passphrase keeps its 400, and any other failure becomes a 500.
    */
   private void updateNodeManagerConfigurationPassphrase(String oldPassphrase, String newPassphrase) throws WebApplicationException {
      try {
         Trace.info("Updating configuration passphrase for Node Manager");
         File f = new File(Config.getVDir("VDISTDIR"), "conf");
         f = new File(f, "fed");
         f = new File(f, "configs.xml");
         String url = "federated:" + f.toURI().toURL().toString();
         this.updatePassphrase(url, oldPassphrase, newPassphrase);
      } catch (WebApplicationException e) {
         throw e;
      } catch (Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Failed change configuration Node Manager. Error: " + e.getMessage());
         Trace.error(error.getMessage());
         throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
      }
   }

   /**
    * Connects to the store, checks the old passphrase, and re-encrypts the encrypted fields with
    * the new one. A wrong old passphrase throws 400 before any change. The store is disconnected
    * on every path.
    */
   private void updatePassphrase(String url, String oldPassphrase, String newPassphrase) throws EntityStoreException, GeneralSecurityException, WebApplicationException {
      // The factory picks the store type from the URL's scheme, federated or yaml.
      EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
      es.connect(url, new Properties());
      try {
         // Nothing is re-encrypted unless the old passphrase opens the store.
         if (!PassphraseTest.validPassphrase(es, oldPassphrase)) {
            ApiError error = new ValidationError("Invalid Passphrase for: " + url);
            Trace.error(error.getMessage());
            throw new WebApplicationException(error.getMessage(), Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type("application/json").build());
         } else {
            ChangeEncryptedFields changer = new ChangeEncryptedFields(es);
            // ChangeEncryptedFields takes the new passphrase first and the old one second.
            changer.execute(newPassphrase, oldPassphrase);
         }
      } finally {
         // Runs after success and failure alike, so the connection never outlives the call.
         es.disconnect();
      }
   }

   /**
    * Tells a running gateway of its passphrase change with a routed PUT to
    * api/configuration/passphrase. A non-200 answer is tolerated: the error is built, caught,
    * traced and audited as success, so an unreachable gateway does not fail the update.
    */
   private void updateServicePassphrase(Host host, Service service, String oldPassphrase, String newPassphrase, HttpHeaders receivedHeaders) throws URISyntaxException, UnsupportedEncodingException {
      Response response = RouterService.getInstance().processServicePut(service.getId(), "api/configuration/passphrase", "", new ApiData(new UpdatePassphraseRequestBody(oldPassphrase, newPassphrase)), getRequestHeaders(receivedHeaders.getRequestHeaders(), "application/json"));
      // Only 200 counts as the gateway having taken the change.
      if (response.getStatus() != 200) {
         // The exception is created only to build the message with the remote details; it is
         // caught right away.
         try {
            ApiUtil.throwWebApplicationException(response, "Failed to inform Gateway process '" + service.getName() + "' '" + service.getId() + "' of its passphrase change. It may not currently be running in which case it will pickup its passphrase change on reboot. HTTP status: " + response.getStatus() + ". Error details: ");
         } catch (WebApplicationException e) {
            Trace.info(e);
            Audit.write("Could not contact current API Server process of password update. Password update will take effect on system restart", 1023, "N/A", "success", "");
         }
      }

   }

   /**
    * Loads an archive of the requested type from VDISTDIR/groups/<groupID>/conf/<archiveID>.
    * Deployment, policy and environment types each use their own constructor; any other type
    * returns null. Reading or store failures surface as the declared exceptions.
    */
   public static Archive loadLocalArchive(String groupID, String archiveID, Class<? extends Archive> archiveType) throws IOException, EntityStoreException {
      File archiveSourceDir = new File(Config.getVDir("VDISTDIR"), "groups");
      archiveSourceDir = new File(archiveSourceDir, groupID);
      archiveSourceDir = new File(archiveSourceDir, "conf");
      archiveSourceDir = new File(archiveSourceDir, archiveID);
      Archive archive = null;
      // Classes are compared by identity, so a subclass of one of these types falls through to
      // null.
      if (archiveType == DeploymentArchive.class) {
         archive = new DeploymentArchive(archiveSourceDir);
      } else if (archiveType == PolicyArchive.class) {
         archive = new PolicyArchive(archiveSourceDir, true);
      } else if (archiveType == EnvironmentArchive.class) {
         archive = new EnvironmentArchive(archiveSourceDir, true);
      }

      return archive;
   }

   /**
    * Forwards a GET for the same relative path to the first Node Manager on the gateway's host.
    * Any non-200 throws with the remote details, and the body is parsed into the requested type.
    */
   private static ApiResponse<?> getRemoteApiResponse(Topology copyTopology, Service gateway, HttpHeaders receivedHeaders, String path, TypeReference<?> typeRef, Class<?> apiResponseType) {
      // The first Node Manager found on the gateway's host answers for it.
      Service remoteNodeManager = copyTopology.getServicesOnHost(gateway.getHostID(), Topology.ServiceType.nodemanager).iterator().next();
      Response response = RouterService.getInstance().processServiceGet(remoteNodeManager.getId(), "api/" + path, null, getRequestHeaders(receivedHeaders.getRequestHeaders(), null));
      // Non-200 throws here; there is no retry against other hosts.
      if (response.getStatus() != 200) {
         ApiUtil.throwWebApplicationException(response, "Failed to get archive for service '" + gateway.getName() + "' '" + gateway.getId() + "' from remote Node Manager '" + remoteNodeManager.getName() + "' '" + remoteNodeManager.getId() + "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". Remote Node Manager error details: ");
      }

      // Parse failures become a 500 inside readRemoteApiResponse.
      return readRemoteApiResponse(response, typeRef, apiResponseType);
   }

   /**
    * Parses the result part of a remote ApiResponse into the given type and re-wraps it. Any parse
    * failure becomes a 500.
    */
   private static ApiResponse<?> readRemoteApiResponse(Response response, TypeReference<?> typeRef, Class<?> apiResponseType) throws WebApplicationException {
      try {
         return new ApiResponse((Object)ApiUtil.getApiResponseResult(response, typeRef, apiResponseType));
      } catch (Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Failed to read response returned from remote node manager. Error: " + e.getMessage());
         Trace.error(error.getMessage());
         throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type("application/json").build());
      }
   }

   /**
    * Returns the service-to-Loaded-details map of one group, or null when the group is absent from
    * the domain listing.
    */
   private static Map<String, ServiceDeploymentArchiveDetails> getDomainDeploymentsForGroup(String groupID, HttpHeaders receivedHeaders, boolean fetchRemoteDeployments) {
      ApiResponse<Map<String, Map<String, ServiceDeploymentArchiveDetails>>> apiResponse = getInstance().getDomainDeployments(receivedHeaders, fetchRemoteDeployments);
      Map<String, Map<String, ServiceDeploymentArchiveDetails>> domainDeployments = (Map)apiResponse.getResult();
      // Null for groups outside the listing, which the caller turns into a 500.
      return domainDeployments.get(groupID);
   }

   /**
    * Serializes the ApiResponse to JSON with a fresh ObjectMapper. With a non-null type the JSON
    * goes inside an HTML textarea and the media type becomes text/html, for example
    * "<html><body><textarea>{...}</textarea></body></html>". The status is 200 either way.
    */
   private Response getResponse(ApiResponse<String> response, String type) throws IOException {
      String media = "application/json";
      ObjectMapper mapper = new ObjectMapper();
      StringWriter sw = new StringWriter();
      // Serialization errors surface as IOException to the calling upload method.
      mapper.writeValue(sw, response);
      String responseString = sw.toString();
      // Any non-null value, empty string included, selects HTML.
      if (type != null) {
         responseString = "<html><body><textarea>" + responseString + "</textarea></body></html>";
         media = "text/html";
      }

      return Response.status(Response.Status.OK).type(media).entity(responseString).build();
   }

   /**
    * Builds the WebApplicationException for upload and transaction errors. The default is a 500
    * with a JSON body. With a non-null type, the HTML-escaped JSON goes into a textarea and the
    * status becomes 200, so a form-driven page gets the error as a normal body. If serialization
    * fails, a bare 500 without a body is returned.
    */
   private WebApplicationException getError(ApiResponse<Service> error, String type) {
      Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
      String media = "application/json";
      ObjectMapper mapper = new ObjectMapper();
      StringWriter sw = new StringWriter();

      try {
         // Uses a fresh ObjectMapper, just as getResponse does.
         mapper.writeValue(sw, error);
      } catch (Exception e) {
         e.printStackTrace();
         // A bare 500 is returned when the error itself cannot be serialized.
         return new WebApplicationException(Response.status(status).build());
      }

      String responseString = sw.toString();
      // Same switch on a non-null type as in getResponse.
      if (type != null) {
         responseString = "<html><body><textarea>" + StringEscapeUtils.escapeHtml(responseString) + "</textarea></body></html>";
         media = "text/html";
         // The HTML wrapper always answers 200; the error is only in the body.
         status = Response.Status.OK;
      }

      return new WebApplicationException(Response.status(status).entity(responseString).type(media).build());
   }

   /**
    * Tells whether file resolves strictly inside baseDir. Canonical paths resolve "..", ".", and
    * symbolic links first. The base gets a trailing separator, so /d/conf2/x does not count as
    * inside /d/conf, and baseDir itself does not count as inside. If canonicalization fails, the
    * answer is false.
    */
   private static boolean isInsideDir(File baseDir, File file) {
      try {
         String basePath = baseDir.getCanonicalPath();
         String filePath = file.getCanonicalPath();
         // Example: base "/d/conf" is compared as "/d/conf/"; "/d/conf/a" passes, "/d/conf2/a" and
         // "/d/conf" fail.
         return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
      } catch (IOException e) {
         // An IOException answers false, so callers reject the path.
         Trace.error(e);
         return false;
      }
   }

   /**
    * Accepts the literal group ID "emt-group" without a topology lookup; every other ID must name
    * a group in the current topology, or the call fails with 400. Callers use the ID as a
    * directory name right after this check.
    */
   private static void checkGroupIDValid(String groupID) {
      // The literal is accepted even when no such group is in the topology.
      if (!"emt-group".equals(groupID)) {
         Topology copyTopology = topology.get();
         // Looks in the calling thread's topology copy, which follows the current version.
         if (copyTopology.getGroup(groupID) == null) {
            ApiError error = new ValidationError("Invalid group ID : " + groupID);
            Trace.error(error.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type("application/json").build());
         }
      }

   }

   /**
    * Checks against the group policy validator, keyed by group ID.
    */
   private void validateGroupPassphrasePolicy(String groupID, String oldPassphrase, String newPassphrase) throws GeneralSecurityException {
      this.validatePassphrasePolicy(this.groupPassphrasePolicyValidator, groupID, oldPassphrase, newPassphrase);
   }

   /**
    * Checks against the Node Manager policy validator, keyed by Node Manager service ID.
    */
   private void validateNodeManagerPassphrasePolicy(String nodemanagerID, String oldPassphrase, String newPassphrase) throws GeneralSecurityException {
      this.validatePassphrasePolicy(this.nodeManagerPassphrasePolicyValidator, nodemanagerID, oldPassphrase, newPassphrase);
   }

   /**
    * Both policy checks meet here; a rejection arrives as GeneralSecurityException, which callers
    * turn into 400.
    */
   private void validatePassphrasePolicy(PassphrasePolicyValidator passphraseHistoryValidator, String passphraseHistoryId, String oldPassphrase, String newPassphrase) throws GeneralSecurityException {
      passphraseHistoryValidator.validate(passphraseHistoryId, oldPassphrase, newPassphrase);
   }

   static {
      // Registers the callback with RouterService, so every routed PUT to api/configuration passes
      // through DeploymentCallback.onRequest and onResponse.
      RouterService.getInstance().addCallback(new DeploymentCallback());
      // Per-thread topology copy, refreshed whenever the topology version changes
      topology = new ThreadLocal<Topology>() {
         // A thread's first get starts from the current topology.
         protected Topology initialValue() {
            return TopologyResource.getTopology();
         }

         // Re-reads the topology when the thread's copy is older than the global version. A thread
         // keeps and reuses its copy until the version changes.
         public Topology get() {
            Topology topology = super.get();
            // Versions are compared by inequality, so any change, in either direction, triggers a
            // reload.
            if (topology.getVersion() != TopologyResource.getTopologyVersion()) {
               topology = TopologyResource.getTopology();
               Trace.debug("Update the topology in deployment service");
               // Stores the new copy for this thread only; other threads refresh on their own next
               // get.
               this.set(topology);
            }

            return topology;
         }
      };
   }

   /**
    * One-shot task that deletes an uploaded policy archive file that was not consumed by the
    * environment upload within the purge age. Afterwards it removes its own timer from the shared
    * map and cancels it, so the timer's thread ends.
    */
   private static class PurgePolicyTask extends TimerTask {
      private final String timerKey;
      private final String groupID;
      private final String policyArchiveID;

      /**
       * Holds only identifiers; the file path is built when the task runs.
       */
      public PurgePolicyTask(String timerKey, String groupID, String policyArchiveID) {
         this.timerKey = timerKey;
         this.groupID = groupID;
         this.policyArchiveID = policyArchiveID;
      }

      /**
       * Errors are logged, never rethrown, so the timer bookkeeping in finally always runs.
       */
      public void run() {
         // Paired with popForThread in finally, which disposes whatever this run registered.
         Disposer.pushForThread();
         if (Trace.isDebugEnabled()) {
            Trace.debug("'" + this.timerKey + "' timer task {");
            Trace.indentEnter();
         }

         try {
            // The same path savePolicyArchive wrote and the environment upload reads.
            File policyArchiveFile = new File(Config.getVDir("VDISTDIR"), "groups");
            policyArchiveFile = new File(policyArchiveFile, this.groupID);
            policyArchiveFile = new File(policyArchiveFile, "conf");
            policyArchiveFile = new File(policyArchiveFile, "policy-archives");
            policyArchiveFile = new File(policyArchiveFile, this.policyArchiveID + ".pol");
            // A file already consumed by the environment upload is simply absent, and the task
            // only traces that.
            if (policyArchiveFile.exists()) {
               Trace.info("Purge unused extracted policy archive '" + policyArchiveFile + "'");
               policyArchiveFile.delete();
            } else if (Trace.isDebugEnabled()) {
               Trace.debug("Nothing to purge, no policy archive '" + policyArchiveFile + "' found");
            }
         } catch (Throwable e) {
            Trace.error(e);
         } finally {
            if (Trace.isDebugEnabled()) {
               Trace.indentLeave();
               Trace.debug("} '" + this.timerKey + "' timer task complete.");
            }

            // Synchronized with the scheduling code, which checks the same key before creating a
            // timer.
            synchronized(DeploymentService.outstandingPurgeTimers) {
               // Removing the entry lets a later upload with the same ID schedule a new timer.
               Timer policyPurgeTimer = DeploymentService.outstandingPurgeTimers.remove(this.timerKey);
               if (policyPurgeTimer != null) {
                  policyPurgeTimer.cancel();
               }
            }

            // Runs last, after the timer cleanup.
            Disposer.popForThread().disposeAll();
         }

      }
   }

   /**
    * Delayed task that purges a group's unused archives across the domain. It reads usage with
    * pending cleanup, sends the used IDs to each Node Manager's purge route, and schedules another
    * try when the usage could not be read safely.
    */
   private static class PurgeTask extends TimerTask {
      private final Service localNodeManager;
      private final String groupID;
      private final String timerKey;
      private final HttpHeaders headers;
      /**
       * The timer that runs this task; finally compares it with the map entry to see whether a
       * newer timer has replaced it.
       */
      private Timer timer;

      /**
       * The headers are kept from the deployment that scheduled the purge and are reused for every
       * routed call.
       */
      public PurgeTask(String timerKey, Service localNodeManager, String groupID, HttpHeaders headers) {
         this.timerKey = timerKey;
         this.localNodeManager = localNodeManager;
         this.groupID = groupID;
         this.headers = headers;
      }

      /**
       * Decides, under purgeLock, which archives are still used and asks each Node Manager to
       * delete the rest. Lack of domain data, an unknown deployment or an unexpected error leaves
       * rescheduleTask true, and finally arms a fresh timer. A missing group or a completed run
       * clears the entry instead.
       */
      public void run() {
         // Paired with popForThread in the innermost finally.
         Disposer.pushForThread();
         String userName = ApiUtil.getUsername(this.headers);
         HashMap<String, String> auditMeta = new HashMap<>();
         auditMeta.put("userID", userName);
         auditMeta.put("groupID", this.groupID);
         // Starts true, so every path that does not clear it leads to another attempt after the
         // purge age.
         boolean rescheduleTask = true;
         if (Trace.isDebugEnabled()) {
            Trace.debug("Starting '" + this.timerKey + "' timer task {");
            Trace.indentEnter();
         }

         try {
            // Keeps purges of different groups from overlapping.
            synchronized(DeploymentService.purgeLock) {
               Topology topology = DeploymentService.topology.get();
               // Cleans up Pending records and includes remote Node Managers, so the usage is as
               // current as the gateways can report.
               ApiResponse<Map<String, Map<String, List<ServiceDeploymentArchiveDetails>>>> apiResponse = DeploymentService.getInstance().getDomainDeploymentsWithPending(true, this.headers, true);
               Map<String, Map<String, List<ServiceDeploymentArchiveDetails>>> domainDeployments = (Map)apiResponse.getResult();
               // Needs a result and no error list. Otherwise the code falls to the debug trace
               // below and reschedules.
               if (domainDeployments != null && apiResponse.getErrors() == null) {
                  Map<String, List<ServiceDeploymentArchiveDetails>> groupDeployments = domainDeployments.get(this.groupID);
                  // A group that is gone from the topology is not retried.
                  if (groupDeployments == null) {
                     Trace.debug("No domain deployments for GroupID " + this.groupID + ". Skipping purge.");
                     rescheduleTask = false;
                     return;
                  }

                  // Collects each archive ID at most once.
                  Set<String> usedArchives = new HashSet<>();
                  // Builds the DELETE query; the trailing '&' is cut before sending.
                  StringBuffer queryBuff = new StringBuffer();

                  // Every gateway of the group counts, whichever host it runs on.
                  for (String serviceID : groupDeployments.keySet()) {
                     List<ServiceDeploymentArchiveDetails> detailsList = groupDeployments.get(serviceID);

                     for (ServiceDeploymentArchiveDetails details : detailsList) {
                        // Entries from every status count, Pending as well as Loaded, so an
                        // archive still being deployed is kept.
                        String archiveID = details.getRootProperties().get("Id");
                        // A single unknown deployment stops the whole purge before anything is
                        // deleted, and finally reschedules it.
                        if (archiveID.equals(DeploymentService.UNKNOWN_DEPLOYMENT)) {
                           String errorMsg = "Cannot complete deployment archive purge as deployment unknown for '" + serviceID + "'";
                           Trace.error(errorMsg);
                           auditMeta.put("serviceID", serviceID);
                           Audit.write(errorMsg, 1006, userName, "failure", "", auditMeta);
                           return;
                        }

                        // Example: entries A, B, A give the set {A, B} and the query
                        // "usedArchiveID=A&usedArchiveID=B&usedArchiveID=A&". Repeated IDs are
                        // harmless because the receiver only tests membership.
                        usedArchives.add(archiveID);
                        // IDs are URL-encoded, so characters like '&' or '=' inside an ID cannot
                        // break the query.
                        queryBuff.append("usedArchiveID=" + URLEncoder.encode(archiveID, StandardCharsets.UTF_8) + "&");
                     }
                  }

                  // Includes every Node Manager, including those on hosts without gateways of the
                  // group; those hosts answer 400 if they have no conf directory, and that is only
                  // logged.
                  Collection<Service> nms = topology.getServices(Topology.ServiceType.nodemanager);
                  // The local purge runs in-process. If it throws, the outer catch reschedules the
                  // whole task and the remote Node Managers are not called in this run.
                  if (nms.contains(this.localNodeManager)) {
                     nms.remove(this.localNodeManager);
                     if (Trace.isDebugEnabled()) {
                        Trace.debug("purge on localhost '" + this.localNodeManager.getHostID() + "'");
                     }

                     // Passed as a list, the form the DELETE route takes.
                     DeploymentService.getInstance().nmInternalPurgeUnusedConfigurations(this.groupID, new ArrayList<>(usedArchives), this.headers);
                  }

                  // Each remote Node Manager purges its own disk; one failing does not stop the
                  // others.
                  for (Service nodeManager : nms) {
                     String hostID = nodeManager.getHostID();
                     if (Trace.isDebugEnabled()) {
                        Trace.debug("purge on remote host '" + hostID + "'");
                     }

                     // An empty used set sends no query, so the remote side receives an empty list
                     // and deletes every archive older than the purge age.
                     Response response = RouterService.getInstance().processServiceDelete(nodeManager.getId(), "api/deployment/group/configuration/" + this.groupID, usedArchives.size() > 0 ? queryBuff.toString().substring(0, queryBuff.toString().length() - 1) : null, null, DeploymentService.getRequestHeaders(this.headers.getRequestHeaders(), null));
                     auditMeta.put("remote_nodemanager_name", nodeManager.getName());
                     auditMeta.put("remote_nodemanager", nodeManager.getId());
                     String infoMsg;
                     // Only 204 counts as success; other statuses are audited and logged.
                     if (response.getStatus() != 204) {
                        // The exception only carries the remote details into the trace; it is
                        // caught right away.
                        try {
                           infoMsg = "Failed to purge configuration from remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId() + "'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus();
                           Audit.write(infoMsg, 1006, userName, "failure", "", auditMeta);
                           ApiUtil.throwWebApplicationException(response, infoMsg + ". Remote Node Manager error details: " + response.getStatus());
                        } catch (WebApplicationException e) {
                           Trace.error(e);
                        }
                     } else {
                        // Each success is audited per Node Manager, with its name and ID in the
                        // metadata.
                        infoMsg = "Succeeded to purge configuration from remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId();
                        Audit.write(infoMsg, 1007, userName, "success", "", auditMeta);
                     }
                  }

                  // Every Node Manager has been asked, so no retry is scheduled even if some of
                  // them failed.
                  rescheduleTask = false;
                  return;
               }

               // Reached when the domain listing failed; the retry comes from finally.
               if (Trace.isDebugEnabled()) {
                  Trace.debug("failed to get deployments for the group '" + this.groupID + "', errors: " + apiResponse.getErrors());
               }

               // Leaves rescheduleTask true, so finally arms another attempt.
               return;
            }
         } catch (Throwable e) {
            // An unexpected error is audited and retried after the purge age.
            Trace.error(e);
            String auditMsg = "Unexpected error during deployment purge";
            Audit.write(auditMsg, 1006, userName, "failure", e.getMessage(), auditMeta);
            return;
         } finally {
            // The rescheduling is nested in its own finally, so the disposer pop below runs even
            // if rescheduling throws.
            try {
               synchronized(DeploymentService.outstandingPurgeTimers) {
                  // Retry path: the timer registered under the key is cancelled, whichever one it
                  // is, and replaced by a fresh unnamed Timer with a new task.
                  if (rescheduleTask) {
                     // Cancelling from inside the running task lets this run finish and stops the
                     // old thread afterwards.
                     DeploymentService.outstandingPurgeTimers.get(this.timerKey).cancel();
                     // A fresh Timer is needed because a cancelled Timer accepts no new tasks.
                     Timer timer = new Timer();
                     PurgeTask task = new PurgeTask(this.timerKey, this.localNodeManager, this.groupID, this.headers);
                     task.timer = timer;
                     timer.schedule(task, NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs() * 1000);
                     if (Trace.isDebugEnabled()) {
                        Trace.debug("'" + this.timerKey + "' timer task is re-scheduled to run in " + NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs() * 1000 + " ms");
                     }

                     DeploymentService.outstandingPurgeTimers.put(this.timerKey, timer);
                  } else if (DeploymentService.outstandingPurgeTimers.get(this.timerKey) == this.timer) {
                     // Cancelling ends the thread of this task's timer once the run returns.
                     DeploymentService.outstandingPurgeTimers.remove(this.timerKey).cancel();
                  }
               }
            } finally {
               // Closes the debug indentation opened at the start of run.
               if (Trace.isDebugEnabled()) {
                  Trace.indentLeave();
                  Trace.debug("} '" + this.timerKey + "' timer task completed.");
               }

               // Runs last, whatever happened above.
               Disposer.popForThread().disposeAll();
            }
         }
      }
   }

   /**
    * Routing hook on PUT api/configuration, the call that makes a gateway load an archive. Before
    * the call it checks the group lock, takes archiveId from the query and records the service as
    * Pending. After the call it records Loaded on success or removes the record on failure.
    * Pending records left by failed calls are resolved later by checkPendingArchives.
    */
   private static class DeploymentCallback implements RoutingCallback {
      /**
       * Keeps one outstanding archive ID per service between request and response. A second
       * request to the same service before the first response replaces the first ID.
       */
      private final Map<String, String> archiveIds = Collections.synchronizedMap(new HashMap<>());

      /**
       * Together with getPath, selects the routed calls this callback sees.
       */
      public String getVerb() {
         return "PUT";
      }

      /**
       * Compared with the routed path, with no "api/" prefix of the Node Manager's own routes.
       */
      public String getPath() {
         return "api/configuration";
      }

      /**
       * Runs before the gateway receives the request.
       */
      public void onRequest(String serviceID, String username, MultivaluedMap<String, String> headers, String args, Body request) {
         // Throws 401 for a group locked by another user, before anything is recorded for the
         // service.
         DeploymentService.assertDeploymentPermission(DeploymentService.topology.get().getGroupForService(serviceID), username);
         String archiveId = null;
         // Scans the raw query arguments; example "force=true&archiveId=abc" gives "abc". The
         // first archiveId wins, and the value is used as it appears in the query.
         Scanner scanner = new Scanner(args);

         try {
            // Splits the query into name=value pairs at '&'.
            scanner.useDelimiter("&");

            while(scanner.hasNext()) {
               String pair = scanner.next();
               // A pair without '=' yields a single element, and only the name is compared.
               String[] nameValue = pair.split("=");
               // Names are compared case-sensitively, so "archiveid" is not matched.
               if (nameValue[0].equals("archiveId")) {
                  archiveId = nameValue[1];
                  break;
               }
            }
         } finally {
            scanner.close();
         }

         // Only traced; the Pending record below is still written, with a null archive ID.
         if (archiveId == null) {
            Trace.error("No archive Id found in request by deployment routing callback");
         }

         // Falls back to the service ID in messages when the topology has no such gateway.
         Service gateway = DeploymentService.topology.get().getService(serviceID);
         String serviceName = gateway != null ? gateway.getName() : serviceID;
         HashMap<String, String> auditMeta = new HashMap<>();
         auditMeta.put("userID", username);
         auditMeta.put("serviceID", serviceID);
         String infoMsg = "Started deployment to gateway '" + serviceName + "' for archiveId=" + archiveId;
         Audit.write(infoMsg, 1003, username, "success", "", auditMeta);
         Trace.info(infoMsg);
         // Recorded before the gateway answers, so listings show the deployment as Pending while
         // it runs.
         LocalDeployments.getInstance().addServiceDeployment(serviceID, username, archiveId, ServiceDeploymentDetails.Status.Pending);
         // Kept so onResponse can name the requested archive even when the gateway sends no
         // result.
         this.archiveIds.put(serviceID, archiveId);
      }

      /**
       * Runs after the gateway answers, or with null when no response was obtained.
       */
      public void onResponse(String serviceID, String username, Response response) {
         // Removed so the map holds only deployments still in flight.
         String archiveId = this.archiveIds.remove(serviceID);
         HashMap<String, String> auditMeta = new HashMap<>();
         auditMeta.put("userID", username);
         auditMeta.put("serviceID", serviceID);
         // A null response leaves the Pending record in place for checkPendingArchives to resolve
         // later.
         if (response == null) {
            Trace.error("Null response in deployment routing callback");
            String infoMsg = "Failed to deploy to gateway '" + serviceID + "' archiveId=" + archiveId + ": null response";
            Trace.error(infoMsg);
            auditMeta.put("archiveID", archiveId);
            Audit.write(infoMsg, 1005, username, "failure", "", auditMeta);
         } else {
            try {
               // The gateway's answer is read as a DeploymentResult; the archive ID it reports is
               // the one recorded.
               DeploymentResult deploymentResult = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<DeploymentResult>>() {
               }, DeploymentResult.class);
               // No result means the gateway answered with errors; the Pending record stays.
               if (deploymentResult == null) {
                  String errors = ApiUtil.getRemoteErrors(response);
                  String infoMsg = "Failed to deploy to gateway '" + serviceID + "' archiveId=" + archiveId + ". Gateway did not respond. Error: " + errors;
                  Trace.error(infoMsg);
                  auditMeta.put("archiveID", archiveId);
                  Audit.write(infoMsg, 1005, username, "failure", "", auditMeta);
               } else {
                  String infoMsg;
                  // On success the gateway's own archive ID is recorded as Loaded, which replaces
                  // Pending in listings.
                  if (deploymentResult.getStatus()) {
                     Service gateway = DeploymentService.topology.get().getService(serviceID);
                     String serviceName = gateway != null ? gateway.getName() : serviceID;
                     infoMsg = "Completed deployment to gateway '" + serviceName + "' status=" + deploymentResult.getStatus() + " archiveId=" + deploymentResult.getArchiveId();
                     Trace.info(infoMsg);
                     auditMeta.put("status", "true");
                     auditMeta.put("archiveID", deploymentResult.getArchiveId());
                     Audit.write(infoMsg, 1004, username, "success", "", auditMeta);
                     // This is the record that getDomainDeployments reports and that
                     // getArchiveForService reads.
                     LocalDeployments.getInstance().addServiceDeployment(serviceID, username, deploymentResult.getArchiveId(), ServiceDeploymentDetails.Status.Loaded);
                  } else {
                     infoMsg = "Failed to deploy to gateway '" + serviceID + "' archiveId=" + deploymentResult.getArchiveId() + " error=" + deploymentResult.getFailureReason();
                     Trace.error(infoMsg + ". Check the gateway trace.");
                     auditMeta.put("error", deploymentResult.getFailureReason());
                     Audit.write(infoMsg, 1005, username, "failure", "", auditMeta);
                     // Removes only the entry for that service and archive; the service's other
                     // entries stay.
                     LocalDeployments.getInstance().removeServiceDeployment(serviceID, deploymentResult.getArchiveId());
                  }
               }
            } catch (Exception e) {
               // Read errors are only traced; any Pending record stays for checkPendingArchives.
               Trace.error(e);
            }

         }
      }
   }
}
