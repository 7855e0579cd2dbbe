/*
 * Stores audit event settings as events.json in the system configuration directory and keeps
 * running processes in step with it. After a write under the instance's write lock, saveEvents
 * reloads the in-process EventMap from disk and asks each gateway service on the local host to
 * refresh its own map. propagateEvents, permitted only on an admin node manager, does that local
 * save first and then sends the events to every remote node manager. Errors from gateways or
 * remote nodes are traced and skipped.
 */
package com.fenlefen.api.domain.controller;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.common.ApiRWLock;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.audit.AuditEvents;
import com.fenlefen.audit.EventMap;
import com.fenlefen.common.Config;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.nm.NodeManager;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.Collection;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class AuditEventController extends AbstractDomainController {

    public AuditEventController() {
    }
    
    private final ApiRWLock lock = new ApiRWLock();
    private File eventsFile = new File(Config.getSystemConf(), "events.json");

    public AuditEvents readEvents() {
        JSONOnDisk<AuditEvents> reader = new JSONOnDisk<>();
        AuditEvents auditEvents;
        lock.readLock();
        try {
            auditEvents = reader.read(eventsFile, AuditEvents.class);
        } finally {
            lock.readUnlock();
        }
        // A null read result becomes an empty AuditEvents, so callers never receive null.
        return (auditEvents != null) ? auditEvents : new AuditEvents();
    }

    public void saveEvents(AuditEvents events, HttpHeaders receivedHeaders) throws WebApplicationException {
        // Only a service whose ID is a node manager ID in the topology may save; any other gets a
        // 403 JSON error before the file is touched.
        if (!isLocalServiceNodeManager()) {
            throwForbiddenError("Save Events can only be called on a Node Manager");
        }
        lock.writeLock();
        try {
            JSONOnDisk<AuditEvents> writer = new JSONOnDisk<>();
            writer.write(events, eventsFile);
        } finally {
            lock.writeUnlock();
        }
        // The reload comes after the file is written and unlocked, so the in-process EventMap
        // reads the new contents.
        EventMap.getInstance().updateFromDisk();
        
        if (Trace.isDebugEnabled()) {
            Trace.debug("Successfully stored events.json on '" + getLocalService().getName() + "'");
        }
        
        refreshEventMapForInstances(receivedHeaders);
    }
    
    private void refreshEventMapForInstances(HttpHeaders receivedHeaders) throws WebApplicationException {        
        Collection<Service> instances = getGatewayServicesOnHost();
        
        for (Service s : instances) {
            // The refresh PUT carries an empty string body and no query; it only tells the gateway
            // to reload.
            Response response = RouterService.getInstance().processServicePut(s.getId(), "api/domainaudit/events/refresh", null, "", ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            // Success here is 204, not the 200 expected from the node manager PUTs below.
            if (response.getStatus() != 204) {
                Trace.error("Error refreshing the event map on '" + s.getName() + "'");
                Trace.error(response.toString());
            } else if (Trace.isDebugEnabled()) {
                Trace.debug("Successfully refreshed the event map on '" + s.getName() + "'");
            }
        }
    }
    
    public void propagateEvents(AuditEvents events, HttpHeaders receivedHeaders) throws WebApplicationException {
        if (!NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()){
            throwForbiddenError("Propagate Events can only be called on Admin Node Manager");
        }
        // The local save and gateway refresh finish before any remote node manager is contacted; a
        // 403 or exception there stops propagation.
        saveEvents(events, receivedHeaders);
        ApiData<AuditEvents> eventsData = new ApiData<>(events);

        for (Service nodemanager : getRemoteNodeManagers()) {
            // Each PUT sends propagate=false along with the end user's authorization headers.
            Response response = RouterService.getInstance().processServicePut(nodemanager.getId(), "api/domainaudit/events", "propagate=false", eventsData, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            if (response.getStatus() != 200) {
                Trace.error("Error storing events.json on '" + nodemanager.getName() + "'");
                Trace.error(response.toString());
            } else if (Trace.isDebugEnabled()) {
                Trace.debug("Successfully stored events.json on '" + nodemanager.getName() + "'");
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
