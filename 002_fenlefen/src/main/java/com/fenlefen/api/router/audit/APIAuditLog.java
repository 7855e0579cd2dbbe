/*
 * Acts as the JAXB root element apiauditlog, holding the apiauditrule entries that APIAuditor
 * unmarshals from its configuration file.
 */
package com.fenlefen.api.router.audit;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name="apiauditlog")
public class APIAuditLog {

	@XmlElement(name="apiauditrule", type=APIAuditRule.class)
	List<APIAuditRule> auditEntries;

	public APIAuditLog() {
		//Default constructor used by unmarshalling
		auditEntries = new ArrayList<>();
	}
	
	/**
	 * Keeps the given list itself, so later changes to it by the caller show up in this log.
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
