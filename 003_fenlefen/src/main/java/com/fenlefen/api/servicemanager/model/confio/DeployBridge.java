package com.fenlefen.api.servicemanager.model.confio;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.configuration.model.DeploymentResult;
import com.fenlefen.api.configuration.model.TraceData;
import com.fenlefen.api.configuration.model.TraceRecord;
import com.fenlefen.api.deployment.DeploymentService;
import com.fenlefen.api.deployment.model.DeploymentBundle;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.type.TypeReference;

public class DeployBridge {
    /**
     * Fetches the gateway's deployment bundle and extracts it into confDir.
     */
    public static void retrieve(HttpHeaders headers, String gatewayID, File confDir) throws IOException{
    	ApiResponse<DeploymentBundle> deploymentBundleResponse = DeploymentService.getInstance().getDeploymentBundleForService(gatewayID, headers);
		DeploymentBundle deploymentBundle = deploymentBundleResponse.getResult();
		deploymentBundle.extractToDestinationDir(confDir, false);
    }

    /**
     * Replicates the bundle to the group, then has the gateway load it by bundle id. Replication
     * failure throws, but load failure is returned as a result.
     */
    public static DeploymentResult deploy(HttpHeaders headers, File confDir, String groupID, String gatewayID, String comment) throws Exception {
    	DeploymentBundle deploymentBundle = new DeploymentBundle(confDir, DeploymentBundle.getDefaultProperties(null, null, null, comment));
    	List<String> services = new ArrayList<>();
    	services.add(gatewayID);

    	Response deploymentResponse = DeploymentService.getInstance().replicateConfiguration(groupID, services, deploymentBundle, headers);

		// Any status other than 200 stops here, before the gateway is asked to load anything.
		if (deploymentResponse.getStatus() != 200) {
			throw new Exception("Failed to replicate workspace across hosts running group");
		}

		// Uses the first node manager listed on the gateway's host. next() throws
		// NoSuchElementException if the host lists none.
		Topology topology = TopologyResource.getTopology();
		String hostID = topology.getService(gatewayID).getHostID();
		
		//TODO if two nm's running on same host errors could occur?

		String nmID = ((Service) topology.getServicesOnHost(hostID , Topology.ServiceType.nodemanager).iterator().next()).getId();
		Response response = RouterService.getInstance().processServicePut(nmID, "api/router/service/" + gatewayID + "/api/configuration", "bundleId=" + deploymentBundle.getId(), "", ApiUtil.createHeadersWithAuthZFromEndUser(headers));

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
}
