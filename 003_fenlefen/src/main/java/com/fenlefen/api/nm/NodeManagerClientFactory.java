/*
 * Static helpers that build topology, deployment and RBAC clients from the same URL, credentials,
 * trust store and debug flag. Each call constructs a new client object and nothing is cached.
 * Setup failures surface as NodeManagerAPIException.
 */
package com.fenlefen.api.nm;

import com.fenlefen.api.deployment.client.DeploymentClient;
import com.fenlefen.api.rbac.client.RBACClient;
import com.fenlefen.api.topology.client.TopologyClient;

public class NodeManagerClientFactory {
	
	public static TopologyClient getTopologyClient(String url, String username, String password, String trustStoreFilename, String trustStorePassword, boolean debug) throws NodeManagerAPIException {
		return new TopologyClient(url, username, password, trustStoreFilename, trustStorePassword, debug);
	}

	public static DeploymentClient getDeploymentClient(String url, String username, String password, String trustStoreFilename, String trustStorePassword, boolean debug) throws NodeManagerAPIException {
		return new DeploymentClient(url, username, password, trustStoreFilename, trustStorePassword, debug);
	}
	
	public static RBACClient getRBACClient(String url, String username, String password, String trustStoreFilename, String trustStorePassword, boolean debug) throws NodeManagerAPIException {
		return new RBACClient(url, username, password, trustStoreFilename, trustStorePassword, debug);
	}
	
}
