/*
 * An SSHD server session that carries the file-service session created by its file system view. On
 * close it hands that session to the file session manager before the normal close runs.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.FileServiceSession;
import com.fenlefen.fileservice.FileSessionManager;

import org.apache.mina.core.session.IoSession;
import org.apache.sshd.common.FactoryManager;
import org.apache.sshd.common.future.CloseFuture;
import org.apache.sshd.server.session.ServerSession;

class CustomServerSession extends ServerSession {

	public CustomServerSession(FactoryManager server, IoSession ioSession, FileSessionManager fileSessionManager) throws Exception {
		super(server, ioSession);
		ioSession.getRemoteAddress();
		this.fileSessionManager = fileSessionManager;
	}

	@Override
	public CloseFuture close(boolean immediately) {
		// Stays null until a file system view is built for this session, so sessions without one
		// skip the manager.
		if (fileServiceSession != null) {
			fileSessionManager.closeSession(fileServiceSession);
		}
		return super.close(immediately);
	}
	
	public void setFileServiceSession(FileServiceSession fss) {
		this.fileServiceSession = fss;
	}

	// Instance members
	private FileSessionManager fileSessionManager;
	private FileServiceSession fileServiceSession;
}
