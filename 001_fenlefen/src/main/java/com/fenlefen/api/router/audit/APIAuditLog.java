/*
 * JAXB root for the API audit configuration: an apiauditlog element whose repeated apiauditrule
 * children become the list of rules, in document order.
 */
package com.fenlefen.api.router.audit;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="apiauditlog")
public class APIAuditLog {

	@XmlElement(name="apiauditrule", type=APIAuditRule.class)
	List<APIAuditRule> auditEntries = new ArrayList<APIAuditRule>();
	
	public APIAuditLog() {}
	
	/**
	 * Keeps the passed list itself rather than a copy.
	 */
	public APIAuditLog(List<APIAuditRule> entries) {
		this.auditEntries = entries;
	}
	
	public List<APIAuditRule> getAuditEntrys() {
		return this.auditEntries;
	}
	
	public void setAuditEntrys(List<APIAuditRule> entries) {
		this.auditEntries = entries;
	}
}
