/*
 * Carries out domain operations for a service on another node by sending REST requests through the
 * RouterService singleton, addressed by the target service's id. Reads go to api/adminusers,
 * api/topology and their version paths, and ApiUtil parses the ApiResponse body. updateTopology
 * diffs the remote topology against the new one, sends one PUT per added or modified group, then
 * PUTs the topology twice, first with commit=false and then with commit=true. Version objects for
 * a store or topology the caller already holds are built locally, without a request.
 */
package com.fenlefen.api.domain.service;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.TopologyDiff;
import com.fenlefen.api.topology.model.TopologyVersion;
import com.fenlefen.domain.rbac.AdminUsersVersion;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.type.TypeReference;

/**
 * Domain service implementation for a service remote to the local instance of the API service.
 * Interactions with a remote service instance are routed through the service router service.
 *
 */
public class RemoteDomainService implements DomainService {
    
    /**
     * Its id routes every router request, and its name and id appear in log and error messages.
     */
    private Service targetService;
    
    public RemoteDomainService(Service targetService) {
        this.targetService = targetService;
    }

    @Override
    public AdminUserStore updateAdminUserStore(AdminUserStore store) throws NodeManagerAPIException {
        String url = "api/adminusers";
        ApiData<AdminUserStore> storeData = new ApiData<AdminUserStore>(store);
        // propagateStore=false is sent with the store so the receiving node applies it to itself
        // only.
        Response response = routerServicePut(url,"propagateStore=false", storeData);
        if (response.getStatus() != 200) {
            // handleError always throws, so parsing below only runs on a 200 response.
            handleError(response);
        }
        AdminUserStore updatedStore = null;
        try {
            // The anonymous TypeReference keeps the generic ApiResponse<AdminUserStore> type for
            // deserialisation, and the class argument names the result type.
            updatedStore = ApiUtil.getApiResponseResult(response, 
                    new TypeReference<ApiResponse<AdminUserStore>>() {}, AdminUserStore.class);
        } catch (IOException e) {
            throw new NodeManagerAPIException("Error putting '" + url +  "' for '" 
                    + targetService.getId() + '"', e);
        }
        return updatedStore;
    }
    
    @Override
    public AdminUserStore getAdminUserStore() throws NodeManagerAPIException {
        String url = "api/adminusers";
        Response response = routerServiceGet(url);
        if(response.getStatus() != 200) {
            // Any non-200 status is turned into an exception whose message holds the error details
            // that ApiUtil extracts from the response.
            throw new NodeManagerAPIException("Node Manager error: " + ApiUtil.getRemoteErrors(response));
        }
        AdminUserStore updatedStore = null;
        try {
            updatedStore = ApiUtil.getApiResponseResult(response, 
                    new TypeReference<ApiResponse<AdminUserStore>>() {}, AdminUserStore.class);
        } catch (IOException e) {
            throw new NodeManagerAPIException("Error reading '" + url + "' for '" 
                    + targetService.getId() + '"', e);
        }
        return updatedStore;
    }
    
    @Override
    public AdminUsersVersion getAdminUsersVersion(AdminUserStore store ) throws NodeManagerAPIException {
        return new AdminUsersVersion(store.getVersion(), store.getTimestamp());
    }
    
    @Override
    public AdminUsersVersion getAdminUsersVersion() throws NodeManagerAPIException {
        AdminUsersVersion auv = null;
        Response response = routerServiceGet("api/adminusers/version");
        // Unlike the other reads, a non-200 status does not throw here.
        if(response.getStatus() == 200) {
            try {
                auv = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<AdminUsersVersion>>() {}, AdminUsersVersion.class);
            } catch (IOException e) {
                Trace.error("IOException reading admin users version for '" 
                        + targetService.getId() + '"' + e.getMessage());
            }
        }
        // auv stays null when the status is not 200 or the body cannot be parsed; the IOException
        // is only traced, so callers get null rather than an exception and must check for it.
        return auv;
    }

    @Override
    public Topology updateTopology(Topology newTopology) throws NodeManagerAPIException {
        
        // getTopology fetches the remote side's current topology over the router, so the diff
        // reflects what that node holds, not the local copy.
        TopologyDiff diff = new TopologyDiff(getTopology(), newTopology);
        
        // for each new group, a matching group needs to be created
       for(String id : diff.getGroupsToAdd()) {
           createGroup(newTopology.getGroup(id));
       }
       // for each updated group, a matching group needs to be updated
       for(String id : diff.getGroupsToModify()) {
           updateGroup(newTopology.getGroup(id));
       }
       
       // set remote topology
       Topology updatedTopology = setRemoteTopology(newTopology);
       // commit topology
       Trace.info("DomainStatus pushLatestTopology commit pending for " 
           + targetService.getName() + " (" + targetService.getId() + ")");
       // Second PUT of the same topology with commit=true; its result replaces the result of the
       // uncommitted set.
       updatedTopology = commitRemoteTopology(newTopology);
       Trace.info("DomainStatus pushLatestTopology commit complete for " 
               + targetService.getName() + " (" + targetService.getId() + ")");
       
       return updatedTopology;
    }
    
    @Override
    public Topology getTopology() throws NodeManagerAPIException{
        String url = "api/topology";
        Response response = routerServiceGet(url);
        if(response.getStatus() != 200) {
            throw new NodeManagerAPIException("Node Manager error: " + ApiUtil.getRemoteErrors(response));
        }
        Topology topology = null;
        try {
            topology = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<Topology>>() {}, Topology.class);
        } catch (IOException e) {
            throw new NodeManagerAPIException("Error reading '" + url + "' for '" 
                    + targetService.getId() + '"', e);
        }
        return topology;
    }

    @Override
    public TopologyVersion getTopologyVersion() throws NodeManagerAPIException {
        Response response = routerServiceGet("api/topology/version");
        if(response.getStatus() != 200) {
            throw new NodeManagerAPIException("Node Manager error: " + ApiUtil.getRemoteErrors(response));
        }
        TopologyVersion topologyVersion = null;
        try {
            topologyVersion = ApiUtil.getApiResponseResult(response, 
                    new TypeReference<ApiResponse<TopologyVersion>>() {}, TopologyVersion.class);
        } catch (IOException e) {
            throw new NodeManagerAPIException("Error reading topology version for '" 
                    + targetService.getId() + '"', e);
        }
        return topologyVersion;
    }
    
    @Override
    public TopologyVersion getTopologyVersion(Topology topology) throws NodeManagerAPIException {
        return new TopologyVersion(topology.getVersion(), topology.getTimestamp());
    }
    
    private Response routerServiceGet(String url) {
        // No query arguments are sent, only the default headers from ApiUtil, to the path relative
        // to the target service.
        Response response = RouterService.getInstance().processServiceGet(targetService.getId(), url, null,
                ApiUtil.createDefaultHeaders());
        return response;
    }
    
    private void createGroup(Group g) throws NodeManagerAPIException {
        routerServiceGroupAction(g, "create");
    }

    private void updateGroup(Group g) throws NodeManagerAPIException {
        routerServiceGroupAction(g, "update");
    }

    private void routerServiceGroupAction(Group g, String action) throws NodeManagerAPIException {
        // Drops the final "e" and appends "ing" to build the log verb: "create" gives "creating"
        // and "update" gives "updating".
        Trace.info(action.substring(0, action.length() - 1) + "ing group '" + g.getId() + "' on '" + targetService.getId() + "'");
        String path = "api/topology/diskinstance/group/" + g.getId();
        // The group name is URL-encoded as UTF-8 so spaces and reserved characters survive in the
        // query; for example, "Disk Group&1" becomes "Disk+Group%261".
        String args = "name="+URLEncoder.encode(g.getName(), StandardCharsets.UTF_8);
        if(action.equals("create")) {
            // Only create adds create=true, for example "name=G1&create=true"; an update sends the
            // name alone.
            args += "&create=true";
        }
        
        // The group PUT sends an empty string as its body, since all the data is in the path and
        // query.
        Response response = RouterService.getInstance().processServicePut(targetService.getId(), path, args, "",
                ApiUtil.createDefaultHeaders());
        // As with the local group action, only 204 counts as success.
        if(response.getStatus() != 204) {
            throw new NodeManagerAPIException("Could not " + action + " group '" + g.getId() + "' on '" + targetService.getName() + "'");
        }
    }
    
    private Response routerServicePut(String url, String args, ApiData<?> content) {
        Response response = RouterService.getInstance().processServicePut(targetService.getId(), url, args, content,
                ApiUtil.createDefaultHeaders());
        return response;
    }
    
    /**
     * Sends a router DELETE with query arguments and default headers to the target service.
     */
    private Response routerServiceDelete(String url, String args) {
        Response response = RouterService.getInstance().processServiceDelete(targetService.getId(), url, args,
                ApiUtil.createDefaultHeaders());
        return response;
    }
    
    /**
     * Always throws; its return type is void only so callers can use it as a statement.
     */
    private void handleError(Response response) throws NodeManagerAPIException {
        throw new NodeManagerAPIException("Node Manager error: " + ApiUtil.getRemoteErrors(response));
        
    }
    
    private Topology setRemoteTopology(Topology newTopology) throws NodeManagerAPIException {
        return putRemoteTopology(newTopology, false);
    }
    
    private Topology commitRemoteTopology(Topology newTopology) throws NodeManagerAPIException {
        return putRemoteTopology(newTopology, true);
    }
    
    private Topology putRemoteTopology(Topology newTopology, boolean commit) throws NodeManagerAPIException {
        ApiData<Topology> topologyData = new ApiData<Topology>(newTopology);
        // The query string is fixed apart from the commit flag, for example
        // "propagateTopology=false&detectConflict=true&commit=false" for the set step;
        // propagateTopology=false keeps the receiver from pushing the update on to other nodes.
        Response response = RouterService.getInstance().processServicePut(targetService.getId(), "api/topology",
                "propagateTopology=false&detectConflict=true&commit=" + commit, topologyData,
                ApiUtil.createDefaultHeaders());
        if (response.getStatus() != 200) {
            // A 409 Conflict from the remote node is passed on with the remote response as-is;
            // other failures get a message naming the propagate or commit step and the status.
            if (response.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
                throw new WebApplicationException(response);
            } else {
                ApiUtil.throwWebApplicationException(response, 
                        "Failed to "+(commit ? "commit" : "propagate")+" topology updates to remote Node Manager '"+
                                targetService.getName()+"' '" + targetService.getId() + "'. " +
                                "Please ensure Node Manager is running. " +
                                "Remote Node Manager returned HTTP status: " + response.getStatus() + 
                                ". Remote Node Manager error details: "
                        );
            }
        }
        Topology updatedTopology = null;
        try {
            // A parse failure after a successful PUT is wrapped as NodeManagerAPIException, even
            // though the remote write has already been applied.
            updatedTopology = ApiUtil.getApiResponseResult(response, 
                    new TypeReference<ApiResponse<Topology>>() {}, Topology.class);
        } catch (IOException e) {
            throw new NodeManagerAPIException("Error updating topology for '" 
                    + targetService.getId() + '"', e);
        }
        return updatedTopology;
    }
}
