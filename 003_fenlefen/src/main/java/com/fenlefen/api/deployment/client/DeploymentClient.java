/*
 * Wraps the Node Manager's deployment REST endpoints: uploading configuration bundles to a group,
 * deploying a bundle to a service, reading bundles and deployments, and changing passphrases and
 * bundle properties. Each call starts from the inherited rootWebResource, appends fixed path
 * segments and IDs, and sends JSON or multipart data. Most calls then compare the status with the
 * one success code they expect, 204 for writes that return nothing and 200 for calls that return
 * data, and hand any other status to the inherited handleError. On success the payload is taken
 * from the ApiResponse wrapper's result and the ClientResponse is closed. The ByName methods first
 * turn a group name into a group ID.
 */
package com.fenlefen.api.deployment.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.configuration.model.DeploymentResult;
import com.fenlefen.api.deployment.model.DeploymentBundle;
import com.fenlefen.api.deployment.model.ServiceDeploymentBundleDetails;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.api.nm.NodeManagerClientFactory;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public class DeploymentClient extends NodeManagerClient {

    /**
     * Variant taking a trust store file name and password, passed with the credentials to
     * NodeManagerClient; the other constructor omits them.
     */
    public DeploymentClient(String url, String username, String password,
            String trustStoreFilename, String trustStorePassword, boolean debug)
            throws NodeManagerAPIException {
        super(url, username, password, trustStoreFilename, trustStorePassword, debug);
    }

    public DeploymentClient(String url, String username, String password,
            boolean debug) throws NodeManagerAPIException {
        super(url, username, password, debug);
    }
    
    /**
     * Resolves the group name through a topology client built with this client's own url,
     * credentials, trust store and debug flag; an unknown name (null ID) throws before any upload
     * is attempted.
     */
    public void uploadConfigurationForDeploymentByName(String groupName, List<String> serviceIDs, DeploymentBundle bundle) throws NodeManagerAPIException {
        String groupID = NodeManagerClientFactory.getTopologyClient(url, username, password, trustStoreFilename, trustStorePassword, debug)
                .getGroupID(groupName);
        if (groupID == null)
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        
        uploadConfigurationForDeployment(groupID, serviceIDs, bundle);
    }

    public void uploadConfigurationForDeployment(String groupID, List<String> serviceIDs, DeploymentBundle bundle) throws NodeManagerAPIException {
        // bundle must be non-null, since its ID is read for this debug line before the request is
        // built.
        logDebug("Called uploadConfigurationForDeployment for groupID:" + groupID + " bundle:" + bundle.getId());
        WebResource resource = rootWebResource.path("deployment").path("group").path("configuration").path(groupID);
        
        // WebResource.queryParam returns a new resource, so the reassignment is what keeps each
        // parameter; IDs a and b give ?serviceID=a&serviceID=b. A null list sends no serviceID at
        // all.
        if (serviceIDs != null) {
            for (String id : serviceIDs) {
                resource = resource.queryParam("serviceID", id);
            }
        }
        
        // The bundle is serialised as the JSON request body; only 204 counts as success.
        ClientResponse response = resource.type("application/json").accept("application/json").post(ClientResponse.class, bundle);
        logDebug("uploadConfigurationForDeployment returned status:" + response.getStatus());
        if (response.getStatus() != 204) {
            handleError(response);
        }
        response.close();
    }
    
    /**
     * tagName is handed on unchanged as the filename argument of
     * uploadFileConfigurationForDeployment.
     */
    public String uploadFileConfigurationForDeploymentByName(String groupName, List<String> serviceIDs, String tagName) throws NodeManagerAPIException {
        String groupID = NodeManagerClientFactory.getTopologyClient(url, username, password, trustStoreFilename, trustStorePassword, debug)
                .getGroupID(groupName);
        if (groupID == null)
            throw new NodeManagerAPIException("The Group '" + groupName + "' does not exist.");
        
        return uploadFileConfigurationForDeployment(groupID, serviceIDs, tagName);
    }
    
    public String uploadFileConfigurationForDeployment(String groupID, List<String> serviceIDs, String filename) throws NodeManagerAPIException {
        FormDataMultiPart fdmp = new FormDataMultiPart();
        
        // The file is sent as a single multipart part named file with type
        // application/octet-stream.
        fdmp.bodyPart(new FileDataBodyPart("file", new File(filename), MediaType.APPLICATION_OCTET_STREAM_TYPE));
        WebResource resource =  rootWebResource.path("deployment").path("group").path("configuration").path("file").path(groupID);
        
        if (serviceIDs != null) {
            for (String id : serviceIDs) {
                resource = resource.queryParam("serviceID", id);
            }
        }
        
        ClientResponse response = resource.type(MediaType.MULTIPART_FORM_DATA_TYPE).accept("application/json").post(ClientResponse.class, fdmp);
        logDebug("uploadFileConfigurationForDeployment returned status:" + response.getStatus());
        // Success is 200 here, because a body is expected whose ApiResponse result is the ID of
        // the stored bundle.
        if (response.getStatus() != 200) {
            handleError(response);
        }
        // The anonymous GenericType subclass keeps the ApiResponse<String> type argument at
        // runtime so Jersey can deserialise the wrapper.
        ApiResponse<String> apiResponse = response.getEntity(new GenericType<ApiResponse<String>>(){});
        String bundleID = apiResponse.getResult();
        logDebug("Retrieved bundle ID '" + bundleID + "' for file '" + filename + "'.");
        
        response.close();
        return bundleID;
    }

    /**
     * No status check: Jersey's get with a GenericType throws UniformInterfaceException for
     * statuses of 300 and above, so only successful bodies reach the unwrapping.
     */
    public Map<String, Map<String, ServiceDeploymentBundleDetails>> getDomainDeployments() {
        ApiResponse<Map<String, Map<String, ServiceDeploymentBundleDetails>>> apiResponse = rootWebResource.path("deployment").path("domain").path("deployments")
                .accept("application/json").get(new GenericType<ApiResponse<Map<String, Map<String, ServiceDeploymentBundleDetails>>>>() {});
        Map<String, Map<String, ServiceDeploymentBundleDetails>> deployments = apiResponse.getResult();
        return deployments;
    }

    public DeploymentResult deploy(String serviceId, String bundleId) throws NodeManagerAPIException {
        logDebug("Called deploy for serviceId:" + serviceId + " bundleId:" + bundleId);
        // PUT with an empty string body, the bundle passed as the bundleId query parameter;
        // success is 200 with a DeploymentResult inside the ApiResponse.
        ClientResponse response = rootWebResource.path("router").path("service").path(serviceId).path("api").path("configuration").queryParam("bundleId", bundleId)
                .type("application/json").accept("application/json").put(ClientResponse.class, "");
        logDebug("deploy returned status:" + response.getStatus());
        if (response.getStatus() != 200) {
            handleError(response);
        }
        ApiResponse<DeploymentResult> apiResponse = response.getEntity(new GenericType<ApiResponse<DeploymentResult>>(){});
        DeploymentResult result = apiResponse.getResult();
        response.close();
        return result;
    }

    public DeploymentBundle getDeploymentBundle(String groupID, String bundleID) throws NodeManagerAPIException {
        logDebug("Called getDeploymentBundle for groupID:" + groupID + " bundleID:" + bundleID);
        // Bundle is addressed by group and bundle ID; the two methods below reach bundles through
        // fixed service and group path segments instead.
        ClientResponse response = rootWebResource.path("deployment").path("bundle").path(groupID).path(bundleID).accept("application/json").get(ClientResponse.class);
        logDebug("getDeploymentBundle returned status:" + response.getStatus());
        if (response.getStatus() != 200) {
            handleError(response);
        }
        ApiResponse<DeploymentBundle> apiResponse = response.getEntity(new GenericType<ApiResponse<DeploymentBundle>>(){});
        DeploymentBundle result = apiResponse.getResult();
        response.close();
        return result;
    }

    public DeploymentBundle getDeploymentBundleForService(String serviceID) throws NodeManagerAPIException {
        logDebug("Called getDeploymentBundleForService for serviceID:" + serviceID);
        ClientResponse response = rootWebResource.path("deployment").path("bundle").path("service").path(serviceID).accept("application/json").get(ClientResponse.class);
        logDebug("getDeploymentBundleForService returned status:" + response.getStatus());
        if (response.getStatus() != 200) {
            handleError(response);
        }
        ApiResponse<DeploymentBundle> apiResponse = response.getEntity(new GenericType<ApiResponse<DeploymentBundle>>(){});
        DeploymentBundle result = apiResponse.getResult();
        response.close();
        return result;
    }

    public List<DeploymentBundle> getDeploymentBundlesForGroup(String groupID) throws NodeManagerAPIException {
        logDebug("Called getDeploymentBundlesForGroup for groupID:" + groupID);
        ClientResponse response = rootWebResource.path("deployment").path("bundle").path("group").path(groupID).accept("application/json").get(ClientResponse.class);
        logDebug("getDeploymentBundlesForGroup returned status:" + response.getStatus());
        if (response.getStatus() != 200) {
            handleError(response);
        }
        ApiResponse<List<DeploymentBundle>> apiResponse = response.getEntity(new GenericType<ApiResponse<List<DeploymentBundle>>>(){});
        List<DeploymentBundle> result = apiResponse.getResult();
        response.close();
        return result;
    }
    
    public void updateGroupPassphrase(String groupID, String oldPassphrase, String newPassphrase) throws NodeManagerAPIException {
        // Both passphrases travel as query parameters of a PUT without an entity; 204 is the only
        // status treated as success.
        ClientResponse response = rootWebResource.path("deployment").path("passphrase").path("group").path(groupID)
                .queryParam("oldPassphrase", oldPassphrase).queryParam("newPassphrase", newPassphrase).accept("application/json").put(ClientResponse.class);
        if (response.getStatus() != 204) {
            handleError(response);
        }
        response.close();
    }
    
    public void updateDeploymentBundleProperties(String groupID, String bundleID, Map<String, String> properties) throws NodeManagerAPIException {
        // The properties map is posted as a JSON object to the bundle's properties sub-resource;
        // 204 is the only success status.
        ClientResponse response = rootWebResource.path("deployment").path("bundle").path(groupID).path(bundleID).path("properties")
                .type("application/json").accept("application/json").post(ClientResponse.class, properties);
        if (response.getStatus() != 204) {
            handleError(response);
        }
        response.close();
    }
    
    public void updateNodeManagerPassphrase(String serviceID, String oldPassphrase, String newPassphrase) throws NodeManagerAPIException {
        // Same request shape as updateGroupPassphrase, addressed to one Node Manager by service ID
        // instead of to a group.
        ClientResponse response = rootWebResource.path("deployment").path("passphrase").path("nodemanager").path(serviceID)
                .queryParam("oldPassphrase", oldPassphrase).queryParam("newPassphrase", newPassphrase).accept("application/json").put(ClientResponse.class);
        if (response.getStatus() != 204) {
            handleError(response);
        }
        response.close();
    }

}
