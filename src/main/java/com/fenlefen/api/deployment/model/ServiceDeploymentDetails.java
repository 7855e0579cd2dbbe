package com.fenlefen.api.deployment.model;

/**
 * One deployment of an archive to a service: the archive, who deployed it, when, and whether the
 * service has loaded it yet.
 */
public class ServiceDeploymentDetails {
	public enum Status { Pending, Loaded }

	private String archiveID;
	private String user;
	private long timestamp;
	private Status status;

	// for de-serialization
	public ServiceDeploymentDetails() {
	}

	public ServiceDeploymentDetails(String archiveID, String user, long timestamp, Status status) {
		this.archiveID = archiveID;
		this.user = user;
		this.timestamp = timestamp;
		this.status = status;
	}

	public String getArchiveID() {
		return archiveID;
	}

	public void setArchiveID(String archiveID) {
		this.archiveID = archiveID;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
