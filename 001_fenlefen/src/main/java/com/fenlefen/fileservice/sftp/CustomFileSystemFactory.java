/*
 * Builds a file system view for each session, rooted at the session user's home directory, which
 * it creates when absent. The policy and session manager arrive through setters and must be set
 * before the first view is created, since createFileSystemView calls the manager at once and hands
 * the policy to every view.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.FileHandlingPolicy;
import com.fenlefen.fileservice.FileSessionManager;
import com.fenlefen.trace.Trace;

import java.io.File;

import org.apache.sshd.common.Session;
import org.apache.sshd.server.FileSystemFactory;
import org.apache.sshd.server.FileSystemView;

class CustomFileSystemFactory implements FileSystemFactory {

	private final boolean caseInsensitive;
	private FileHandlingPolicy fileHandlingPolicy;
	private FileSessionManager sessionManager;
	
	public CustomFileSystemFactory(boolean caseInsensitive) {
		this.caseInsensitive = caseInsensitive;
	}

	public void setFileHandlingPolicy(FileHandlingPolicy fileHandlingPolicy) {
		this.fileHandlingPolicy = fileHandlingPolicy;
	}

	public void setFileSessionManager(FileSessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	@Override
	public FileSystemView createFileSystemView(Session session) {
		String userName = session.getUsername();
		File homeDir = sessionManager.homedirForUser(userName);
		Trace.debug("homeDir: " + homeDir);
		if (!homeDir.exists()) {
			// mkdirs returns false if the directory appeared in the meantime, so an error is
			// raised only when it is still not a directory.
			if (!homeDir.mkdirs() && !homeDir.isDirectory()) {
				throw new RuntimeException("bad dir: " + homeDir);
			}
		}
		return new CustomFileSystemView((CustomServerSession)session, userName, homeDir, caseInsensitive, fileHandlingPolicy);
	}

}
