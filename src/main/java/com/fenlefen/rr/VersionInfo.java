package com.fenlefen.rr;

/**
 * Who committed a version of a repository item, why, under which label and when.
 */
public class VersionInfo {
	public final String user;
	public final String comment;
	public final String label;
	public final long time;

	public VersionInfo(String user, String comment, String label, long time) {
		this.user = user;
		this.comment = comment;
		this.label = label;
		this.time = time;
	}
}
