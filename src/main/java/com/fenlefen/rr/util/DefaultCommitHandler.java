package com.fenlefen.rr.util;

import com.fenlefen.rr.VersionInfo;
import com.fenlefen.rr.Versionable;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decides the version information of the items to commit: the same information for each, by
 * default this user with no comment.
 */
public class DefaultCommitHandler {
	public VersionInfo getCommitInfo() {
		return new VersionInfo(System.getProperty("user.name"), "", "", System.currentTimeMillis());
	}

	public Map<Versionable, VersionInfo> getNewVersions(Collection<Versionable> versionables) {
		Map<Versionable, VersionInfo> versions = new LinkedHashMap<Versionable, VersionInfo>();
		VersionInfo info = getCommitInfo();
		for (Versionable v : versionables)
			versions.put(v, info);
		return versions;
	}
}
