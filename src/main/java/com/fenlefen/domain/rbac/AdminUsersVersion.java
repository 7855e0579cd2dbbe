/*
 * A version and timestamp pair of the admin user store, compared to tell which of two stores is
 * newer. It has setters and a no-argument constructor so it can be bound from JSON.
 */
package com.fenlefen.domain.rbac;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

/**
 * Version and timestamp of an admin user store, ordered by version and then timestamp.
 */
@Summary("The version of the admin user store")
@Description("The version of the admin user store.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdminUsersVersion implements Comparable<AdminUsersVersion> {
	@Summary("Version of the admin user store, incremented each time it is updated")
	@SampleValue("1")
	private int version;

	@Summary("Timestamp")
	@SampleValue("0")
	private long timestamp;

	public AdminUsersVersion() {
	}

	public AdminUsersVersion(int version, long timestamp) {
		this.version = version;
		this.timestamp = timestamp;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "AdminUsersVersion: {Version: " + version + ", Timestamp: " + timestamp + "}";
	}

	@Override
	public int compareTo(AdminUsersVersion other) {
		// Version decides first, and timestamp only breaks ties: (2, 100) against (2, 50) is
		// positive, and (1, 999) against (2, 0) is negative.
		return version == other.version ? Long.compare(timestamp, other.timestamp) : Integer.compare(version, other.version);
	}
}
