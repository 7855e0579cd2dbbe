/*
 * Carries a topology's version number and timestamp, settable for JSON binding, and orders
 * instances by version first, using the timestamp only to break ties.
 */
package com.fenlefen.api.topology.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

/**
 * Version and timestamp of a topology, ordered by version and then timestamp.
 */
@Summary("The version of the topology")
@Description("The version of the topology.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TopologyVersion implements Comparable<TopologyVersion> {
	@Summary("Version of the topology, incremented each time it is updated")
	@SampleValue("1")
	private int version;

	@Summary("Timestamp")
	@SampleValue("0")
	private long timestamp;

	/**
	 * Leaves version and timestamp at zero until the setters fill them.
	 */
	public TopologyVersion() {
	}

	public TopologyVersion(int version, long timestamp) {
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
		return "TopologyVersion: {Version: " + version + ", Timestamp: " + timestamp + "}";
	}

	@Override
	public int compareTo(TopologyVersion other) {
		// Equal versions fall to the timestamp: (2, 100) against (2, 50) gives 1. Otherwise the
		// timestamp is ignored: (1, 900) against (2, 0) gives -1. A null other throws
		// NullPointerException.
		return version == other.version ? Long.compare(timestamp, other.timestamp) : Integer.compare(version, other.version);
	}
}
