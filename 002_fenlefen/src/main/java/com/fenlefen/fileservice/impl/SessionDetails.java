package com.fenlefen.fileservice.impl;

import java.io.File;

/**
 * Splits a path below absInDir into session id, user name and the remaining relative path.
 */
public class SessionDetails {
	public String userName;
	public String sessionId;
	public String relPath; // relative path to the resource below the user dir. For e.g. if absInFileName is
					// absInDir/1/tester/relpath, then absUserDir is absInDir/1/tester and the relPath is relpath.

	public File getRelUserDir() {
		return new File(sessionId, userName);
	}

	SessionDetails(File absInDir, File absInFilePath) {
		String relativePath = getRelativePath(absInDir, absInFilePath);
		
		// The search starts at 1 to skip the separator left after stripping absInDir. Example:
		// "/3/bob/a/b.txt" gives "3", "bob" and "a/b.txt", while "/3/bob" gives a null relPath.
		int sessionEnd = relativePath.indexOf(File.separatorChar, 1);
		sessionId = relativePath.substring(1, sessionEnd);
		
		int userNameStart = sessionEnd + 1;
		int userNameEnd = relativePath.indexOf(File.separatorChar, userNameStart);

		if (userNameEnd == -1) {
			userNameEnd = relativePath.length();
			relPath = null;
		} else {
			relPath = relativePath.substring(userNameEnd + 1);
		}
		
		userName = relativePath.substring(userNameStart, userNameEnd);
	}

	private String getRelativePath(File absDir, File absPath) {
		// Only the prefix length is removed. absPath is assumed to lie under absDir, and this is
		// not checked.
		return absPath.getAbsolutePath().substring(absDir.getAbsolutePath().length());
	}
}
