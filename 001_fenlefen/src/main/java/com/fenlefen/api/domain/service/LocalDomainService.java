/*
 * Carries out domain operations against this node's own Node Manager in-process. Admin store reads
 * and writes go to an AdminUserController and topology reads to a TopologyController, while
 * topology writes and group changes go directly to the TopologyResource singleton rather than
 * through a router. updateTopology is the main path: it diffs the current topology against the new
 * one, creates or updates groups, then writes the topology twice, first without commit and then
 * with it. The only state is the target Service, which is used for log lines, error messages and
 * the management port.
 */
package com.fenlefen.api.domain.service;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.api.domain.controller.AdminUserController;
import com.fenlefen.api.domain.controller.TopologyController;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.TopologyDiff;
import com.fenlefen.api.topology.model.TopologyVersion;
import com.fenlefen.domain.rbac.AdminUsersVersion;
import com.fenlefen.trace.Trace;

import java.net.URISyntaxException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Domain service implementation for a local service instance.
 * The target service is local to the API enabled instance performing the domain services.
 * No remote service or routing is performed. 
 *
 */
public class LocalDomainService implements DomainService{
    
    /**
     * Local service this instance acts for; read by the trace and error messages and by the local
     * URI built in getLocalhostUriInfoStub.
     */
    private Service service;
    
    public LocalDomainService(Service localService) {
       this.service = localService;
    }

    @Override
    public AdminUserStore updateAdminUserStore(AdminUserStore newStore) throws NodeManagerAPIException {
        // A new controller is created on each call, so no controller state is kept between calls.
        AdminUserController auc = new AdminUserController();
        return auc.saveStore(newStore);
    }
    
    @Override
    public AdminUserStore getAdminUserStore() throws NodeManagerAPIException {
        AdminUserController auc = new AdminUserController();
        return auc.loadStore();
    }
    
    @Override
    public AdminUsersVersion getAdminUsersVersion() throws NodeManagerAPIException {
        AdminUserStore store = getAdminUserStore();
        // Loads the whole store just to read its version and timestamp; the overload below does
        // the same from a store the caller already holds.
        AdminUsersVersion version = new AdminUsersVersion(store.getVersion(), store.getTimestamp());
        return version;
    }
    
    @Override
    public AdminUsersVersion getAdminUsersVersion(AdminUserStore store ) throws NodeManagerAPIException {
        AdminUsersVersion version = new AdminUsersVersion(store.getVersion(), store.getTimestamp());
        return version;
    }


    @Override
    public Topology updateTopology(Topology newTopology) throws NodeManagerAPIException {
        
        // Current topology is read first so the diff can tell which group ids in newTopology are
        // new and which have changed.
        TopologyDiff diff = new TopologyDiff(getTopology(), newTopology);
        
        // for each new group, a matching group needs to be created
        for(String id : diff.getGroupsToAdd()) {
            // Group failures throw NodeManagerAPIException from groupAction before any topology
            // write, so a failed group step leaves the topology untouched.
            createGroup(newTopology.getGroup(id));
        }
        // for each updated group, a matching group needs to be updated
        for(String id : diff.getGroupsToModify()) {
            updateGroup(newTopology.getGroup(id));
        }
        
        // set configuration
        Topology updatedTopology = setLocalTopology(newTopology);
        Trace.info("DomainService updateTopology commit pending for " + service.getName() + " (" + service.getId() + ")");
        // commit configuration
        updatedTopology = commitLocalTopology(newTopology);
        
        Trace.info("DomainService updateTopology commit complete for " + service.getName() + " (" + service.getId() + ")");
        return updatedTopology;
    }
    
    @Override
    public Topology getTopology() throws NodeManagerAPIException{
        TopologyController tc= new TopologyController();
        return tc.getTopology();
    }


    @Override
    public TopologyVersion getTopologyVersion() throws NodeManagerAPIException {
        Topology topology = getTopology();
        return new TopologyVersion(topology.getVersion(), topology.getTimestamp());
    }
    
    @Override
    public TopologyVersion getTopologyVersion(Topology topology) throws NodeManagerAPIException {
        return new TopologyVersion(topology.getVersion(), topology.getTimestamp());
    }

    
    /**
     * Sets and commits differ only in the commit flag passed on to putLocalTopology.
     */
    private Topology setLocalTopology(Topology newTopology) throws NodeManagerAPIException {
        return putLocalTopology(newTopology, false);
    }
    
    private Topology commitLocalTopology(Topology newTopology) throws NodeManagerAPIException {
        return putLocalTopology(newTopology, true);
    }
    
    private Topology putLocalTopology(Topology newTopology, boolean commit) throws NodeManagerAPIException {
        
        TopologyResource tr = TopologyResource.getInstance();
        // A localhost UriInfo is built so the resource method can be called in-process, and the
        // commit flag is passed as its third argument.
        Response response = tr.nmInternalUpdateTopology(newTopology, true, commit, false, getLocalhostUriInfoStub(), null);
        
        if(response.getStatus() != 200) {
            // A 409 Conflict is rethrown with the original response as-is, so callers can tell a
            // conflict apart from other failures.
            if (response.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
                throw new WebApplicationException(response);
            } else {
                // Any other non-200 status goes to ApiUtil with a message naming the operation,
                // for example "Failed to commit topology update on local Node Manager", followed
                // by the returned status.
                ApiUtil.throwWebApplicationException(response, 
                        "Failed to "+(commit ? "commit" : "set")+" topology update on local Node Manager '"+
                                service.getName()+"' '" + service.getId() + "'. " +
                                "Please ensure Node Manager is running. " +
                                "Remote Node Manager returned HTTP status: " + response.getStatus() + 
                                ". Remote Node Manager error details: "
                        );
            }
        }
        // Unchecked cast: a 200 response is expected to carry an ApiResponse whose result is the
        // topology after the write.
        ApiResponse<Topology> responseEntity = (ApiResponse<Topology>)response.getEntity();
        return responseEntity.getResult();
    }
    private UriInfo getLocalhostUriInfoStub() throws NodeManagerAPIException {
        TopologyController tc = new TopologyController();
        Host localHost = tc.getLocalHost();
        String localPath = "https://" + localHost.getName() + ":" + service.getManagementPort();
        try {
            UriInfo uriInfoStub = new UriInfoStub(localPath);
            return uriInfoStub;
        } catch (URISyntaxException e) {
            // A malformed host name or port shows up as a URISyntaxException and is wrapped, so
            // callers only have to handle NodeManagerAPIException.
            throw new NodeManagerAPIException("Could not construct URIInfoStub URI with '" 
                    + localPath + "'", e);
        }
    }

    private void createGroup(Group g) throws NodeManagerAPIException {
        groupAction(g, true);
    }

    private void updateGroup(Group g) throws NodeManagerAPIException {
        groupAction(g, false);
    }

    private void groupAction(Group g, boolean create) throws NodeManagerAPIException {
        Trace.info((create ? "Creating" : "Updating") + " group '" + g.getId() + "' on '" + service.getId() + "'");
        TopologyResource tr = TopologyResource.getInstance();
        
        // The create flag decides whether the group is created or updated under the same id and
        // name.
        Response response = tr.nmInternalCreateUpdateDiskGroup(g.getId(), g.getName(), create, null);
        // Success is only 204 No Content; any other status, including 200, is treated as a
        // failure.
        if(response.getStatus() != 204) {
            throw new NodeManagerAPIException("Could not "+(create ? "create" :"update")+" group '" + g.getId() + "' on '" + service.getName() + "'");
        }
    }
}
