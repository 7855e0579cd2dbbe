/*
 * Holds one audit event as bean properties, with the timestamp taken when the object is made and
 * the metadata kept sorted by key.
 */
package com.fenlefen.audit;

import java.util.Map;
import java.util.TreeMap;

/**
 * One domain audit event: when it happened, its event id, what happened, who did it, the outcome
 * ("success" or "failure"), more information and metadata. Written as one JSON line of audit.log.
 */
public class AuditData {
	/**
	 * Defaults to the creation time; setTimestamp overrides it, for example when an event is read
	 * back.
	 */
	private long timestamp = System.currentTimeMillis();
	private int eventId;
	private String message;
	private String user;
	private String outcome;
	private String additionalInfo;
	/**
	 * TreeMap keeps the keys in sorted order, and a null key throws on put.
	 */
	private Map<String, String> metadata = new TreeMap<String, String>();

	// for reading audit.log
	public AuditData() {
	}

	/**
	 * Leaves the timestamp at the creation time and the metadata empty; note that the message
	 * comes before the eventId.
	 */
	public AuditData(String message, int eventId, String user, String outcome, String additionalInfo) {
		this.message = message;
		this.eventId = eventId;
		this.user = user;
		this.outcome = outcome;
		this.additionalInfo = additionalInfo;
	}

	/**
	 * A null map is ignored; keys already present take the new values.
	 */
	public void putMetaMap(Map<String, String> meta) {
		if (meta != null) {
			metadata.putAll(meta);
		}
	}

	public void addToMetaData(Audit.MetaDatum... meta) {
		// Each datum's left is the key and its right the value, so a later datum with the same key
		// overwrites an earlier one.
		for (Audit.MetaDatum m : meta) {
			metadata.put(m.left, m.right);
		}
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getOutcome() {
		return outcome;
	}

	public void setOutcome(String outcome) {
		this.outcome = outcome;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	/**
	 * Returns the live map, so a caller's changes alter the event.
	 */
	public Map<String, String> getMetadata() {
		return metadata;
	}

	/**
	 * Replaces the TreeMap itself, so later puts follow the given map's ordering and null
	 * handling.
	 */
	public void setMetadata(Map<String, String> metadata) {
		this.metadata = metadata;
	}
}
