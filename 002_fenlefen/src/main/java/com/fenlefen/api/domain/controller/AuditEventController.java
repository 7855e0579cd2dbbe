/*
 * Manages events.json, the audit event mapping, at three levels: the local file, the gateways
 * running on this host, and the other node managers. A save on a node manager writes the file
 * under the write lock, reloads the process-wide EventMap from disk, then asks each gateway on the
 * local host to refresh its own map. Propagation is allowed only on the admin node manager. It
 * runs that local save and then PUTs the events to each remote node manager with propagate=false.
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

/**
 * 
 * Class in charge of managing audit events mapping file (events.json) domain level configuration.
 *
 */
public class AuditEventController extends AbstractDomainController {

    private final ApiRWLock lock = new ApiRWLock();

    public AuditEvents readEvents() {
        JSONOnDisk<AuditEvents> reader = new JSONOnDisk<>();
        // The read lock is taken before the try, so the finally block only releases a lock that
        // was actually acquired.
        lock.readLock();
        AuditEvents auditEvents;
        try {
            auditEvents = reader.read(eventsFile, AuditEvents.class);
        } finally {
            lock.readUnlock();
        }
        // A null read yields an empty AuditEvents rather than null.
        return auditEvents != null ? auditEvents : new AuditEvents();
    }

    public void saveEvents(AuditEvents events, HttpHeaders receivedHeaders) throws WebApplicationException {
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
        // Runs after the write lock is released and reloads from the file just written, so the
        // in-memory map follows the disk copy rather than the passed object.
        EventMap.getInstance().updateFromDisk();
        if (Trace.isDebugEnabled()) {
            Trace.debug("Successfully stored events.json on '"
                    + getLocalService().getName() + "'");
        }

        // The gateways are told to refresh only once events.json has been written and the local
        // map reloaded.
        refreshEventMapForInstances(receivedHeaders);
    }

    /**
     * Loads the new events.json eventMap on all Gateways running on the current host.
     * @param receivedHeaders
     * @throws WebApplicationException
     */
    private void refreshEventMapForInstances(HttpHeaders receivedHeaders) throws WebApplicationException {
        // Gateways are found in the topology by the local host's id; a host with no gateways sends
        // no requests.
        Collection<Service> instances = getGatewayServicesOnHost();
        for (Service s : instances) {
            Response response = RouterService.getInstance().processServicePut(s.getId(),
                    Constants.DOMAINAUDIT_EVENTS_REFRESH_INSTANCE_API,
                    null,
                    "",   //Send empty body
                    ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            // Success here is 204, unlike the 200 expected from node managers during propagation;
            // any other status is logged and the loop moves on.
            if (response.getStatus() != 204) {
                Trace.error("Error refreshing the event map on '"
                        + s.getName() + "'");
                Trace.error(response.toString());
            } else {
                if (Trace.isDebugEnabled()) {
                    Trace.debug("Successfully refreshed the event map on '"
                            + s.getName() + "'");
                }
            }
        }
    }

    public void propagateEvents(AuditEvents events, HttpHeaders receivedHeaders) throws WebApplicationException {
        if (!NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
            throwForbiddenError("Propagate Events can only be called on Admin Node Manager");
        }
        // The local save also triggers the local gateway refresh, before any remote node manager
        // is contacted.
        saveEvents(events, receivedHeaders);
        ApiData<AuditEvents> eventsData = new ApiData<>(events);
        // Sends the same wrapped events to each node manager other than this one, with no retry
        // after a failure.
        for (Service nodemanager : getRemoteNodeManagers()) {
            Response response = RouterService.getInstance()
                                              .processServicePut(nodemanager.getId(),
                                                                 Constants.DOMAINAUDIT_EVENTS_API,
                                                                 "propagate=false",
                                                                 eventsData,
                                                                 ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            if (response.getStatus() != 200) {
                Trace.error("Error storing events.json on '"
                        + nodemanager.getName() + "'");
                Trace.error(response.toString());
            } else {
                if (Trace.isDebugEnabled()) {
                    Trace.debug("Successfully stored events.json on '"
                            + nodemanager.getName() + "'");
                }
            }
        }
    }

    private void throwForbiddenError(String message) {
        throw new WebApplicationException(
                Response
                  .status(Response.Status.FORBIDDEN)
                  .entity(new ApiResponse(new ServerError(message)))
                  .type(MediaType.APPLICATION_JSON)
                                  .build());
    }

    /**
     * Placed under the system configuration directory and resolved when the instance is created.
     */
    private File eventsFile = new File(Config.getSystemConf(), "events.json");
}
