/*
 * Callback that receives the Topology whenever an update is reported.
 */
package com.fenlefen.api.topology;

import com.fenlefen.api.topology.model.Topology;

public interface TopologyListener {
	void topologyUpdated(Topology t);
}
