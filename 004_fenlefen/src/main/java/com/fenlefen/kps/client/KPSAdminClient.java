/*
 * Administration client built on NodeManagerClient. Each method builds a resource path from fixed
 * and caller-supplied segments and issues one request. Config calls are keyed by a node's groupId
 * and instanceId, and store calls by a store alias. Except for getConfig and isDone, the response
 * is read as a String and discarded. Errors surface as the JAX-RS exceptions thrown by the
 * invocation.
 */
package com.fenlefen.kps.client;

import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.kps.admin.TaskResult;
import com.fenlefen.kps.json.NodeConfigS;
import com.fenlefen.kps.json.PassphraseS;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.core.MediaType;

public class KPSAdminClient extends NodeManagerClient {
    
    public KPSAdminClient (ConnectionContext cc) throws NodeManagerAPIException {
        super(cc);
    }
    
    /**
     * PUTs the node as JSON. For example, groupId "g1" and instanceId "i1" target config/g1/i1.
     */
    public void createConfig(NodeConfigS node) {
    	path("config").path(node.groupId).path(node.instanceId)
            .request(new String[] {MediaType.APPLICATION_JSON})
            .accept(new String[] {MediaType.APPLICATION_JSON})
            .put(Entity.json(node), String.class);
    }
    
    /**
     * Reads the config stored under the node's ids. Only groupId and instanceId of the argument
     * are used.
     */
    public NodeConfigS getConfig(NodeConfigS node) throws ResponseProcessingException, ProcessingException, WebApplicationException {
        return path("config").path(node.groupId).path(node.instanceId).request().get(NodeConfigS.class);
    }
    
    public void deleteConfig(NodeConfigS node) {
        path("config").path(node.groupId).path(node.instanceId).request().delete(String.class);
    }

    /**
     * Sent as a GET to backup/{alias}/{file}; the call returns only once the response has been
     * read.
     */
    public void backup(String storeAlias, String file) {
        path("backup").path(storeAlias).path(file).request().get(String.class);
    }

    public void restore(String storeAlias, String file) {
        path("restore").path(storeAlias).path(file).request().get(String.class);
    }
    
    /**
     * Like create and drop, this takes only the alias and sends a GET with no body.
     */
    public void clear(String storeAlias) {
        path("clear").path(storeAlias).request().get(String.class);
    }

    public void create(String storeAlias) {
        path("create").path(storeAlias).request().get(String.class);
    }
    
    public void drop(String storeAlias) {
        path("drop").path(storeAlias).request().get(String.class);
    }
    
    /**
     * The passphrase object goes as the JSON body of a PUT to passphrase/{alias}/{file}.
     */
    public void passphrase(String storeAlias, String file, PassphraseS passphrase) {
        path("passphrase").path(storeAlias).path(file)
            .request(new String[] {MediaType.APPLICATION_JSON})
            .accept(new String[] {MediaType.APPLICATION_JSON})
            .put(Entity.json(passphrase), String.class);
    }
    
    /**
     * Parses the JSON reply into a TaskResult.
     */
    public TaskResult isDone() {
        return path("isDone").request()
                .accept(new String[]{MediaType.APPLICATION_JSON})
                .get(TaskResult.class);
    }
}
