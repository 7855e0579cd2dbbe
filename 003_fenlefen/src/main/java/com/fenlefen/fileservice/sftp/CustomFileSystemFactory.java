/*
 * Builds a per-session SFTP file system view rooted at the user's home directory, which the
 * session manager supplies. The policy and the manager arrive by setters after construction and
 * must be set before the first session asks for a view.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.dwe.AuditSettings;
import com.fenlefen.fileservice.FileHandlingPolicy;
import com.fenlefen.fileservice.FileSessionManager;
import com.fenlefen.trace.Trace;

import java.io.File;

import org.apache.sshd.common.Session;
import org.apache.sshd.server.FileSystemFactory;
import org.apache.sshd.server.FileSystemView;

class CustomFileSystemFactory implements FileSystemFactory {

	public CustomFileSystemFactory(boolean caseInsensitive, AuditSettings auditSettings) {
		this.caseInsensitive = caseInsensitive;
		this.auditSettings = auditSettings;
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
		 
		// A missing directory is created; the exception is thrown only when the directory was
		// missing, mkdirs failed and no directory exists afterwards, which allows for another
		// thread creating it in between.
		if(!(homeDir.exists()) && !(homeDir.mkdirs()) && !(homeDir.isDirectory())) {
			throw new RuntimeException("bad dir: " + homeDir);
		}

		// The cast requires sessions made by CustomSessionFactory; the view stores its
		// file-service session on that session.
		return new CustomFileSystemView((CustomServerSession) session, userName, homeDir, caseInsensitive, fileHandlingPolicy, auditSettings);
	}

	// Instance members
	private final boolean caseInsensitive;
	private FileHandlingPolicy fileHandlingPolicy;
	private FileSessionManager sessionManager;

	private AuditSettings auditSettings;
}
