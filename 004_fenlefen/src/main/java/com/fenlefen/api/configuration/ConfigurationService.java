/*
 * Exposes the gateway's /configuration REST resource, which stages, loads and reports the
 * deployment archive the running Service uses, and resets the passphrase of its entity store.
 * Uploads are saved under the EMT group, and a later PUT looks for configs.xml under the group's
 * conf directory for the given archive id. That PUT pauses and locks the Service, reinitialises
 * the store from that file, rewrites esid.xml, writes policy-change audits and, in EMT mode,
 * deletes the other archive directories. A failure while loading the new store, rewriting esid.xml
 * or auditing reloads the original store URL. pauseService and resumeService bracket both
 * reconfigurations, and ZeroDowntime.preDeploy is paired with postDeploy in a finally block.
 */
package com.fenlefen.api.configuration;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.annotations.RouterApi;
import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.api.configuration.model.DeploymentResult;
import com.fenlefen.api.deployment.DeploymentService;
import com.fenlefen.api.deployment.model.UpdatePassphraseRequestBody;
import com.fenlefen.api.validators.annotations.ValidArchiveId;
import com.fenlefen.archive.fed.Archive;
import com.fenlefen.archive.fed.DeploymentArchive;
import com.fenlefen.audit.Audit;
import com.fenlefen.audit.PolicyAuditRetriever;
import com.fenlefen.common.Config;
import com.fenlefen.common.Pair;
import com.fenlefen.common.xml.SecureXML;
import com.fenlefen.dwe.Service;
import com.fenlefen.emt.ExternallyManagedTopology;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.system.ZeroDowntime;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Path("/configuration")
@Produces("application/json")
@ApiOperation("configuration")
@RouterApi
@API("Configuration API")
@Summary("Get the API Server to load a new Deployment Archive, i.e. update its currently loaded configuration.")
@Description("The Configuration REST API is available in the API Gateway. It provides the ability to upload configurations to API Gateway instances. It is used in conjunction with the Deployment API.")
public class ConfigurationService {

    public ConfigurationService() {
    }

    @Path("/upload")
    @EmtEnabled
    @Summary("Upload a configuration (Deployment Archive) to this API Gateway.")
    @Description("Called by a client application to upload a new configuration (Deployment Archive) to an API Gateway that is running in EMT mode." +
            " This method must be followed by a call to load the new configuration.")
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response uploadConfiguration(DeploymentArchive archive, @Context HttpHeaders receivedHeaders)
            throws WebApplicationException {

        String username = ApiUtil.getUsername(receivedHeaders);
        // The archive id goes into the metadata before the check so that the failure audit names
        // the archive.
        Map<String, String> auditMeta = new HashMap<>();
        auditMeta.put("archiveID", archive.getId());
        if (!ExternallyManagedTopology.isDeploymentEnabled()) {
            String errorMsg = "Deployment is disabled on this API Gateway. To enable deployment, you must rebuild the API Gateway image with the appropriate options.";
            Trace.error(errorMsg);
            Audit.write("Config upload failed", 1015, username, "failure", "", auditMeta);
            ServerError error = new ServerError(errorMsg);
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
        }

        // Save the archive in the EMT group so it can be loaded by a later call.
        return DeploymentService.getInstance().saveConfiguration("emt-group", archive, username);
    }

    /**
     * Loads a previously uploaded archive by id. Failure paths return a DeploymentResult with
     * success false, the reason and the trace captured so far, rather than an HTTP error; only the
     * final line reports success, with a null reason.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<DeploymentResult> updateConfiguration(@QueryParam("archiveId") @ValidArchiveId String archiveId, @Context HttpHeaders receivedHeaders) {
        // Collects trace output written while it is attached; its error count and text go into the
        // returned result.
        DeployConsoleTraceDestination traceDest = new DeployConsoleTraceDestination();
        // Captured before anything changes, so that the outer catch can reinitialise the Service
        // from this URL if loading the new archive fails.
        String origEsUrl = Service.getInstance().getESURL();
        String reason = "";
        HashMap<String, String> auditMeta = new HashMap<>();
        auditMeta.put("archiveID", archiveId);
        String username = ApiUtil.getUsername(receivedHeaders);
        // These flags tell the finally block what to undo: resume only if pausing was attempted,
        // and pass preDeploy's result on to postDeploy.
        boolean zeroDowntimeDeployStarted = false;
        boolean servicePaused = false;

        try {
            Trace.addDestination(traceDest);

            // Do tasks in preparation for deploy.
            try {
                // An IllegalStateException, for example when a deployment is already in progress,
                // returns early. The finally block still calls postDeploy with false and does not
                // resume the Service, because it was never paused.
                zeroDowntimeDeployStarted = ZeroDowntime.preDeploy();
            } catch (IllegalStateException e) {
                reason = e.getMessage();
                Trace.error(reason); // This can fail if there is already a deployment in progress.
                Audit.write("Config load failed", 1031, username, "failure", "", auditMeta);
                return new ApiResponse<>(new DeploymentResult(traceDest.getErrorCount(), reason, false, traceDest.getTrace(), archiveId));
            }

            String oldEsUrl = Service.getInstance().getESURL();

            // The flag is set before pauseService so that the finally block unlocks the Service
            // even if pausing throws after the lock is taken. A pause failure returns without
            // rollback because the store has not been changed yet.
            try {
                // Pause the Service and lock it for reconfig
                servicePaused = true;
                pauseService();
            } catch (Throwable t) {
                Trace.error(t);
                reason = "Failed to pause the Service: " + t.getMessage();
                Audit.write("Config load failed", 1031, username, "failure", "", auditMeta);
                return new ApiResponse(new DeploymentResult(traceDest.getErrorCount(), reason, false, traceDest.getTrace(), archiveId));
            }

            // Check if there are any files with this ID...if not, return an error.
            File configDir = new File(Config.getVDir("VDISTDIR"), "groups");
            // Example: in EMT mode with archive id abc, the file checked is
            // <VDISTDIR>/groups/emt-group/conf/abc/configs.xml; otherwise the Service's group id
            // takes the place of emt-group.
            if (ExternallyManagedTopology.isEmtEnabled()) {
                configDir = new File(configDir, "emt-group");
            } else {
                configDir = new File(configDir, Service.getInstance().getGroupID());
            }
            configDir = new File(configDir, "conf");
            configDir = new File(configDir, archiveId);
            File configFile = new File(configDir, "configs.xml");
            // A missing file returns without rollback, since the Service has only been paused, not
            // changed; the finally block resumes it.
            if (!configFile.exists()) {
                reason = "Cannot find specified configuration: " + archiveId;
                Trace.error("Deployment failed: " + reason);
                Audit.write("Config load failed", 1031, username, "failure", "", auditMeta);
                return new ApiResponse(new DeploymentResult(traceDest.getErrorCount(), reason, false, traceDest.getTrace(), archiveId));
            }

            // The store URL is the federated file URL of configs.xml, the form getCurrentArchiveID
            // later parses. Rethrowing sends control to the outer catch, which restores origEsUrl,
            // while reason keeps this step's message for the result.
            try {
                // Connect to the new ES and then go through the refresh process
                Service.getInstance().initStore("federated:file:///" + configFile.toString(), true);
                Service.getInstance().refresh();
            } catch (Throwable t) {
                Trace.error(t);
                reason = "Failed to refresh the Service: " + t.getMessage();
                throw t; // Let it be caught in the outer cleanup.
            }

            // Point the esid.xml in the local conf directory at the new archive.
            try {
                // Any failure while parsing or writing this file also triggers the rollback in the
                // outer catch.
                File esidFile = new File(Config.getVDir("VINSTDIR"), "conf");
                esidFile = new File(esidFile, "esid.xml");
                DocumentBuilderFactory dbf = SecureXML.createDocumentBuilderFactory();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(esidFile);
                // Each set element under the root whose property attribute is esid gets the
                // archive id as its value; other set elements are serialised back as they were.
                NodeList nl = dom.getDocumentElement().getElementsByTagName("set");
                // Update the value attribute of every "esid" set node
                for (int i = 0; i < nl.getLength(); i++) {
                    Element node = (Element) nl.item(i);
                    String property = node.getAttribute("property");
                    if (property != null && property.equals("esid")) {
                        node.setAttribute("value", archiveId);
                    }
                }
                OutputFormat out = new OutputFormat(dom);
                out.setIndenting(true);
                // The file is overwritten in place with the whole indented DOM; try-with-resources
                // closes the stream even when serialisation fails.
                try (FileOutputStream fos = new FileOutputStream(esidFile)) {
                    XMLSerializer xmlSer = new XMLSerializer(fos, out);
                    xmlSer.serialize(dom);
                }
            } catch (Throwable t) {
                reason = "Failed to update the esid.xml file: " + t.getMessage();
                Trace.error(reason, t);
                throw t; // Let it be caught in the outer cleanup.
            }

            // Write audits to record what policy-related changes have occurred in the configuration.
            auditPolicyChanges(username, oldEsUrl);

            // Reached only after the store, the refresh, the esid.xml update and the policy audit
            // have all succeeded; the success audit (1030) records the new store URL in its
            // metadata.
            Trace.info("Successfully loaded configuration '" + Service.getInstance().getESURL() +"'");
            auditMeta.put("esURL", Service.getInstance().getESURL());
            Audit.write("Successfully loaded configuration '" + Service.getInstance().getESURL() +"'", 1030, username, "success", "", auditMeta);

            // Remove the other configuration directories of this group.
            if (ExternallyManagedTopology.isEmtEnabled()) {
                // Purging runs last, after the success audit, and a failed directory delete is
                // only traced rather than failing the load.
                purgeOldConfigurations(configDir);
            }
        } catch (Throwable e) { // We've failed setting the new configuration, so we have to roll back.
            // Any Throwable from the refresh, esid.xml or audit steps lands here. The Service is
            // reinitialised from origEsUrl; a successful rollback is audited as 1032 and a failed
            // one as 1033, whose message replaces reason.
            Audit.write("Config load failed", 1031, username, "failure", "", auditMeta);

            try {
                // Now undo the changes to the Service & ES
                Service.getInstance().initStore(origEsUrl);
                Service.getInstance().refresh();

                String auditMsg = "Successfully rolled back to configuration '" + origEsUrl + "'";
                Trace.info(auditMsg);
                Audit.write(auditMsg, 1032, username, "success", "", auditMeta);
            } catch (Throwable ex) {
                reason = "Failed to rollback the configuration: " + ex.getMessage();
                Trace.error(reason, ex);
                Audit.write(reason, 1033, username, "failure", "", auditMeta);
            }

            // The result is built before the finally block runs, so it reads the trace while the
            // destination is still attached.
            return new ApiResponse(new DeploymentResult(traceDest.getErrorCount(), reason, false, traceDest.getTrace(), archiveId));
        } finally {
            if (traceDest != null) {
                traceDest.stop();
            }
            // Runs on every exit, including the early returns: the trace destination is stopped,
            // the Service is unlocked if pausing was attempted, and postDeploy is told whether
            // preDeploy started a zero-downtime deployment.
            if (servicePaused) {
                resumeService();
            }

            // Do tasks to clean up after the deployment.
            ZeroDowntime.postDeploy(zeroDowntimeDeployStarted);
        }

        // Reached only on success; reason is null and the trace is read after the destination was
        // stopped.
        return new ApiResponse(new DeploymentResult(traceDest.getErrorCount(), null, true, traceDest.getTrace(), archiveId));
    }

    /**
     * Compares the store at oldEsUrl with the Service's current store and produces one audit
     * message per policy event. The generator is passed to Audit.write; getMessages receives the
     * ids to audit and opens the old store on demand, and close releases it.
     */
    private void auditPolicyChanges(String username, String oldEsUrl) {
        Audit.write(new Audit.MessageGenerator() {

            // Fixed at construction to a read-only map holding only the user id.
            private final Map<String, String> auditMeta;
            // Both stay null until init runs and are cleared again by close, so close does nothing
            // when init never ran.
            private EntityStore oldEs;
            private PolicyAuditRetriever.PolicyAuditReport deltaReport;

            {
                final Map<String, String> auditMetaInit = new HashMap<>();
                auditMetaInit.put("userID", username);
                auditMeta = Collections.unmodifiableMap(auditMetaInit);
            }

            @Override
            public void close() throws Exception {
                if (null != oldEs) {
                    oldEs.disconnect();
                    oldEs = null;
                    deltaReport = null;
                }
            }

            @Override
            public Iterable<Integer> getSupportedEventIds() {
                // Created is 1045, modified 1046, removed 1047, received 1048 and transmitted
                // 1049, matching the checks in getMessages.
                return Arrays.asList(1045, 1046, 1047, 1049, 1048);
            }

            @Override
            public Iterable<Pair<String, Integer>> getMessages(Set<Integer> eventIdsToAudit) {
                List<Pair<String, Integer>> result;
                // An empty request set skips init, so the old store is not opened at all.
                if (!eventIdsToAudit.isEmpty()) {
                    result = new ArrayList<>();
                    init();

                    final boolean auditCreated = eventIdsToAudit.contains(1045);
                    final boolean auditModified = eventIdsToAudit.contains(1046);
                    final boolean auditRemoved = eventIdsToAudit.contains(1047);
                    final boolean auditTransmitted = eventIdsToAudit.contains(1049);
                    final boolean auditReceived = eventIdsToAudit.contains(1048);

                    // Example: with requested ids 1045 and 1049 and one created policy P, the
                    // result holds P created (1045) and then P transmitted (1049). Created and
                    // modified policies also get transmit and receive messages; removed ones do
                    // not.
                    for (final String eachCreated : deltaReport.getCreated()) {
                        if (auditCreated) {
                            result.add(new Pair<>("Policy '" + eachCreated + "' has been created", 1045));
                        }
                        auditTransmitReceive(result, auditTransmitted, auditReceived, eachCreated);
                    }
                    for (final String eachModified : deltaReport.getModified()) {
                        if (auditModified) {
                            result.add(new Pair<>("Policy '" + eachModified + "' has been modified", 1046));
                        }
                        auditTransmitReceive(result, auditTransmitted, auditReceived, eachModified);
                    }
                    for (final String eachRemoved : deltaReport.getRemoved()) {
                        if (auditRemoved) {
                            result.add(new Pair<>("Policy '" + eachRemoved + "' has been removed", 1047));
                        }
                    }
                } else {
                    result = Collections.emptyList();
                }
                return result;
            }

            // Appends the transmitted message before the received one for a policy, each only when
            // its id was requested.
            private void auditTransmitReceive(List<Pair<String, Integer>> result, final boolean auditTransmitted, final boolean auditReceived, final String policy) {
                if (auditTransmitted) {
                    result.add(new Pair<>("Policy '" + policy + "' transmitted from Policy Studio to instance", 1049));
                }
                if (auditReceived) {
                    result.add(new Pair<>("Policy '" + policy + "' received by instance from Policy Studio", 1048));
                }
            }

            // Opens the pre-deploy store with the Service's current store properties and builds
            // the created, modified and removed delta against the store the Service now holds.
            private void init() {
                oldEs = EntityStoreFactory.getInstance().getEntityStoreForURL(oldEsUrl);
                oldEs.connect(oldEsUrl, Service.getInstance().getEsProps());
                deltaReport = new PolicyAuditRetriever(oldEs, Service.getInstance().getStore()).generateReport();
            }

            @Override
            public Map<String, String> getMetaData() {
                return auditMeta;
            }
        });
    }

    /**
     * Deletes each directory beside newConfigDir except the one with the same name, so only the
     * just-loaded archive remains; plain files are kept. Example: conf holding a, b and c with b
     * loaded leaves only b. A failed delete is traced and the loop moves on.
     */
    private void purgeOldConfigurations(File newConfigDir) {
        File confDir = newConfigDir.getParentFile();
        for (File configDir : confDir.listFiles(File::isDirectory)) {
            if (!configDir.getName().equals(newConfigDir.getName())) {
                try {
                    Trace.info("Purging old configuration directory: " + configDir.getName());
                    FileUtils.deleteDirectory(configDir);
                } catch (Exception e) {
                    Trace.error("Failed to delete old configuration directory '" + configDir.getAbsolutePath() + "': " + e.getMessage());
                }
            }
        }
    }

    @Path("/archiveId")
    @GET
    @Summary("Get the archive id of the API Server's currently loaded Deployment Archive.")
    @Description("Get the archive id of the API Server's currently loaded Deployment Archive." +
            "The same information can be retrieved from the Node Manager's Deployment API method GET /api/deployment/domain/deployments.")
    @Produces("application/json")
    public ApiResponse<String> getArchiveID() {
        // The id is the name of the directory that holds the store file the Service is using.
        return new ApiResponse<>(getCurrentArchiveID());
    }

    private String getCurrentArchiveID() {
        String url = Service.getInstance().getESURL();
        url = url.substring("federated:file:///".length());
        File urlFile = new File(url);
        File parent = urlFile.getParentFile();
        String archiveID = parent.getName();
        return archiveID;
    }

    @Path("/archive")
    @EmtEnabled
    @GET
    @Summary("Get the Deployment Archive currently deployed to this API Gateway.")
    @Description("Get the Deployment Archive currently deployed to this API Gateway.")
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse<Archive> getDeploymentArchive(@Context HttpHeaders receivedHeaders)
            throws WebApplicationException {
        // Reads the archive for the current id from the emt-group directory. Success and failure
        // both audit event 1040, and a load failure becomes a 500 with the error in an
        // ApiResponse.
        String username = ApiUtil.getUsername(receivedHeaders);
        String archiveID = getCurrentArchiveID();
        String auditMsg = "Deployment Archive '" + archiveID + "' read by '" + username;
        Trace.info("Returning configuration with ID: " + archiveID);

        try {
            Archive archive = DeploymentService.loadLocalArchive("emt-group", archiveID, DeploymentArchive.class);
            Audit.write(auditMsg, 1040, username, "success", "");
            return new ApiResponse<>(archive);
        } catch (EntityStoreException | IOException e) {
            Audit.write(auditMsg, 1040, username, "failure", e.getMessage());
            ServerError error = new ServerError("Failed to load local archive with ID '" + archiveID + "': " + e.getMessage());
            Trace.error(error.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
        }
    }


    /**
     * Always rejects the call: it traces the error and throws a 500 carrying the message in an
     * ApiResponse.
     */
    @Path("/waf-update")
    @PUT
    @Summary("Updates waf configuration")
    @Description("Updates waf configuration")
    @Produces("application/json")
    public ApiResponse<String> updateWafConfig() {

        String errorMsg = "WAF configuration update not supported";
        Trace.error(errorMsg);
        ServerError error = new ServerError(errorMsg);

        throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(new ApiResponse<>(error))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    /**
     * Reopens the current store with a new passphrase. The old passphrase must match the Service's
     * current one, or the call fails with 400 before the Service is paused. On a refresh failure
     * the original passphrase is restored and the store reloaded, and the result reports success
     * false.
     */
    @Path("/passphrase")
    @PUT
    @EmtDisabled
    @Summary("Method to set the in-memory passphrase.")
    @Description("Method to set the in-memory passphrase." +
            " This is called internally by the Node Manager's Deployment API when the group's passphrase is reset.")
    @Consumes("application/json")
    @Produces("application/json")
    public ApiResponse<DeploymentResult> apiServerInternalSetPassphrase(UpdatePassphraseRequestBody requestBody) {
        DeployConsoleTraceDestination traceDest = null;
        Service service = Service.getInstance();
        HashMap<String, String> auditMeta = new HashMap<>();
        auditMeta.put("serviceID", service.getID());
        auditMeta.put("esURL", service.getESURL());

        // All of the audits that we write below are attempts on this API Server.
        Audit.write("Update passphrase triggered", 1034, "N/A", "success", "", auditMeta);

        String reason = "";
        // Kept so that the catch block can restore it if the new passphrase does not open the
        // store.
        String origPassphrase = service.getPassphrase();

        // equals is called on the Service's passphrase, so a body with no oldPassphrase simply
        // fails the match.
        if (!origPassphrase.equals(requestBody.oldPassphrase)) {
            ApiError error = new ValidationError("Cannot update passphrase as incorrect old passphrase was provided");
            Trace.error(error.getMessage());
            Audit.write(error.getMessage(), 1036, "N/A", "failure", "", auditMeta);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
        }

        try {
            // Paused inside the try so that finally unlocks the Service even when pausing throws.
            // The trace destination is attached only after the pause, which is why the catch and
            // its return check it for null.
            pauseService();

            // The store URL stays the same; only the passphrase used to open it changes.
            traceDest = new DeployConsoleTraceDestination();
            Trace.addDestination(traceDest);

            // Connect to the ES using the new passphrase and then go through the refresh process.
            service.setPassphrase(requestBody.newPassphrase);
            service.initStore(service.getESURL());
            service.refresh();

            Trace.info("Successfully refreshed configuration '" + service.getESURL() + "' with new passphrase");
            Audit.write("Successfully refreshed configuration '" + service.getESURL() + "' with new passphrase", 1035, "N/A", "success", "", auditMeta);
        } catch(Throwable t){
            reason = "Failed to refresh the configuration with new passphrase: " + t.getMessage();
            Trace.error(t);
            Audit.write(reason, 1036, "N/A", "failure", "", auditMeta);

            // A second failure here only replaces reason; the Service is still resumed by the
            // finally block.
            try {
                // Attempt to connect to the ES using the old passphrase.
                service.setPassphrase(origPassphrase);
                Service.getInstance().initStore(service.getESURL());
                Service.getInstance().refresh();

                Trace.info("Successfully refreshed configuration '" + service.getESURL() + "' with old passphrase");
            } catch (Throwable ex) {
                reason = "Failed to refresh the configuration with old passphrase: " + ex.getMessage();
                Trace.error(reason, ex);
            }
            // When pausing failed no destination exists, so the result carries zero errors and no
            // trace. The store URL fills the archive id field.
            return new ApiResponse<>(new DeploymentResult(traceDest == null ? 0 : traceDest.getErrorCount(), reason, false, traceDest == null ? null : traceDest.getTrace(), service.getESURL()));
        } finally {
            if (traceDest != null) {
                traceDest.stop();
            }
            // Resume runs unconditionally here, because pauseService is called inside the try.
            resumeService();
        }

        // Once we get here, we've successfully updated the passphrase.
        return new ApiResponse<>(new DeploymentResult(traceDest.getErrorCount(), reason, true, traceDest.getTrace(), service.getESURL()));
    }


    /**
     * Marks the Service inactive before taking the reconfiguration lock; resumeService only
     * releases the lock.
     */
    private void pauseService() {
        // Pause the Service and lock it for reconfig
        Service.getInstance().inactive();
        Service.getInstance().startReconfigAndLock();
    }


    private void resumeService() {
        // Remove the lock on the Service so that it can resume.
        Service.getInstance().endReconfigAndUnlock();
    }
}
