package com.fenlefen.api.topology;

import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.dwe.Service;

import java.util.Collection;

public class TopologyUtil {

  public static boolean isRemoteHost(Host host, Topology topology){
    if (Service.getInstance() == null) return false;
    String localNodeManagerId = Service.getInstance().getID();
    com.fenlefen.api.topology.model.Service localNodeManager = topology.getService(localNodeManagerId);
    if (localNodeManager == null) return true;
    return !host.getId().equals(localNodeManager.getHostID());
  }

  /**
   * Checks whether the supplied service represents a Node Manager running on a separate node.
   * 
   * @param service the Service which may or may not be a Node Manager
   * @param topology the topology containing the service being checked
   * @return true if the supplied service represents a Node Manager running on a separate node, or false otherwise.
   */
  public static boolean isRemoteNodeManager(com.fenlefen.api.topology.model.Service service, Topology topology){
    if (Service.getInstance() == null) return false;
    String localServiceId = Service.getInstance().getID();
    if (service.getId().equals(localServiceId)){
      return false; // This service is us.  We're not remote.
    }
    Collection<com.fenlefen.api.topology.model.Service> allNodeManagers = topology.getServices(Topology.ServiceType.nodemanager);
    if (allNodeManagers.contains(service)){
      return true; // Other node managers are remote.
    }
    return false;
  }

}
