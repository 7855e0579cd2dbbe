/*
 * Makes SSHD create CustomServerSession objects and passes each one the file session manager set
 * beforehand; server comes from the SSHD SessionFactory base.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.FileSessionManager;

import org.apache.mina.core.session.IoSession;
import org.apache.sshd.common.session.AbstractSession;
import org.apache.sshd.server.session.SessionFactory;

public class CustomSessionFactory extends SessionFactory {

	@Override
	protected AbstractSession doCreateSession(IoSession ioSession) throws Exception {
		return new CustomServerSession(server, ioSession, fileSessionManager);
	}

	/**
	 * Must be called before connections arrive, since each session takes the manager at creation.
	 */
	public void setFileSessionManager(FileSessionManager fileSessionManager) {
		this.fileSessionManager = fileSessionManager;
	}
	
	private FileSessionManager fileSessionManager;

}
