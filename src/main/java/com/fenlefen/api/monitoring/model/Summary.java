/*
 * Plain bean holding the server's id, name, group name and id, and host name, together with a map
 * of metric totals. Each field has a plain getter and setter with no checks.
 */
package com.fenlefen.api.monitoring.model;

import java.util.Map;

/**
 * The summary of the API Server: who it is and, while monitoring is on, its metric totals.
 */
public class Summary {
	private String id;
	private String name;
	private String groupName;
	private String groupId;
	private String hostName;
	/**
	 * Stays null until its setter is called. The setter keeps the caller's map itself, so later
	 * changes to that map show through here.
	 */
	private Map<String, Object> summaryMetrics;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public Map<String, Object> getSummaryMetrics() {
		return summaryMetrics;
	}

	public void setSummaryMetrics(Map<String, Object> summaryMetrics) {
		this.summaryMetrics = summaryMetrics;
	}
}
