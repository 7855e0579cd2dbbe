/*
 * Writes audit records for topology changes to hosts, groups, services and group locks. Each
 * protected method builds a message and one or two ID metadata entries and passes them with a
 * fixed event number to logEvent. logEvent adds the username taken from the request headers, marks
 * the outcome as success, writes the record through Audit and also passes the message to the
 * inherited debug method.
 */
package com.fenlefen.api.topology;

import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.audit.Audit;
import com.fenlefen.audit.AuditData;

import javax.ws.rs.core.HttpHeaders;

public class AuditingTopologyService extends InternalTopologyService {

	
	protected void auditHostCreated(HttpHeaders headers, final Host host) {
		logEvent(headers, 1400, "Created Host '"+host.getName()+"' ["+host.getId()+"] in Topology", new Audit.MetaDatum("hostID", host.getId()));
	}
	
	protected void auditHostUpdated(HttpHeaders headers, final Host host) {
		// Update and delete messages name the host only by its ID, while the create message also
		// shows its name.
		logEvent(headers, 1402, "Updated Host '"+host.getId()+"' in Topology", new Audit.MetaDatum("hostID", host.getId()));
	}
	
	protected void auditHostDeleted(HttpHeaders headers, final Host host) {
		logEvent(headers, 1401, "Removed Host '"+host.getId()+"' from Topology", new Audit.MetaDatum("hostID", host.getId()));
	}
	
	protected void auditServiceCreated(HttpHeaders headers, final Group group, final Service svc) {
		// Service events carry both serviceID and groupID metadata, which ties each record to its
		// containing group.
		logEvent(headers, 1406, "Added Service '"+svc.getName()+"' in Group '"+group.getName()+"' to Topology", new Audit.MetaDatum("serviceID", svc.getId()), new Audit.MetaDatum("groupID", group.getId()));
	}
	
	protected void auditServiceUpdated(HttpHeaders headers, final Group group, final Service svc) {
		logEvent(headers, 1408, "Updated Service '"+svc.getName()+"["+svc.getId()+"]' in Group '"+group.getName()+"' in Topology", new Audit.MetaDatum("serviceID", svc.getId()), new Audit.MetaDatum("groupID", group.getId()));
	}
	
	protected void auditServiceDeleted(HttpHeaders headers, final Group group, final Service svc) {
		logEvent(headers, 1407, "Removed Service '"+svc.getName()+"' from Group '"+group.getName()+"' in Topology", new Audit.MetaDatum("serviceID", svc.getId()), new Audit.MetaDatum("groupID", group.getId()));
	}
	
	protected void auditGroupCreated(HttpHeaders headers, final Group group) {
		logEvent(headers, 1403, "Added Group '"+group.getName()+"' to Topology", new Audit.MetaDatum("groupID", group.getId()));
	}
	
	protected void auditGroupUpdated(HttpHeaders headers, final Group group) {
		logEvent(headers, 1405, "Updated Group '"+group.getName()+" ["+group.getId()+"]' in Topology", new Audit.MetaDatum("groupID", group.getId()));
	}
	
	protected void auditGroupDeleted(HttpHeaders headers, final Group group) {
		logEvent(headers, 1404, "Deleted Group '"+group.getName()+"' from Topology", new Audit.MetaDatum("groupID", group.getId()));
	}
	
	protected void auditGroupLockCreated(HttpHeaders headers, final Group group) {
		// Lock and unlock use event numbers 1410 and 1411, separate from the group create, update
		// and delete numbers 1403 to 1405.
		logEvent(headers, 1410, "Locked Group '"+group.getName()+" ["+group.getId()+"]' in Topology", new Audit.MetaDatum("groupID", group.getId()));
	}
	
	protected void auditGroupLockDeleted(HttpHeaders headers, final Group group) {
		logEvent(headers, 1411, "Unlocked Group '"+group.getName()+" ["+group.getId()+"]' in Topology", new Audit.MetaDatum("groupID", group.getId()));
	}
	
	
	/**
	 * The varargs let each caller pass as many metadata entries as it needs. All of them are
	 * attached before the write, so they land in the same record.
	 */
	private void logEvent(HttpHeaders headers, int eventID, String msg, final Audit.MetaDatum...metaData) {
		AuditData data = new AuditData(msg, eventID, ApiUtil.getUsername(headers), "success", "");
		data.addToMetaData(metaData);
		Audit.write(data);
		debug(msg);
	}
}
