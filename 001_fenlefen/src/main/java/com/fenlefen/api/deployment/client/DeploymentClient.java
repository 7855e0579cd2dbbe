/*
 * Wraps the node manager's deployment REST resource in Java calls. Each method builds a path,
 * usually under "deployment", and sends a JSON or multipart body. It then compares the status to
 * the one that call expects, passes any other response to handleError, and unwraps the result
 * field of the ApiResponse envelope. The ...ByName variants first turn a group name into its ID
 * through a TopologyClient on the same ConnectionContext, then delegate to the ID-based method.
 * Uploads return archive IDs that later calls consume. The environment upload needs a policy
 * archive ID, and deploy needs an archive ID for a service.
 */
package com.fenlefen.api.deployment.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;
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
import com.fenlefen.env.EnvironmentalizedEntities;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * path, logDebug, handleError and setDebug come from NodeManagerClient, so every request here goes
 * through the connection configured in the superclass.
 */
public class DeploymentClient extends NodeManagerClient {

    /**
     * Used only to resolve group names to IDs for the ...ByName methods. It is built from the same
     * ConnectionContext, so lookups hit the same node manager as the deployment calls.
     */
    private TopologyClient topology;

    public DeploymentClient(ConnectionContext cc) throws NodeManagerAPIException {
        super(cc);
        topology = new TopologyClient(cc);
    }

    /**
     * Passes the flag to the superclass and to the TopologyClient, so debug output from group-name
     * lookups follows the same setting as the deployment requests.
     */
    public void setDebug(boolean debug)
    {
        super.setDebug(debug);
        topology.setDebug(debug);
    }

    /**
     * Common prefix for most endpoints here. deploy is the exception: it starts from this.path
     * directly.
     */
    private WebResource root()
    {
        return super.path("deployment");
    }

    /**
     * A null group ID from the topology lookup means the name is unknown. The exception is thrown
     * before any upload request is sent.
     */
    public void uploadConfigurationForDeploymentByName(String groupName, List<String> serviceIDs, DeploymentArchive archive) throws NodeManagerAPIException
    {
        String groupID = topology.getGroupID(groupName);
        if (groupID == null)
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        uploadConfigurationForDeployment(groupID, serviceIDs, archive);
    }


    public void uploadConfigurationForDeployment(String groupID, List<String> serviceIDs, DeploymentArchive archive) throws NodeManagerAPIException
    {
        logDebug("Called uploadConfigurationForDeployment for groupID:" + groupID + " archive:" + archive.getId());
        // Targets deployment/group/configuration/{groupID}. groupID is used as one path segment,
        // with no check for null or empty.
        WebResource resource = root().path("group").path("configuration").path(groupID);
        // A null list adds no serviceID parameter. Each ID repeats the parameter, e.g. ["a","b"]
        // gives ?serviceID=a&serviceID=b. Jersey's queryParam returns a new WebResource, so the
        // reassignment is required or the parameter is lost.
        if (serviceIDs != null) {
            for (String id : serviceIDs) {
                resource = resource.queryParam("serviceID", id);
            }
        }
        // The DeploymentArchive object itself is posted as the JSON body, unlike the file
        // variants, which send a multipart form.
        ClientResponse response = resource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(ClientResponse.class, archive);
        logDebug("uploadConfigurationForDeployment returned status:" + response.getStatus());
        // Success for this endpoint is 204 No Content, so there is no entity to read. The file
        // uploads below instead expect 200 with an archive ID.
        if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode())
            handleError(response);

        // Closing releases the underlying connection. Only responses that reach this line are
        // closed here.
        response.close();
    }

    /**
     * Same group-name resolution as the other ...ByName methods, then returns the archive ID
     * produced by the file upload.
     */
    public String uploadFileConfigurationForDeploymentByName(String groupName, List<String> serviceIDs, String filename) throws NodeManagerAPIException
    {
        String groupID = topology.getGroupID(groupName);
        if (groupID == null)
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        return uploadFileConfigurationForDeployment(groupID, serviceIDs, filename);
    }

    /**
     * Reads a local file and posts it as a multipart part named "file". The server's reply carries
     * the ID of the archive it created.
     */
    public String uploadFileConfigurationForDeployment(String groupID, List<String> serviceIDs, String filename) throws NodeManagerAPIException
    {
        FormDataMultiPart fdmp = new FormDataMultiPart();
        // new File only records the path. Whether the file exists or is readable is not checked
        // here but when the body is written.
        fdmp.bodyPart(new FileDataBodyPart("file", new File(filename), MediaType.APPLICATION_OCTET_STREAM_TYPE));

        // Path deployment/group/configuration/file/{groupID}, with optional repeated serviceID
        // parameters as in the JSON variant.
        WebResource resource = root().path("group").path("configuration").path("file").path(groupID);
        if (serviceIDs != null) {
            for (String id : serviceIDs) {
                resource = resource.queryParam("serviceID", id);
            }
        }
        ClientResponse response = resource.type(MediaType.MULTIPART_FORM_DATA_TYPE).accept(MediaType.APPLICATION_JSON).post(ClientResponse.class, fdmp);
        logDebug("uploadFileConfigurationForDeployment returned status:" + response.getStatus());
        // Unlike the JSON upload, this endpoint must answer 200, because the body holds the new
        // archive ID.
        if (response.getStatus() != Response.Status.OK.getStatusCode())
            handleError(response);
        // The anonymous GenericType subclass keeps the generic type ApiResponse<String> at
        // runtime, so Jersey can deserialize the envelope. getResult then yields the archive ID
        // string.
        ApiResponse<String> apiResponse = response.getEntity(new GenericType<ApiResponse<String>>(){});
        String archiveID = apiResponse.getResult();
        logDebug("Retrieved archive ID '" + archiveID + "' for file '" + filename + "'.");

        response.close();

        return archiveID;
    }

    /**
     * Resolves the group name, then uploads a policy file. The returned ID is what the environment
     * upload takes as relatedPolicyArchiveID.
     */
    public String uploadPolicyFileConfigurationForDeploymentByName(String groupName, String policyFilename) throws NodeManagerAPIException
    {
        String groupID = topology.getGroupID(groupName);
        if (groupID == null)
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        return uploadPolicyFileConfigurationForDeployment(groupID, policyFilename);
    }

    /**
     * Policy uploads take no service IDs. The part is named "policyFile", and the path adds a
     * "policy" segment before the group ID.
     */
    public String uploadPolicyFileConfigurationForDeployment(String groupID,  String policyFilename) throws NodeManagerAPIException
    {
        FormDataMultiPart fdmp = new FormDataMultiPart();
        fdmp.bodyPart(new FileDataBodyPart("policyFile", new File(policyFilename), MediaType.APPLICATION_OCTET_STREAM_TYPE));

        WebResource resource =  root().path("group").path("configuration").path("file").path("policy").path(groupID);
        ClientResponse response = resource.type(MediaType.MULTIPART_FORM_DATA_TYPE).accept(MediaType.APPLICATION_JSON).post(ClientResponse.class, fdmp);
        logDebug("uploadPolicyFileConfigurationForDeployment returned status:" + response.getStatus());
        if (response.getStatus() != Response.Status.OK.getStatusCode())
            handleError(response);
        // Same envelope unwrapping as the other file uploads. The result is the policy archive ID.
        ApiResponse<String> apiResponse = response.getEntity(new GenericType<ApiResponse<String>>(){});
        String archiveID = apiResponse.getResult();
        logDebug("Retrieved policy archive ID '" + archiveID + "' for file '" + policyFilename + "'.");

        response.close();

        return archiveID;
    }

    /**
     * Resolves the group name, then delegates with the service IDs and policy archive ID
     * unchanged.
     */
    public String uploadEnvironmentFileConfigurationForDeploymentByName(String groupName, List<String> serviceIDs, String environmentFilename, String relatedPolicyArchiveID) throws NodeManagerAPIException
    {
        String groupID = topology.getGroupID(groupName);
        if (groupID == null)
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        return uploadEnvironmentFileConfigurationForDeployment(groupID, serviceIDs, environmentFilename, relatedPolicyArchiveID);
    }

    /**
     * Uploads an environment file as part "environmentFile", scoped by optional serviceIDs. It
     * links the file to a policy archive uploaded earlier, and returns the resulting deployment
     * archive ID.
     */
    public String uploadEnvironmentFileConfigurationForDeployment(String groupID, List<String> serviceIDs, String environmentFilename, String relatedPolicyArchiveID) throws NodeManagerAPIException
    {
        FormDataMultiPart fdmp = new FormDataMultiPart();
        fdmp.bodyPart(new FileDataBodyPart("environmentFile", new File(environmentFilename), MediaType.APPLICATION_OCTET_STREAM_TYPE));

        WebResource resource =  root().path("group").path("configuration").path("file").path("environment").path(groupID);
        if (serviceIDs != null) {
            for (String id : serviceIDs) {
                resource = resource.queryParam("serviceID", id);
            }
        }
        // Added after the service IDs and regardless of their presence. The value is passed as
        // given, with no null check.
        resource = resource.queryParam("relatedPolicyArchiveID", relatedPolicyArchiveID);

        ClientResponse response = resource.type(MediaType.MULTIPART_FORM_DATA_TYPE).accept(MediaType.APPLICATION_JSON).post(ClientResponse.class, fdmp);
        logDebug("uploadEnvironmentFileConfigurationForDeployment returned status:" + response.getStatus());
        // Expects 200 with a body, like the other file uploads. The ID read below is the
        // deployment archive to use with deploy.
        if (response.getStatus() != Response.Status.OK.getStatusCode())
            handleError(response);
        ApiResponse<String> apiResponse = response.getEntity(new GenericType<ApiResponse<String>>(){});
        String archiveID = apiResponse.getResult();
        logDebug("uploadEnvironmentFileConfigurationForDeployment retrieved deployment archive ID '" + archiveID + "' for file '" + environmentFilename + "'.");

        response.close();

        return archiveID;
    }

    /**
     * Has no explicit status check and declares no NodeManagerAPIException. Jersey's typed get
     * throws its own UniformInterfaceException for a status of 300 or above instead of passing
     * through handleError.
     */
    public Map<String, Map<String, ServiceDeploymentArchiveDetails>> getDomainDeployments()
    {
        ApiResponse<Map<String, Map<String, ServiceDeploymentArchiveDetails>>> apiResponse = root().path("domain").path("deployments").accept(MediaType.APPLICATION_JSON).get(new GenericType<ApiResponse<Map<String, Map<String, ServiceDeploymentArchiveDetails>>>>(){});
        // Returns the envelope's result as is: a map of maps of archive details. The meaning of
        // the keys is defined by the server.
        Map<String, Map<String, ServiceDeploymentArchiveDetails>> deployments = apiResponse.getResult();
        return deployments;
    }

    /**
     * Deploys an archive to one service by PUT to
     * router/service/{serviceId}/api/configuration?archiveId=.... That path is built from
     * this.path, not root(), so it is outside the "deployment" prefix.
     */
    public DeploymentResult deploy(String serviceId, String archiveId) throws NodeManagerAPIException
    {
        logDebug("Called deploy for serviceId:" + serviceId + " archiveId:" + archiveId);
        // An empty string is sent as the PUT body. The archive is chosen only by the archiveId
        // query parameter.
        ClientResponse response = this.path("router").path("service").path(serviceId).path("api").path("configuration").queryParam("archiveId", archiveId).accept(MediaType.APPLICATION_JSON).put(ClientResponse.class, "");
        logDebug("deploy returned status:" + response.getStatus());
        if (response.getStatus() != Response.Status.OK.getStatusCode())
            handleError(response);
        // On 200 the DeploymentResult is unwrapped from the ApiResponse envelope and returned to
        // the caller.
        ApiResponse<DeploymentResult> apiResponse = response.getEntity(new GenericType<ApiResponse<DeploymentResult>>(){});
        DeploymentResult result = apiResponse.getResult();

        response.close();

        return result;
    }

    /**
     * Fetches one archive by group and archive ID from deployment/archive/{groupID}/{archiveID}.
     * The same path prefix is reused by updateDeploymentArchiveProperties.
     */
    public DeploymentArchive getDeploymentArchive(String groupID, String archiveID) throws NodeManagerAPIException
    {
        logDebug("Called getDeploymentArchive for groupID:" + groupID + " archiveID:" + archiveID);
        ClientResponse response = root().path("archive").path(groupID).path(archiveID).accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        logDebug("getDeploymentArchive returned status:" + response.getStatus());
        if (response.getStatus() != Response.Status.OK.getStatusCode())
            handleError(response);
        ApiResponse<DeploymentArchive> apiResponse = response.getEntity(new GenericType<ApiResponse<DeploymentArchive>>(){});
        DeploymentArchive result = apiResponse.getResult();

        response.close();

        return result;
    }

    /**
     * filename becomes a single path segment under deployment/group/conf/{groupID}. The file's
     * content comes back as the envelope's string result.
     */
    public String getGroupConfFile(String groupID, String filename) throws NodeManagerAPIException
    {
        logDebug("Called getGroupConfFile for groupID:" + groupID + " filename:" + filename);
        ClientResponse response = root().path("group").path("conf").path(groupID).path(filename).accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        logDebug("getGroupConfFile returned status:" + response.getStatus());
        if (response.getStatus() != Response.Status.OK.getStatusCode())
            handleError(response);
        ApiResponse<String> apiResponse = response.getEntity(new GenericType<ApiResponse<String>>(){});
        String result = apiResponse.getResult();

        response.close();

        return result;
    }

    /**
     * Looks up the archive currently associated with a service rather than a group. The literal
     * "service" segment separates this route from archive/{groupID}/{archiveID}.
     */
    public DeploymentArchive getDeploymentArchiveForService(String serviceID) throws NodeManagerAPIException
    {
        logDebug("Called getDeploymentArchiveForService for serviceID:" + serviceID);
        ClientResponse response = root().path("archive").path("service").path(serviceID).accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        logDebug("getDeploymentArchiveForService returned status:" + response.getStatus());
        if (response.getStatus() != Response.Status.OK.getStatusCode())
            handleError(response);
        ApiResponse<DeploymentArchive> apiResponse = response.getEntity(new GenericType<ApiResponse<DeploymentArchive>>(){});
        DeploymentArchive result = apiResponse.getResult();

        response.close();

        return result;
    }

    /**
     * Same pattern as the deployment-archive lookup but under archive/policy/service, and without
     * debug logging.
     */
    public PolicyArchive getPolicyArchiveForService(String serviceID) throws NodeManagerAPIException
    {
        ClientResponse response = root().path("archive").path("policy").path("service").path(serviceID).accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        if (response.getStatus() != Response.Status.OK.getStatusCode())
            handleError(response);
        ApiResponse<PolicyArchive> apiResponse = response.getEntity(new GenericType<ApiResponse<PolicyArchive>>(){});
        PolicyArchive result = apiResponse.getResult();

        response.close();

        return result;
    }

    /**
     * Environment counterpart of the policy lookup, under archive/environment/service.
     */
    public EnvironmentArchive getEnvironmentArchiveForService(String serviceID) throws NodeManagerAPIException
    {
        ClientResponse response = root().path("archive").path("environment").path("service").path(serviceID).accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        if (response.getStatus() != Response.Status.OK.getStatusCode())
            handleError(response);
        ApiResponse<EnvironmentArchive> apiResponse = response.getEntity(new GenericType<ApiResponse<EnvironmentArchive>>(){});
        EnvironmentArchive result = apiResponse.getResult();

        response.close();

        return result;
    }

    /**
     * Returns every archive the server lists for the group. Ordering and emptiness are as sent by
     * the server.
     */
    public List<DeploymentArchive> getDeploymentArchivesForGroup(String groupID) throws NodeManagerAPIException
    {
        logDebug("Called getDeploymentArchivesForGroup for groupID:" + groupID);
        ClientResponse response = root().path("archive").path("group").path(groupID).accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        logDebug("getDeploymentArchivesForGroup returned status:" + response.getStatus());
        if (response.getStatus() != Response.Status.OK.getStatusCode())
            handleError(response);
        ApiResponse<List<DeploymentArchive>> apiResponse = response.getEntity(new GenericType<ApiResponse<List<DeploymentArchive>>>(){});
        List<DeploymentArchive> result = apiResponse.getResult();

        response.close();

        return result;
    }

    /**
     * Reads the environment settings for a service from
     * deployment/envsettings/service/{serviceID}. They are deserialized into
     * EnvironmentalizedEntities.
     */
    public EnvironmentalizedEntities getEnvSettingsForService(String serviceID) throws NodeManagerAPIException
    {
        ClientResponse response = root().path("envsettings").path("service").path(serviceID).accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        if (response.getStatus() != Response.Status.OK.getStatusCode())
            handleError(response);
        ApiResponse<EnvironmentalizedEntities> apiResponse = response.getEntity(new GenericType<ApiResponse<EnvironmentalizedEntities>>(){});
        EnvironmentalizedEntities result = apiResponse.getResult();

        response.close();

        return result;
    }

    /**
     * Both passphrases go in a JSON body built from UpdatePassphraseRequestBody, sent by PUT.
     * Success is 204 with no content.
     */
    public void updateGroupPassphrase(String groupID, String oldPassphrase, String newPassphrase) throws NodeManagerAPIException
    {
        ClientResponse response = root().path("passphrase").path("group").path(groupID).type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(ClientResponse.class, new UpdatePassphraseRequestBody(oldPassphrase, newPassphrase));
        if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode())
            handleError(response);

        response.close();
    }

    /**
     * Sends two separate POSTs, policy properties first and then environment properties, so they
     * are not applied as one step. A failure on the environment request comes after the policy
     * request was already sent.
     */
    public void updateDeploymentArchiveProperties(String groupID, String archiveID, Map<String, String> policyProperties, Map<String, String> environmentProperties) throws NodeManagerAPIException
    {
        ClientResponse response = root().path("archive").path(groupID).path(archiveID).path("properties").path("policy").type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(ClientResponse.class, policyProperties);
        if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode())
            handleError(response);

        response.close();

        // Reuses the response variable after the first response was closed. The same 204
        // expectation applies.
        response = root().path("archive").path(groupID).path(archiveID).path("properties").path("environment").type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(ClientResponse.class, environmentProperties);
        if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode())
            handleError(response);

        response.close();
    }

    /**
     * Same request shape as updateGroupPassphrase, but the target is addressed by serviceID under
     * passphrase/nodemanager.
     */
    public void updateNodeManagerPassphrase(String serviceID, String oldPassphrase, String newPassphrase) throws NodeManagerAPIException
    {
        ClientResponse response = root().path("passphrase").path("nodemanager").path(serviceID).type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(ClientResponse.class, new UpdatePassphraseRequestBody(oldPassphrase, newPassphrase));
        if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode())
            handleError(response);

        response.close();
    }
}
