package com.fenlefen.api.servicemanager.model.confio;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.configuration.model.DeploymentResult;
import com.fenlefen.api.configuration.model.TraceData;
import com.fenlefen.api.configuration.model.TraceRecord;
import com.fenlefen.api.deployment.DeploymentService;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.archive.fed.Archive;
import com.fenlefen.archive.fed.DeploymentArchive;
import com.fenlefen.archive.manifest.ManifestCreator;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import com.fasterxml.jackson.core.type.TypeReference;

public class DeployBridge {
    /**
     * Fetches the gateway's deployment archive and extracts it into confDir.
     */
    public static void retrieve(HttpHeaders headers, String gatewayID, File confDir) throws IOException{
    	ApiResponse<Archive> deploymentArchiveResponse = DeploymentService.getInstance().getDeploymentArchiveForService(gatewayID, headers);
		Archive deploymentArchive = deploymentArchiveResponse.getResult();
		// The archive goes to <parent>/<Id>, which becomes confDir.
		deploymentArchive.extractContentToDir(confDir.getParentFile());
		Files.move(new File(confDir.getParentFile(), deploymentArchive.getId()).toPath(), confDir.toPath());
    }

    /**
     * Replicates the archive to the group, then has the gateway load it by archive id. Replication
     * failure throws, but load failure is returned as a result.
     */
    public static DeploymentResult deploy(HttpHeaders headers, File confDir, String groupID, String gatewayID, String comment) throws Exception {
    	DeploymentArchive deploymentBundle = newArchive(confDir, comment);
    	List<String> services = new ArrayList<>();
    	services.add(gatewayID);

    	Response deploymentResponse = DeploymentService.getInstance().replicateConfiguration(groupID, services, deploymentBundle, headers);

		// Any status other than success (204 No Content) stops here, before the gateway is asked to load anything.
		if (deploymentResponse.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
			throw new Exception("Failed to replicate workspace across hosts running group");
		}

		// Uses the first node manager listed on the gateway's host. next() throws
		// NoSuchElementException if the host lists none.
		Topology topology = TopologyResource.getTopology();
		String hostID = topology.getService(gatewayID).getHostID();
		
		//TODO if two nm's running on same host errors could occur?

		String nmID = topology.getServicesOnHost(hostID , Topology.ServiceType.nodemanager).iterator().next().getId();
		Response response = RouterService.getInstance().processServicePut(nmID, "api/router/service/" + gatewayID + "/api/configuration", "archiveId=" + deploymentBundle.getId(), "", ApiUtil.createHeadersWithAuthZFromEndUser(headers));

		// A non-200 response becomes a failed DeploymentResult carrying the remote errors and the
		// bundle id, not an exception.
		if (response.getStatus() != 200) {
			TraceRecord[] traceRecords = new TraceRecord[1];
			traceRecords[0] = new TraceRecord(System.currentTimeMillis(), 2, ApiUtil.getRemoteErrors(response) + "HTTP Status: " + response.getStatus() + ".");
			TraceData trace = new TraceData(traceRecords);
			return new DeploymentResult(1, "API Server failed to load workspace", false, trace, deploymentBundle.getId());
		} 

		DeploymentResult deploymentResult = ApiUtil.getApiResponseResult(response,
				new TypeReference<ApiResponse<DeploymentResult>>() {},
				DeploymentResult.class);

		// A false status is only logged. The result is returned either way.
		if (deploymentResult.getStatus() == false) {
			
			Trace.info("Deployment to gateway '" + gatewayID + "' failed.");
		} else {
			Trace.info("Deployment to gateway '" + gatewayID + "' succeeded.");
		}
		
		return deploymentResult;

    }

    /**
     * A new archive (its own Id and Timestamp) of the configuration files directly in confDir,
     * with the comment as its VersionComment.
     */
    private static DeploymentArchive newArchive(File confDir, String comment) throws IOException {
    	Map<String, String> properties = Archive.getEmptyDefaultProperties();
    	properties.put("VersionComment", comment != null ? comment : "");
    	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    	try (JarOutputStream jar = new JarOutputStream(bytes, ManifestCreator.createNewManifest(properties))) {
    		for (File f : confDir.listFiles()) {
    			if (f.isFile()) {
    				jar.putNextEntry(new JarEntry(f.getName()));
    				Files.copy(f.toPath(), jar);
    				jar.closeEntry();
    			}
    		}
    	}
    	return new DeploymentArchive(new ByteArrayInputStream(bytes.toByteArray()), "");
    }
}
