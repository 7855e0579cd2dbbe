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
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * REST resource under /configuration. Each load runs with the Service paused under the reconfig
 * lock, and a failed load is rolled back to the store URL captured beforehand.
 */
@Path("/configuration")
@Produces(MediaType.APPLICATION_JSON)
@ApiOperation("configuration")
@RouterApi
@API("Configuration API")
@Summary("Get the API Server to load a new Deployment Archive, i.e. update its currently loaded configuration.")
@Description(value = "The Configuration REST API is available in the API Gateway. " +
                     "It provides the ability to upload configurations to API Gateway instances. " +
                     "It is used in conjunction with the Deployment API." )
public class ConfigurationService {

    // the yaml filename for _parent.yaml
    private static final String YAML_ES_FILE = "_parent.yaml";
    // the fed filename
    private static final String FED_ES_FILE = "configs.xml";
    // the beginning of the yaml URL
    private static final String YAML_URL_START = "yaml";

    public ConfigurationService() {
    }

    /**
     * Called by a client application to upload a new configuration (Deployment Archive) to an API Gateway that
     * is running in EMT mode. This method must be followed by a call to load the new configuration.
     * 
     * @param archive the Deployment Archive
     * @param receivedHeaders
     * @return HTTP response
     * @throws WebApplicationException if deployment is disabled on this API Gateway
     */
    @EmtEnabled
    @Path("/upload")
	@POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({ MediaType.APPLICATION_JSON })
    @Summary("Upload a configuration (Deployment Archive) to this API Gateway.")
    @Description(value = "Called by a client application to upload a new configuration (Deployment Archive) " +
    					 "to an API Gateway that is running in EMT mode. This method must be followed by a call " +
    					 "to load the new configuration." )
	public Response uploadConfiguration(DeploymentArchive archive, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
    	// Get the username of the person who made the API call
    	String username = ApiUtil.getUsername(receivedHeaders);

        // Built before the enabled check so that the failure audit still carries the archive id.
        Map<String, String> auditMeta = new HashMap<>();
        auditMeta.put("archiveID", archive.getId());

    	// Deployment enabled check
		if (!ExternallyManagedTopology.isDeploymentEnabled()){
			String errorMsg = "Deployment is disabled on this API Gateway. To enable deployment, you must rebuild " +
	        		          "the API Gateway image with the appropriate options.";
			Trace.error(errorMsg);
            Audit.write("Config upload failed", 1015, username, "failure", "", auditMeta);

			ServerError error = new ServerError(errorMsg);
	        // Thrown rather than returned so the caller gets a 403 with an ApiResponse error body,
	        // and nothing is written to disk.
	        throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
	        		.entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
		}

		// Save the new Deployment Archive to disk
    	return DeploymentService.getInstance().saveConfiguration("emt-group", archive, username);
    }

    /**
     * Update the API Server to load a new configuration, i.e. a new Deployment Archive.
     * 
     * @param archiveId the archive id of the Deployment Archive to load
     * @param receivedHeaders
     * 
     * @return the result of the deployment containing any traces from the deployment process
     */
    @PUT
	@Produces({ MediaType.APPLICATION_JSON })
	public ApiResponse<DeploymentResult> updateConfiguration(@QueryParam("archiveId") @ValidArchiveId String archiveId, @Context HttpHeaders receivedHeaders) {

        // Collects trace output for the whole load, so the returned DeploymentResult carries the
        // error count and trace on every exit path.
        DeployConsoleTraceDestination traceDest = new DeployConsoleTraceDestination();
        // Captured before anything changes. Rollback reloads this URL, and the policy audit diffs
        // the new store against it.
        String origEsUrl = Service.getInstance().getESURL();
        String reason = "";
        HashMap<String,String> auditMeta = new HashMap<>();
        auditMeta.put("archiveID", archiveId);
        String username = ApiUtil.getUsername(receivedHeaders);
        // These flags let the finally block undo only the steps that were actually started.
        boolean zeroDowntimeDeployStarted = false;
        boolean servicePaused = false;

        try {
            // Added first so that messages from the pre-deploy checks and from pausing appear in
            // the returned trace.
            Trace.addDestination(traceDest);

            // Perform zero-downtime pre-deploy checks.
            try {
                // An IllegalStateException means the zero-downtime checks refused the deploy. The
                // method returns before pausing, and finally still calls postDeploy(false).
                zeroDowntimeDeployStarted = ZeroDowntime.preDeploy();
            } catch(IllegalStateException ise) {
                reason = ise.getMessage();
                Trace.error(reason);
                Audit.write("Config load failed", 1031, username, "failure", "", auditMeta);
                return new ApiResponse<>(new DeploymentResult(traceDest.getErrorCount(), reason, false, traceDest.getTrace(), archiveId));
            }

            // Pause the Service
            try {
                // Set before the call, so if pauseService throws after inactive() or after taking
                // the lock, finally still runs resumeService.
                servicePaused = true;
                pauseService();
            } catch(Throwable t) {
                Trace.error(t);
                reason = "Failed to pause the Service: " + t.getMessage();
                Audit.write("Config load failed", 1031, username, "failure", "", auditMeta);
                return new ApiResponse<>(new DeploymentResult(traceDest.getErrorCount(), reason, false, traceDest.getTrace(), archiveId));
            }

            // The location where we expect to find the specified configuration
            File configDir = new File(Config.getVDir("VDISTDIR"), "groups");
            // Archive directory is VDISTDIR/groups/<emt-group or the Service group
            // id>/conf/<archiveId>.
            if ( ExternallyManagedTopology.isEmtEnabled() ){
                configDir = new File(configDir, "emt-group");
            } else {
                configDir = new File(configDir, Service.getInstance().getGroupID());
            }

            configDir = new File(configDir, "conf");
            configDir = new File(configDir, archiveId);
            // The format is chosen by which file exists. If both configs.xml and _parent.yaml are
            // present, the federated one wins.
            File configFile = new File(configDir, FED_ES_FILE); // will be present if it is fed
            File parentYamlFile = new File(configDir, YAML_ES_FILE); // will be present if it is yaml

            // Check that the Deployment Archive exists
            if (!configFile.exists() && !parentYamlFile.exists()){
                reason = "Cannot find specified configuration: " + archiveId;
                Trace.error("Deployment failed: " + reason);
                Audit.write("Config load failed", 1031, username, "failure", "", auditMeta);
                return new ApiResponse<>(new DeploymentResult(traceDest.getErrorCount(), reason, false, traceDest.getTrace(), archiveId));
            }

            // Loads new configs to the API-GW, this is agnostic of EMT & non-EMT, and configuration of FED & YAML
            if (configFile.exists()) {
                loadNewFed(configFile);
            } else if (parentYamlFile.exists()) {
                loadNewYaml(configDir);
            }

            // Runs only after the new store has loaded. A failure here throws ConfigLoadException,
            // so the store is rolled back too.
            updateEsIdXML(archiveId);

            // Update the esconnection.xml file with the correct configuration type (FED/yaml)
            String newEsUrl = Service.getInstance().getESURL();
            if (configTypeChanged(origEsUrl, newEsUrl)) {
                updateEsConnectionXML(newEsUrl);
            }

            // Audit all modified Policies between the new deployment and the original configuration (currently active/running)
            auditPolicyChanges(username, origEsUrl);

            // Reached only when every load step succeeded. No rollback happens past this point.
            Trace.info("Successfully loaded configuration '" + newEsUrl + "'");
            auditMeta.put("esURL", newEsUrl);
            Audit.write("Successfully loaded configuration '" + newEsUrl + "'", 1030, username, "success", "", auditMeta);
            if ( ExternallyManagedTopology.isEmtEnabled() ) {
                // EMT only, and only after success. Every sibling archive directory is deleted, so
                // older archives are no longer on disk.
                purgeOldConfigurations(configDir);
            }

        } catch (ConfigLoadException e) {
            // Only ConfigLoadException triggers rollback. Any other exception propagates after the
            // finally block has resumed the Service.
            Trace.error(e.getException());
            reason = e.getReason();
            Audit.write("Config load failed", 1031, username, "failure", "", auditMeta);
            // rollback
            try {
                // Rolls back by reinitialising from the URL captured before the load.
                Service.getInstance().initStore(origEsUrl);
                Service.getInstance().refresh();
                String auditMsg = "Successfully rolled back to configuration '" + origEsUrl + "'";
                Trace.info(auditMsg);
                Audit.write(auditMsg, 1032, username, "success", "", auditMeta);
            } catch (Throwable ex) {
                // Overwrites the load failure reason, so the caller sees the rollback error. The
                // original cause appears only in the trace.
                reason = "Failed to rollback the configuration: " + ex.getMessage();
                Trace.error(reason, ex);
                Audit.write(reason, 1033, username, "failure", "", auditMeta);
            }
            return new ApiResponse<>(new DeploymentResult(traceDest.getErrorCount(), reason, false, traceDest.getTrace(), archiveId));
        } finally {
            if(traceDest != null) {
                // Stopped before resuming, so messages logged during resume and postDeploy are not
                // part of the returned trace.
                traceDest.stop();
            }
            // Clean up
            if (servicePaused) {
                resumeService();
            }
            // Always called, with a flag saying whether preDeploy actually started a zero-downtime
            // deploy.
            ZeroDowntime.postDeploy(zeroDowntimeDeployStarted);
        }
        // Success result. The reason is null and the flag is true.
        return new ApiResponse<>(new DeploymentResult(traceDest.getErrorCount(), null, true, traceDest.getTrace(), archiveId));
    }


    /**
     * Loads an xml new entity store configuration
     *
     * @param configFile the configs.xml file
     * @throws ConfigLoadException if the configuration cannot be loaded
     */
    private void loadNewFed(File configFile) throws ConfigLoadException {
        Trace.info("Loading an XML federated entity store configuration...");

        try {
            // Any Throwable is wrapped so that updateConfiguration's rollback runs.
            Service.getInstance().initStore("federated:file:///" + configFile.toString(), true);
            Service.getInstance().refresh();
        } catch (Throwable t) {
            throw new ConfigLoadException(t, String.format("Failed to refresh the Service: %s", t.getMessage()));
        }
    }

    /**
     * Loads a yaml new entity store configuration
     *
     * @param configDir Directory of the new YAML entity store configuration.
     * @throws ConfigLoadException if the configuration cannot be loaded
     */
    private void loadNewYaml(File configDir) throws ConfigLoadException {
        Trace.info("Loading a YAML entity store configuration...");

        try {
            // The YAML URL points at the archive directory, not at _parent.yaml.
            // getCurrentArchiveID relies on this to read the archive id from the last path
            // segment.
            Service.getInstance().initStore("yaml:file:///" + configDir.toString(), true);
            Service.getInstance().refresh();
        } catch (Throwable t) {
            throw new ConfigLoadException(t, String.format("Failed to refresh the Service: %s", t.getMessage()));
        }
    }


    /**
     * Updates the esid.xml file to be the archiveId, so that updates are picked up after loading
     * a new configuration.
     *
     * @param archiveId Id of the Archive being loaded.
     * @throws ConfigLoadException if anything goes wrong.
     */
    private void updateEsIdXML(String archiveId) throws ConfigLoadException {

        try {
            File esidFile = new File(Config.getVDir("VINSTDIR"), "conf");
            esidFile = new File(esidFile, "esid.xml");

            DocumentBuilderFactory dbf = SecureXML.createDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Any parse or IO failure falls to the catch below and becomes a ConfigLoadException,
            // which triggers rollback.
            Document dom = db.parse(esidFile);

            // Every <set property="esid"> element is updated. If none match, the file is still
            // rewritten unchanged.
            NodeList nl = dom.getDocumentElement().getElementsByTagName("set");
            for (int i = 0; i < nl.getLength(); i++) {
                Element node = (Element) nl.item(i);

                String property = node.getAttribute("property");
                if (property != null && property.equals("esid")) {
                    node.setAttribute("value", archiveId);
                }
            }
            writeDomToFile(dom, esidFile);

        } catch (Throwable t) {
            throw new ConfigLoadException(t, String.format("Failed to update the esid.xml file: %s", t.getMessage()));
        }
    }

    /**
     * Updates the ESConnection.xml file url, so that the correct config chain is used for loading
     * configuration.
     *
     * @param newEsUrl The protocol of this URL will update the ESConnection.xml file
     * @throws ConfigLoadException if anything goes wrong
     */
    private void updateEsConnectionXML(String newEsUrl) throws ConfigLoadException {

        try {
            File esConnectionFile = new File(Config.getVDir("VINSTDIR"), "conf");
            esConnectionFile = new File(esConnectionFile, "esconnection.xml");

            DocumentBuilderFactory dbf = SecureXML.createDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(esConnectionFile);

            // DOM getAttribute returns an empty string rather than null for a missing attribute,
            // so every URL element is rewritten.
            NodeList nl = dom.getDocumentElement().getElementsByTagName("URL");
            for (int i = 0; i < nl.getLength(); i++) {
                Element node = (Element) nl.item(i);

                String url = node.getAttribute("url");
                if (url != null) {
                    if (isYAML(newEsUrl)) {
                        Trace.info("Changing esconnection.xml to be YAML");
                        // The template is written literally. Only the prefix differs by type, and
                        // the federated form appends /configs.xml.
                        node.setAttribute("url", "yaml:file:///$%VINSTDIR/../conf/${esid}");
                    } else {
                        Trace.info("Changing esconnection.xml to be federated");
                        node.setAttribute("url", "federated:file:///$%VINSTDIR/../conf/${esid}/configs.xml");
                    }
                }
            }
            writeDomToFile(dom, esConnectionFile);

        } catch (Throwable t) {
            throw new ConfigLoadException(t, String.format("Failed to update the esconnection.xml file: %s", t.getMessage()));
        }
    }

    /**
     * Updates a supplied xml file with the values in the dom
     *
     * @param dom Document representation of an XML file.
     * @param xmlFile The XML file that needs to be updated.
     * @throws TransformerConfigurationException
     * @throws TransformerException
     * @throws IOException
     */
    void writeDomToFile(Document dom, File xmlFile) throws TransformerConfigurationException, TransformerException, IOException {
        // A null document or file is silently a no-op.
        if (dom == null || xmlFile == null) {
            return;
        }

        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        // Set transformer output
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.STANDALONE, "no");

        // Opening the stream truncates the existing file. try-with-resources closes it even when
        // transform throws.
        try (FileOutputStream fos = new FileOutputStream(xmlFile)) {
            Source input = new DOMSource(dom);
            Result output = new StreamResult(fos);
            transformer.transform(input, output);
        }
    }


    /**
     * Checks the submitted Entity Store Service URL, to determine if it's a federated entity store, or a yaml entity store.
     * @param origEsUrl Original Service URL, which the API Server was running instance was configured to use.
     * @param newEsUrl To be configured Entity Store Service url
     * @return If the supplied new url type does not match the type of the original, then true, else false.
     */
    private boolean configTypeChanged(String origEsUrl, String newEsUrl) {
        // True when the two URLs differ in their first four characters.
        return !origEsUrl.substring(0, YAML_URL_START.length()).equals(newEsUrl.substring(0, YAML_URL_START.length()));
    }

    /**
     * Determines if an Entity Store URL is for yaml or not.
     * @param url An Entity Store URL
     * @return If the URL is yaml url then return true, otherwise false.
     */
    private boolean isYAML(String url) {
        // Any URL not starting with "yaml" is treated as federated.
        return url.startsWith(YAML_URL_START);
    }

    /**
     * Audit changes on all Policies by comparing the old vs. new Service Entity Store
     * @param username The username of the calling user.
     * @param oldEsUrl Old Service Entity Store URL
     */
    private void auditPolicyChanges(final String username, final String oldEsUrl) {
        // Audit calls back into this generator. The old store is connected lazily in getMessages
        // and disconnected in close.
        Audit.write(new Audit.MessageGenerator() {

            private final Map<String, String> auditMeta;
            private EntityStore oldEs;
            private PolicyAuditRetriever.PolicyAuditReport deltaReport;

            {
                // Built once and exposed read-only, so every message carries only the calling
                // user's id.
                Map<String, String> auditMetaInit = new HashMap<String, String>();
                auditMetaInit.put("userID", username);
                this.auditMeta = Collections.unmodifiableMap(auditMetaInit);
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
                // getMessages tests for these ids. Each id maps to one of the messages built
                // below.
                return Arrays.asList(1045
                        , 1046
                        , 1047
                        , 1049
                        , 1048);
            }

            @Override
            public Iterable<Pair<String, Integer>> getMessages(Set<Integer> eventIdsToAudit) {
                List<Pair<String, Integer>> result;

                // With an empty set, the old store is never connected and nothing is diffed.
                if (!eventIdsToAudit.isEmpty()) {

                    result = new ArrayList<Pair<String, Integer>>();
                    // Connects the old store and builds the delta before any report lists are
                    // read.
                    init();

                    boolean auditCreated = eventIdsToAudit.contains(1045);
                    boolean auditModified = eventIdsToAudit.contains(1046);
                    boolean auditRemoved = eventIdsToAudit.contains(1047);
                    boolean auditTransmitted = eventIdsToAudit.contains(1049);
                    boolean auditReceived = eventIdsToAudit.contains(1048);

                    for (String eachCreated : deltaReport.getCreated()) {

                        if (auditCreated) {
                            result.add(new Pair<>("Policy '" + eachCreated + "' has been created", 1045));
                        }
                        // Transmit and receive messages are produced for created and modified
                        // policies only, never for removed ones.
                        auditTransmitReceive(result, auditTransmitted, auditReceived, eachCreated);
                    }

                    for (String eachModified : deltaReport.getModified()) {

                        if (auditModified) {
                            result.add(new Pair<>("Policy '" + eachModified + "' has been modified", 1046));
                        }
                        auditTransmitReceive(result, auditTransmitted, auditReceived, eachModified);
                    }

                    for (String eachRemoved : deltaReport.getRemoved()) {

                        if (auditRemoved) {
                            result.add(new Pair<>("Policy '" + eachRemoved + "' has been removed", 1047));
                        }
                    }
                } else {
                    result = Collections.emptyList();
                }

                return result;
            }

            private void auditTransmitReceive(List<Pair<String, Integer>> result, boolean auditTransmitted, boolean auditReceived, String policy) {
                if (auditTransmitted) {
                    result.add(new Pair<>("Policy '" + policy + "' transmitted from Policy Studio to instance", 1049));
                }

                if (auditReceived) {
                    result.add(new Pair<>("Policy '" + policy + "' received by instance from Policy Studio", 1048));
                }
            }

            private void init() {
                // Opens a second connection to the previous configuration, using the running
                // Service's properties, so it can be diffed against the newly loaded store.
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
     * EMT Only
     *
     * Remove all Deployment Archive directories other than the current one.
     */
    private void purgeOldConfigurations(final File newConfigDir) {

        // Parent is the group's conf directory. Only directories are considered, and any plain
        // files there are kept.
        File confDir = newConfigDir.getParentFile();
        // Delete every other Deployment Archive directory in ${CONF}
        for (File configDir : confDir.listFiles(File::isDirectory)) {
            // Directories are matched by name, so only the directory of the archive just loaded
            // survives.
            if (!configDir.getName().equals(newConfigDir.getName())) {
                try {
                    Trace.info("Purging old configuration directory: " + configDir.getName());
                    FileUtils.deleteDirectory(configDir);
                } catch (Exception e) {
                    // Logged, not rethrown, so a failed purge never fails a load that has already
                    // succeeded.
                    Trace.error("Failed to delete old configuration directory '" + configDir.getAbsolutePath() + "': " + e.getMessage());
                }
            }
        }
    }

    /**
     * Get the archive id of the API Server's currently loaded Deployment Archive
     * 
     */
    @Path("/archiveId")
	@GET
    @Summary("Get the archive id of the API Server's currently loaded Deployment Archive.")
    @Description(value = "Get the archive id of the API Server's currently loaded Deployment Archive." +
    		             "The same information can be retrieved from the Node Manager's Deployment API method " +
                         "GET /api/deployment/domain/deployments." )
    @Produces({ MediaType.APPLICATION_JSON })
	public ApiResponse<String> getArchiveID(){
		return new ApiResponse<>(getCurrentArchiveID());
	}
	
	private String getCurrentArchiveID(){
    	String url = Service.getInstance().getESURL();
    	if (isYAML(url)){ // configuration is in yaml format
    		return new File(url.substring("yaml:file:///".length())).getName();
    	} else { // configuration is in federated format
        	return new File(url.substring("federated:file:///".length())).getParentFile().getName();
    	}
	}
	
	/**
	 * Method for API Gateways running in EMT mode only. Returns the Deployment Archive
	 * of the configuration that the API Gateway is pointing to.
	 * 
	 * @param receivedHeaders
	 * @return the Deployment Archive of the configuration that the API Gateway is pointing to.
	 * 
	 * @throws WebApplicationException if the Deployment Archive cannot be loaded
	 */
    @EmtEnabled
    @Path("/archive")
    @GET
    @Summary("Get the Deployment Archive currently deployed to this API Gateway.")
    @Description(value = "Get the Deployment Archive currently deployed to this API Gateway." )
    @Produces({ MediaType.APPLICATION_JSON })
    public ApiResponse<Archive> getDeploymentArchive(@Context HttpHeaders receivedHeaders) throws WebApplicationException{
		// Get the username of the person who made the API call
    	String username = ApiUtil.getUsername(receivedHeaders);
		
		// Get the archiveID
    	String archiveID = getCurrentArchiveID();
    	String auditMsg = "Deployment Archive '" + archiveID + "' read by '" + username;
		
		Trace.info("Returning configuration with ID: " + archiveID);
		
		// Load the configuration/Deployment Archive metadata as an DeploymentArchive object
		Archive archive;
		try {
			// Always read from "emt-group", the same group that uploadConfiguration saves to.
			archive = DeploymentService.loadLocalArchive("emt-group", archiveID, DeploymentArchive.class);
	        Audit.write(auditMsg, 1040, username, "success", "");
	        return new ApiResponse<>(archive);
		} catch (EntityStoreException | IOException e) {
			// Success and failure are audited under the same message, and the exception message is
			// attached only on failure.
			Audit.write(auditMsg, 1040, username, "failure", e.getMessage());
			ServerError error = new ServerError("Failed to load local archive with ID '" + archiveID + "': " + e.getMessage());
			Trace.error(error.getMessage());
	        throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        		.entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
		}
	}
    
    @PUT
    @Path("/waf-update")
	@Summary(value = "Updates waf configuration")
	@Description(value = "Updates waf configuration")
    @Produces({ MediaType.APPLICATION_JSON })
	public ApiResponse<String> updateWafConfig(){
		// Always answers with a 500 error body. No configuration is changed.
		String errorMsg = "WAF configuration update not supported";
		Trace.error(errorMsg);
		ServerError error = new ServerError(errorMsg);
        throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
        		.entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
	}

    /**
     * Method to set the in-memory passphrase.
     * This is called internally by the Node Manager's Deployment API
     * when the group's passphrase is reset.
     */
    @PUT
    @Path("/passphrase")
    @EmtDisabled
    @Summary("Method to set the in-memory passphrase.")
    @Description(value = "Method to set the in-memory passphrase. This is called internally by the Node Manager's Deployment " +
    					 "API when the group's passphrase is reset.")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public ApiResponse<DeploymentResult> apiServerInternalSetPassphrase(UpdatePassphraseRequestBody requestBody) {
        // Stays null until the Service has been paused.
        DeployConsoleTraceDestination traceDest = null;

        Service service = Service.getInstance();
        HashMap<String,String> auditMeta = new HashMap<>();
        auditMeta.put("serviceID", service.getID());
        auditMeta.put("esURL", service.getESURL());
        // Audited before validation, so every request is recorded, including rejected ones.
        Audit.write("Update passphrase triggered", 1034, "N/A", "success", "", auditMeta);

        String reason = "";
        String origPassphrase = service.getPassphrase();

        // Check the current passphrase on the API Server is the same as the passphrase sent in the request body,
        // this is the current passphrase according to the Node Manager.
        if (!origPassphrase.equals(requestBody.oldPassphrase)){
            ApiError error = new ValidationError("Cannot update passphrase as incorrect old passphrase was provided");
            Trace.error(error.getMessage());
            Audit.write(error.getMessage(), 1036, "N/A", "failure", "", auditMeta);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
        }

        try{

            // Pause the Service 
            pauseService();
            // Added after pausing, so messages logged while pausing are not in the returned trace.
            traceDest = new DeployConsoleTraceDestination();
            Trace.addDestination(traceDest);
 
            // Set the passphrase on the Service and refresh.
            service.setPassphrase(requestBody.newPassphrase);
            service.initStore(service.getESURL());
            service.refresh();

            Trace.info("Successfully refreshed configuration '" + service.getESURL() + "' with new passphrase");
            Audit.write("Successfully refreshed configuration "  + "'" + service.getESURL() + "' with new passphrase", 
            		1035, "N/A", "success", "", auditMeta);
        } catch (Throwable t) {
            reason = "Failed to refresh the configuration with new passphrase: " + t.getMessage();
            Trace.error(t);
            Audit.write(reason, 1036, "N/A", "failure", "", auditMeta);
            // rollback
            try {
                // Rollback restores the original passphrase and reloads the same URL.
                service.setPassphrase(origPassphrase);
                Service.getInstance().initStore(service.getESURL());
                Service.getInstance().refresh();
                Trace.info("Successfully refreshed configuration " + "'" + service.getESURL() + "' with old passphrase");
            } catch (Throwable ex) {
                // Replaces the first failure reason. Both causes are traced.
                reason = "Failed to refresh the configuration with old passphrase: " + ex.getMessage();
                Trace.error(reason, ex);
            }
            return new ApiResponse<>(new DeploymentResult(traceDest == null ? 0 : traceDest.getErrorCount(), reason, false, traceDest == null ? null : traceDest.getTrace(), service.getESURL()));
        } finally {
            if(traceDest != null) {
                traceDest.stop();
            }
            // Always resumes, even when pausing itself threw.
            resumeService();
        }
        return new ApiResponse<>(new DeploymentResult(traceDest.getErrorCount(), reason, true, traceDest.getTrace(), service.getESURL()));
    }

    /*
     * Methods for pausing/resuming the service
     */
    private void pauseService(){
        // Marks the Service inactive before taking the reconfig lock. resumeService only releases
        // the lock.
        Service.getInstance().inactive();
        Service.getInstance().startReconfigAndLock();
    }
    
    private void resumeService(){
    	Service.getInstance().endReconfigAndUnlock();
    }
}
