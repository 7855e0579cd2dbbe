/*
 * Stores the advisory banner as advisorybanner.json in the system configuration directory and
 * spreads it to gateways and node managers. readEvents and saveEvents share one read/write lock
 * per controller. Saving is allowed on any node manager and, once the file is written, pushes the
 * banner to every gateway service on the local host. propagateEvents, allowed only on an admin
 * node manager, saves and refreshes locally first, then PUTs the banner to each remote node
 * manager. Gateway and remote failures are traced, not thrown.
 */
package com.fenlefen.api.domain.controller;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.common.ApiRWLock;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.common.Config;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.domain.rbac.AdvisoryBanner;
import com.fenlefen.nm.NodeManager;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.Collection;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class AdvisoryBannerController extends AbstractDomainController {

    public AdvisoryBannerController() {
    }
    
    private final ApiRWLock lock = new ApiRWLock();
    /**
     * Resolved from Config.getSystemConf() once, when the controller is built.
     */
    private File advisoryBannerFile = new File(Config.getSystemConf(), "advisorybanner.json");

    public AdvisoryBanner readEvents() {
        JSONOnDisk<AdvisoryBanner> reader = new JSONOnDisk<>();
        AdvisoryBanner bannerEvent;
        lock.readLock();
        try {
            bannerEvent = reader.read(advisoryBannerFile, AdvisoryBanner.class);
        } finally {
            lock.readUnlock();
        }
        // When the read returns null, callers get a new default AdvisoryBanner rather than null.
        return (bannerEvent != null) ? bannerEvent : new AdvisoryBanner();
    }
    
    public void saveEvents(AdvisoryBanner events, HttpHeaders receivedHeaders) throws WebApplicationException {
        // Passes only when the local service ID appears among the topology's node manager IDs;
        // otherwise a 403 is thrown and nothing is written.
        if (!isLocalServiceNodeManager()) {
            throwForbiddenError("Save advisory banner can only be called on a Node Manager");
        }
        lock.writeLock();
        try {
            JSONOnDisk<AdvisoryBanner> writer = new JSONOnDisk<>();
            writer.write(events, advisoryBannerFile);
        } finally {
            lock.writeUnlock();
        }
        
        if (Trace.isDebugEnabled()) {
            Trace.debug("Successfully stored advisorybanner.json on '" + getLocalService().getName() + "'");
        }
        
        // Runs after the write lock is released, so gateways are contacted without the lock held.
        refreshEventMapForInstances(receivedHeaders, events);
    }
    
    private void refreshEventMapForInstances(HttpHeaders receivedHeaders, AdvisoryBanner banner) throws WebApplicationException {        
        // Gateways are looked up by the local service's host ID, so only instances on this machine
        // are refreshed.
        Collection<Service> instances = getGatewayServicesOnHost();
        ApiData<AdvisoryBanner> bannerData = new ApiData<>(banner);
        
        for (Service s : instances) {
            // No query string here; the banner is wrapped once in ApiData and the same body goes
            // to every gateway, with 200 expected.
            Response response = RouterService.getInstance().processServicePut(s.getId(), "api/adminusers/advisorybanner", null, bannerData, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            if (response.getStatus() != 200) {
                Trace.error("Error refreshing advisory banner on '" + s.getName() + "'");
                Trace.error(response.toString());
            } else if (Trace.isDebugEnabled()) {
                Trace.debug("Successfully refreshed the advisory banner on '" + s.getName() + "'");
            }
        }
    }
    
    public void propagateEvents(AdvisoryBanner banner, HttpHeaders receivedHeaders) throws WebApplicationException {
        if (!NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
            throwForbiddenError("Propagate advisory banner can only be called on Admin Node Manager");
        }
        // Order matters: if the local save is forbidden or throws, no remote node manager is
        // contacted.
        saveEvents(banner, receivedHeaders);
        ApiData<AdvisoryBanner> bannerData = new ApiData<>(banner);

        for (Service nodemanager : getRemoteNodeManagers()) {
            // Sends propagate=false, with the same end-user authorization used for the local
            // gateway refreshes.
            Response response = RouterService.getInstance().processServicePut(nodemanager.getId(), "api/adminusers/advisorybanner", "propagate=false", bannerData, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            if (response.getStatus() != 200) {
                Trace.error("Error storing advisorybanner.json on '" + nodemanager.getName() + "'");
                Trace.error(response.toString());
            } else if (Trace.isDebugEnabled()) {
                Trace.debug("Successfully stored advisorybanner.json on '" + nodemanager.getName() + "'");
            }
        }
    }

    private void throwForbiddenError(String message) {
        throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
            .entity(new ApiResponse<ServerError>(new ServerError(message)))
            .type(MediaType.APPLICATION_JSON)
            .build());
    }

}
