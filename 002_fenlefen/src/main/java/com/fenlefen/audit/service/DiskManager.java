/*
 * Builds, for every gateway service that the topology places on the local host, a
 * LocalInstanceInfo holding its group and service IDs, its instance directory and its text
 * rollover audit logger settings. getLocalInstances walks each local group and its services. For
 * each pair it points the shared Jython disk instance manager at that pair to resolve the
 * directory. It then calls the private getTxAuditCfg, which finds the service's deployment
 * archive, connects an entity store over the archive directory, reads the logger entity and
 * disconnects. The static getTxAuditCfg(EntityStore) works on any store that is already connected.
 */
package com.fenlefen.audit.service;

import com.fenlefen.api.deployment.DeploymentService;
import com.fenlefen.api.deployment.model.LocalDeployments;
import com.fenlefen.api.topology.InternalTopologyService;
import com.fenlefen.api.topology.model.DiskInstanceManagerType;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.archive.Format;
import com.fenlefen.archive.fed.DeploymentArchive;
import com.fenlefen.common.Config;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Responsible for interacting with the local disk to collect and process
 * information to be fed into the main audit service
 */
class DiskManager {

    /**
     * One manager is shared by all callers, and its group and service IDs are overwritten for each
     * lookup. Setting the IDs and reading the directory must therefore happen together under its
     * lock.
     */
    private static final DiskInstanceManagerType JYTHON_MGR; 

    static {
        JYTHON_MGR = InternalTopologyService.createJythonDiskInstanceManager();
    }

    /**
     * Returns one entry per (group, service) pair on the local host, in topology order. The list
     * is empty when no gateway group has services here. A failing archive or store lookup stops
     * the whole enumeration.
     */
    public List<LocalInstanceInfo> getLocalInstances(String vDir)
            throws IOException {

        List<LocalInstanceInfo> result = new ArrayList<>();

        /* the shared instance manager is reconfigured per service, so access is serialized */
        synchronized (JYTHON_MGR) {
            Trace.debug("Enumerating local instance directories:");
            // The indent is entered before the try and left in the finally, so trace nesting is
            // restored even when a lookup throws.
            Trace.indentEnter();
            try {
                Topology top = InternalTopologyService.getTopology();

                for (Group eachGroup : top.getGroupsForHost(InternalTopologyService.getLocalhostID(), Topology.ServiceType.gateway)) {
                    for (Service eachService : eachGroup.getServicesOnHost(InternalTopologyService.getLocalhostID())) {

                        // Both IDs must be set before getInstDir, because the directory is
                        // resolved from the manager's current group and service.
                        JYTHON_MGR.setGroupID(eachGroup.getId());
                        JYTHON_MGR.setServiceID(eachService.getId());
                        LocalInstanceInfo loc = new LocalInstanceInfo(
                                eachGroup.getId(), eachService.getId(), new File(JYTHON_MGR.getInstDir(vDir)), getTxAuditCfg(eachGroup.getId(),eachService.getId()));

                        if (Trace.isDebugEnabled()) {
                            Trace.debug(loc.toString());
                        }

                        result.add(loc);
                    }

                }
            } finally {
                Trace.indentLeave();
            }
        }

        return result;

    }

    /**
     * Maps the service to its deployment archive ID through LocalDeployments, loads that archive
     * for the group, and reads the logger settings from its store. The store is disconnected in
     * the finally whether the read succeeds or throws.
     */
    private LocalInstanceInfo.TxLoggerConfig getTxAuditCfg(String groupID, String serviceID) throws EntityStoreException, IOException {

		String archiveID = LocalDeployments.getInstance().getDeploymentArchiveIDForService(serviceID);
		DeploymentArchive archive = (DeploymentArchive) DeploymentService.getLocalArchiveForGroup(groupID, archiveID, DeploymentArchive.class).getResult();

		EntityStore es = null;
    	LocalInstanceInfo.TxLoggerConfig result = null;
    	try {
    		es = getEntityStoreInArchive(groupID, archive, archiveID);
    		result = getTxAuditCfg(es);
    		if (Trace.isDebugEnabled()) {
    			Trace.debug("Retrieved local instance " + serviceID + " config: " + result);
    		}
    	} finally {
    		// es is still null when connecting failed, so there is nothing to disconnect.
    		if (es!=null)
    			es.disconnect();
    	}
    	return result;
    }

    private EntityStore getEntityStoreInArchive(String groupID, DeploymentArchive archive, String archiveID) {
        String esUrl = null;
        String archiveDir = Paths.get(Config.getVDir("VDISTDIR").toString(),"groups", groupID, "conf", archiveID).toString();
        if (archive.getRootProperties().get("Format").equals(Format.TAR_GZ.toString())) {
        	esUrl = String.format("yaml:file://%s", archiveDir);
        } else {
        	esUrl = String.format("federated:file://%s", Paths.get(archiveDir,"configs.xml").toString());
        }
        Trace.info(String.format("Connecting to '%s' for tz audit config",esUrl));
        // The returned store is already connected, and the caller owns it and must disconnect it.
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(esUrl);
        es.connect(esUrl, new Properties());
    	return es;
    }

    /**
     * Locates the text rollover file logger under the logging configuration by shorthand key path.
     * It returns its enabled flag, directoryName and baseLogFileName as configured, with no path
     * resolution. The store must already be connected.
     */
    public static LocalInstanceInfo.TxLoggerConfig getTxAuditCfg(EntityStore es){
        ShorthandKeyFinder skf = new ShorthandKeyFinder(es);
        Entity e = skf.getEntity("/[LogManager]name=Logging Configuration/[TextRollOverLogger]name=Text Rollover File Logger");
        return new LocalInstanceInfo.TxLoggerConfig(
        		e.getBooleanValue("enabled"),
        		e.getStringValue("directoryName"),
        		e.getStringValue("baseLogFileName"));
    }

}
