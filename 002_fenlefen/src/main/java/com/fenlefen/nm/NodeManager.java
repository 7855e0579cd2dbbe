/*
 * Lifecycle module for the Node Manager process. load initialises EMT, takes the topology from EMT
 * when it is enabled and from the topology resource otherwise, and stops with
 * NonRecoverableException when there is no topology or this service's ID is not registered in it.
 * configure reads three integer settings and loads the topology certificate; on an Admin Node
 * Manager without EMT it also starts a domain status thread. unload interrupts that thread,
 * cancels the deployment bundle purge and stops EMT. The constructor registers each new object as
 * the static instance.
 */
package com.fenlefen.nm;

import com.fenlefen.api.deployment.DeploymentService;
import com.fenlefen.api.domain.DomainStatusThread;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.emt.EmtTopology;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.TopologyCertificate;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.dwe.NonRecoverableException;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.security.cert.CertificateException;

public class NodeManager implements LoadableModule {
	/**
	 * Set by the constructor, so getInstance returns the most recently constructed object, or null
	 * before any exists.
	 */
	private static NodeManager onlyInstance;

	private int topologyCommitPendingTimeoutSecs;
	private int deploymentBundlePurgeAgeSecs;
	private int numTopologyHistoryFiles;
	/**
	 * Static, so a later configure call can interrupt a thread started by an earlier one before it
	 * replaces the reference.
	 */
	private static Thread domainStatusThread;
	private static TopologyCertificate nodeManagerCertificate;

	public static NodeManager getInstance() {
		return onlyInstance;
	}

	public NodeManager() {
		onlyInstance = this;
	}

	@Override
	public void unload() {
		// Null when configure never started a thread, for example on a non-admin Node Manager or
		// with EMT enabled.
		if (domainStatusThread != null) {
			domainStatusThread.interrupt();
		}

		// Stop the background purge of expired deployment bundles
		DeploymentService.getInstance().cancelPurge();

		// EMT is stopped without checking whether it was enabled at load.
		EmtTopology.getInstance().stop();
	}

	@Override
	public void load(LoadableModule parent, String entityName) {
		// To support EMT, take the topology either from EMT or from the
		// topology resource
		EmtTopology emt = EmtTopology.getInstance();
		emt.initEmt();

		Topology topology;
		if (EmtTopology.isEmtEnabled()) {
			topology = emt.generateEmtTopology();
		} else {
			topology = TopologyResource.getTopology();
			if (topology != null) {
				// Only the resource path marks the topology as non-EMT; a null topology is left
				// for the check below.
				topology.setEmtEnabled(false);
			}
		}

		// Verify that there is a topology and that this node manager is
		// registered in it
		if (topology == null) {
			String error = "The Node Manager cannot run as there is no topology. Run managedomain to initialize topology.";
			Trace.error(error);
			throw new NonRecoverableException(error);
		} else {
			// Looks up this process by its service ID; the service name appears only in the error
			// text.
			Service nodeManager = topology.getService(com.fenlefen.dwe.Service.getInstance().getID());
			if (nodeManager == null) {
				String error = "The Node Manager cannot run because a Node Manager with name '"
						+ com.fenlefen.dwe.Service.getInstance().getName() + "' ["
						+ com.fenlefen.dwe.Service.getInstance().getID()
						+ "] has not been registered in the topology. Run managedomain to initialize topology.";
				Trace.error(error);
				throw new NonRecoverableException(error);
			}
		}
	}

	@Override
	public void configure(ConfigContext pack, Entity object) throws EntityStoreException {
		// retrieve the topology acceptance timeout
		topologyCommitPendingTimeoutSecs = object.getIntegerValue("topologyCommitPendingTimeoutSecs");

		// Parse the deployment details
		deploymentBundlePurgeAgeSecs = object.getIntegerValue("deploymentBundlePurgeAgeSecs");

		// Parse the number of history files
		numTopologyHistoryFiles = object.getIntegerValue("numTopologyHistoryFiles");

		// Load and parse the topology certificate from the cert store
		try {
			nodeManagerCertificate = new TopologyCertificate();
			Trace.info("Topology certificate: dname=" + nodeManagerCertificate.getCertificate().getSubjectDN()
					+ ", issuer=" + nodeManagerCertificate.getCertificate().getIssuerDN() + ", expiry="
					+ nodeManagerCertificate.getCertificate().getNotAfter());
		} catch (CertificateException x) {
			// The CertificateException becomes an EntityStoreException, the only checked exception
			// configure declares, and keeps the cause's message in its text.
			Trace.error(x);
			throw new EntityStoreException(
					"Failed to load/parse Node Manager topology certificate from cert store: " + x.getMessage());
		}

		// The certificate decides the admin role, so a non-admin node starts no status thread
		// whatever the EMT setting.
		if (nodeManagerCertificate.isAdminNodeManager()) {
			Trace.info("This Admin Node Manager is registered in the topology.");
			// We do not run a domain status thread if EMT is enabled
			if (!EmtTopology.isEmtEnabled()) {
				// The previous thread is interrupted before the static reference is overwritten;
				// otherwise that reference to it would be lost.
				if (domainStatusThread != null) {
					domainStatusThread.interrupt();
				}
				domainStatusThread = new Thread(DomainStatusThread.getInstance());
				domainStatusThread.start();
			}
		} else {
			Trace.info("This Node Manager is registered in the topology.");
		}
	}

	/**
	 * These getters return the values read by the last configure call, and 0 before any call.
	 */
	public int getTopologyCommitPendingTimeoutSecs() {
		return topologyCommitPendingTimeoutSecs;
	}

	public int getDeploymentBundlePurgeAgeSecs() {
		return deploymentBundlePurgeAgeSecs;
	}

	public int getNumTopologyHistoryFiles() {
		return numTopologyHistoryFiles;
	}

	/**
	 * Returns the static certificate, shared by every instance and null before configure succeeds.
	 */
	public TopologyCertificate getTopologyCertificate() {
		return nodeManagerCertificate;
	}
}
