/*
 * Client for the node manager's deployment REST endpoints: it uploads configuration archives or
 * archive files to groups and services, deploys archives, reads archives, configuration files and
 * environment settings back, and changes passphrases and archive properties. Methods that take a
 * group name resolve it to an ID through a TopologyClient built from the same ConnectionContext,
 * then call the matching ID-based method. Each request follows one sequence: build a WebTarget,
 * send, compare the status with the one expected (204 when no body comes back, 200 when one does),
 * pass any other status to handleError, unwrap the ApiResponse result, and close the Response.
 */
package com.fenlefen.api.deployment.client;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.configuration.model.DeploymentResult;
import com.fenlefen.api.deployment.model.ServiceDeploymentArchiveDetails;
import com.fenlefen.api.deployment.model.UpdatePassphraseRequestBody;
import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.api.topology.client.TopologyClient;
import com.fenlefen.archive.fed.DeploymentArchive;
import com.fenlefen.archive.fed.EnvironmentArchive;
import com.fenlefen.archive.fed.PolicyArchive;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.env.EnvironmentalizedEntities;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;

/**
 * Most paths hang off the inherited path("deployment") base; the EMT variants and deploy instead
 * address path("router")/service/<id>/api/configuration directly.
 */
public class DeploymentClient extends NodeManagerClient {
    
    /**
     * Used only to turn group names into group IDs; it shares this client's connection context and
     * debug setting.
     */
    private TopologyClient topology;

    /**
     * The TopologyClient is created after super(cc), so both clients talk to the same node manager
     * with the same connection settings.
     */
    public DeploymentClient(ConnectionContext cc) throws NodeManagerAPIException {
        super(cc);
        this.topology = new TopologyClient(cc);
        
    }

    @Override
    public void setDebug(boolean debug) {
        // Debug is forwarded so that group-name lookups log the same way as this client's own
        // calls.
        super.setDebug(debug);
        topology.setDebug(debug);
    }

    /**
     * Base target for the deployment API; every call rebuilds from here because WebTarget.path
     * returns a new target rather than changing this one.
     */
    private WebTarget root() {
        return super.path("deployment");
    }
    
    /**
     * Resolves the name first and fails with a descriptive exception when getGroupID returns null,
     * before any upload is attempted.
     */
    public void uploadConfigurationForDeploymentByName (String groupName, List<String> serviceIDs, DeploymentArchive archive) throws NodeManagerAPIException {
        String groupID = topology.getGroupID(groupName);
        if (groupID == null) {
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        }
        
        uploadConfigurationForDeployment(groupID, serviceIDs, archive);
        
    }

    //https://<host>:<port>/api/deployment/group/configuration/<group id>?serviceID=<listener Id 1>&serviceID=<listener Id 2>....serviceID=<listener Id N>
    public void uploadConfigurationForDeployment (String groupID, List<String> serviceIDs, DeploymentArchive archive) throws NodeManagerAPIException {
        // archive.getId() is called while building the log message, so archive must be non-null
        // even when debug output is off.
        logDebug("Called uploadConfigurationForDeployment for groupID:" + groupID +" archive:"+archive.getId());
        // Resulting path is deployment/group/configuration/<groupID>.
        WebTarget resource = root().path("group").path("configuration").path(groupID);
        // A null list sends no serviceID parameters at all; an empty list has the same effect.
        if (serviceIDs != null) {
            for (final String id : serviceIDs) {
                // WebTarget is immutable, so the result must be reassigned; repeating queryParam
                // appends, e.g. IDs ["a","b"] give ?serviceID=a&serviceID=b.
                resource = resource.queryParam("serviceID", id);
            }
        }
        // The archive object is serialized as the JSON request body.
        Response response = resource.request("application/json").accept(MediaType.APPLICATION_JSON).post(Entity.json(archive));
        
        logDebug("uploadConfigurationForDeployment returned status:" + response.getStatus());
        // Success here is 204 No Content, since the upload returns no body; any other status goes
        // to handleError.
        if (response.getStatus() != 204) {
        	handleError(response);
        }
        
        // Closing releases the underlying connection; it runs only after the status check.
        response.close();
    }
    
    /*
     * API 2 REQUEST: POST
     * 
     * https://<host>:<port>/api/router/service/<service id>/api/configuration/upload
     * 
     * @param serviceID the id of the emt service to upload to
     * @param archive the archive to upload
     */
    public void uploadConfigurationForEmtDeployment(String serviceID, DeploymentArchive archive) throws NodeManagerAPIException {
    	// As in the group upload, archive.getId() is read for the log line, so a null archive
    	// fails here.
    	logDebug("Called uploadConfigurationForEmtDeployment for serviceID: " + serviceID + ", archive: " + archive.getId());
    	// Starts from path() rather than root(), so this targets
    	// router/service/<serviceID>/api/configuration/upload, outside the deployment prefix.
    	WebTarget resource = path("router").path("service").path(serviceID)
    							             .path("api").path("configuration")
    							             .path("upload");
    
    	// Same JSON body and 204 expectation as uploadConfigurationForDeployment, but sent to a
    	// single service instead of a group.
    	Response response = resource.request("application/json").accept(MediaType.APPLICATION_JSON).post(Entity.json(archive));
    	
    	logDebug("uploadConfigurationForEmtDeployment returned status: " + response.getStatus());
    	if (response.getStatus() != 204) {
    		handleError(response);
    	}
    	
    	response.close();
    }
    
    /**
     * Name-based wrapper that returns the archive ID produced by the file upload.
     */
    public String uploadFileConfigurationForDeploymentByName (String groupName, List<String> serviceIDs, String filename) throws NodeManagerAPIException {
        String groupID = topology.getGroupID(groupName);
        if (groupID == null) {
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        }
        
        return uploadFileConfigurationForDeployment(groupID, serviceIDs, filename);
        
    }

    //https://<host>:<port>/api/deployment/group/configuration/file/<group id>?serviceID=<listener Id 1>&serviceID=<listener Id 2>....serviceID=<listener Id N>
    public String uploadFileConfigurationForDeployment(String groupID, List<String> serviceIDs, String filename) throws NodeManagerAPIException {
        // The upload is a multipart form with one binary part holding the file.
        FormDataMultiPart mp = new FormDataMultiPart();
        // The part must be named "file" for this endpoint; the file is not read here, only when
        // post() writes the request body.
        FileDataBodyPart filePart = new FileDataBodyPart("file", new File(filename), MediaType.APPLICATION_OCTET_STREAM_TYPE);
        mp.bodyPart(filePart);
        
        // Resulting path is deployment/group/configuration/file/<groupID>, with serviceID
        // parameters added as in the JSON upload.
        WebTarget resource = root().path("group").path("configuration").path("file").path(groupID);
        if (serviceIDs != null) {
            for (final String id : serviceIDs) {
                resource = resource.queryParam("serviceID", id);
            }
        }
        // mp.getMediaType() supplies the multipart content type that the form chose, so the entity
        // and request agree.
        Response response = resource.request(MediaType.MULTIPART_FORM_DATA_TYPE).accept(MediaType.APPLICATION_JSON).post(Entity.entity(mp, mp.getMediaType()));
        
        logDebug("uploadFileConfigurationForDeployment returned status:" + response.getStatus());
        // Unlike the JSON upload, this call expects 200 because the server answers with a body
        // holding the new archive ID.
        if (response.getStatus() != 200) {
        	handleError(response);
        }

        // The anonymous GenericType subclass keeps the generic type ApiResponse<String> at runtime
        // so the JSON can be bound to it.
        ApiResponse<String> apiResponse = response.readEntity(new GenericType<ApiResponse<String>>() {});
        String archiveID = apiResponse.getResult();
                
        logDebug("Retrieved archive ID '" +archiveID+"' for file '" + filename + "'.");
        
        response.close();
        
        return archiveID;
    }
    
    /**
     * Group-name form of the policy upload; unlike the configuration uploads, it takes no service
     * IDs.
     */
    public String uploadPolicyFileConfigurationForDeploymentByName (String groupName, String policyFilename) throws NodeManagerAPIException {
        String groupID = topology.getGroupID(groupName);
        if (groupID == null) {
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        }
        
        return uploadPolicyFileConfigurationForDeployment(groupID, policyFilename);
    }
    
    /**
     * Uploads only a policy file and returns its archive ID, which can then be given as
     * relatedPolicyArchiveID to the environment upload.
     */
    public String uploadPolicyFileConfigurationForDeployment(String groupID, String policyFilename) throws NodeManagerAPIException {
        FormDataMultiPart mp = new FormDataMultiPart();
        // This endpoint reads the part named "policyFile".
        FileDataBodyPart filePart = new FileDataBodyPart("policyFile", new File(policyFilename), MediaType.APPLICATION_OCTET_STREAM_TYPE);
        mp.bodyPart(filePart);
        
        // Resulting path is deployment/group/configuration/file/policy/<groupID>, and no query
        // parameters are added.
        WebTarget resource = root().path("group").path("configuration").path("file").path("policy").path(groupID);

        Response response = resource.request(MediaType.MULTIPART_FORM_DATA_TYPE).accept(MediaType.APPLICATION_JSON).post(Entity.entity(mp, mp.getMediaType()));
        
        logDebug("uploadPolicyFileConfigurationForDeployment returned status:" + response.getStatus());
        if (response.getStatus() != 200) {
        	handleError(response);
        }

        ApiResponse<String> apiResponse = response.readEntity(new GenericType<ApiResponse<String>>() {});
        String archiveID = apiResponse.getResult();
                
        logDebug("Retrieved policy archive ID '" +archiveID+"' for file '" + policyFilename + "'.");
        
        response.close();
        
        return archiveID;
    }
    
    /**
     * Passes a null passphrase, which leaves the passphrase part out of the form.
     */
    public String uploadEnvironmentFileConfigurationForDeploymentByName (String groupName, List<String> serviceIDs, String environmentFilename, String relatedPolicyArchiveID) throws NodeManagerAPIException {
        return uploadEnvironmentFileConfigurationForDeploymentByName(groupName, serviceIDs, environmentFilename, relatedPolicyArchiveID, null);
    }
    
    /**
     * Resolves the group name, then hands all arguments, including the passphrase, to the ID-based
     * method.
     */
    public String uploadEnvironmentFileConfigurationForDeploymentByName (String groupName, List<String> serviceIDs, String environmentFilename, String relatedPolicyArchiveID, String passphrase) throws NodeManagerAPIException {
        String groupID = topology.getGroupID(groupName);
        if (groupID == null) {
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        }
        
        return uploadEnvironmentFileConfigurationForDeployment(groupID, serviceIDs, environmentFilename, relatedPolicyArchiveID, passphrase);
    }
    
    /**
     * ID-based form without a passphrase; delegates with null.
     */
    public String uploadEnvironmentFileConfigurationForDeployment(String groupID, List<String> serviceIDs, String environmentFilename, String relatedPolicyArchiveID) throws NodeManagerAPIException {
    	return uploadEnvironmentFileConfigurationForDeployment(groupID, serviceIDs, environmentFilename, relatedPolicyArchiveID, null);
    }
    
    /**
     * Sends an environment file tied to a policy archive uploaded earlier, and returns the
     * resulting deployment archive ID.
     */
    public String uploadEnvironmentFileConfigurationForDeployment(String groupID, List<String> serviceIDs, String environmentFilename, String relatedPolicyArchiveID, String passphrase) throws NodeManagerAPIException {
        FormDataMultiPart mp = new FormDataMultiPart();
        // The file part is named "environmentFile" for this endpoint.
        FileDataBodyPart filePart = new FileDataBodyPart("environmentFile", new File(environmentFilename), MediaType.APPLICATION_OCTET_STREAM_TYPE);
        mp.bodyPart(filePart);
        
        // Resulting path is deployment/group/configuration/file/environment/<groupID>, plus one
        // serviceID parameter per listed ID.
        WebTarget resource = root().path("group").path("configuration").path("file").path("environment").path(groupID);
        if (serviceIDs != null) {
            for (final String id : serviceIDs) {
                resource = resource.queryParam("serviceID", id);
            }
        }
        // The passphrase travels as a second form field, not a query parameter, so it stays out of
        // the URL.
        if(passphrase != null) {
            // The value is passed through Encoder.encode before being added; the server receives
            // that encoded form, not the raw passphrase.
            FormDataBodyPart passphrasePart = new FormDataBodyPart("passphrase", Encoder.encode(passphrase));
            mp.bodyPart(passphrasePart);
        }
        
        // relatedPolicyArchiveID is added as the last query parameter, after any serviceID
        // parameters.
        Response response = resource.queryParam("relatedPolicyArchiveID", relatedPolicyArchiveID).request(MediaType.MULTIPART_FORM_DATA_TYPE).accept(MediaType.APPLICATION_JSON).post(Entity.entity(mp, mp.getMediaType()));
        
        logDebug("uploadEnvironmentFileConfigurationForDeployment returned status:" + response.getStatus());
        if (response.getStatus() != 200) {
        	handleError(response);
        }

        // The result is the archive ID of the combined deployment archive, as the debug line below
        // reports.
        ApiResponse<String> apiResponse = response.readEntity(new GenericType<ApiResponse<String>>() {});
        String archiveID = apiResponse.getResult();
                
        logDebug("uploadEnvironmentFileConfigurationForDeployment retrieved deployment archive ID '" +archiveID+"' for file '" + environmentFilename + "'.");
        
        response.close();
        
        return archiveID;
    }

    // https://<host>:<port>/api/deployment/domain/deployments
    public Map<String, Map<String, ServiceDeploymentArchiveDetails>> getDomainDeployments() {
        // Calling get with a GenericType lets JAX-RS read the body directly, and a non-success
        // status then raises a JAX-RS exception instead of reaching handleError; the result maps
        // an outer key to inner maps of ServiceDeploymentArchiveDetails.
        ApiResponse<Map<String, Map<String, ServiceDeploymentArchiveDetails>>> apiResponse = root().path("domain").path("deployments").request().accept(MediaType.APPLICATION_JSON).get(new GenericType<ApiResponse<Map<String, Map<String, ServiceDeploymentArchiveDetails>>>>() {
	});
        Map<String, Map<String, ServiceDeploymentArchiveDetails>> deployments = apiResponse.getResult();
        return deployments;
    }
    
    /*
     * API 2 REQUEST: PUT
     * 
     * https://<host>:<port>/api/router/service/<service id>/api/configuration?archiveId=<archiveId to deploy>
     * 
     * @param serviceId the id of the emt instance
     * @param archiveId the id of the policy archive to deploy
     */
	public DeploymentResult deploy(String serviceId, String archiveId) throws NodeManagerAPIException {
		// Deploys to one service by archive ID rather than uploading an archive.
		logDebug("Called deploy for serviceId:" + serviceId  +" archiveId:"+archiveId);
		
		// The PUT targets router/service/<serviceId>/api/configuration?archiveId=<archiveId> with
		// an empty text body, because the archive is chosen by the query parameter alone.
		Response response = (Response)path("router").path("service").path(serviceId)
						                 .path("api").path("configuration")
						                 .queryParam("archiveId", archiveId)
						                 .request().accept(MediaType.APPLICATION_JSON)
						                 .put(Entity.text(""), Response.class);
		
		logDebug("deploy returned status:" + response.getStatus());
        if (response.getStatus() != 200) {
        	handleError(response);
        }

        // A 200 response carries a DeploymentResult wrapped in ApiResponse, which is unwrapped
        // before closing.
        ApiResponse<DeploymentResult> apiResponse = response.readEntity(new GenericType<ApiResponse<DeploymentResult>>() {});
        DeploymentResult result = apiResponse.getResult();
        
        response.close();
        
        return result;
	}

    /**
     * Fetches one archive, identified by both group and archive ID, as a DeploymentArchive.
     */
    public DeploymentArchive getDeploymentArchive (String groupID, String archiveID) throws NodeManagerAPIException {
        logDebug("Called getDeploymentArchive for groupID:" + groupID +" archiveID:"+archiveID);
        // Path is deployment/archive/<groupID>/<archiveID>; the same prefix with a /properties
        // suffix is used by updateDeploymentArchiveProperties.
        WebTarget resource = root().path("archive").path(groupID).path(archiveID);
        Response response = resource.request().accept(MediaType.APPLICATION_JSON).get();
        
        logDebug("getDeploymentArchive returned status:" + response.getStatus());
        if (response.getStatus() != 200) {
        	handleError(response);
        }

        
        ApiResponse<DeploymentArchive> apiResponse = response.readEntity(new GenericType<ApiResponse<DeploymentArchive>>() {});
        DeploymentArchive result = apiResponse.getResult();
        
        response.close();
        
        return result;
    }
    
    /**
     * Returns the content of a named configuration file for a group as the String result.
     */
    public String getGroupConfFile (String groupID, String filename) throws NodeManagerAPIException {
        logDebug("Called getGroupConfFile for groupID:" + groupID + " filename:"+filename);
        // filename becomes the last path segment of deployment/group/conf/<groupID>/<filename>.
        WebTarget resource = root().path("group").path("conf").path(groupID).path(filename);
        Response response = resource.request().accept(MediaType.APPLICATION_JSON).get();
        
        logDebug("getGroupConfFile returned status:" + response.getStatus());
        if (response.getStatus() != 200) {
        	handleError(response);
        }

        ApiResponse<String> apiResponse = response.readEntity(new GenericType<ApiResponse<String>>() {});
        String result = apiResponse.getResult();
        
        response.close();

        return result;
    }
    
    /**
     * Reads the archive currently held for one service through the deployment API.
     */
    public DeploymentArchive getDeploymentArchiveForService (String serviceID) throws NodeManagerAPIException {
        logDebug("Called getDeploymentArchiveForService for serviceID:" + serviceID);
        // The literal "service" segment keeps this path, deployment/archive/service/<serviceID>,
        // separate from the group form archive/<groupID>/<archiveID>.
        WebTarget resource = root().path("archive").path("service").path(serviceID);
        Response response = resource.request().accept(MediaType.APPLICATION_JSON).get();
        
        logDebug("getDeploymentArchiveForService returned status:" + response.getStatus());
        if (response.getStatus() != 200) {
        	handleError(response);
        }

        ApiResponse<DeploymentArchive> apiResponse = response.readEntity(new GenericType<ApiResponse<DeploymentArchive>>() {});
        DeploymentArchive result = apiResponse.getResult();

        response.close();

        return result;
    }
    
    /*
     * API 2 REQUEST: GET
     * 
     * https://<host>:<port>/api/router/service/<service id>/api/configuration/archive
     * 
     * @param serviceID the id of the emt service to retrieve the deployment archive for
     */
    public DeploymentArchive getDeploymentArchiveForEmtService(String serviceID) throws NodeManagerAPIException {
    	// EMT counterpart of getDeploymentArchiveForService, which reads from the router path
    	// instead.
    	logDebug("Called getDeploymentArchiveForEmtService for serviceID: " + serviceID);
    	// Builds router/service/<serviceID>/api/configuration/archive from path(), not root().
    	WebTarget resource = path("router").path("service").path(serviceID)
    								         .path("api").path("configuration")
    								         .path("archive");

        Response response = resource.request().accept(MediaType.APPLICATION_JSON).get();
        
        logDebug("getDeploymentArchiveForEmtService returned status: " + response.getStatus());
        if (response.getStatus() != 200) {
            handleError(response);
        }

        ApiResponse<DeploymentArchive> apiResponse = response.readEntity(new GenericType<ApiResponse<DeploymentArchive>>() {});
        DeploymentArchive result = apiResponse.getResult();

        response.close();

        return result;
    }

    /**
     * Returns only the policy part of a service's archive; this method and
     * getEnvironmentArchiveForService log nothing.
     */
    public PolicyArchive getPolicyArchiveForService (String serviceID) throws NodeManagerAPIException {
        // Path is deployment/archive/policy/service/<serviceID>.
        WebTarget resource = root().path("archive").path("policy").path("service").path(serviceID);
        Response response = resource.request().accept(MediaType.APPLICATION_JSON).get();
        
        // A 200 is expected; any other status goes to handleError, as in the other readers.
        if (response.getStatus() != 200) {
        	handleError(response);
        }

        ApiResponse<PolicyArchive> apiResponse = response.readEntity(new GenericType<ApiResponse<PolicyArchive>>() {});
        PolicyArchive result = apiResponse.getResult();

        response.close();

        return result;
    }
    
    /**
     * Environment counterpart of getPolicyArchiveForService, using
     * deployment/archive/environment/service/<serviceID>.
     */
    public EnvironmentArchive getEnvironmentArchiveForService (String serviceID) throws NodeManagerAPIException {
        WebTarget resource = root().path("archive").path("environment").path("service").path(serviceID);
        Response response = resource.request().accept(MediaType.APPLICATION_JSON).get();
        
        if (response.getStatus() != 200) {
        	handleError(response);
        }

        ApiResponse<EnvironmentArchive> apiResponse = response.readEntity(new GenericType<ApiResponse<EnvironmentArchive>>() {});
        EnvironmentArchive result = apiResponse.getResult();

        response.close();

        return result;
    }
    
    /**
     * Lists every archive the server holds for a group.
     */
    public List<DeploymentArchive> getDeploymentArchivesForGroup (String groupID) throws NodeManagerAPIException {
        logDebug("Called getDeploymentArchivesForGroup for groupID:" + groupID);
        WebTarget resource = root().path("archive").path("group").path(groupID);
        Response response = resource.request().accept(MediaType.APPLICATION_JSON).get();
        
        logDebug("getDeploymentArchivesForGroup returned status:" + response.getStatus());
        if (response.getStatus() != 200) {
        	handleError(response);
        }

        // The GenericType keeps the element type so the JSON array binds to a List of
        // DeploymentArchive.
        ApiResponse<List<DeploymentArchive>> apiResponse = response.readEntity(new GenericType<ApiResponse<List<DeploymentArchive>>>() {});
        List<DeploymentArchive> result = apiResponse.getResult();

        response.close();

        return result;
    }
    
    /**
     * Reads a service's environment settings from deployment/envsettings/service/<serviceID> as
     * EnvironmentalizedEntities.
     */
    public EnvironmentalizedEntities getEnvSettingsForService (String serviceID) throws NodeManagerAPIException {
        WebTarget resource = root().path("envsettings").path("service").path(serviceID);
        Response response = resource.request().accept(MediaType.APPLICATION_JSON).get();
        
        if (response.getStatus() != 200) {
        	handleError(response);
        }

        ApiResponse<EnvironmentalizedEntities> apiResponse = response.readEntity(new GenericType<ApiResponse<EnvironmentalizedEntities>>() {});
        EnvironmentalizedEntities result = apiResponse.getResult();

        response.close();

        return result;
    }
    
    /**
     * Changes a group's passphrase; both old and new values go in one JSON body, and 204 means
     * success.
     */
    public void updateGroupPassphrase(String groupID, String oldPassphrase, String newPassphrase) throws NodeManagerAPIException {
        // UpdatePassphraseRequestBody is serialized as JSON and sent with PUT to
        // deployment/passphrase/group/<groupID>.
        Response response = root().path("passphrase").path("group").path(groupID)
                .request(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                .put(Entity.json(new UpdatePassphraseRequestBody(oldPassphrase, newPassphrase)));
        
        if (response.getStatus() != 204) {
            handleError(response);
        }
        response.close();
    }
    
    /**
     * Sends policy properties and environment properties as two separate POSTs, policy first, each
     * expecting 204.
     */
    public void updateDeploymentArchiveProperties(String groupID, String archiveID, Map<String, String> policyProperties, Map<String, String> environmentProperties) throws NodeManagerAPIException{
        Response response;
        // The policy properties map is sent as JSON to .../properties/policy, and this response is
        // closed before the second request reuses the variable.
        response = root().path("archive").path(groupID).path(archiveID).path("properties").path("policy")
                .request(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                .post(Entity.json(policyProperties));
        if (response.getStatus() != 204) {
            handleError(response);
        }
        response.close();
        
        // Second request, with the environment map, to .../properties/environment on the same
        // archive.
        response = root().path("archive").path(groupID).path(archiveID).path("properties").path("environment")
                .request(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                .post(Entity.json(environmentProperties));
        
        if (response.getStatus() != 204) {
            handleError(response);
        }
        response.close();
        
    }
    
    /**
     * Same request shape as updateGroupPassphrase, but it targets
     * deployment/passphrase/nodemanager/<serviceID>.
     */
    public void updateNodeManagerPassphrase(String serviceID, String oldPassphrase, String newPassphrase) throws NodeManagerAPIException {
        Response response = root().path("passphrase").path("nodemanager").path(serviceID)
                .request(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                .put(Entity.json(new UpdatePassphraseRequestBody(oldPassphrase, newPassphrase)));
        
        if (response.getStatus() != 204) {
            handleError(response);
        }
        response.close();
    }
}
