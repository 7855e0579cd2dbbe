/*
 * Holds five audit flags and a settings-usage string, either given directly or read from an
 * entity's attributes. Payload recording has no flags of its own: received payloads follow the
 * inbound-transaction flag and sent payloads follow the outbound-transaction flag.
 */
package com.fenlefen.dwe;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;

public class AuditSettings {
	/**
	 * These initial values never survive construction, because both constructors end up assigning
	 * every field.
	 */
	private String opsSettingsUsage = "SYSTEM";
	private boolean recordInboundTxns = true;
	private boolean recordOutboundTxns = true;
	private boolean recordCircuitPath = true;
	private boolean recordTrace = true;
	
	public AuditSettings(String opsSettingsUsage, boolean recordInboundTxns, boolean recordOutboundTxns, boolean recordCircuitPath, boolean recordTrace)
	{
		this.opsSettingsUsage = opsSettingsUsage;
		this.recordInboundTxns = recordInboundTxns;
		this.recordOutboundTxns = recordOutboundTxns;
		
		this.recordCircuitPath = recordCircuitPath;
		this.recordTrace  = recordTrace;
	}
	
	/**
	 * The store argument is not used; every value comes from attributes of the same names on o.
	 */
	public AuditSettings(EntityStore s, Entity o)
	{
		this( o.getStringValue("opsSettingsUsage"), 
			  o.getBooleanValue("recordInboundTxns"), 
			  o.getBooleanValue("recordOutboundTxns"),
			  o.getBooleanValue("recordCircuitPath"), 
			  o.getBooleanValue("recordTrace"));
		
	}

	public String getOpsSettingsUsage() {
		return opsSettingsUsage;
	}

	public boolean isRecordInboundTxns() {
		return recordInboundTxns;
	}

	public boolean isRecordOutboundTxns() {
		return recordOutboundTxns;
	}

	/**
	 * Payloads are recorded with the transactions they belong to.
	 */
	public boolean isRecordReceivedPayloads() {
		return recordInboundTxns;
	}

	public boolean isRecordSentPayloads() {
		// A single flag governs both outbound transactions and sent payloads, so they cannot be
		// switched separately.
		return recordOutboundTxns;
	}

	public boolean isRecordCircuitPath() {
		return recordCircuitPath;
	}

	public boolean isRecordTrace() {
		return recordTrace;
	}

	
}
