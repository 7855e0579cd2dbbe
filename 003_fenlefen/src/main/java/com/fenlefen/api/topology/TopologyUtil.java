/*
 * Decides whether a host is remote by comparing it with the host of this process's node manager in
 * the given topology.
 */
package com.fenlefen.api.topology;

import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.dwe.Service;

public class TopologyUtil {
	
	public static boolean isRemoteHost(Host host, Topology t) {
		// get our nodemanager
		String nodeManagerId = Service.getInstance().getID();
		com.fenlefen.api.topology.model.Service localNodeManager = t.getService(nodeManagerId);
		
		// If the topology does not list the local node manager, every host counts as remote.
		if( localNodeManager == null) {
			return true;
		}
		return ( ! host.getId().equals(localNodeManager.getHostID())); 
	}

}
