/*
 * Checks in load that a topology exists and that it lists this running service, and in configure
 * reads three integer settings and the topology certificate into fields that the getters expose.
 * The last constructed instance and the certificate sit in static fields, so other code reaches
 * them through getInstance and getTopologyCertificate. When the certificate marks an admin node
 * manager and EMT is off, configure starts a background thread running DomainStatusThread; unload
 * interrupts it, cancels the deployment purge and stops the EMT topology.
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
     * Set by the constructor, so getInstance returns the last NodeManager built, or null if none
     * has been.
     */
    private static NodeManager onlyInstance;

    /**
     * These stay zero until configure reads them from the entity.
     */
    private int topologyCommitPendingTimeoutSecs;
    private int deploymentBundlePurgeAgeSecs;
    private int numTopologyHistoryFiles;

    /**
     * Static so a repeated configure can interrupt the thread it started earlier; stays null on a
     * plain Node Manager or when EMT is enabled.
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
        if (domainStatusThread != null) {
            // Null when no thread was started, as on a plain Node Manager or in EMT mode.
            domainStatusThread.interrupt();
        }
        
        DeploymentService.getInstance().cancelPurge();
        
        EmtTopology.getInstance().stop();

    }

    @Override
    public void load( LoadableModule parent, String entityType ) {
        
        // EMT is initialised before isEmtEnabled is consulted to pick the topology source.
        EmtTopology.getInstance().initEmt();        
        
        Topology topology;
        if (EmtTopology.isEmtEnabled()) {
        	// Generate dynamic EMT topology in memory
        	topology = EmtTopology.getInstance().generateEmtTopology();       
        }
        else {
        	// load topology in the normal way
        	topology = TopologyResource.getTopology();
        	if (topology != null) {
        		topology.setEmtEnabled(false);
        	}
        }
        
        // Both failure paths trace the error and throw NonRecoverableException, so the module does
        // not load without a topology that contains this service.
        if (topology == null) {
        	String error = "The Node Manager cannot run as there is no topology. Run managedomain to initialize topology.";
            Trace.error(error);
            throw new NonRecoverableException(error);
        }

        // Looks this process up by its own service ID; its name appears only in the error text.
        Service nodeManager = topology.getService(com.fenlefen.dwe.Service.getInstance().getID());
        if (nodeManager == null) {
        	String error = "The Node Manager cannot run because a Node Manager with name '" + com.fenlefen.dwe.Service.getInstance().getName() + "' [" + com.fenlefen.dwe.Service
                    .getInstance()
                    .getID() + "] has not been registered in the topology. Run managedomain to initialize topology.";
            Trace.error(error);
            throw new NonRecoverableException(error);
        }
    } // load()
    
    @Override
    public void configure( ConfigContext pack, Entity object ) throws EntityStoreException {

        topologyCommitPendingTimeoutSecs = object.getIntegerValue( "topologyCommitPendingTimeoutSecs" );
        deploymentBundlePurgeAgeSecs = object.getIntegerValue( "deploymentBundlePurgeAgeSecs" );
        numTopologyHistoryFiles = object.getIntegerValue( "numTopologyHistoryFiles" );
        
        try {
            // A CertificateException is traced in full and rethrown as EntityStoreException
            // carrying only its message, so configure fails rather than running without a
            // certificate.
            nodeManagerCertificate = new TopologyCertificate();
            Trace.info( "Topology certificate: dname=" + nodeManagerCertificate.getCertificate().getSubjectDN() + ", issuer=" + nodeManagerCertificate.getCertificate().getIssuerDN() + ", expiry=" + nodeManagerCertificate.getCertificate().getNotAfter() );
        } catch( CertificateException e ) {
            Trace.error( e );
            throw new EntityStoreException( "Failed to load/parse Node Manager topology certificate from cert store: " + e.getMessage() );
        }


        // Only an admin node manager with EMT off runs the domain status thread; a thread from an
        // earlier configure is interrupted before its reference is replaced.
        if (nodeManagerCertificate.isAdminNodeManager()) {
            Trace.info( "This Admin Node Manager is registered in the topology." );
            
            if (!EmtTopology.isEmtEnabled()) {
                if (domainStatusThread != null) {
                    domainStatusThread.interrupt();
                }
                domainStatusThread = new Thread(DomainStatusThread.getInstance());
                domainStatusThread.start();
            }
        } else {
            Trace.info( "This Node Manager is registered in the topology." );
        }
        
    } // configure()

    public int getTopologyCommitPendingTimeoutSecs() {
        return topologyCommitPendingTimeoutSecs;
    }

    public int getDeploymentBundlePurgeAgeSecs() {
        return deploymentBundlePurgeAgeSecs;
    }    

    public int getNumTopologyHistoryFiles() {
        return numTopologyHistoryFiles;
    }
    
    public TopologyCertificate getTopologyCertificate() {
        return nodeManagerCertificate;
    }

} // NodeManager
