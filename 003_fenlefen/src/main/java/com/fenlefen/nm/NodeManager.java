/*
 * Node manager module that checks at load time that this service is registered in the topology,
 * and keeps its configured timing and history settings. The constructor stores the newest instance
 * in a static field for getInstance, which returns null until one is built. load stops startup
 * with a NonRecoverableException when the topology or this service's entry is missing. configure
 * copies three integer settings from the entity, and unload cancels the deployment purge.
 */
package com.fenlefen.nm;

import com.fenlefen.api.deployment.DeploymentService;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.dwe.NonRecoverableException;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

public class NodeManager implements LoadableModule {
	private static NodeManager onlyInstance = null;

	private int topologyCommitPendingTimeoutSecs;
	private int deploymentBundlePurgeAgeSecs;
	private int numTopologyHistoryFiles;
	private String defaultConfigTag;
	
	public static NodeManager getInstance() { return onlyInstance; }
	
	public NodeManager() { onlyInstance = this; }

	@Override
	public void unload() {
		DeploymentService.getInstance().cancelPurge();
	}

	@Override
	public void load(LoadableModule parent, String entityType) {
		Topology topology = TopologyResource.getTopology();
		if (topology == null) {
			String error = "The Node Manager cannot run as there is no topology. Run managedomain to initialize topology.";
			Trace.error(error);
			throw new NonRecoverableException(error);
		}
		
		// The service is looked up by this process's service ID, and the name appears only in the
		// error text.
		Service nodeManager = topology.getService(com.fenlefen.dwe.Service.getInstance().getID());
		if (nodeManager == null) {
			String error = "The Node Manager cannot run because a Node Manager with name '" + com.fenlefen.dwe.Service.getInstance().getName() + "' [" + com.fenlefen.dwe.Service.getInstance().getID() +
					"] has not been registered in the topology. Run managedomain to initialize topology.";
			Trace.error (error);
			throw new NonRecoverableException(error);
		}
		
		// Both branches only log, so admin and ordinary node managers load the same way.
		if (Topology.isAdminNodeManager(nodeManager)) { 
			Trace.info("This Admin Node Manager is registered in the topology.");
		} else {
			Trace.info("This Node Manager is registered in the topology.");
		}
	}
	
	@Override
	public void configure(SolutionPack pack, Entity object) throws EntityStoreException {
		// These fields back the three getters below, and they stay 0 until configure runs.
		topologyCommitPendingTimeoutSecs = object.getIntegerValue("topologyCommitPendingTimeoutSecs");
		deploymentBundlePurgeAgeSecs = object.getIntegerValue("deploymentBundlePurgeAgeSecs");
		numTopologyHistoryFiles = object.getIntegerValue("numTopologyHistoryFiles");
	}

	public int getTopologyCommitPendingTimeoutSecs() { return topologyCommitPendingTimeoutSecs; }
	
	public int getDeploymentBundlePurgeAgeSecs() { return deploymentBundlePurgeAgeSecs; }
	
	public int getNumTopologyHistoryFiles() { return numTopologyHistoryFiles; }
}
