/*
 * Records audit events for host, service and group changes, and for group locking and unlocking,
 * in the topology. Each event has a fixed numeric event ID, a readable message and entity-ID
 * metadata. Every helper goes through logEvent, which adds the requesting user's name as a final
 * "userID" metadatum, writes the event with Audit and echoes the message to the debug log.
 * Subclasses such as GroupService call these helpers after a change has been propagated.
 */
package com.fenlefen.api.topology;

import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.audit.Audit;
import com.fenlefen.audit.Audit.MetaDatum;

import java.util.Arrays;

import javax.ws.rs.core.HttpHeaders;

public class AuditingTopologyService extends InternalTopologyService {

  // Host specific auditing methods

  protected void auditHostCreated(HttpHeaders headers, Host host) {
    // The created message includes both the name and the ID. For example, host "h1" with ID "x"
    // gives "Created Host 'h1' [x] in Topology".
    logEvent(headers, 1400, "Created Host '" + host.getName() + "' [" + host.getId() + "] in Topology", new MetaDatum("hostID", host.getId()));
  }

  protected void auditHostUpdated(HttpHeaders headers, Host host) {
    // The updated and removed host messages show only the host ID, not the name.
    logEvent(headers, 1402, "Updated Host '" + host.getId() + "' in Topology", new MetaDatum("hostID", host.getId()));
  }

  protected void auditHostDeleted(HttpHeaders headers, Host host) {
    logEvent(headers, 1401, "Removed Host '" + host.getId() + "' from Topology", new MetaDatum("hostID", host.getId()));
  }

  // Service specific auditing methods

  protected void auditServiceCreated(HttpHeaders headers, Group group, Service service) {
    // Service events carry two metadata, serviceID and then groupID; logEvent appends userID after
    // them.
    logEvent(headers, 1406, "Added Service '" + service.getName() + "' in Group '" + group.getName() + "' to Topology", new MetaDatum("serviceID", service.getId()), new MetaDatum("groupID", group.getId()));
  }

  protected void auditServiceUpdated(HttpHeaders headers, Group group, Service service) {
    logEvent(headers, 1408, "Updated Service '" + service.getName() + "[" + service.getId() + "]' in Group '" + group.getName() + "' in Topology", new MetaDatum("serviceID", service.getId()), new MetaDatum("groupID", group.getId()));
  }

  protected void auditServiceDeleted(HttpHeaders headers, Group group, Service service) {
    logEvent(headers, 1407, "Removed Service '" + service.getName() + "' from Group '" + group.getName() + "' in Topology", new MetaDatum("serviceID", service.getId()), new MetaDatum("groupID", group.getId()));
  }

  // Group specific auditing methods

  protected void auditGroupCreated(HttpHeaders headers, Group group) {
    logEvent(headers, 1403, "Added Group '" + group.getName() + "' to Topology", new MetaDatum("groupID", group.getId()));
  }

  protected void auditGroupUpdated(HttpHeaders headers, Group group) {
    // The update and lock messages include the group ID in brackets, while the create and delete
    // messages give only the name.
    logEvent(headers, 1405, "Updated Group '" + group.getName() + " [" + group.getId() + "]' in Topology", new MetaDatum("groupID", group.getId()));
  }

  protected void auditGroupDeleted(HttpHeaders headers, Group group) {
    logEvent(headers, 1404, "Deleted Group '" + group.getName() + "' from Topology", new MetaDatum("groupID", group.getId()));
  }

  protected void auditGroupLockCreated(HttpHeaders headers, Group group) {
    logEvent(headers, 1410, "Locked Group '" + group.getName() + " [" + group.getId() + "]' in Topology", new MetaDatum("groupID", group.getId()));
  }

  protected void auditGroupLockDeleted(HttpHeaders headers, Group group) {
    logEvent(headers, 1411, "Unlocked Group '" + group.getName() + " [" + group.getId() + "]' in Topology", new MetaDatum("groupID", group.getId()));
  }

  /**
   * The varargs array is copied into one that is one slot longer, and the user goes in the last
   * slot. For example, two metadata become three with userID at index 2, and with none, userID is
   * the only entry.
   */
  private void logEvent(HttpHeaders headers, int eventID, String msg, MetaDatum...metaData) {
    MetaDatum userData = new MetaDatum("userID", ApiUtil.getUsername(headers));
    metaData = Arrays.copyOf(metaData, metaData.length + 1);
    metaData[metaData.length - 1] = userData;
    Audit.writeEventWithMetaData(msg, eventID, metaData);
    // debug is inherited from the parent service.
    debug(msg);
  }

}
