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
 * Client to interact with the Node Manager Deployment and Configuration API.
 * 
 * It uploads and deploys Deployment Archives, policy and environment files,
 * retrieves archives and settings of services and groups, and manages passphrases.
 */
public class DeploymentClient extends NodeManagerClient {
	private TopologyClient topology;
	
	public DeploymentClient(ConnectionContext cc) throws NodeManagerAPIException {
		super(cc);
		// Built from the same ConnectionContext, so group-name lookups hit the same Node Manager
		// with the same connection settings as the deployment calls.
		topology = new TopologyClient(cc);
	}
	
	@Override
	public void setDebug(boolean debug) {
		// The flag is passed on to the topology client so that group-name lookups log alongside
		// the deployment calls.
		super.setDebug(debug);
		topology.setDebug(debug);
	}
	
	/**
	 * Common prefix for every Deployment API call in this class. Only the router-based EMT and
	 * deploy calls bypass it.
	 */
	private WebTarget root() {
		return super.path("deployment");
	}
	
	/* Deployment */
	/**
	 * Uploads Deployment Archive configuration to the Node Manager using the name of the group in which the Gateway services are deployed.
	 *
	 * @param groupName Name of the group on which to perform the operation
	 * @param serviceIDs IDs of the Gateway services in the group to which the deployment operation will be applied, or null
	 *                   to pass no service IDs
	 * @param archive Body of the request with the metadata and payload of the Deployment Archive
	 */
	public void uploadConfigurationForDeploymentByName(String groupName,List<String> serviceIDs,DeploymentArchive archive) throws NodeManagerAPIException {
		String groupID=topology.getGroupID(groupName);
		// Fails before any upload is attempted when the name resolves to no group ID. The same
		// check guards every ...ByName method.
		if (groupID==null) throw new NodeManagerAPIException("The Group '"+groupName+"' does not exist.");
		uploadConfigurationForDeployment(groupID,serviceIDs,archive);
	}
	/**
	 * Uploads Deployment Archive configuration to the Node Manager using the ID of the group in which the Gateway services are deployed.
	 *
	 * @param groupID Internal ID of the group on which to perform the operation
	 * @param serviceIDs IDs of the Gateway services in the group to which the deployment operation will be applied, or null
	 *                   to pass no service IDs
	 * @param archive Body of the request with the metadata and payload of the Deployment Archive
	 */
	public void uploadConfigurationForDeployment(String groupID,List<String> serviceIDs,DeploymentArchive archive) throws NodeManagerAPIException {
		logDebug("Called uploadConfigurationForDeployment for groupID:"+groupID+" archive:"+archive.getId());
		WebTarget resource=root().path("group").path("configuration")
				.path(groupID);
		// A null list adds nothing, and so does an empty one. Each ID becomes its own repeated
		// serviceID query parameter, for example ["a","b"] gives ?serviceID=a&serviceID=b.
		// Duplicates in the list are sent twice.
		if (serviceIDs!=null) {
			for (String id:serviceIDs) {
				resource=resource.queryParam("serviceID", id);
			}
		}
		
		Response response=resource
				.request(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.post(Entity.json(archive));
		try {
			logDebug("uploadConfigurationForDeployment returned status:"+response.getStatus());
			// This endpoint reports success as 204 with no body, so nothing is read. Any other
			// status goes to handleError.
			if (response.getStatus()!=204) handleError(response);			
		} finally {
			// Closing in finally releases the connection even when handleError throws.
			response.close();
		}
	}
	/**
	 * Uploads Deployment Archive configuration to the Node Manager for the specified EMT service.
	 *
	 * @param serviceID Service ID of the EMT on which to perform the operation
	 * @param archive Body of the request with the metadata and payload of the Deployment Archive
	 */
	public void uploadConfigurationForEmtDeployment(String serviceID, DeploymentArchive archive) throws NodeManagerAPIException {
		logDebug("Called uploadConfigurationForEmtDeployment for serviceID: " + serviceID + ", archive: " + archive.getId());
		// Goes through the router to the EMT service's own configuration API, so no group ID or
		// serviceID query parameters apply.
		WebTarget resource = path("router")
				.path("service")
				.path(serviceID)
				.path("api")
				.path("configuration")
				.path("upload");

		Response response = resource
				.request(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.post(Entity.json(archive));
		try {
			logDebug("uploadConfigurationForEmtDeployment returned status: " + response.getStatus());
			// Like the group upload, success here is 204 with no body.
			if (response.getStatus() != 204)
				handleError(response);
		} finally {
			response.close();
		}
	}

	/**
	 * Uploads an archive file as Deployment Archive configuration using the name of the group in which the Gateway services are deployed.
	 *
	 * @param groupName Name of the group on which to perform the operation
	 * @param serviceIDs IDs of the Gateway services in the group to which the deployment operation will be applied, or null
	 *                   to pass no service IDs
	 * @param filename Path+Name of the file to upload and deploy
	 * @return The ID of the DeploymentArchive created from the passed File
	 */
	public String uploadFileConfigurationForDeploymentByName(String groupName,List<String> serviceIDs,String filename) throws NodeManagerAPIException {
		String groupID=topology.getGroupID(groupName);
		if (groupID==null) throw new NodeManagerAPIException("The Group '"+groupName+"' does not exist.");
		return uploadFileConfigurationForDeployment(groupID,serviceIDs,filename);
	}
	/**
	 * Uploads an archive file as Deployment Archive configuration using the ID of the group in which the Gateway services are deployed.
	 *
	 * @param groupID Internal ID of the group on which to perform the operation
	 * @param serviceIDs IDs of the Gateway services in the group to which the deployment operation will be applied, or null
	 *                   to pass no service IDs
	 * @param filename Path+Name of the file to upload and deploy
	 * @return The ID of the DeploymentArchive created from the passed File
	 */
	public String uploadFileConfigurationForDeployment(String groupID,List<String> serviceIDs,String filename) throws NodeManagerAPIException {
		FormDataMultiPart fdmp=new FormDataMultiPart();
		// The part name "file" is the form field the server reads. The File is not checked for
		// existence here, so a missing path only fails when the entity is written.
		fdmp.bodyPart(new FileDataBodyPart("file", new File(filename),MediaType.APPLICATION_OCTET_STREAM_TYPE));
		WebTarget resource=root().path("group").path("configuration").path("file").path(groupID);
		if (serviceIDs!=null) {
			for (String id:serviceIDs) {
				resource=resource.queryParam("serviceID", id);
			}
		}
		Response response=resource
				.request(MediaType.MULTIPART_FORM_DATA_TYPE)
				.accept(MediaType.APPLICATION_JSON)
				.post(Entity.entity(fdmp, fdmp.getMediaType()));
		// Declared outside the try so that the response is closed in finally before the ID is
		// returned.
		String archiveID;
		try {
			logDebug("uploadFileConfigurationForDeployment returned status:"+response.getStatus());
			// Unlike the JSON upload, this upload expects 200 with an ApiResponse body whose
			// result is the new archive ID.
			if (response.getStatus()!=200) handleError(response);
			 archiveID=response.readEntity(new GenericType<ApiResponse<String>>(){}).getResult();
			logDebug("Retrieved archive ID '"+archiveID+"' for file '"+filename+"'.");
		} finally {
			response.close();
		}
		return archiveID;
	}

	/**
	 * Uploads a policy file for Gateway services using the name of the group on which the Gateway services are deployed.
	 *
	 * @param groupName Name of the group on which to perform the operation
	 * @param policyFilename Path+Name of the file to upload
	 * @return The ID of the PolicyArchive created from the passed File
	 */
	public String uploadPolicyFileConfigurationForDeploymentByName(String groupName,String policyFilename) throws NodeManagerAPIException {
		String groupID=topology.getGroupID(groupName);
		if (groupID==null) throw new NodeManagerAPIException("The Group '"+groupName+"' does not exist.");
		return uploadPolicyFileConfigurationForDeployment(groupID,policyFilename);
	}
	/**
	 * Uploads a policy file for Gateway services using the ID of the group on which the Gateway services are deployed.
	 *
	 * @param groupID Internal ID of the group on which to perform the operation
	 * @param policyFilename Path+Name of the file to upload
	 * @return The ID of the PolicyArchive created from the passed File
	 */
	public String uploadPolicyFileConfigurationForDeployment(String groupID,String policyFilename) throws NodeManagerAPIException {
		FormDataMultiPart fdmp=new FormDataMultiPart();
		// The form field here is "policyFile". There is no serviceID filter for policy uploads.
		fdmp.bodyPart(new FileDataBodyPart("policyFile", new File(policyFilename),MediaType.APPLICATION_OCTET_STREAM_TYPE));
		Response response=root().path("group").path("configuration").path("file").path("policy").path(groupID)
				.request(MediaType.MULTIPART_FORM_DATA_TYPE)
				.accept(MediaType.APPLICATION_JSON)
				.post(Entity.entity(fdmp, fdmp.getMediaType()));
		String archiveID;
		try {
			logDebug("uploadPolicyFileConfigurationForDeployment returned status:"+response.getStatus());
			if (response.getStatus()!=200) handleError(response);
			 archiveID=response.readEntity(new GenericType<ApiResponse<String>>(){}).getResult();
			logDebug("Retrieved policy archive ID '"+archiveID+"' for file '"+policyFilename+"'.");
		} finally {
			response.close();
		}
		return archiveID;
	}
	/**
	 * Uploads an envFile for Gateway services using the name of the group on which the Gateway services are deployed.
	 *
	 * @param groupName Name of the group on which to perform the operation
	 * @param serviceIDs IDs of the Gateway services in the group to which the deployment operation will be applied, or null
	 *                   to pass no service IDs
	 * @param environmentFilename Path+Name of the file to upload
	 * @param relatedPolicyArchiveID ID of the related Policy Archive
	 * @return The ID of the archive created from the passed File
	 */
	public String uploadEnvironmentFileConfigurationForDeploymentByName(String groupName,List<String> serviceIDs,String environmentFilename,String relatedPolicyArchiveID) throws NodeManagerAPIException {
		// Delegates with a null passphrase, so no passphrase part is sent.
		return uploadEnvironmentFileConfigurationForDeploymentByName(groupName,serviceIDs,environmentFilename,relatedPolicyArchiveID,null);
	}
	/**
	 * Uploads an envFile for Gateway services using the name of the group on which the Gateway services are deployed.
	 *
	 * @param groupName Name of the group on which to perform the operation
	 * @param serviceIDs IDs of the Gateway services in the group to which the deployment operation will be applied, or null
	 *                   to pass no service IDs
	 * @param environmentFilename Path+Name of the file to upload
	 * @param relatedPolicyArchiveID ID of the related Policy Archive
	 * @param passphrase Passphrase associated to the Environment Settings provided, or null
	 * @return The ID of the archive created from the passed File
	 */
	public String uploadEnvironmentFileConfigurationForDeploymentByName(String groupName,List<String> serviceIDs,String environmentFilename,String relatedPolicyArchiveID,String passphrase) throws NodeManagerAPIException {
		String groupID=topology.getGroupID(groupName);
		if (groupID==null) throw new NodeManagerAPIException("The Group '"+groupName+"' does not exist.");
		return uploadEnvironmentFileConfigurationForDeployment(groupID,serviceIDs,environmentFilename,relatedPolicyArchiveID,passphrase);
	}
	/**
	 * Uploads an envFile for Gateway services using the ID of the group on which the Gateway services are deployed.
	 *
	 * @param groupID Internal ID of the group on which to perform the operation
	 * @param serviceIDs IDs of the Gateway services in the group to which the deployment operation will be applied, or null
	 *                   to pass no service IDs
	 * @param environmentFilename Path+Name of the file to upload
	 * @param relatedPolicyArchiveID ID of the related Policy Archive
	 * @return The ID of the archive created from the passed File
	 */
	public String uploadEnvironmentFileConfigurationForDeployment(String groupID,List<String> serviceIDs,String environmentFilename,String relatedPolicyArchiveID) throws NodeManagerAPIException {
		// Delegates with a null passphrase, so no passphrase part is sent.
		return uploadEnvironmentFileConfigurationForDeployment(groupID,serviceIDs,environmentFilename,relatedPolicyArchiveID,null);
	}
	/**
	 * Uploads an envFile for Gateway services using the ID of the group on which the Gateway services are deployed.
	 *
	 * @param groupID Internal ID of the group on which to perform the operation
	 * @param serviceIDs IDs of the Gateway services in the group to which the deployment operation will be applied, or null
	 *                   to pass no service IDs
	 * @param environmentFilename Path+Name of the file to upload
	 * @param relatedPolicyArchiveID ID of the related Policy Archive
	 * @param passphrase Passphrase associated to the Environment Settings provided, or null; sent base64-encoded
	 * @return The ID of the archive created from the passed File
	 */
	public String uploadEnvironmentFileConfigurationForDeployment(String groupID,List<String> serviceIDs,String environmentFilename,String relatedPolicyArchiveID,String passphrase) throws NodeManagerAPIException {
		FormDataMultiPart fdmp=new FormDataMultiPart();
		// The form field here is "environmentFile". The server links it to a policy archive
		// through the relatedPolicyArchiveID query parameter added below.
		fdmp.bodyPart(new FileDataBodyPart("environmentFile", new File(environmentFilename),MediaType.APPLICATION_OCTET_STREAM_TYPE));
		WebTarget resource=root().path("group").path("configuration").path("file").path("environment").path(groupID);
		if (serviceIDs!=null) {
			for (String id:serviceIDs) {
				resource=resource.queryParam("serviceID", id);
			}
		}
		// The passphrase travels as its own form part, encoded with Encoder.encode rather than as
		// plain text. When it is null the part is left out entirely rather than sent empty.
		if (passphrase!=null) {
			fdmp.bodyPart(new FormDataBodyPart("passphrase", Encoder.encode(passphrase)));
		}
		// relatedPolicyArchiveID is added after any serviceID parameters, as a single query
		// parameter.
		Response response=resource.queryParam("relatedPolicyArchiveID", relatedPolicyArchiveID)
				.request(MediaType.MULTIPART_FORM_DATA_TYPE)
				.accept(MediaType.APPLICATION_JSON)
				.post(Entity.entity(fdmp, fdmp.getMediaType()));
		String archiveID;
		try {
			logDebug("uploadEnvironmentFileConfigurationForDeployment returned status:"+response.getStatus());
			if (response.getStatus()!=200) handleError(response);
			 archiveID=response.readEntity(new GenericType<ApiResponse<String>>(){}).getResult();
			logDebug("uploadEnvironmentFileConfigurationForDeployment retrieved deployment archive ID '"+archiveID+"' for file '"+environmentFilename+"'.");
		} finally {
			response.close();
		}
		return archiveID;
	}
	
	/**
	 * Retrieves the deployment information for the domain.
	 *
	 * @return the map of deployments, with inner maps holding {@link ServiceDeploymentArchiveDetails}.
	 */
	public Map<String, Map<String, ServiceDeploymentArchiveDetails>> getDomainDeployments() {
		// Unlike the other getters, this one reads the body straight through get(GenericType),
		// with no status check and no handleError. A non-success status surfaces as a JAX-RS
		// runtime exception instead of a NodeManagerAPIException, and no Response is left open to
		// close.
		ApiResponse<Map<String, Map<String, ServiceDeploymentArchiveDetails>>> apiResponse = root()
				.path("domain")
				.path("deployments")
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.get(new GenericType<ApiResponse<Map<String, Map<String, ServiceDeploymentArchiveDetails>>>>() {});
		return apiResponse.getResult();
	}

	/**
	 * Deploys a specific archive to a single Gateway service.
	 *
	 * @param serviceId ID of the Gateway service to which the archive will be deployed
	 * @param archiveId ID of the archive to be deployed
	 * @return the result of the deployment
	 * @throws NodeManagerAPIException if the request fails or the deployment reports a failure
	 */
	public DeploymentResult deploy(String serviceId, String archiveId) throws NodeManagerAPIException {
		logDebug("Called deploy for serviceId:" + serviceId + " archiveId:" + archiveId);
		// EMT and per-service operations live under "router/service/{id}/api/configuration" on the
		// base path, not under root(), so they must not use the "deployment" prefix.
		Response response = path("router")
				.path("service")
				.path(serviceId)
				.path("api")
				.path("configuration")
				.queryParam("archiveId", archiveId)
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.put(Entity.text(""));
		try {
			logDebug("deploy returned status:" + response.getStatus());
			if (response.getStatus() != 200)
				handleError(response);
			ApiResponse<DeploymentResult> apiResponse = response
					.readEntity(new GenericType<ApiResponse<DeploymentResult>>() {});
			DeploymentResult result = apiResponse.getResult();
			// A 200 status only means the call was handled. The deployment itself can still fail,
			// which is reported through the result's status flag, so a false status is turned into
			// an exception that carries the failure reason.
			if (!result.getStatus()) {
				throw new NodeManagerAPIException("Node Manager error: " +result.getFailureReason());
			}
			return result;
		} finally {
			response.close();
		}
	}


	/**
	 * Fetches one Deployment Archive by group ID and archive ID. Any status other than 200 goes to
	 * handleError, and the archive is unwrapped from the ApiResponse result.
	 */
	public DeploymentArchive getDeploymentArchive(String groupID,String archiveID) throws NodeManagerAPIException {
		logDebug("Called getDeploymentArchive for groupID:"+groupID+" archiveID:"+archiveID);
		Response response=root().path("archive").path(groupID).path(archiveID)
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.get();
		try {
			logDebug("getDeploymentArchive returned status:"+response.getStatus());
			if (response.getStatus()!=200) handleError(response);
			ApiResponse<DeploymentArchive> apiResponse = response
				.readEntity(new GenericType<ApiResponse<DeploymentArchive>>() {});
			return apiResponse.getResult();
		} finally {
			response.close();
		}
	}

	/**
	 * Retrieves a configuration file associated with a group.
	 * @param groupID
	 * @param filename
	 * @return File content as string.
	 * @throws NodeManagerAPIException
	 */
	public String getGroupConfFile(String groupID,String filename) throws NodeManagerAPIException {
		logDebug("Called getGroupConfFile for groupID:"+groupID+" filename:"+filename);
		// WebTarget.path keeps any '/' characters, so a filename such as "a/b.xml" becomes two
		// path segments rather than one.
		Response response=root().path("group").path("conf").path(groupID).path(filename)
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.get();
		try {
			logDebug("getGroupConfFile returned status:"+response.getStatus());
			if (response.getStatus()!=200) handleError(response);
			ApiResponse<String> apiResponse = response
					.readEntity(new GenericType<ApiResponse<String>>() {});
			return apiResponse.getResult();
		} finally {
			response.close();
		}
	}


	/**
	 * Returns the Deployment Archive associated with the specified Gateway service.
	 *
	 * @param serviceID
	 * @return The Deployment Archive for the Gateway service.
	 * @throws NodeManagerAPIException
	 */
	public DeploymentArchive getDeploymentArchiveForService(String serviceID) throws NodeManagerAPIException {
		logDebug("Called getDeploymentArchiveForService for serviceID:"+serviceID);
		// The literal "service" segment sits between "archive" and the ID, which separates this
		// route from archive/{groupID}/{archiveID}.
		Response response=root().path("archive").path("service").path(serviceID)
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.get();
		try {
			logDebug("getDeploymentArchiveForService returned status:"+response.getStatus());
			if (response.getStatus()!=200) handleError(response);
			ApiResponse<DeploymentArchive> apiResponse = response
				.readEntity(new GenericType<ApiResponse<DeploymentArchive>>() {});
			return apiResponse.getResult();
		} finally {
			response.close();
		}
	}

	/**
	 * Returns the Deployment Archive associated with the specified EMT service.
	 *
	 * @param serviceID Service ID of the target service
	 * @return The Deployment Archive for the EMT service.
	 * @throws NodeManagerAPIException
	 */
	public DeploymentArchive getDeploymentArchiveForEmtService(String serviceID) throws NodeManagerAPIException {
		logDebug("Called getDeploymentArchiveForEmtService for serviceID: " + serviceID);
		// Router route to the EMT service's own archive, the counterpart of the router upload
		// above.
		WebTarget resource = path("router")
				.path("service")
				.path(serviceID)
				.path("api")
				.path("configuration")
				.path("archive");

		Response response = resource
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.get();
		try {
			logDebug("getDeploymentArchiveForEmtService returned status: " + response.getStatus());
			if (response.getStatus() != 200)
				handleError(response);
			ApiResponse<DeploymentArchive> apiResponse = response
					.readEntity(new GenericType<ApiResponse<DeploymentArchive>>() {});
			return apiResponse.getResult();
		} finally {
			response.close();
		}
	}

	/**
	 * Retrieves the Policy Archive of the specified service.
	 * @param serviceID
	 * @return PolicyArchive of the service.
	 * @throws NodeManagerAPIException
	 */
	public PolicyArchive getPolicyArchiveForService(String serviceID) throws NodeManagerAPIException {
		// Same "archive/.../service/{id}" layout as the deployment archive lookup, with a "policy"
		// segment added. This one logs nothing.
		Response response=root().path("archive").path("policy").path("service").path(serviceID)
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.get();
		try {
			if (response.getStatus() != 200)
				handleError(response);
			ApiResponse<PolicyArchive> apiResponse = response
				.readEntity(new GenericType<ApiResponse<PolicyArchive>>() {});
			return apiResponse.getResult();
		} finally {
			response.close();
		}
	}

	/**
	 * Retrieves the Environment Archive of the specified service.
	 * @param serviceID
	 * @return EnvironmentArchive of the service.
	 * @throws NodeManagerAPIException
	 */
	public EnvironmentArchive getEnvironmentArchiveForService(String serviceID) throws NodeManagerAPIException {
		// Same layout as the policy lookup, with an "environment" segment instead.
		Response response=root().path("archive").path("environment").path("service").path(serviceID)
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.get();
		try {
			if (response.getStatus() != 200)
				handleError(response);
			ApiResponse<EnvironmentArchive> apiResponse = response
					.readEntity(new GenericType<ApiResponse<EnvironmentArchive>>() {});
			return apiResponse.getResult();
		} finally {
			response.close();
		}
	}

	/**
	 * Returns the list of the Deployment Archives associated with the specified group.
	 *
	 * @param groupID
	 * @return the list of Deployment Archives of the group
	 * @throws NodeManagerAPIException
	 */
	public List<DeploymentArchive> getDeploymentArchivesForGroup(String groupID) throws NodeManagerAPIException {
		logDebug("Called getDeploymentArchivesForGroup for groupID:"+groupID);
		// The literal "group" segment selects the list route for all archives of the group, as
		// opposed to a single archive by ID.
		Response response=root().path("archive").path("group").path(groupID)
					.request()
					.accept(MediaType.APPLICATION_JSON)
					.get();

		try {
			logDebug("getDeploymentArchivesForGroup returned status:"+response.getStatus());
			if (response.getStatus()!=200) handleError(response);
			ApiResponse<List<DeploymentArchive>> apiResponse = response
					.readEntity(new GenericType<ApiResponse<List<DeploymentArchive>>>() {});
			List<DeploymentArchive> result = apiResponse.getResult();

			return result;
		} finally {
			response.close();
		}
	}

	/**
	 * Retrieves the Environment Settings of the specified service.
	 *
	 * @param serviceID ID of the service for which the operation will be performed
	 * @return the environmentalized entities of the service
	 */
	public EnvironmentalizedEntities getEnvSettingsForService(String serviceID) throws NodeManagerAPIException {
		// Reads the environmentalized entities of a running service from "envsettings" rather than
		// from an archive.
		Response response=root().path("envsettings").path("service").path(serviceID)
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.get();
		try {
			if (response.getStatus() != 200)
				handleError(response);
			ApiResponse<EnvironmentalizedEntities> apiResponse = response
					.readEntity(new GenericType<ApiResponse<EnvironmentalizedEntities>>() {});
			EnvironmentalizedEntities result = apiResponse.getResult();

			return result;
		} finally {
			response.close();
		}
	}

	/**
	 * Updates the passphrase of the specified group.
	 *
	 * @param groupID Unique ID for the group
	 * @param oldPassphrase old passphrase
	 * @param newPassphrase new passphrase
	 * @throws NodeManagerAPIException
	 */
	public void updateGroupPassphrase(String groupID, String oldPassphrase, String newPassphrase)  throws NodeManagerAPIException {
		// Unlike the environment upload, both passphrases go in a JSON body through
		// UpdatePassphraseRequestBody without Encoder.encode. Success is 204 with no body.
		Response response = root()
				.path("passphrase")
				.path("group")
				.path(groupID)
				.request(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.put(Entity.json(new UpdatePassphraseRequestBody(oldPassphrase, newPassphrase)));
		try {
			if (response.getStatus() != 204)
				handleError(response);
		} finally {
			response.close();
		}
	}

	/**
	 * Updates the policy and environment properties set on the metadata of a Deployment Archive.
	 * The policy properties are posted first, then the environment properties.
	 *
	 * @param groupID
	 * @param archiveID
	 * @param policyProperties
	 * @param environmentProperties
	 * @throws NodeManagerAPIException
	 */
	public void updateDeploymentArchiveProperties(String groupID, String archiveID, Map<String, String> policyProperties,
												  Map<String, String> environmentProperties) throws NodeManagerAPIException {
		// Two separate requests, policy properties first and environment properties second. They
		// are not atomic: if the environment post fails, the policy properties already accepted by
		// the Node Manager stay in place, so a retry posts both maps again.
		Response response = root()
			.path("archive")
			.path(groupID)
			.path(archiveID)
			.path("properties")
			.path("policy")
			.request(MediaType.APPLICATION_JSON)
			.accept(MediaType.APPLICATION_JSON)
			.post(Entity.json(policyProperties));
		try {
			if (response.getStatus() != 204)
				handleError(response);
		} finally {
			response.close();
		}

		// The variable is reused only after the first response has been closed in its finally
		// block.
		response = root()
			.path("archive")
			.path(groupID)
			.path(archiveID)
			.path("properties")
			.path("environment")
			.request(MediaType.APPLICATION_JSON)
			.accept(MediaType.APPLICATION_JSON)
			.post(Entity.json(environmentProperties));
		try {
			if (response.getStatus() != 204)
				handleError(response);
		} finally {
			response.close();
		}
	}

	/**
	 * Updates the passphrase of the Node Manager identified by the given service ID.
	 *
	 * @param serviceID ID of the service on which the operation will be performed
	 * @param oldPassphrase old passphrase
	 * @param newPassphrase new passphrase
	 * @throws NodeManagerAPIException
	 */
	public void updateNodeManagerPassphrase(String serviceID, String oldPassphrase, String newPassphrase)  throws NodeManagerAPIException {
		// Same body and status contract as the group passphrase update, but keyed by service ID
		// under "nodemanager".
		Response response = root()
				.path("passphrase")
				.path("nodemanager")
				.path(serviceID)
				.request(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.put(Entity.json(new UpdatePassphraseRequestBody(oldPassphrase, newPassphrase)));
		try {
			if (response.getStatus() != 204)
				handleError(response);
		} finally {
			response.close();
		}
	}


}
