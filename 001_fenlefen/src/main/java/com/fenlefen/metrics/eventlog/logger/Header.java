/*
 * Carries the identity of this host and service, which toString prints as a JSON header record
 * with a fresh logCreationTime. The group and service names are also published as the system
 * properties event.log.group.name and event.log.service.name.
 */
package com.fenlefen.metrics.eventlog.logger;

import com.fenlefen.metrics.eventlog.Utils;

import java.util.Date;

public class Header {

	public String hostname;
	public String domainId;
	public String groupId;
	@SuppressWarnings("unused")
	private String groupName;
	public String serviceId;
	@SuppressWarnings("unused")
	private String serviceName;
	public String version;
	
	public Header(String hostname, String domainId, String groupId, String groupName, String serviceId, String serviceName, String version) {
		this.hostname = hostname;
		this.domainId = domainId;
		this.groupId = groupId;
		setGroupName(groupName);
		this.serviceId = serviceId;
		setServiceName(serviceName);
		this.version = version;
	}
	
	/**
	 * Each call stamps the current time, so two calls give different logCreationTime values.
	 */
	public String toString() {
		return Utils.logToString(
			"type", "header",
			"logCreationTime", new Date(),
			"hostname", hostname,
			"domainId", domainId,
			"groupId", groupId,
			"groupName", groupName,
			"serviceId", serviceId,
			"serviceName", serviceName,
			"version", version
		);
	}
	
	private Header() {
		// No-op
	}

	/**
	 * System.setProperty throws NullPointerException for a null value, so name must not be null.
	 */
	public void setServiceName(String name) {
		serviceName = name;
		System.setProperty("event.log.service.name", serviceName);
	}
	
	public void setGroupName(String name) {
		groupName = name;
		System.setProperty("event.log.group.name", groupName);
	}
		
}
