/*
 * Sends node-manager admin requests by chaining path segments onto the inherited client. Config
 * calls address config/groupId/instanceId and exchange JSON, and the store operations encode the
 * store alias and file names as path segments. Backup, restore, clear, create, drop and migrate
 * are GET requests whose String response is read and discarded, so they give back no result. With
 * a Jersey client, a failing status surfaces as UniformInterfaceException.
 */
package com.fenlefen.kps.client;

import com.sun.jersey.api.client.UniformInterfaceException;
import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.kps.json.NodeConfigS;
import com.fenlefen.kps.json.PassphraseS;

import java.util.List;

import javax.ws.rs.core.MediaType;

/**
*
* Client interface to admin methods
*
*/
public class KPSAdminClient extends NodeManagerClient {

	public KPSAdminClient(ConnectionContext cc) throws NodeManagerAPIException {
		super(cc);
	}

	public void createConfig(NodeConfigS node) throws UniformInterfaceException {
		// PUTs the whole node object as a JSON body; only groupId and instanceId go into the path.
		path("config").path(node.groupId).path(node.instanceId)
				.type(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON).put(node);
	}
	
	public NodeConfigS getConfig(NodeConfigS node) throws UniformInterfaceException {
		return (NodeConfigS) path("config").path(node.groupId).path(node.instanceId)
				.get(NodeConfigS.class);
	}
	
	public void deleteConfig(NodeConfigS node) {
		path("config").path(node.groupId).path(node.instanceId)
					  .delete();
	}
	
	public List<String> getStatus(String groupId, String instanceId) throws UniformInterfaceException {
		// The JSON list is decoded as a raw List and cast without checks, so its elements are only
		// assumed to be Strings.
		@SuppressWarnings({ "rawtypes", "unchecked" })
		List<String> status =  (List)path("status").path(groupId).path(instanceId).get(List.class);
		return status;
	}

	public void backup(String storeAlias, String file) {
		// The file name is a single path segment, so a value containing a slash would change the
		// path.
		path("backup").path(storeAlias).path(file).get(String.class);
	}

	public void restore(String storeAlias, String file) {
		path("restore").path(storeAlias).path(file).get(String.class);
	}

	public void clear(String storeAlias) {
		path("clear").path(storeAlias).get(String.class);		
	}

	public void create(String storeAlias) {		
		path("create").path(storeAlias).get(String.class);				
	}

	public void drop(String storeAlias) {		
		path("drop").path(storeAlias).get(String.class);				
	}

	public void passphrase(String storeAlias, String file, PassphraseS passphrase) {
		// Unlike the other store operations, this one PUTs a JSON body carrying the passphrase
		// data.
		path("passphrase").path(storeAlias).path(file)
				.type(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON).put(passphrase);		
	}	

	public void migrate(String srcStoreAlias, String scriptFilename, String destStoreAlias) {
		
		// Segments go in the order source alias, script file name, destination alias.
		path("migrate").path(srcStoreAlias).path(scriptFilename).path(destStoreAlias).get(String.class);		
	}
}
