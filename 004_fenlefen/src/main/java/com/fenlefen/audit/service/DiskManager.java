/*
 * Builds one LocalInstanceInfo for each gateway service that the topology places on the local
 * host. Each entry pairs the service with its instance directory and with the text-rollover logger
 * settings read from that service's deployed archive. The shared static jythonMgr is set up for
 * each service and then asked for the directory, so its use is serialized. The logger settings
 * come from getTxAuditCfg(groupId, serviceId), which finds the archive and hands its entity store
 * to the static getTxAuditCfg(EntityStore) to read the fields.
 */
package com.fenlefen.audit.service;

import com.fenlefen.api.deployment.DeploymentService;
import com.fenlefen.api.deployment.model.LocalDeployments;
import com.fenlefen.api.topology.InternalTopologyService;
import com.fenlefen.api.topology.model.DiskInstanceManagerType;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.archive.fed.DeploymentArchive;
import com.fenlefen.audit.service.LocalInstanceInfo.TxLoggerConfig;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the local gateway instances and their transaction audit
 * logger configuration.
 */
class DiskManager {

    // one disk manager
    private static final DiskInstanceManagerType jythonMgr = InternalTopologyService
            .createJythonDiskInstanceManager();

    /**
     * Retrieve the list of local gateway instances.
     *
     * @param vDir base directory used to resolve the instance directories
     * @return list of local gateway instances
     * @throws IOException in case of read exception
     */
    public List<LocalInstanceInfo> getLocalInstances(String vDir) throws IOException {
        // The list stays empty when the local host has no gateway groups or services on it, so
        // callers get an empty list rather than null.
        List<LocalInstanceInfo> result = new ArrayList<>();
        // jythonMgr is static and holds state: the group and service IDs are set and then read
        // back through getInstDir, so concurrent callers must not interleave between the setters
        // and that read.
        synchronized (jythonMgr) {
            Trace.debug("Enumerating local instance directories:");
            Trace.indentEnter();
            try {
                Topology top = InternalTopologyService.getTopology();
                for (Group eachGroup : top.getGroupsForHost(InternalTopologyService.getLocalhostID(),
                        Topology.ServiceType.gateway)) {
                    for (Service eachService : eachGroup
                            .getServicesOnHost(InternalTopologyService.getLocalhostID())) {
                        // Both IDs must be set before getInstDir is called, because the directory
                        // is resolved from whatever group and service the manager currently holds.
                        jythonMgr.setGroupID(eachGroup.getId());
                        jythonMgr.setServiceID(eachService.getId());
                        LocalInstanceInfo loc = new LocalInstanceInfo(eachGroup.getId(),
                                eachService.getId(), new File(jythonMgr.getInstDir(vDir)),
                                getTxAuditCfg(eachGroup.getId(), eachService.getId()));
                        if (Trace.isDebugEnabled()) {
                            Trace.debug(loc.toString());
                        }
                        result.add(loc);
                    }
                }
            } finally {
                // This runs even when the topology or archive lookup throws, which keeps the trace
                // indentation balanced.
                Trace.indentLeave();
            }
        }
        return result;
    }

    private TxLoggerConfig getTxAuditCfg(String groupId, String serviceId)
            throws EntityStoreException, IOException {
        // The service's deployment archive ID picks out which locally stored archive of the group
        // holds this service's configuration.
        String archId = LocalDeployments.getInstance().getDeploymentArchiveIDForService(serviceId);
        DeploymentArchive da = (DeploymentArchive) DeploymentService.getLocalArchiveForGroup(groupId,archId,DeploymentArchive.class).getResult();
        TxLoggerConfig result = getTxAuditCfg(da.getEntityStore());
        if (Trace.isDebugEnabled()) {
            Trace.debug("Retrieved local instance " + serviceId + " config: " + result);
        }
        return result;
    }

    public static TxLoggerConfig getTxAuditCfg(EntityStore es) {
        final ShorthandKeyFinder skf = new ShorthandKeyFinder(es);
        // Only the logger at this exact shorthand path is read; its enabled flag, directory and
        // base file name become the returned TxLoggerConfig.
        final Entity e = skf.getEntity("/[LogManager]name=Logging Configuration/[TextRollOverLogger]name=Text Rollover File Logger");

        return new TxLoggerConfig(e.getBooleanValue("enabled"),
                e.getStringValue("directoryName"), e.getStringValue("baseLogFileName"));
    }
}
