package com.fenlefen.api.deployment;

import com.sun.jersey.multipart.FormDataParam;
import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.adminusers.AdminUsersService;
import com.fenlefen.api.configuration.model.DeploymentResult;
import com.fenlefen.api.deployment.model.DeploymentBundle;
import com.fenlefen.api.deployment.model.LocalDeploymentBundleDetails;
import com.fenlefen.api.deployment.model.LocalDeployments;
import com.fenlefen.api.deployment.model.ServiceDeploymentBundleDetails;
import com.fenlefen.api.deployment.model.ServiceDeploymentDetails;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.router.RoutingCallback;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.TopologyUtil;
import com.fenlefen.api.topology.model.DiskInstanceManagerType;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.JythonObjectFactory;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.common.Config;
import com.fenlefen.common.util.FileUtil;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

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

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.type.TypeReference;
import org.python.core.PyException;

@Singleton
@Path("/deployment")
@Produces(MediaType.APPLICATION_JSON)
@ApiOperation("deployment")
public class DeploymentService {
   public static String UNKNOWN_DEPLOYMENT = "unknown";

   private static DeploymentService onlyInstance;
   private static List<Timer> outstandingPurgeTimers = new ArrayList<Timer>();

   private static int purgeTimerIndex = 0;

   private static JythonObjectFactory diskInstanceManagerFactory =
         new JythonObjectFactory(DiskInstanceManagerType.class, "diskinstancemanager", "DiskInstanceManager");
   private static DiskInstanceManagerType diskInstanceManager = (DiskInstanceManagerType)diskInstanceManagerFactory.createObject();

   static {
      // register a callback with the router for all PUT api/configuration calls.
      // the request marks the service deployment as pending, the response from the gateway
      // records the outcome and logs it.
      RouterService.getInstance().addCallback(new RoutingCallback() {
         @Override
         public String getVerb() {
            return "PUT";
         }

         @Override
         public String getPath() {
            return "api/configuration";
         }

         @Override
         public void onRequest(String serviceID, String username, MultivaluedMap<String, String> headers, String args, Body request) {
            String bundleId = null;

            Scanner scanner = new Scanner(args);
            scanner.useDelimiter("&");

            while(scanner.hasNext()) {
               String pair = scanner.next();
               String[] nameValue = pair.split("=");

               if (nameValue[0].equals("bundleId")) {
                  bundleId = nameValue[1];
                  break;
               }
            }

            if (bundleId == null) {
               Trace.error("Null response in deployment routing callback");
            }

            Trace.info("Started deployment to gateway '" + serviceID + "' for bundleId=" + bundleId);
            LocalDeployments.getInstance().addServiceDeployment(serviceID, username, bundleId, ServiceDeploymentDetails.Status.Pending);
         }

         @Override
         public void onResponse(String serviceID, String username, Response response) {
            if (response == null) {
               Trace.error("Null response in deployment routing callback");
               return;
            }

            try {
               DeploymentResult deploymentResult = ApiUtil.getApiResponseResult(response,
                     new TypeReference<ApiResponse<DeploymentResult>>() {
                     },
                     DeploymentResult.class);

               if (deploymentResult == null) {
                  String errors = ApiUtil.getRemoteErrors(response);
                  Trace.error("Failed to deploy to gateway '" + serviceID + "'. Error: " + errors);
                  return;
               }

               Trace.info("Completed deployment to gateway '" + serviceID + "' status=" + deploymentResult.getStatus() + " bundleId=" + deploymentResult.getBundleId());
               if (deploymentResult.getStatus()) {
                  // deployment was successful.
                  LocalDeployments.getInstance().addServiceDeployment(serviceID,
                        username, deploymentResult.getBundleId(),
                        ServiceDeploymentDetails.Status.Loaded);
               }
               else {
                  Trace.error("Failed to deploy to gateway '" + serviceID + "' bundleId=" +
                        deploymentResult.getBundleId() + " error=" +  deploymentResult.getFailureReason() +
                        ". Check the gateway trace.");
                  // in error case, remove the service deployment from the list so that the next poll
                  // will populate it to an [unknown] value.
                  LocalDeployments.getInstance().removeServiceDeployment(serviceID, deploymentResult.getBundleId());
               }
            }
            catch(Exception e) {
               Trace.error(e);
            }
         }

      });
   }

   public DeploymentService() {
      onlyInstance = this;
   }

   public static DeploymentService getInstance() {
      return onlyInstance;
   }

   /**
    * Upload a configuration bundle to all hosts with a Node Manager in the <code>groupID</code>.
    *
    * @param groupID     The ID of the group to which the configuration archive will be uploaded.
    * @param serviceIDs  An optional list of gateway services to which the configuration will be uploaded. If not supplied,
    *                    will deploy to all gateways in the group.
    * @param bundle      The configuration bundle to upload.
    * @return
    */
   @Path("/group/configuration/{groupID}")
   @POST
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public Response replicateConfiguration(@PathParam("groupID") String groupID,
                                          @QueryParam("serviceID") List<String> serviceIDs,
                                          DeploymentBundle bundle,
                                          @Context HttpHeaders receivedHeaders) {
      Trace.info("Replicating configuration '" + bundle.getId() + "', num bytes=" + bundle.getData().length);
      Topology copyTopology = topology.get(); // fetch the latest version of the topology
      Group group = copyTopology.getGroup(groupID);
      Set<String> hostIDs = new HashSet<String>();
      if (serviceIDs == null || serviceIDs.size() == 0) { //If the serviceIDs list is empty or null, deploy to all services [default behaviour]
         hostIDs = group.getHostIds();
      }
      else {
         for(String serviceID : serviceIDs) {
            Service service = copyTopology.getService(serviceID);
            if (service != null) {
               hostIDs.add(service.getHostID());
            }
         }
      }

      // replicate archive to the set of hosts to which gateways are attached
      for(String hostID : hostIDs) {
         // locate the specified Node Manager
         Service nodeManager = copyTopology.getServicesOnHost(hostID, Topology.ServiceType.nodemanager).iterator().next();

         // if the Node Manager is remote, call API to store the archive
         // otherwise if the Node Manager is local, copy the file to local disk
         if (!nodeManager.getId().equals(com.fenlefen.dwe.Service.getInstance().getID())) {
            Trace.info("Replicating Deployment Archive to remote host '" + copyTopology.getHost(hostID).getName() + "' [" + hostID + "]");
            Response response = RouterService.getInstance().processServicePost(nodeManager.getId(),
               "api/deployment/local/configuration/" + groupID, null, new ApiData(bundle), ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            if (response.getStatus() != 204) {
                ApiUtil.handleApiErrorResponse(
                      response,
                      "Failed to upload configuration to remote Node Manager '" + nodeManager.getName() +
                      "' '" + nodeManager.getId() + "'. " +
                      "Please ensure Node Manager is running. " +
                      "Remote Node Manager returned HTTP status: " + response.getStatus() +
                      ". Remote Node Manager error details: ");
            }
         }
         else {
            Trace.info("Replicating Deployment Archive on localhost '" + copyTopology.getHost(hostID).getName() + "' [" + hostID + "]");
            saveConfiguration(groupID, bundle);
         }
      }

      purge(groupID, hostIDs, copyTopology, receivedHeaders);

      Trace.info("Replication complete");
      return Response.ok().build();
   }

   private void purge(final String groupID, final Set<String> hostIDs, final Topology copyTopology, final HttpHeaders receivedHeaders) {
      if (TopologyResource.getInstance().isLocalNodeManagerAdmin()) {
         synchronized (outstandingPurgeTimers) {
            purgeTimerIndex++;
         }

         final Timer purgeTimer = new Timer("PurgeTimer-"+purgeTimerIndex);
         TimerTask task = new TimerTask() {
            public void run() {
               try {
                  // find the gateways which are currently deployed (i.e. have the most recent configuration bundle)
                  ApiResponse<Map<String, Map<String, List<ServiceDeploymentBundleDetails>>>> apiResponse = getInstance().getDomainDeploymentsWithPending(receivedHeaders);
                  Map<String, Map<String, List<ServiceDeploymentBundleDetails>>> domainDeployments = apiResponse.getResult();
                  Map<String, List<ServiceDeploymentBundleDetails>> groupDeployments = domainDeployments.get(groupID);
                  if (groupDeployments == null) {
                     return;
                  }

                  Set<String> usedBundles = new HashSet<String>();
                  StringBuffer queryBuff = new StringBuffer();
                  for(String serviceID : groupDeployments.keySet()) {
                     List<ServiceDeploymentBundleDetails> detailsList = groupDeployments.get(serviceID);
                     for (ServiceDeploymentBundleDetails details : detailsList) {
                        String bundleID = (String) details.getProperties().get("Id");

                        if (bundleID.equals(UNKNOWN_DEPLOYMENT)) {
                           // when there are unknown deployments, do not attempt to delete archives as this could be
                           // potentially dangerous.
                           Trace.error("Cannot complete deployment bundle purge as deployment unknown for '" + serviceID + "'");
                           return;
                        }

                        usedBundles.add(bundleID);
                        queryBuff.append("usedBundleID=" + java.net.URLEncoder.encode(bundleID, "UTF-8") + "&");
                     }
                  }

                  // now call remote and local Node Managers through the routing table to delete the unused bundles.
                  for(String hostID : hostIDs) {
                     Service nodeManager = copyTopology.getServicesOnHost(hostID, Topology.ServiceType.nodemanager).iterator().next();
                     if (!nodeManager.getId().equals(com.fenlefen.dwe.Service.getInstance().getID())) {
                        Response response = RouterService.getInstance().processServiceDelete(nodeManager.getId(),
                           "api/deployment/group/configuration/" + groupID,
                           (usedBundles.size() > 0) ? queryBuff.toString().substring(0, queryBuff.toString().length()-1) : null, null, // the query string will always end with a [&]
                           ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));

                        if (response.getStatus() != 204) {
                           try {
                              ApiUtil.handleApiErrorResponse(
                                 response,
                                 "Failed to purge configuration from remote Node Manager '" + nodeManager.getName() +
                                 "' '" + nodeManager.getId() + "'. " +
                                 "Please ensure Node Manager is running. " +
                                 "Remote Node Manager returned HTTP status: " + response.getStatus() +
                                 ". Remote Node Manager error details: ");
                           }
                     	   catch(WebApplicationException wae) {
                     		   Trace.error(wae);
                     	   }
                        }
                     }
                     else {
                        // this node manager is local, so remove the unused bundles from local disk
                        purgeUnusedConfigurations(groupID, new ArrayList<String>(usedBundles), receivedHeaders);
                     }
                  }
               }
               catch(Throwable t) {
                  Trace.error(t);
               }
               finally {
                  synchronized(outstandingPurgeTimers) {
                     purgeTimer.cancel();
                     outstandingPurgeTimers.remove(purgeTimer);
                  }
               }
            }
         };

         purgeTimer.schedule(task, NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs() * 1000);

         synchronized(outstandingPurgeTimers) {
            outstandingPurgeTimers.add(purgeTimer);
         }
      }
   }

   public void cancelPurge() {
      synchronized(outstandingPurgeTimers) {
         for(Timer t : outstandingPurgeTimers) {
            Trace.info("Cancelling configuration purge timer");
            t.cancel();
         }
      }
   }

   /**
    * Purge unused configuration bundles for a group. This method must be
    * called on the local Node Manager only.
    *
    * @param groupID        The group whose configurations should be purged.
    * @param usedBundles    The set of bundle IDs which are currently in use and should not be purged.
    * @param receivedHeaders
    * @return
    */
   @Path("/group/configuration/{groupID}")
   @DELETE
   public Response purgeUnusedConfigurations(@PathParam("groupID") String groupID,
                                             @QueryParam("usedBundleID") List<String> usedBundles,
                                             @Context HttpHeaders receivedHeaders) {
      Trace.info("Purging unused deployments for group '" + groupID + "'...");
      Map<String, Map<String, LocalDeploymentBundleDetails>> localBundles = LocalDeployments.getInstance().getDeploymentBundles();

      // get a list of all currently deployed bundles to the given group
      Collection<String> groupBundleIDs = LocalDeployments.getInstance().getAllGroupDeploymentBundleIDs(groupID);
      File groupsDir = new File(Config.getVDir("VDISTDIR"), "groups");
      File confDir = new File(groupsDir, groupID);
      confDir = new File(confDir, "conf");
      for (String bundleID : groupBundleIDs) {
         // purge bundles that are not used by any registered service and are older than the purge age
         if (!usedBundles.contains(bundleID) &&
             (System.currentTimeMillis() - localBundles.get(groupID).get(bundleID).getTimestamp()) >= (NodeManager.getInstance().getDeploymentBundlePurgeAgeSecs() * 1000)) {
            // remove the bundle from the local deployment records and then from disk
            LocalDeployments.getInstance().removeDeploymentBundle(bundleID, groupID);
            File bundleDir = new File(confDir, bundleID);
            if (bundleDir.exists()) {
               try {
                  FileUtils.deleteDirectory(bundleDir);
                  Trace.info("Purged deployment bundle '" + bundleDir.toString() + "' for group '" + groupID + "'");
               }
               catch(IOException e) {
                  Trace.error("Deployment bundle purge failed to delete '" + bundleDir.toString() + "'");
                  Trace.error(e);
               }
            }
         }
      }

      Trace.info("Completed purge of unused deployments for group '" + groupID + "'.");
      return Response.ok().build();
   }

   /**
    * Upload a configuration bundle file to all hosts with a Node Manager in the <code>groupID</code> specified.
    *
    * @param groupID     The ID of the group to which the configuration archive will be uploaded.
    * @param serviceIDs  An optional list of gateway services to which the configuration will be uploaded. If not supplied,
    *                    will deploy to all gateways in the group.
    * @param file        The config bundle file to replicate.
    * @return bundleId   The bundleId of the new configuration bundle.
    */
   @Path("/group/configuration/file/{groupID}")
   @POST
   @Consumes(MediaType.MULTIPART_FORM_DATA)
   @Produces(MediaType.APPLICATION_JSON)
   public ApiResponse<String> replicateFileConfiguration(@PathParam("groupID") String groupID,
                                                         @QueryParam("serviceID") List<String> serviceIDs,
                                                         @FormDataParam("file") InputStream file,
                                                         @Context HttpHeaders receivedHeaders) {
      try {
         DeploymentBundle bundle = new DeploymentBundle(file);
         this.replicateConfiguration(groupID, serviceIDs, bundle, receivedHeaders);
         return new ApiResponse<String>(bundle.getId());
      } catch(WebApplicationException e) {
         throw e;
      } catch(Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Fail to replicate deployment bundle created streamed file. Error=" + e.getClass().getName() + ":" + e.getMessage());
         Trace.error(error.getMessage());
         throw new WebApplicationException( Response.status(Response.Status.INTERNAL_SERVER_ERROR)
               .entity(new ApiResponse<ApiError>(error))
               .type(MediaType.APPLICATION_JSON)
               .build());
      }
   }

   /**
    * Upload a configuration bundle to the Node Manager on the local host.
    *
    * @param groupID     The ID of the group to which the configuration archive is associated with.
    * @param war      The configuration bundle to upload.
    * @return
    */
   @Path("/local/configuration/{groupID}")
   @POST
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public Response saveConfiguration(@PathParam("groupID") String groupID, DeploymentBundle war) {
      try {
         // determine the directory in which to place the archive and its contents
         File groupsDir = new File(Config.getVDir("VDISTDIR"), "groups");
         File destinationDir = new File(groupsDir, groupID);
         destinationDir = new File(destinationDir, "conf");
         if (!isInsideDirectory(groupsDir, destinationDir)) {
            throw new IOException("Group '" + groupID + "' does not resolve to a directory under '" + groupsDir + "'");
         }

         Trace.info("Writing configuration '" + war.getId() + "' to '" + destinationDir.toString() + "', num bytes=" + war.getData().length);

         war.extractToDestinationDir(destinationDir);

         LocalDeployments.getInstance().addDeploymentBundle(war, groupID);

         return Response.ok().build();
      }
      catch(IOException e) {
         Trace.error(e);
         ServerError error = new ServerError("Fail to save deployment bundle '" + war.getId() + "' to disk. IO Error=" + e.getMessage());
         Trace.error(error.getMessage());
         throw new WebApplicationException( Response.status(Response.Status.INTERNAL_SERVER_ERROR)
               .entity(new ApiResponse<ApiError>(error))
               .type(MediaType.APPLICATION_JSON)
               .build());
      }
   }

   /**
    * This method queries all Node Managers in the domain and builds a map of all configurations deployed to all groups. The
    * format of the map is:
    *
    * <pre>
    * [group ID]: {
    *    [gateway service ID]: { [configuration bundle properties], [bundle zip file], [verbose status], [deployment status] }
    * }
    * </pre>
    *
    * @return   Map of all deployments.
    */
   @Path("/domain/deployments")
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public ApiResponse<Map<String, Map<String, ServiceDeploymentBundleDetails>>> getDomainDeployments(@Context HttpHeaders receivedHeaders) {
      List<String> headers = receivedHeaders.getRequestHeader("Authorization");
      ApiResponse<Map<String, Map<String, List<ServiceDeploymentBundleDetails>>>> apiResponse =
            getDomainDeploymentsWithPending((headers != null && headers.size() > 0) ? headers.get(0) : null);
      Map<String, Map<String, List<ServiceDeploymentBundleDetails>>> deploymentsWithPending = apiResponse.getResult();

      Map<String, Map<String, ServiceDeploymentBundleDetails>> toReturnDeployments = new HashMap<String, Map<String, ServiceDeploymentBundleDetails>>();

      for(String groupID : deploymentsWithPending.keySet()) {
         Map<String, List<ServiceDeploymentBundleDetails>> groupDeployments = deploymentsWithPending.get(groupID);
         Map<String, ServiceDeploymentBundleDetails> toReturnGroupDeployments = new HashMap<String, ServiceDeploymentBundleDetails>();

         for(String serviceID : groupDeployments.keySet()) {
            List<ServiceDeploymentBundleDetails> detailsList = groupDeployments.get(serviceID);
            for (ServiceDeploymentBundleDetails details : detailsList) {
               if (details.getStatus() == ServiceDeploymentDetails.Status.Loaded) {
                  toReturnGroupDeployments.put(serviceID, details);
                  break;
               }
            }
         }

         toReturnDeployments.put(groupID, toReturnGroupDeployments);
      }

      return new ApiResponse<Map<String, Map<String, ServiceDeploymentBundleDetails>>>(toReturnDeployments);
   }

   private static ThreadLocal<Topology> topology = new ThreadLocal<Topology>() {
      protected Topology initialValue() {
         return TopologyResource.getTopology();
      }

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

   /**
    * This method queries all Node Managers in the domain and builds a map of all configurations deployed to all groups. The
    * format of the map is:
    *
    * <pre>
    * [group ID]: {
    *    [gateway service ID]: List{
    *       [bundle properties], [bundle zip file], [verbose status], [deployment status]
    *    }
    * }
    * </pre>
    *
    * @return  Map of all deployments.
    */
   @Path("/domain/deployments/withpending")
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public ApiResponse<Map<String, Map<String, List<ServiceDeploymentBundleDetails>>>>
   getDomainDeploymentsWithPending(@Context HttpHeaders receivedHeaders) {
      List<String> headers = receivedHeaders.getRequestHeader("Authorization");
      return getDomainDeploymentsWithPending((headers != null && headers.size() > 0) ? headers.get(0) : null);
   }

   public ApiResponse<Map<String, Map<String, List<ServiceDeploymentBundleDetails>>>>
   getDomainDeploymentsWithPending(String authzHeader) {
      try {
         Topology copyTopology = topology.get(); // fetch the latest version of the topology
         Map<String, Map<String, List<ServiceDeploymentBundleDetails>>> domainDeployments =
               new HashMap<String, Map<String, List<ServiceDeploymentBundleDetails>>>();

         // first process the local deployments, then the remote Node Managers are called over the routing table.
         Map<String, List<ServiceDeploymentBundleDetails>> localServiceDeployments =
               LocalDeployments.getInstance().listServiceDeploymentBundleDetails(copyTopology, null);

         // find the services with Pending bundles and call them for their currently loaded configuration. Then
         // fetch their local deployments again
         if (checkPendingBundles(localServiceDeployments, authzHeader)) {
            localServiceDeployments =
                  LocalDeployments.getInstance().listServiceDeploymentBundleDetails(copyTopology, null);
         }

         // populate the listing with a default [Unknown] Deployment so that the map always contains an entry for all
         // services in the domain.
         Collection<Group> gatewayGroups = copyTopology.getGroups(Topology.ServiceType.gateway);
         for(Group gatewayGroup : gatewayGroups) {
            Map<String, List<ServiceDeploymentBundleDetails>> groupDeployments = new HashMap<String, List<ServiceDeploymentBundleDetails>>();
            domainDeployments.put(gatewayGroup.getId(), groupDeployments);

            Collection<Service> gateways = gatewayGroup.getServices();
            for(Service gateway : gateways) {
               if (localServiceDeployments.get(gateway.getId()) != null) {
                  groupDeployments.put(gateway.getId(), localServiceDeployments.get(gateway.getId()));
               } else {
                  Map<String, String> properties = DeploymentBundle.getEmptyDefaultProperties();
                  properties.put("Id", UNKNOWN_DEPLOYMENT);
                  properties.put("Timestamp", "0");
                  List<ServiceDeploymentBundleDetails> unknownList =
                        new ArrayList<ServiceDeploymentBundleDetails>();
                  unknownList.add(new ServiceDeploymentBundleDetails(properties, "", 0L,
                        ServiceDeploymentDetails.Status.Loaded));
                  groupDeployments.put(gateway.getId(), unknownList);
               }
            }
         }

         // populate the listing with the remaining deployments from all other Remote Node Managers. Remote Node Managers
         // only return their local deployments.
         Collection<Service> nodeManagers = copyTopology.getServices(Topology.ServiceType.nodemanager);
         for(Service nodeManager : nodeManagers) {
            if (!nodeManager.getId().equals(com.fenlefen.dwe.Service.getInstance().getID())) {
               // calls a remote Node Manager and types the REST response to the declared type
               Response response = RouterService.getInstance().processServiceGet(nodeManager.getId(), "api/deployment/local/deployments",
                     null, ApiUtil.createHeadersWithAuthZFromEndUser(authzHeader));

               if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                  try {
                     Map<String, List<ServiceDeploymentBundleDetails>> remoteDeployments = ApiUtil.getApiResponseResult(response,
                        new TypeReference<ApiResponse<Map<String, List<ServiceDeploymentBundleDetails>>>>() {},
                        Map.class);

                     for(String gatewayId : remoteDeployments.keySet()) {
                        Group group = copyTopology.getGroupForService(gatewayId);
                        if (group != null) {
                           String groupID = group.getId();
                           Map<String, List<ServiceDeploymentBundleDetails>> groupDeployments = domainDeployments.get(groupID);
                           groupDeployments.put(gatewayId, remoteDeployments.get(gatewayId));
                        }
                     }
                  }
                  catch(Exception e) {
                     Trace.error("Fail to get deployments from remote Node Manager '" + nodeManager.getName() + "'");
                     Trace.error(e);
                  }
               }
            }
         }

         return new ApiResponse<Map<String, Map<String, List<ServiceDeploymentBundleDetails>>>>(domainDeployments);
      }
      catch(Exception e) {
         ServerError error = new ServerError("Failed to get deployments. " + e.getMessage());
         Trace.error(error.getMessage(), e);
         return new ApiResponse<Map<String, Map<String, List<ServiceDeploymentBundleDetails>>>>(error);
      }
   }

   /**
    * This method queries all Pending gateway deployments and updates them to the current bundle loaded on the gateway process.
    *
    * @param localDeployments
    * @param authzHeader
    * @return  Whether any local deployment was updated.
    */
   private boolean checkPendingBundles(Map<String, List<ServiceDeploymentBundleDetails>> localDeployments,
                                       String authzHeader) {
      boolean updatedLocalDeployments = false;

      for(String serviceID : localDeployments.keySet()) {
         List<ServiceDeploymentBundleDetails> detailsList = localDeployments.get(serviceID);

         boolean hasPending = false;

         for (ServiceDeploymentBundleDetails details : detailsList) {
            if (details.getStatus() == ServiceDeploymentDetails.Status.Pending) {
               hasPending = true;
               break;
            }
         }

         if (hasPending) {
            // get the bundle running for this service now
            String path = "api/configuration/bundleid";
            Response response = RouterService.getInstance().processServiceGet(serviceID, path, null, ApiUtil.createHeadersWithAuthZFromEndUser(authzHeader));
            if (response.getStatus() == Response.Status.OK.getStatusCode()) {
               try {
                  String activeBundleID = ApiUtil.getApiResponseResult(response,
                        new TypeReference<ApiResponse<String>>(){},
                        String.class);
                  Trace.info("Service [" + serviceID + "] had Pending bundles, it now has bundle '" + activeBundleID + "' loaded");
                  LocalDeployments.getInstance().addServiceDeployment(
                     serviceID,
                     ApiUtil.getUsername(authzHeader),
                     activeBundleID,
                     ServiceDeploymentDetails.Status.Loaded);
                  updatedLocalDeployments = true;
               } catch(IOException e) {
                  Trace.error(e);
               }
            }
            // when services encounter errors (e.g. they are down) then ignore the Pending status for them.
            else {
               Trace.info("Service [" + serviceID + "] has Pending bundles, failed to get currently deployed bundleID");
            }
         }
      }

      return updatedLocalDeployments;
   }

   /**
    * Gets the deployment details for all deployments on the current host.
    *
    * @return  Details of all local deployments.
    */
   @Path("/local/deployments")
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public ApiResponse<Map<String, List<ServiceDeploymentBundleDetails>>> getLocalDeployments(@Context HttpHeaders receivedHeaders) {
      try {
         Topology copyTopology = topology.get(); // fetch the latest version of the topology
         Map<String, List<ServiceDeploymentBundleDetails>> localServiceDeployments =
               LocalDeployments.getInstance().listServiceDeploymentBundleDetails(copyTopology, null);

         // find the services with Pending bundles and call them for their currently loaded configuration. Then
         // fetch their local deployments again
         if (checkPendingBundles(localServiceDeployments, ApiUtil.getAuthZHeader(receivedHeaders))) {
            localServiceDeployments =
                  LocalDeployments.getInstance().listServiceDeploymentBundleDetails(copyTopology, null);
         }

         return new ApiResponse<Map<String, List<ServiceDeploymentBundleDetails>>>(localServiceDeployments);
      }
      catch(Exception e) {
         ServerError error = new ServerError("Failed to get local deployments. " + e.getMessage());
         Trace.error(error.getMessage(), e);
         return new ApiResponse<Map<String, List<ServiceDeploymentBundleDetails>>>(error);
      }
   }

   /**
    * Gets the deployment bundle archive file.
    *
    * @param groupID   The group to which the bundle is deployed.
    * @param bundleID     The configuration bundle ID to get.
    * @param local        Whether the archive should be returned locally. This flag is used when forwarding
    *                     the call to a remote Node Manager which must return its local archive.
    * @return  Deployment bundle archive file.
    */
   @Path("/bundle/{groupID}/{bundleID}")
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public ApiResponse<DeploymentBundle> getDeploymentBundle(@PathParam("groupID") String groupID,
                                                            @PathParam("bundleID") String bundleID,
                                                            @QueryParam("local") @DefaultValue("false") boolean local,
                                                            @Context HttpHeaders receivedHeaders) {
      Topology copyTopology = topology.get(); // fetch the latest version of the topology

      Collection<String> hostIDsWithArchiveForGroup = new ArrayList<String>();
      Map<String, ServiceDeploymentBundleDetails> groupDeployments = getDomainDeploymentsForGroup(groupID, receivedHeaders);
      for(String serviceID : groupDeployments.keySet()) {
         ServiceDeploymentBundleDetails archiveDetails = groupDeployments.get(serviceID);
         if (((String)(archiveDetails.getProperties().get("Id"))).equals(bundleID)) {
            String hostID = copyTopology.getService(serviceID).getHostID();
            hostIDsWithArchiveForGroup.add(hostID);
         }
      }

      // determine if this host holds the archive
      String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();

      Service localNodeManager = copyTopology.getService(localNodeManagerId);
      Host localhost = copyTopology.getHost(localNodeManager.getHostID());

      if (hostIDsWithArchiveForGroup.contains(localhost.getId())) {
         local = true;
      }

      // if the archive is local, get and return
      if (local) {
         Trace.info("Get archive '" + bundleID + "' locally");

         try {
            return new ApiResponse<DeploymentBundle>(getDeploymentBundle(groupID, bundleID));
         } catch (IOException e) {
            Trace.error(e);
            ServerError error = new ServerError("Node manager failed to load deployment bundle '" + bundleID + "' for group '" + groupID + "' from disk.");
            Trace.error(error.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                  .entity(new ApiResponse<ApiError>(error))
                  .type(MediaType.APPLICATION_JSON)
                  .build());
         }
      }

      // if it is not local, we find a Remote Node Manager that has this bundle and call that directly through the router
      for(String hostID : hostIDsWithArchiveForGroup) {
         try {
            // locate the Node Manager on the host
            Collection<Service> remoteNodeManagers = copyTopology.getServicesOnHost(hostID, Topology.ServiceType.nodemanager);
            if ( remoteNodeManagers == null || remoteNodeManagers.size() == 0) {
               continue;
            }
            Service remoteNodeManager = remoteNodeManagers.iterator().next();
            Trace.info("Call remote Node Manager '" + remoteNodeManager.getName() + "' to get archive '" + bundleID + "'");
            // get the archive from the remote Node Manager
            Response response = RouterService.getInstance().processServiceGet(remoteNodeManager.getId(),
               "api/deployment/bundle/" + groupID + "/" + bundleID, "local=true", ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
               ApiUtil.handleApiErrorResponse(
                  response,
                  "Failed to get deployment bundle '" + bundleID +
                  "' from remote Node Manager '" + remoteNodeManager.getName() +
                  "' '" + remoteNodeManager.getId() + "'. " +
                  "Please ensure Node Manager is running. " +
                  "Remote Node Manager returned HTTP status: " + response.getStatus() +
                  ". Remote Node Manager error details: ");
            }

            // extract and return the archive returned from the remote Node Manager
            return readRemoteDeploymentBundle(response);
         }
         catch(WebApplicationException e) {
            Trace.error(e);
            Trace.error("Fail to get DeploymentArchive from Node Manager on '" + hostID + "', try next Node Manager");
         }
      }

      ApiError error = new ValidationError("Cannot find a node manager with deployment bundle '" + bundleID + "' for group '" + groupID + "' in domain");
      Trace.error(error.getMessage());
      throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
   }

   /**
    * Gets the deployment bundle archive file associated with the specified service.
    *
    * @param serviceID   The gateway service whose bundle archive should be fetched.
    * @return  Deployment bundle archive file.
    */
   @Path("/bundle/service/{serviceID}")
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public ApiResponse<DeploymentBundle> getDeploymentBundleForService(@PathParam("serviceID") String serviceID,
                                                                      @Context HttpHeaders receivedHeaders) {
      Topology copyTopology = topology.get(); // fetch the latest version of the topology

      // check for existence of the service
      Service gateway = copyTopology.getService(serviceID);
      if (gateway == null) {
         ApiError error = new ValidationError("Service '" + serviceID + "' does not exist");
         Trace.error(error.getMessage());
         throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
      }

      String groupID = copyTopology.getGroupForService(serviceID).getId();

      // if the service is local, get its deployment details manually
      if (!TopologyUtil.isRemoteHost(copyTopology.getHost(gateway.getHostID()), copyTopology)) {
         String bundleID = LocalDeployments.getInstance().getDeploymentBundleIDForService(serviceID);

         if (bundleID == null) {
            ApiError error = new ValidationError("No deployment details cached for gateway '" + gateway.getName() + "' '" + gateway.getId() + "' in domain");
            Trace.error(error.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
         }

         // get and return the deployed bundle
         try {
            return new ApiResponse<DeploymentBundle>(getDeploymentBundle(groupID, bundleID));
         }
         catch(IOException e) {
            Trace.error(e);
            ServerError error = new ServerError("Failed to get deployment bundle for service '" + gateway.getName() + "' '" + serviceID + "'. IO Error=" + e.getMessage());
            Trace.error(error.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
         }
      }

      // otherwise find the Node Manager on the host to call remotely
      Service remoteNodeManager = copyTopology.getServicesOnHost(gateway.getHostID(), Topology.ServiceType.nodemanager).iterator().next();
      Response response = RouterService.getInstance().processServiceGet(remoteNodeManager.getId(), "api/deployment/bundle/service/" + serviceID, null, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
      if (response.getStatus() != Response.Status.OK.getStatusCode()) {
         ApiUtil.handleApiErrorResponse(
            response,
            "Failed to get deployment bundle for service '" + gateway.getName() +
            "' '" + serviceID + "'" +
            " from remote Node Manager '" + remoteNodeManager.getName() +
            "' '" + remoteNodeManager.getId() + "'. " +
            "Please ensure Node Manager is running. " +
            "Remote Node Manager returned HTTP status: " + response.getStatus() +
            ". Remote Node Manager error details: ");
      }

      return readRemoteDeploymentBundle(response);
   }

   /**
    * Gets a collection of all deployment bundle archives deployed to the specified <code>groupID</code>.
    * <strong>Must be called on the local host Node Manager only.</strong>
    *
    * @param groupID  The group whose deployment bundles should be fetched.
    * @return  Collection of all deployment bundle archives to the given <code>groupID</code>.
    */
   @Path("/bundle/group/{groupID}")
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public ApiResponse<Collection<DeploymentBundle>> getDeploymentBundlesForGroup(@PathParam("groupID") String groupID,
                                                                                 @Context HttpHeaders receivedHeaders) {
      Collection<DeploymentBundle> bundles = new ArrayList<DeploymentBundle>();

      // get a list of all currently deployed bundles to the given group
      Collection<String> bundleIDs = LocalDeployments.getInstance().getGroupDeploymentBundleIDs(groupID, topology.get());

      // get each of the bundles from disk
      for (String bundleID : bundleIDs) {
         try {
            bundles.add(getDeploymentBundle(groupID, bundleID));
         }
         catch(IOException e) {
            Trace.info("Bundle '" + bundleID + "' requested for group '" + groupID + "', but IOException generated on load. Error=" + e.getMessage());
         }
      }

      return new ApiResponse<Collection<DeploymentBundle>>(bundles);
   }

   /**
    * Updates the passphrases on each host with a Node Manager in <code>groupID</code>.
    *
    * @param groupID         The ID of the group to which the configuration archive is associated with.
    * @param oldPassphrase   The old passphrase.
    * @param newPassphrase   The new passphrase.
    * @return
    */
   @Path("/passphrase/group/{groupID}")
   @PUT
   @Produces(MediaType.APPLICATION_JSON)
   public Response updateGroupPassphrase(@PathParam("groupID") String groupID,
                                         @QueryParam("oldPassphrase") String oldPassphrase,
                                         @QueryParam("newPassphrase") String newPassphrase,
                                         @Context HttpHeaders receivedHeaders) {
      Topology copyTopology = topology.get(); // fetch the latest version of the topology
      Group group = copyTopology.getGroup(groupID);
      Set<String> hostIDs = group.getHostIds();

      for(String hostID : hostIDs) {
         Service nodeManager = copyTopology.getServicesOnHost(hostID, Topology.ServiceType.nodemanager).iterator().next();
         if (!nodeManager.getId().equals(com.fenlefen.dwe.Service.getInstance().getID())) {
            try {
               Response response = RouterService.getInstance().processServicePut(nodeManager.getId(), "api/deployment/passphrase/local/group/" + groupID,
                     "oldPassphrase=" + java.net.URLEncoder.encode(oldPassphrase, "UTF-8") + "&newPassphrase=" + java.net.URLEncoder.encode(newPassphrase, "UTF-8"), "", ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
               if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
                  ApiUtil.handleApiErrorResponse(
                     response,
                     "Failed to update the passphrase on remote Node Manager '" + nodeManager.getName() +
                     "' '" + nodeManager.getId() + "' for group '" + group.getName() + "' [" + group.getId() + "'. " +
                     "Please ensure Node Manager is running. " +
                     "Remote Node Manager returned HTTP status: " + response.getStatus() +
                     ". Remote Node Manager error details: ");
               }
            } catch (UnsupportedEncodingException e) {
               Trace.error(e);
               ServerError error = new ServerError("Failed to update the passphrase for groupID '" + groupID + "'. UnsupportedEncodingException=" + e.getMessage());
               Trace.error(error.getMessage());
               throw new WebApplicationException( Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                     .entity(new ApiResponse<ApiError>(error))
                     .type(MediaType.APPLICATION_JSON)
                     .build());

            }
         } else {
            updateLocalGroupPassphrase(groupID, oldPassphrase, newPassphrase, receivedHeaders);
         }
      }

      return Response.ok().build();
   }

   /**
    * Updates the passphrases on the local host for <code>groupID</code>.
    *
    * @param groupID         The ID of the group to which the configuration archive is associated with.
    * @param oldPassphrase   The old passphrase.
    * @param newPassphrase   The new passphrase.
    * @return
    */
   @Path("/passphrase/local/group/{groupID}")
   @PUT
   @Produces(MediaType.APPLICATION_JSON)
   public Response updateLocalGroupPassphrase(@PathParam("groupID") String groupID,
                                              @QueryParam("oldPassphrase") String oldPassphrase,
                                              @QueryParam("newPassphrase") String newPassphrase,
                                              @Context HttpHeaders receivedHeaders) {
      try {
         // determine the list of all currently active deployment bundles for the group
         ApiResponse<Map<String, Map<String, List<ServiceDeploymentBundleDetails>>>> apiResponse = getInstance().getDomainDeploymentsWithPending(receivedHeaders);
         Map<String, Map<String, List<ServiceDeploymentBundleDetails>>> domainDeployments = apiResponse.getResult();
         Map<String, List<ServiceDeploymentBundleDetails>> groupDeployments = domainDeployments.get(groupID);
         Set<String> bundleIDs = new HashSet<String>();
         if(groupDeployments != null)
         for(List<ServiceDeploymentBundleDetails> detailsList : groupDeployments.values()) {
            for (ServiceDeploymentBundleDetails details : detailsList) {
               bundleIDs.add(details.getProperties().get("Id"));
            }
         }

         for(String bundleID : bundleIDs) {
            updateDeploymentBundlePassphrase(groupID, bundleID, newPassphrase, oldPassphrase);
         }

         // update the group passphrase held by the disk instance manager
         synchronized(diskInstanceManager) {
            diskInstanceManager.setGroupID(groupID);
            diskInstanceManager.updateGroupPassphrase(oldPassphrase, newPassphrase);
         }

         Topology copyTopology = topology.get(); // fetch the latest version of the topology

         // for each of the local instances...
         String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
         Service localNodeManager = copyTopology.getService(localNodeManagerId);
         Host localhost = copyTopology.getHost(localNodeManager.getHostID());
         Collection<Service> instances = copyTopology.getServicesOnHostInGroup(localhost.getId(), groupID, Topology.ServiceType.gateway);
         for(Service service : instances) {
            // update its passphrase in the disk instance manager
            try {
               synchronized(diskInstanceManager) {
                  diskInstanceManager.setGroupID(groupID);
                  diskInstanceManager.setServiceID(service.getId());
                  diskInstanceManager.updateServicePassphrase(oldPassphrase, newPassphrase);
               }
            } catch (PyException e) {
               ServerError error = new ServerError("Fail to update passphrase for XML for '" + service.getName() +
                     "' [" + service.getId() + "] in group " +
                     " [" + groupID + "]. Details: \n" + e.toString());
               Trace.error(error.getMessage());
               throw new WebApplicationException( Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                     .entity(new ApiResponse<ApiError>(error))
                     .type(MediaType.APPLICATION_JSON)
                     .build());
            }

            // inform the running gateway of the passphrase change
            updateServicePassphrase(localhost, service, oldPassphrase, newPassphrase, receivedHeaders);
         }

         return Response.ok().build();
      } catch (WebApplicationException e) {
         throw e;
      } catch (Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Failed change passphrase locally for groupID '" + groupID + "'. Error: " + e.getMessage());
         Trace.error(error.getMessage());
         throw new WebApplicationException( Response.status(Response.Status.INTERNAL_SERVER_ERROR)
               .entity(new ApiResponse<ApiError>(error))
               .type(MediaType.APPLICATION_JSON)
               .build());
      }

   }

   /**
    * Changes the passphrase for the given Node Manager <code>serviceID</code>. If it is the local Node Manager
    * the passphrase is updated locally, otherwise the updateLocalNodeManagerPassphrase API is called on
    * that Node Manager.
    *
    * @param serviceID      The ID of the Node Manager to update.
    * @param oldPassphrase  The old passphrase.
    * @param newPassphrase  The new passphrase.
    * @return HTTP status code of 200 - OK.
    */
   @Path("/passphrase/nodemanager/{serviceID}")
   @PUT
   @Produces(MediaType.APPLICATION_JSON)
   public Response updateNodeManagerPassphrase(@PathParam("serviceID") String serviceID,
                                               @QueryParam("oldPassphrase") String oldPassphrase,
                                               @QueryParam("newPassphrase") String newPassphrase,
                                               @Context HttpHeaders receivedHeaders) {
      try {
         // check for existence of service
         Topology copyTopology = topology.get(); // fetch the latest version of the topology
         Service nodeManager = copyTopology.getService(serviceID);
         if (nodeManager == null) {
            ApiError error = new ValidationError("Node Manager '" + serviceID + "' does not exist");
            Trace.error(error.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
         }
         if (nodeManager.getType() != Topology.ServiceType.nodemanager) {
            ApiError error = new ValidationError("Service '" + serviceID + "' is not a Node Manager");
            Trace.error(error.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
         }

         // determine if the requested Node Manager is the local one
         String localNodeManagerId = com.fenlefen.dwe.Service.getInstance().getID();
         if (localNodeManagerId.equals(serviceID)) {
            updateLocalNodeManagerPassphrase(oldPassphrase, newPassphrase, receivedHeaders);
         }
         else {
            // call routing to execute the REST call
            try {
               Response response = RouterService.getInstance()
                     .processServicePut(serviceID, "api/deployment/passphrase/local/nodemanager",
                           "oldPassphrase=" + java.net.URLEncoder.encode(oldPassphrase, "UTF-8") +
                                 "&newPassphrase=" + java.net.URLEncoder.encode(newPassphrase, "UTF-8"),
                           "", ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
               if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
                  ApiUtil.handleApiErrorResponse(
                     response,
                     "Failed to update the Node Manager passphrase on remote Node Manager '" + nodeManager.getName() +
                     "' '" + nodeManager.getId() + ". " +
                     "Please ensure Node Manager is running. " +
                     "Remote Node Manager returned HTTP status: " + response.getStatus() +
                     ". Remote Node Manager error details: ");
               }
            } catch(UnsupportedEncodingException e) {
               Trace.error(e);
               ServerError error = new ServerError("Failed to update the passphrase for Node Manager '" + serviceID + "'. UnsupportedEncodingException=" + e.getMessage());
               Trace.error(error.getMessage());
               throw new WebApplicationException( Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                     .entity(new ApiResponse<ApiError>(error))
                     .type(MediaType.APPLICATION_JSON)
                     .build());
            }
         }

         return Response.ok().build();
      } catch(WebApplicationException e) {
         throw e;
      } catch(Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Failed change passphrase locally for  Node Manager '" + serviceID + "'. Error: " + e.getMessage());
         Trace.error(error.getMessage());
         throw new WebApplicationException( Response.status(Response.Status.INTERNAL_SERVER_ERROR)
               .entity(new ApiResponse<ApiError>(error))
               .type(MediaType.APPLICATION_JSON)
               .build());
      }
   }

   /**
    * Changes the passphrase for the local Node Manager.
    *
    * @param oldPassphrase
    * @param newPassphrase
    * @return
    */
   @Path("/passphrase/local/nodemanager")
   @PUT
   @Produces(MediaType.APPLICATION_JSON)
   public Response updateLocalNodeManagerPassphrase(@QueryParam("oldPassphrase") String oldPassphrase,
                                                    @QueryParam("newPassphrase") String newPassphrase,
                                                    @Context HttpHeaders receivedHeaders) {
      try {
         // update the configs.xml file on disk to the new passphrase
         updateNodeManagerConfigurationPassphrase(oldPassphrase, newPassphrase);

         // re-encrypt the admin users with the new passphrase
         AdminUsersService.getInstance().reencrypt(newPassphrase);

         // now update the passphrase held by the disk instance manager
         diskInstanceManager.updateNodeManagerPassphrase(newPassphrase);

         // now update the NM's Service object itself so the new passphrase is immediately effective.
         com.fenlefen.dwe.Service.getInstance().setPassphrase(newPassphrase);

         return Response.ok().build();
      } catch (WebApplicationException e) {
         throw e;
      } catch (Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Failed change passphrase locally for Node Manager. Error: " + e.getMessage());
         Trace.error(error.getMessage());
         throw new WebApplicationException( Response.status(Response.Status.INTERNAL_SERVER_ERROR)
               .entity(new ApiResponse<ApiError>(error))
               .type(MediaType.APPLICATION_JSON)
               .build());
      }
   }

   /**
    * Fetches the contents of a file in the conf directory of the given <code>groupID</code> on the local host.
    *
    * @param groupID    Group whose file is being requested.
    * @param filename   The name of the configuration file, with no path.
    * @return  The contents of the file as a string.
    */
   @Path("/group/conf/{groupID}/{filename}")
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public ApiResponse<String> getGroupConfFile(@PathParam("groupID") String groupID,
                                               @PathParam("filename") String filename,
                                               @Context HttpHeaders receivedHeaders) {
      File groupsDir = new File(Config.getVDir("VDISTDIR"), "groups");
      File file = new File(groupsDir, groupID);
      file = new File(file, "conf");
      File confDir = file;
      file = new File(file, filename);

      if (!isInsideDirectory(groupsDir, confDir) || !isInsideDirectory(confDir, file)) {
         ApiError error = new ValidationError("File '" + filename + "' is not in the conf directory of group '" + groupID + "'");
         Trace.error(error.getMessage());
         throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
      }

      if (!file.exists()) {
         ApiError error = new ValidationError("File '" + file.toString() + "' does not exist");
         Trace.error(error.getMessage());
         throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
      }

      try {
         String fileContents = FileUtil.loadFileAsString(file);
         return new ApiResponse<String>(fileContents);
      }
      catch(Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Failed to get file '" + filename + "' for groupID '" + groupID + "'. Error: " + e.getMessage());
         Trace.error(error.getMessage());
         throw new WebApplicationException( Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                     .entity(new ApiResponse<ApiError>(error))
                     .type(MediaType.APPLICATION_JSON)
                     .build());
      }
   }


   /**
    * Updates the properties of a deployment bundle by updating its MANIFEST file and storing it in the
    * VDISTDIR/groups/[group ID]/conf folder. The call is forwarded for execution to the Node Manager
    * on each host of the group.
    *
    * @param groupID        The group to which the bundle is deployed.
    * @param bundleID       The archive ID of the archive whose properties should be updated.
    * @param properties     Map of property names to new values.
    * @return
    */
   @Path("/bundle/{groupID}/{bundleID}/properties")
   @POST
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public Response updateDeploymentBundleProperties(@PathParam("groupID") String groupID,
                                                    @PathParam("bundleID") String bundleID,
                                                    Map<String, String> properties,
                                                    @Context HttpHeaders receivedHeaders) {
      // the operator only chooses the new properties. The read-only properties of the existing archive
      // are kept so that the archive ID cannot be changed.
      Topology copyTopology = topology.get(); // fetch the latest version of the topology
      Set<String> hostIDsForGroup = copyTopology.getHostsForGroup(groupID);
      boolean updated = false;

      for(String hostID : hostIDsForGroup) {
         // locate the specified Node Manager
         Collection<Service> nms = copyTopology.getServicesOnHost(hostID, Topology.ServiceType.nodemanager);
         Service nodeManager = nms.iterator().next();

         // if the Node Manager is remote, call API to update the properties
         // otherwise if the Node Manager is local, update them on local disk
         if (!nodeManager.getId().equals(com.fenlefen.dwe.Service.getInstance().getID())) {
            // call remote node manager to update the properties for the archive only if it actually has the archive
            Response response = RouterService.getInstance().processServicePost( nodeManager.getId(),
                  "api/deployment/local/" + groupID + "/bundle/" + bundleID + "/properties",
                  null, new ApiData(properties), ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            if (response.getStatus() != 204) {
               ApiUtil.handleApiErrorResponse(
                  response,
                  "Failed to update configuration properties on remote Node Manager '" + nodeManager.getName() +
                  "' '" + nodeManager.getId() + "'. " +
                  "Please ensure Node Manager is running. " +
                  "Remote Node Manager returned HTTP status: " + response.getStatus() +
                  ". Remote Node Manager error details: ");
            }
            updated = true;
         }
         else {
            updateLocalDeploymentBundleProperties(groupID, bundleID, properties);
            updated = true;
         }
      }

      if (!updated) {
         ApiError error = new ValidationError("Failed to update properties for '" + bundleID + "' as it did not exist or is no longer actively deployed");
         Trace.error(error.getMessage());
         throw new WebApplicationException( Response.status(Response.Status.BAD_REQUEST)
               .entity(new ApiResponse<ApiError>(error))
               .type(MediaType.APPLICATION_JSON)
               .build());
      }

      Trace.info("Property update complete for '" + bundleID + "'");
      return Response.ok().build();
   }


   /**
    * Updates the properties of a deployment bundle by updating its MANIFEST file and storing it in the
    * VDISTDIR/groups/[group ID]/conf/[bundle ID]/meta-inf folder. This call updates the files locally
    * on the disk of the executing Node Manager.
    *
    * @param groupID     The group to which the bundle is deployed.
    * @param bundleID     The archive ID of the archive whose properties should be updated.
    * @param properties      Map of property names to new values.
    * @return
    */
   @Path("/local/{groupID}/bundle/{bundleID}/properties")
   @POST
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public Response updateLocalDeploymentBundleProperties(@PathParam("groupID") String groupID,
                                                         @PathParam("bundleID") String bundleID,
                                                         Map<String, String> properties) {
      try {
         // determine the directory in which to place the archive and its contents
         File groupsDir = new File(Config.getVDir("VDISTDIR"), "groups");
         File destinationDir = new File(groupsDir, groupID);
         destinationDir = new File(destinationDir, "conf");

         Trace.info("Updating properties for configuration '" + bundleID + "' in dir '" + destinationDir.toString() + "'");

         // get current bundle archive manifest so we can determine which fields are
         // read-only and not allow them to be set.
         File existingManifest = new File(destinationDir, bundleID);
         if (!isInsideDirectory(groupsDir, destinationDir) || !isInsideDirectory(destinationDir, existingManifest)) {
            throw new IOException("Bundle '" + bundleID + "' for group '" + groupID + "' does not resolve to a directory under '" + groupsDir + "'");
         }
         existingManifest = new File(existingManifest, "meta-inf");
         existingManifest = new File(existingManifest, "manifest.mf");
         if (!existingManifest.exists()) {
            Trace.info("Do not update the archive properties in '" + existingManifest +"' as it has not been deployed on this host");
            return Response.ok().build();
         }
         Properties existingProperties = new Properties();
         FileInputStream fos = new FileInputStream(existingManifest);
         try {
            existingProperties.load(fos);
         } finally {
            fos.close();
         }

         // copy properties from the existing manifest into the given properties map
         // for field names specified as read only
         Collection<String> readOnlies = DeploymentBundle.getReadOnlyProperties();
         for (String readOnly : readOnlies) {
            if (existingProperties.get(readOnly) != null) {
               properties.put(readOnly, existingProperties.get(readOnly).toString());
            }
         }

         // Construct the new archive with the given properties.
         DeploymentBundle archive = new DeploymentBundle(properties);

         archive.extractToDestinationDir(destinationDir);

         LocalDeployments.getInstance().addDeploymentBundle(archive, groupID);

         return Response.ok().build();
      }
      catch(IOException e) {
         Trace.error(e);
         ServerError error = new ServerError("Fail to update configuration properties '" + bundleID + "' on disk. IO Error=" + e.getMessage());
         Trace.error(error.getMessage());
         throw new WebApplicationException( Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                     .entity(new ApiResponse<ApiError>(error))
                     .type(MediaType.APPLICATION_JSON)
                     .build());
      }
   }

   /**
    * Changes the passphrase for the encrypted fields within the bundle's configs.xml file.
    *
    * @param groupID        The group to which the bundle is deployed on disk.
    * @param bundleID       The archive to get the file from.
    * @param newPassphrase  The new passphrase.
    * @param oldPassphrase  The old passphrase.
    */
   private void updateDeploymentBundlePassphrase(String groupID, String bundleID, String newPassphrase, String oldPassphrase) {
      try {
         Trace.info("Updating configuration passphrase for groupID '" + groupID + "' bundleID '" + bundleID + "'");
         File f = new File(Config.getVDir("VDISTDIR"), "groups");
         f = new File(f, groupID);
         f = new File(f, "conf");
         f = new File(f, bundleID);
         f = new File(f, "configs.xml");
         if (!f.exists()) {
            Trace.info("Do not update passphrase for '" + f +"' as it has not been deployed to this host");
            return;
         }

         String url = "federated:" + f.toURI().toURL().toString();
         updatePassphrase(url, oldPassphrase, newPassphrase);
      } catch (WebApplicationException e) {
         throw e;
      } catch (Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Failed change configuration passphrase for groupID '" + groupID + "' bundleID '" + bundleID + "'. Error: " + e.getMessage());
         Trace.error(error.getMessage());
         throw new WebApplicationException( Response.status(Response.Status.INTERNAL_SERVER_ERROR)
               .entity(new ApiResponse<ApiError>(error))
               .type(MediaType.APPLICATION_JSON)
               .build());
      }
   }

   /**
    * Changes the passphrase for the encrypted fields within the NM's configuration.
    *
    * @param oldPassphrase    The old passphrase.
    * @param newPassphrase    The new passphrase.
    */
   private void updateNodeManagerConfigurationPassphrase(String oldPassphrase, String newPassphrase) {
      try {
         Trace.info("Updating configuration passphrase for Node Manager");
         File f = new File(Config.getVDir("VDISTDIR"), "conf");
         f = new File(f, "fed");
         f = new File(f, "configs.xml");

         String url = "federated:" + f.toURI().toURL().toString();
         updatePassphrase(url, oldPassphrase, newPassphrase);
      } catch (WebApplicationException e) {
         throw e;
      } catch (Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Failed change configuration Node Manager. Error: " + e.getMessage());
         Trace.error(error.getMessage());
         throw new WebApplicationException( Response.status(Response.Status.INTERNAL_SERVER_ERROR)
               .entity(new ApiResponse<ApiError>(error))
               .type(MediaType.APPLICATION_JSON)
               .build());
      }
   }

   /**
    * Updates the encrypted properties in the configuration store at the given url.
    *
    * @param url               the federated url of the configuration xml file
    * @param oldPassphrase     the current passphrase for the configuration xml file
    * @param newPassphrase     the new passphrase for the configuration xml file
    * @throws EntityStoreException       the entity store could not be opened or updated
    * @throws GeneralSecurityException   the encrypted fields could not be re-encrypted
    */
   private void updatePassphrase(String url, String oldPassphrase, String newPassphrase) throws EntityStoreException, GeneralSecurityException {
      EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
      es.connect(url, new Properties());
      try {
      // check old passphrase is valid
      if (!PassphraseTest.validPassphrase(es, oldPassphrase)) {
         ApiError error = new ValidationError("Invalid Passphrase for: " + url);
         Trace.error(error.getMessage());
         throw new WebApplicationException( Response.status(Response.Status.BAD_REQUEST)
               .entity(new ApiResponse<ApiError>(error))
               .type(MediaType.APPLICATION_JSON)
               .build());
      }

      ChangeEncryptedFields changer = new ChangeEncryptedFields(es);
      changer.execute(newPassphrase, oldPassphrase);
      } finally {
      es.disconnect();
      }
   }

   /**
    * Changes the passphrase of the Gateway process running on the given <code>host</code> via the
    * gateway REST passphrase change interface.
    *
    * @param host           The host running the Gateway process.
    * @param service        The Gateway service whose passphrase must be updated.
    * @param oldPassphrase  The old passphrase.
    * @param newPassphrase  The new passphrase.
    */
   private void updateServicePassphrase(Host host, Service service, String oldPassphrase, String newPassphrase, HttpHeaders receivedHeaders) throws URISyntaxException, UnsupportedEncodingException {
      Response response = RouterService.getInstance().processServicePut(service.getId(), "api/configuration/passphrase",
            "oldPassphrase=" + java.net.URLEncoder.encode(oldPassphrase, "UTF-8") +
                  "&newPassphrase=" + java.net.URLEncoder.encode(newPassphrase, "UTF-8"),
            "", ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
      if (response.getStatus() != 200) {
         try {
            ApiUtil.handleApiErrorResponse(
                  response,
                  "Failed to inform Gateway process '" + service.getName() +
                  "' '" + service.getId() + "' of its passphrase change. " +
                  "It may not currently be running in which case it " +
                  "will pickup its passphrase change on reboot. " +
                  "HTTP status: " + response.getStatus() +
                  ". Error details: ");
         }
         catch(WebApplicationException wae) {
            Trace.info(wae);
         }
      }
   }

   /**
    * Loads the deployment bundle for the given group from disk.
    *
    * @param groupID   The group to which the bundle is deployed.
    * @param bundleID  The ID of the bundle to load from disk.
    * @return  The deployment bundle archive.
    */
   private DeploymentBundle getDeploymentBundle(String groupID, String bundleID) throws IOException {
      // find the bundle archive on disk, in the groups/[groupID]/conf/[bundleID] directory
      File groupsDir = new File(Config.getVDir("VDISTDIR"), "groups");
      File bundleSourceDir = new File(groupsDir, groupID);
      bundleSourceDir = new File(bundleSourceDir, "conf");
      File confDir = bundleSourceDir;
      bundleSourceDir = new File(bundleSourceDir, bundleID);
      if (!isInsideDirectory(groupsDir, confDir) || !isInsideDirectory(confDir, bundleSourceDir)) {
         throw new IOException("Bundle '" + bundleID + "' for group '" + groupID + "' does not resolve to a directory under '" + groupsDir + "'");
      }

      // read it and return it
      DeploymentBundle bundle = new DeploymentBundle(bundleSourceDir);
      return bundle;
   }

   /**
    * Fetches a deployment bundle from the entity returned from a REST call, reads it and then
    * returns it as part of an API response.
    *
    * @param response    Response from Node Manager REST call.
    * @return API response holding the deployment bundle.
    */
   private ApiResponse<DeploymentBundle> readRemoteDeploymentBundle(Response response) {
      try {
         DeploymentBundle bundle = ApiUtil.getApiResponseResult(response,
               new TypeReference<ApiResponse<DeploymentBundle>>() {
               },
               DeploymentBundle.class);
         return new ApiResponse<DeploymentBundle>(bundle);
      }
      catch(Exception e) {
         Trace.error(e);
         ServerError error = new ServerError("Failed to read deployment bundle returned from remote node manager. Error: " + e.getMessage());
         Trace.error(error.getMessage());
         throw new WebApplicationException( Response.status(Response.Status.INTERNAL_SERVER_ERROR)
               .entity(new ApiResponse<ApiError>(error))
               .type(MediaType.APPLICATION_JSON)
               .build());
      }
   }

   private static boolean isInsideDirectory(File dir, File file) {
      try {
         String dirPath = dir.getCanonicalPath();
         if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
         }
         return file.getCanonicalPath().startsWith(dirPath);
      }
      catch(IOException e) {
         Trace.error(e);
         return false;
      }
   }

   public Map<String, ServiceDeploymentBundleDetails> getDomainDeploymentsForGroup(String groupID, HttpHeaders receivedHeaders) {
      ApiResponse<Map<String, Map<String, ServiceDeploymentBundleDetails>>> apiResponse = getInstance().getDomainDeployments(receivedHeaders);
      Map<String, Map<String, ServiceDeploymentBundleDetails>> domainDeployments = apiResponse.getResult();
      return domainDeployments.get(groupID);
   }
}
